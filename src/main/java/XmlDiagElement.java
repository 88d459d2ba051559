/*
 * Walks a Scilab Xcos or MATLAB XML diagram file with SAX, one full pass per task chosen by the
 * static tsk code. The passes are: 1 checks the header, 2 and 3 read the diagram's init or context
 * text, 4 builds DcuControlApp and DcuControlFcn entries from marked superblocks and their mask
 * values, and 10 assigns connections between them. Nearly all parse state is static, so every
 * instance and pass shares it, and parseDiag resets it before each parse. A handler stops a parse
 * early by setting tskDone and throwing SAXException, which parseDiag turns into its return value.
 * Passes are meant to run in order: construct, checkDiagHeader, getDiagInit, search_SuperBlocks,
 * then search_SuperBlockConnections.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlDiagElement extends DefaultHandler 
{
	/**
	 * Either XCOS_1_0 or MATLAB_XML; it decides which tag names fill diagHeader and blkStruct and
	 * which branches of the handlers run.
	 */
	static int diagType;
	/**
	 * Tag names that must open in this order before any body element is processed; headPos counts
	 * how many have matched so far.
	 */
	static String[] diagHeader;
	/**
	 * Index 0 is the block tag that marks a superblock; in MATLAB files index 1 is the inner tag
	 * whose close signals that the block is about to end.
	 */
	static String[] blkStruct;
	static String  blkAttr;
	static String  blkAttrVal;
	/**
	 * One connection-element helper shared by all passes; startElement feeds it and endElement
	 * asks it to assign finished connections.
	 */
	static XmlDiagConnElementAdd    actConnEl; 
	/**
	 * Progress marker written at stages of startElement and, in pass 10, encoded with the DCU and
	 * function indexes in endElement.
	 */
	static int  stt;
	static String  blkAddTag;
	static String  blkNameTag;
	static File srcF;
	static String errMess;
    /**
     * Caller-supplied array filled during pass 4; capp[nCapp] is the entry being built, and nCapp
     * grows by one when that entry's block closes.
     */
    static DcuControlApp[] capp;
    static int nCapp;
	static int XCOS_1_0 = 1;
	static int MATLAB_XML = 2;
	/**
	 * Created once when the class loads and shared by every parser this class makes.
	 */
	static SAXParserFactory saxParseFact = createParserFactory();
		
	/**
	 * Accumulated context or mask text, consumed by parseValuesString or the mask parsers.
	 */
	static String strRes;
	/**
	 * sblockEndingSoon is set when a MATLAB System element closes and cleared by the next
	 * startElement, so only a Block closing right after it counts as a superblock end.
	 */
	static boolean sblockEndingSoon, charReading;
	static String charRead;
	static int parsLevel; 
	/**
	 * Stack of address attribute values of the enclosing superblocks; nActAdd is its depth.
	 */
	static String[] actAdd; 
	static int nActAdd;
	/**
	 * Stack of the qNames of all open elements; nActElemAdd is the depth after the push, used
	 * everywhere as the element level.
	 */
	static String[] actElemAdd;
	static int nActElemAdd;
	
	static boolean maskRead, insideMask, maskValuesRead, maskNamesRead;
	static int sBlockPos;
	static String sBlockType;
	/**
	 * Mask cells indexed [line][column]; only [0][0] is cleared between masks, as the marker that
	 * nothing has been read yet.
	 */
	static String[][] maskVals;
	static String[][] maskNams;
	/**
	 * nheight and nwidth hold the mask's dimensions, with -1 meaning not yet known; nval counts
	 * cells read, and -1 means values are done and names are awaited.
	 */
	static int nheight, nwidth,nval, funType, nRegConn, dcuLevel, cfnLevel;
	/**
	 * tskDone stays -1 until a pass has its result; any value of 0 or more makes the next SAX
	 * callback abort the parse.
	 */
	static int tsk, headPos, tskDone;
	/**
	 * Once this many error codes are recorded, the current pass stops; translateErrors has one
	 * spare slot beyond the limit.
	 */
	static final int MAX_ERRORS = 0x80;
	static int nTranslateErrors=0;
	static int[] translateErrors = new int[MAX_ERRORS+1];
	
  // xml Element members:
	String[] add;
	String etag, ename;
	/**
	 * Time of the last progress dot; it starts at 0, so the first element always prints one.
	 */
	long lastDispTim;
	int searchLevel;
	int portOrder;
	static double actualX, actualY;
	static int cfunError;
	
	/**
	 * Turns off external general and parameter entities and external DTD loading; a parser that
	 * rejects a feature is left at its defaults.
	 */
	private static SAXParserFactory createParserFactory(){
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// diagram files need no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e){ }
		return factory;
	}
	
	/**
	 * Sets up the static parse state for one file and diagram type and makes this instance the SAX
	 * handler; capp must have room for every DCU block the file contains.
	 */
	public XmlDiagElement(int diagTyp, File srcf, DcuControlApp[] cappArr){
		nTranslateErrors = 0;
		sBlockType = "";
		capp = cappArr;
		srcF = srcf;
		diagType = diagTyp;
		actAdd = new String[XmlDiagConnElementAdd.MAX_N_BRANCH];
		actElemAdd = new String[XmlDiagConnElementAdd.MAX_N_BRANCH];
  	    maskVals = new String[XmlDiagConnElementAdd.MAX_N_CONN_ELEMENTS][XmlDiagConnElementAdd.MAX_N_CONN_ELEMENTS];
        maskNams = new String[XmlDiagConnElementAdd.MAX_N_CONN_ELEMENTS][XmlDiagConnElementAdd.MAX_N_CONN_ELEMENTS];
        maskVals = new String[25][1024];
        nCapp = 0;
		actConnEl = new XmlDiagConnElementAdd(diagTyp);
		diagHeader = new String[3];
		// Xcos: the header is XcosDiagram > mxGraphModel > root, blocks are keyed by their id
		// attribute, and blkAttr is empty, so every SuperBlock element counts.
		if (diagType == XCOS_1_0){
			diagHeader[0] = "XcosDiagram";
			diagHeader[1] = "mxGraphModel";
			diagHeader[2] = "root";
			blkStruct = new String[4];
			blkStruct[0] = "SuperBlock";
			blkStruct[1] = "SuperBlockDiagram";
			blkStruct[2] = "mxGraphModel";
			blkStruct[3] = "root";		
			blkAddTag = "id";
			blkNameTag = "value";
			blkAttr = "";
			blkAttrVal = "";
		}
		// MATLAB: a Block element counts as a superblock only when its BlockType attribute equals
		// SubSystem.
		if (diagType == MATLAB_XML) {
			diagHeader[0] = "ModelInformation";
			diagHeader[1] = "Model";
			diagHeader[2] ="System";
        	blkStruct = new String[2];
			blkStruct[0] ="Block";
			blkStruct[1] ="System";		
			blkAddTag = "Name";
			blkNameTag = "Name";
			blkAttr = "BlockType";
			blkAttrVal = "SubSystem";
			int i = 0;
			
		}
		add = new String[128];
	}
	
	  /**
	   * Records a block's tag, its name and the first nadd entries of the address stack, so that
	   * later pushes and pops on actAdd do not change it.
	   */
	  public XmlDiagElement( String qName, String enam, String[] addVals, int nadd){
	    	etag = qName;
	    	ename = enam;
	    	add = new String[nadd];
	    	for (int i=0;i<nadd;i++) add[i] = addVals[i];
	    }
	 
	  /**
	   * Pass 1 returns 0 once every header tag has been seen in order, -1 if the parser cannot be
	   * made, and otherwise the tskDone value of the parse.
	   */
	  public int checkDiagHeader(){
		tsk = 1;
	    try {
		  SAXParser xmlP = saxParseFact.newSAXParser();
		  int r = parseDiag(xmlP);
		  xmlP.reset();
		  return r;
	    }
	    catch (Exception e){ return -1;}			
	  }
	  
	  public String  getSuperBlockId(){
		  return add[add.length-1];
	  }
	  
	  /**
	   * Xcos files collect the add values inside the context Array (pass 2), while MATLAB files
	   * take the text of the InitFcn P element (pass 3); on success, matching name=value pairs are
	   * written into ctx and form.
	   */
	  public void getDiagInit(String[] ctx, byte[] form, int nVal){
		if (diagType == XCOS_1_0) tsk = 2;
		if (diagType == MATLAB_XML) tsk = 3;
		try {
		  SAXParser xmlP = saxParseFact.newSAXParser();
		  int r = parseDiag(xmlP);
		  if (r == 0) parseValuesString(strRes, ctx, form, nVal);
		  xmlP.reset();
		}
		catch (Exception e){ }			
	  }
	  
	  /**
	   * Pass 4 returns the number of DCU entries whose blocks have closed, or -1 on failure.
	   */
	  public int search_SuperBlocks(){
		tsk = 4; 
		try {
		  SAXParser xmlP = saxParseFact.newSAXParser();
		  int r = parseDiag(xmlP);
		  xmlP.reset();
		  if (r < 0) return -1;
		  else return nCapp;		  
		}
		catch (Exception e){ return -1;}						
	 }  
	 
  
 /**
  * Repeats whole parses while nRegConn is positive after a pass; parseDiag resets it to zero
  * before each parse, so another cycle needs something during the parse to raise it.
  */
 public int search_SuperBlockConnections(){
    	// No DCU was found in pass 4, so there is nothing to connect.
    	if (capp[0] != null){	
    		nRegConn = 1;
    		tsk = 10;
    		int count = 0;
           try {
        	   long tt1 = System.currentTimeMillis();
	           SAXParser xmlP = saxParseFact.newSAXParser();
	           while (nRegConn > 0){
	              int r = parseDiag(xmlP);
	              if (r < 0 ) return r;
	              count++;
	           }
	           long dt = System.currentTimeMillis() - tt1;
	           System.out.print("\nParsing cycles: "+count+"\n");
	           System.out.print("Parsing time: "+dt+"\n");
	           return 0;
	       	}
	       	catch (Exception e){ return -1;}  		
    	}
    	else return 0;
    }
    
