/*
 * Builds binary control-application images from an XML diagram, uploads them to control units, and
 * exchanges command, sample and I/O data with units over TCP and UDP. uploadControlApp and
 * checkControlAppMemory parse with this object as the SAX handler. The element callbacks fill
 * per-unit images in appData and appDescription, and track progress in checklists and eof_check
 * (-1 parsing, 0 done, 1 error). sendUserCommand frames a checksummed command, waits for the
 * unit's approval, moves the data and waits for confirmation; getUserCommandMessage explains the
 * code it returns. Static helpers pack and unpack little-endian values and one's-complement
 * checksums for all of these paths.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class for communication with a control unit using user command protocol.
 */
public class UserCommand extends DefaultHandler {
	/**
	 * current user command
	 */
	private int uCommand;
	/**
	 * Port that mainTest passes to sendUserCommand, which uses it as the unit's TCP port when it
	 * opens the connection.
	 */
	private int ucLocPort=1033;

	/**
	 * Definition flags for the current unit, one byte per slot, where -1 means undefined and 0
	 * means defined. Slots 0-47 are header parameters, 50-81 sampling times, 82-113 sampling
	 * interrupts and 150-159 user bus fields. Slots from 200 hold variable pointers, from 1300
	 * function pointers, and from 2500 execution order entries.
	 */
	private byte[] cApp_CheckList;
	/**
	 * Definition flags for the control function or variable being parsed, reset when each CFun or
	 * CVar starts. The add* helpers reach it through check indices of 10000 and above, minus
	 * 10000.
	 */
	private byte[] cObj_CheckList;
	/**
	 * One image per control unit, at most 16 units of cAppMaxSize() bytes each. Bytes 0-3 are left
	 * for the length that sendUserCommand writes there, and header fields start at 4. The
	 * variable, function and execution-order tables start at 1028, 5124 and 9220, and objects
	 * start at 13316.
	 */
	byte[][] appData;
	/**
	 * Per-unit description records that the description words in the image point into. Each record
	 * holds a 2-byte name length, a 2-byte note length, the name and the note. uploadControlApp
	 * later shifts each buffer right by 4 bytes.
	 */
	byte[][] appDescription;
	/**
	 * Low 16 bits of each unit's UnitID_Encoding value; they serve only to name the unit in upload
	 * error messages.
	 */
	int[] unitIDs;

	/**
	 * Parse state shared by all handlers: -1 while parsing, 0 after endDocument with no error, and
	 * 1 once any handler has recorded an error. The start and end handlers ignore every later
	 * element once it is no longer -1.
	 */
	private int eof_check;
	/**
	 * -1 outside a ControlUnit element and 0 inside one; every element other than ControlUnit is
	 * ignored while it is -1.
	 */
	private int dcu_check;
	/**
	 * -1 outside a CFun element and 0 inside one; together with cvar_check it rejects functions
	 * and variables nested in each other.
	 */
	private int cfun_check;
	/**
	 * -1 while no function code is being read; otherwise it counts the code characters that
	 * characters() has already copied into the image.
	 */
	private int cfunCode_check;
	private int cvar_check;
	/**
	 * Image offset where the current control function or variable begins. Each closing CFun or
	 * CVar moves it past that object, so at the end of ControlUnit it equals the image size.
	 */
	private int actObj_dataOffset;
	/**
	 * Rounded size and start of the unit's application description record; a nonzero size makes a
	 * second CAppDescription be ignored.
	 */
	private int cAppDescSize;
	private int cAppDescPlace;
	/**
	 * Number of control functions closed so far in the current unit. It is written into the image
	 * header and quoted in parse error messages, as is nCvar below.
	 */
	public int nCfun;
	public int nCvar;
	/**
	 * NumSamplings value; it tells the check at the end of ControlUnit how many SamplingTime and
	 * SamplingTimeInterrupt entries must exist.
	 */
	private int nSamp;
	/**
	 * Address parsed from the last UnitIP element.
	 */
	private InetAddress dcu_ipAdd;
	/**
	 * Highest function and variable index seen. Each must be below the matching count when the
	 * unit closes, so that together with the pointer-slot checks the indices cover 0..n-1 with no
	 * gaps.
	 */
	private int maxCfunInx;
	private int maxCvarInx;
	/**
	 * Users written to the user table so far (at most 6), and how many of them have an ID with the
	 * top four bits all set.
	 */
	private int nUser;
	private int isRootUser;

	/**
	 * Shape of the current control function, taken from its NInOutputs and NIntBinParameters
	 * words. These counts fix where each port, each parameter and the code sit inside the object.
	 */
	private int nIn;
	private int nOut;
	private int nReal;
	private int nInt;
	private int nBin;
	/**
	 * CodeSize of the current function, -1 until given. characters() refuses code beyond it, and
	 * the end of CFunCode requires exactly this many characters.
	 */
	private int codeSize;
	/**
	 * CFunType of the current function, -1 until given; only values above 0xFFFF let a CFunCode
	 * element be read.
	 */
	private long cFunType;
	private int cFunDescSize;
	private int cFunDescPlace;

	/**
	 * Low 4 bits of CVarOverride. Values up to 1 make CVarOverrideValue follow the variable
	 * format; larger values store it as a plain 32-bit integer.
	 */
	private int ovrdType;
	/**
	 * Bits 16-19 and 20-23 of the current variable's CVarOptions word: its value format, compared
	 * with the DcuControlVar constants, and its alarm count.
	 */
	private int cVarFormat;
	private int cVarNAlarm;
	/**
	 * Rounded size and start of the current variable's description record; a nonzero size makes a
	 * second description be ignored.
	 */
	private int cVarDescSize;
	private int cVarDescPlace;
	/**
	 * Number of ControlUnit elements begun, at most 16; index nDcu-1 selects the unit whose
	 * buffers the handlers write.
	 */
	private int nDcu;
	/**
	 * Final image size per unit, set to actObj_dataOffset at the end of ControlUnit, and the bytes
	 * used in each unit's description buffer.
	 */
	private int[] appSize;
	private int[] appDescSize;
	
	/**
	 * Readable outcome of the last parse or upload. Warnings are appended to it, while errors and
	 * success replace it.
	 */
	public String errMess = "Not started";

	
	/**
	 * Constructor
	 */
	public UserCommand(){
	}

	
	/**
	 * Test 
	 */
	public void  mainTest(String[] args) {
	    // The top four bits are all set, which is the same pattern the User element parser counts
	    // as a root-level user.
	    int userIdNum = 0xF0000008; // 4026531848
	    String passw  = new String("root");
	    // A one-byte key makes sendUserCommand skip encryption, because it only encrypts when the
	    // key is longer than one byte.
	    byte[] c_key   = new byte[1];
	    byte[] buff   = new byte[2000];
	    byte[] buffNew   = new byte[2000];
	    byte[] buffModif   = new byte[100];
	    String s1;
	    byte ib;
	    s1 = "abcdefghijklmnop";
	    // Key bytes that are copied into the parameter block below and handed to rtudpSender. At
	    // 16 bytes the key is longer than one byte, so that sender encrypts.
	    byte[] c_key_new = new byte[s1.length()];
	    c_key_new = s1.getBytes();
	    
	    stringNbytes(buff,passw,0,6); 
	   
	    File appFile = new File("C:\\Documents and Settings\\Administrator\\My Documents\\Work\\prosystemy\\NewDynamicControlSystem\\ProgrammingPC\\controlAppTest_eclipse_rtudpInput.xml");

	    UserCommand uc1 = new UserCommand();
	    
	    int i,ival;
	    int[] dlen = new int[1];
		int mode=0; 
	    dlen[0] = 0;

	  	try {
	  		InetAddress dcuIp = InetAddress.getByName("10.0.0.10");
  			// 32 bytes: 4 reserved for the length that sendUserCommand writes at offset 0, a
  			// 4-byte value at 4, and 24 key bytes at 8.
  			dlen[0] = 32;	       
  			// 3000009 is UC_USER_BUSS_OFFSET() (0x2DC6C0 = 3000000) plus 9. This lies in the 1..9
  			// range that sendUserCommand accepts for control unit parameters.
  			i = 3000009;	       
		  	ival = 16;
	  		int4bytes(buffModif, ival,4);
	  		// Copies the key into bytes 8-31 and zero-fills whatever the key does not cover; a
	  		// 16-byte key leaves bytes 24-31 zero.
	  		for (ib=0;ib<24;ib++) {
	  			if (ib < c_key_new.length) {
	  				buffModif[8+ib] = c_key_new[ib];
	  			} else {
	  				buffModif[8+ib] = 0;
	  			}
	  		}
		  	// Both commands go out with the one-byte key, so neither is encrypted, and with the
		  	// default port; the return code is kept only in i.
		  	i = uc1.sendUserCommand("modify control unit parameters",userIdNum, passw, dcuIp, buffModif, dlen, c_key, i,ucLocPort);

	  		// Second command: 8 bytes, holding the reserved length word and one 4-byte value, sent
	  		// as parameter 3000001 = UC_USER_BUSS_OFFSET()+1.
	  		dlen[0] = 8;	       
  			i = 3000001;	       
		  	ival = 0x701;
	  		int4bytes(buffModif, ival,4);
	  		i = uc1.sendUserCommand("modify control unit parameters",userIdNum, passw, dcuIp, buffModif, dlen, c_key, i,ucLocPort);
	  	} catch (UnknownHostException ie) {
	  		System.out.print("Bad IP \n");
	  	}
	  			  	
	  	try {
	  		InetAddress dcuIp = InetAddress.getByName("10.0.0.10");
	  		int Ts = 100;
	  		int recId = 2;
	  		// rtudpSender sends every 100 ms from local UDP port 1040. It only returns when its
	  		// socket cannot be set up or a send fails.
	  		i = uc1.rtudpSender(dcuIp,c_key_new,1040,Ts,recId);
	  	} catch (UnknownHostException ie) {
	  		System.out.print("Bad IP \n");
	  	}
	  			  	
	    i = 0;
	    
	}

	/**
	 * Protocol sizes and timeouts. Times are in milliseconds, so stream waits are 180 s for long
	 * transfers and 10 s for short ones, and each connection or send step gets 2 tries.
	 */
	public static int rtSysMaxSize() { return 0x40000;}
	public static int maxWaitTimeForStreamPub() {return 10000;} 
	public static int maxWaitTimeForOverride() {return 120000;} 
	private int maxWaitTimeForStream() {return 180000;}
	private int maxWaitTimeForStreamShort() {return 10000;}
	public static int maxNtryConnect() {return 2;} 
	/**
	 * Layout anchors of the image. The header block at 600 holds the function and variable counts,
	 * and the user bus block starts at 640. The image and description buffers each hold 131076
	 * bytes.
	 */
	public static int cAppHeaderOffset() {return 600;} 
	private int cAppUserBusOffset() {return 640;} 
	private int cAppMaxSize() {return 131076;} 
	private int cAppDescMaxSize() {return 131076;} 
	/**
	 * Sizes of the fixed part of a variable record (48 bytes) and a function record (44 bytes),
	 * before alarms, or ports and parameters, follow. Each real or integer value takes 8 bytes.
	 */
	private int cVarParFixedSize() {return 48;} 
	private int cFunParFixedSize() {return 44;} 
	private int cValReal8BitSize() {return 8;} 
	private int cValInt8BitSize() {return 8;} 
	private int maxCfunPar() {return 256;} 
	
	/**
	 * Parameter code bases that sendUserCommand checks. The unit, application, user bus and
	 * description ranges start at 1000000, 2000000, 3000000 and 4000000. Per-object codes compare
	 * only their low 16 bits with bases from 10000 upward.
	 */
	private int UC_RTSYS_PARAM_OFFSET() {return 0xF4240;}
	private int UC_APP_PARAM_OFFSET() {return 0x1E8480;}
	private int UC_USER_BUSS_OFFSET() {return 0x2DC6C0;}
	private int UC_DESC_OFFSET() {return 0x3D0900;}
	private int UC_CONTROL_VAR_OFFSET() {return 0x2710;}
	private int UC_CONTROL_FUN_OFFSET() {return 0x2710;}
	private int UC_CONTROL_FUN_OUT_OFFSET() {return 0x2AF8;}
	private int UC_CONTROL_FUN_IN_OFFSET() {return 0x2EE0;}
	private int UC_CONTROL_FUN_RPAR_OFFSET() {return 0x32C8;}
	private int UC_CONTROL_FUN_IPAR_OFFSET() {return 0x7530;}
	private int UC_CONTROL_FUN_BPAR_OFFSET() {return 0xC350;}
	private int UC_CVAR_OVRD_OFFSET() {return 0x2710;}
	/**
	 * Fixed ports on the unit side; rtudpCunitPort is the unit's UDP port and serves as the remote
	 * end of every datagram packet built here.
	 */
	private int userBusHistRecordCunitPort() {return 0xC033;}
	public static int rtudpCunitPort() {return 0xC032;}

	/**
	 * Length of every password and encryption key field, which is zero-padded or cut to this many
	 * bytes.
	 */
	public static int passwordSize() {return 24;}

	
	
