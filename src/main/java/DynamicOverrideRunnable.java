/*
 * Serves a block of override samples to a DCU that connects back over TCP. The constructor copies
 * the key, converts the samples into one array matching the format and opens the listening socket.
 * run then calls sendDynamicOverrideData once and records its result code and end time in
 * finalState and dieTime. The DCU drives the exchange: each request names a byte budget and a
 * start sample, and the method answers with as many samples as fit, until the DCU asks for an
 * index past the end or stopFlag is set.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class DynamicOverrideRunnable implements Runnable {
  
	int unitId;
	InetAddress dcuIp;
	/**
	 * Copied in the constructor; a length above 1 turns on decryption of incoming requests, a
	 * shorter key leaves them plain.
	 */
	byte[] cryptkey;
	int localPort;
	/**
	 * The constructor puts the samples in one of ddata, ldata and bdata and leaves the other two
	 * empty, which sendDynamicOverrideData uses to pick the encoding.
	 */
	double[] ddata;
	long[] ldata;
	byte[] bdata;
	int format;
	String mess;
	boolean stopFlag;
	// final state (-1=not finished, 0 - finished ok, >0: error number eg.one of enumerated errors)
	int finalState;
	/**
	 * -1 until run returns, then the System.currentTimeMillis() time at which it did.
	 */
	long dieTime;
	/**
	 * Opened by the constructor with a 1 s accept timeout so the accept loop can poll stopFlag;
	 * null when opening failed.
	 */
	ServerSocket servSct;
	
	public DynamicOverrideRunnable(int unitId, InetAddress dcuIp, byte[] cryptkey, int localPort, double[] data, int format) {		 
		this.dcuIp = dcuIp;
		this.unitId = unitId;
		this.cryptkey = new byte[cryptkey.length];		 
		for(int i=0; i< cryptkey.length; i++) this.cryptkey[i] = cryptkey[i];
		this.localPort = localPort;		 	 
	   // Anything other than real or integer format, including binary, becomes one byte per sample
	   // holding the lowest bit of the rounded value; e.g. 2.6 rounds to 3 and is stored as 1, 4.2
	   // rounds to 4 and is stored as 0.
	   if (format == DcuControlVar.REAL_FORMAT) {
	    ddata = new double[data.length];
	 	for(int i=0; i<data.length; i++) this.ddata[i] = data[i];
	 	this.ldata = new long[0];
	 	this.bdata = new byte[0];
	   } else	if (format == DcuControlVar.INT_FORMAT) {
	        this.ldata = new long[data.length];
	 		for(int i=0; i<data.length; i++) this.ldata[i] = Math.round(data[i]);
	 		this.ddata = new double[0];
	 		this.bdata = new byte[0];
	   } else {
	    this.bdata = new byte[data.length];
	 	for(int i=0; i<data.length; i++) this.bdata[i] = (byte)(Math.round(data[i]) & 0x1);
	 	this.ddata = new double[0];
	 	this.ldata = new long[0];
	   }
	   this.format = format;
	   stopFlag = false;
	   this.finalState =-1;
	   this.dieTime = -1;	     
	   try{	   
		   servSct = new ServerSocket(localPort);		 
		   servSct.setSoTimeout(1000);
		   servSct.setReuseAddress(true);
       } catch(Exception e) { servSct=null; }      	 
	}
	
	@Override
	public void run() {
	  int err = sendDynamicOverrideData(dcuIp, cryptkey, localPort, ddata, ldata, bdata);
	  finalState=err;
	  this.dieTime = System.currentTimeMillis();
	}
	
	//sending the dynamic override data
		public int sendDynamicOverrideData(InetAddress dcuIp, byte[] cryptkey, int localPort,
				 double[] ddata, long[] ldata, byte[] bdata) {
         // Returns 0 when all requests are served or stopFlag ends the wait, and 1 when more than
         // one array holds data or listening fails. It returns 2 without a server socket or when
         // sending fails, 3 on a request timeout, read error, bad checksum or negative index, 4
         // when the stream ends early and 5 when closing fails. The 1,024,000-byte buffer also
         // caps how many bytes one reply may carry.
         byte[] buff = new byte[1024000];
		 int[] startUpTime = new int[8];		 
		 Socket sct = null;
		 InputStream inStream = null;
		 OutputStream outStream = null;		
		 CryptMachine cryptMachine;				
		 int[] rxMsg = new int[32];
		 //maximal number data to send at once	 
		 int dataReq=0;		 
		 int nextSamp=0, nextSampOld;
		 long dataLen = 0;
		 int sampleSize=0; //one sample byte size 
		 int i=0;
		 
		 //determine which data array is not empty and number of samples
		 int format=0;
		 nextSampOld=nextSamp;
		 // These local format codes differ from DcuControlVar's: 1 means doubles, 2 longs and 3
		 // single bytes; sampleSize is the byte width each sample takes in the reply.
		 if (ddata.length > 0) {dataLen = ddata.length; i++; format=1; sampleSize=8;}	 
	 	 if (ldata.length > 0) {dataLen = ldata.length; i++; format=2; sampleSize=8; }
	 	 if (bdata.length > 0) {dataLen = bdata.length; i++; format=3; sampleSize=1; }
	 	 if (i > 1) {			
	 		mess = "Error: More than one data array defined! \n";
			return 1;
		  }	
			
	     cryptMachine = new CryptMachine(cryptkey);
	     if (servSct == null) {
	    	 mess = "Error: Server socket initialization failed.";
	    	 return 2;	  
	     }
		   
	     //waiting for connection from the DCU
	 	  try{
		 	  sct = null; 
		 	  // Accept times out every second; each timeout checks stopFlag, so a stopped service
		 	  // returns 0 without any DCU having connected.
		 	  while (sct == null) { 
		 	       try {
		 	    	  sct = servSct.accept();
		 	    	  System.out.print("Dynamic override connection accepted");
		 	       } catch(SocketTimeoutException e) {
		 	    		if( stopFlag==true) { servSct.close(); return 0; }
		 	       } 
		 	  } 
		  } catch (IOException e) {
		       mess = "ERROR: Listening init failed.";
		       e.printStackTrace();
		       return 1;			
		  }  
	 	  
	 	  if (cryptkey.length > 1) cryptMachine.initDecrypt();
		 	
	 // Each pass reads one request and sends its reply in the same pass; dataReq is reset to 0
	 // after sending, so the loop ends once nextSamp reaches dataLen.
	 while ( (nextSamp < dataLen  || dataReq>0)   && stopFlag==false) {     
	     if (dataReq == 0) {
	     int streamSize;
	     //1. read data request
	      try {					 
	      	 	long actTime = System.currentTimeMillis();				
	         	sct.setSoTimeout(800); //define timeout for waiting DCU response							
		 		inStream = sct.getInputStream();
		 		long nBytes=0;	 				
		 		int auxi=0;	 				
		 		int iread=0; 
		 		int[] buffRead = new int[4];	 				
		 		
		 		//reading only stream size, then the rest of data, in order to decrypt the data stream
	  		   while ( nBytes < 4 ) {	 					
	  			   nBytes = inStream.available();	 					
	  			   nBytes += iread;					 				
		 	 		if(  (System.currentTimeMillis() - actTime) > UserCommand.maxWaitTimeForOverride() ) { 		 	 	 	 
		 	 	 	 	    mess = "Confirming receiving failed - no stream size received. \n";
			 	 			sct.close();		 	 			 
			 	 			servSct.close();
			 	 			return 3;		 	 	 
			 	 	}	
		 	 		if( stopFlag==true) { 
		 	 		   //interruped by service stop, exit normally
		 	 	       sct.close();		 	 			 
			 	 	   servSct.close();
		 	 		   return 0;
		 	 		}
					   //read byte by byte
		 	 		if (nBytes == 0) {
		 	 		     try {
	    				       auxi = inStream.read();		    								
	    			 		   buffRead[iread]= auxi; 
	    			 		   iread++;
	    			 	     } catch(SocketTimeoutException e) { }					    				
	    			 		 if (auxi == -1) {					    				     
	    			       	    mess = "Connection ended in the middle of the stream";
	    			       	    sct.close();		 	 			 
		 	 			        servSct.close();
	    			      	    return 4;
	    			 		  }
		 	 		  }
		 	    }					 			  
			 	// Header bytes already read come from buffRead, the rest straight from the stream;
			 	// the header itself is never decrypted. E.g. bytes 0, 0, 0, 24 give streamSize 24.
			 	if (iread > 0) rxMsg[0]=buffRead[0]; else rxMsg[0] = inStream.read();					 			   
			 	if (iread > 1) rxMsg[1]=buffRead[1]; else rxMsg[1]= inStream.read();
			 	if (iread > 2) rxMsg[2]=buffRead[2]; else rxMsg[2]= inStream.read();
			 	if (iread > 3) rxMsg[3]=buffRead[3]; else rxMsg[3]= inStream.read();
				streamSize = (rxMsg[0]<<24)|(rxMsg[1]<<16)|(rxMsg[2]<<8)|rxMsg[3];			
				System.out.print("Dynamic override stream size received");
	  
	          if (cryptkey.length > 1) { //only if crypting needed
		        // initDecrypt runs before every request body, not only once after the accept, and
		        // each body byte is decrypted as it arrives.
		        cryptMachine.initDecrypt();
		        //read rest of data-input stream
		        i=4;					
		        // The body is read from index 4 up to streamSize, at most rxMsg.length (32) bytes
		        // are kept, and at least one body byte is always read; a timeout counts as end of
		        // stream. E.g. streamSize 24 reads bytes 4 to 23.
		        do {
	              try { auxi = inStream.read();  } catch(SocketTimeoutException e) { auxi = -1; }
	              if (auxi == -1) {
    		       	   mess = "Connection receives no data";	    		       	   
    		       	   System.out.print("Connection receives no data");
    		       	   sct.close();		 	 			 
		 	 		   servSct.close();
    			       return 4;
    		      }	
	              rxMsg[i] = cryptMachine.decrypt1byte(auxi);
    	          i++;						          
		        } while ( streamSize > i && i < rxMsg.length && auxi != -1);
	          } else	{ //no crypting key
	        	//read rest of data-input stream		        
	        	i=4;					
	        	do {
	        		try {auxi = inStream.read(); } catch(SocketTimeoutException e) { auxi=-1; }
	        		if (auxi == -1) {
	    		       	mess = "Connection receives not enough data, last byte is"+(i-1)+" of announced "+streamSize;	    		       	   
	    		       	System.out.print("Connection receives not enough data, last byte is"+(i-1)+" of announced "+streamSize);
	    		       	sct.close();
	        			servSct.close();
	    				return 4;
	        		 }					        		
	        		rxMsg[i] = auxi;
	        		i++;						          
	        	} while ( streamSize > i && i < rxMsg.length && auxi != -1);
	       }
	        
	      } catch(IOException e){	    	  
	   	  	  mess = "Receiving dynamic override data request failed. \n";
	   	  	  System.out.print("Receiving dynamic override data request failed. \n");
	   	  	  try {
	   	  		  if (sct != null && sct.isClosed() == false) sct.close();
	   	  		  if (servSct != null && servSct.isClosed() == false) servSct.close();
	   	  	  } catch(IOException ee) {
	   	  	  }
	   	  	  return 3;				 
          } 
	 				
	 			// A result of 0 from checkSumDataCheck over the first streamSize bytes is treated
	 			// as a mismatch and aborts with code 3.
	 			long chckSum = UserCommand.checkSumDataCheck(rxMsg, streamSize, 0);			  
	 					 				
         //check requested data rage 
	 	 if ( chckSum == 0 ) {	 	
	 		mess = "Receiving Dynamic override data request - wrong checksum. \n";
	 		System.out.print("Receiving Dynamic override data request - wrong checksum. \n");
   	 	    try {
  	   	  		if (sct != null && sct.isClosed() == false) sct.close();
  	   	  		if (servSct != null && servSct.isClosed() == false) servSct.close();
  	   	  	  } catch(IOException ee) {}
   	 	 	
	 	 	return 3;
	 	 } 
	 	 
	 	 // Bytes 16 to 19 give the largest reply size in bytes and bytes 20 to 23 the first sample
	 	 // index the DCU wants.
	 	 dataReq = UserCommand.ints4int(rxMsg,16);
	 	 nextSamp = UserCommand.ints4int(rxMsg,20);
	 	 if (nextSamp < 0) {
	 		mess = "Receiving Dynamic override data request - invalid sample index. \n";
	 		System.out.print("Receiving Dynamic override data request - invalid sample index. \n");
   	 	    try {
  	   	  		if (sct != null && sct.isClosed() == false) sct.close();
  	   	  		if (servSct != null && servSct.isClosed() == false) servSct.close();
  	   	  	  } catch(IOException ee) {}
	 	 	return 3;
	 	 }
	 	 nextSampOld = nextSamp;
	 	 System.out.print("Max data to send: "+dataReq+"\n");
		 System.out.print("Next sample index: "+nextSamp+"\n");
	 	 
		 //send data
		    if (nextSamp < dataLen) {
		      if (dataReq > buff.length) dataReq = buff.length;
		      i = 4; //data sending start at data index=4
		      // Samples fill from offset 4 while one more would still leave the total below
		      // dataReq. E.g. dataReq 100 with doubles writes 11 samples at offsets 4 to 84,
		      // ending at i = 92, which becomes the announced length.
		      while ((i+sampleSize) < dataReq  && nextSamp<dataLen) {
	    	    switch(format){ 
	    	       case 1: UserCommand.double8bytes(buff,ddata[nextSamp],i);
	    	              System.out.print(String.valueOf(ddata[nextSamp])+",");
	    	              i = i+8; nextSamp++;
	    	               break; 
	    	       case 2: UserCommand.long8bytes(buff,ldata[nextSamp],i); i = i+8; nextSamp++; break;
	    	       case 3: buff[i] = bdata[nextSamp]; i++; nextSamp++; break;	    	       
	    	    } //switch(format)
	         } //while	 					
             dataReq = i;	
		     // The header holds the whole reply length including its own 4 bytes, not the sample
		     // count.
		     UserCommand.int4bytes(buff,dataReq); //integer value at begining defines the number of data to send
		     System.out.print("N of data send: "+dataReq+"\n");
		   } else {
			dataReq = 0;  
		   }
	 	 }

		  //4. send data
		  if (dataReq>0) {
		  try {
			  outStream = sct.getOutputStream();			 
		      // Only the first dataReq bytes of buff go out; resetting dataReq afterwards lets the
		      // next pass read a new request.
		      outStream.write(buff,0,dataReq);	
		      System.out.print("Dynamic override - data from "+String.valueOf(nextSampOld)+" upto "+String.valueOf(nextSamp-1)+" sent.\n");
		      dataReq = 0;
	      } catch(IOException e){
	    	  mess = "Sending data failed.";
	    	  System.out.print("Sending data failed.");
	   	  	  try {
	   	  		  if (sct != null && sct.isClosed() == false) sct.close();
	   	  		  if (servSct != null && servSct.isClosed() == false) servSct.close();
	   	  	  } catch(IOException ee) {
	   	  	  }
	    	  return 2;	   	  	 
	      } 
		  }
	 	} //WHILE 
	 				
	 	//zavreni socketu
	 	try {
	 		// Reached after the last sample is served or when stopFlag breaks the request loop; a
	 		// failure while closing is reported as 5 rather than 0.
	 		if (inStream != null) { inStream.close(); }	 				
	 	    if (outStream != null) {outStream.close(); }
	 	    sct.close();		 	 
	 	    servSct.close();
	 	} catch(Exception eee) {			 	
	 		return 5;
	 	}
	 	System.out.print("Dynamic Override done."); 	
		return 0;
	}
}