/**
 * Resets all per-pass state, parses srcF with this object as handler and returns tskDone; a
 * SAXException counts as the normal early stop, while an IOException returns 1 with errMess naming
 * the file.
 */
public int parseDiag(SAXParser xmlP){
		
		headPos = 0;
		tskDone = -1;
        strRes="";
        parsLevel = -1;
        nActAdd = 0;
        nActElemAdd = 0;
        maskRead = false;
        insideMask = false;
        maskValuesRead = false;
        maskNamesRead = false;
        nheight = -1;
        nwidth = -1;
        nval = 0;
        funType = -1;
        nRegConn = 0;
        maskVals[0][0] = null;
        maskNams[0][0] = null;
        sBlockPos = 0;
        dcuLevel = -1;
        cfnLevel = -1;
        stt = 0;
        actualX = 0;
    	actualY = 0; 
    	cfunError = 0;
 	    
		try {
			   xmlP.parse(srcF, this);
			   if (tskDone < 0){           
				   errMess = "No results obtained";				
			   }
			   xmlP.reset();
			   return tskDone;
	    }
	    catch (SAXException se) {
	    	if (tskDone < 0){           
	    		errMess = "Parsing xml file failed for some reason.";
	    		return tskDone;
	    	}	      
	        else return tskDone;
	    }
	    catch (IOException ie)  {
	    	errMess = "Parsing failed - IOException for "+
	                srcF.getParent()+"/"+srcF.getName();
	        return 1;
	    }
	  
	}
	

	/**
	 * Same reset and result rules as parseDiag, but it reads from the given stream and leaves the
	 * parser as it is; an IOException message still names srcF.
	 */
	public int parseDiagForConnections(SAXParser xmlP, InputStream istream){		
		headPos = 0;
		tskDone = -1;
        strRes="";
        parsLevel = -1;
        nActAdd = 0;
        nActElemAdd = 0;
        maskRead = false;
        insideMask = false;
        maskValuesRead = false;
        maskNamesRead = false;
        nheight = -1;
        nwidth = -1;
        nval = 0;
        funType = -1;
        nRegConn = 0;
        maskVals[0][0] = null;
        maskNams[0][0] = null;
        sBlockPos = 0;
        dcuLevel = -1;
        cfnLevel = -1;
        stt = 0;
        actualX = 0;
    	actualY = 0; 
    	cfunError = 0;
 	    
		try {
			   xmlP.parse(istream, this);
			   if (tskDone < 0){           
				   errMess = "No results obtained";				
			   }
			   return tskDone;
	    }
	    catch (SAXException se) {
	    	if (tskDone < 0){           
	    		errMess = "Parsing xml file failed for some reason.";
	    		return tskDone;
	    	}	      
	        else return tskDone;
	    }
	    catch (IOException ie)  {
	    	errMess = "Parsing failed - IOException for "+
	                srcF.getParent()+"/"+srcF.getName();
	        return 1;
	    }
	  
	}
	
	  public void startElement(String uri, String localName, String qName, Attributes attributes)
	      throws SAXException{		  
		  // A result is already set, so this aborts the parse through the exception path in
		  // parseDiag.
		  if (tskDone >= 0) throw new SAXException();
		  
		  sblockEndingSoon = false;
		  charReading = false;
		  charRead = "";
		  if (System.currentTimeMillis() > lastDispTim + 1000) 
		  {
			  System.out.print(".");
			  lastDispTim = System.currentTimeMillis();
		  }
		  // Every element is pushed here and popped in endElement, header elements included, so
		  // nActElemAdd always equals the current nesting depth.
		  stt = 1;
		  // global registration of element 
		  actElemAdd[nActElemAdd] = qName;
		  nActElemAdd ++;
		  
		  // search in mask for scilab model
		  if (tsk == 2){ 			  	 
			 if (parsLevel < 0) {
				 if (qName.equalsIgnoreCase("Array")) {
					 String aas = 	 attributes.getValue("as");
					 if (aas != null && aas.equalsIgnoreCase("context")){
						 parsLevel =0;
						 return;
					 }
				 }
			 }
			 else {
				 if (qName.equalsIgnoreCase("add")){
			   		 strRes +=  "\n" + attributes.getValue("value");
			   		 return;
			   	 }		 
			 }
			 return;
		 }
		  
		// search in mask for scilab model -- matlab xml
	 	 if (tsk == 3) {			  
	 		if (parsLevel <0) {
	 			if (qName.equalsIgnoreCase("Model")){
	 				parsLevel =0;
					 return;
				 }
			}	 		
	 		else {
	 			String an = 	 attributes.getValue("Name");
	 			if (an != null && qName.equalsIgnoreCase("P") && an.equalsIgnoreCase("InitFcn")){
			   		 parsLevel =1;
			   		 return;
	 			}
	 		}
		 }

		 
		 //  header reading
		 if (headPos < diagHeader.length)
		 {           
			 if (qName.equalsIgnoreCase(diagHeader[headPos]))  headPos ++;
			 if  (tsk == 1 &&  headPos >= diagHeader.length) tskDone = 0;
			 
			 // termination of saxParse
			 if (tskDone >= 0) throw new SAXException();
			 else return;
		 }
		  
		 // switching branches on and off
		 if (diagType == MATLAB_XML && qName != null && 
				 XmlDiagConnElementAdd.actElemInx >= 0){			     
  	      if (qName.equalsIgnoreCase("branch") && 
  	    	   XmlDiagConnElementAdd.foundType[XmlDiagConnElementAdd.actElemInx] == 1) {
             if (!XmlDiagConnElementAdd.inBranch) {
	            XmlDiagConnElementAdd.nbranchV[XmlDiagConnElementAdd.actElemInx]++;
	            XmlDiagConnElementAdd.inBranch = true;
             }
             else {
  	            XmlDiagConnElementAdd.connElem[1].leavingConnOrder[0].resetPosition();
  	            XmlDiagConnElementAdd.connElem[1].leavingConnOrder[1].resetPosition();
  	            XmlDiagConnElementAdd.connElem[1].leavingConnLabel[0].resetPosition();
  	            XmlDiagConnElementAdd.connElem[1].leavingConnLabel[1].resetPosition();
             }
  	      }
  	    }
		 // end of - switching branches on and off
			  
		 
		  stt = 2;		  
		  
		  // global registration of superblock
		  if (qName.equalsIgnoreCase(blkStruct[0])) {
			    // test superblock type
			   boolean sblck = false;
			   if (blkAttr.length() > 0){  	  
				 if (blkAttrVal.equals(attributes.getValue(blkAttr))) sblck = true;
			   } else sblck = true;  	// registrace bloku prvni urovne  	
			   if (sblck){
				 actAdd[nActAdd] = attributes.getValue(blkAddTag);
				 etag = qName;
				 ename = attributes.getValue(blkNameTag);
				 nActAdd ++;
			   }
			 }
			 
		   // Pass 4 gathers connection data only after the current DCU's context has been read.
		   if (tsk == 4 && capp[nCapp] != null && capp[nCapp].contextEnded ) 
		   {
			   if (actConnEl.readyForNextElement()){
				   actConnEl.tryRegister(this, localName, qName, attributes);
			   }
			   else actConnEl.tryGetData(this, localName, qName, attributes);
		   }
		  
		   stt = 3;
           // Pass 10: dcuLevel and cfnLevel store the depth of the first open DCU or CFUN block,
           // and connection elements are gathered only inside a DCU block and outside every CFUN
           // block.
           if (tsk == 10){
        	   
        	   if (dcuLevel < 0 && qName.equals(blkStruct[0])){
        		   String attname = attributes.getValue(blkNameTag);
        		   if (attname != null && attname.indexOf(UserCommandTranslator2.DCU_MARK) >= 0)
        			   dcuLevel = nActElemAdd ;
        	   }
        	   if (cfnLevel < 0 && qName.equals(blkStruct[0])){
        		   String attname = attributes.getValue(blkNameTag);
        		   if (attname != null && attname.indexOf(UserCommandTranslator2.CFUN_MARK) >= 0){
        			   cfnLevel = nActElemAdd;
        			   actConnEl.tryRegister(this, localName, qName, attributes);
        		   }
        	   }
        	   
        	   if (dcuLevel > 0 && cfnLevel < 0){
        		   if (actConnEl.readyForNextElement()){
        			   stt = 5;
        			   actConnEl.tryRegister(this, localName, qName, attributes);
        		   }
        		   else {
        			   stt = 10;
        			   actConnEl.tryGetData(this, localName, qName, attributes);
        		   }        		   
        	   }        			   
        	   return;
           }
        			   
           // Pass 4: a DCU-marked block starts a new capp entry only when it is the first or the
           // previous one has ended, and a CFUN-marked block adds a function at index nCfcn of the
           // current entry.
           if (tsk == 4) {
	          if (qName.equals(blkStruct[0])){
	        	 // test superblock type
			   boolean sblck = false;
			   if (blkAttr.length() > 0){  	  
				 if (blkAttrVal.equals(attributes.getValue(blkAttr))) sblck = true;
			   } else sblck = true;  	// registrace bloku prvni urovne  	
			   if (sblck){
	        			String attname = attributes.getValue(blkNameTag);
	        		    if (attname != null) {	        		    
	                		if (attname.indexOf(UserCommandTranslator2.DCU_MARK) >= 0){
	                		   if (nCapp == 0) {
	                			   capp[nCapp] = new DcuControlApp();
	                		 	   capp[nCapp].superBlock2 = new XmlDiagElement(qName, attributes.getValue(blkNameTag), actAdd, nActAdd);
	                		 	  capp[nCapp].dcuElemLevel = nActElemAdd;
	                		 	  sBlockPos = nActElemAdd;
	                		 	  sBlockType = UserCommandTranslator2.DCU_MARK;
	                		   }
	                		   else if (capp[nCapp-1].dcuEnded) {
	                			   capp[nCapp] = new DcuControlApp();
	                		 	   capp[nCapp].superBlock2 = new XmlDiagElement(qName, attributes.getValue(blkNameTag), actAdd, nActAdd);
	                		 	  capp[nCapp].dcuElemLevel = nActElemAdd;
	                		 	  sBlockPos = nActElemAdd;
	                		 	  sBlockType = UserCommandTranslator2.DCU_MARK;
	                		   }
	                		   return;
	                		}
	                		if (attname.indexOf(UserCommandTranslator2.CFUN_MARK) >= 0){
	                			// connected control-functions
	                			if (capp[nCapp] != null) {
	                				capp[nCapp].cFcn[capp[nCapp].nCfcn] = new DcuControlFcn();
	                				capp[nCapp].cFcn[capp[nCapp].nCfcn].setDiagInfo(
	                						new XmlDiagElement(qName, attributes.getValue(blkNameTag), actAdd, nActAdd));						
	                			 	capp[nCapp].cFcn[capp[nCapp].nCfcn].fcnElemLevel = nActElemAdd;
	                			 	sBlockPos = nActElemAdd;
	                			 	sBlockType = UserCommandTranslator2.CFUN_MARK;
	                			}
	                		    return;
	                		}
	        		    }
	        	    }
	           }
	         // end of - superblock registration
		
			// context registration  
			 if (capp[nCapp] != null) { 
				 if (!capp[nCapp].contextEnded){  
					 
				    if (diagType == XCOS_1_0) {					
					   // - XCOS old format - context values reading
					   if (!maskValuesRead){           
						 if (qName.equalsIgnoreCase("Array")){
							 String attnam = 	 attributes.getValue("as");
							 if (attnam != null && attnam.equalsIgnoreCase("context")){
								 maskValuesRead = true;
								 return;
							 }
						 }
					 }
					 else {
						 if (qName.equalsIgnoreCase("add")){
					   		 strRes +=  "\n" + attributes.getValue("value");					   		 
					   		 return;
					   	 }
					 }
					 return;			  
				   } // end of - XCOS old format - context values reading
				   
				 
				   // - MATLAB format - context values reading
				   if (diagType == MATLAB_XML) {
				       String attnam = 	 attributes.getValue("Name");					
						if (attnam != null && qName.equalsIgnoreCase("P") && 
								attnam.equalsIgnoreCase("MaskInitialization")){
							   maskValuesRead = true;
						}
						return;
					} // end of - MATLAB  format - context values reading
				    
					 
				 }    // end of - context registration				 
				 else  {						 
					 // mask registration
					if (capp[nCapp].cFcn[capp[nCapp].nCfcn] != null){
						// An mxGeometry element one level below the function block gives the block
						// position, which is stored with any function error when the block closes.
						if (qName.equalsIgnoreCase("mxGeometry") && sBlockPos + 1 == nActElemAdd){
							try {							 
								 String st = attributes.getValue("x");
								 actualX = Double.parseDouble(st);
								 st = attributes.getValue("y");
								 actualY = Double.parseDouble(st);
							 }
							 catch (Exception e) { actualX = 0; actualY = 0;}						
						}
						if (!capp[nCapp].cFcn[capp[nCapp].nCfcn].maskEnded){
				if (diagType == XCOS_1_0){				 					 
					// The function type comes from an add element whose value contains cFunType,
					// read as the text after its last '='.
					if (funType < 0)
						// if cFunDescription type was not determined yet
					{
						String atn = attributes.getValue("value");
						if (atn != null && qName.equalsIgnoreCase("add") && atn.indexOf("cFunType") >= 0)
						{
							try {
								String sval = UserCommandTranslator2.readOnlyValue(attributes.getValue("value"),1);
								funType = Integer.valueOf(sval);
								}
							catch (Exception e){}
						}
					}					
				 
					// The mask starts at an exprs ScilabList Array that is a direct child of the
					// function block.
					if (!insideMask) {
						// if values were not read before 
						
						if (qName.equalsIgnoreCase("Array") &&
							capp[nCapp].cFcn[capp[nCapp].nCfcn].fcnElemLevel + 1 == nActElemAdd)// level test
					    {
							String atas = 	 attributes.getValue("as");
							String atsc = 	 attributes.getValue("scilabClass");
							if (atas != null && atsc != null && atas.equalsIgnoreCase("exprs") && atsc.equalsIgnoreCase("ScilabList"))
							     {
									insideMask = true;
									capp[nCapp].cFcn[capp[nCapp].nCfcn].maskElemLevel = nActElemAdd;				
									nheight = -1;
									nwidth = -1;
							     }	
						 }			
					}
							
					
					
				   // ------------  inside mask and values were not read yet
					else {
						
						if (!maskValuesRead) 
													
						{
							// The first ScilabString element inside the mask gives the size of the
							// values table.
							if (nheight < 0){						 
								if (qName.equalsIgnoreCase("ScilabString")){							
								 try {
									 nheight = Integer.valueOf(attributes.getValue("height"));
									 nwidth = Integer.valueOf(attributes.getValue("width"));
						    	}
						    	 catch (Exception e){				    		
						    		 // The error code packs 30 in the low bits, nCapp from bit 8,
						    		 // the function index from bit 14 and the kind at bit 24, here
						    		 // 1 for unreadable dimensions.
						    		 translateErrors[nTranslateErrors] = 30 | nCapp << 8 | capp[nCapp].nCfcn << 14 | 1 << 24;
						    			nTranslateErrors++;
						    			if (nTranslateErrors >= MAX_ERRORS) {
						    				tskDone =0;
						    				throw new SAXException();
						    			}
						    	 }	
								 
							    }
							}
							else {							
						
								// Each data element fills maskVals[line][column]; with a 3x1 mask
								// the third one completes the values, and nval becomes -1 to wait
								// for the names table.
								if (qName.equalsIgnoreCase("data")) {
									 try {
									 int col = Integer.valueOf(attributes.getValue("column"));
									 int lin = Integer.valueOf(attributes.getValue("line"));
									 maskVals[lin][col] = attributes.getValue("value");
									 nval++;								
									 if (nval >= nheight*nwidth) {
										 maskValuesRead = true;
										 nval = -1;
									 }
									 // end of - all masks values 						
								}
								 catch (Exception e){	
								     translateErrors[nTranslateErrors] = 30 | nCapp << 8 | capp[nCapp].nCfcn << 14 | 2 << 24;
						    		 nTranslateErrors++;
						    		 if (nTranslateErrors >= MAX_ERRORS) {
						    			 tskDone =0;
						    			 throw new SAXException();
						    		 }
						    	 }
						     }
						   }
						}
						else if (!maskNamesRead){ // all names are stored in maskNams array
								
								// A names ScilabString is taken only if its size matches the
								// values table; one that does not match is skipped and the next is
								// tried.
								if (nval < 0) 	
								 {
									if (qName.equalsIgnoreCase("ScilabString")){
										 try {
											 int nh = Integer.valueOf(attributes.getValue("height"));
											 int nw = Integer.valueOf(attributes.getValue("width"));
											 if (nh == nheight && nw == nwidth) nval = 0;
										 }
										 catch (Exception e){ 
											 translateErrors[nTranslateErrors] = 30 | nCapp << 8 | capp[nCapp].nCfcn << 14 | 1 << 24;
										      nTranslateErrors++;
										      if (nTranslateErrors >= MAX_ERRORS) {
									    	   tskDone =0;
									    	   throw new SAXException();
									    	   }
										 }
									 }
								 }
								else 
								 {			
								
									 // Each element reached here is read as one name cell; one
									 // without readable column and line attributes is recorded as
									 // a kind 2 error.
									 try {
									 int col = Integer.valueOf(attributes.getValue("column"));
									 int lin = Integer.valueOf(attributes.getValue("line"));
									 maskNams[lin][col] = attributes.getValue("value");									
									 nval++;								
									 if (nval >= nheight*nwidth) {
										maskNamesRead = true;
										nval = 0;
									 }
									 // end of - all masks names									
									}
							    catch (Exception e){
							    	
							    	translateErrors[nTranslateErrors] = 30 | nCapp << 8 | capp[nCapp].nCfcn << 14 | 2 << 24;
						    		 nTranslateErrors++;
						    		 if (nTranslateErrors >= MAX_ERRORS) {
						    				tskDone =0;
						    				throw new SAXException();
						    		 }
							     }
								
							}
							// ------------------
						
						}						
						
						}
						return;
							}
										
					   // ------  end - xcos mask data registration
					 
					else if (diagType == MATLAB_XML) {												
					     String atn = 	 attributes.getValue("Name");
					     
							if (atn != null){													
								if (funType < 0) { // if cFunDescription type wasnt already  read
								if (qName.equalsIgnoreCase("P") && atn.equalsIgnoreCase("MaskInitialization"))
								{  	
									funType = -2; // the type is read later from the element text
									}
								}
								if (qName.equalsIgnoreCase("P") && atn.equalsIgnoreCase("MaskVariables"))
								{  	
									maskNamesRead = true;
								}
								if (qName.equalsIgnoreCase("P") && atn.equalsIgnoreCase("MaskValueString"))
								{  						             
									maskValuesRead = true;						        
									}
							}	
							
							return;
						}						
			    }					 
			 }
		   }
		 }
	  

		 }
	  }

	  /**
	   * Handles element text collected by characters, pops the element stacks, assigns finished
	   * connections and closes superblocks for the current pass.
	   */
	  public void endElement(java.lang.String uri, java.lang.String localName, java.lang.String qName)
			   throws SAXException{
		 
		  if (tskDone >= 0) throw new SAXException();  
		   
		  if (diagType == MATLAB_XML) {
             // MATLAB keeps its values in element text, which is handled here once the element has
             // closed.
             if  (charReading) {
                 if (!actConnEl.isAllEmpty()) actConnEl.tryGetData (this, charRead, null, null); 
				 
            	 // Pass 3 result: the InitFcn text becomes strRes and the parse stops.
            	 if (tsk == 3 && parsLevel == 1) {
						 strRes = charRead;
						 parsLevel = 1;
						 tskDone = 0;						 
						 throw new SAXException();
				 }	
				 
				 if (tsk == 4) {
					 // nalezen retezec obsahu masky - overovani typu
					 if (sBlockType.equalsIgnoreCase(UserCommandTranslator2.DCU_MARK) && maskValuesRead){												
						strRes = charRead;
						maskValuesRead = false;
						capp[nCapp].contextEnded = true;
						registerNewDcu();
						
					}			    
				    if (sBlockType.equalsIgnoreCase(UserCommandTranslator2.CFUN_MARK) && diagType == MATLAB_XML){			    	    				    
						       // test funkce
						if (funType == -2)				
							{
							try {									
								String s = charRead;
								int ii = s.indexOf("cFunType");
								s = s.substring(ii);
								ii = s.indexOf(";");
							    s =  s.substring(0, ii+1);
								String sval = UserCommandTranslator2.readOnlyValue(s,1);
								funType = Integer.valueOf(sval);
								}
							catch (Exception e) {funType = -1;}  // opet vyhledej
							}
						// nastav promenne
						if (maskNamesRead) {
							strRes = charRead;
							int i = strRes.indexOf("@");
							int j = strRes.indexOf(";");					   		 
							nheight = 0; nwidth = 1;
							while (i >= 0) {
								try {
								int inx =  Integer.valueOf(strRes.substring(i+1, j));
								inx -=1;
								i = strRes.indexOf("=");
								maskNams[inx][0] = strRes.substring(0, i);
								strRes = strRes.substring(j+1);
								nheight++;
								}
								catch (Exception e){
							    	strRes = j < 0 ? "" : strRes.substring(j+1);
							    	translateErrors[nTranslateErrors] = 30 | nCapp << 8 | capp[nCapp].nCfcn << 14 | 3 << 24;
						    		nTranslateErrors++;
						    		if (nTranslateErrors >= MAX_ERRORS) {
						    			tskDone =0;
						    			throw new SAXException();
						    		}
								}
								i = strRes.indexOf("@");
								j = strRes.indexOf(";");
							}
							// Names and values can come in either order; whichever arrives second
							// finds both [0][0] cells set and registers the function.
							if (maskVals[0][0] != null && maskNams[0][0] != null) {
								capp[nCapp].cFcn[capp[nCapp].nCfcn].maskEnded = true;	
								registerNewCfun();
							}
							maskNamesRead = false;
						}
						// Values are split on '|', so "1|0.5|x" gives maskVals rows 0 to 2 and
						// nheight 3; the text after the last '|' is always stored.
						if (maskValuesRead) {							
							strRes = charRead;
							int i = strRes.indexOf("|");							
							nheight = 0; nwidth = 1;														
							while (i >= 0){
								maskVals[nheight][0] = strRes.substring(0, i);
								nheight++;
								strRes = strRes.substring(i+1); 
								i = strRes.indexOf("|");
							}
							maskVals[nheight][0] = strRes;
							nheight++;
							if (maskVals[0][0] != null &&  maskNams[0][0] != null) {
								capp[nCapp].cFcn[capp[nCapp].nCfcn].maskEnded = true;	
								registerNewCfun();
							}
							maskValuesRead = false;
						}																				
					}					
			 
				 }
					
						 
			 }
			charRead = "";
			charReading = false; 
		 }

		 
		 // local- header - elements 
		 if  (headPos < diagHeader.length) {
			 nActElemAdd --;   // global registration of element - remove
			 return;
		 }

		 // switching branches on and off
		 if (diagType == MATLAB_XML && qName != null &&
				 XmlDiagConnElementAdd.actElemInx >= 0){	
  	      if (qName.equalsIgnoreCase("branch") && 
  	    	   XmlDiagConnElementAdd.foundType[XmlDiagConnElementAdd.actElemInx] == 1) {
             XmlDiagConnElementAdd.inBranch = false;
  	         XmlDiagConnElementAdd.connElem[1].leavingConnOrder[0].resetPosition();
	         XmlDiagConnElementAdd.connElem[1].leavingConnOrder[1].resetPosition();
	         XmlDiagConnElementAdd.connElem[1].leavingConnLabel[0].resetPosition();
	         XmlDiagConnElementAdd.connElem[1].leavingConnLabel[1].resetPosition();
  	      }
  	    }
		 
		 
         // assignation of connection
		 if (actConnEl.ending(qName)){			    		  
		  	        boolean updated = false;
		         // attempting for connection assignment
		      if (tsk == 4){ 
		    	  int idcu = nCapp;
		    	 for (int ifun=0;ifun < capp[idcu].nCfcn; ifun++){	
		    		
		        	 for (int iout = 0; iout < capp[idcu].cFcn[ifun].getNoutputs(); iout++){		        		 		        		
		        		 updated = actConnEl.tryUpdateConnection(capp[idcu].cFcn[ifun].ConnectedCfn[iout], capp[idcu].cFcn[ifun].CFunDescription_name );
		        		 nRegConn++;
		        		 if ( updated) break;
		        	 }				  
		        	 if (updated)  break;
		          }			  		
		      }
		      if (tsk == 10){
		    	 for (int idcu=0; idcu<nCapp;idcu++) {
		    		for (int ifun=0;ifun < capp[idcu].nCfcn; ifun++){
		    			for (int iout = 0; iout < capp[idcu].cFcn[ifun].getNoutputs(); iout++){			
		    				 // For example, DCU index 0 and function index 2 give 15+1000+300 =
		    				 // 1315.
		    				 stt = 15 + (idcu +1)*1000 + (ifun+1)*100;
		    				 updated = actConnEl.tryUpdateConnection(capp[idcu].cFcn[ifun].ConnectedCfn[iout], 
		    						 capp[idcu].cFcn[ifun].CFunDescription_name );
		    				 if ( updated) break;		        		 
		    			}				   	
		    			if ( updated) break;
		    		} 
		    	}			  		
		      }
		      actConnEl.unregisterConnectionElement();
		 }
		// -- end of -- assignation of connection
		
		 
		 nActElemAdd --;   // global registration of element - remove
		 
		 boolean sblockEnding = false;
		 
		 // A MATLAB superblock ends when its Block closes right after its System; an Xcos one ends
		 // when its SuperBlock closes.
		 if (diagType == MATLAB_XML) {
			if (qName.equalsIgnoreCase(blkStruct[1])) sblockEndingSoon = true;
		    else if (sblockEndingSoon && qName.equalsIgnoreCase(blkStruct[0])) {
			               nActAdd --; sblockEnding = true;
		    }
		 }
		 else if (qName.equalsIgnoreCase(blkStruct[0])) {nActAdd --; sblockEnding = true;}

		 // Pass 2 finishes when the context Array closes.
		 if (tsk == 2) {
			 if (parsLevel>=0 && qName.equalsIgnoreCase("Array")){
				   tskDone = 0;					   
				   throw new SAXException();
			   }
		   }
		 // Pass 10: closing the recorded CFUN or DCU block clears that level, so later blocks can
		 // be tracked.
		 if (tsk == 10){
			 if (sblockEnding){
			          if (cfnLevel > 0 && cfnLevel == nActElemAdd +1){
			        	  cfnLevel = -1;
			        	  return;
			          }
			          if (dcuLevel > 0 && dcuLevel == nActElemAdd +1){
			        	  dcuLevel = -1;
			        	  return;
			          }
			 }
		 }
		// ----  search for all superBlocks
		 else if (tsk == 4){
			// Pass 4: closing the DCU block finishes the entry and moves nCapp on; closing a
			// function block finishes it, and a pending build error is recorded with the block
			// position.
			if (sblockEnding && capp[nCapp]!= null) {
				if (!capp[nCapp].dcuEnded && capp[nCapp].dcuElemLevel == nActElemAdd + 1) {								
				   capp[nCapp].dcuEnded = true;	
				   nCapp++;
				   return;
				}
				else if (capp[nCapp].cFcn[capp[nCapp].nCfcn] != null && !capp[nCapp].cFcn[capp[nCapp].nCfcn].fcnEnded && 
						capp[nCapp].cFcn[capp[nCapp].nCfcn].fcnElemLevel == nActElemAdd +1) {										
						 capp[nCapp].cFcn[capp[nCapp].nCfcn].fcnEnded = true;
						 capp[nCapp].nCfcn++;
						 if (cfunError != 0) {
					    	 capp[nCapp].cFcn[capp[nCapp].nCfcn - 1].cappSblocks_x = (int) actualX;  
					    	 capp[nCapp].cFcn[capp[nCapp].nCfcn - 1].cappSblocks_y = (int) actualY;
							 translateErrors[nTranslateErrors] = -cfunError;						 
						 	 nTranslateErrors++;
						 	 cfunError = 0;
						 	 if (nTranslateErrors >= MAX_ERRORS) {
						 		tskDone =0;
						 		throw new SAXException();	
						 	 }
						 }
				}
			}			
			
		    // An Xcos DCU context ends when the Array holding its values closes.
		    if (sBlockType.equalsIgnoreCase(UserCommandTranslator2.DCU_MARK) && diagType == XCOS_1_0 && 
		    		maskValuesRead && qName.equalsIgnoreCase("Array")){
		    	capp[nCapp].contextEnded = true;	
				registerNewDcu();
				return;
		 	}	
            // An Xcos function is built once its type, values and names are all known.
            if (sBlockType.equalsIgnoreCase(UserCommandTranslator2.CFUN_MARK) && diagType == XCOS_1_0 && 
		    		 insideMask && funType >= 0 && maskValuesRead && maskNamesRead){
            		capp[nCapp].cFcn[capp[nCapp].nCfcn].maskEnded = true;	
            		registerNewCfun();
            		return;
            }
		 
		 }	
	  }
	  
	  /**
	   * SAX may deliver one text node in several chunks, so they are appended to charRead, which
	   * startElement and endElement clear.
	   */
	  public void characters(char [] src, int start, int length) throws SAXException
	  {
		  if (tskDone >= 0) throw new SAXException(); 
		  charReading = true;		
		  char[] ch = new char[length];
		  for (int i=start; i < start + length;i++)
		  		ch[i - start] = src[i];
		  String s1 = new String(ch);
		  charRead = charRead + s1;
	  }
	  
		// ask tree loading task end
	  public void endDocument() throws SAXException
	  {	
		// Passes 4 and 10 succeed by reaching the end of the document.
		if (tsk == 4) {
	      tskDone = 0;	    
		}
		if (tsk == 10){
			 tskDone =0;			    	
		}
	  }
	  
	  /**
	   * Fills the DCU's general parameters from strRes. err 100 is recorded as 0, 200 as 20 and
	   * 300 as 21; an err below 100 becomes 0x12 | nCapp<<8 | err<<24, so err 3 with nCapp 1 gives
	   * 0x3000112.
	   */
	  public static void registerNewDcu()throws SAXException{
		  
			String[] cP = new String[256];
			byte[] cF = new byte[256];
			int nPar = DcuControlApp.defineDcuGeneralParamNames(cP,cF);
			parseValuesString(strRes, cP, cF, nPar);
			int err = capp[nCapp].setDcuGeneralParam(cP, cF, nPar);			   
			strRes = "";
			if (err != 0) {
				int errCode = 0;
				if (err == 100) errCode = 0; 
				if (err < 100) errCode = -(0x12 | nCapp << 8 | err << 24);
				if (err == 200) errCode = -20;
				if (err == 300) errCode = -21;
				translateErrors[nTranslateErrors] = -errCode;						 
			   	nTranslateErrors++;
			   	if (nTranslateErrors >= MAX_ERRORS) {
			   		tskDone =0;
			   		throw new SAXException();
			   	}
			}

			// Clears the mask state so the first function block of this DCU starts fresh.
			maskRead = false; insideMask = false;			
			maskNamesRead = false; maskValuesRead = false;
			maskVals[0][0] = null; maskNams[0][0] = null;
			
			
	  }
	  
	  /**
	   * Gives each parameter whose mask name matches its value, clearing its cF flag so the first
	   * match wins, then builds the function. A result other than 1000 packs 0x0a, nCapp, the
	   * function index and err into cfunError, which is logged when the block closes.
	   */
	  public static void registerNewCfun() throws SAXException{
		  String[] cP = new String[256];
 		  byte[] cF = new byte[256];
 		  int nPar =  DcuControlFcn.defineControlFunctionParamNames(cP,cF);		  
 		  for (int ih=0; ih < nheight; ih++)
 		    for (int iw=0; iw < nwidth; iw++)
 		      for (int j=0; j < nPar; j++)		         	
 		              if (cF[j] != 0 && cP[j].equals(maskNams[ih][iw])) {
 		    	    	cP[j] =	maskVals[ih][iw];
 		    	    	cF[j] = 0;
				 }
			// The function name is the block name held in its snapshot element, with null turned
			// into an empty string.
			String funnam = capp[nCapp].cFcn[capp[nCapp].nCfcn].superBlock2.ename;				
					capp[nCapp].cFcn[capp[nCapp].nCfcn].CFunDescription_name = funnam;
			if (capp[nCapp].cFcn[capp[nCapp].nCfcn].CFunDescription_name == null)	capp[nCapp].cFcn[capp[nCapp].nCfcn].CFunDescription_name = "";
			capp[nCapp].cFcn[capp[nCapp].nCfcn].actcapp = capp[nCapp];							
			int err = capp[nCapp].cFcn[capp[nCapp].nCfcn].buildFunction(funType, cP, cF, nPar);
			if (err != 1000) {
		    	cfunError = -(0x0a | nCapp << 8 | capp[nCapp].nCfcn << 14 | err << 24);
		    	tskDone =  -(0x0a | nCapp << 8 | capp[nCapp].nCfcn << 14 | err << 24); 
			}
			capp[nCapp].cFcn[capp[nCapp].nCfcn].initOutConn();
			
			// Resets the mask state for the next function block.
			nheight = -1;
			nwidth = -1;
			funType = -1;
			maskRead = false;
			insideMask = false;			
			maskNamesRead = false;
			maskValuesRead = false;
			maskVals[0][0] = null;
			maskNams[0][0] = null;
	  }	  
	  
	  /**
	   * Splits str on ';' and, for each parameter still flagged, takes the value from the first
	   * segment that contains its name and yields a value. Text after the last ';' is ignored. For
	   * "a = 5; b='x';" with form {1,2}, ctx becomes {"5","x"}.
	   */
	  public static void parseValuesString(String str, String[] ctx, byte[] form, int nVal){				
		  int i = str.indexOf(";");
		  
		  while(i >= 0){				 
			 String ctxAttrVal = str.substring(0, i);
			 str = str.substring(i+1);
			 int idx;
			 for (int l = 0; l < nVal; l++) {
			   if (form[l] > 0) {
			     idx = ctxAttrVal.indexOf(ctx[l]);
			     if (idx >= 0) {
				   // we must to establish whether the value type is a string type 
				   String st = readOnlyValue(ctxAttrVal, form[l]);
				   if (st != null){
				     ctx[l] =	st;
				     form[l] = 0;
			       }
			     }
		       }
		     }
			 i = str.indexOf(";");
		  }
	  }
	  
	  /**
	   * Form 1 returns the text after the last '=', up to the last ';' or the end, with spaces and
	   * tabs trimmed, so "a = 5" gives "5". Other forms return the text between the first and last
	   * quote of either kind, so " b='x'" gives "x". It returns null when the bounds leave
	   * nothing.
	   */
	  public static String readOnlyValue(String ctxAttrVal, int  form){
		 
		  String result; 
		  int idxEq, idxP, idxEq2, idxP2;
		  idxP = 0;
		  if (form == 1){
		    idxEq = ctxAttrVal.lastIndexOf("=");				
			idxP = ctxAttrVal.lastIndexOf(";");
			if (idxP < 0) idxP = ctxAttrVal.length();
			result = ctxAttrVal.replace('\t', ' ');
			idxEq++;
			while (result.charAt(idxEq)==' ') idxEq++;
			idxEq--; idxP --;
			while (result.charAt(idxP)==' ') idxP--;							
			idxP++;
		 	} 										   
			else   {			
				result = ctxAttrVal;
			    idxEq = ctxAttrVal.indexOf("\"");
			    idxEq2 = ctxAttrVal.indexOf("'");
			    idxP = ctxAttrVal.lastIndexOf("\"");
			    idxP2 = ctxAttrVal.lastIndexOf("'");
			    if (idxEq2 >= 0 && (idxEq2 < idxEq || idxEq < 0)) idxEq = idxEq2;
			    if (idxP2 > idxP || idxP < 0) idxP = idxP2; 	
			}																
			
			if (idxEq > 0 && idxP > 0 && idxEq + 1 < idxP) return result.substring(idxEq + 1, idxP);
			else return null;
	  }

	  
	  /**
	   * Copies as many addresses as the current static stack depth nActAdd from this element into
	   * na and returns that count; na must be at least that long.
	   */
	  int  copyAddress(String[] na){		
		for (int i=0; i < nActAdd; i++) na[i] = add[i];
		return nActAdd;
	 }
  
}