	/**
	 * Uploading control application.
	 */
	public int uploadControlApp(File appFile, long usrId, String passw, byte[] cryptkey, String unitIp,int tcpport){
		// Sends are done per unit after the whole file parses, so a file with any error uploads
		// nothing.
		int paramCode=0;
		int[] dlen = new int[1];
		byte[] buff = new byte[8];
		int i;

		// Fresh buffers on every call, so a second upload starts from empty images: 16 units of
		// 131076 bytes each, for both the image and the description.
		this.cApp_CheckList = new byte[3600];
		this.cObj_CheckList = new byte[3600];
		appData = new byte[16][cAppMaxSize()];
		appDescription = new byte[16][cAppDescMaxSize()];
		appSize = new int[16];
		appDescSize = new int[16];
		unitIDs = new int[16];
		
		// Routes the SAX callbacks to the application parser and resets the parse state that the
		// handlers share.
		uCommand = 1;
		nDcu = 0;
		cfun_check = -1;
		cvar_check = -1;
		dcu_check = -1;
		eof_check = -1;
		for (i=0;i<16;i++) {
			appSize[i] = 0;
			appDescSize[i] = 0;
		}
		
		InetAddress ia;

		// The unit address is resolved before parsing, so a bad address returns 30 without
		// touching the file.
		try {
			ia = InetAddress.getByName(unitIp); 
		} catch (IOException e) {
			return(30);
		}

		// Parses synchronously with this object as the handler; any parser failure returns 31,
		// with errMess naming the cause.
		SAXParserFactory saxParseFact = SAXParserFactory.newInstance();
		try {
			// external entities are not resolved
			saxParseFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParseFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser xmlP = saxParseFact.newSAXParser();
			xmlP.parse(appFile, this);
		} catch(SAXException se){
			errMess = "ERROR parsing control application diagram:  - SAXException.";
			return(31);
		} catch(IOException ie){
			errMess = "ERROR parsing control application diagram: IOException for "+appFile.getParent()+"/"+appFile.getName();
			return(31);
		} catch(ParserConfigurationException e){
			errMess = "ERROR parsing control application diagram:  - ParserConfigurationException";
			return(31);
		} 
		// Waits until eof_check leaves -1; endDocument sets it to 0 unless a handler has already
		// set it to 1.
		while(eof_check<0) {
		}
		// 1 means a handler rejected the file. errMess then carries that handler's message,
		// prefixed by the function and variable counts reached.
		if (eof_check == 1) {
			errMess = "ERROR parsing control application diagram:  Last fun:"+String.valueOf(nCfun)+" last var:"+String.valueOf(nCvar)+" "+errMess;
			return(32);
		}

		// no errors during parsing
		this.errMess = "Parsing xml file(s) successful.";
		
		int err=0;
		int nerr=0;
		// Uploads each parsed unit in turn to the same address, first its description and then its
		// image. Failures are counted and the last failing code is returned, so one bad transfer
		// does not stop the others.
		for (int cu=0;cu<nDcu;cu++) {
			// Shifts the description right by 4 bytes, working from the end backwards so no byte
			// is overwritten before it moves. This leaves room for the length word that
			// sendUserCommand writes at offset 0.
			for (i=appDescSize[cu]-1;i>=0;i--) {
				appDescription[cu][i+4] = appDescription[cu][i];
			}
			appDescSize[cu] = appDescSize[cu] + 4;
			dlen[0] = appDescSize[cu];
			// Rounds the sent length up to a multiple of 4; for example, 37 description bytes plus
			// 4 gives 41, which is sent as 44.
			if ((dlen[0]&3) > 0) {
				dlen[0] = dlen[0] + (4-(dlen[0]&3));
			}
			// With this code, sendUserCommand writes the data length rather than the checksum into
			// the last word of the command.
			paramCode = UC_DESC_OFFSET();
			i = this.sendUserCommand("modify control unit parameters",usrId, passw, ia, appDescription[cu], dlen, cryptkey, paramCode, tcpport);
			if (i > 0) {
				this.errMess = this.errMess+" Error control app. description upload for unit no."+String.valueOf(unitIDs[cu])+" - "+UserCommand.getUserCommandMessage(i);
				nerr++;
				err = i;
			}
			// Two-second pause between the description transfer and the image transfer; an
			// interrupt aborts the whole upload with 30.
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
				this.errMess = this.errMess+" Error upload task killed while processing.";
				return (30);
			}
			this.errMess = this.errMess+" Loading control app. ";
			// The image is sent at its exact size. paramCode still holds the description code, but
			// the upload branch of sendUserCommand does not read it.
			dlen[0] = appSize[cu];
			i = this.sendUserCommand("control application upload",usrId, passw, ia, appData[cu], dlen, cryptkey, paramCode, tcpport);
			if (i > 0) {
				this.errMess = this.errMess+" Error control app. upload for unit no."+String.valueOf(unitIDs[cu])+" - "+UserCommand.getUserCommandMessage(i);
				nerr++;
				err = i;
			}
		}
		// errMess is replaced only when every transfer succeeded; otherwise it keeps the
		// accumulated error texts.
		if (nerr == 0) this.errMess =  "Control application(s) upload successfull.";
		return (err);
		
	}

	/**
	 * Parses the control application file and checks its consistency and memory size.
	 */
	public int checkControlAppMemory(File appFile){
		// Same buffer setup and parse as uploadControlApp, but with no address and no sending. It
		// only reports whether the file is complete and fits in memory.
		int paramCode=0;
		int[] dlen = new int[1];
		byte[] buff = new byte[8];
		int i;

		this.cApp_CheckList = new byte[3600];
		this.cObj_CheckList = new byte[3600];
		appData = new byte[16][cAppMaxSize()];
		appDescription = new byte[16][cAppDescMaxSize()];
		appSize = new int[16];
		appDescSize = new int[16];
		unitIDs = new int[16];
		
		uCommand = 1;
		nDcu = 0;
		cfun_check = -1;
		cvar_check = -1;
		dcu_check = -1;
		eof_check = -1;
		for (i=0;i<16;i++) {
			appSize[i] = 0;
			appDescSize[i] = 0;
		}
		
		SAXParserFactory saxParseFact = SAXParserFactory.newInstance();
		try {
			// external entities are not resolved
			saxParseFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParseFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser xmlP = saxParseFact.newSAXParser();
			xmlP.parse(appFile, this);
		} catch(SAXException se){
			errMess = "ERROR parsing control application diagram:  - SAXException.";
			return(31);
		} catch(IOException ie){
			errMess = "ERROR parsing control application diagram: IOException for "+appFile.getParent()+"/"+appFile.getName();
			return(31);
		} catch(ParserConfigurationException e){
			errMess = "ERROR parsing control application diagram:  - ParserConfigurationException";
			return(31);
		} catch(ArrayIndexOutOfBoundsException ie){
			errMess = "ERROR parsing control application diagram: Out Of memory, appplication is too large.";
			return(31);
		} catch (Exception e) {
			errMess = "ERROR parsing control application diagram - ?";
			return(31);
		}
		// Same wait on eof_check as in uploadControlApp; 0 after it means every unit closed
		// cleanly, so the method returns 0.
		while(eof_check<0) {
		}
		if (eof_check == 1) {
			errMess = "ERROR for control application diagram:  Last fun:"+String.valueOf(nCfun)+" last var:"+String.valueOf(nCvar)+" "+errMess;
			return(32);
		}
		return (0);
		
	}
	
	/**
	 * Parsing element, when a new tag is encountered.
	 */
	public void startElement(String uri, String localName,String qName, Attributes attributes) throws SAXException {
		// Only user command 1, which both parsing entry points set, has handlers; any other value
		// makes every element be ignored.
		switch(uCommand) {
		case 1: // uploadControlApp
			processStartElementUploadCapp(uri,localName,qName,attributes);
			break;
		default: 
			break;
		}
	}
	/**
	 * Parsing element, when a element is ended.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// End tags trigger the completeness checks and the offset updates for objects and units.
		switch(uCommand) {
		case 1: // uploadControlApp
			processEndElementUploadCapp(uri,localName,qName);
			break;
		default: 
			break;
		}
	}
	
	/**
	 * Collects function code text. While a CFunCode element is open, each character is copied
	 * after the function's ports and parameters.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		int i;
		switch(uCommand) {
		case 1: // uploadControlApp
			if (cfunCode_check >= 0) {
				// Code may arrive in several chunks; the running count must not pass CodeSize,
				// otherwise parsing stops with an error.
				if ((cfunCode_check+length) <= codeSize) {
					// Code start inside the object: 44 fixed bytes, 4 per output and per input, 8
					// per real and per integer parameter, then binary parameters rounded up to 4
					// bytes; for example, nBin=5 takes 8 bytes.
					int dataOffset = actObj_dataOffset+cFunParFixedSize()+nOut*4+nIn*4+nReal*8+nInt*8+(((nBin+3)>>2)<<2)+cfunCode_check;
					for(i=0;i<length;i++) {
						// Each char is cut to its low byte.
						this.appData[this.nDcu-1][dataOffset+i] = (byte)ch[start+i];
					}
					cfunCode_check = cfunCode_check+length;
				} else {
					this.eof_check = 1;
					errMess = "ERROR: Function code longer than specified!";
					return;
				}
			}
			break;
		default: 
			break;
		}
	}
	
	/**
	 * Start parsing element. Making default initialization.
	 */
	public void startDocument() throws SAXException{
		// Resets the nesting and code state; eof_check is left alone, since the entry points set
		// it to -1 before parsing.
		dcu_check=-1;
		cfunCode_check=-1;
		cfun_check=-1;
		cvar_check=-1;
	}
	/**
	 * End parsing element. Making default initialization.
	 */
	public void endDocument() throws SAXException{
		// Marks a clean end only if no handler flagged an error, so an earlier 1 is kept.
		if (eof_check < 0) {
			eof_check = 0;
		}
	}
	
	/**
	 * processing start element (upload control application procedure)
	 */
	private void processStartElementUploadCapp(String uri, String localName,String qName, Attributes attributes){
		// Writes one XML element into the current unit image. ControlUnit opens a unit, and CFun
		// and CVar open objects and register their pointers. Elements inside an open object fill
		// that object, and the remaining elements fill header or user bus fields at fixed offsets.
		int i,ival,err,checklist_inx,dataOffset;
		long lval;
		byte[] buff = new byte[4];
		String  s1,s2;
		long mini,maxi;
		checklist_inx = -1;
		dataOffset = -1;
		// After the first error, or after the document has ended, every element is ignored.
		if (eof_check >= 0) return;
		//Control Unit	
		if (qName.equalsIgnoreCase("ControlUnit")){
			// A ControlUnit nested in another is an error; otherwise a new unit slot is taken, up
			// to 16.
			if (dcu_check >= 0) {
				this.errMess = "ERROR: Control unit defined inside control unit!.";
				eof_check = 1;
				return;
			} else {
				if (nDcu < 16) {
					nDcu++;
				} else {
					this.errMess = "ERROR: Too many controllers (>16) in the file. Impossible to process.";
					eof_check = 1;
					return;
				}
			}
			dcu_check=0;
			// check list: header parameters, samplings, user bus, variable and function pointers, execution order
			for (i=0;i<3600;i++) {
				// Every slot goes back to -1, so each unit must define all of its own fields and
				// no flag carries over from the previous unit.
				cApp_CheckList[i] = -1;
			}
			cfun_check = -1;
			cvar_check = -1;
			// first control object follows the header and the pointer tables
			actObj_dataOffset = 13316;
			// Counts and maxima restart per unit. The object offset just set, 13316, equals 9220 +
			// 1024*4, the end of the execution order table.
			nCfun = 0;
			nCvar = 0;
			nSamp = 0;
			cFunType = -1;
			codeSize = -1;
			maxCfunInx = -1;
			maxCvarInx = -1;
			nUser = 0;
			isRootUser = 0;
			cAppDescSize = 0;
			cAppDescPlace = 0;
			return;
		}
		if (dcu_check < 0) return; // unit must be defined first
		//Control Function	
		if (qName.equalsIgnoreCase("CFun")){
			// A function may only start when no function or variable is open, and its 44 fixed
			// bytes must still fit in the image.
			if ((cfun_check < 0) && (cvar_check < 0)) {
				cfun_check = 0;
				if ((actObj_dataOffset+this.cFunParFixedSize()) > this.cAppMaxSize()) {
					this.errMess = "ERROR: Control application memory (128kB) overflow!.";
					this.eof_check = 1;
					return;
				}
			} else {
				this.errMess = "ERROR: Control function defined inside control function or variable!.";
				eof_check = 1;
				return;
			}
			// reset object check list
			for (i=0;i<3600;i++) {
				cObj_CheckList[i] = -1;
			}
			cfunCode_check = -1;
			nIn = 0;
			nOut = 0;
			nReal = 0;
			nInt = 0;
			nBin = 0;
			cFunDescSize = 0;
			cFunDescPlace = 0;
			//control function index
			ival = -1;
			err = 0;
			s1 = attributes.getValue("index");
			try {
				ival = Integer.parseInt(s1);
			} catch (NumberFormatException e) {
				err = 1;
			}			
			// Function indices run from 0 to 1023; a missing or non-numeric index stops parsing.
			if ((err == 1) || (ival < 0) || (ival > 1023)){
				this.eof_check = 1;
				this.errMess = "ERROR: Incorrect index for control function: "+s1;
				return;
			}
			if (this.maxCfunInx < ival) this.maxCfunInx = ival;
			// Pointer slot 5124+4*index receives the object start minus 4, the same base used for
			// the image size at 548; for example, the first object at 13316 is stored as 13312.
			dataOffset = 5124+ival*4;
			// Marks check slot 1300+index; the end of ControlUnit requires the slots for indices
			// 0..nCfun-1.
			checklist_inx = 1300+ival;
			int4bytes(buff,this.actObj_dataOffset-4);
			for(i=0;i<4;i++) {
				this.appData[this.nDcu-1][dataOffset+i] = buff[i];
			}
			cApp_CheckList[checklist_inx] = 0; // defined
			return;
		}
		//Control Variable	
		if (qName.equalsIgnoreCase("CVar")){
			// Same opening checks as for CFun, using the 48-byte fixed part of a variable.
			if ((cfun_check < 0) && (cvar_check < 0)) {
				cvar_check = 0;
				if ((actObj_dataOffset+this.cVarParFixedSize()) > this.cAppMaxSize()) {
					this.errMess = "ERROR: Control application memory (128kB) overflow!.";
					this.eof_check = 1;
					return;
				}
			} else {
				this.errMess = "ERROR: Control variable defined inside control function or variable!.";
				eof_check = 1;
				return;
			}
			// reset object check list
			for (i=0;i<3600;i++) {
				cObj_CheckList[i] = -1;
			}
			cVarFormat = -1;
			ovrdType = -1;
			cVarDescSize = 0;
			cVarDescPlace = 0;
			//control variable index
			ival = -1;
			err = 0;
			s1 = attributes.getValue("index");
			try {
				ival = Integer.parseInt(s1);
			} catch (NumberFormatException e) {
				err = 1;
			}			
			if ((err == 1) || (ival < 0) || (ival > 1023)){
				this.eof_check = 1;
				this.errMess = "ERROR: Incorrect index for control variable: "+s1;
				return;
			}
			if (this.maxCvarInx < ival) this.maxCvarInx = ival;
			// Variable pointer slot 1028+4*index, flagged in check slot 200+index, again stored as
			// the object start minus 4.
			dataOffset = 1028+ival*4;
			checklist_inx = 200+ival;
			int4bytes(buff,this.actObj_dataOffset-4);
			for(i=0;i<4;i++) {
				this.appData[this.nDcu-1][dataOffset+i] = buff[i];
			}
			cApp_CheckList[checklist_inx] = 0; // defined
			return;
		}	
		//control function pars	
		if (cfun_check == 0) {
			// Inside a function, elements fill its 44-byte fixed part and the port and parameter
			// areas after it; unknown elements are ignored.
			String sname;
			// Code is only accepted for types above 0xFFFF with a positive CodeSize given before
			// it; check slot 10 records that code started.
			if (this.cFunType > 0xFFFF) {
				sname = "CFunCode";
				if (qName.equalsIgnoreCase(sname)){
					if (this.codeSize > 0) {
						this.cfunCode_check = 0; // ready to receive data
						this.cObj_CheckList[10] = 0; // defined
					}
					else {
						this.eof_check = 1;
						this.errMess = "ERROR: Incorrect function code definition.";
					}
					return;
				}
			}
			sname = "CFunSamplingTime";
			// The fixed part holds ten 4-byte words at offsets 0-36, in check slots 0-9, all
			// required at the end of CFun, plus the description word at 40.
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset;
				checklist_inx = 10000;
				mini = 0;
				maxi = 0x1F;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				return;
			}
			sname = "NRealParameters";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+4;
				checklist_inx = 10001;
				mini = 0;
				maxi = 0xFFFF;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				this.nReal = (int)lval;
				return;
			}
			sname = "NIntBinParameters";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+8;
				checklist_inx = 10002;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				// One word packs two counts: integer parameters in the low 16 bits and binary
				// parameters in the high 16 bits; for example, 0x00030002 gives nInt=2 and nBin=3.
				this.nInt = (int)(lval & 0xFFFF);
				this.nBin = (int)((lval & 0xFFFF0000) >> 16);
				return;
			}
			sname = "NInOutputs";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+12;
				checklist_inx = 10003;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				// Inputs are in the low 16 bits and outputs in the high 16 bits; for example,
				// 0x00010004 gives 4 inputs and 1 output.
				this.nIn = (int)(lval & 0xFFFF);
				this.nOut = (int)((lval & 0xFFFF0000) >> 16);
				return;
			}
			sname = "CodeSize";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+16;
				checklist_inx = 10004;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				this.codeSize = (int)lval;
				return;
			}
			sname = "CFunType";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+20;
				checklist_inx = 10005;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				this.cFunType = lval;
				return;
			}
			sname = "NRealVariables";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+24;
				checklist_inx = 10006;
				mini = 0;
				maxi = 0xFFFF;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				return;
			}
			sname = "NIntBinVariables";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+28;
				checklist_inx = 10007;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				return;
			}
			sname = "CodePointer";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+32;
				checklist_inx = 10008;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				return;
			}
			sname = "CFunRAMPointer";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+36;
				checklist_inx = 10009;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				return;
			}
			sname = "CFunDescription";
			// The description is stored once per function. Its word at offset 40 packs the record
			// start into the low 17 bits and the rounded record size above them.
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+40;
				if (this.cFunDescSize > 0) {
					this.errMess = this.errMess + "WARNING: Double-definition of control function description will not be considered.";
					return;
				}
				s1 = attributes.getValue("name");
				s2 = attributes.getValue("note");
				if (s1.equalsIgnoreCase("cfn:: to integer")) dataOffset = dataOffset + 1 - 1;
				// A record holds 4 length bytes plus the name and the note. It must fit within
				// 0x8000 bytes and within the remaining description space, or it is skipped with a
				// warning.
				if ((s1.length() + s2.length()+4) > 0x8000) {
					this.errMess = this.errMess + "WARNING: Control function description oversized, it will not be considered.";
					return;
				}
				if ((this.appDescSize[this.nDcu-1]+s1.length() + s2.length()+4) > this.cAppDescMaxSize()) {
					this.errMess = this.errMess + "WARNING: Description space exhausted, control function description will not be considered.";
					return;
				}
				this.cFunDescPlace = this.appDescSize[this.nDcu-1];
				this.cFunDescSize = s1.length() + s2.length() + 4;
				if ((this.cFunDescSize & 3) > 0 ) this.cFunDescSize = this.cFunDescSize+(4-(this.cFunDescSize & 3)); // align to 4
				// For example, a name of 5 and a note of 6 characters give 15, rounded to 16; at
				// place 0 the word is 16<<17 = 2097152.
				lval = (this.cFunDescPlace & 131071) | (this.cFunDescSize << 17);
				UserCommand.long4bytes(buff,lval);
				for(i=0;i<4;i++) {
					this.appData[this.nDcu-1][dataOffset+i] = buff[i];
				}
				// The record itself is written unrounded: two 2-byte little-endian lengths, then
				// the low byte of each name and note character.
				UserCommand.int2bytes(buff,s1.length());
				for(i=0;i<2;i++) {
					this.appDescription[this.nDcu-1][this.appDescSize[this.nDcu-1]+i] = buff[i];
				}
				this.appDescSize[this.nDcu-1] = this.appDescSize[this.nDcu-1] + 2;
				UserCommand.int2bytes(buff,s2.length());
				for(i=0;i<2;i++) {
					this.appDescription[this.nDcu-1][this.appDescSize[this.nDcu-1]+i] = buff[i];
				}
				this.appDescSize[this.nDcu-1] = this.appDescSize[this.nDcu-1] + 2;
				for(i=0;i<s1.length();i++) {
					this.appDescription[this.nDcu-1][this.appDescSize[this.nDcu-1]+i] = (byte)s1.charAt(i);
				}
				this.appDescSize[this.nDcu-1] = this.appDescSize[this.nDcu-1] + s1.length();
				for(i=0;i<s2.length();i++) {
					this.appDescription[this.nDcu-1][this.appDescSize[this.nDcu-1]+i] = (byte)s2.charAt(i);
				}
				this.appDescSize[this.nDcu-1] = this.appDescSize[this.nDcu-1] + s2.length();
				return;
			}
			sname = "OutPort";
			// Output i goes at 44+4*i in the object and is flagged in check slot 100+i; indices
			// outside 0-65535 draw a warning and are skipped.
			if (qName.equalsIgnoreCase(sname)){
				//control function output index
				ival = -1;
				err = 0;
				s1 = attributes.getValue("index");
				try {
					ival = Integer.parseInt(s1);
				} catch (NumberFormatException e) {
					err = 1;
				}			
				if ((err == 1) || (ival < 0) || (ival > 65535)){
					this.errMess = this.errMess + "WARNING: Incorrect index for "+sname+": "+s1+". Parameter will not be considered.";
					return;
				}
				dataOffset = this.actObj_dataOffset+cFunParFixedSize()+ival*4;
				checklist_inx = 10100+ival;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				return;
			}
			sname = "InPort";
			if (qName.equalsIgnoreCase(sname)){
				//control function input index
				ival = -1;
				err = 0;
				s1 = attributes.getValue("index");
				try {
					ival = Integer.parseInt(s1);
				} catch (NumberFormatException e) {
					err = 1;
				}			
				if ((err == 1) || (ival < 0) || (ival > 65535)){
					this.errMess = this.errMess + "WARNING: Incorrect index for "+sname+": "+s1+". Parameter will not be considered.";
					return;
				}
				// Inputs follow the outputs, so their position depends on NInOutputs having been
				// read first.
				dataOffset = this.actObj_dataOffset+cFunParFixedSize()+nOut*4+ival*4;
				checklist_inx = 10300+ival;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				return;
			}
			sname = "RealParameter";
			if (qName.equalsIgnoreCase(sname)){
				//real parameter index
				ival = -1;
				err = 0;
				s1 = attributes.getValue("index");
				try {
					ival = Integer.parseInt(s1);
				} catch (NumberFormatException e) {
					err = 1;
				}			
				// Parameter indices must be below the declared count, so the count elements must
				// come first; other indices draw a warning and are skipped.
				if ((err == 1) || (ival < 0) || (ival >= nReal)){
					this.errMess = this.errMess + "WARNING: Incorrect index for "+sname+": "+s1+". Parameter will not be considered.";
					return;
				}
				// Reals are 8-byte doubles placed after the inputs and flagged in check slot
				// 500+index.
				dataOffset = this.actObj_dataOffset+cFunParFixedSize()+nOut*4+nIn*4+ival*this.cValReal8BitSize();
				checklist_inx = 10500+ival;
				this.addCAppDoubleElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset);
				return;
			}
			sname = "IntegerParameter";
			if (qName.equalsIgnoreCase(sname)){
				//integer parameter index
				ival = -1;
				err = 0;
				s1 = attributes.getValue("index");
				try {
					ival = Integer.parseInt(s1);
				} catch (NumberFormatException e) {
					err = 1;
				}			
				if ((err == 1) || (ival < 0) || (ival >= nInt)){
					this.errMess = this.errMess + "WARNING: Incorrect index for "+sname+": "+s1+". Parameter will not be considered.";
					return;
				}
				// Integers are 8-byte longs placed after the reals, in check slot 1000+index.
				dataOffset = this.actObj_dataOffset+cFunParFixedSize()+nOut*4+nIn*4+nReal*this.cValReal8BitSize()+ival*this.cValInt8BitSize();
				checklist_inx = 11000+ival;
				this.addCAppLongElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset);
				return;
			}
			sname = "BinaryParameter";
			if (qName.equalsIgnoreCase(sname)){
				//binary parameter index
				ival = -1;
				err = 0;
				s1 = attributes.getValue("index");
				try {
					ival = Integer.parseInt(s1);
				} catch (NumberFormatException e) {
					err = 1;
				}			
				if ((err == 1) || (ival < 0) || (ival >= nBin)){
					this.errMess = this.errMess + "WARNING: Incorrect index for "+sname+": "+s1+". Parameter will not be considered.";
					return;
				}
				// Binary parameters take one byte each after the integers, in check slot
				// 1500+index.
				dataOffset = this.actObj_dataOffset+cFunParFixedSize()+nOut*4+nIn*4+nReal*this.cValReal8BitSize()+nInt*this.cValInt8BitSize()+ival*1;
				checklist_inx = 11500+ival;
				this.addCAppByteElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset);
				return;
			}
			return;
		}
		//control variable pars	
		if (cvar_check == 0) {
			// Inside a variable, elements fill its 48-byte fixed part and its 12-byte alarm
			// entries; unknown elements are ignored.
			String sname = "CVarSourceCFunHist";
			if (qName.equalsIgnoreCase(sname)){
				// Fixed-part words, with check slots in brackets: 0 source (0), 4 options (1), 8
				// monitor (8), 12 override (2), 16 override value (3, 8 bytes), 24 and 28 override
				// times (4, 5), 32 initial value (6, 8 bytes), 40 RAM pointer (7). Slots 0-8 are
				// required at the end of CVar.
				dataOffset = this.actObj_dataOffset;
				checklist_inx = 10000;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				return;
			}
			sname = "CVarOptions";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+4;
				checklist_inx = 10001;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				// Format in bits 16-19 and alarm count in bits 20-23; for example, 0x210000 gives
				// format 1 and 2 alarms.
				this.cVarFormat = (int) (((lval&0xF0000)) >> 16); 
				this.cVarNAlarm = (int) (((lval&0xF00000)) >> 20); 
				return;
			}
			sname = "CVarMonitor";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+8;
				checklist_inx = 10008;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				return;
			}
			sname = "CVarOverride";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+12;
				checklist_inx = 10002;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				this.ovrdType = (int)(lval & 0xF);
				return;
			}
			sname = "CVarOverrideValue";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+16;
				checklist_inx = 10003;
				// Override types up to 1 store a value in the variable format, as a double, a 0/1
				// word or a long. Higher types store a 32-bit integer. A format that matches none
				// of the three stores nothing and leaves the slot undefined.
				if (this.ovrdType <= 1) {
					if (this.cVarFormat == DcuControlVar.REAL_FORMAT)
						this.addCAppDoubleElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset);
					if (this.cVarFormat == DcuControlVar.BIN_FORMAT) {
						mini = 0;
						maxi = 1;
						this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
					}
					if (this.cVarFormat == DcuControlVar.INT_FORMAT)
						this.addCAppLongElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset);
				} else {
					mini = 0;
					maxi = 0xFFFFFFFFL;
					this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				}
				return;
			}
			sname = "CVarOverrideTime";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+24;
				checklist_inx = 10004;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				return;
			}
			sname = "CVarOverrideStopTime";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+28;
				checklist_inx = 10005;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				return;
			}
			sname = "CVarInitialValue";
			if (qName.equalsIgnoreCase(sname)){
				// The initial value follows the format as well. CVarOptions must come before it;
				// otherwise cVarFormat is still -1 and nothing is stored.
				dataOffset = this.actObj_dataOffset+32;
				checklist_inx = 10006;
				if (this.cVarFormat == DcuControlVar.REAL_FORMAT)
					this.addCAppDoubleElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset);
				if (this.cVarFormat == DcuControlVar.BIN_FORMAT) {
					mini = 0;
					maxi = 1;
					this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				}
				if (this.cVarFormat == DcuControlVar.INT_FORMAT)
					this.addCAppLongElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset);
				return;
			}
			sname = "CVarRAMPointer";
			if (qName.equalsIgnoreCase(sname)){
				dataOffset = this.actObj_dataOffset+40;
				checklist_inx = 10007;
				mini = 0;
				maxi = 0xFFFFFFFFL;
				this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				return;
			}
			sname = "CVarDescription";
			if (qName.equalsIgnoreCase(sname)){
				// Variable description word at 44, packed and recorded in the same way as the
				// function description.
				dataOffset = this.actObj_dataOffset+44;
				if (this.cVarDescSize > 0) {
					this.errMess = this.errMess + "WARNING: Double-definition of control variable description will not be considered.";
					return;
				}
				s1 = attributes.getValue("name");
				s2 = attributes.getValue("note");
				if ((s1.length() + s2.length()+4) > 0x8000) {
					this.errMess = this.errMess + "WARNING: Control variable description oversized, it will not be considered.";
					return;
				}
				if ((this.appDescSize[this.nDcu-1]+s1.length() + s2.length()+4) > this.cAppDescMaxSize()) {
					this.errMess = this.errMess + "WARNING: Description space exhausted, control variable description will not be considered.";
					return;
				}
				this.cVarDescPlace = this.appDescSize[this.nDcu-1];
				this.cVarDescSize = s1.length() + s2.length() + 4;
				if ((this.cVarDescSize & 3) > 0 ) this.cVarDescSize = this.cVarDescSize+(4-(this.cVarDescSize & 3)); // align to 4
				lval = (this.cVarDescPlace & 131071) | (this.cVarDescSize << 17);
				UserCommand.long4bytes(buff,lval);
				for(i=0;i<4;i++) {
					this.appData[this.nDcu-1][dataOffset+i] = buff[i];
				}
				UserCommand.int2bytes(buff,s1.length());
				for(i=0;i<2;i++) {
					this.appDescription[this.nDcu-1][this.appDescSize[this.nDcu-1]+i] = buff[i];
				}
				this.appDescSize[this.nDcu-1] = this.appDescSize[this.nDcu-1] + 2;
				UserCommand.int2bytes(buff,s2.length());
				for(i=0;i<2;i++) {
					this.appDescription[this.nDcu-1][this.appDescSize[this.nDcu-1]+i] = buff[i];
				}
				this.appDescSize[this.nDcu-1] = this.appDescSize[this.nDcu-1] + 2;
				for(i=0;i<s1.length();i++) {
					this.appDescription[this.nDcu-1][this.appDescSize[this.nDcu-1]+i] = (byte)s1.charAt(i);
				}
				this.appDescSize[this.nDcu-1] = this.appDescSize[this.nDcu-1] + s1.length();
				for(i=0;i<s2.length();i++) {
					this.appDescription[this.nDcu-1][this.appDescSize[this.nDcu-1]+i] = (byte)s2.charAt(i);
				}
				this.appDescSize[this.nDcu-1] = this.appDescSize[this.nDcu-1] + s2.length();
				return;
			}
			sname = "CVarAlarm";
			if (qName.equalsIgnoreCase(sname)){
				//control variable alarm index
				ival = -1;
				err = 0;
				s1 = attributes.getValue("index");
				try {
					ival = Integer.parseInt(s1);
				} catch (NumberFormatException e) {
					err = 1;
				}			
				// The alarm index must be below the count from CVarOptions. Each alarm takes 12
				// bytes after the fixed part: a 4-byte options word, then the value in the
				// variable format.
				if ((err == 1) || (ival < 0) || (ival >= this.cVarNAlarm)){
					this.errMess = this.errMess + "WARNING: Incorrect index for "+sname+": "+s1+". Parameter will not be considered.";
					return;
				}
				dataOffset = this.actObj_dataOffset+cVarParFixedSize()+ival*12;
				checklist_inx = 10010+ival;
				// A non-numeric options attribute is an error, not a warning.
				s1 = attributes.getValue("options");
				int optval;
				try {
					optval = Integer.parseInt(s1);
				} catch (NumberFormatException e) {
					this.eof_check = 1;
					this.errMess = "ERROR: Incorrect value: "+sname+": "+s1;
					return;
				}			
				UserCommand.int4bytes(buff, optval);
				for(i=0;i<4;i++) {
					this.appData[this.nDcu-1][dataOffset+i] = buff[i];
				}
				dataOffset = this.actObj_dataOffset+cVarParFixedSize()+ival*12+4;
				if (this.cVarFormat == DcuControlVar.REAL_FORMAT)
					this.addCAppDoubleElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset);
				if (this.cVarFormat == DcuControlVar.BIN_FORMAT) {
					mini = 0;
					maxi = 1;
					this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
				}
				if (this.cVarFormat == DcuControlVar.INT_FORMAT)
					this.addCAppLongElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset);
				return;
			}
			return;
		}
	
		//control unit pars
		String sname = "PeriodicInterruptTimer";
		// Remaining elements are unit-level fields at fixed image offsets. Each is range-checked
		// and flagged in a unit check slot, and slots 0-41 must all be set by the end of
		// ControlUnit.
		if (qName.equalsIgnoreCase(sname)){
			// Header words from offset 4: the interrupt timer at 4 (1-330000), the basic sampling
			// at 8, sampling times from 12, their count at 140 (1-32) and the maximum at 144.
			dataOffset = 4; // header offset
			checklist_inx = 0;
			mini = 1;
			maxi = 330000;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "BasicSampling";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 8; // header offset
			checklist_inx = 1;
			mini = 1;
			maxi = 0xFFFFFFFFL;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "SamplingTime";
		if (qName.equalsIgnoreCase(sname)){
			//sampling index
			ival = -1;
			err = 0;
			s1 = attributes.getValue("index");
			try {
				ival = Integer.parseInt(s1);
			} catch (NumberFormatException e) {
				err = 1;
			}			
			// Up to 32 sampling times at 12+4*index, in check slots 50-81; only the first
			// NumSamplings of them are required.
			if ((err == 1) || (ival < 0) || (ival > 31)){
				this.errMess = this.errMess + "WARNING: Incorrect index for "+sname+": "+s1+". Parameter will not be considered.";
				return;
			}
			dataOffset = 12+ival*4; // header offset
			checklist_inx = 50+ival;
			mini = 1;
			maxi = 0xFFFFFFFFL;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "NumSamplings";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 140; // header offset
			checklist_inx = 2;
			mini = 1;
			maxi = 32;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			this.nSamp = (int)lval;
			return;
		}
		sname = "MaxSampling";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 144; // header offset
			checklist_inx = 3;
			mini = 1;
			maxi = 0xFFFFFFFFL;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "SamplingTimeInterrupt";
		if (qName.equalsIgnoreCase(sname)){
			//sampling index
			ival = -1;
			err = 0;
			s1 = attributes.getValue("index");
			try {
				ival = Integer.parseInt(s1);
			} catch (NumberFormatException e) {
				err = 1;
			}			
			if ((err == 1) || (ival < 0) || (ival > 31)){
				this.errMess = this.errMess + "WARNING: Incorrect index for "+sname+": "+s1+". Parameter will not be considered.";
				return;
			}
			// Per-sampling interrupt choice from 0 to 2 at 148+4*index, in check slots 82-113.
			dataOffset = 148+ival*4; // header offset
			checklist_inx = 82+ival;
			mini = 0;
			maxi = 2;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "TsSoonTime";
		if (qName.equalsIgnoreCase(sname)){
			// Further header words at 276-312 each have their own check slot and range; for
			// example, HistRecMinBuff is 1-8, NAI 0-16 and NAO 0-8.
			dataOffset = 276; // header offset
			checklist_inx = 4;
			mini = 1;
			maxi = 0xFFFFFFFFL;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "DynOvrdMinTDataCover";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 280; // header offset
			checklist_inx = 5;
			mini = 1;
			maxi = 0xFFFFFFFFL;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "HistRecMaxWait_sec";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 284; // header offset
			checklist_inx = 6;
			mini = 0;
			maxi = 0xFFFFFFFFL;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "HistRecMaxWait_usec";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 288; // header offset
			checklist_inx = 15;
			mini = 0;
			maxi = 1000000;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "HistRecMinBuff";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 292; // header offset
			checklist_inx = 7;
			mini = 1;
			maxi = 8;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "HistRecMaxTxFail";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 296; // header offset
			checklist_inx = 8;
			mini = 1;
			maxi = 0xFFFFFFFFL;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "NAI";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 300; // header offset
			checklist_inx = 9;
			mini = 0;
			maxi = 16;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "NAO";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 304; // header offset
			checklist_inx = 10;
			mini = 0;
			maxi = 8;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "NDIOModule";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 308; // header offset
			checklist_inx = 11;
			mini = 0;
			maxi = 4;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "DIOModuleConfig";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 312; // header offset
			checklist_inx = 12;
			mini = 0;
			maxi = 15;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "AOChannelSampling";
		if (qName.equalsIgnoreCase(sname)){
			//channel index
			ival = -1;
			err = 0;
			s1 = attributes.getValue("index");
			try {
				ival = Integer.parseInt(s1);
			} catch (NumberFormatException e) {
				err = 1;
			}			
			if ((err == 1) || (ival < 0) || (ival > 7)){
				this.errMess = this.errMess + "WARNING: Incorrect index for "+sname+": "+s1+". Parameter will not be considered.";
				return;
			}
			// 8 analog output channels at 316+4*index and 16 analog inputs at 348+4*index, each
			// selecting a sampling from 0 to 31.
			dataOffset = 316+ival*4; // header offset
			checklist_inx = 16+ival;
			mini = 0;
			maxi = 31;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "AIChannelSampling";
		if (qName.equalsIgnoreCase(sname)){
			//channel index
			ival = -1;
			err = 0;
			s1 = attributes.getValue("index");
			try {
				ival = Integer.parseInt(s1);
			} catch (NumberFormatException e) {
				err = 1;
			}			
			if ((err == 1) || (ival < 0) || (ival > 15)){
				this.errMess = this.errMess + "WARNING: Incorrect index for "+sname+": "+s1+". Parameter will not be considered.";
				return;
			}
			dataOffset = 348+ival*4; // header offset
			checklist_inx = 24+ival;
			mini = 0;
			maxi = 31;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "InternalAISampling";
		if (qName.equalsIgnoreCase(sname)){
			// InternalAISampling (1-100) at 412 and UnitID_Encoding at 416 fill check slots 40 and
			// 41, the last of the required header slots.
			dataOffset = 412; // header offset
			checklist_inx = 40;
			mini = 1;
			maxi = 100;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "UnitID_Encoding";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 416; // header offset
			checklist_inx = 41;
			mini = 0;
			maxi = 0xFFFFFFFFL;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			// Keeps the low 16 bits to name the unit in upload messages.
			this.unitIDs[this.nDcu-1] = (int)(lval & 65535);
			return;
		}
		sname = "RS485BaudRate";
		if (qName.equalsIgnoreCase(sname)){
			// RS485 settings at 516 and 520 use check slots 13 and 14.
			dataOffset = 516; // header offset
			checklist_inx = 13;
			mini = 0;
			maxi = 50000000;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "RS485ModbusRTU";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 520; // header offset
			checklist_inx = 14;
			mini = 0;
			maxi = 0xFFFFFFFFL;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "OnPCControlIPaddr"; 
		// Either element name fills the same slot; these words at 524-544 use check slots 42-47,
		// which the end of the unit does not require.
		if (qName.equalsIgnoreCase(sname) || qName.equalsIgnoreCase("OnChipSimulationIPaddr")){
			dataOffset = 524; // header offset
			checklist_inx = 42;
			try {
				InetAddress ia = InetAddress.getByName(attributes.getValue("value")); 
				UserCommand.ip4bytes(buff,ia);
				for(i=0;i<4;i++) {
					this.appData[this.nDcu-1][dataOffset+i] = buff[i];
				}
			} catch (IOException e) {
				this.eof_check = 1;
				errMess = "ERROR: Bad On-PC/On-chip simulation IP address"; 
			}
			return;
		}
		sname = "OnPCControlRTUDPfunId";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 528; // header offset
			checklist_inx = 43;
			mini = 0;
			maxi = 0xFFFFFFFFL;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "OnPCControlUdpPort"; 
		if (qName.equalsIgnoreCase(sname) || qName.equalsIgnoreCase("OnChipSimulationTcpPort")){
			dataOffset = 532; // header offset
			checklist_inx = 44;
			mini = 0;
			maxi = 0xFFFF;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			// The port is stored as a 4-byte little-endian word, then its two low bytes are
			// swapped so they read high byte first; for example, 1033 (0x0409) becomes bytes 04
			// 09.
			UserCommand.swap2bytes(this.appData[this.nDcu-1],dataOffset);
			return;
		}
		sname = "OnPCControlSampling"; 
		if (qName.equalsIgnoreCase(sname) || qName.equalsIgnoreCase("OnChipSimulationMaxWait")){
			dataOffset = 536; // header offset
			checklist_inx = 45;
			mini = 0;
			maxi = 0xFFFF;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "OnChipSimulationCode"; 
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 540; // header offset
			checklist_inx = 46;
			mini = 0;
			maxi = 0xFFFFFFFFL;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "OnChipSimulationUserId"; 
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = 544; // header offset
			checklist_inx = 47;
			mini = 0;
			maxi = 0xFFFFFFFFL;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "CAppDescription";
		if (qName.equalsIgnoreCase(sname)){
			// Application description word at 556, packed and written like the function and
			// variable descriptions.
			dataOffset = 556; // header offset
			if (this.cAppDescSize > 0) {
				this.errMess = this.errMess + "WARNING: Double-definition of control application description will not be considered.";
				return;
			}
			s1 = attributes.getValue("name");
			s2 = attributes.getValue("note");
			if ((s1.length() + s2.length()+4) > 0x8000) {
				this.errMess = this.errMess + "WARNING: Control application description oversized, it will not be considered.";
				return;
			}
			if ((this.appDescSize[this.nDcu-1]+s1.length() + s2.length()+4) > this.cAppDescMaxSize()) {
				this.errMess = this.errMess + "WARNING: Description space exhausted, control application description will not be considered.";
				return;
			}
			this.cAppDescPlace = this.appDescSize[this.nDcu-1];
			this.cAppDescSize = s1.length() + s2.length() + 4;
			if ((this.cAppDescSize & 3) > 0 ) this.cAppDescSize = this.cAppDescSize+(4-(this.cAppDescSize & 3)); // align to 4
			lval = (this.cAppDescPlace & 131071) | (this.cAppDescSize << 17);
			UserCommand.long4bytes(buff,lval);
			for(i=0;i<4;i++) {
				this.appData[this.nDcu-1][dataOffset+i] = buff[i];
			}
			UserCommand.int2bytes(buff,s1.length());
			for(i=0;i<2;i++) {
				this.appDescription[this.nDcu-1][this.appDescSize[this.nDcu-1]+i] = buff[i];
			}
			this.appDescSize[this.nDcu-1] = this.appDescSize[this.nDcu-1] + 2;
			UserCommand.int2bytes(buff,s2.length());
			for(i=0;i<2;i++) {
				this.appDescription[this.nDcu-1][this.appDescSize[this.nDcu-1]+i] = buff[i];
			}
			this.appDescSize[this.nDcu-1] = this.appDescSize[this.nDcu-1] + 2;
			for(i=0;i<s1.length();i++) {
				this.appDescription[this.nDcu-1][this.appDescSize[this.nDcu-1]+i] = (byte)s1.charAt(i);
			}
			this.appDescSize[this.nDcu-1] = this.appDescSize[this.nDcu-1] + s1.length();
			for(i=0;i<s2.length();i++) {
				this.appDescription[this.nDcu-1][this.appDescSize[this.nDcu-1]+i] = (byte)s2.charAt(i);
			}
			this.appDescSize[this.nDcu-1] = this.appDescSize[this.nDcu-1] + s2.length();
			return;
		}
		sname = "UserBusType";
		if (qName.equalsIgnoreCase(sname)){
			// User bus fields, as offsets past 640: type +4, unit IP +8, router +12, mask +16,
			// retries +20, wait +24, history IP +28, port +32, encryption settings +36 (5-256),
			// key +40 (24 bytes). They use check slots 150-159, all of which are required.
			dataOffset = this.cAppUserBusOffset()+4; // user bus section offset
			checklist_inx = 150;
			mini = 1;
			maxi = 0xFFFFFFFFL;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "UnitIP";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = this.cAppUserBusOffset()+4+4; // user bus section offset
			checklist_inx = 151;
			try {
				// Address bytes come from InetAddress.getAddress in network order; a name that
				// does not resolve stops parsing.
				InetAddress ia = InetAddress.getByName(attributes.getValue("value")); 
				UserCommand.ip4bytes(buff,ia);
				for(i=0;i<4;i++) {
					this.appData[this.nDcu-1][dataOffset+i] = buff[i];
				}
				// Remembered as dcu_ipAdd, and marked defined only after a successful write.
				this.dcu_ipAdd = ia;
				cApp_CheckList[checklist_inx] = 0; // defined
			} catch (IOException e) {
				this.eof_check = 1;
				errMess = "ERROR: Bad control unit IP address"; 
			}
			return;
		}
		sname = "DefalutRouterIP";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = this.cAppUserBusOffset()+4+8; // user bus section offset
			checklist_inx = 152;
			try {
				InetAddress ia = InetAddress.getByName(attributes.getValue("value")); 
				UserCommand.ip4bytes(buff,ia);
				for(i=0;i<4;i++) {
					this.appData[this.nDcu-1][dataOffset+i] = buff[i];
				}
				cApp_CheckList[checklist_inx] = 0; // defined
			} catch (IOException e) {
				this.eof_check = 1;
				errMess = "ERROR: Bad default router IP address"; 
			}
			return;
		}
		sname = "SubNetMask";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = this.cAppUserBusOffset()+4+12; // user bus section offset
			checklist_inx = 153;
			try {
				InetAddress ia = InetAddress.getByName(attributes.getValue("value")); 
				UserCommand.ip4bytes(buff,ia);
				for(i=0;i<4;i++) {
					this.appData[this.nDcu-1][dataOffset+i] = buff[i];
				}
				cApp_CheckList[checklist_inx] = 0; // defined
			} catch (IOException e) {
				this.eof_check = 1;
				errMess = "ERROR: Bad Sub-net mask"; 
				return;
			}
		}
		sname = "MaxNOpenConnRetry";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = this.cAppUserBusOffset()+4+16; // user bus section offset
			checklist_inx = 154;
			mini = 0;
			maxi = 0xFFFFFFFFL;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "WaitWithoutOpenConnRetry";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = this.cAppUserBusOffset()+4+20; // user bus section offset
			checklist_inx = 155;
			mini = 0;
			maxi = 3600;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "HistRecIP";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = this.cAppUserBusOffset()+4+24; // user bus section offset
			checklist_inx = 156;
			try {
				InetAddress ia = InetAddress.getByName(attributes.getValue("value")); 
				UserCommand.ip4bytes(buff,ia);
				for(i=0;i<4;i++) {
					this.appData[this.nDcu-1][dataOffset+i] = buff[i];
				}
				cApp_CheckList[checklist_inx] = 0; // defined
			} catch (IOException e) {
				this.eof_check = 1;
				errMess = "ERROR: Bad History recording server IP."; 
			}
			return;
		}
		sname = "HistRecTcpPort";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = this.cAppUserBusOffset()+4+28; // user bus section offset
			checklist_inx = 157;
			mini = 0;
			maxi = 0xFFFF;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			UserCommand.swap2bytes(this.appData[this.nDcu-1],dataOffset);
			return;
		}
		sname = "EncryptionSettings";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = this.cAppUserBusOffset()+4+32; // user bus section offset
			checklist_inx = 158;
			mini = 5;
			maxi = 256;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		sname = "EncryptionKey";
		if (qName.equalsIgnoreCase(sname)){
			dataOffset = this.cAppUserBusOffset()+4+36; // user bus section offset
			checklist_inx = 159;
			mini = 0;
			maxi = passwordSize();
			// The key text is zero-padded or cut to 24 bytes; a repeat is ignored because of the
			// check slot.
			this.addCAppStringElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,(int)maxi);
			return;
		}
		sname = "User";
		if (qName.equalsIgnoreCase(sname)){
			// At most 6 users of 52 bytes each from offset 704: a 4-byte ID, a 24-byte login and a
			// 24-byte password. Extra users only add a warning.
			if (this.nUser >= 6) {
				this.errMess = this.errMess + "WARNING: Too many users, some will not be considered.";
				return;
			}
			dataOffset = this.cAppUserBusOffset()+4+60+this.nUser*52; // user bus section offset
			lval = -1;
			err = 0;
			s1 = attributes.getValue("ID");
			try {
				lval = Long.parseLong(s1);
			} catch (NumberFormatException e) {
				err = 1;
			}			
			// A negative or non-numeric ID skips the user with a warning; only the low 32 bits of
			// a larger ID are stored.
			if ((err == 1) || (lval < 0)){
				this.errMess = this.errMess + "WARNING: Incorrect ID for "+sname+": "+s1+". Parameter will not be considered.";
				return;
			}
			UserCommand.long4bytes(buff,lval);
			for(i=0;i<4;i++) {
				this.appData[this.nDcu-1][dataOffset+i] = buff[i];
			}
			// IDs whose top four bits are all set count as root users; the end of ControlUnit
			// requires at least one.
			if ((lval & 0xF0000000L) == 0xF0000000L) {
				this.isRootUser++;
			}
			s1 = attributes.getValue("login");
			for(i=0;i<24;i++) {
				if (i<s1.length()) {
					this.appData[this.nDcu-1][dataOffset+i+4] = (byte)s1.charAt(i); 
				} else {
					this.appData[this.nDcu-1][dataOffset+i+4] = 0; 
				}
			}
			s1 = attributes.getValue("password");
			for(i=0;i<passwordSize();i++) {
				if (i<s1.length()) {
					this.appData[this.nDcu-1][dataOffset+i+4+24] = (byte)s1.charAt(i); 
				} else {
					this.appData[this.nDcu-1][dataOffset+i+4+24] = 0; 
				}
			}
			this.nUser++;

			return;
		}
		sname = "CFunExecOrderIndex";
		if (qName.equalsIgnoreCase(sname)){
			//execution order index
			ival = -1;
			err = 0;
			s1 = attributes.getValue("index");
			try {
				ival = Integer.parseInt(s1);
			} catch (NumberFormatException e) {
				err = 1;
			}			
			if ((err == 1) || (ival < 0) || (ival > 1023)){
				this.errMess = this.errMess + "WARNING: Incorrect ID for "+sname+": "+s1+". Parameter will not be considered.";
				return;
			}
			// Execution order slot 9220+4*index holds a function index from 0 to 1023, in check
			// slot 2500+index; the first nCfun slots are required.
			dataOffset = 9220+ival*4;
			checklist_inx = 2500+ival;
			mini = 0;
			maxi = 1023;
			lval = this.addCAppIntElement(sname,checklist_inx,this.appData[this.nDcu-1],attributes,dataOffset,mini,maxi);
			return;
		}
		return;
	}


	/**
	 * Processing end element (upload control application procedure)
	 */
	private void processEndElementUploadCapp(String uri, String localName,String qName){
		// Validates and closes the element opened in processStartElementUploadCapp. A unit
		// receives its completeness checks, counts, size and checksum. An object receives its
		// checks and advances actObj_dataOffset, and function code receives its pointer.
		int i;
		byte[] buff = new byte[4];
		int dataOffset;
		int chckSum;
		
		if (eof_check >= 0) return;
		//Control Unit	
		if (qName.equalsIgnoreCase("ControlUnit")) {
			// Closing a unit is only valid when a unit is open and no object is.
			if ((cfun_check >= 0) || (cvar_check >= 0) || (dcu_check < 0)) {
				this.errMess = "ERROR: Control unit ending wrongly placed.";
				eof_check=1;
				return;
			}
			// Header slots 0-41 are required in every case; slots 42-47 are optional.
			for (i=0;i<42;i++) {
				if (cApp_CheckList[i] < 0) {
					this.errMess = "ERROR: A control unit not entirely defined, parameter missing."; 
					eof_check=1;
					return;
				}
			}
			for (i=50;i<50+nSamp;i++) {
				if (cApp_CheckList[i] < 0) {
					this.errMess = "ERROR: A control unit not entirely defined, a sampling missing."; 
					eof_check=1;
					return;
				}
			}
			for (i=82;i<82+nSamp;i++) {
				if (cApp_CheckList[i] < 0) {
					this.errMess = "ERROR: A control unit not entirely defined, a sampling missing."; 
					eof_check=1;
					return;
				}
			}
			for (i=150;i<160;i++) {
				if (cApp_CheckList[i] < 0) {
					this.errMess = "ERROR: A control unit not entirely defined, a header parameter missing.\n"; 
					eof_check=1;
					return;
				}
			}
			if (nUser <= 0) {
				this.errMess = "ERROR:No user defined."; 
				eof_check=1;
				return;
			}
			if (isRootUser <= 0) {
				this.errMess = "ERROR:Control unit has no user with control-design-engineer security level."; 
				eof_check=1;
				return;
			}
			// Zero-fills the user entries left up to 6; for example, 2 users leave 4*52 = 208
			// bytes cleared from offset 808.
			if (nUser < 6) {
				dataOffset = this.cAppUserBusOffset()+4+60+this.nUser*52; // user bus section offset
				for(i=0;i<(6-nUser)*52;i++) {
					this.appData[this.nDcu-1][dataOffset+i] = 0;
				}
			}
			if ((nCfun > 1024) || (nCvar > 1024)) {
				this.errMess = "ERROR:Too many control variables or functions, more than 1024."; 
				eof_check=1;
				return;
			}
			// Function count at 604 and variable count at 616 in the header block.
			UserCommand.int4bytes(this.appData[this.nDcu-1], nCfun,cAppHeaderOffset()+4);
			UserCommand.int4bytes(this.appData[this.nDcu-1], nCvar,cAppHeaderOffset()+4+12);
			// Together with the slot scan below, this requires the variable indices to cover
			// exactly 0..nCvar-1 with no gaps.
			if (maxCvarInx >= nCvar) {
				this.errMess = "ERROR: Control variable defined with index higher or equal to number of control variables.";
				this.eof_check=1;
				return;
			}
			for (i=200;i<200+nCvar;i++) {
				if (cApp_CheckList[i] < 0) {
					this.errMess = "ERROR: Not all control variable pointers defined."; 
					eof_check=1;
					return;
				}
			}
			if (maxCfunInx >= nCfun) {
				this.errMess = "ERROR: Control function defined with index higher or equal ton number of control functions.";
				this.eof_check=1;
				return;
			}
			for (i=1300;i<1300+nCfun;i++) {
				if (cApp_CheckList[i] < 0) {
					this.errMess = "ERROR: Not all control function pointers defined."; 
					eof_check=1;
					return;
				}
			}
			for (i=2500;i<2500+nCfun;i++) {
				if (cApp_CheckList[i] < 0) {
					this.errMess = "ERROR: Not all control function execution order function ID's defined."; 
					eof_check=1;
					return;
				}
			}
			// set total application size
			this.appSize[this.nDcu-1] = this.actObj_dataOffset;
			// set the control unit size
			UserCommand.int4bytes(appData[this.nDcu-1],this.actObj_dataOffset-4,548);
			// set the checksum
			UserCommand.int4bytes(appData[this.nDcu-1],0,552);
			// The checksum word at 552 is zeroed first and the sum taken over the image from byte
			// 4, so a one's-complement sum of that range including the stored word folds to
			// 0xFFFF.
			chckSum = UserCommand.checkSumCalc(appData[this.nDcu-1],this.appSize[this.nDcu-1]-4,4);
			UserCommand.int4bytes(appData[this.nDcu-1], chckSum,552);
			chckSum = UserCommand.checkSumCalc(appData[this.nDcu-1],this.appSize[this.nDcu-1]-4,4);
			// Closes the unit; a following ControlUnit starts the next image.
			dcu_check = -1;
			return;
		}
		//Control Function	
		if (qName.equalsIgnoreCase("CFun")) {
			// The end of a function is valid only inside an open function of an open unit.
			if ((cfun_check < 0) || (cvar_check >= 0) || (dcu_check < 0)) {
				this.errMess = "ERROR: Control function ending wrongly placed.";
				eof_check=1;
				return;
			}
			for (i=0;i<10;i++) {
				if (cObj_CheckList[i] < 0) {
					this.errMess = "ERROR: A control function not entirely defined, parameter missing."; 
					eof_check=1;
					return;
				}
			}
			// With no description, the description word at 40 is zeroed.
			if (this.cFunDescSize == 0) {
				dataOffset = this.actObj_dataOffset+40;
				for(i=0;i<4;i++) {
					this.appData[this.nDcu-1][dataOffset+i] = 0;
				}
			}
			for (i=100;i<100+nOut;i++) {
				if (cObj_CheckList[i] < 0) {
					this.errMess = "ERROR: A control function not entirely defined, output missing."; 
					eof_check=1;
					return;
				}
			}
			for (i=300;i<300+nIn;i++) {
				if (cObj_CheckList[i] < 0) {
					this.errMess = "ERROR: A control function not entirely defined, input missing."; 
					eof_check=1;
					return;
				}
			}
			for (i=500;i<500+nReal;i++) {
				if (cObj_CheckList[i] < 0) {
					this.errMess = "ERROR: A control function not entirely defined, real parameter missing."; 
					eof_check=1;
					return;
				}
			}
			for (i=1000;i<1000+nInt;i++) {
				if (cObj_CheckList[i] < 0) {
					this.errMess = "ERROR: A control function not entirely defined, integer parameter missing."; 
					eof_check=1;
					return;
				}
			}
			for (i=1500;i<1500+nBin;i++) {
				if (cObj_CheckList[i] < 0) {
					this.errMess = "ERROR: A control function not entirely defined, binary parameter missing."; 
					eof_check=1;
					return;
				}
			}
			// A function with code (type above 0xFFFF or a positive CodeSize) needs check slot 10
			// and reserves CodeSize bytes.
			if (this.cFunType > 0xFFFF || this.codeSize > 0) {
				if (cObj_CheckList[10] < 0) {
					this.errMess = "ERROR: Control function code not defined."; 
					eof_check=1;
					return;
				}
			    this.actObj_dataOffset = this.actObj_dataOffset + this.codeSize;
			}
			// Advances past the object, with binary parameters rounded up to 4 bytes by the next
			// line. For example, nBin=5 gives 4 and then 8, matching the code offset used in
			// characters().
			this.actObj_dataOffset = this.actObj_dataOffset+this.cFunParFixedSize()+nOut*4+nIn*4+nReal*8+nInt*8+(((nBin)>>2)<<2);
			if ((this.nBin&3) > 0) this.actObj_dataOffset = this.actObj_dataOffset + 4;
			// The end offset may not pass 131076; an application larger than that fails here.
			if (actObj_dataOffset > this.cAppMaxSize()) {
				this.errMess = "ERROR: Control application memory (128kB) overflow."; 
				eof_check=1;
				return;
			}
			this.nCfun++;
			cfun_check = -1;
			return;
		}
		//Control Variable	
		if (qName.equalsIgnoreCase("CVar")) {
			if ((cfun_check >= 0) || (cvar_check < 0) || (dcu_check < 0)) {
				this.errMess = "ERROR: Control ending wrongly placed.";
				eof_check=1;
				return;
			}
			for (i=0;i<9;i++) {
				if (cObj_CheckList[i] < 0) {
					this.errMess = "ERROR: A control variable not entirely defined, parameter missing."; 
					eof_check=1;
					return;
				}
			}
			if (this.cVarDescSize == 0) {
				dataOffset = this.actObj_dataOffset+44;
				for(i=0;i<4;i++) {
					this.appData[this.nDcu-1][dataOffset+i] = 0;
				}
			}
			// Each declared alarm must have been defined.
			for (i=10;i<10+this.cVarNAlarm;i++) {
				if (cObj_CheckList[i] < 0) {
					this.errMess = "ERROR: A control variable not entirely defined, alarm missing."; 
					eof_check=1;
					return;
				}
			}
			// A variable occupies 48 bytes plus 12 per alarm; for example, 2 alarms make 72.
			this.actObj_dataOffset = this.actObj_dataOffset+this.cVarParFixedSize()+this.cVarNAlarm*12;
			if (actObj_dataOffset > this.cAppMaxSize()) {
				this.errMess = "ERROR: Control application memory (128kB) overflow."; 
				eof_check=1;
				return;
			}
			this.nCvar++;
			cvar_check = -1;
			return;
		}
		//Control Code	
		if (qName.equalsIgnoreCase("CFunCode")) {
			// Code tags of function types up to 0xFFFF were never opened for reading, so their end
			// is ignored.
			if (this.cFunType <= 0xFFFF) return;
			if ( this.cfunCode_check != this.codeSize) {
				this.errMess = "ERROR: Function code incomplete."; 
				eof_check=1;
				return;
			} 
			dataOffset = this.actObj_dataOffset+32;
			// The code pointer at offset 32 receives the code start minus 4, the same start that
			// characters() wrote to. For example, an object at 13316 with no ports or parameters
			// gives 13316+44-4 = 13356.
			i = this.actObj_dataOffset+this.cFunParFixedSize()+this.nOut*4+this.nIn*4+this.nReal*8+this.nInt*8+(((this.nBin)>>2)<<2)-4;
			if ((this.nBin&3) > 0) i=i+4;
			UserCommand.int4bytes(buff,i);
			for(i=0;i<4;i++) {
				this.appData[this.nDcu-1][dataOffset+i] = buff[i];
			}
			this.cfunCode_check = -1;
			cObj_CheckList[10] = 0; // defined
			return;
		}
	}
	
	/**
	 * adds the element, which is saved in integer
	 */
	private long addCAppIntElement(String nam,int chck_inx,byte[] datS,Attributes attrib,int offs,long miniv,long maxiv){
		// Writes the element's value attribute only once. The check slot (unit slots below 10000,
		// object slots from 10000) must still be -1. It is then marked defined, the value is
		// parsed as a long, range-checked and stored as 4 little-endian bytes. Returns the value,
		// -1 after an error, or 0 for a repeat, which keeps the first value.
		int i;
		int err = 0;
		long lval=0;
		String s1;
		byte chck;
		byte[] buff = new byte[4];
		
		if (chck_inx < 10000 ) {
			chck = cApp_CheckList[chck_inx];
		} else {
			chck = cObj_CheckList[chck_inx-10000];
		}
		// The slot is marked before validation, so a bad value still counts as defined but sets
		// eof_check to 1.
		if (chck < 0){
			if (chck_inx < 10000 ) {
				cApp_CheckList[chck_inx] = 0;
			} else {
				cObj_CheckList[chck_inx-10000] = 0;
			}
			s1 = attrib.getValue("value");
			try {
				lval = Long.parseLong(s1);
			} catch (NumberFormatException e) {
				err = 1;
			}
			// For example, 0xFFFFFFFF fits the widest range and is stored as FF FF FF FF.
			if ((err == 1) || (lval < miniv) || (lval > maxiv)){
				this.eof_check = 1;
				this.errMess = "ERROR: Incorrect integer value: "+nam+": "+s1;
				return(-1);
			}
			UserCommand.long4bytes(buff,lval);
			for(i=0;i<4;i++) {
				datS[offs+i] = buff[i];
			}
			return (lval);
		}
	    return (lval);
	}

	/**
	 * adds the element, which is saved as byte string
	 */
	private void addCAppStringElement(String nam,int chck_inx,byte[] datS,Attributes attrib,int offs,int maxNbyte){
		// Copies the low byte of each character of the value attribute into maxNbyte bytes at
		// offs, zero-padding short strings and cutting long ones; only the first occurrence per
		// check slot is written.
		int i;
		String  s1;
		byte chck;
	
		if (chck_inx < 10000 ) {
			chck = cApp_CheckList[chck_inx];
		} else {
			chck = cObj_CheckList[chck_inx-10000];
		}
		if (chck < 0){
			if (chck_inx < 10000 ) {
				cApp_CheckList[chck_inx] = 0;
			} else {
				cObj_CheckList[chck_inx-10000] = 0;
			}
			s1 = attrib.getValue("value");
			for(i=0;i<maxNbyte;i++) {
				if (i<s1.length()) {
					datS[offs+i] = (byte)s1.charAt(i); 
				} else {
					datS[offs+i] = 0; 
				}
			}
			return;
		}
	    return;
	}

	/**
	 * adds the element, which is saved in double
	 */
	private void addCAppDoubleElement(String nam,int chck_inx,byte[] datS,Attributes attrib,int offs){
		// Parses the value attribute as a double and stores it as 8 little-endian bytes at offs,
		// once per check slot; a bad number sets eof_check to 1.
		int i;
		int err = 0;
		double dval=0.0;
		String s1;
		byte chck;
		byte[] buff = new byte[8];
	
		if (chck_inx < 10000 ) {
			chck = cApp_CheckList[chck_inx];
		} else {
			chck = cObj_CheckList[chck_inx-10000];
		}
		if (chck < 0){
			if (chck_inx < 10000 ) {
				cApp_CheckList[chck_inx] = 0;
			} else {
				cObj_CheckList[chck_inx-10000] = 0;
			}
			s1 = attrib.getValue("value");
			try {
				dval = Double.parseDouble(s1);
			} catch (NumberFormatException e) {
				err = 1;
			}
			if (err == 1) {
				this.eof_check = 1;
				this.errMess = "ERROR: Incorrect double value: "+nam+": "+s1;
				return;
			}
			UserCommand.double8bytes(buff,dval);
			for(i=0;i<8;i++) {
				datS[offs+i] = buff[i];
			}
			return;
		}
	    return ;
	}

	/**
	 * adds the element, which is saved in long
	 */
	private void addCAppLongElement(String nam,int chck_inx,byte[] datS,Attributes attrib,int offs){
		// Same as the double variant, for 64-bit integers stored as 8 little-endian bytes.
		int i;
		int err = 0;
		String s1;
		byte chck;
		long lval=0;
		byte[] buff = new byte[8];
		
		if (chck_inx < 10000 ) {
			chck = cApp_CheckList[chck_inx];
		} else {
			chck = cObj_CheckList[chck_inx-10000];
		}
		if (chck < 0){
			if (chck_inx < 10000 ) {
				cApp_CheckList[chck_inx] = 0;
			} else {
				cObj_CheckList[chck_inx-10000] = 0;
			}
			s1 = attrib.getValue("value");
			try {
				lval = Long.parseLong(s1);
			} catch (NumberFormatException e) {
				err = 1;
			}
			if (err == 1) {
				this.eof_check = 1;
				this.errMess = "ERROR: Incorrect long value: "+nam+": "+s1;
				return;
			}
			UserCommand.long8bytes(buff,lval);
			for(i=0;i<8;i++) {
				datS[offs+i] = buff[i];
			}
			return;
		}
	    return ;
	}

	/**
	 * adds the element, which is saved in byte
	 */
	private void addCAppByteElement(String nam,int chck_inx,byte[] datS,Attributes attrib,int offs){
		// Stores the low 8 bits of an integer value at offs, so 257 becomes 1; no range check is
		// made.
		int err = 0;
		int ival=0;
		String s1;
		byte chck;
			
		if (chck_inx < 10000 ) {
			chck = cApp_CheckList[chck_inx];
		} else {
			chck = cObj_CheckList[chck_inx-10000];
		}
		if (chck < 0){
			if (chck_inx < 10000 ) {
				cApp_CheckList[chck_inx] = 0;
			} else {
				cObj_CheckList[chck_inx-10000] = 0;
			}
			s1 = attrib.getValue("value");
			try {
				ival = Integer.parseInt(s1);
			} catch (NumberFormatException e) {
				err = 1;
			}
			if (err == 1) {
				this.eof_check = 1;
				this.errMess = "ERROR: Incorrect byte value: "+nam+": "+s1;
				return;
			}
			datS[offs] = (byte) (ival & 0xFF);
			return;
		}
	    return ;
	}

	/**
	 * Returns the 16-bit one's-complement checksum of the first nData bytes, read as little-endian
	 * word pairs. Words are summed, an odd last byte is added as a low byte, carries are folded
	 * back in and the result is inverted. For example, bytes 01 02 03 sum to 0x0201+0x03 = 0x0204,
	 * giving 0xFDFB.
	 */
	public static int checkSumCalc(byte[] usrCmd, int nData) {
		long aux1,aux2,chckSum=0;
		int i;
		
		for (i=0;i<(nData>>1);i++){
			aux2 = UserCommand.byte2int(usrCmd[i<<1]); // LSB2
			aux1 = UserCommand.byte2int(usrCmd[(i<<1)+1]); // MSB2
			aux1 = aux1 << 8;
			chckSum = chckSum + (aux1 | aux2);
		}
		
		if ((nData&1) == 1) {  // odd number
			aux1 = UserCommand.byte2int(usrCmd[nData-1]);
			chckSum = chckSum + aux1;
		} 

		//add overflow bits
		while ((chckSum >> 16) > 0) {
			// Folding adds the bits above 16 back into the low word; for example, 0x1FFFE becomes
			// 0xFFFE+1 = 0xFFFF. This repeats until no bit above 15 is left.
			chckSum = (chckSum & 0xFFFF) + (chckSum >> 16);
		}
		// one's complement
		chckSum = ~chckSum;
		chckSum = chckSum & 0xFFFF;
		
		return((int)chckSum);
	}

	/**
	 * Same checksum over nData bytes starting at offset; negative bytes are made unsigned by
	 * adding 256, the same as byte2int.
	 */
	public static int checkSumCalc(byte[] usrCmd, int nData, int offset) {
		long aux1,aux2,chckSum=0;
		int i;
		
		for (i=0;i<(nData>>1);i++){
			aux2 = usrCmd[(i<<1)+offset]; // LSB2
			aux1 = usrCmd[(i<<1)+1+offset]; // MSB2
			if (aux1 >= 0) {
				aux1 = aux1 << 8;
			} else {
				aux1 = ((256+aux1)) << 8;
			}
			if (aux2 < 0) {
				aux2 = 256+aux2;
			}
			chckSum = chckSum + (aux1 | aux2);
		}
		
		if ((nData&1) == 1) {  // odd number
			aux1 = UserCommand.byte2int(usrCmd[nData-1+offset]);
			chckSum = chckSum + aux1;
		} 

		//add overflow bits
		while ((chckSum >> 16) > 0) {
			chckSum = (chckSum & 0xFFFF) + (chckSum >> 16);
		}
		// one's complement
		chckSum = ~chckSum;
		chckSum = chckSum & 0xFFFF;
		
		return((int)chckSum);
	}

	/**
	 * Verifies data that carries its own checksum. Starting from chckSumVal, the little-endian
	 * words of the int-per-byte array are summed and folded. A total of 0xFFFF returns 1, and
	 * anything else returns 0. Entries must be 0-255 for the word pairing to hold.
	 */
	public static int checkSumDataCheck(int[] usrCmd, int nData,int chckSumVal) {
		long aux1,aux2,chckSum;
		int i;
		
		chckSum = chckSumVal;
		for (i=0;i<(nData>>1);i++){
			aux1 = usrCmd[i<<1]; // LSB2
			aux2 = usrCmd[(i<<1)+1]; // MSB2
			aux2 = aux2 << 8;
			chckSum = chckSum + (aux1 | aux2);
        	if (i == 15) aux1 = 0;
        	if (i == 143) aux1 = 0;
		}
		
		if ((nData&1) == 1) {  // odd number
			aux1 = usrCmd[nData-1];
			chckSum = chckSum + aux1;
		} 

		//add overflow bits
		while ((chckSum >> 16) > 0) {
			chckSum = (chckSum & 0xFFFF) + (chckSum >> 16);
		}
		// checksum is valid if the sum gives 0xFFFF
		if (chckSum == 0xFFFF) return (1);
		return (0);

	}

	/**
	 * Byte-array version of checkSumDataCheck with unsigned bytes. sendUserCommand seeds it with
	 * the checksum the unit announced, and the RTUDP receivers seed it with 0.
	 */
	public static int checkSumDataCheckSWAP(byte[] usrCmd, int nData,int chckSumVal) {
		long chckSum;
		int aux1,aux2;
		int i;
		
		chckSum = chckSumVal;
		for (i=0;i<(nData>>1);i++){
			aux1 = byte2int(usrCmd[i<<1]); // LSB2
			aux2 = byte2int(usrCmd[(i<<1)+1]); // MSB2
			aux2 = aux2 << 8;
			chckSum = chckSum + (aux1 | aux2);
		}
		
		if ((nData&1) == 1) {  // odd number
			aux1 = byte2int(usrCmd[nData-1]);
			chckSum = chckSum + aux1;
		} 

		//add overflow bits
		while ((chckSum >> 16) > 0) {
			chckSum = (chckSum & 0xFFFF) + (chckSum >> 16);
		}
		// checksum is valid if the sum gives 0xFFFF
		if (chckSum == 0xFFFF) return (1);
		return (0);

	}

	/**
	 * Same check, starting at offset.
	 */
	public static int checkSumDataCheckSWAP(byte[] usrCmd, int nData,int chckSumVal,int offset) {
		long chckSum;
		int aux1,aux2;
		int i;
		
		chckSum = chckSumVal;
		for (i=0;i<(nData>>1);i++){
			aux1 = byte2int(usrCmd[(i<<1)+offset]); // LSB2
			aux2 = byte2int(usrCmd[(i<<1)+1+offset]); // MSB2
			aux2 = aux2 << 8;
			chckSum = chckSum + (aux1 | aux2);
		}
		
		if ((nData&1) == 1) {  // odd number
			aux1 = byte2int(usrCmd[nData-1+offset]);
			chckSum = chckSum + aux1;
		} 

		//add overflow bits
		while ((chckSum >> 16) > 0) {
			chckSum = (chckSum & 0xFFFF) + (chckSum >> 16);
		}
		// checksum is valid if the sum gives 0xFFFF
		if (chckSum == 0xFFFF) return (1);
		return (0);

	}

	/**
	 * Int-array check starting at offset; entries are not masked, so they must already be 0-255.
	 */
	public static int checkSumDataCheck(int[] usrCmd, int nData,int chckSumVal,int offset) {
		long aux1,aux2,chckSum;
		int i;
		
		chckSum = chckSumVal;
		for (i=0;i<(nData>>1);i++){
			aux1 = usrCmd[(i<<1)+offset]; // LSB2
			aux2 = usrCmd[(i<<1)+1+offset]; // MSB2
			aux2 = aux2 << 8;
			chckSum = chckSum + (aux1 | aux2);
		}
		
		if ((nData&1) == 1) {  // odd number
			aux1 = usrCmd[nData-1+offset];
			chckSum = chckSum + aux1;
		} 

		//add overflow bits
		while ((chckSum >> 16) > 0) {
			chckSum = (chckSum & 0xFFFF) + (chckSum >> 16);
		}
		// checksum is valid if the sum gives 0xFFFF
		if (chckSum == 0xFFFF) return (1);
		return (0);

	}

	/**
	 * Swaps the two bytes at offset in place, turning a little-endian 16-bit value into
	 * high-byte-first order.
	 */
	public static void swap2bytes(byte[] buff,int offset) {
		byte b;
		
		b = buff[offset];
		buff[offset] = buff[offset+1];
		buff[offset+1] = b;
		return;
	}

	/**
	 * Swaps the low two bytes of ival, so 0x1234 becomes 0x3412; higher bits are dropped.
	 */
	public static int swap2bytes(int ival) {
		
		return(((ival & 0xFF) << 8 | (ival >> 8) & 0xFF));
	}
	
	/**
	 * Reverses the four low bytes of ival, so 0x11223344 becomes 0x44332211.
	 */
	public static long swapint(long ival) {
		long res;
		
		res = (ival & 0xFF) << 24;
		res = res | ((ival & 0xFF00) << 8);
		res = res | ((ival & 0xFF0000) >> 8);
		res = res | ((ival& 0xFF000000) >> 24);
		
		return(res);
	}
	
	/**
	 * Returns n comma separated values parsed from the string s, null on a parsing error.
	 */
	public static double[] getValuesFromString(String s, int n) {
		// Splits s at commas and parses up to n doubles. If there are fewer values than n, the
		// rest stay 0.0. Any part that does not parse, including an empty part between two commas,
		// returns null. For example, "1,2.5" with n=3 gives {1.0, 2.5, 0.0}.
		String str;
		String sval;
		int iend;
		double[] val;
		
		if (s == null) return null; // nothing passed
		if (n<=0) return (null); // not positive number of elements
		val = new double[n];
		str = s;
		for (int i=0;!str.isEmpty() & i<n;i++) {
			iend = str.indexOf(",");
			if (iend < 0) iend = str.length();
			sval = str.substring(0,iend);
			try { 
				val[i] = Double.valueOf(sval);
			} catch (Exception e) {
				return(null); // not correct number
			}
			// Drops the parsed part and its comma; after the last part the string becomes empty,
			// which ends the loop.
			if (iend < str.length()) {
				str = str.substring(iend+1);
			} else {
				str = "";
			}
		}
		
		return(val);
	}

	/**
	 * Fills the caller's array instead and returns how many values parsed before the first bad
	 * part; for example, "1,x" gives 1. A null string or n<=0 returns 0.
	 */
	public static int getValuesFromString(String s, int n,double[] val) {
		String str;
		String sval;
		int i,iend;
		
		if (s == null) return 0; // nothing passed
		if (n<=0) return (0); // not positive number of elements
		str = s;
		for (i=0;!str.isEmpty() & i<n;i++) {
			iend = str.indexOf(",");
			if (iend < 0) iend = str.length();
			sval = str.substring(0,iend);
			try { 
				val[i] = Double.valueOf(sval);
			} catch (Exception e) {
				return(i); // not correct number
			}
			if (iend < str.length()) {
				str = str.substring(iend+1);
			} else {
				str = "";
			}
		}
		
		return(i);
	}

	/**
	 * Maps 128-254 onto a negative byte, so 200 becomes -56. Values below 128, negatives included,
	 * are cast directly, and values of 255 and up give (byte)255, which is -1.
	 */
	public static byte int2byte(int i){
	   if (i<128) {	   
	  	   return((byte)i);
	   }
	   if (i<255) {
		   return((byte)(i-256));
	   }
	   
	   return((byte)255);
	}
	
	/**
	 * Reads a byte as unsigned, so -1 gives 255.
	 */
	public static int byte2int(byte i){
		   if (i>=0) return((int)i);
		   return((int)i+256);
	}
	
	/**
	 * Copies the first 4 address bytes, in the order getAddress returns them, into buff[0..3].
	 */
	public static void ip4bytes(byte[] buff,InetAddress ia){
		byte[] b = new byte[4];
		int i;
		
		b = ia.getAddress();
		for(i=0;i<4;i++) {
			buff[i] = b[i];
		}
	}

	public static void ip4bytes(byte[] buff,InetAddress ia, int offset){
		byte[] b = new byte[4];
		int i;
		
		b = ia.getAddress();
		for(i=0;i<4;i++) {
			buff[i+offset] = b[i];
		}
	}

	/**
	 * Writes exactly len bytes at offset: the low byte of each character, then zeros; longer
	 * strings are cut.
	 */
	public static void stringNbytes(byte[] b,String s, int offset, int len){
		int i;
		
		if (s.isEmpty()) {
			for(i=0;i<len;i++) {
				b[offset+i] = 0;
			}
		} else {	
			for(i=0;i<len;i++) {
				if (i<s.length())
					b[offset+i] = (byte)s.charAt(i);
				else
					b[offset+i] = 0;
			}
		}
		return;
	}
	/**
	 * Little-endian 32-bit store into b[0..3]; for example, 0x11223344 gives 44 33 22 11.
	 */
	public static void int4bytes(byte[] b, int i){
		b[0] = (byte)(i & 0xFF);
		b[1] = (byte)((i & 0xFF00) >> 8);
		b[2] = (byte)((i & 0xFF0000) >> 16);
		b[3] = (byte)((i & 0xFF000000) >> 24);
	}

	public static void int4bytes(byte[] b, int i, int offset){
		b[offset] = (byte)(i & 0xFF);
		b[offset+1] = (byte)((i & 0xFF00) >> 8);
		b[offset+2] = (byte)((i & 0xFF0000) >> 16);
		b[offset+3] = (byte)((i & 0xFF000000) >> 24);
	}

	/**
	 * Big-endian store; for example, 0x11223344 gives 11 22 33 44.
	 */
	public static void int4bytesInverted(byte[] b, int i){
		b[3] = (byte)(i & 0xFF);
		b[2] = (byte)((i & 0xFF00) >> 8);
		b[1] = (byte)((i & 0xFF0000) >> 16);
		b[0] = (byte)((i & 0xFF000000) >> 24);
	}

	/**
	 * Reads a little-endian 32-bit value at offset, the inverse of int4bytes.
	 */
	public static int bytes4int(byte[] b, int offset){
		return((byte2int(b[offset+3]) << 24) | (byte2int(b[offset+2]) << 16) | (byte2int(b[offset+1]) << 8) | byte2int(b[offset]));
	}

	/**
	 * Reads a little-endian 16-bit value from an int-per-byte array, masking each entry to 8 bits.
	 */
	public static int bytes2int(int[] b, int offset){
		return(((0xFF & b[offset+1]) << 8) | (0xFF & b[offset]));
	}

	/**
	 * Reads a string stored as a 2-byte little-endian length followed by that many bytes into
	 * strres[inxres], decoded with the platform charset. Returns the index just after the string.
	 */
	public static int bytes2string(byte[] b, int offset, String[] strres, int inxres){
		int i,inx,strsiz;
		byte[] strval;
		
		inx = offset;
		strsiz = bytes2int(b,offset);
		inx++;
		inx++;
		strval = new byte[strsiz];	
		for (i=0;i<strval.length;i++) {
			strval[i] = b[inx+i];
		}
		strres[inxres] = new String(strval);
		inx = inx + strsiz;
		return(inx);
	}

	/**
	 * Like bytes2string, except that a byte with the high bit set joins the next byte into one
	 * character whose code is their unsigned sum minus 5; for example, C3 A9 gives 195+169-5 =
	 * 359. Other bytes are single characters, and the length counts bytes, not characters.
	 */
	public static int bytes2stringUnicodeScilab(byte[] b, int offset, String[] strres, int inxres){
		int i,inx,strsiz;
		int v;
		String sv;
		
		inx = offset;
		strsiz = bytes2int(b,inx);
		inx++;
		inx++;
		strres[inxres] = ""; 	
		for (i=0;i<strsiz;i++) {
			sv = "";
			if (b[inx+i] < 0) { // make 2 bytes Unicode
				v = b[inx+i] + 256;
				if (b[inx+i+1] < 0)
					v = v + (b[inx+i+1]) + 256;
				else
					v = v + (b[inx+i+1]);
				v = v - 5;
				sv = String.valueOf(Character.toChars(v));
				i++; // char has 2 bytes
			} else {
				sv = String.valueOf(Character.toChars(b[inx+i]));
			}
			strres[inxres] = strres[inxres]+sv;
		}
		inx = inx + strsiz;
		return(inx);
	}

	/**
	 * Reads a little-endian 16-bit value from a byte array.
	 */
	public static int bytes2int(byte[] b, int offset){
		return(((0xFF & byte2int(b[offset+1])) << 8) | (0xFF & byte2int(b[offset])));
	}

	/**
	 * Builds a little-endian 32-bit value from four int entries; the entries are not masked, so
	 * they must be 0-255.
	 */
	public static int ints4int(int[] b, int offset){
		return((b[offset+3] << 24) | (b[offset+2] << 16) | (b[offset+1] << 8) | b[offset]);
	}

	/**
	 * The same read as a long, so a top byte of 0x80 or more stays positive; for example, FF FF FF
	 * FF gives 4294967295.
	 */
	public static long bytes4long(int[] b, int offset){
		return((((long)b[offset+3]) << 24) | (((long)b[offset+2]) << 16) | (((long)b[offset+1]) << 8) | b[offset]);
	}

	/**
	 * Byte-array version of the same unsigned read.
	 */
	public static long bytes4long(byte[] b, int offset){
		return((((long)byte2int(b[offset+3])) << 24) | (((long)byte2int(b[offset+2])) << 16) | (((long)byte2int(b[offset+1])) << 8) | byte2int(b[offset]));
	}

	/**
	 * Little-endian 16-bit store; bits above 16 are dropped.
	 */
	public static void int2bytes(byte[] b, int i){
		b[0] = (byte)(i & 0xFF);
		b[1] = (byte)((i & 0xFF00) >> 8);
	}

	public static void int2bytes(byte[] b, int i,int offset){
		b[offset] = (byte)(i & 0xFF);
		b[1+offset] = (byte)((i & 0xFF00) >> 8);
	}

	/**
	 * Writes s1 in the platform charset, preceded by its byte length as 2 little-endian bytes, and
	 * returns the index after the last byte. It is the counterpart of bytes2string.
	 */
	public static int string2bytes(byte[] b, String s1, int offset){
		int i,inx;
		byte[] bft;
		
		inx = offset;
		bft = s1.getBytes();
		UserCommand.int2bytes(b,bft.length,inx);
		inx++;
		inx++;
		for (i=0;i<bft.length;i++) {
			b[inx] = bft[i];
			inx++;
		}
		return(inx);
	}

	/**
	 * Stores the low 32 bits of a long in little-endian order, so 0xFFFFFFFFL and -1L give the
	 * same bytes.
	 */
	public static void long4bytes(byte[] b, long i){
		b[0] = (byte)(i & 0xFF);
		b[1] = (byte)((i & 0xFF00) >> 8);
		b[2] = (byte)((i & 0xFF0000) >> 16);
		b[3] = (byte)((i & 0xFF000000) >> 24);
	}

	public static void long4bytes(byte[] b, long i, int offset){
		b[offset] = (byte)(i & 0xFF);
		b[1+offset] = (byte)((i & 0xFF00) >> 8);
		b[2+offset] = (byte)((i & 0xFF0000) >> 16);
		b[3+offset] = (byte)((i & 0xFF000000) >> 24);
	}

	/**
	 * Stores only the low 16 bits, as used for the 2-byte checksum fields.
	 */
	public static void long2bytes(byte[] b, long i, int offset){
		b[offset] = (byte)(i & 0xFF);
		b[1+offset] = (byte)((i & 0xFF00) >> 8);
	}

	/**
	 * ByteBuffer writes big-endian by default; copying in reverse makes the 8 stored bytes
	 * little-endian, lowest byte first.
	 */
	public static void double8bytes(byte[] b, double d){
		byte[] bb = new byte[8];
		int i;

		ByteBuffer.wrap(bb, 0, 8).putDouble(d);
		for (i=0;i<8;i++) {
			b[7-i] = bb[i];
		}
		return;
	}

	public static void double8bytes(byte[] b, double d, int offset){
		byte[] bb = new byte[8];
		int i;

		ByteBuffer.wrap(bb, 0, 8).putDouble(d);
		for (i=0;i<8;i++) {
			b[offset+7-i] = bb[i];
		}
		return;
	}

	/**
	 * Reverses 8 little-endian bytes into ByteBuffer's big-endian order before reading, which
	 * undoes double8bytes.
	 */
	public static double bytesToDouble(byte[] b, int offset){
		byte[] bb = new byte[8];
		int i;

		for (i=0;i<8;i++) {
			bb[7-i] = b[i+offset];
		}
		return(ByteBuffer.wrap(bb).getDouble());
	}

	/**
	 * Int-per-byte version; each entry is cut to its low 8 bits.
	 */
	public static double bytesToDouble(int[] b, int offset){
		byte[] bb = new byte[8];
		int i;

		for (i=0;i<8;i++) {
			bb[7-i] = (byte)b[i+offset];
		}
		return(ByteBuffer.wrap(bb).getDouble());
	}

	/**
	 * Little-endian 8-byte store of a long, done in the same way as double8bytes.
	 */
	public static void long8bytes(byte[] b, long l){
		byte[] bb = new byte[8];
		int i;
		
		ByteBuffer.wrap(bb, 0, 8).putLong(l);
		for (i=0;i<8;i++) {
			b[7-i] = bb[i];
		}
	}

	public static void long8bytes(byte[] b, long l,int offset){
		byte[] bb = new byte[8];
		int i;
		
		ByteBuffer.wrap(bb, 0, 8).putLong(l);
		for (i=0;i<8;i++) {
			b[offset+7-i] = bb[i];
		}
	}
	
	/**
	 * Reads 8 little-endian bytes as a long.
	 */
	public static long bytesToLong(byte[] b, int offset){
		byte[] bb = new byte[8];
		int i;

		for (i=0;i<8;i++) {
			bb[7-i] = b[i+offset];
		}
		return(ByteBuffer.wrap(bb).getLong());
	}
	
	public static long bytesToLong(int[] b, int offset){
		byte[] bb = new byte[8];
		int i;

		for (i=0;i<8;i++) {
			bb[7-i] = (byte)b[i+offset];
		}
		return(ByteBuffer.wrap(bb).getLong());
	}
	
	/**
	 * 0 is Sunday up to 6 for Saturday; any other value gives "unknown".
	 */
	public static String dayOfWeekString(int i) {
		if (i == 0) return("Sunday");
		if (i == 1) return("Monday");
		if (i == 2) return("Tuesday");
		if (i == 3) return("Wednesday");
		if (i == 4) return("Thursday");
		if (i == 5) return("Friday");
		if (i == 6) return("Saturday");
		return("unknown");
	}
	
	/**
	 * Months are 1-based, from 1 for January to 12 for December; any other value gives "unknown".
	 */
	public static String monthString(int i) {
		if (i == 1) return("January");
		if (i == 2) return("February");
		if (i == 3) return("March");
		if (i == 4) return("April");
		if (i == 5) return("May");
		if (i == 6) return("June");
		if (i == 7) return("July");
		if (i == 8) return("August");
		if (i == 9) return("September");
		if (i == 10) return("October");
		if (i == 11) return("November");
		if (i == 12) return("December");
		return("unknown");
	}
	
	/**
	 * Decodes packed decimal digits. Each of the first five entries gives tens from bits 4-6 and
	 * units from bits 0-3, so 0x59 gives 59. Entry 5 uses bits 4-7 and adds 2000, and entries 6
	 * and 7 are copied raw.
	 */
	public static void bytesToTimeDate(int[] buff,int offset,int[] timeDate) {
		timeDate[0] = ((buff[0+offset] & 0x70) >> 4)*10 + (buff[0+offset] & 0xF);
		timeDate[1] = ((buff[1+offset] & 0x70) >> 4)*10 + (buff[1+offset] & 0xF);
		timeDate[2] = ((buff[2+offset] & 0x70) >> 4)*10 + (buff[2+offset] & 0xF);
		timeDate[3] = ((buff[3+offset] & 0x70) >> 4)*10 + (buff[3+offset] & 0xF);
		timeDate[4] = ((buff[4+offset] & 0x70) >> 4)*10 + (buff[4+offset] & 0xF);
		timeDate[5] = ((buff[5+offset] & 0xF0) >> 4)*10 + (buff[5+offset] & 0xF) + 2000;
		timeDate[6] = buff[6+offset];
		timeDate[7] = buff[7+offset];
		return;
	}
	/**
	 * Send user-commands to a control unit. It returns failure class ID.<br>
	 * Command names are: "control application upload", "modify control unit parameters",<br>
	 *  "modify control variable parameters", "modify control function parameters", <br>
	 * "read control application","read control unit parameters","read control variable",<br>
	 * "read control function", "control variable override", "real-time system upload"
	 */
	public int sendUserCommand(String uc, long userId, String passw, InetAddress dcuIp, byte[] dat, int[] lenData, byte[] cryptkey, int paramCode, int tcpport) {
		// Sends one user command to dcuIp:tcpport. It builds a 44- or 48-byte header and checks
		// the parameter code, returning 1 when it is not accepted. It then connects, sends, reads
		// the approval, sends dat for modify and upload commands or receives into dat for reads,
		// and waits for confirmation. Sending commands overwrite dat[0..3] with the length; reads
		// return the received count in lenData[0].
		Scanner scanner = new Scanner(System.in);
		int[] rxMsg = new int[100]; 
		int usrCmdLength;
		int actLocalPort,ival,ib;
		byte[] buff = new byte[4];
		byte[] usrCmd = new byte[48];
		int MODIF_PARAM_CODE,MODIF_PARAM_CODE_PAR;
		int READ_PARAM_CODE,READ_PARAM_CODE_PAR;
		boolean descriptionReading;
		boolean recDatCheck;
		boolean longStream;
		int i;
		int ntry,nBytes,streamSize;
		int auxi;
		long chckSum;
		int checksumParam,approveParam;
		long actTime;
		InputStream inStream;
		OutputStream outStream;

		recDatCheck = true;
		descriptionReading = false;
		longStream = false;
		usrCmdLength = 0;
		actLocalPort = tcpport; 
		
		CryptMachine cryptMachine1 = new CryptMachine(cryptkey);
		
		// Header: 0-3 length, 4-5 checksum, 6-7 parameter size, 8-11 command code, 12-15 user ID,
		// 16-39 password, 40-43 parameter code or length, 44-47 data checksum. Bytes 4-5 are zero
		// while the header checksum is computed.
		UserCommand.int2bytes(usrCmd, 0, 4); // user command Id
		UserCommand.int2bytes(usrCmd, 32, 6); // parameter size
		UserCommand.long4bytes(usrCmd, userId, 12); // user id
		UserCommand.stringNbytes(usrCmd, passw, 16, passwordSize()); // password
		
		
		i = 0; // command OK marker
		
		// Upload commands accept any data: the length goes to 40, the data checksum to 44, and the
		// transfer uses the long timeout.
		if (uc.equalsIgnoreCase("control application upload")) {
			UserCommand.long4bytes(usrCmd, 1, 8);
			UserCommand.int4bytes(usrCmd, lenData[0], 40); 
			usrCmdLength = 48;
			// dat[0..3] receives the length before the checksum is taken, so the checksum covers
			// it; callers must leave these 4 bytes free.
			UserCommand.int4bytes(dat, lenData[0]);
			chckSum = UserCommand.checkSumCalc(dat, lenData[0]);
			chckSum = chckSum & 0xFFFF;
			UserCommand.long4bytes(usrCmd, chckSum, 44);
			i = 1;
			longStream = true;
		}

		// Real-time system upload uses command code 4 and, unlike the other commands, returns
		// right after sending its data, without waiting for the final confirmation.
		if (uc.equalsIgnoreCase("real-time system upload")) {
			UserCommand.long4bytes(usrCmd, 4, 8);
			UserCommand.int4bytes(usrCmd, lenData[0], 40); 
			usrCmdLength = 48;
			UserCommand.int4bytes(dat, lenData[0]);
			chckSum = UserCommand.checkSumCalc(dat, lenData[0]);
			chckSum = chckSum & 0xFFFF;
			UserCommand.long4bytes(usrCmd, chckSum, 44);
			i = 1;
			longStream = true;
		}

		// Unit parameter codes are listed one by one. For example, 3000009 is
		// UC_USER_BUSS_OFFSET()+9 and passes, while 3000010 matches nothing, so the method returns
		// 1.
		if (uc.equalsIgnoreCase("modify control unit parameters")) {
			MODIF_PARAM_CODE = paramCode; 
			if ((MODIF_PARAM_CODE >= UC_RTSYS_PARAM_OFFSET()) & (MODIF_PARAM_CODE <= UC_RTSYS_PARAM_OFFSET()+3)) i = 1;
			if (MODIF_PARAM_CODE == UC_RTSYS_PARAM_OFFSET()+5) i = 1;
			if (MODIF_PARAM_CODE == UC_RTSYS_PARAM_OFFSET()+7) i = 1;
			if (MODIF_PARAM_CODE == UC_RTSYS_PARAM_OFFSET()+9) i = 1;
			if (MODIF_PARAM_CODE == UC_RTSYS_PARAM_OFFSET()+22) i = 1;
			if ((MODIF_PARAM_CODE >= UC_RTSYS_PARAM_OFFSET()+28) & (MODIF_PARAM_CODE <= UC_RTSYS_PARAM_OFFSET()+32)) i = 1;
			if ((MODIF_PARAM_CODE >= UC_APP_PARAM_OFFSET()) & (MODIF_PARAM_CODE <= UC_APP_PARAM_OFFSET()+104)) i = 1;
			if ((MODIF_PARAM_CODE >= UC_APP_PARAM_OFFSET()+129) & (MODIF_PARAM_CODE <= UC_APP_PARAM_OFFSET()+136)) i = 1;
			if (MODIF_PARAM_CODE == UC_APP_PARAM_OFFSET()+100001) i = 1;
			if (MODIF_PARAM_CODE == UC_APP_PARAM_OFFSET()+100002) i = 1;
			if (MODIF_PARAM_CODE == UC_APP_PARAM_OFFSET()+500) i = 1;
			if (MODIF_PARAM_CODE == UC_USER_BUSS_OFFSET()) i = 1;
			if ((MODIF_PARAM_CODE >= UC_USER_BUSS_OFFSET()+1) & (MODIF_PARAM_CODE <= UC_USER_BUSS_OFFSET()+9)) i = 1;
			if (MODIF_PARAM_CODE == UC_USER_BUSS_OFFSET()+16) i = 1;
			if (MODIF_PARAM_CODE == UC_DESC_OFFSET()) i = 1; // description field
			UserCommand.long4bytes(usrCmd, 8, 8);
			UserCommand.int4bytes(usrCmd, MODIF_PARAM_CODE, 40); 
			usrCmdLength = 48;
			UserCommand.int4bytes(dat, lenData[0]);
			chckSum = UserCommand.checkSumCalc(dat, lenData[0]);
			chckSum = chckSum & 0xFFFF;
			// For the description code, the length replaces the checksum at 44.
			if (MODIF_PARAM_CODE == UC_DESC_OFFSET()) {
				UserCommand.long4bytes(usrCmd, lenData[0], 44);
			} else {
				UserCommand.long4bytes(usrCmd, chckSum, 44);
			}
			// Data over 128 bytes gets the 180 s socket timeout instead of 10 s.
			if (lenData[0] > 128) {
				longStream = true;  // large streams
			}
		}

		// Variable and function codes carry an object selector above bit 15, and only the low 16
		// bits are compared. For example, 0x00052712 has the low part 10002 =
		// UC_CONTROL_VAR_OFFSET()+2.
		if (uc.equalsIgnoreCase("modify control variable parameters")) {
			MODIF_PARAM_CODE_PAR = paramCode & 0xFFFF;
			MODIF_PARAM_CODE = paramCode; 
			if (MODIF_PARAM_CODE_PAR == UC_CONTROL_VAR_OFFSET()) i = 1;
			if (MODIF_PARAM_CODE_PAR == UC_CONTROL_VAR_OFFSET()+2) i = 1;
			if (MODIF_PARAM_CODE_PAR == UC_CONTROL_VAR_OFFSET()+3) i = 1;
			if (MODIF_PARAM_CODE_PAR == UC_CONTROL_VAR_OFFSET()+9) i = 1;
			if (MODIF_PARAM_CODE_PAR == UC_CONTROL_VAR_OFFSET()+12) i = 1;
			// Matches 10012 + 3*j for j from 0 to 15, that is, 10012 to 10057.
			for (int j=0;j<16;j++){
				if (MODIF_PARAM_CODE_PAR == UC_CONTROL_VAR_OFFSET()+12+j*3) i = 1;
			}
			UserCommand.long4bytes(usrCmd, 16, 8);
			UserCommand.int4bytes(usrCmd, MODIF_PARAM_CODE, 40); 
			usrCmdLength = 48;
			UserCommand.int4bytes(dat, lenData[0]);
			chckSum = UserCommand.checkSumCalc(dat, lenData[0]);
			chckSum = chckSum & 0xFFFF;
			UserCommand.long4bytes(usrCmd, chckSum, 44);
		}

		if (uc.equalsIgnoreCase("modify control function parameters")) {
			MODIF_PARAM_CODE_PAR = paramCode & 0xFFFF;
			MODIF_PARAM_CODE = paramCode; 
			if (MODIF_PARAM_CODE_PAR == UC_CONTROL_FUN_OFFSET()) i = 1;
			if (MODIF_PARAM_CODE_PAR == UC_CONTROL_FUN_OFFSET()+1) i = 1;
			// Real and integer parameter codes step by 2 from 13000 and from 30000, and binary
			// codes step by 1 from 50000, for 256 parameters each.
			for (int j=0;j<maxCfunPar();j++){
				if (MODIF_PARAM_CODE_PAR == UC_CONTROL_FUN_RPAR_OFFSET()+j*2) i = 1; // real parameter
			}
			for (int j=0;j<maxCfunPar();j++){
				if (MODIF_PARAM_CODE_PAR == UC_CONTROL_FUN_IPAR_OFFSET()+j*2) i = 1; // int parameter
			}
			for (int j=0;j<maxCfunPar();j++){
				if (MODIF_PARAM_CODE_PAR == UC_CONTROL_FUN_BPAR_OFFSET()+j) i = 1; // bin parameter
			}
			UserCommand.long4bytes(usrCmd, 32, 8);
			UserCommand.int4bytes(usrCmd, MODIF_PARAM_CODE, 40); 
			usrCmdLength = 48;
			UserCommand.int4bytes(dat, lenData[0]);
			chckSum = UserCommand.checkSumCalc(dat, lenData[0]);
			chckSum = chckSum & 0xFFFF;
			UserCommand.long4bytes(usrCmd, chckSum, 44);
			if (lenData[0] > 128) {
				longStream = true;  // large streams
			}
		}

		// Overrides use command code 64 and accept only the low part 10000.
		if (uc.equalsIgnoreCase("control variable override")) {
			MODIF_PARAM_CODE_PAR = paramCode & 0xFFFF;
			MODIF_PARAM_CODE = paramCode; 
			if (MODIF_PARAM_CODE_PAR == UC_CVAR_OVRD_OFFSET()) i = 1;
			UserCommand.long4bytes(usrCmd, 64, 8);
			UserCommand.int4bytes(usrCmd, MODIF_PARAM_CODE, 40); 
			usrCmdLength = 48;
			UserCommand.int4bytes(dat, lenData[0]);
			chckSum = UserCommand.checkSumCalc(dat, lenData[0]);
			chckSum = chckSum & 0xFFFF;
			UserCommand.long4bytes(usrCmd, chckSum, 44);
		}

		// Read commands send no data checksum, so their header is 44 bytes.
		if (uc.equalsIgnoreCase("read control application")) {
			READ_PARAM_CODE = paramCode; 
			if (READ_PARAM_CODE == UC_RTSYS_PARAM_OFFSET()) i = 1;
			UserCommand.long4bytes(usrCmd, 128, 8);
			UserCommand.int4bytes(usrCmd, READ_PARAM_CODE, 40); 
			usrCmdLength = 44;
		}

		if (uc.equalsIgnoreCase("read control unit parameters")) {
			READ_PARAM_CODE = paramCode; 
			// Code 1000012 returns a description, which is decrypted in 48-byte blocks below; of
			// the unit parameters, only codes 1000000 and 1000013 have their data checksum
			// verified.
			if (paramCode == UC_RTSYS_PARAM_OFFSET()+12) descriptionReading = true;
			if ((READ_PARAM_CODE >= UC_RTSYS_PARAM_OFFSET()) & (READ_PARAM_CODE <= UC_RTSYS_PARAM_OFFSET()+15)) i = 1;
			UserCommand.long4bytes(usrCmd, 256, 8);
			UserCommand.int4bytes(usrCmd, READ_PARAM_CODE, 40); 
			usrCmdLength = 44;
			if (!((READ_PARAM_CODE == UC_RTSYS_PARAM_OFFSET()) | (READ_PARAM_CODE == UC_RTSYS_PARAM_OFFSET()+13))) recDatCheck = false;
		}

		// Variable reads accept low parts 10000-10002. 10002 is the description and 10001 skips
		// the data check; function reads below follow the same pattern.
		if (uc.equalsIgnoreCase("read control variable")) {
			READ_PARAM_CODE = paramCode; 
			READ_PARAM_CODE_PAR = paramCode & 0xFFFF;
			if (READ_PARAM_CODE_PAR == UC_CONTROL_VAR_OFFSET()+2) descriptionReading = true;
			if ((READ_PARAM_CODE_PAR >= UC_CONTROL_VAR_OFFSET()) & (READ_PARAM_CODE_PAR <= UC_CONTROL_VAR_OFFSET()+2)) i = 1;
			UserCommand.long4bytes(usrCmd, 512, 8);
			UserCommand.int4bytes(usrCmd, READ_PARAM_CODE, 40); 
			usrCmdLength = 44;
			if (READ_PARAM_CODE_PAR == UC_CONTROL_VAR_OFFSET()+1) recDatCheck = false;
		}

		if (uc.equalsIgnoreCase("read control function")) {
			READ_PARAM_CODE = paramCode; 
			READ_PARAM_CODE_PAR = paramCode & 0xFFFF;
			if (READ_PARAM_CODE_PAR == UC_CONTROL_FUN_OFFSET()+2) descriptionReading = true;
			if ((READ_PARAM_CODE_PAR >= UC_CONTROL_FUN_OFFSET()) & (READ_PARAM_CODE_PAR <= UC_CONTROL_FUN_OFFSET()+2)) i = 1;
			UserCommand.long4bytes(usrCmd, 1024, 8);
			UserCommand.int4bytes(usrCmd, READ_PARAM_CODE, 40); 
			usrCmdLength = 44;
			if (READ_PARAM_CODE_PAR == UC_CONTROL_FUN_OFFSET()+1) recDatCheck = false;
		}

		// This also covers command names that match no branch, since i stays 0.
		if (i == 0) {
			return (1); // unknown command
		}
		// set command length
		UserCommand.long4bytes(usrCmd,usrCmdLength,0);
		// make checksum
		chckSum = UserCommand.checkSumCalc(usrCmd,usrCmdLength);
		// Only the low 16 bits of the checksum are stored, in bytes 4-5.
		UserCommand.long2bytes(usrCmd, chckSum, 4);
	
		// encrypt user command
		if (cryptkey.length > 1) {
			// Keys of one byte or less disable encryption. Otherwise the range from byte 4 to the
			// last byte is passed to the crypt machine, and the length in bytes 0-3 stays outside
			// it.
			cryptMachine1.initCrypt();
			cryptMachine1.cryptEntireDataSet(usrCmd,4,usrCmdLength-1);
		}

		// try to open connection
		Socket sct = null;
		ntry = 0;
		// Success sets ntry far above the limit to leave the loop, so ntry equal to
		// maxNtryConnect() can only mean every attempt failed; a failed attempt is retried at
		// once.
		while (ntry < maxNtryConnect()) {
			try {
				sct  = new Socket(dcuIp,actLocalPort); // open connection to defined address
				if (longStream) {
					sct.setSoTimeout(maxWaitTimeForStream());
				} else {
					sct.setSoTimeout(maxWaitTimeForStreamShort());
				}
				ntry = 1000000;	
			} catch (IOException e) {
				ntry++;
			}
		}
		if (ntry == maxNtryConnect()) return(2); // number of retries exhausted

		// connected successfully; the socket is closed on every return below
		try {
		// wait after connection stabilized 
		try {
			// A 100 ms pause after connecting, before the first write.
			Thread.sleep(100);
			outStream = null;
			ntry = 0;
		} catch (Exception e) {
			return(2);
		}

		// Same retry scheme for the write; 2 failures return 3.
		while (ntry < maxNtryConnect()) {
			try {
          		outStream = sct.getOutputStream();
				outStream.write(usrCmd,0,usrCmdLength);
				ntry = 1000000;	
			} catch (IOException e) {
				ntry++;
			}
		}
		if (ntry == maxNtryConnect()) return(3); // number of retries exhausted

		// send successful
		// checking confirmation
		try {
       		// Reads the approval. It polls available() until 4 bytes are present, takes them as a
       		// big-endian stream size, then reads bytes from 4 up to that size (at most 100),
       		// decrypting each byte when a key is set. After 180 s with no size it returns 4.
       		actTime  = System.currentTimeMillis();
       		inStream = sct.getInputStream();
			nBytes = 0; // no data yet
			do {
				if (nBytes >= 4) {
					try {
						rxMsg[0] = inStream.read();
						rxMsg[1] = inStream.read();
						rxMsg[2] = inStream.read();
						rxMsg[3] = inStream.read();
					} catch (SocketTimeoutException sE) {
						return(4); // receiving failed, no confirmation received
					}
	        		nBytes = nBytes - 4;
					// Unlike the little-endian data fields, the stream size arrives high byte
					// first; for example, 00 00 00 18 means 24 bytes.
					streamSize = rxMsg[0]<<24 | rxMsg[1]<<16 | rxMsg[2]<<8 | rxMsg[3];
					if (cryptkey.length > 1) {
			       		cryptMachine1.initDecrypt();
					   	i = 4;
						do {
							try {
								auxi = inStream.read();
							} catch (SocketTimeoutException sE) {
								return(5); // receiving failed, no data received
							}
			        		nBytes = nBytes - 1;
	
				        	rxMsg[i] = cryptMachine1.decrypt1byte(auxi);
				        		   	
					        i++;
			        	} while (((streamSize > i) & (i < rxMsg.length)) & (auxi != -1)); // end of rec. stream
					} else 	{
						i = 4;
						do {
							try {
								auxi = inStream.read();
							} catch (SocketTimeoutException sE) {
								return(5); // receiving failed, no data received
							}
			        		nBytes = nBytes - 1;
			        	    
			        		rxMsg[i] = auxi;
					        i++;
			        	} while (((streamSize > i) & (i < rxMsg.length)) & (auxi != -1)); // end of rec. stream
					}
					break; // message received (or killed)
				}
	       		nBytes  = inStream.available();

	       		if ((System.currentTimeMillis() - actTime) > maxWaitTimeForStream()) return(4); // receiving approvement failed, connection timed out
			} while(true);

		} catch (IOException e) {
	    	return(5); // receiving limited
	    }
		
	    // The approval must sum to 0xFFFF including its own checksum; otherwise the method returns
	    // 6.
	    chckSum = UserCommand.checkSumDataCheck(rxMsg,streamSize,0);
		if (chckSum == 0 ) { // wrong checksum
	    	return(6); // receiving approvement failed, checksum wrong
	    }
		
		// Bytes 6-7 equal to 0x10 0x00 mean approved. Otherwise byte 6 is the refusal reason,
		// returned as 7 | reason<<8; for example, reason 3 gives 0x307.
		if ((rxMsg[6] == 0x10) & (rxMsg[7] == 0x00)) { // command accepted
			try {
				Thread.sleep(300); // make some short break
			} catch (Exception e) {
				return(5); // receiving confirmation thread break
			}
		    // Bytes 16-19 hold the largest data size the unit accepts; for reads they give the
		    // number of bytes to expect.
		    approveParam = UserCommand.ints4int(rxMsg, 16);
			i = 0;
		    if (uc.equalsIgnoreCase("control variable override") || 
		    	uc.equalsIgnoreCase("modify control function parameters") || 
		    	uc.equalsIgnoreCase("control application upload") || 
		    	uc.equalsIgnoreCase("modify control unit parameters") ||
		    	uc.equalsIgnoreCase("modify control variable parameters") ||
		    	uc.equalsIgnoreCase("real-time system upload")) i = 1;
		    if (i == 1) { // send parameters
				// The unit must accept at least lenData[0] bytes; otherwise the method returns 8
				// and nothing is sent.
				if (approveParam < lenData[0]) {
			    	return(8); // receiving approvement failed,comm. buffers too small for its action
				}
				// dat itself, from byte 4 onward, is passed to the crypt machine in the same way
				// as the header.
				if (cryptkey.length > 1) {
					cryptMachine1.initCrypt();
					cryptMachine1.cryptEntireDataSet(dat, 4,lenData[0]-1);
				}
				try {
		    		outStream.write(dat,0,lenData[0]);
				} catch (IOException e) {
					return(9); // sending data failed
				}
		    }

		    if (uc.equalsIgnoreCase("real-time system upload")) {
				return(0); // finish, nothing to receive more
		    }

		    i = 0;
		    if (uc.equalsIgnoreCase("read control unit parameters") || 
			    uc.equalsIgnoreCase("read control function")) i = 2;
		    if (uc.equalsIgnoreCase("read control application") || 
			    uc.equalsIgnoreCase("read control variable")) i = 2;
		    if (i == 2) { // receive parameters
			    // Bytes 20-23 carry the checksum of the data about to be received, used as the
			    // seed of the check below.
			    checksumParam = UserCommand.ints4int(rxMsg, 20);
				ival = 0;
				actTime  = System.currentTimeMillis();
				try {
		       		actTime  = System.currentTimeMillis();
		       		inStream = sct.getInputStream();

		       		auxi = 0;
					nBytes = 0; // no data yet
					// Receives until approveParam bytes are in, the stream ends, or dat is full.
					// Each time available() reports bytes, they are read one by one and the outer
					// loop restarts. An idle wait over 180 s returns 10.
					loop: while ((ival < approveParam) & (auxi != -1)) {
						do {
							if (nBytes != 0) {
								i = 0;
								while ((nBytes > 0) & (ival < dat.length) & (auxi != -1) & (ival < approveParam)){
									try {
										auxi = inStream.read();
									} catch (SocketTimeoutException sE) {
										return(10);
									}
					        		ib = auxi;
					        		dat[ival] = (byte)ib;	
									ival++;
									i++;
					        		nBytes = nBytes - 1;
								}
								continue loop;
							}
			        		nBytes  = inStream.available();
			        	    // waiting for received data, checking connection time
						} while ((System.currentTimeMillis() - actTime) <= maxWaitTimeForStream());
						return(10); // receiving application data failed, connection timed out
					}
			    	
		    	} catch (IOException e) {
					return(10); // receiving limited
				}
				// lenData[0] reports how many bytes arrived; fewer than announced returns 11.
				lenData[0] = ival;
				if (ival < approveParam){
					return(11); // receiving application data failed, wrong stream length
				}
				if (cryptkey.length > 1) {
					if (descriptionReading) {
						int nb;
						// Description data is decrypted in blocks; for example, approveParam 100
						// gives blocks of 48, 48 and 4 bytes at i = 0, 48 and 96.
						for (i=0;i<approveParam;i=i+nb) {
							nb = 48;
							if ((i+nb) > approveParam) nb = approveParam-i;
							cryptMachine1.decryptEntireDataSet(dat,4+i, 4+i+nb-1-4);
						}
					} else {
						cryptMachine1.decryptEntireDataSet(dat, 4,lenData[0]-1);
					}
				}
				// Only reads that still have recDatCheck set verify their data.
				if (recDatCheck) {
				    chckSum = UserCommand.checkSumDataCheckSWAP(dat,lenData[0],checksumParam);
					if (chckSum == 0 ) { // wrong checksum
				    	return(12); // receiving data confirmation failed,data corrupted
				    }
				}

			}
			
			// The final confirmation is read like the approval; timeouts return 13 and read
			// failures return 14.
			try {
	       		actTime  = System.currentTimeMillis();
	       		inStream = sct.getInputStream();
				nBytes = 0; // no data yet
				do {
					if (nBytes >= 4) {
						try {
							rxMsg[0] = inStream.read();
							rxMsg[1] = inStream.read();
							rxMsg[2] = inStream.read();
							rxMsg[3] = inStream.read();
						} catch (SocketTimeoutException sE) {
							return(13); // receiving failed, no confirmation received
						}
						streamSize = rxMsg[0]<<24 | rxMsg[1]<<16 | rxMsg[2]<<8 | rxMsg[3];
						if (cryptkey.length > 1) {
				       		cryptMachine1.initDecrypt();
						   	i = 4;
							do {
								try {
									auxi = inStream.read();
								} catch (SocketTimeoutException sE) {
									return(14); // receiving confirmation failed
								}
					        	rxMsg[i] = cryptMachine1.decrypt1byte(auxi);
					   	        i++;
				        	} while (((streamSize > i) & (i < rxMsg.length)) & (auxi != -1)); // end of rec. stream
						} else 	{
							i = 4;
							do {
								try {
									auxi = inStream.read();
								} catch (SocketTimeoutException sE) {
									return(14); // receiving confirmation failed
								}
					        	rxMsg[i] = auxi;
					   	        i++;
			            	} while (((streamSize > i) & (i < rxMsg.length)) & (auxi != -1)); // end of rec. stream
						}
						break; // message received (or killed)
					}
		       		nBytes  = inStream.available();
				
		       		if ((System.currentTimeMillis() - actTime) > maxWaitTimeForStream()) return(13); // receiving approvement failed, connection timed out
				} while(true);

			} catch (IOException e) {
		    	return(14); // receiving limited
		    }
			
			// A bad checksum on the confirmation returns 15.
			chckSum = UserCommand.checkSumDataCheck(rxMsg,streamSize,0);
			if (chckSum == 0 ) { // wrong checksum
		    	return(15); // receiving confirmation failed,confirm message corrupted
		    }
			
			// 0x11 0x00 confirms execution. The method then reads until the unit closes the
			// stream, a read times out or 180 s pass, and returns 0 whatever happens while
			// closing.
			if  ((rxMsg[6] == 0x11) & (rxMsg[7] == 0x00)) { // parameters accepted
 				System.out.print("Command execution confirmed. \n");
 				actTime  = System.currentTimeMillis();
				try {		       		
					auxi = 0;
					do {
		       			if (auxi == -1) {
			        		sct.close(); // close socket
			        		break;
		       			}
						try {
							auxi = inStream.read();
						} catch (SocketTimeoutException sE) {
			        		break;			
						}
		        		
		        	    // receive channel closed?
		        		if ((System.currentTimeMillis() - actTime) > maxWaitTimeForStream()) break; // receiving limited
	       			} while(true);
				} catch (IOException e) {
					// closing failures are ignored
		        }
	            return (0); // confirmed, closing
		    }

			// Byte 6 is the unit's reason; for example, 2 gives 16 | 0x200 = 0x210, which
			// getUserCommandMessage reads as announced size too big.
			return (16 | (rxMsg[6]<<8));   // receiving confirmation failed, command refused
		}
		
		return (7 | (rxMsg[6]<<8));   // receiving approvement failed, command refused
		} finally {
			// Runs on every return after the connection opens, including the early error returns.
			try {
				sct.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * error message for the particular error.
	 */
	public static String getUserCommandMessage(int err){
		// Splits a code from sendUserCommand or from the upload methods into its type in the low
		// byte and its reason in the next byte; only types 7 and 16 use the reason.
		int errType = err & 0xFF;
		int errPar1 = (err >> 8) & 0xFF;
		String mess = "";
		
		switch(errType) {
		case 0: {
			mess = "Successful.";
			break;
		}
		case 1: {
			mess = "Error: Wrong user command parameter code";
			break;
		}
		case 2: {
			mess = "Error: Opening connection failed.";
			break;
		}
		case 3: {
			mess = "Error: Sending command failed.";
			break;
		}
		case 4: {
			mess = "Error: Approving receiving failed - no stream size received.";
			break;
		}
		case 5: {
			mess = "Error: Receiving Approving failed - receiving stream failed.";
			break;
		}
		case 6: {
			mess = "Error: Receiving Approving failed - wrong checksum.";
			break;
		}
		case 7: {
			// Reason taken from byte 6 of the unit's refused approval.
			switch(errPar1) {
			case 1: {
				mess = "Error: User command not approved - denied execution, other load present.";
				break;
			}
			case 2: {
				mess = "Error: User command not approved - denied execution, data oversize.";
				break;
			}
			case 3: {
				mess = "Error: User command not approved - denied execution, bad checksum.";
				break;
			}
			case 4: {
				mess = "Error: User command not approved - error while receiving data stream.";
				break;
			}
			case 5: {
				mess = "Error: User command not approved - unknown user command.";
				break;
			}
			case 6: {
				mess = "Error: User command not approved - unknown control unit parameter.";
				break;
			}
			case 7: {
				mess = "Error: User command not approved - flash/eeprom memory write error.";
				break;
			}
			case 8: {
				mess = "Error: User command not approved - not enough data received.";
				break;
			}
			case 9: {
				mess = "Error: User command not approved - access denied for actual user, security level too low.";
				break;
			}
			default: {
				mess = "Error: User command not approved - unknown reason.";
				break;
			}
			}
			break;
		}
		case 8: {
			mess = "Error: Sending data failed - max. data size announced by unit is insufficient.";
			break;
		}
		case 9: {
			mess = "Error: Sending application data failed - transmission failed.";
			break;
		}
		case 10: {
			mess = "Error: Data receiving failed.";
			break;
		}
		case 11: {
			mess = "Error: Data receiving failed - not long enough stream received.";
			break;
		}
		case 12: {
			mess = "Error: Receiving data failed - bad checksum.";
			break;
		}
		case 13: {
			mess = "Error: Receiving confirmation failed - no confirm received.";
			break;
		}
		case 14: {
			mess = "Error: Receiving confirmation failed.";
			break;
		}
		case 15: {
			mess = "Error: Receiving confirmation failed - wrong checksum.";
			break;
		}
		case 16: {
			// Reason taken from byte 6 of the unit's refused confirmation.
			switch(errPar1) {
			case 1: {
				mess = "Error: Receiving confirmation failed - other load present.";
				break;
			}
			case 2: {
				mess = "Error: Receiving confirmation failed - announced application size too big.";
				break;
			}
			case 3: {
				mess = "Error: Receiving confirmation failed - bad checksum of received data.";
				break;
			}
			case 4: {
				mess = "Error: Receiving confirmation failed - error while data stream receiving.";
				break;
			}
			default: {
				mess = "Error: Receiving confirmation failed - unknown message from unit.";
				break;
			}
			}
			break;
		}
		// Types 30-32 come from uploadControlApp and checkControlAppMemory, not from
		// sendUserCommand.
		case 30: {
			mess = "Error: Load application failed - wrong IP address.";
			break;
		}
		case 31: {
			mess = "Error: Load application failed - parsing xml source file failed.";
			break;
		}
		case 32: {
			mess = "Error: Load application failed - inconsistent source file.";
			break;
		}
		default: {
			mess = "Error: User command unknown error code "+String.valueOf(err);
			break;
		}
		}
		
		return(mess);
	}
	
	/**
	 * Sends generated double samples to the control unit over RTUDP every Ts milliseconds.<br>
	 * Returns 1 when the socket cannot be opened.
	*/
	public int rtudpSender(InetAddress dcuIp, byte[] cryptkey, int localPort, long Ts, int recId) {
		// Test sender. It builds one datagram of two double samples and paces sends to one every
		// Ts milliseconds by spinning on the clock. It keeps sending until an IOException, and
		// returns 1 when the socket cannot be opened or a send fails.
		int ncVarD = 2;
		int ncVarL = 0;
		int ncVarB = 0;
		int flagStop = 0;
		double[] dv = new double[ncVarD];
		int i,i_var,i_pckt,i_dv;
		long[] dv_counter = new long[ncVarD];
		long[] lv_counter = new long[ncVarL];
		long[] bv_counter = new long[ncVarB];
		dv_counter[0] = 0;
		dv_counter[1] = 0;
		long chckSum;
		for(i=0;i<ncVarD;i++) {
			dv[i] = 0.123;
		}
		byte[] input_inx = new byte[ncVarD+ncVarL+ncVarB];
		input_inx[0] = 0;
		input_inx[1] = 1;
		// per sample: format, input, receiver ID, sample time, counter, value
		int sizBuff = 2+ncVarD*(1+1+2+4+4+8)+ncVarL*(1+1+2+4+4+8)+ncVarB*(1+1+2+4+4+1);
		// Each sample takes 20 bytes, 8 of them for its value, after a 2-byte checksum, so two
		// doubles give 2 + 2*20 = 42 bytes.
		byte[] buff = new byte[sizBuff];
		// The sample time is sent in microseconds; for example, Ts 100 gives 100000.
		long Ts_microsec = Ts*1000;
		long lastTim;

		System.out.print("***** Starting RTUDP Sender. \n");

		CryptMachine cryptMachine1 = new CryptMachine(cryptkey);

		try{
		    DatagramPacket pckt = new DatagramPacket(buff, sizBuff, dcuIp, UserCommand.rtudpCunitPort());
		    DatagramSocket sct  = new DatagramSocket(localPort);
		    
		    //main sending cycle (infinite)
		    lastTim = 0;
		    while (flagStop == 0) { 
		    	// test prepare samples and send
		    	buff[0] = 0;
		    	buff[1] = 0; // identifier
		    	i_pckt = 2;
		    	i_var = 0;

		    	for (i=0;i<ncVarD;i++) {
			    	buff[i_pckt] = (byte)1; // format, here 1 for double
			    	i_pckt++;
			    	buff[i_pckt] = input_inx[i_var]; // physical input
			    	i_pckt++;
			    	UserCommand.int2bytes(buff, recId, i_pckt); // receiver ID
			    	i_pckt = i_pckt + 2;
			    	UserCommand.long4bytes(buff, Ts_microsec, i_pckt); // sample times for data
			    	i_pckt = i_pckt + 4;
			    	// Per-variable counters wrap to 0 after 0xFFFFFFFF to fit the 4-byte field.
			    	UserCommand.long4bytes(buff, dv_counter[i], i_pckt);
			    	dv_counter[i]++;
			    	if (dv_counter[i] > 0xFFFFFFFFL) dv_counter[i] = 0;
			    	i_pckt = i_pckt + 4;
			    	UserCommand.double8bytes(buff, dv[i],i_pckt); // generated data
			    	// Test data: variable 0 grows by 1 per packet and variable 1 by 1000001.
			    	dv[i] = dv[i]+i*1.e6+1;
			    	i_pckt = i_pckt + 8;
			    	i_var++;
		    	}
		    	// The checksum covers only bytes 0-11, with bytes 0-1 still zero while it is
		    	// computed, and is then written there.
		    	chckSum = UserCommand.checkSumCalc(buff,12);
		    	UserCommand.int2bytes(buff, (int)chckSum, 0);
		    		
				// When a key is set, the range from byte 0, checksum included, is passed to the
				// crypt machine.
				if (cryptkey.length > 1) {
					cryptMachine1.initCrypt();
					cryptMachine1.cryptEntireDataSet(buff, 0,i_pckt-1);
				}
				
		    	// Before sending, the loop below spins until Ts ms have passed since the previous
		    	// send; the first packet goes out at once because lastTim starts at 0.
		    	pckt.setData(buff);
		    	while ((System.currentTimeMillis()-lastTim) < Ts);
		    	lastTim = System.currentTimeMillis();
		    	sct.send(pckt);
				System.out.print("Variable sample no."+String.valueOf(dv_counter[0]-1)+" sent.\n");
	 
		    }
		}catch(IOException e){
			System.out.print("RTUDP Transmitter init failed. \n");
			e.printStackTrace();
			return(1);
		}		
	    		

		
		return (0);
	
	}

	
	/*
	 *  receives RTUDP messages with format info and data according to the format
	 */
	public int rtudpReceiver(InetAddress dcuIp, byte[] cryptkey, int localPort){
		// Test receiver. It takes datagrams on localPort, decrypts them when a key is set, and
		// drops packets that fail the checksum over their first 14 bytes. It then walks the
		// samples after the 2-byte checksum and prints one line per sample, with the time since
		// the previous packet.
		int ncVarD = 3;
		int ncVarL = 0;
		int ncVarB = 0;
		int flagStop = 0;
		long i_dv,i_lv,i_bv;
		i_dv = 0;
		i_lv = 0;
		i_bv = 0;
		int sizBuff = 2+ncVarD*(1+1+2+4+4+8)+ncVarL*(1+1+2+4+4+8)+ncVarB*(1+1+2+4+4+1);
		int i_pckt,format,input_inx,recId;
		long Ts_rec;
		byte[] buff = new byte[sizBuff];

		System.out.print("***** Starting RTUDP Receiver. \n");

		CryptMachine cryptMachine1 = new CryptMachine(cryptkey);

		long actRecTim = 0;
		long lastRecTim = System.currentTimeMillis();
		Ts_rec = 0;

		try{
		    DatagramPacket pckt = new DatagramPacket(buff, sizBuff, dcuIp, UserCommand.rtudpCunitPort());
		    DatagramSocket sct  = new DatagramSocket(localPort);


		    //main receiving cycle (infinite)
	      	while (flagStop == 0) {
	      	
	      	    // test receiving and printing
	      		sct.receive(pckt);
	      		actRecTim = System.currentTimeMillis();
	      		Ts_rec = actRecTim-lastRecTim;
	      		lastRecTim = actRecTim;
		      	
				if (cryptkey.length > 1) {
					cryptMachine1.initDecrypt();
					cryptMachine1.decryptEntireDataSet(buff, 0,pckt.getLength()-1);
				}
	    	    int chckSum = UserCommand.checkSumDataCheckSWAP(buff,14,0);
				if (chckSum == 0 ) { // wrong checksum
					System.out.print("Receiving one data segment failed - wrong checksum. \n");
			    	continue;
			    }
			    i_pckt = 2; 
				// A sample needs its 12-byte header plus at least one value byte, so parsing stops
				// when fewer than 14 bytes remain.
				while ((i_pckt + 13) < pckt.getLength()) {
					format = (int)buff[i_pckt]; // format
					i_pckt++;
					input_inx = (int)buff[i_pckt]; // physical input
					i_pckt++;
					recId = UserCommand.bytes2int(buff, i_pckt); // receiver ID
					i_pckt = i_pckt + 2;
					UserCommand.bytes4long(buff, i_pckt);
					i_pckt = i_pckt + 4;
					UserCommand.bytes4long(buff, i_pckt);
					i_pckt = i_pckt + 4;
					// Format 1 values take 8 bytes and format 2 values take one; an unknown format
					// is skipped as 8 bytes.
					switch (format) {
					case 1: // double
						UserCommand.bytesToDouble(buff, i_pckt);
						i_pckt = i_pckt + 8;
						i_dv++;
						System.out.print("Double value no."+String.valueOf(i_dv)+" received after "+String.valueOf(Ts_rec)+"ms. \n");
						break;
					case 2: // binary
						UserCommand.byte2int(buff[i_pckt]);
						i_pckt++;
						i_bv++;
						System.out.print("Binary value no."+String.valueOf(i_bv)+" received after "+String.valueOf(Ts_rec)+"ms. \n");
						break;
					case 3: // long
						UserCommand.bytesToLong(buff, i_pckt);
						i_lv++;
						System.out.print("Long value no."+String.valueOf(i_lv)+" received after "+String.valueOf(Ts_rec)+"ms. \n");
						break;
					case 15:
						break;
					default: // unknown format
						i_pckt = i_pckt + 8;
						System.out.print("Unknown format element. \n");
					}
				}

	      	}

		}catch(IOException e){
			System.out.print("RTUDP Receiver init failed. \n");
			e.printStackTrace();
			return(1);
		}		
	    		
	
		return (0);
	}

	/**
	 * Serves dynamic override data (double, long or binary) to a control unit on its requests.<br>
	 * Only one of the data arrays may be non-empty.
	*/
	public int sendDynamicOverrideData(InetAddress dcuIp, byte[] cryptkey, int localPort, double[] ddata, long[] ldata, byte[] bdata) {

		// Serves override samples over one accepted TCP connection. Each unit request names a byte
		// budget and a first sample, and each reply holds as many whole samples as fit after a
		// 4-byte length. Returns 1 for more than one array or a failed listen, 3 for a bad request
		// and 2 for a failed send.
		byte[] buff = new byte[0xFA000];
		int[] t = new int[8]; 

		int[] rxMsg = new int[32];
		int dataReq,nextSamp,nextSampOld;
		long dataLen;
		int format,sampleSize;
		int streamSize;

		int i= 0;
		dataReq = 0;
		nextSamp = 0;
		dataLen = 0;
		sampleSize = 0;
		format = 0; // 1-double,2-long,3-binary
		nextSampOld = 0;

		// The last non-empty array sets the format and sample size, and i counts how many arrays
		// were given.
		if (ddata.length > 0) { // prepare dynamic override double data
			dataLen = ddata.length;
			i++;
			format = 1;
			sampleSize = 8;
		}
		
		if (ldata.length > 0) {
			dataLen = ldata.length;
			i++;
			format = 2;
			sampleSize = 8;
		}
		
		if (bdata.length > 0) {
			dataLen = bdata.length;
			i++;
			format = 3;
			sampleSize = 1;
		}
		
		if (i > 1) {
			System.out.print("Error: More than one data array defined! \n");
			return(1); // define only one array
		}
		
		System.out.print("***** Starting Dynamic override sending service. \n");
				
		System.out.print("Initialize listening ... \n");
      	Socket sct;

      	CryptMachine cryptMachine1 = new CryptMachine(cryptkey);

  	    // one connection is accepted; the listening socket is closed then
  	    try (ServerSocket servSct = new ServerSocket(localPort)) {
		    sct = servSct.accept();     	
  	    }catch(IOException e){
			System.out.print("Listening init failed. \n");
			e.printStackTrace();
			return(1);
  	    }		
	    		
  	    System.out.print("A connection accepted. \n");

		if (cryptkey.length > 1) {
			cryptMachine1.initDecrypt();
		}

      	// main cycle
		dataReq = 0;
      	// With all arrays empty, dataLen is 0 and the loop is skipped, going straight to the close
      	// wait.
      	while ((nextSamp < dataLen) | (dataReq > 0)){
      		if (dataReq == 0) {
				// wait for incoming data request or terminating message
	 			System.out.print("Dynamic override - waiting for data request.\n");
	 			try {
		       		long actTime  = System.currentTimeMillis();
		       		InputStream inStream = sct.getInputStream();
					int nBytes = 0;
					do {
						if (nBytes >= 4) {
							// Request frame: a big-endian length, then the rest decrypted byte by
							// byte when a key is set; these reads have no socket timeout set.
							rxMsg[0] = inStream.read();
							rxMsg[1] = inStream.read();
							rxMsg[2] = inStream.read();
							rxMsg[3] = inStream.read();
							streamSize = rxMsg[0]<<24 | rxMsg[1]<<16 | rxMsg[2]<<8 | rxMsg[3];
							int auxi;
							if (cryptkey.length > 1) {
					       		cryptMachine1.initDecrypt();
							   	i = 4;
								do {
									auxi = inStream.read();
						        	rxMsg[i] = cryptMachine1.decrypt1byte(auxi);
						        		   	
							        i++;
					        	} while (((streamSize > i) & (i < rxMsg.length)) & (auxi != -1)); // end of rec. stream
							} else 	{
								i = 4;
								do {
									auxi = inStream.read();
						        	rxMsg[i] = auxi;
						        	
							        i++;
					        	} while (((streamSize > i) & (i < rxMsg.length)) & (auxi != -1)); // end of rec. streams
							}
							break; // message received (or killed)
						}
			       		nBytes  = inStream.available();
					
			       		if ((System.currentTimeMillis() - actTime) > maxWaitTimeForStream()) {
							System.out.print("Confirming receiving failed - no stream size received. \n");
							return(3);
			       		}
					} while(true);
	
				} catch (IOException e) {
		    		System.out.print("Receiving dynamic override data request failed. \n");
					e.printStackTrace();
					return(3);
		        }	
	 
	 			long chckSum = UserCommand.checkSumDataCheck(rxMsg,streamSize,0);
				if (chckSum == 0 ) { // wrong checksum
		    		System.out.print("Receiving Dynamic override data request - wrong checksum. \n");
					return(3);
			    }

				// Bytes 16-19 give the byte budget and bytes 20-23 the first sample index the unit
				// wants; a negative index ends the service with 3.
				dataReq = UserCommand.ints4int(rxMsg, 16);
				nextSamp = UserCommand.ints4int(rxMsg, 20);
				if (nextSamp < 0) {
		    		System.out.print("Receiving Dynamic override data request - wrong sample index. \n");
					return(3);
				}
				nextSampOld = nextSamp;
				
				// prepare data 
				if (nextSamp < dataLen) {
					// The budget is capped at 1024000, the size of buff.
					if (dataReq > 1024000) dataReq = 1024000;
					i=4; // header offset
					// Samples are added while one more fits strictly inside the budget. For
					// example, a 30-byte budget for doubles fills offsets 4, 12 and 20, then sends
					// 28 bytes with 28 in the first word.
					while (((i+sampleSize) < dataReq) & (nextSamp < dataLen)) {
						switch (format) {
						case 1: UserCommand.double8bytes(buff, ddata[nextSamp],i);
								i = i+8;
								nextSamp++;
								break;
						case 2: UserCommand.long8bytes(buff, ldata[nextSamp],i);
								i = i+8;
								nextSamp++;
								break;
						case 3: buff[i] = bdata[nextSamp];
								i++;
								nextSamp++;
								break;
						}
					}
					dataReq = i;
					UserCommand.int4bytes(buff, dataReq);
				} else {
					// A request past the end gets no reply, and the loop ends once nextSamp has
					// reached dataLen.
					dataReq = 0;
				}
			}
			
			if (dataReq > 0){
				try {
		       		OutputStream outStream = sct.getOutputStream();
					outStream.write(buff,0,dataReq);
					System.out.print("Dynamic override - data from "+String.valueOf(nextSampOld)+" upto "+String.valueOf(nextSamp-1)+" sent.\n");
					dataReq = 0;
				} catch (IOException e) {
					System.out.print("Sending data failed - retry. \n");
					return(2);
				}
			}
      	}
		// Reads until the unit closes (-1) or 100 s pass; the socket is closed only in the first
		// case.
		try {
       		long actTime  = System.currentTimeMillis();
       		InputStream inStream = sct.getInputStream();
			int auxi = 0;
			do {
       			if (auxi == -1) {
	        		sct.close(); // close socket
	        		System.out.print("Closing done");
	        		break;
       			}
				auxi = inStream.read();
				
	        	// receive channel closed?
	        	if ((System.currentTimeMillis() - actTime) > 100000) {
	        		System.out.print("Closing time too long, connection reset sent. \n");
	        		break;
	        	}
			} while(true);
		} catch (IOException e) {
			System.out.print("Closing connection failed. \n");
        }
      	
      	return (0);

	}
	
	/**
	 * On-chip simulation data streaming service: waits for the control unit connection,<br>
	 * receives the fixed parameters, then cyclically sends AI/DI levels and receives DIO/AO levels.
	*/
	public int onChipSimulationDataStreaming(InetAddress dcuIp, byte[] cryptkey, int localPort, long userId) {

		// Test service for on-chip simulation. It accepts one TCP connection and reads one
		// fixed-parameter message. It then loops sending 52-byte input messages and reading the
		// unit's replies, keeping the largest send, receive and cycle times. It returns 1 for a
		// failed listen, 2 for a failed send and 3 for a failed receive.
		byte[] buff = new byte[64];
		long maxSnd,maxRcv,maxTot;
		maxSnd = 0;
		maxRcv = 0;
		maxTot = 0;

		int[] AI_levels = new int[16];
		int[] AO_levels = new int[8];
		byte[] DIO_states = new byte[4];
		int[] DIO_states_RX = new int[4];

		int[] rxMsg = new int[132096]; 
		int[] rxMsg2 = new int[71680]; 

		int varSize;
		int streamSize;

		int i;

		for (i=1;i<=16;i++) {
			AI_levels[i-1] = i;
		}
		DIO_states[0] = (byte)0xF0;
		DIO_states[1] = (byte)0xF1;
		DIO_states[2] = (byte)0xF2;
		DIO_states[3] = (byte)0xF3;
				
		System.out.print("***** Starting On-chip Simulation control data streaming service. \n");
				
		System.out.print("Initialize listening ... \n");
      	Socket sct;

      	CryptMachine cryptMachine1 = new CryptMachine(cryptkey);

  	    // one connection is accepted; the listening socket is closed then
  	    try (ServerSocket servSct = new ServerSocket(localPort)) {
			sct  = new Socket(); 
			sct.setTcpNoDelay(false);
			sct = servSct.accept();
  	    }catch(IOException e){
			System.out.print("Listening init failed. \n");
			e.printStackTrace();
			return(1);
  	    }		
	    		
  	    System.out.print("A connection accepted. \n");
      	// the accepted socket is closed on every return below
      	try {
      	
      	// receive fixed parameters
		System.out.print("On-chip simulation - waiting for fixed parameters.\n");
		try {
			long tim1 = System.currentTimeMillis();
			long actTime  = System.currentTimeMillis();
       		InputStream inStream = sct.getInputStream();
			int nBytes = 0;
			do {
				// The message is read whole before decryption: a big-endian length, then raw bytes
				// up to that length or the array size.
				if (nBytes >= 4) {
					rxMsg[0] = inStream.read();
					rxMsg[1] = inStream.read();
					rxMsg[2] = inStream.read();
					rxMsg[3] = inStream.read();
					streamSize = rxMsg[0]<<24 | rxMsg[1]<<16 | rxMsg[2]<<8 | rxMsg[3];
					int auxi;
					i = 4;
					do {
						auxi = inStream.read();
			        	rxMsg[i] = auxi;
			        	
				        i++;
		        	} while (((streamSize > i) & (i < rxMsg.length)) & (auxi != -1)); // end of rec. stream
					break; // message received (or killed)
				}
           		nBytes  = inStream.available();
			
           		if ((System.currentTimeMillis() - actTime) > maxWaitTimeForStream()) {
           			System.out.print("Confirming receiving failed - no stream size received. \n");
           			return(3);
           		}
			} while(true);

		} catch (IOException e) {
    		System.out.print("Receiving dynamic override data request failed. \n");
			e.printStackTrace();
			return(3);
        }	
 
 		// When a key is set, the whole message after the length is decrypted as one range.
 		if (cryptkey.length > 1) {
 			cryptMachine1.initDecrypt();
 			cryptMachine1.decryptEntireDataSet(rxMsg, 4, streamSize-1);
 		}
 		
 		UserCommand.ints4int(rxMsg, 16);
 		// varSize comes from bytes 20-23 of the fixed parameters.
 		varSize = UserCommand.ints4int(rxMsg, 20);
 		UserCommand.ints4int(rxMsg, 24);
 		UserCommand.ints4int(rxMsg, 28);
 		
		// A checksum failure is only reported; the service continues either way.
		long chckSum = UserCommand.checkSumDataCheck(rxMsg,streamSize,0);
		if (chckSum == 0 ) { // wrong checksum
	    	System.out.print("Receiving on-chip simulation fixed parameter data - wrong checksum. \n");
	    	chckSum = UserCommand.checkSumDataCheck(rxMsg2,streamSize,0);
		} else {
	    	System.out.print("Receiving on-chip simulation fixed parameter data - done. \n");
		}
		
		// main cycle
		byte flag = 0;
      	while (flag == 0) {
           	long tim3 = System.currentTimeMillis();
	  
      		// Test inputs: every AI level rises by 1 per cycle and wraps from 4095 to 0.
      		for (i=1;i<=16;i++) {
	      		AI_levels[i-1] = AI_levels[i-1]+1;
	      		if (AI_levels[i-1] > 4095) AI_levels[i-1] = 0;
      		}
      		// DIO states start at F0-F3 and are set to 1-4 on the first cycle, then stay there.
      		if (DIO_states[0] != (byte)1) {
      			DIO_states[0] = 1;
      			DIO_states[1] = 2;
      			DIO_states[2] = 3;
      			DIO_states[3] = 4;
      		}
      		// sending a new value
			UserCommand.int2bytes(buff, 0, 4);
	    	UserCommand.int2bytes(buff, 64, 6); // length of data part
	    	UserCommand.long4bytes(buff, 0x1000, 8); // command
			UserCommand.long4bytes(buff, userId, 12); // user id
			for (i=0;i<16;i++) {
				UserCommand.int2bytes(buff,AI_levels[i],16+i*2);
			}
			for (i=0;i<4;i++) {
				buff[48+i] = DIO_states[i];
			}
			
			int msgSize = 52; 
	    	UserCommand.long4bytes(buff,msgSize,0);
	    	// make checksum
	    	chckSum = UserCommand.checkSumCalc(buff,msgSize);
	    	UserCommand.long2bytes(buff, chckSum, 4);

			
	    	// encrypt data
			if (cryptkey.length > 1) {
				cryptMachine1.initCrypt();
				cryptMachine1.cryptEntireDataSet(buff, 4,msgSize-1);
			}
      		long tim1;
			try {
				tim1 = System.currentTimeMillis();
           		OutputStream outStream = sct.getOutputStream();
				outStream.write(buff,0,msgSize);
				
				System.out.print("AI/DI data sent.\n");
			} catch (IOException e) {
				System.out.print("Sending data failed. \n");
				return(2);
			}
      		// Send, receive and whole-cycle times are kept as running maxima.
      		long sndDatT = System.currentTimeMillis()-tim1;
      		if (maxSnd < sndDatT) maxSnd = sndDatT;
			
			// wait for incoming data and save them
 			System.out.print("Dynamic override - waiting for data request.\n");
 			long tim2;
 			try {
 				tim2 = System.currentTimeMillis();
	       		long actTime  = System.currentTimeMillis();
	       		InputStream inStream = sct.getInputStream();
				int nBytes = 0;
				do {
					if (nBytes >= 4) {
						// The reply is read like the fixed parameters, into its own array.
						rxMsg2[0] = inStream.read();
						rxMsg2[1] = inStream.read();
						rxMsg2[2] = inStream.read();
						rxMsg2[3] = inStream.read();
						streamSize = rxMsg2[0]<<24 | rxMsg2[1]<<16 | rxMsg2[2]<<8 | rxMsg2[3];
						int auxi;
						i = 4;
						do {
							auxi = inStream.read();
				        	rxMsg2[i] = auxi;
				        	
					        i++;
			        	} while (((streamSize > i) & (i < rxMsg2.length)) & (auxi != -1)); // end of rec. streams
						break; // message received (or killed)
					}
		       		nBytes  = inStream.available();
				
		       		if ((System.currentTimeMillis() - actTime) > maxWaitTimeForStream()) {
						System.out.print("Confirming receiving failed - no stream size received. \n");
	           			return(3);
	           		}
				} while(true);
			} catch (IOException e) {
	    		System.out.print("Receiving dynamic override data request failed. \n");
				e.printStackTrace();
				return(3);
	        }	

			if (cryptkey.length > 1) {
	       		cryptMachine1.initDecrypt();
	       		cryptMachine1.decryptEntireDataSet(rxMsg2, 4, streamSize-1);
			}
      		long rcvDatT = System.currentTimeMillis()-tim2;
      		if (maxRcv < rcvDatT) maxRcv = rcvDatT;
				
	 		chckSum = UserCommand.checkSumDataCheck(rxMsg2,streamSize,0);
			if (chckSum == 0 ) { // wrong checksum
		    	System.out.print("Receiving on-chip simulation data - wrong checksum. \n");
		    	chckSum = UserCommand.checkSumDataCheck(rxMsg2,streamSize,0);
			} else {
		    	System.out.print("Receiving on-chip simulation data - good checksum. \n");
			}
				
	 		UserCommand.ints4int(rxMsg2, 16);
	 		varSize = UserCommand.ints4int(rxMsg2, 20);
	 		
			// DIO states are the low 16 bits of the words at 32-44, and AO levels those of the
			// eight words from 48.
			DIO_states_RX[0] = UserCommand.bytes2int(rxMsg2,32);
			DIO_states_RX[1] = UserCommand.bytes2int(rxMsg2,36);
			DIO_states_RX[2] = UserCommand.bytes2int(rxMsg2,40);
			DIO_states_RX[3] = UserCommand.bytes2int(rxMsg2,44);
				
	 		for(i=0;i<8;i++){
		  		AO_levels[i] = UserCommand.bytes2int(rxMsg2,48+i*4);
	 		}

           	long totT = System.currentTimeMillis()-tim3;
      		if (maxTot < totT) maxTot = totT;
      	}
      	
      	return (0);
      	} finally {
      		try {
      			sct.close();
      		} catch (IOException e) {
      		}
      	}

	}

	/**
	 * Reads current control variable values from copies of unit memory held one byte per int:
	 * paramSpace for the application image and varSpace for variable RAM. An address read from the
	 * data becomes an array index by adding the offset minus the base address. For each of nVar
	 * variables it follows the variable table, the variable record and its RAM area, then stores
	 * the value by format.
	 */
	public static void decodeCUnitWorkSpace(int[] paramSpace,int paramSiz, int paramOffset,int paramBaseAdd, int[] varSpace,int varSiz, int varOffset,int varBaseAdd, int nVar, double[] varvals){
		int cvformat;
		int cvInx,idx,addCvarTab,addCvarpar,addCvarvar,varActValInx;

		for(cvInx=0;cvInx<nVar;cvInx++) {
       		// The variable table address is the word at header offset 616, counted from
       		// paramOffset.
       		idx = paramOffset+UserCommand.cAppHeaderOffset()+16;
       		addCvarTab = UserCommand.ints4int(paramSpace, idx);
       		idx = (paramOffset-paramBaseAdd)+addCvarTab+cvInx*4;
       		addCvarpar = UserCommand.ints4int(paramSpace, idx);
       		idx = (paramOffset-paramBaseAdd)+addCvarpar+4;
       		// Format comes from bits 16-19 of the options word at +4, and the RAM address from
       		// +40, the same layout the parser writes.
       		cvformat = UserCommand.ints4int(paramSpace, idx);
    		cvformat = (cvformat >> 16) & 0xF;
       		idx = (paramOffset-paramBaseAdd)+addCvarpar+40;
       		addCvarvar = UserCommand.ints4int(paramSpace, idx);
       		idx = (varOffset-varBaseAdd)+addCvarvar;
       		// The RAM area starts with an index word; the value lies 24 bytes in, plus that index.
       		varActValInx = UserCommand.ints4int(varSpace, idx);
       		idx = (varOffset-varBaseAdd)+addCvarvar+24+varActValInx;
    		if (cvformat == DcuControlVar.REAL_FORMAT)
    			varvals[cvInx] = UserCommand.bytesToDouble(varSpace, idx);
    		if (cvformat == DcuControlVar.INT_FORMAT)
    			varvals[cvInx] = UserCommand.bytesToLong(varSpace, idx);
    		// Binary values keep only bit 0.
    		if (cvformat == DcuControlVar.BIN_FORMAT)
    			varvals[cvInx] = (varSpace[idx] & 1);
    	}	

		return;
	}
	
	/**
	 * Exchanges I/O data (AI, DIO, AO levels) with a control unit over RTUDP in real time:<br>
	 * every received packet is answered with a packet of generated test outputs.
	*/
	public int onPcControlDataStreaming(InetAddress dcuIp, byte[] cryptkey, int localPort, long userId,int recFunId,long Ts_microsecTX) {

		// Test I/O exchange over RTUDP. Each received datagram is decrypted and checked, and AI,
		// DIO and AO levels are taken from accepted format-12 packets addressed to recFunId. Each
		// datagram is then answered with a format-12 packet of counting DIO and AO test levels.
		// Returns 1 when a socket operation fails.
		int[] AI_levels = new int[16];
		int[] AO_levels = new int[8];
		int[] DIO_states = new int[4];
		int[] AO_levelsRX = new int[8];
		int[] DIO_statesRX = new int[4];

		int recId;
		int i_pckt,format,input_inx;
		int flagStop;
		long i,rec_counter;
		long act_rec_counter,act_tx_counter;

		for (i=0;i<4;i++) {
			DIO_states[(int)i] = 0x1+(int)i;
		}
		for (i=0;i<8;i++) {
			AO_levels[(int)i] = 0x1+(int)i;
		}
		flagStop = 0;
		act_rec_counter = -1;
		act_tx_counter = 0;
				
		int sizBuffRX = 128;
		byte[] buffRX = new byte[sizBuffRX];
		int sizBuffTX = 128;
		byte[] buffTX = new byte[sizBuffTX];
		long chckSum;
		
		System.out.print("***** Starting RTUDP Receiver. \n");

		CryptMachine cryptMachine1 = new CryptMachine(cryptkey);

		long actRecTim = 0;
		long lastRecTim = System.currentTimeMillis();
		long Ts_rec = 0;
		long maxTs_rec = 0;

		try{
		    DatagramPacket pcktRX = new DatagramPacket(buffRX, sizBuffRX, dcuIp, UserCommand.rtudpCunitPort());
		    DatagramPacket pcktTX = new DatagramPacket(buffTX, sizBuffTX, dcuIp, UserCommand.rtudpCunitPort());
		    DatagramSocket sct  = new DatagramSocket(localPort);

		    //main receiving cycle (infinite)
	      	while (flagStop == 0) {
		      	
	      		sct.receive(pcktRX);
	      		actRecTim = System.currentTimeMillis();
	      		Ts_rec = actRecTim-lastRecTim;
	      		lastRecTim = actRecTim;
	      		if (Ts_rec > maxTs_rec) maxTs_rec = Ts_rec;
		      	
				if (cryptkey.length > 1) {
					cryptMachine1.initDecrypt();
					cryptMachine1.decryptEntireDataSet(buffRX, 0,pcktRX.getLength()-1);
				}
	    	    // Packets that fail the checksum are skipped as input, but a reply is still sent.
	    	    chckSum = UserCommand.checkSumDataCheckSWAP(buffRX,14,0);
				if (chckSum == 0 ) { // wrong checksum
					System.out.print("Receiving I/O data failed - wrong checksum. \n");
			    }
				else {
				    i_pckt = 2; 
					format = (int)buffRX[i_pckt]; // format
					i_pckt++;
					input_inx = (int)buffRX[i_pckt]; // extra parameter, not used
					i_pckt++;
					recId = UserCommand.bytes2int(buffRX, i_pckt); // receiver ID
					i_pckt = i_pckt + 2;
					UserCommand.bytes4long(buffRX, i_pckt); // period time
					i_pckt = i_pckt + 4;
					rec_counter = UserCommand.bytes4long(buffRX, i_pckt); 
					// -1 until the first good packet, whose counter becomes the expected one. Only
					// format-12 packets for recFunId whose counter is not behind it are taken, and
					// each one raises the expected counter by 1.
					if (act_rec_counter < 0) act_rec_counter = rec_counter;
					i_pckt = i_pckt + 4; // signal number
					// I/O impersonation message
					if ((format == 12) & (recId == recFunId) & (rec_counter >= act_rec_counter)) {
						// Data after the 14-byte header: 16 AI, 4 DIO and 8 AO values in 4-byte
						// slots starting at offsets 0, 64 and 80, with the low 16 bits of each
						// slot taken.
						for (i=0;i<16;i++) {
							AI_levels[(int)i] = UserCommand.bytes2int(buffRX, i_pckt+(int)i*4);
						}
						for (i=0;i<4;i++) {
							DIO_statesRX[(int)i] = UserCommand.bytes2int(buffRX,i_pckt+64+(int)i*4);
						}
						for (i=0;i<8;i++) {
							AO_levelsRX[(int)i] = UserCommand.bytes2int(buffRX,i_pckt+80+(int)i*4);
						}
						act_rec_counter = act_rec_counter+1;
					}
				}
		
				// TEST DATA
	      		for (i=0;i<4;i++) {
					// DIO test values count up and wrap from 0xFF to 0, and AO values from 0xFFF
					// to 0.
					if (DIO_states[(int)i] == 0xFF) {
						DIO_states[(int)i] = 0;
					} else {
						DIO_states[(int)i] = DIO_states[(int)i]+1;
					}
	      		}
	      		for (i=0;i<8;i++) {
					if (AO_levels[(int)i] == 0xFFF) {
						AO_levels[(int)i] = 0;
					} else {
						AO_levels[(int)i] = AO_levels[(int)i]+1;
					}
	      		}
				
	      		
	      		// TX send 
		    	buffTX[0] = 0;
		    	buffTX[1] = 0; // identifier
		    	i_pckt = 2;
		    	buffTX[i_pckt] = 12;
		    	i_pckt++;
		    	buffTX[i_pckt] = 0; // extra parameter
		    	i_pckt++;
		    	UserCommand.int2bytes(buffTX, recFunId, i_pckt); // receiver ID
		    	i_pckt = i_pckt + 2;
		    	UserCommand.long4bytes(buffTX, Ts_microsecTX, i_pckt); // sample times for data
		    	i_pckt = i_pckt + 4;
		    	UserCommand.long4bytes(buffTX, act_tx_counter, i_pckt);
		    	act_tx_counter++; 
		    	if (act_tx_counter > 0xFFFFFFFFL) act_tx_counter = 0;
		    	i_pckt = i_pckt + 4; // signal number
			    	
		    	// The 16 AI slots are skipped, so the DIO slots start at 78 and the AO slots at
		    	// 94, each value in the low 2 bytes of a 4-byte slot; the packet content ends at
		    	// 126.
		    	i_pckt = i_pckt+16*4;
				for (i=0;i<4;i++) {
					UserCommand.int2bytes(buffTX,DIO_states[(int)i],i_pckt);
					i_pckt = i_pckt+4;
				}
				for (i=0;i<8;i++) {
					UserCommand.int2bytes(buffTX,AO_levels[(int)i],i_pckt);
					i_pckt = i_pckt+4;
				}
				
		    	// Checksum over the first 12 bytes, written to bytes 0-1, which were zero when it
		    	// was computed.
		    	chckSum = UserCommand.checkSumCalc(buffTX,12);
		    	UserCommand.int2bytes(buffTX, (int)chckSum, 0);
		    		
				if (cryptkey.length > 1) {
					cryptMachine1.initCrypt();
					// The full 128-byte buffer is passed to the crypt machine, not just the 126
					// bytes that were filled.
					cryptMachine1.cryptEntireDataSet(buffTX, 0,sizBuffTX-1);
				}
				
		    	pcktTX.setData(buffTX);
		    	sct.send(pcktTX);


	    		System.out.print("I/O no."+String.valueOf(act_tx_counter)+" rec./sent, act. sampling "+String.valueOf(Ts_rec)+", max. sampling "+String.valueOf(maxTs_rec)+".\n");
	      	}

		}catch(IOException e){
			System.out.print("RTUDP Receiver init failed. \n");
			e.printStackTrace();
			return(1);
		}		
	    		
	
		return (0);
	}
	
}
