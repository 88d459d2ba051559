/*
 * Turns a diagram file in one of two XML formats (XmlDiagElement.XCOS_1_0 or the alternative block
 * format) into per-unit control applications, CSV name lists and PHP visualization pages.
 * translateControlApplication is the entry point. adaptXmlDiagram first streams the source into an
 * adapted copy and, when it changed anything, repoints srcf to it; XmlDiagElement, given the capp
 * array, then fills it, and translate wires function inputs to outputs through
 * implementConnections while collecting packed error codes. Each code packs message, unit,
 * function and parameter into one int, which getTranslationMessage decodes into text and
 * getTranslationResultData serializes into a caller-supplied byte buffer together with unit,
 * function, variable and UDP-link data. save_modified_diagram is a separate pass that writes a
 * copy of the diagram with each control function's index placed in its mask and context.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/** Translator of XCOS (Scilab) and PC/MATLAB XML diagrams into control
 *  applications of the control units.
 */
public class UserCommandTranslator2 extends DefaultHandler{

	/** Max. number of DCUs in the project supported by Scilab translator. */
	public static int maxNdcu(){return 64;}
	/**Format of translation return values (errors, warnings):
	 * 							     msg = err & 0xff
	 * 							     dcu = (err >> 8) & 0x3f
	 * 							     fcn = (err >> 14) & 0x3ff
	 * 							     par = (err >> 24) & 0xff
	 * */

	private int ttype;
	/**
	 * Source diagram. adaptXmlDiagram replaces it with the adapted '_auxfin' copy when it changed
	 * anything, so later parsing, buildCappWeb and getDiagramFile read that copy.
	 */
	private File srcf;     //XMLcontrol applications file (input diagram)
	/**
	 * Destination folder for the .capp files and the Modifs subfolder; the CSV and PHP files also
	 * go here when visualizationPath is empty.
	 */
	private File dstf;	 //destination folder (output to particular DCUs)
	/**
	 * Parsed diagram root created in translateControlApplication; translate calls its header
	 * check, init read and superblock searches in that order.
	 */
	XmlDiagElement eRoot; //one typical object contains whole XML decomposition
	/**
	 * Takes precedence over dstf for the CSV and PHP outputs whenever it is not empty;
	 * buildCappWeb also looks for a 'process' subfolder under it.
	 */
	String visualizationPath; /*Path to the web visualization files (if the project
	is visualized), or empty string if a debug compilation (registers instread web
	variables.*/
	private String TranslationDate;
	
	/**
	 * Sized by maxNdcu() in the constructor for translation types 1 and 2 and filled through
	 * eRoot; only indexes below nCapp are current.
	 */
	DcuControlApp capp[]; //translated control applications...
	/**
	 * Set from eRoot.search_SuperBlocks() in translate, and bounds the loops over capp.
	 */
	int nCapp;     //...total number of translated DCUs
	
	//For displaying work activity on screen:
	long lastDispTim;
	/**
	 * Guards buildCappWeb's diagram scan so block coordinates are read once per instance;
	 * getTranslationMessage checks it before reporting positions.
	 */
	boolean cappCoordinatesReady = false;
	
	/**
	 * Number of leading non-empty gotos entries found by the last translate call; it is printed
	 * when translateControlApplication catches an exception.
	 */
	int errval = 0;
	/**
	 * Name fragments that mark control function and control unit superblocks in the diagram; the
	 * ifsblock calls in buildCappWeb pass the same text as literals.
	 */
	public static String CFUN_MARK="cfn::";
	public static String DCU_MARK="dcu::";

	/**
	 * Static, so shared by all translator instances; the constructor resets it together with the
	 * gotos table.
	 */
	static int ngoto;
	/**
	 * Static table of GOTO signal names with maxControlFcn() slots; translate treats the first
	 * empty entry as the end of the list and reports repeated names with code 25.
	 */
	static String[] gotos;
	
	/** Definition of constructor.
	* @param translationType - translation type 1 or 2, other values leave
	* the translator without translation type.
	* */
    public UserCommandTranslator2(int translationType)
    {
    	// Creating a translator clears the shared GOTO table, filling every slot with an empty
    	// string so the end-of-list test in translate works.
    	ngoto = 0;
    	gotos = new String[DcuControlApp.maxControlFcn()];
    	for(int i=0;i<DcuControlApp.maxControlFcn();i++)gotos[i] = "";
    	// Types other than 1 and 2 leave ttype at 0 and capp unallocated;
    	// translateControlApplication then returns code 1 before touching capp.
    	if(translationType<1||
    	   translationType>2){
    		ttype = 0;
    	}else{
    		ttype = translationType;
    		// Fixed capacity of maxNdcu() (64) units; the array is allocated here only, so later
    		// translations by the same instance reuse it while nCapp tells how many entries are
    		// current.
    		capp = new DcuControlApp[maxNdcu()];
    		nCapp = 0;
    		lastDispTim = 0;
    		cappCoordinatesReady = false;
    	}
    }//UserCommandTranslator(int translationType);
    


	/**Returns diagram type.
	 * @return - translation type set in constructor (0 if none).
	 * */
	public int getFormat(){return ttype;}
	
	/**
	 * Returns the diagram currently in use, which after translateControlApplication may be the
	 * adapted '_auxfin' copy rather than the file passed in.
	 */
	public File  getDiagramFile(){return srcf;}
	


	
	/**
	 * This method performs the translation of desktop diagram of application into
	 * customer outputs.
	 * @param cappFileName - source control application desktop file.
	 * @param destFilePath - destination path to the translated application files.
	 * @param saveRes - if set to true destination files are created, otherwise
	 * only analysis is performed (not created).
	 * @param visPath - path to the web visualization files (if the project is
	 * visualized), or empty string if a debug compilation (registers instread web
	 * variables).
	 * @return - null if translation successful, otherwise array of error codes
	 * (encoded as described in getTranslationMessage).
	 * */
    public int[] translateControlApplication(String cappFileName,
    		String destFilePath,boolean saveRes,String visPath){
    	int errVec[] = new int[1024];
    	int nErr = 0;
    	//path to the visualization web files
    	visualizationPath = visPath;
    	int err = 100;
    	// Each early check returns a one-element array whose low byte is the message number for
    	// getTranslationMessage; for example code 5 means the source is missing or not a regular
    	// file.
    	if(ttype<=0){
    		int errors[] = new int[1];
    		errors[0] = 1;
    		return errors;
    	}
    	srcf = new File(cappFileName);
    	if((!srcf.isFile())||(!srcf.exists())){
    		int errors[] = new int[1];
    		errors[0] = 5;
    		return errors;
    	}
    	dstf = new File(destFilePath);
    	if(dstf==null){
    		int errors[] = new int[1];
    		errors[0] = 23;
    		return errors;
    	}
    	{
        	// adaptXmlDiagram has to run before XmlDiagElement is built, because it may repoint
        	// srcf to the adapted copy; any failure inside it is reported as code 24.
        	String errmess = adaptXmlDiagram();
        	if(errmess!=null){
        		int errors[] = new int[1];
        		errors[0] = 24; //parsing error
        		return errors;
        	}
    	}
    	try{
 	     	long tt1 = System.currentTimeMillis();
    		Date d = new Date();
    		// The date text is handed to every unit in translate and reported again by
    		// getTranslationResultData.
    		TranslationDate = d.toString();
			// XmlDiagElement receives the capp array and fills it while translate drives the
			// superblock search.
			eRoot = new XmlDiagElement( ttype ,srcf, capp );
			System.out.print("\nAnalyzing diagram");
    		// A non-null result holds errors or warnings and nothing is saved. On success the
    		// visualization pages are written first through buildCappWeb(true), which also reads
    		// the block coordinates.
    		int errTranslate[] = translate();
    		long tt2 = System.currentTimeMillis();
    		if( errTranslate != null){ //Warnings or errors...
    			//if error give up trying to save
    			return errTranslate;
    		}else{
    			//build array of DcuControlApp positions on screen for error messages
    			buildCappWeb(true);//fill also web page data
    			//check that all DCUs have different IDs (at least) 
    			boolean sameID = false;
    			// Compares the low 16 bits of every pair of unit IDs; one clash switches the file
    			// numbering below from the configured IDs to positions 1..nCapp. Example: two
    			// units both with ID 7 are saved as _dcu1 and _dcu2.
    			for(int i=0;i<nCapp;i++){
        			for(int j=0;j<nCapp;j++){
        				if(i!=j){
                			int ID1 = (int)capp[i].UnitID_Encoding&0xffff;
                			int ID2 = (int)capp[j].UnitID_Encoding&0xffff;
                			if(ID1==ID2){
                				sameID = true;
                			}
        				}
        			}
    			}
    			long tt3 = System.currentTimeMillis();
				String srcFname = srcf.getName();
				// The output base name is the source name up to its last dot; since srcf may
				// already be the adapted copy, 'plant.xcos' adapted to 'plant_auxfin.xcos' gives
				// the base 'plant_auxfin'.
				int idot = srcFname.lastIndexOf(".");
				String fName = srcFname.substring(0,idot);
				for(int idcu=0;idcu<nCapp;idcu++){
					int unitID = idcu+1;
					if(sameID==false){
						//keep original ID numbers
						unitID = (int)capp[idcu].UnitID_Encoding&0xffff;
					}
					// Example: base 'plant' and unit ID 12 give 'plant_dcu12.capp'. The file
					// reference is stored on the unit even when saveRes is false, because
					// getTranslationResultData reports its name.
					String cappFname = fName+"_dcu"+String.valueOf(unitID)+".capp";
					File sf = new File(dstf,cappFname);
					capp[idcu].translatedApp = sf;
					if(saveRes){
			    		// The Modifs subfolder is created if needed and emptied before each unit
			    		// is saved, so after a successful loop it holds the modified file of the
			    		// last unit.
			    		String pathModif = dstf.getPath()+System.getProperty("file.separator")+"Modifs";
			    		File  modifFolder = new File( pathModif );
			    		modifFolder.mkdirs();
			    		File[] files = modifFolder.listFiles();
			    		if(files!=null){
			    		    for(File f: files) {
			    		        f.delete();
			    		    }
			    		}
						File sfmodif = new File(modifFolder,cappFname);
						//save the new control application into destination file
						err = capp [ idcu ].saveControlApplication( sf, sfmodif );
						if(err>0){
							int errors[] = new int[1];
			        		errors[0] = 16 | (idcu<<8);
			        		return errors;
						}else{
							//check memory usage:
							UserCommand uc1 = new UserCommand();
							// Two independent size checks: checkControlAppMemory on the saved copy
							// and checkRAMMemorySize with a 65536 limit. Each positive result
							// supplies a function count that is reported in the fcn field of code
							// 31.
							int ee=uc1.checkControlAppMemory( sfmodif );
	        				int lastfun = capp[idcu].checkRAMMemorySize(65536);
							// When both checks fail, the smaller function count is reported.
							// Example: nCfun 300, lastfun 250 and unit index 2 give 0x1f | 2<<8 |
							// 250<<14 = 0x3E821F.
							if(ee>0&&lastfun>0){
								int nf = uc1.nCfun;
								if(nf>lastfun)nf=lastfun;
								int errors[] = new int[1];
								errors[0] = 0x1f | idcu<<8 | nf<<14;
								return errors;
							}else if(ee>0){
	    						int nf = uc1.nCfun;
	    						int errors[] = new int[1];
								errors[0] = 0x1f | (idcu<<8) | nf<<14;
								return errors;
							}else if(lastfun>0){
								int errors[] = new int[1];
								errors[0] = 0x1f | idcu<<8 | lastfun<<14;
								return errors;
							}
						}
					}
					//web visualization files
					try{
						// One-element arrays act as output parameters: getDataForHistRecDBUpdate
						// fills the name and id arrays and sets the counts in Nfun[0] and Nvar[0].
						int[] Nvar = new int[1];
						int[] Nfun = new int[1];
						String cvarnames[] = new String[DcuControlApp.maxControlVar()];
						String cvarnotes[] = new String[DcuControlApp.maxControlVar()];
						int cvarids[] = new int[DcuControlApp.maxControlVar()];
						String cfunnames[] = new String[DcuControlApp.maxControlFcn()];
						String cfunnotes[] = new String[DcuControlApp.maxControlFcn()];
						int cfunids[] = new int[DcuControlApp.maxControlFcn()];
						Nvar[0] = 0;
						Nfun[0] = 0;
						String rmess[] = new String[1];
						// The unit's IP text is resolved by InetAddress.getByName, which may
						// involve a name lookup; a failure jumps to the catch below and returns
						// code 40.
						InetAddress ia = InetAddress.getByName( capp[idcu].UnitIP );
						// Reads back the translated file sf to obtain the ids and names of its
						// control functions and variables; the remaining arguments are fixed for
						// this call.
						err = UserCommandCenter.getDataForHistRecDBUpdate(sf,unitID,ia,new byte[1],1033,8L,"root",
								false, cvarnames,cfunnames,cvarnotes,cfunnotes,cvarids,cfunids,
								Nfun,Nvar,rmess,null);
						// Each CSV line is 'id<TAB>name' in UTF-8, one file per unit, numbered by
						// the same unitID as the .capp file.
						File cfunf = new File(visualizationPath.isEmpty()?dstf.getPath():visualizationPath,"cfuns_"+String.valueOf(unitID)+".csv");
						PrintWriter writer = new PrintWriter(cfunf, "UTF-8");
						for(int k = 0; k<Nfun[0]; k++){
							writer.println(String.valueOf(cfunids[k])+"\t"+cfunnames[k]);
						}
						writer.close();
						File cvarf = new File(visualizationPath.isEmpty()?dstf.getPath():visualizationPath,"cvars_"+String.valueOf(unitID)+".csv");
						PrintWriter writerc = new PrintWriter(cvarf, "UTF-8");
						for(int k = 0; k<Nvar[0]; k++){
							writerc.println(String.valueOf(cvarids[k])+"\t"+cvarnames[k]);
						}
						writerc.close();
					}catch(Exception eee){
						int errors[] = new int[1];
        				errors[0] = 40;
        				return errors;
					}
				}
				long tt4 = System.currentTimeMillis();
				long dt1 = tt2-tt1;
				long dt2 = tt3-tt2;
				long dt3 = tt4-tt3;
    		}
    	}catch ( Exception e ){
    		int errors[] = new int[1];
    		errors[0] = 2;
    		e.printStackTrace();
    		System.out.println("Errval:"+errval+" size:"+gotos.length);
    		return errors;
    	}
    	return null;
    }//public int[] translateControlApplication(String cappFileName,...);

    
    
    
	/**Return the diagram translation message.
	 * @param err - the error code.
	 * @return the string, message.
	 * */
	public String getTranslationMessage(int err){
		int i;
		String mess = "";
		// Decodes the packed code: bits 0-7 message, 8-13 unit index, 14-23 function index, 24-31
		// parameter. Example: 0x4B021F gives message 31, unit 2, function 300, parameter 0.
		int errType = err & 0xff;
		int errDcu = (err>>8) & 0x3f;
		int errFcn = (err>>14) & 0x3ff;
		int errPar = (err>>24) & 0xff;
		// Several cases index capp with the decoded unit and function fields, so a code must come
		// from the current translation by this same instance.
		switch(errType){
		case 0:
			mess = "Translation successful. Number of translated control units: "+String.valueOf(nCapp);
			// With two or more units, duplicate IDs, IPs, or history-server IP and TCP port pairs
			// are appended as errors even though the translation itself succeeded.
			if(nCapp>1){
    			//check that all DCUs have different IDs and IPs (at least) 
    			boolean sameID = false;
    			boolean sameIP = false;
    			boolean sameTCP = false;
    			for(i=0;i<nCapp;i++){
        			for(int j=0;j<nCapp;j++){
        				if(i!=j){
                			int ID1 = (int)capp[i].UnitID_Encoding&0xffff;
                			int ID2 = (int)capp[j].UnitID_Encoding&0xffff;
                			if(ID1==ID2){
                				sameID = true;
                			}
                			if(capp[i].UnitIP.equalsIgnoreCase(capp[j].UnitIP)){
                				sameIP = true;
                			}
                			// Two units clash here only when both the history recording server IP
                			// (compared case-insensitively) and its TCP port match.
                			if(capp[i].HistRecIP.equalsIgnoreCase(capp[j].HistRecIP)&&
                			   (capp[i].HistRecTcpPort==capp[j].HistRecTcpPort)){
                				sameTCP = true;
                			}
        				}
        			}
    			}
    			if(sameID||sameIP||sameTCP){
    				mess+="ERROR DCU DEFINITION: ";
    			}
    			if(sameID){
    				mess+=" Some units has the same ID number! ";
    			}
    			if(sameIP){
    				mess+=" Some units has the same IP address! ";
    			}
    			if(sameTCP){
    				mess+="  Some units with the same history recording server IP has the same listening TCP port! ";
    			}
			}
			//WARNINGS
			//Check unconnected outputs
			boolean ncoyes1 = false;
			// Per-unit warning text for unconnected outputs; the ncoyes flags select which entries
			// are appended.
			String nco[] = new String[nCapp];
			boolean ncoyes[] = new boolean[nCapp];
			for(i=0;i<nCapp;i++){
				ncoyes[i] = false;
				// The listed numbers are the unit's control variable indexes from cvarnconn, e.g.
				// ' - Unit no.5 has 2 unconnected output(s). It is variable no.: 3, 8, '.
				if(capp[i].nnconn>0){
					ncoyes1 = true;
					ncoyes[i] = true;
					nco[i] = " - Unit no."+String.valueOf(capp[i].UnitID_Encoding&0xffffL)+" has "+String.valueOf(capp[i].nnconn)+ 
							" unconnected output(s). It is variable no.: ";
					for(int j=0;j<capp[i].nnconn;j++){
						nco[i]+=String.valueOf(capp[i].cvarnconn[j])+", ";
					}
				}
			}
			if(ncoyes1){
				mess+=" WARNING: ";
				for(int i1=0;i1<nCapp;i1++){
					if(ncoyes[i1])mess+=nco[i1];
				}
			}
			break;
		case 1:
			mess = "Error: No translation type set";
			break;
		case 2:
			mess = "Error: Saving translated control application into file.";
			break;
		case 3:
			mess = "Error: Parsing xml file failed - SAXException.";
			break;
		case 4:
			mess = "Error: Parsing xml file failed - IOException.";
			break;
		case 5:
			mess = "Error: Source file does not exist or wrong.";
			break;
		case 6:
			mess = "Error: The source file does not contain diagram object.";
			break;
		case 7:
			mess = "Error: The XcosDiagram object does not contain mxGraphModel object.";
			break;
		case 8:
			mess = "Error: The XcosDiagram object contains more than one mxGraphModel object.";
			break;
		case 9:
			mess = "Error: No control unit object ("+DCU_MARK+") found.";
			break;
		case 10:
			{
				String cP[] = new String[255];
				byte[] cF = new byte[255];
				// defineControlFunctionParamNames fills the name array indexed by parameter
				// number, which is read here with the parameter field errPar.
				DcuControlFcn.defineControlFunctionParamNames( cP, cF );
				// Positions come from buildCappWeb's diagram scan; calling it with false reads the
				// coordinates without writing pages, and cappCoordinatesReady keeps it from
				// scanning twice.
				if(!cappCoordinatesReady)buildCappWeb(false);
				String dcuTitle = capp[errDcu].superBlock2.ename;
				String fcnTitle = capp[errDcu].cFcn[errFcn].superBlock2.ename;
				String x = String.valueOf(capp[errDcu].cFcn[errFcn].cappSblocks_x);
				String y = String.valueOf(capp[errDcu].cFcn[errFcn].cappSblocks_y);
				mess = "Error: For control unit '"+dcuTitle+"' in control function '"
						+fcnTitle+"'(position x,y:"+x+","+y+") the parameter '"+cP[errPar]+
						"' is invalid or missing.";
				break;
			}
		case 11:
			{
				if(!cappCoordinatesReady)buildCappWeb(false);
				String dcuTitle = capp[errDcu].superBlock2.ename;
				String fcnTitle = capp[errDcu].cFcn[errFcn].superBlock2.ename;
				String x = String.valueOf(capp[errDcu].cFcn[errFcn].cappSblocks_x);
				String y = String.valueOf(capp[errDcu].cFcn[errFcn].cappSblocks_y);
				mess = "Error: For control unit '"+dcuTitle+"' in control function '"
						+fcnTitle+"'(position x,y:"+x+","+y+") the input no. "+String.valueOf(errPar)+
						" is not connected to a control function output.";
				break;
			}
		case 12:
			{
				if(!cappCoordinatesReady)buildCappWeb(false);
				String dcuTitle = capp[errDcu].superBlock2.ename;
				String fcnTitle = capp[errDcu].cFcn[errFcn].superBlock2.ename;
				String x = String.valueOf(capp[errDcu].cFcn[errFcn].cappSblocks_x);
				String y = String.valueOf(capp[errDcu].cFcn[errFcn].cappSblocks_y);
				mess = "Error: For control unit '"+dcuTitle+"' in control function '"
						+fcnTitle+"'(position x,y:"+x+","+y+"), it was impossible to set "+
						"control function index variable cFunId.";
				break;
			}
		case 13:
			mess = "Error: Saving modified source file - TransformerConfigurationException.";
			break;
		case 14:
			mess = "Error: Saving modified source file - TransformerException.";
			break;
		case 15:
			mess = "Error: Saving modified source file - FileNotFoundException.";
			break;
		case 16:
			mess = "Error: Saving control application no. "+String.valueOf(errDcu+1);
			break;
		case 17:
			{//control function parameter modif.
				if(!cappCoordinatesReady)buildCappWeb(false);
				String dcuTitle = capp[errDcu].superBlock2.ename;
				String sfcn = "";
				// Parameter values below 6 describe unit-wide problems, so no function name or
				// position is looked up for them.
				String fcnname = (errPar<6) ? "" : capp[errDcu].cFcn[errFcn].CFunDescription_name;
				String x = (errPar<6) ? "" : String.valueOf(capp[errDcu].cFcn[errFcn].cappSblocks_x);
				String y = (errPar<6) ? "" : String.valueOf(capp[errDcu].cFcn[errFcn].cappSblocks_y);
				// Values from 8 up name a function input: errPar 8 is the 1st input, 9 the 2nd, 11
				// the 4th.
				if(errPar>=8){
					int iin=errPar-7;
					String iins="";
					if(iin==1)iins="1st";
					else if(iin==2)iins="2nd";
					else if(iin==3)iins="3rd";
					else iins=String.valueOf(iin)+"th";
					sfcn = "control function '"
							+fcnname+"'(position x,y:"+x+","+y+") has "+iins+
							" input connected with unsupported format control variables.";
				}else{
					// Values 0-7 select the detail. For 1-3 the fcn field carries the I/O channel
					// number and for 4 the module number rather than a function index; a value
					// with no case leaves the detail empty.
					switch(errPar){
					case 0:
						sfcn = "some control function is connected to algebraic loop "+
								"(output connected to input). Use 'ALDELAY' text in the "+
								"name of the block to cut the loop and avoid this message or "+
								"remove 'SIGNAL_ALGEBRAIC_LOOP' from function names. "+
								DcuControlApp.messString;
						break;
					case 1:
						sfcn = "physical analog input no."+String.valueOf(errFcn)+" is defined more then once.";
						break;
					case 2:
						sfcn = "physical analog output no."+String.valueOf(errFcn)+" is defined more then once.";
						break;
					case 3:
						sfcn = "physical digital input/output no."+String.valueOf(errFcn)+
								" is defined more then once.";
						break;
					case 4:
						sfcn = "modul of physical digital inputs/outputs no."+String.valueOf(errFcn)+
								" has defined both inputs and outputs.";
						break;
					case 7:
						sfcn = "control function '"+	fcnname+"'(position x,y:"+x+","+y+
								") is Modbus master I/O but unit is set to Modbus slave mode.";
						break;
					case 6:
						sfcn = "control function '"+	fcnname+"'(position x,y:"+x+","+y+
								") is Modbus slave I/O but unit is set to Modbus master mode.";
						break;
					}
				}
				mess = "Error: For control unit '"+dcuTitle+"' "+
						sfcn;
			}
			break;
		case 18:
			{//control unit general parameter modif.
				String dcuTitle = capp[errDcu].superBlock2.ename;
				String[] prm = new String[256];
				byte[] frm = new byte[256];
				// The parameter field indexes the general parameter names filled by
				// defineDcuGeneralParamNames.
				DcuControlApp.defineDcuGeneralParamNames( prm, frm );
				mess = "Error: For control unit '"+dcuTitle+"' the control unit general parameter '"+
						prm[errPar]+"' is not properly defined.";
			}
			break;
		case 19:
			{
				String dcuTitle = capp[errDcu].superBlock2.ename;
				mess = "Error: For control unit '"+dcuTitle+"' 'SuperBlockDiagram' "+
						"or 'mxGraphModel' sub-elements are missing in the "+
						"superblock of control unit .";
			}
			break;
		case 20:
			{
				String dcuTitle = capp[errDcu].superBlock2.ename;
				mess = "Error: For control unit '"+dcuTitle+"' a user with highest "+
						"security level (control design engineer) missing.";
			}
			break;
		case 21:
			{
				String dcuTitle = capp[errDcu].superBlock2.ename;
				mess = "Error: For control unit '"+dcuTitle+"' no sampling time defined.";
			}
			break;
		case 22:
			{
				if(!cappCoordinatesReady)buildCappWeb(false);
				String dcuTitle = capp[errDcu].superBlock2.ename;
				String fcnTitle = capp[errDcu].cFcn[errFcn].superBlock2.ename;
				String x = String.valueOf(capp[errDcu].cFcn[errFcn].cappSblocks_x);
				String y = String.valueOf(capp[errDcu].cFcn[errFcn].cappSblocks_y);
				mess = "Error: For control unit '"+dcuTitle+"' impossible to read parameters "+
						"of control function '"+fcnTitle+"'(position x,y:"+x+","+y+").";
			}
			break;
		case 23:
			mess = "Error: Destination path does not exist or wrong.";
			break;
		case 24:
			mess = "Error: Parsing diagram xml file failed.";
			break;
		case 25:
			// Code 25 packs the GOTO table index in all bits above the message byte, so it is read
			// as err>>8 rather than through the 6-bit unit field; translate produces it as 0x19 |
			// (index<<8).
			int inx = err>>8;
			mess = "Error: Multiple occurence of GOTO signal reference called '"+gotos[inx]+"'!";
			break;
		case 30:
			{
				String dcuTitle = capp[errDcu].superBlock2.ename;
				String fcnTitle = capp[errDcu].cFcn[errFcn].superBlock2.ename;
				mess = "Error: For control unit '"+dcuTitle+"' control function '"+
						fcnTitle+"'. Unable to read ";
				if(errPar==1)		mess+="x,y position (height, width parameters) of the function from its mask.";
				else if(errPar==2)  mess+="number of parameters (column, line parameters) of the function from its mask.";
				else if(errPar==3)  mess+="index of a parameters of the function from its mask.";
			}
			break;
		case 31:
			// The fcn field here carries the estimated function count set by
			// translateControlApplication's memory checks, not a function index.
			mess = "Error memory out of bounds, control application for DCU "+
			(capp[errDcu].UnitID_Encoding&0xffffL)+" has over 128kB! Estimated max. number of control functions is "+errFcn;
			break;
		case 40:
			mess = "Error creating visualization files for control variables and control functions (actual_project/Visualization/cvars_1.php, cfuns_1.php...)";
			break;
		case 41:
			mess = "Error translating diagram - too many errors encountered.";
			break;
		}//switch(errType)
		return mess;
	}//public String getTranslationMessage(int err)


	/** This method analyzes the diagram, creates the control applications and
	 * implements connections of their control functions.
	 * @return - possible error codes, NULL if translation successful.
	 * */
	private int[] translate(){
		// A one-element array carries intermediate results; error lists are built as fresh arrays
		// copied from XmlDiagElement's static translateErrors.
		int err[] = new int[1];
		// Code 6 is returned alone when the diagram header check fails.
		if(eRoot.checkDiagHeader()!=0){//cannot find SuperBlockDiagram object
   			err = new int[1];
			err[0] = 6;
			return err;
		}
		String dcuGenNote = "Project File: ";
		dcuGenNote = dcuGenNote.concat(srcf.getPath());
		String prjVal[] = new String[16];
		byte prjForm[] = new byte[16];
		// Project-wide parameters are named first, then read from the diagram by getDiagInit, and
		// later copied into every unit through setPrjGeneralParam.
		int nPrjPar = DcuControlApp.definePrjGeneralParamNames( prjVal, prjForm );
		eRoot.getDiagInit( prjVal, prjForm, nPrjPar );
		// search_SuperBlocks creates the unit and function structures in capp and returns the unit
		// count; when none are found, the errors recorded so far are returned followed by code 9.
		nCapp = eRoot.search_SuperBlocks();
		if(nCapp<=0){
			err = new int[1+XmlDiagElement.nTranslateErrors];
			for(int it=0;it<XmlDiagElement.nTranslateErrors;it++){
				err[it] = XmlDiagElement.translateErrors[it];
			}
			err[XmlDiagElement.nTranslateErrors] = 9;
			return err;			
		}
		//Insert maximum number of translation errors handling:
		if(XmlDiagElement.nTranslateErrors>=XmlDiagElement.MAX_ERRORS){
			err = new int[1+XmlDiagElement.nTranslateErrors];
			for(int it=0;it<XmlDiagElement.nTranslateErrors;it++){
				err[it] = XmlDiagElement.translateErrors[it];
			}
			err[XmlDiagElement.nTranslateErrors] = 41; //max. number of translation errors reached
			return err;			
		}
		int i,j;
		// Each unit gets the translation date, the project parameters and its superblock name as
		// description, with an empty string in place of a null name.
		for(i=0;i<nCapp;i++){
			capp[i].TranslationDate = TranslationDate;
			err[0] = capp[i].setPrjGeneralParam( srcf, prjVal, prjForm, nPrjPar );
			capp[i].addNote( " Description: " );
			capp[i].CAppDescription_name = capp[i].superBlock2.ename;
			if(capp[i].CAppDescription_name==null){
				capp[i].CAppDescription_name = "";
			}
		}
		//DCU, control function superblocks and links prepared to datastructure, 
		//add connections
		try{
			// Links between superblocks are resolved here; an exception from this search is
			// swallowed and input wiring below proceeds with whatever connections were recorded.
			eRoot.search_SuperBlockConnections();
		}catch(Exception e){}	
		for(i=0;i<nCapp;i++){
			// Output variable indexes must be assigned before implementConnections copies them
			// into the inputs of connected functions.
			capp[i].setOutputCvarIndexes();
			for(j=0;j<capp[i].nCfcn;j++){
				//for each function set connected cFunId
				err[0] = implementConnections( capp[i], j );
				if(err[0]>0){
					XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors] = 0xb |
							(i<<8)|(j<<14)| (err[0]<<24);
					XmlDiagElement.nTranslateErrors++;
				}
				if(XmlDiagElement.nTranslateErrors>=XmlDiagElement.MAX_ERRORS){
					err = new int[1+XmlDiagElement.nTranslateErrors];
					for(int it=0;it<XmlDiagElement.nTranslateErrors;it++){
						err[it] = XmlDiagElement.translateErrors[it];
					}
					err[XmlDiagElement.nTranslateErrors] = 41; //max. number of translation errors reached
					return err;			
				}			
			}
			{
				// controlApplicationFinishing uses its own packing, parameter in the low byte and
				// a detail number in bits 8-17; both are repacked into a code 17 entry together
				// with the unit index.
				err[0] = capp[i].controlApplicationFinishing(i);
				if(err[0]>0){
					int eMess = (err[0]>>8)&0x3ff;
					int errPar = err[0] & 0xff;
					XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors] = 0x11 | (i<<8)|(eMess<<14)| (errPar<<24);
					XmlDiagElement.nTranslateErrors++;
				}
				if(XmlDiagElement.nTranslateErrors>=XmlDiagElement.MAX_ERRORS){
					err = new int[1+XmlDiagElement.nTranslateErrors];
					for(int it=0;it<XmlDiagElement.nTranslateErrors;it++){
						err[it] = XmlDiagElement.translateErrors[it];
					}
					err[XmlDiagElement.nTranslateErrors] = 41; //max. number of translation errors reached
					return err;			
				}			

			}
		}
		//check multiple GOTO signal references
		int cc,i1,j1;
		// Counts leading non-empty GOTO names; the first empty slot ends the list, so names stored
		// after a gap are not compared.
		cc = 0;
		errval = 0;
		if(gotos!=null){
			for(i1 = 0;i1<DcuControlApp.maxControlFcn();i1++){
				if(gotos[i1].isEmpty())break;
				cc++;
				errval++;
			}
		}
		// Each equal pair adds code 25 for the earlier index, so a name stored at indexes 0, 1 and
		// 2 yields three entries: index 0 twice and index 1 once.
		for(i1=0;i1<cc;i1++){
			for(j1=i1+1;j1<cc;j1++){
				if(gotos[i1].equals(gotos[j1])){
					XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors++] = 
							0x19 | (i1<<8);
				}
				if(XmlDiagElement.nTranslateErrors>=XmlDiagElement.MAX_ERRORS){
					err = new int[1+XmlDiagElement.nTranslateErrors];
					for(int it=0;it<XmlDiagElement.nTranslateErrors;it++){
						err[it] = XmlDiagElement.translateErrors[it];
					}
					err[XmlDiagElement.nTranslateErrors] = 41; //max. number of translation errors reached
					return err;			
				}
			}
		}
		// Any recorded code, warning or error, makes the result non-null, and
		// translateControlApplication then skips saving.
		if(XmlDiagElement.nTranslateErrors==0)return null;
		err = new int[XmlDiagElement.nTranslateErrors];
		for(int it=0;it<XmlDiagElement.nTranslateErrors;it++){
			err[it] = XmlDiagElement.translateErrors[it];
		}
		return err;			
	}



	
    /**This method returns attribute value
	 * @param ctxAttrVal <b> - attribute string from diagram </b>
     * @param form <b> - value format</b>. Possible values are:
     * <ul>
     * <li> 1 = value between '=' and ';' (spaces trimmed); 
     * <li> other = value between quotes.
     * </ul>
     * @return the value or null if not found.
	*/
    public static String readOnlyValue(String ctxAttrVal,int form){
    	// Form 1 example: in 'a = 5 ;' the '=' is at 2 and ';' at 6; the space scans move the
    	// bounds to 3 and 5, giving '5'. Other forms take the text between the first and last
    	// quote, so x='abc' gives abc.
    	int idxP=0;
    	String result;
    	int idxEq;
    	// Tabs become spaces only in the copy used for the scans; both scans need a '=' and a ';'
    	// in the text, since charAt is called on the positions they return.
    	if(form==1){
    		idxEq = ctxAttrVal.indexOf("=");
    		idxP = ctxAttrVal.indexOf(";");
    		result = ctxAttrVal.replace('\t', ' ');
    		//space in the insert - force idx forward:
    		idxEq++;
    		while(result.charAt(idxEq)==' ')idxEq++;
    		idxEq--; //return to character > ' '
    		//space in the insert match idx backward:
    		idxP--;
    		while(result.charAt(idxP)==' ')idxP--;
    		idxP++; //return to character > ' '
    	}else{
    		result = ctxAttrVal;
    		// The earliest quote of either kind opens the value and the latest of either kind
    		// closes it, so single and double quotes may be mixed.
    		idxEq = ctxAttrVal.indexOf("\"");
    		int idxEq2 = ctxAttrVal.indexOf("'");
    		idxP = ctxAttrVal.lastIndexOf("\"");
    		int idxP2 = ctxAttrVal.lastIndexOf("'");
    		if(idxEq2>=0&&(idxEq2<idxEq||idxEq<0))idxEq = idxEq2;
    		if(idxP2>idxP||idxP<0)idxP = idxP2;
    	}
    	//WARNING: Multiple commands inserts are not implemented   
    	if(idxEq>0&&idxP>0&&(idxEq+1)<idxP){
    		return result.substring(idxEq+1,idxP);
    	}
    	return null;
	}//public String readOnlyValue(String ctxAttrVal,int form);

    
    /** This function implements connections of one control application: 
     * <ul>   
     * <li> input cvar indexes for control functions.
     * </ul>
     * at binary level.
     * @param dcu - one DcuControlApp object.
     * @param ifn - index of control function.
     * @return 0 = ok, 1...n = error input index + 1 as input index.
     * */
    private int implementConnections(DcuControlApp dcu,int ifn){
    	int i = 0;
    	int funidx=0;
    	int inidx=0;
    	int outidx=0;
    	try{
    		// The function's own superblock id is the last entry of its address path; connection
    		// ends from other functions are matched against it.
    		String cfn_id = dcu.cFcn[ifn].superBlock2.add[dcu.cFcn[ifn].superBlock2.add.length-1];
    	
    		// For input i (0-based) the search covers every output of every function in the unit,
    		// looking for a useful connection end whose port order actOrder equals i+1.
    		for(i=0;i<dcu.cFcn[ifn].getNinputs();i++){
    			inidx = i;
    			boolean flagInSet = false;
    			for(int ifun=0;ifun<dcu.nCfcn;ifun++){
    				funidx = ifun;
    				for(int iout=0;iout<dcu.cFcn[ifun].getNoutputs();iout++){
    					outidx=iout;
    					// Each output's connection list ends at its first null entry; there is no
    					// other bound on ic.
    					for(int ic=0;;ic++){
    						if(dcu.cFcn[ifun].ConnectedCfn[iout][ic]==null){
    							break;
    						}
    						if(dcu.cFcn[ifun].ConnectedCfn[iout][ic].usefulEnd){
    							String fin_id = dcu.cFcn[ifun].ConnectedCfn[iout][ic].getSblockId();
   								int fin_order = dcu.cFcn[ifun].ConnectedCfn[iout][ic].actOrder;
   								if(fin_order>1){
   									fin_order++;
   									fin_order--;
   								}
    							// When several outputs feed the same input, the last match in scan
    							// order wins, because the loops keep going after a hit.
    							if(fin_id.equals(cfn_id)&&fin_order==(i+1)){
    								flagInSet = true;
    								dcu.cFcn[ifn].Inputs[i] = dcu.cFcn[ifun].Outputs[iout];
    							}
    						}
    					}
    				}
    			}
    			// The first unconnected input stops the search and is returned 1-based, e.g. input
    			// index 0 returns 1.
    			if(flagInSet==false){
    				//No input is set for this number...
    				return i+1;
    			}
    		}
    	}catch(Exception e){
    		// On an exception the 1-based number of the input being processed is returned, the
    		// same form as an unconnected input.
    		funidx++;
    		inidx++;
    		outidx++;
    		return inidx;
    	}
    	return 0;
    }//private int implementConnections(DcuControlApp dcu,int ifn);


    /**This method writes a copy of the diagram with control function indexes
     * (cFunId) set into a new file with suffix "_trsl".
	 * @param cappFileName - the name of the source XML file.
	 * @return - null if successful, otherwise error message.
     * */
    public  String  save_modified_diagram(String cappFileName){

		//set variables for identification of represented blocks (see also DcuControlFcn.java)
		//Identifies DCU superblock an to extract DCU ID number:
    	XmlDiagElementValueAdd dcuId;
    	String[] sbdcu_s;
    	// The unit superblock is recognised by a path of tag, attribute and DCU_MARK: in XCOS_1_0
    	// a SuperBlock whose value holds the mark yields its id, otherwise a SubSystem Block
    	// yields its Name.
    	if(ttype==XmlDiagElement.XCOS_1_0){
    		dcuId = new XmlDiagElementValueAdd( 1, "id" );
    		sbdcu_s = new String[]{"SuperBlock","value",DCU_MARK};
    	}else{
    		//for PC/MATLAB variant the value in DCU block is in attribute Name
    		dcuId = new XmlDiagElementValueAdd( 1, "Name" );
			//set the path of SuperBlock label
			sbdcu_s =   new String[] {"Block", "BlockType", "SubSystem", "Name",DCU_MARK};
    	}
		//set the path of SuperBlock label id
		dcuId.setElement( 0, sbdcu_s );
    	String dcuIDs = null; //DCU superblocks ID number
    	int dcuPos = -1; //Dcu position in subelements
    	//Identifies CFN superblock an to extract CFN ID number:
    	XmlDiagElementValueAdd cfnId;
    	String[] sb_s;
    	// The function superblock is recognised the same way with CFUN_MARK; its id is later
    	// turned into a function index by getCfnId.
    	if(ttype==XmlDiagElement.XCOS_1_0){
    		cfnId = new XmlDiagElementValueAdd( 1, "id" );
    		sb_s = new String[]{"SuperBlock","value",CFUN_MARK};
    	}else{
    		//for PC/MATLAB variant the value in DCU block is in attribute Name
    		cfnId = new XmlDiagElementValueAdd( 1, "Name" );
			//set the path of SuperBlock label
			sb_s = new String[] {"Block", "BlockType", "SubSystem", "Name",CFUN_MARK};
    	}
		//set the path of SuperBlock label id
		cfnId.setElement( 0, sb_s );
    	String cfnIDs = null; //CFN superblocks ID number
    	int cfnPos = -1;
	    //block label value:
    	XmlDiagElementValueAdd maskId_height;
    	String mskh = null; //Mask parameters
    	// In XCOS_1_0 the mask array's height attribute locates the data line that holds the
    	// function index; in the other format the MaskValueString parameter is read directly.
    	if(ttype==XmlDiagElement.XCOS_1_0){
    		//Read data
    		maskId_height =
    			new XmlDiagElementValueAdd( 2, "height" );
    		//set the path to height parameter
    		String[] arr_s = new String[]{"Array","as","exprs"};
    		maskId_height.setElement( 0,arr_s );
   			String[] scs_s = new String[]{"ScilabString"};
    		//set the path to parameter vector Scilab internal representation
    		maskId_height.setElement( 1,scs_s );
    	}else{
    		//xcos xml variant creates Mask string in different manner...
        	String[] arr_s;
    		maskId_height = new XmlDiagElementValueAdd( 1, "Name" );
    		arr_s =   new String[] {"P","Name","MaskValueString"};
    		maskId_height.setElement( 0,arr_s );
    		String[] scs_s = new String[]{""};
    	}
    	String mskID=null; //CFN superblocks ID number
    	//prohibits second change of CFN id in mask:
    	boolean maskChrGot=false;
    	XmlDiagElementValueAdd maskId;
    	// maskId describes the element whose value gets rewritten; in XCOS_1_0 its path is
    	// completed once the height is known.
    	if(ttype==XmlDiagElement.XCOS_1_0){
    		//Overwrite data
    		maskId = new XmlDiagElementValueAdd( 1, "value" );
    	}else{
    		//xcos xml variant creates Mask string in different manner...
	    	String[] arr_s;
    		maskId = new XmlDiagElementValueAdd( 2, null );
   			maskId.setElement( 0, sb_s );
    		arr_s = new String[] {"P","Name","MaskValueString"};
    		maskId.setElement( 1,arr_s );
   		}
		//CFUN ratio:
    	XmlDiagElementValueAdd contextId;
    	String ctxId=null; //context overwrite parameters
    	//prohibits second change of CFN id in context:
    	boolean ctxChrGot=false;
    	// The context that holds 'cFunId' sits under SuperBlockDiagram and its context array in
    	// XCOS_1_0, and in the MaskInitialization parameter otherwise.
    	if(ttype==XmlDiagElement.XCOS_1_0){
    		//Read data
    		contextId = new XmlDiagElementValueAdd( 3, "value" );
    		String[] sbdiag = new String[]{"SuperBlockDiagram"};
    		contextId.setElement( 0, sbdiag );
    		String[] ctxarr = new String[]{"Array","as","context"};
    		contextId.setElement( 1, ctxarr );
    		String[] ctxadd = new String[]{"add","value","cFunId"};
    		contextId.setElement( 2, ctxadd );
    	}else{
    		String[] arr_s;
    		//for running variant take evaluated parameters as Parameters (block label id, value attribute)
    		contextId = new XmlDiagElementValueAdd( 1, "Name" );
    		//set the path to P
    		arr_s =   new String[] {"P","Name","MaskInitialization"};
    		//value attribute of P = Mask initialisation string
    		contextId.setElement( 0, arr_s );
    	}
		//name of the final diagram
       	int inxdot = cappFileName.lastIndexOf(".");
       	String srcfmodif_name="";
       	String srcfmodif_name_final="";
       	// Example: 'plant.xcos' gives 'plant_aux.xcos' as the intermediate file and
       	// 'plant_trsl.xcos' as the result.
       	if(inxdot>0){
       		srcfmodif_name = cappFileName.substring(0,inxdot)+"_aux"+
       				cappFileName.substring(inxdot);
       		srcfmodif_name_final = cappFileName.substring(0,inxdot)+"_trsl"+
       				cappFileName.substring(inxdot);
       	}else{
       		srcfmodif_name = cappFileName+"_aux";
       		srcfmodif_name_final = cappFileName+"_trsl";
       	}
		File srcf_modif = new File(srcfmodif_name);
		//Detect actual element context, compare own and other element values:
		XmlDiagElement.nActElemAdd = 0;
		// Attribute buffers for one start element, with room for 64 attributes.
		String atts_nam[] = new String[64]; //is it enough?
		String atts_val[] = new String[64];
		int natts=0;
		String charstring="";


		int state = 0;
		//xcos modifications of values, no diagram format concersion here... 
        try {

			XMLInputFactory inFactory = XMLInputFactory.newInstance();
			// External entities are disabled on the reader, so entity references in the diagram
			// are not resolved from outside sources.
			inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLEventReader eventReader =
	                inFactory.createXMLEventReader(new FileInputStream(new File(cappFileName)));
			
			
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			FileWriter fw = new FileWriter(srcf_modif);
			XMLEventWriter writer =
					factory.createXMLEventWriter(fw);
			//Create event factory to create additional Events to overwrite existing
			XMLEventFactory eventFactory = XMLEventFactory.newInstance();
			
			
			// Single pass: each event is copied to the '_aux' file unless a branch below writes a
			// replacement and clears writeCopy.
			while(eventReader.hasNext()){
				// Prints a progress dot at most once per second; lastDispTim is shared with the
				// other diagram passes.
				if(System.currentTimeMillis()>lastDispTim+1000){
					System.out.print(".");
        			lastDispTim = System.currentTimeMillis();
				}
				boolean writeCopy = true;
				XMLEvent event = eventReader.nextEvent();
				state = 1;
				if(event.getEventType() == XMLStreamConstants.START_ELEMENT){
					// In MATLAB_XML text is buffered until the next tag, so it is flushed before a
					// child start element to keep its place in the output.
					if(!charstring.isEmpty()){
						//text before a child element stays where it stood
						writer.add(eventFactory.createCharacters(charstring));
						charstring="";
					}
					String etag = event.asStartElement().getName().toString();
			    	// actElemAdd holds the current element path and nActElemAdd its depth; dcuPos
			    	// and cfnPos record the depth at which the matched superblocks opened.
			    	XmlDiagElement.actElemAdd[XmlDiagElement.nActElemAdd] = etag;
					XmlDiagElement.nActElemAdd++;
					state = 2;
	    			Iterator iterator = event.asStartElement().getAttributes();
	    			int i=0;
	    			while(iterator.hasNext()){
	    				Attribute attribute = (Attribute)iterator.next();
	    				QName name = attribute.getName();
	    				String value = attribute.getValue();
	    				atts_nam[i] = name.getLocalPart();
	    				atts_val[i] = value;
	    				i++;
	    			}//while(iterator.hasNext());
					state = 3;
					//find dcu values:
			    	
			    	if(dcuIDs==null){
						// Search order: the unit superblock first, then a function superblock
						// inside it, then mask and context values inside that function.
						dcuIDs = dcuId.tryGetValue(null,etag,atts_nam,atts_val,i);
			    		if(dcuIDs!=null){
			    			dcuPos = XmlDiagElement.nActElemAdd;
			    		}
			    	}else if(cfnIDs==null){
						cfnIDs = cfnId.tryGetValue(null,etag,atts_nam,atts_val,i);
			    		if(cfnIDs!=null){
			    			cfnPos = XmlDiagElement.nActElemAdd;
			    		}
			    	}else{
	    			//parameter within some DCU label:
		    			if(mskh==null){
		    				// The mask height is searched only within two levels below the
		    				// function superblock's element.
		    				if(XmlDiagElement.nActElemAdd<=(cfnPos+2)){
		    					if(etag.equalsIgnoreCase("Array"))state = 7;
			    				state = 4;
								mskh = maskId_height.tryGetValue(null,etag,atts_nam,atts_val,i);
					    		if(mskh!=null){
					    			try{
						    			if(ttype==XmlDiagElement.XCOS_1_0){
						    				// Example: height '3' selects data line '2' as the
						    				// element whose value is overwritten.
						    				int mskh_i = Integer.valueOf(mskh);
						    				mskh_i--;//number in the array is one less than the number in the tag.
						    				String[] scsd_s = new String[]{"data","line",String.valueOf(mskh_i)};
						    				maskId.setElement( 0,scsd_s );
						    			}else{
						    				mskID = mskh;
						    			}
					    			}catch(Exception e){
					    				//height value is not a number
					    				mskh = null;
					    			}
	    						}
		    				}
		    			}else if(mskID==null){
							// Once found in XCOS_1_0, the start element is rebuilt with the same
							// attributes except valAttr, which receives the function index from
							// getCfnId or keeps its old value when no index is found.
							mskID = maskId.tryGetValue("ok",etag,atts_nam,atts_val,i);
			    			if(ttype==XmlDiagElement.XCOS_1_0&&mskID!=null){
			    				//change element remove old and AddNew with the same name values
			    				writer.add(eventFactory.createStartElement("","",etag));
					    		for(int j=0;j<i;j++){
					    			String aval = atts_val[j];
									if(atts_nam[j].equals(maskId.valAttr)){
										//CFN label and store CFN_ID...
										aval = getCfnId(dcuIDs,cfnIDs);
										if(aval==null)aval = atts_val[j];
									}
					    			XMLEvent xe = eventFactory.createAttribute(atts_nam[j], aval);
						    		writer.add(xe);
					    			writeCopy = false;
		    					}
	    					}
		    			}
	    			//find ratio values:
			    		if(ctxId==null){
			    			state = 5;
							// The context element is rebuilt the same way, with the new value
							// written as 'cFunId=<index>;', e.g. index 4 gives 'cFunId=4;'.
							ctxId = contextId.tryGetValue(null,etag,atts_nam,atts_val,i);
			    			if(ctxId!=null&&ttype==XmlDiagElement.XCOS_1_0){
			    				//change element remove old and AddNew with the same name values
			    				writer.add(eventFactory.createStartElement("","",etag));
					    		for(int j=0;j<i;j++){
					    			String aval = atts_val[j];
									if(atts_nam[j].equals(maskId.valAttr)){
										//CFN label and store CFN_ID...
										aval = getCfnId(dcuIDs,cfnIDs);
										if(aval==null){
											aval = atts_val[j];
										}else{
											aval = "cFunId="+aval+";";
										}
									}
					    			XMLEvent xe = eventFactory.createAttribute(atts_nam[j], aval);
						    		writer.add(xe);
					    			writeCopy = false;
			    			
								}
			    			}
			    		}
				    }//not dcu or Xcos1 cfun
				}//end event: start element
				// In MATLAB_XML text is held back and collected in charstring for the
				// substitutions made at the end element.
				if(event.getEventType() == XMLStreamConstants.CHARACTERS&&
						ttype==XmlDiagElement.MATLAB_XML){
					charstring=charstring+event.asCharacters().toString();
					writeCopy = false;
				}

				if(event.getEventType() == XMLStreamConstants.END_ELEMENT){
					if(ttype==XmlDiagElement.MATLAB_XML && (!charstring.isEmpty())){
						//substitute old value with new in the mask value!
						boolean charsModified = false;
						String s1;
						// Mask value strings separate parameters with '|'; the part after the last
						// '|' is replaced by the function index, e.g. '2|0|7' with index 4 becomes
						// '2|0|4'. maskChrGot limits this to once per function superblock.
						if(mskID!=null&&maskChrGot==false){
							s1 = charstring;
							String aval = getCfnId(dcuIDs,cfnIDs);
							if(aval!=null){
								int i = s1.lastIndexOf("|");
								if(i>=0){
									charstring = s1.substring(0,i)+"|"+aval;
									maskChrGot=true;
								}
							}
						}
						if(ctxId!=null&&ctxChrGot==false){
							s1 = charstring;
							String aval = getCfnId(dcuIDs,cfnIDs);
							if(aval!=null){
								// The context text from 'cFunId' to the next ';' is replaced, and
								// one character before 'cFunId' is dropped. Example: ' a=1;
								// cFunId=2;b=3;' with index 4 becomes ' a=1;cFunId=4;b=3;'.
								int i = s1.lastIndexOf("cFunId");
								if(i>=0){
									String ss1 = s1.substring(i);//cFunId=2;FCSO_A3_2_=2.2;
									int j = ss1.indexOf(";");
									if(j>=0){
										String s_end = ss1.substring(j+1);
										String ns1 = s1.substring(0,i-1);//one space before
										charstring = ns1+"cFunId="+aval+";"+s_end;
										ctxChrGot=true;
									}
								}
							}
						}
						// Buffered text is written back, changed or not, before the end element
						// itself is copied.
						writer.add(eventFactory.createCharacters(charstring));
					}
					charstring="";
					state = 7;
					// Leaving the unit superblock's element clears its id so the next unit can
					// match; leaving the function superblock's element clears every per-function
					// matcher and the once-only flags.
					if(dcuPos==XmlDiagElement.nActElemAdd){
						dcuIDs = null;
						dcuId.resetPosition();
					}
					if(cfnPos==XmlDiagElement.nActElemAdd){
						cfnIDs = null;
						cfnId.resetPosition();
						mskh = null;
						maskId_height.resetPosition();
						mskID = null;
						maskId.resetPosition();
						ctxId = null;
						contextId.resetPosition();
						maskChrGot = false;
						ctxChrGot = false;
					}
					// Depth falls only after the position checks above, which compare against the
					// depth recorded when the element opened.
					XmlDiagElement.nActElemAdd--;
				}

				if(writeCopy){
					state = 8;
		    		writer.add(event);
				}
	    		writer.flush();
				event = null;
			}
			// The intermediate file is then copied byte by byte to the '_trsl' file, with each tab
			// byte (0x9) replaced by its numeric character reference.
			eventReader.close();
			writer.close();
			eventReader = null;
			writer = null;
			//copy srcf_modif into final file, replace tabs with entities
			 BufferedInputStream in = null;
			  BufferedOutputStream out = null;
			  try{
			    in = new BufferedInputStream(new FileInputStream(new File(srcfmodif_name)));
			    out = new BufferedOutputStream(new FileOutputStream(new File(srcfmodif_name_final)));

			    int c;
			    while((c=in.read()) != -1){
			    	if(System.currentTimeMillis()>lastDispTim+1000){
						System.out.print(".");
	        			lastDispTim = System.currentTimeMillis();
					}
			    	if(c == 0x9){
			    		//replace tab with entity: &#9; - as in Scilab diagram...
			    		out.write(0x26);
			    		out.write(0x23);
			    		out.write(0x39);
			    		out.write(0x3b);
			    	}else{
			    		out.write(c);
			    	}
			    }
			  }finally{
			    if(in != null) in.close();
			    if(out != null) out.close();
			  }
			// Returns null on success; an exception in either pass gives a generic error text, and
			// the '_aux' file stays on disk in both cases.
			return null;
        } catch (Exception e) {
        	return "Error: parsing diagram";
		}
    }//save_modified_diagram( String cappFileName )
    
    
    /**
     * Maps a unit superblock id and a function superblock id to the function's position in that
     * unit's cFcn array, as decimal text; returns null when the unit is not found or holds no such
     * function, and stops at the first unit whose id matches.
     */
    String getCfnId(String dcuIDs,String cfnIDs){
		int idcu = 0;
		icappLoop: for(;idcu<nCapp;idcu++){
    		if(capp[idcu].superBlock2.getSuperBlockId().equals(dcuIDs)){
    			//DCU superblock found:
    			for(int icfn = 0;icfn<capp[idcu].nCfcn;icfn++){
    				if(capp[idcu].cFcn[icfn].superBlock2.getSuperBlockId().equals(cfnIDs)){
    					//CFN superblock found here:
    					return String.valueOf(icfn);
    				}
    			}
    			break icappLoop;
    		}
    	}
		return null;
    }

    
    
    
	/**Returns data produced during the translation to the application GUI window
	 * for interactive control translation utilities. 
	 * @param translateErr - translation errors, output of translate method.
	 * @param rData - method produced arguments in byte stream, allocated from
	 * caller, first byte = first error value such as returned by translateControlApplication, 
     * method, second, third byte = length of the message data, 4th byte.. = message
     * bytes.
	 * @return - the number of returned bytes. 
	 * */
	public int getTranslationResultData(int translateErr[],byte[] rData){
		String mess = "";
		// With errors each code becomes a numbered 'ERRn: ' line; without them the success text of
		// code 0 is used, including its duplicate and unconnected-output checks.
		if(translateErr!=null){
			for(int ier=0;ier<translateErr.length;ier++){
				String errMess = this.getTranslationMessage(translateErr[ier]);
				mess+=" ERR"+String.valueOf(ier)+": "+errMess+"\n";
			}
		}else{
			mess = this.getTranslationMessage(0);
		}
		byte[] bmess = mess.getBytes();
		int err = 0;
		// Byte 0 holds only the low byte of the first code, its message number; unit data follow
		// only when that whole first code is 0, i.e. when translateErr is null or starts with 0.
		if(translateErr!=null)err = translateErr[0];
		int inx = 0;
		rData[inx++] = (byte)err;
		// Lengths and counts are written through UserCommand.int2bytes and advance inx by 2;
		// 4-byte values through int4bytes or long4bytes advance it by 4.
		UserCommand.int2bytes(rData, bmess.length, inx);inx+=2;
		for(int i=0;i<bmess.length;i++){
			rData[inx++] = bmess[i];
		}
		if(err==0){
			byte[] tdat = TranslationDate.getBytes();
			UserCommand.int2bytes(rData, tdat.length, inx);inx+=2;
			for(int i=0;i<tdat.length;i++){
				rData[inx++] = tdat[i];
			}
			// A 4-byte slot is reserved here and filled after the unit loop with the offset
			// following the unit records plus one, so a reader can skip to the UDP data.
			int inxAfterUnits = inx;inx+=4;
			UserCommand.int2bytes(rData, nCapp, inx);inx+=2;
			// A table of nCapp 4-byte offsets follows the unit count; each entry receives the
			// start offset of its unit record as the loop reaches it.
			int dcuAddr = inx; inx+=4*nCapp;
			for(int idcu=0;idcu<nCapp;idcu++){
				UserCommand.int4bytes(rData, inx, dcuAddr);dcuAddr+=4;
				UserCommand.int2bytes(rData, (int)(capp[idcu].UnitID_Encoding&0xffffL), inx);inx+=2;
				int iuser = 0;
				// Picks the first user whose top four ID bits are all set, the highest security
				// level; that user's ID and password are reported.
				for(;iuser<capp[idcu].nUser;iuser++){
					long seclev = capp[idcu].User_ID[iuser]&0xf0000000L;
					if(seclev==0xf0000000L)break;
				}
				UserCommand.long4bytes(rData, capp[idcu].User_ID[iuser], inx);inx+=4;
				byte[] uip = capp[idcu].UnitIP.getBytes();
				UserCommand.int2bytes(rData, uip.length, inx);inx+=2;
				for(int i=0;i<uip.length;i++){
					rData[inx++] = uip[i];
				}
				String fname = capp[idcu].translatedApp.getName();
				byte[] unam = fname.getBytes();
				UserCommand.int2bytes(rData, unam.length, inx);inx+=2;
				for(int i=0;i<unam.length;i++){
					rData[inx++] = unam[i];
				}
				UserCommand.long4bytes(rData, capp[idcu].UserBusType, inx);inx+=4;
				UserCommand.long4bytes(rData, capp[idcu].EncryptionSettings, inx);inx+=4;
				String scrypt = capp[idcu].EncryptionKey;
				byte[] crypt = scrypt.getBytes();
				UserCommand.int2bytes(rData, crypt.length, inx);inx+=2;
				for(int i=0;i<crypt.length;i++){
					rData[inx++] = crypt[i];
				}
				{
					// Connection data: history server port, then the simulation TCP port if set,
					// else the PC control UDP port if set, else a fixed default; an IP text
					// follows, chosen likewise from the simulation and PC control addresses with a
					// fixed default.
					UserCommand.int2bytes(rData, (int)capp[idcu].HistRecTcpPort, inx);inx+=2;
					if(capp[idcu].OnChipSimulationTcpPort>=0){
						UserCommand.int2bytes(rData, (int)capp[idcu].OnChipSimulationTcpPort, inx);
					}else if(capp[idcu].OnPCControlUdpPort>=0){
						UserCommand.int2bytes(rData, (int)capp[idcu].OnPCControlUdpPort, inx);
					}else{
						UserCommand.int2bytes(rData, 1038, inx);
					}inx+=2;
					String pcip;
					if(capp[idcu].OnChipSimulationIPaddr!=null)pcip = capp[idcu].OnChipSimulationIPaddr;
					else if(capp[idcu].OnPCControlIPaddr!=null)pcip = capp[idcu].OnPCControlIPaddr;
					else pcip = "10.0.0.2";
					byte[] pcipb = pcip.getBytes();
					UserCommand.int2bytes(rData, pcipb.length, inx);inx+=2;
					for(int i=0;i<pcipb.length;i++){
						rData[inx++] = pcipb[i];
					}
					// OnPCControlSampling is written and also used as an index into
					// AppliedSamplings; a negative value means no PC-side sampling and reports
					// period 0.
					UserCommand.int2bytes(rData, (int)capp[idcu].OnPCControlSampling, inx);inx+=2;
					long onpcsamp;
					// The period is the AppliedSamplings entry × BasicSampling ×
					// PeriodicInterruptTimer, e.g. 5 × 10 × 100 gives 5000.
					if(capp[idcu].OnPCControlSampling>=0){
						onpcsamp = capp[idcu].AppliedSamplings[(int) capp[idcu].OnPCControlSampling]
								*capp[idcu].BasicSampling*capp[idcu].PeriodicInterruptTimer;
					}else{
						onpcsamp = 0;
					}
					UserCommand.long4bytes(rData, onpcsamp, inx);inx+=4;
					UserCommand.int2bytes(rData, (int)capp[idcu].OnPCControlRTUDPfunId, inx);inx+=2;
					UserCommand.int2bytes(rData, capp[idcu].usedPhysicalIO.length, inx);inx+=2;
					UserCommand.long4bytes(rData, capp[idcu].maxOutputSampling, inx);inx+=4;
				}
				byte[] pass = capp[idcu].user_password[iuser].getBytes();
				UserCommand.int2bytes(rData, pass.length, inx);inx+=2;
				for(int i=0;i<pass.length;i++){
					rData[inx++] = pass[i];
				}
				
				byte[] nam = capp[idcu].CAppDescription_name.getBytes();
				UserCommand.int2bytes(rData, nam.length, inx);inx+=2;
				for(int i=0;i<nam.length;i++){
					rData[inx++] = nam[i];
				}
				UserCommand.int2bytes(rData, capp[idcu].nCfcn, inx);inx+=2;
				// Each unit record carries its own offset tables for functions and variables,
				// filled in as the function records are written.
				int cfcnAddr = inx;inx+=4*capp[idcu].nCfcn;
				UserCommand.int2bytes(rData, capp[idcu].nCvar, inx);inx+=2;
				int cvarAddr = inx;inx+=4*capp[idcu].nCvar;
				for(int ifcn=0;ifcn<capp[idcu].nCfcn;ifcn++){
					// Function record: index, sampling period, type text, name, output variable
					// ids, input variable ids, then one record per output variable.
					UserCommand.int4bytes(rData, inx, cfcnAddr);cfcnAddr+=4;
					//One function data:
					//ifcn used in function setting, CFun Id is not defined at this time...
					UserCommand.int4bytes(rData, ifcn, inx);inx+=4;
					//sampling in usec:
					long Ts1 = capp[idcu].PeriodicInterruptTimer*capp[idcu].BasicSampling;
					//apply sampling info:
					Ts1*=capp[idcu].AppliedSamplings[(int) capp[idcu].cFcn[ifcn].CFunSamplingTime&0xffff];
					// Same period rule as above with the function's sampling index masked to 16
					// bits; e.g. timer 100, basic 10 and factor 2 give 2000.
					UserCommand.long4bytes(rData, Ts1, inx);inx+=4;
					String cfcntype = capp[idcu].cFcn[ifcn].getTypeString();
					byte[] ftype = cfcntype.getBytes();
					UserCommand.int2bytes(rData, ftype.length, inx);inx+=2;
					for(int i=0;i<ftype.length;i++){
						rData[inx++] = ftype[i];
					}
					String cfcname = capp[idcu].cFcn[ifcn].CFunDescription_name;
					byte[] fnam = cfcname.getBytes();
					UserCommand.int2bytes(rData, fnam.length, inx);inx+=2;
					for(int i=0;i<fnam.length;i++){
						rData[inx++] = fnam[i];
					}
					//used control variables
					UserCommand.int2bytes(rData, capp[idcu].cFcn[ifcn].getNoutputs(), inx);inx+=2;
					// Output and input variable ids are each written as 2-byte values.
					for(int iout=0;iout<capp[idcu].cFcn[ifcn].getNoutputs();iout++){
						UserCommand.int2bytes(rData, (int)capp[idcu].cFcn[ifcn].Outputs[iout], inx);inx+=2;
					}
					UserCommand.int2bytes(rData, capp[idcu].cFcn[ifcn].getNinputs(), inx);inx+=2;
					for(int iout=0;iout<capp[idcu].cFcn[ifcn].getNinputs();iout++){
						UserCommand.int2bytes(rData, (int)capp[idcu].cFcn[ifcn].Inputs[iout], inx);inx+=2;
					}
					//Control variables of this function:
					for(int iout=0;iout<capp[idcu].cFcn[ifcn].getNoutputs();iout++){//Control variable Id
						// The variable offset table points at these per-output records, which
						// carry a 4-byte id, the type text and the variable name.
						UserCommand.int4bytes(rData, inx, cvarAddr);cvarAddr+=4;
						UserCommand.int4bytes(rData, (int)capp[idcu].cFcn[ifcn].Outputs[iout], inx);inx+=4;
						String cvartype = capp[idcu].cFcn[ifcn].cVar[iout].getTypeString();
						byte[] vtype = cvartype.getBytes();
						UserCommand.int2bytes(rData, vtype.length, inx);inx+=2;
						for(int i=0;i<vtype.length;i++){
							rData[inx++] = vtype[i];
						}
						String cvarname = capp[idcu].cFcn[ifcn].cVar[iout].CVarDescription_name;
						byte[] vnam = cvarname.getBytes();
						UserCommand.int2bytes(rData, vnam.length, inx);inx+=2;
						for(int i=0;i<vnam.length;i++){
							rData[inx++] = vnam[i];
						}
					}//for( iout ...
				}//for( ifcn ...
			}//for( idcu ...
			// Stores inx+1 into the slot reserved before the unit count.
			UserCommand.int4bytes(rData, inx+1, inxAfterUnits);
			//Virtual RTUDP inputs and outputs connected to the history recording server:
			for(int idcu=0;idcu<nCapp;idcu++){
				int nInputs=0,nOutputs=0;
				try{
					// Second part: per unit, the virtual RTUDP inputs and outputs whose peer
					// address equals the unit's history recording server. If the server address
					// cannot be resolved, nothing is written for that unit.
					InetAddress iaserver = InetAddress.getByName( capp[idcu].HistRecIP );
					// The count slot is reserved first and written after the matching records.
					int inxNinputs = inx;inx+=2;
					for(int ifcn=0;ifcn<capp[idcu].nCfcn;ifcn++){
						if(capp[idcu].cFcn[ifcn].CFunType == DcuControlFcn.CFUN_TYPE_VirtualInputRtudp){
							try{
	    						// The peer address is stored byte-swapped in IntegerParameters[0];
	    						// the swapped value is passed to InetAddress.getByName as decimal
	    						// text and compared with the server address.
	    						long intIP = UserCommand.swapint(capp[idcu].cFcn[ifcn].IntegerParameters[0]);
								InetAddress iartudp = 
										InetAddress.getByName( String.valueOf(intIP) );
								if(iartudp.equals( iaserver )){
									// IntegerParameters[2] supplies the first field, and
									// IntegerParameters[1] packs the local port in its low 16 bits
									// and the remote port above them; e.g. 0x13881F90 gives local
									// 8080 and remote 5000.
									int fid = (int)capp[idcu].cFcn[ifcn].IntegerParameters[2];
									int ludp = (int)capp[idcu].cFcn[ifcn].IntegerParameters[1]&0xffff;
									int rudp = (int)capp[idcu].cFcn[ifcn].IntegerParameters[1]>>16;
									int Nout = capp[idcu].cFcn[ifcn].getNoutputs();
									int[] formats = new int[Nout];
									double[] initVals = new double[Nout];
									for(int iout=0;iout<Nout;iout++){
										formats[iout] = capp[idcu].cFcn[ifcn].cVar[iout].getFormat();
										initVals[iout] = capp[idcu].cFcn[ifcn].cVar[iout].CVarInitialValue;
									}
									UserCommand.int2bytes(rData, fid, inx);inx+=2;
									UserCommand.int2bytes(rData, idcu, inx);inx+=2;
									UserCommand.int2bytes(rData, ifcn, inx);inx+=2;
									// Input record layout: id, unit index, function index, name
									// length and bytes, local and remote port, output count, then
									// per output a format byte and an 8-byte initial value.
									int len = capp[idcu].cFcn[ifcn].superblockName.length();
									UserCommand.int2bytes(rData, len, inx);inx+=2;
									UserCommand.stringNbytes(rData, capp[idcu].cFcn[ifcn].superblockName, inx,len);
									inx+=len;
									UserCommand.int2bytes(rData, ludp, inx);inx+=2;
									UserCommand.int2bytes(rData, rudp, inx);inx+=2;
									UserCommand.int2bytes(rData, Nout, inx);inx+=2;
									for(int iout=0;iout<Nout;iout++){
										rData[inx++] = (byte) formats[iout];
										UserCommand.double8bytes(rData, initVals[iout], inx);inx+=8;
									}
									// A failure resolving one function's address drops only that
									// record, and it is not counted.
									nInputs++;
								}
							}catch(Exception e){
							}
						}//CFUN_TYPE_VirtualInputRtudp == capp[idcu].cFcn[ifcn].CFunType
					}//for( int ifcn=0;ifcn<capp[idcu].nCfcn;ifcn++ )
					UserCommand.int2bytes(rData, nInputs, inxNinputs);
					// Output records follow the same pattern, but their formats and values come
					// from the variables feeding each input.
					int inxNoutputs = inx;inx+=2;
					for(int ifcn=0;ifcn<capp[idcu].nCfcn;ifcn++){
						if(capp[idcu].cFcn[ifcn].CFunType == DcuControlFcn.CFUN_TYPE_VirtualOutputRtudp){
							try{
	    							long intIP = UserCommand.swapint(capp[idcu].cFcn[ifcn].IntegerParameters[0]);
								InetAddress iartudp = 
										InetAddress.getByName( String.valueOf(intIP) );
								if(iartudp.equals( iaserver )){
									int fid = (int)capp[idcu].cFcn[ifcn].IntegerParameters[2];
									int ludp = (int)capp[idcu].cFcn[ifcn].IntegerParameters[1]&0xffff;
									int rudp = (int)capp[idcu].cFcn[ifcn].IntegerParameters[1]>>16;
									int Nin = capp[idcu].cFcn[ifcn].getNinputs();
									int[] formats = new int[Nin];
									double[] initVals = new double[Nin];
									for(int iin=0;iin<Nin;iin++){
										int icv = (int)capp[idcu].cFcn[ifcn].Inputs[iin];
										//convert control variable index to initializationvalue
										int actid=0;
										// Converts an input's variable index to its defining
										// output by counting outputs in function order. Example:
										// function 0 with 2 outputs and function 1 with 3 put
										// index 3 at function 1, output 1; with no match format
										// and value stay 0.
										searchLoop: for(int ifcn2 = 0; ifcn2<capp[idcu].nCfcn;ifcn2++){
											int Nout = capp[idcu].cFcn[ifcn2].getNoutputs();
											for(int iout=0;iout<Nout;iout++){
												if(actid==icv){
													formats[iin] = capp[idcu].cFcn[ifcn2].cVar[iout].getFormat();
													initVals[iin] = capp[idcu].cFcn[ifcn2].cVar[iout].CVarInitialValue;
													ifcn2 = capp[idcu].nCfcn;
													break searchLoop;
												}
												actid++;
											}
										}
									}
									UserCommand.int2bytes(rData, fid, inx);inx+=2;
									UserCommand.int2bytes(rData, idcu, inx);inx+=2;
									UserCommand.int2bytes(rData, ifcn, inx);inx+=2;
									int len = capp[idcu].cFcn[ifcn].superblockName.length();
									UserCommand.int2bytes(rData, len, inx);inx+=2;
									UserCommand.stringNbytes(rData, capp[idcu].cFcn[ifcn].superblockName, inx,len);
									inx+=len;
									UserCommand.int2bytes(rData, ludp, inx);inx+=2;
									UserCommand.int2bytes(rData, rudp, inx);inx+=2;
									// Output records repeat the function index after the ports,
									// before the input count.
									UserCommand.int2bytes(rData, ifcn, inx);inx+=2;
									UserCommand.int2bytes(rData, Nin, inx);inx+=2;
									for(int iin=0;iin<Nin;iin++){
										rData[inx++] = (byte) formats[iin];
										UserCommand.double8bytes(rData, initVals[iin], inx);inx+=8;
									}
									nOutputs++;
								}
							}catch(Exception e){
							}
						}//CFUN_TYPE_VirtualOutputRtudp == capp[idcu].cFcn[ifcn].CFunType
					}//for( int ifcn=0;ifcn<capp[idcu].nCfcn;ifcn++ )
					UserCommand.int2bytes(rData, nOutputs, inxNoutputs);
				}catch(Exception e){
				}
			}//for( int idcu=0;idcu<nCapp;idcu++ )
			//Third step - check input and output operator panel elements and report that
			int nP = 128;
			// Third part: operator panel elements, i.e. virtual RTUDP functions whose name
			// contains OPERATOR_PANEL_STRING and whose peer is not the history server; the tables
			// hold at most 128 of them.
			int[] fidP = new int[nP];String[] ipP = new String[nP];int[] ludpP = new int[nP];
			int[] rudpP = new int[nP];int[] NioP = new int[nP];
			int[][] formatsP = new int[nP][];double[][] initValsP = new double[nP][];
			boolean[] vinP = new boolean[nP];
			int[] dcuId = new int[nP];int[] ifcnP = new int[nP];String[] dcuIP = new String[nP];
			String[] nameP = new String[nP];
			nP = 0;
			for(int idcu=0;idcu<nCapp;idcu++){
				try{
					InetAddress iaserver = InetAddress.getByName( capp[idcu].HistRecIP );
					for(int ifcn=0;ifcn<capp[idcu].nCfcn;ifcn++){
						if(capp[idcu].cFcn[ifcn].CFunType == DcuControlFcn.CFUN_TYPE_VirtualInputRtudp){
							try{
								if(capp[idcu].cFcn[ifcn].CFunDescription_name.indexOf(OPERATOR_PANEL_STRING)>=0){
									long intIP = UserCommand.swapint(capp[idcu].cFcn[ifcn].IntegerParameters[0]);
									InetAddress iartudp = 
										InetAddress.getByName( String.valueOf(intIP) );
									// Only peers different from the history server are listed
									// here, the complement of the second part.
									if(!iartudp.equals( iaserver )){
										//IP distinct from DCS server IP: report parameters
										dcuId[nP] = (int)capp[idcu].UnitID_Encoding&0xffff;
										dcuIP[nP] =  capp[idcu].UnitIP;
										nameP[nP] = capp[idcu].cFcn[ifcn].CFunDescription_name;
										ipP[nP] = iartudp.getHostAddress();
										vinP[nP] = true;
										fidP[nP] = (int)capp[idcu].cFcn[ifcn].IntegerParameters[2];
										ludpP[nP] = (int)capp[idcu].cFcn[ifcn].IntegerParameters[1]&0xffff;
										rudpP[nP] = (int)capp[idcu].cFcn[ifcn].IntegerParameters[1]>>16;
										NioP[nP] = capp[idcu].cFcn[ifcn].getNoutputs();
										formatsP[nP] = new int[NioP[nP]];
										initValsP[nP] = new double[NioP[nP]];
										for(int iout=0;iout<NioP[nP];iout++){
											formatsP[nP][iout] = capp[idcu].cFcn[ifcn].cVar[iout].getFormat();
											initValsP[nP][iout] = capp[idcu].cFcn[ifcn].cVar[iout].CVarInitialValue;
										}
										nP++;
									}
								}
							}catch(Exception e){
							}
						}//CFUN_TYPE_VirtualInputRtudp == capp[idcu].cFcn[ifcn].CFunType
					}//for( int ifcn=0;ifcn<capp[idcu].nCfcn;ifcn++ )
					for(int ifcn=0;ifcn<capp[idcu].nCfcn;ifcn++){
						if(capp[idcu].cFcn[ifcn].CFunType == DcuControlFcn.CFUN_TYPE_VirtualOutputRtudp){
							try{
								if(capp[idcu].cFcn[ifcn].CFunDescription_name.indexOf(OPERATOR_PANEL_STRING)>=0){
									long intIP = UserCommand.swapint(capp[idcu].cFcn[ifcn].IntegerParameters[0]);
									InetAddress iartudp = 
										InetAddress.getByName( String.valueOf(intIP));
									if(!iartudp.equals( iaserver )){
										//IP distinct from DCS server IP: report parameters
										dcuId[nP] = (int)capp[idcu].UnitID_Encoding&0xffff;
										dcuIP[nP] =  capp[idcu].UnitIP;
										nameP[nP] = capp[idcu].cFcn[ifcn].CFunDescription_name;
										ipP[nP] = iartudp.getHostAddress();
										vinP[nP] = false;
										fidP[nP] = (int)capp[idcu].cFcn[ifcn].IntegerParameters[2];
										ludpP[nP] = (int)capp[idcu].cFcn[ifcn].IntegerParameters[1]&0xffff;
										rudpP[nP] = (int)capp[idcu].cFcn[ifcn].IntegerParameters[1]>>16;
										// ifcnP is filled for outputs only, matching the extra
										// function index written for output entries below.
										ifcnP[nP] = ifcn;
										int Nin = capp[idcu].cFcn[ifcn].getNinputs();
										NioP[nP] = Nin;
										formatsP[nP] = new int[Nin];
										initValsP[nP] = new double[Nin];
										for(int iin=0;iin<Nin;iin++){
											int icv = (int)capp[idcu].cFcn[ifcn].Inputs[iin];
											//convert control variable index to initializationvalue
											int actid=0;
											searchLoop: for(int ifcn2 = 0; ifcn2<capp[idcu].nCfcn;ifcn2++){
												int Nout = capp[idcu].cFcn[ifcn2].getNoutputs();
												for(int iout=0;iout<Nout;iout++){
													if(actid==icv){
														formatsP[nP][iin] = capp[idcu].cFcn[ifcn2].cVar[iout].getFormat();
														initValsP[nP][iin] = capp[idcu].cFcn[ifcn2].cVar[iout].CVarInitialValue;
														ifcn2 = capp[idcu].nCfcn;
														break searchLoop;
													}
													actid++;
												}
											}
										}
										nP++;
									}
								}
							}catch(Exception e){
							}
						}//CFUN_TYPE_VirtualOutputRtudp == capp[idcu].cFcn[ifcn].CFunType
					}//for( int ifcn=0;ifcn<capp[idcu].nCfcn;ifcn++ )
				}catch(Exception e){
				}
			}//for( int idcu=0;idcu<nCapp;idcu++ )
			//group operator panel elements by operator panel IP:
			int nOP = 0;
			// Elements are grouped by peer IP, compared case-insensitively, with input and output
			// counts per panel; room for 128 panels.
			String[] opIP = new String[128];
			int[] nIn = new int[128];
			int[] nOut = new int[128];
			String[] opName = new String[128];
			for(int i=0;i<nP;i++){
				int j=0;
				for(j=0;j<nOP;j++){
					if(ipP[i].equalsIgnoreCase(opIP[j])){
						if(vinP[i]){
							nIn[j]++;
						}else{
							nOut[j]++;
						}
						break; 
					}
				}
				// A new IP starts a panel named after this element with 'cfn::' removed, e.g.
				// 'cfn::OPERATORPANEL_1' gives 'OPERATORPANEL_1'.
				if(j>=nOP){
					opIP[nOP] = ipP[i];
					if(vinP[i]){
						nIn[nOP] = 1;
						opName[nOP] = nameP[i];
						opName[nOP] = opName[nOP].replace("cfn::", "");
					}else{
						nOut[nOP] = 1;
						opName[nOP] = nameP[i];
						opName[nOP] = opName[nOP].replace("cfn::", "");
					}
					nOP++;
				}
			}
			// Panel record: name, IP, then its input elements and its output elements, each list
			// preceded by its count and built by rescanning all elements for that IP.
			UserCommand.int2bytes(rData, nOP, inx);inx+=2;
			for(int iop=0;iop<nOP;iop++){
				byte[] fnam = opName[iop].getBytes();
				UserCommand.int2bytes(rData, fnam.length, inx);inx+=2;
				for(int i=0;i<fnam.length;i++){
					rData[inx++] = fnam[i];
				}
				byte[] fip = opIP[iop].getBytes();
				UserCommand.int2bytes(rData, fip.length, inx);inx+=2;
				for(int i=0;i<fip.length;i++){
					rData[inx++] = fip[i];
				}
				UserCommand.int2bytes(rData, nIn[iop], inx);inx+=2;
				for(int i=0;i<nP;i++){
					if(opIP[iop].equalsIgnoreCase(ipP[i])&&vinP[i]){
						byte[] fdcuip = dcuIP[i].getBytes();
						UserCommand.int2bytes(rData, fdcuip.length, inx);inx+=2;
						for(int k=0;k<fdcuip.length;k++){
							rData[inx++] = fdcuip[k];
						}
						UserCommand.int2bytes(rData, fidP[i], inx);inx+=2;
						UserCommand.int2bytes(rData, ludpP[i], inx);inx+=2;
						UserCommand.int2bytes(rData, rudpP[i], inx);inx+=2;
						UserCommand.int2bytes(rData, NioP[i], inx);inx+=2;
						for(int iout=0;iout<NioP[i];iout++){
							rData[inx++] = (byte) formatsP[i][iout];
							UserCommand.double8bytes(rData, initValsP[i][iout], inx);inx+=8;
						}
					}
				}
				UserCommand.int2bytes(rData, nOut[iop], inx);inx+=2;
				for(int i=0;i<nP;i++){
					if(opIP[iop].equalsIgnoreCase(ipP[i])&&vinP[i]==false){
						byte[] fdcuip = dcuIP[i].getBytes();
						UserCommand.int2bytes(rData, fdcuip.length, inx);inx+=2;
						for(int k=0;k<fdcuip.length;k++){
							rData[inx++] = fdcuip[k];
						}
						UserCommand.int2bytes(rData, fidP[i], inx);inx+=2;
						UserCommand.int2bytes(rData, ludpP[i], inx);inx+=2;
						UserCommand.int2bytes(rData, rudpP[i], inx);inx+=2;
						UserCommand.int2bytes(rData, ifcnP[i], inx);inx+=2;
						UserCommand.int2bytes(rData, NioP[i], inx);inx+=2;
						for(int iout=0;iout<NioP[i];iout++){
							rData[inx++] = (byte) formatsP[i][iout];
							UserCommand.double8bytes(rData, initValsP[i][iout], inx);inx+=8;
						}
					}
				}
			}
		}//if(err==0)
		// Returns the number of bytes written; rData must be large enough for every record.
		return inx;
	}

	
	
    
    /**This method gets xml diagram and modifies it if necessary (link port
     * ordering for XCOS, mask parameters for PC/MATLAB). If modified, the
     * source file reference is changed to the adapted "_auxfin" file.
    * @return - null if successful, otherwise error message.
    * */
    private String adaptXmlDiagram() {
		String cappFileName;
    	//CAD drawn links have the following structure:
    	//<ExplicitLink as="edge">
    	//<mxGeometry as="geometry" width="40" height="40">
    	//<mxPoint as="sourcePoint" x="480" y="390"></mxPoint>
    	//<mxPoint as="targetPoint" x="490" y="520"></mxPoint>
    	//</mxGeometry>
    	//<ExplicitOutputPort as="source" id="OUT_7_1_0"></ExplicitOutputPort>
    	//<ExplicitInputPort as="target" id="IN_9_1_0"></ExplicitInputPort>
    	//</ExplicitLink>
		boolean adaptMade = false;
   	    // File names come from the source name and are placed in the source's folder; e.g.
   	    // 'plant.xcos' gives 'plant_aux.xcos' and 'plant_auxfin.xcos'.
   	    cappFileName = srcf.getName();
   	    // Flags for the non-XCOS_1_0 format track the reader's place inside a MaskObject: its
   	    // parameter array, one parameter object, that object's Name or Value element, or the
   	    // Initialization element.
   	    boolean inMaskObject = false;
   	    boolean inMaskInit = false;
   	    boolean inParamsArray = false;
   	    boolean inParamObject = false;
   	    boolean inParamObjectName = false;
   	    boolean inParamObjectValue = false;
		String MaskInitialization="";
		String MaskVariables="";
	    String MaskValueString="";
	    int nparam = 0;
   	  	// Cleared when a link with fewer than two attributes is met; the method then returns at
   	  	// once without writing an adapted file.
   	  	boolean format5_5 = true;
    	boolean inLinkObject = false;
    	// Link tables indexed by link number in file order: parent, source port id, target port
    	// id, link id, and the port orderings found in the second read.
    	String[] Lparent = new String[102400];
    	String[] Lsource = new String[102400];
    	String[] Ltarget = new String[102400];
    	String[] Lid = new String[102400];
    	String[] LsourceOrder = new String[102400];
    	String[] LtargetOrder = new String[102400];
    	int nLinks = 0;
    	int actualLinkIdx = 0;
	   	// Element stack of the first read, used to see whether an mxCell sits directly inside a
	   	// SuperBlock.
	   	String[] actualElement = new String[10240];
	   	int actElemIdx = 0;
	   	// SuperBlocks with an id; the name starts from the value attribute and may be filled in
	   	// from an mxCell.
	   	String[] sblockName = new String[10240];
	   	String[] sblockId = new String[10240];
	   	int sblockIdx = 0;
       	int inxdot = cappFileName.lastIndexOf(".");
       	String srcfmodif_name="";
       	String srcfmodif_name_final="";
       	if(inxdot>0){
       		srcfmodif_name = cappFileName.substring(0,inxdot)+"_aux"+
       				cappFileName.substring(inxdot);
       		srcfmodif_name_final = cappFileName.substring(0,inxdot)+"_auxfin"+
       				cappFileName.substring(inxdot);
       	}else{
       		srcfmodif_name = cappFileName+"_aux";
       		srcfmodif_name_final = cappFileName+"_auxfin";
       	}
		File srcf_modif = new File(srcf.getParent(),srcfmodif_name);
		File srcf_modif_final = new File(srcf.getParent(),srcfmodif_name_final);
		String atts_nam[] = new String[128]; //is it enough?
		String atts_val[] = new String[128];
		String charstring="";

        try {
        	//check whether there are links with unspecified ports:
        	if(ttype==XmlDiagElement.XCOS_1_0){
        		//two runs over the XML file: read links first, then read port ordering
        		for(int iread=0;iread<2;iread++){
        			// Read 0 collects superblocks and link attributes; read 1 looks up the
        			// ordering attribute of each port a link refers to.
        			inLinkObject = false;
        			XMLInputFactory inFactory_0 = XMLInputFactory.newInstance();
        			inFactory_0.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        			XMLEventReader eventReader_0 =
        					inFactory_0.createXMLEventReader(new FileInputStream(srcf));
        			while(eventReader_0.hasNext()){
        				if(System.currentTimeMillis()>lastDispTim+1000){
        					System.out.print(".");//Parsing is done..
        					lastDispTim = System.currentTimeMillis();
        				}
        				XMLEvent event = eventReader_0.nextEvent();
        				if(event.getEventType() == XMLStreamConstants.START_ELEMENT){
        					String etag = event.asStartElement().getName().toString();
        					Iterator iterator = event.asStartElement().getAttributes();
        					int i=0;
        					while(iterator.hasNext()){
        						Attribute attribute = (Attribute)iterator.next();
        	    				QName name = attribute.getName();
        	    				String value = attribute.getValue();
        	    				atts_nam[i] = name.getLocalPart();
        	    				atts_val[i] = value;
        	    				i++;
        	    			}
        					if(iread==0){
                				actualElement[actElemIdx] = etag;
                				actElemIdx++;
           						//block names are specified in mxCell - follows superblock:
             					if(etag.equalsIgnoreCase("SuperBlock")){
         	        				sblockId[sblockIdx] = "";
         	        				sblockName[sblockIdx] = "";
         	       					for(int iii=0;iii<i;iii++){
         	           					if(atts_nam[iii].equalsIgnoreCase(
         	           							"value")){
         	           						sblockName[sblockIdx] = atts_val[iii];
         	           					}else if(atts_nam[iii].equalsIgnoreCase(
         	           							"id")){
         	           						sblockId[sblockIdx] = atts_val[iii];
         	           					}
         	        				}
         	       					// SuperBlocks with an empty id are not kept.
         	       					if(!sblockId[sblockIdx].isEmpty())sblockIdx++;
         	        			//mxCell value follows SuperBlock	
             					}else if(etag.equalsIgnoreCase("mxCell")&&
         	        					actualElement[actElemIdx-2].equalsIgnoreCase("SuperBlock")&&
         	        					sblockName[sblockIdx-1].isEmpty()){
         	        				//get value and id
         	        				String name = "";
         	        				// An mxCell directly inside a SuperBlock whose name is still
         	        				// empty supplies the name: its value goes to the superblock
         	        				// whose id plus '#identifier' equals the cell id, e.g. cell
         	        				// 'abc#identifier' names superblock 'abc'.
         	        				String id = "";
         	       					for(int iii=0;iii<i;iii++){
         	           					if(atts_nam[iii].equalsIgnoreCase(
         	           							"id")){
         	           						id = atts_val[iii];
         	           					}else if(atts_nam[iii].equalsIgnoreCase(
         	           							"value")){
         	           						name = atts_val[iii];
         	           					}
         	        				}
         	       					if(!id.isEmpty()){
         	       						for(int j=0;j<sblockIdx;j++){
         	       							if(id.equalsIgnoreCase(sblockId[j]+"#identifier")){
         	       								sblockName[j] = name;
         	       							}
         	       						}
         	       					}
             					}
       						}
        					if(format5_5){
        						if(etag.equalsIgnoreCase("ExplicitLink")){
        							inLinkObject = true;
        							// A link element with fewer than two attributes ends the
        							// method with no adaptation, and srcf stays the original file.
        							if(i<2){
        								format5_5 = false;
                        				eventReader_0.close();
                        				eventReader_0 = null;
        								return null;
        							}
        							// A link with at least two attributes marks the diagram as
        							// needing the adapted copy.
        							adaptMade = true;
        						}
        						if(iread==0){
            						// Records the link's parent, source, target and id attributes;
            						// source and target are the port ids looked up in the second
            						// read.
            						if(inLinkObject){//read phase
            							for(int iatt = 0;iatt<i;iatt++){
            								if(atts_nam[iatt].equalsIgnoreCase("parent")){
            									Lparent[nLinks] = atts_val[iatt];
            								}
            								if(atts_nam[iatt].equalsIgnoreCase("source")){
            									Lsource[nLinks] = atts_val[iatt];
            								}
            								if(atts_nam[iatt].equalsIgnoreCase("target")){
            									Ltarget[nLinks] = atts_val[iatt];
            								}
            								if(atts_nam[iatt].equalsIgnoreCase("id")){
            									Lid[nLinks] = atts_val[iatt];
            								}
            							}
            							nLinks++;
            						}//read phase
        						}else{
            						// Second read: a port's ordering is stored for the first link
            						// whose source (or, for input ports, target) names that port
            						// id.
            						if(etag.equalsIgnoreCase("ExplicitOutputPort")){
                						String ordering="";
                						String portid="";
                						for(int iatt = 0;iatt<i;iatt++){
                							if(atts_nam[iatt].equalsIgnoreCase("ordering")){
                								ordering = atts_val[iatt];
                							}
                							if(atts_nam[iatt].equalsIgnoreCase("id")){
                								portid = atts_val[iatt];
                							}
                						}
                						for(int il=0;il<nLinks;il++){
                							if(Lsource[il]!=null&&Lsource[il].equals(portid)){
                								LsourceOrder[il] = ordering;
                    							break;
                							}
                						}                
                					}
            						if(etag.equalsIgnoreCase("ExplicitInputPort")){
                						String ordering="";
                						String portid="";
                						for(int iatt = 0;iatt<i;iatt++){
                							if(atts_nam[iatt].equalsIgnoreCase("ordering")){
                								ordering = atts_val[iatt];
                							}
                							if(atts_nam[iatt].equalsIgnoreCase("id")){
                								portid = atts_val[iatt];
                							}
                						}
                						for(int il=0;il<nLinks;il++){
                							if(Ltarget[il]!=null&&Ltarget[il].equals(portid)){
                								LtargetOrder[il] = ordering;
                   							break;
                							}
                						}                
                					}
        						}
        					}//if(format5_5)
        				}//if(event.getEventType() == XMLStreamConstants.START_ELEMENT)
        				event.getEventType();
        				// End tags pop the element stack and close the current link.
        				if(event.getEventType() == XMLStreamConstants.END_ELEMENT){
        					String etag = event.asEndElement().getName().toString();
        					if(etag.equalsIgnoreCase("ExplicitLink")){
        						inLinkObject = false;
        					}
        					actElemIdx--;
        				}
        			}
        			eventReader_0.close();
        			eventReader_0 = null;
        		}//for(int iread=0;iread<2;iread++)
        	}//if(ttype==XmlDiagElement.XCOS_1_0)
			// Third read copies the diagram to the '_aux' file, adding the port children and
			// superblock names gathered above in XCOS_1_0, or rebuilding the mask parameters in
			// the other format.
			inLinkObject = false;
			XMLInputFactory inFactory = XMLInputFactory.newInstance();
			inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLEventReader eventReader =
	                inFactory.createXMLEventReader(new FileInputStream(srcf));
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			FileWriter fw = new FileWriter(srcf_modif);
			XMLEventWriter writer =
					factory.createXMLEventWriter(fw);
			//Create event factory to create additional Events to overwrite existing
			XMLEventFactory eventFactory = XMLEventFactory.newInstance();
			while(eventReader.hasNext()){
				String SBname = "";
				if(System.currentTimeMillis()>lastDispTim+1000){
					System.out.print(".");
        			lastDispTim = System.currentTimeMillis();
				}
				boolean writeCopy = true;
				XMLEvent event = eventReader.nextEvent();
				if(event.getEventType() == XMLStreamConstants.START_ELEMENT){
					String etag = event.asStartElement().getName().toString();
					Iterator iterator = event.asStartElement().getAttributes();
					int i=0;
					while(iterator.hasNext()){
						Attribute attribute = (Attribute)iterator.next();
	    				QName name = attribute.getName();
	    				String value = attribute.getValue();
	    				atts_nam[i] = name.getLocalPart();
	    				atts_val[i] = value;
	    				i++;
					}
					if(ttype==XmlDiagElement.XCOS_1_0){
						//block names are specified in mxCell - follows superblock:
	         			if(etag.equalsIgnoreCase("SuperBlock")){
	         				String name = "";
	         				String id = "";
	        				for(int iii=0;iii<i;iii++){
	            					if(atts_nam[iii].equalsIgnoreCase(
	            							"value")){
	            						name = atts_val[iii];
	            					}else if(atts_nam[iii].equalsIgnoreCase(
	            							"id")){
	            						id = atts_val[iii];
	            					}
	         				}
	        				// A SuperBlock without its own value gets the name found in read 0; it
	        				// is added as a value attribute right after the copied start element.
	        				if(name.isEmpty()){
	        					for(int j=0;j<sblockIdx;j++){
	        						if(sblockId[j].equalsIgnoreCase(id)){
	        							SBname = sblockName[j];
	        							break;
	        						}
	        					}
	        				}
						}//etag.equalsIgnoreCase("SuperBlock")
						//Add connections before links should be closed,
						//to avoid empty elements.
						if(etag.equalsIgnoreCase("ExplicitLink")){
							inLinkObject = true;
							String actualLinkId;
							for(int iatt = 0;iatt<i;iatt++){
								actualLinkId = "";
								if(atts_nam[iatt].equalsIgnoreCase("id")){
									actualLinkId = atts_val[iatt];
								}
								// The current link's table index is found by its id attribute and
								// used when the link closes.
								for(int il=0;il<nLinks;il++){
									if(actualLinkId.equals(Lid[il])){
										actualLinkIdx = il;
										break;
									}
								}
							}
						}
					}else{
						//search for 'MaskObject' within 'Array' with PropName = 'Parameter'
						//set inMaskObject true if partial string is found and then
						//wait for end of previously found object and insert new attributes 
						//before </Block>
						if(inMaskObject){
							// Inside a MaskObject nothing is copied; its parameters are gathered
							// and written later as new P elements.
							writeCopy = false;
							if(inParamsArray){
								if(inParamObject){
									if(etag.equalsIgnoreCase("P")){
										for(int iatt = 0;iatt<i;iatt++){
											if(atts_nam[iatt].equalsIgnoreCase("Name")&&
													atts_val[iatt].equalsIgnoreCase("Name")){
												inParamObjectName = true;
												break;
											}else if(atts_nam[iatt].equalsIgnoreCase("Name")&&
													atts_val[iatt].equalsIgnoreCase("Value")){
												inParamObjectValue = true;
												break;
											}
										}
									}
								}else{
									if(etag.equalsIgnoreCase("Object")){
										inParamObject = true;
									}
								}
							}else if(etag.equalsIgnoreCase("Array")){
								// A nested Array with PropName 'Parameters' holds the parameter
								// objects; a P named 'Initialization' holds the mask
								// initialization text.
								for(int iatt = 0;iatt<i;iatt++){
									if(atts_nam[iatt].equalsIgnoreCase("PropName")&&
											atts_val[iatt].equalsIgnoreCase("Parameters")){
										inParamsArray = true;
										break;
									}
								}
							}else if(etag.equalsIgnoreCase("P")){
								for(int iatt = 0;iatt<i;iatt++){
									if(atts_nam[iatt].equalsIgnoreCase("Name")&&
											atts_val[iatt].equalsIgnoreCase("Initialization")){
										inMaskInit = true;
										break;
									}
								}
							}
						}else{//if(inMaskObject)
							// An Object with PropName 'MaskObject' starts the gathering and is
							// itself left out of the copy.
							if(etag.equalsIgnoreCase("Object")){
								for(int iatt = 0;iatt<i;iatt++){
									if(atts_nam[iatt].equalsIgnoreCase("PropName")&&
											atts_val[iatt].equalsIgnoreCase("MaskObject")){
										inMaskObject = true;
										writeCopy = false;
										break;
									}
								}
							}
						}
					}//PC/MATLAB format
				}
				// Text inside a MaskObject is buffered in charstring, which is cleared at every
				// end element, so it holds the text since the last end tag.
				if(event.getEventType() == XMLStreamConstants.CHARACTERS){
					if(ttype!=XmlDiagElement.XCOS_1_0){
						if(inMaskObject){
							writeCopy = false;
							charstring=charstring+event.asCharacters().toString();
						}
					}
				}
				if(event.getEventType() == XMLStreamConstants.END_ELEMENT){
					String etag = event.asEndElement().getName().toString();
					if(ttype==XmlDiagElement.XCOS_1_0){
						// Before the link's end tag is copied, ExplicitOutputPort and
						// ExplicitInputPort children with as, id and ordering are written for the
						// ports whose ordering was found.
						if(inLinkObject&&etag.equalsIgnoreCase("ExplicitLink")){
							if(Lsource[actualLinkIdx]!=null&&
								LsourceOrder[actualLinkIdx]!=null){
	                    		writer.add(eventFactory.createStartElement("","","ExplicitOutputPort"));
	                        	writer.add(eventFactory.createAttribute( "as", "source" ));
	                        	writer.add(eventFactory.createAttribute( "id", Lsource[actualLinkIdx] ));
	                        	writer.add(eventFactory.createAttribute( "ordering", LsourceOrder[actualLinkIdx] ));
	                        	writer.add(eventFactory.createEndElement("","","ExplicitOutputPort"));
							}
	                    	if(Ltarget[actualLinkIdx]!=null&&
	                    		LtargetOrder[actualLinkIdx]!=null){
	                    		writer.add(eventFactory.createStartElement("","","ExplicitInputPort"));
	                    		writer.add(eventFactory.createAttribute( "as", "target" ));
	                        	writer.add(eventFactory.createAttribute( "id", Ltarget[actualLinkIdx] ));
	                        	writer.add(eventFactory.createAttribute( "ordering", LtargetOrder[actualLinkIdx] ));
	                        	writer.add(eventFactory.createEndElement("","","ExplicitInputPort"));
	                    	}
	                    	inLinkObject = false;
		        		}
					}else{
						if(inMaskObject){
							writeCopy = false;
						}
						// Tabs and newlines are removed and leading spaces trimmed, then values
						// are joined with '|'; e.g. values '2' and '0' give MaskValueString '2|0'.
						if(inParamObjectValue&&etag.equalsIgnoreCase("P")){
							charstring = charstring.replaceAll("\t", "");
							charstring = charstring.replaceAll("\n", "");
	   						while(charstring.startsWith(" ")){
	   							charstring = charstring.substring(1);
	   						}
							if(MaskValueString.isEmpty()){
								MaskValueString = charstring;
							}else{
								MaskValueString = MaskValueString.concat("|");
								MaskValueString = MaskValueString.concat(charstring);
							}
							inParamObjectValue = false;
						}else if(inParamObjectName&&etag.equalsIgnoreCase("P")){
							// Each parameter name gets a 1-based placeholder, e.g. names gain and
							// offset give 'gain=@1;offset=@2;'.
							nparam++;
							charstring = charstring.replaceAll("\t", "");
							charstring = charstring.replaceAll("\n", "");
	   						while(charstring.startsWith(" ")){
	   							charstring = charstring.substring(1);
	   						}
							if(MaskVariables.isEmpty()){
								MaskVariables = charstring;
							}else{
								MaskVariables = MaskVariables.concat(charstring);
							}
							MaskVariables = MaskVariables.concat("=@"+String.valueOf(nparam)+";");
							inParamObjectName = false;
						}else if(inParamObject&&etag.equalsIgnoreCase("Object")){
							inParamObject = false;
						}else if(inParamsArray&&etag.equalsIgnoreCase("Array")){
							inParamsArray = false;
						}else if(inMaskInit&&etag.equalsIgnoreCase("P")){
							MaskInitialization = charstring;
							inMaskInit = false;
						}else if(inMaskObject&&etag.equalsIgnoreCase("Object")){
							// At the MaskObject's end tag its gathered values are written as P
							// elements MaskInitialization, MaskVariables and MaskValueString,
							// empty ones left out, and the gathering state is reset for the next
							// mask.
							adaptMade = true;
							if(!MaskInitialization.isEmpty()){
								writer.add(eventFactory.createStartElement("","","P"));
								writer.add(eventFactory.createAttribute("Name", "MaskInitialization"));
								writer.add(eventFactory.createCharacters(MaskInitialization));
								writer.add(eventFactory.createEndElement("","","P"));
							}
							if(!MaskVariables.isEmpty()){
								writer.add(eventFactory.createStartElement("","","P"));
								writer.add(eventFactory.createAttribute("Name", "MaskVariables"));
								writer.add(eventFactory.createCharacters(MaskVariables));
								writer.add(eventFactory.createEndElement("","","P"));
							}
							if(!MaskValueString.isEmpty()){
								writer.add(eventFactory.createStartElement("","","P"));
								writer.add(eventFactory.createAttribute("Name", "MaskValueString"));
								writer.add(eventFactory.createCharacters(MaskValueString));
								writer.add(eventFactory.createEndElement("","","P"));
							}
							nparam = 0;
							inMaskObject = false;
							MaskInitialization = "";
							MaskVariables = "";
							MaskValueString = "";
						}
					}
					charstring="";
				}
				if(writeCopy){
					writer.add(event);
					// The new value attribute directly follows the copied start element, so the
					// writer attaches it to that element.
					if(!SBname.isEmpty()){
                    	XMLEvent eventNewAtt = eventFactory.createAttribute( "value", SBname );
                    	writer.add(eventNewAtt);
					}
				}
	    		writer.flush();
				event = null;
			}
			eventReader.close();
			writer.close();
			eventReader = null;
			writer = null;
			// Only when something was adapted is the '_aux' copy turned into '_auxfin', with tab
			// bytes replaced by their numeric character reference, and srcf repointed to it;
			// otherwise translation reads the original file.
			if(adaptMade){
				//copy srcf_modif into final file, replace tabs with entities
				 BufferedInputStream in = null;
				  BufferedOutputStream out = null;
				  try{
				    in = new BufferedInputStream(new FileInputStream(srcf_modif));
				    srcf = srcf_modif_final; //use for futher processin only the final diagram
				    out = new BufferedOutputStream(new FileOutputStream(srcf));
				    int c;
				    while((c=in.read()) != -1){
				    	if(System.currentTimeMillis()>lastDispTim+1000){
							System.out.print(".");
		        			lastDispTim = System.currentTimeMillis();
						}
				    	if(c == 0x9){
				    		//replace tab with entity: &#9; - as in Scilab diagram...
				    		out.write(0x26);
				    		out.write(0x23);
				    		out.write(0x39);
				    		out.write(0x3b);
				    	}else{
				    		out.write(c);
				    	}
				    }
				  }finally{
				    if(in != null) in.close();
				    if(out != null) out.close();
				  }
			}
			return null;
        } catch (Exception e) {
        	e.printStackTrace();
        	return "Error: parsing XML diagram";
		}
        
    }
    
	/**
	 * Marker text in a function description that identifies operator panel elements in
	 * getTranslationResultData.
	 */
	static final String OPERATOR_PANEL_STRING = "OPERATORPANEL";

	/** Reads positions of control functions and superblocks of each control unit
	 * from the diagram and optionally writes the PHP visualization pages.
	 * @param savePhp - if true, web pages are written.
	 * @return - null if successful, otherwise error message.
	 * */
    String buildCappWeb(boolean savePhp){
      // The diagram scan runs once per instance; later calls, such as those from
      // getTranslationMessage, reuse the stored coordinates and write pages only when asked.
      if(cappCoordinatesReady==false){
    	//XcosDiagram object:
    	int originX = 0;
    	int originY = 0;
    	boolean originSet = false;

    	// Attribute buffers for one start element, with room for 128 attributes.
    	String[] atts_nam = new String[128]; //is it enough?
    	String[] atts_val = new String[128];
	   	String charstring="";
	   	//actual superblock (DCU) index
	   	int actDcuIdx = -1;
	   	// Element depth: it rises at each start tag and falls at each end tag, and unit, function
	   	// and superblock levels are compared against it.
	   	int actualLevel = 0;
	   	//SuperBlock objects at all levels (this is where the xml search mostly runs):
	   	int nOfSblocks = 0;
	   	//actual control function index
	   	int actCfnIdx = -1;
	   	boolean inMatPosition=false;
		//set variables for identification of control function and superblock (see also DcuControlFcn.java)
	   	String sbid[]  = new String[1];
	   	String sbname[] = new String[1];
	   	// Temporary table of superblocks inside the current unit that are neither units nor
	   	// functions; it is reset at the unit's end after part of it is copied into the unit.
	   	String cappSblocks_name[] = new String[256];
	   	String cappSblocks_id[] = new String[256];
	   	int cappSblocks_place[] = new int[256];
	   	int cappSblocks_level[] = new int[256];
	   	int cappSblocks_x[] = new int[256];
	   	int cappSblocks_y[] = new int[256];
	   	int cappSblocks_w[] = new int[256];
	   	int cappSblocks_h[] = new int[256];
	   	boolean cappSblocks_opened[] = new boolean[256];
	   	// containsCfn marks superblocks that enclose at least one matched control function; only
	   	// those are copied into the unit.
	   	boolean containsCfn[] = new boolean[256];
	   	int DBG=0;
	   	String DBGSTR="";
	   	for(int j=0;j<256;j++){
	   		cappSblocks_opened[j] = false;
	   		containsCfn[j] = false;
	   		cappSblocks_place[j] = -1;
	   	}
	   	
		// Tag that closes a superblock in the chosen format.
		String sblocktag;
		if(ttype==XmlDiagElement.XCOS_1_0){
			sblocktag = "SuperBlock";
		}else{
			sblocktag = "Block";
		}
		//Superblock identification by partial names:
  		String partialName;
    	try{
			XMLInputFactory inFactory_0 = XMLInputFactory.newInstance();
			inFactory_0.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLEventReader eventReader_0 =
					inFactory_0.createXMLEventReader(new FileInputStream(srcf));
			while(eventReader_0.hasNext()){
				if(System.currentTimeMillis()>lastDispTim+1000){
					System.out.print(".");
        			lastDispTim = System.currentTimeMillis();
				}
				XMLEvent event = eventReader_0.nextEvent();
				if(event.getEventType() == XMLStreamConstants.START_ELEMENT){
					actualLevel++;
					String etag = event.asStartElement().getName().toString();
					Iterator iterator = event.asStartElement().getAttributes();
					int i=0;
					while(iterator.hasNext()){
						Attribute attribute = (Attribute)iterator.next();
	    				QName name = attribute.getName();
	    				String value = attribute.getValue();
	    				atts_nam[i] = name.getLocalPart();
	    				atts_val[i] = value;
	    				i++;
					}
					if(actDcuIdx<0){
						//search for new DCU superblock:
						boolean sbStart = false;
						// Outside a unit, the scan looks for a superblock whose name contains
						// 'dcu::' and whose id equals the last entry of a unit's address path;
						// that unit becomes current.
						partialName = "dcu::";
						sbStart = ifsblock(etag,atts_nam,atts_val,i,partialName,sbid,sbname);
						if(sbStart){
					          //Check if this superblock ID matches DCU ID
							for(int idcu=0;idcu<nCapp;idcu++){
								int ladd = capp[idcu].superBlock2.add.length - 1;
								if(capp[idcu].superBlock2.add[ladd].equals( sbid[0] )){
				   					actDcuIdx = idcu;
				   					// Storing the depth of the unit's opening tag lets its closing
				   					// tag be recognised below.
				   					capp[idcu].dcu_level = actualLevel;
				   					capp[idcu].superblockName = sbname[0];
				   					originX = 0;
						    		originY = 0;
						    		originSet = false;
  		    	                	//DCU superblock found
	         		                break;
	      	                	}
							}
						}
                   	}else{//actDcuIdx
                   		//look for new control function superblock:
                   		if(actCfnIdx<0){
                   			// Inside a unit and outside a function, a superblock containing
                   			// 'cfn::' whose id matches one of the unit's functions becomes the
                   			// current function.
                   			boolean startCfn = ifsblock(etag,atts_nam,atts_val,i,"cfn::",sbid,sbname);
                   			if(startCfn){
					          //Check if this superblock ID matches CFN ID
								for(int icfn=0;icfn<capp[actDcuIdx].nCfcn;icfn++){
									int ladd = capp[actDcuIdx].cFcn[icfn].superBlock2.add.length - 1;
									if(capp[actDcuIdx].cFcn[icfn].superBlock2.add[ladd].equals( sbid[0] )){
			   	   	                 	//CFN superblock found here
				   						actCfnIdx = icfn;
				   						capp[actDcuIdx].cFcn[icfn].cfn_level = actualLevel;
				   						capp[actDcuIdx].cFcn[icfn].superblockName = sbname[0];
				   						//find the closest superblock level in which this CFN is contained:
				   						capp[actDcuIdx].cFcn[icfn].cappSblocks_place = -1;
				   						// The function's parent is the innermost open superblock,
				   						// stored as 1000000 plus its temporary index so it can be
				   						// told apart when remapped at the unit's end; with none
				   						// open it stays -1, the unit's top level.
				   						for(int ib=nOfSblocks-1;ib>=0;ib--){
				   							if(cappSblocks_opened[ib]){
				   								capp[actDcuIdx].cFcn[icfn].cappSblocks_place = 1000000+ib; //remapped at DCU end
				   								//mark all opened superblocks as containing this CFN:
				   								for(int ib2=0;ib2<nOfSblocks;ib2++){
				   									if(cappSblocks_opened[ib2]){
				   										containsCfn[ib2] = true;
				   									}
				   								}
				   								break;
				   							}
				   						}
		         		                break;
		      	                	}
								}
								if(actCfnIdx>=0){
									//mark all opened superblocks as containing this CFN:
									for(int ib=nOfSblocks-1;ib>=0;ib--){
				        				if(cappSblocks_opened[ib]){
				        					containsCfn[ib] = true;
				        				}
				        			}
								}
                			}
	                	}
	                	if(actCfnIdx<0){
	                		//not DCU and not control function superblock:
	                		if(etag.equalsIgnoreCase("mxPoint")){
	                			for(int iatt=0;iatt<i;iatt++){
	                				if(atts_nam[iatt].equalsIgnoreCase("as")&&
	                				   atts_val[iatt].equalsIgnoreCase("origin")		
	        						){
	                					originSet = true;
	               						break;
	                				}
	                			}
	                			if(originSet){
	                				try{
		                				for(int iatt=0;iatt<i;iatt++){
		                					if(atts_nam[iatt].equalsIgnoreCase("x")){
		                					}else if(atts_nam[iatt].equalsIgnoreCase("y")){
		                					}
		                				}
	                				}catch(Exception e){
	                					int iii = 0;
	                					iii++;
	                				}
	                			}
	                		}
	                		// Other superblocks seen outside a function are pushed into the
	                		// temporary table with their depth and the innermost open one as
	                		// parent.
	                		boolean startSblock = ifsblock(etag,atts_nam,atts_val,i,null,sbid,sbname);
		                   	if(startSblock){
		                   		cappSblocks_level[nOfSblocks] = actualLevel;
		                   		cappSblocks_place[nOfSblocks] = -1; //default (DCU level)
		                   		cappSblocks_opened[nOfSblocks] = true;
		                   		cappSblocks_name[nOfSblocks] = sbname[0];
		                		//find the closest superblock level in which this one is an enclosed
		                		for(int ib=nOfSblocks-1;ib>=0;ib--){
		                			if(cappSblocks_opened[ib]){
		                				cappSblocks_place[nOfSblocks] = ib;
		                				break;
		                			}
		                		}
		                		nOfSblocks++;
		                	}
		                }
		            }
					int ib;
					// Finds the innermost open temporary superblock, whose geometry is filled when
					// no function is current.
					for(ib=nOfSblocks-1;ib>=0;ib--){
						if(cappSblocks_opened[ib]){
							break;
						}
					}
	                if(actCfnIdx>=0||ib>=0){//either control function or active superblock found
	                	int sblevel;
	                	if(actCfnIdx>=0){
	                		sblevel = capp[actDcuIdx].cFcn[actCfnIdx].cfn_level;
	                	}else{
	                		sblevel = cappSblocks_level[ib];
	                	}
	                	if(ttype==XmlDiagElement.XCOS_1_0){
	                		// XCOS_1_0: an mxGeometry exactly one level below the block carries
	                		// its x, y, height and width, parsed as doubles and truncated; e.g.
	                		// x='120.7' stores 120.
	                		if(etag.equalsIgnoreCase("mxGeometry")&&
	                				(actualLevel-1)==sblevel
	                			){
	                			for(int iatt=0;iatt<i;iatt++){
	                				if(atts_nam[iatt].equalsIgnoreCase("x")){
	                					try{
		                					double dv = Double.valueOf(atts_val[iatt]);
		                					if(actCfnIdx>=0){
		                						capp[actDcuIdx].cFcn[actCfnIdx].cappSblocks_x = (int)dv;
		                					}else{
		                						cappSblocks_x[ib] = (int)dv;
		                					}
	                					}catch(Exception e){};
	                				}
	                				if(atts_nam[iatt].equalsIgnoreCase("y")){
	                					try{
		                					double dv = Double.valueOf(atts_val[iatt]);
		                					if(actCfnIdx>=0){
		                						capp[actDcuIdx].cFcn[actCfnIdx].cappSblocks_y = (int)dv;
		                					}else{
		                						cappSblocks_y[ib] = (int)dv;
		                					}
	                					}catch(Exception e){};
	                				}
	                				if(atts_nam[iatt].equalsIgnoreCase("height")){
	                					try{
		                					double dv = Double.valueOf(atts_val[iatt]);
		                					if(actCfnIdx>=0){
		                						capp[actDcuIdx].cFcn[actCfnIdx].cappSblocks_h = (int)dv;
		                					}else{
		                						cappSblocks_h[ib] = (int)dv;
		                					}
	                					}catch(Exception e){};
	                				}
	                				if(atts_nam[iatt].equalsIgnoreCase("width")){
	                					try{
		                					double dv = Double.valueOf(atts_val[iatt]);
		                					if(actCfnIdx>=0){
		                						capp[actDcuIdx].cFcn[actCfnIdx].cappSblocks_w = (int)dv;
		                					}else{
		                						cappSblocks_w[ib] = (int)dv;
		                					}
	                					}catch(Exception e){};
	                				}
	                			}
	                		}
	                	}else{
	                		//search for position tag:
	                		boolean posatt = false;
	                		// Other format: a P element one level below the block with Name
	                		// 'Position' starts collecting its text, which is parsed at its end
	                		// tag.
	                		for(int iatt=0;iatt<i;iatt++){
	                			if(atts_nam[iatt].equalsIgnoreCase("Name")&&
	                					atts_val[iatt].equalsIgnoreCase("Position")){
	                				posatt = true;
	                			}
	                		}
	                		if(etag.equalsIgnoreCase("P")&&
	                			(actualLevel-1)==sblevel&&posatt
	                		  ){
	                			inMatPosition = true;
	                		}
	                	}
					}
				}//if(event.getEventType() == XMLStreamConstants.START_ELEMENT)
				if(event.getEventType() == XMLStreamConstants.CHARACTERS&&
						ttype!=XmlDiagElement.XCOS_1_0
						){
						charstring=charstring+event.asCharacters().toString();
				}
				if(event.getEventType() == XMLStreamConstants.END_ELEMENT){
					String etag = event.asEndElement().getName().toString();
					//identify the actual block and parameter to be overwritten:
    				int ib=-1;
    				if(actDcuIdx>=0){
	    				ib = nOfSblocks-1;
	    				for(;ib>=0;ib--){//superblocks are ordered by opening
	    					if(cappSblocks_opened[ib]){
	    						break;
	    					}
	    				}
	    				if(inMatPosition){
	    					if(etag.equalsIgnoreCase("P")){
	    						//read values
	    			    		double dval[][] = new double[4][4];//
	    			    		int ix=0;
	    			    		// getMatValues reports columns in the upper 16 bits and lines in
	    			    		// the lower; values are read row by row and the first four become
	    			    		// x, y, w and h, rounded. Example: 10.4, 20.6, 50, 30 gives 10,
	    			    		// 21, 50, 30.
	    			    		int err = DcuControlFcn.getMatValues( dval, 0, 0x7fffffff, charstring, (byte)0);
	    			    		int nc = err>>16;
	    			    		int nl = err & 0xffff;
	    			    		for(int ii=0;ii<nl;ii++){
	    			    			for(int j=0;j<nc;j++){
	    			    				if(actCfnIdx>=0){
		    				    			if(ix==0){
		    			    					capp[actDcuIdx].cFcn[actCfnIdx].cappSblocks_x = (int) Math.round(dval[ii][j]);
		    				    			}
		    			    				if(ix==1){
		    			    					capp[actDcuIdx].cFcn[actCfnIdx].cappSblocks_y = (int) Math.round(dval[ii][j]);
		    				    			}
		    			    				if(ix==2){
		    			    					capp[actDcuIdx].cFcn[actCfnIdx].cappSblocks_w = (int) Math.round(dval[ii][j]);
		    				    			}
		    			    				if(ix==3){
		    			    					capp[actDcuIdx].cFcn[actCfnIdx].cappSblocks_h = (int) Math.round(dval[ii][j]);
		    				    			}
	    			    				}else{
		    				    			if(ix==0){
		    			    					cappSblocks_x[ib] = (int) Math.round(dval[ii][j]);
		    				    			}
		    			    				if(ix==1){
		    			    					cappSblocks_y[ib] = (int) Math.round(dval[ii][j]);
		    				    			}
		    			    				if(ix==2){
		    			    					cappSblocks_w[ib] = (int) Math.round(dval[ii][j]);
		    				    			}
		    			    				if(ix==3){
		    			    					cappSblocks_h[ib] = (int) Math.round(dval[ii][j]);
		    				    			}
	    			    				}
				    					ix++;
				    				}
				    			}
	    			    		inMatPosition = false;
	    					}
	    				}
	    				else if(etag.equals(sblocktag)){//superblock ends
	    					// A closing block tag at the current function's depth ends the
	    					// function; otherwise it closes the innermost temporary superblock at
	    					// that depth, or with none open and at the unit's depth it ends the
	    					// unit.
	    					if(actCfnIdx>=0){
		    					if(capp[actDcuIdx].cFcn[actCfnIdx].cfn_level==actualLevel){
		    						//CFN superblock end
		    						actCfnIdx = -1;
		    					}
	    					}else {
		    					if(ib>=0){
		    						if(cappSblocks_level[ib]==actualLevel){
	    								//superblock end
		    							cappSblocks_opened[ib] = false;
				    				}
		    					}else
		    					{//ib == -1
	        						if(capp[actDcuIdx].dcu_level==actualLevel){
	        							//DCU superblock end
	        							//copy superblocks containing control functions to the permanent data structure:
	        							for(ib=0;ib<nOfSblocks;ib++){
	        				   				// Closed superblocks that enclose a function are
	        				   				// appended to the unit in temporary-table order, with
	        				   				// coordinates shifted by the origin.
	        				   				if(cappSblocks_opened[ib]==false&&containsCfn[ib]){
	        				              	int sbidx = capp[actDcuIdx].nOfSblocks;
	        				   				capp[actDcuIdx].cappSblocks_name[sbidx] = cappSblocks_name[ib];
	        				   				capp[actDcuIdx].cappSblocks_id[sbidx] = cappSblocks_id[ib];
	        					   			capp[actDcuIdx].cappSblocks_level[sbidx] = cappSblocks_level[ib];
	        					   			capp[actDcuIdx].cappSblocks_place[sbidx] = cappSblocks_place[ib];
	        					   			capp[actDcuIdx].cappSblocks_x[sbidx] = cappSblocks_x[ib] - originX;
	        					   			capp[actDcuIdx].cappSblocks_y[sbidx] = cappSblocks_y[ib] - originY;
	        					   			capp[actDcuIdx].cappSblocks_w[sbidx] = cappSblocks_w[ib];
	        					   			capp[actDcuIdx].cappSblocks_h[sbidx] = cappSblocks_h[ib];
	        				   				//set parent for next items...
	        				   				for(int ib2=ib+1;ib2<nOfSblocks;ib2++){
	        				   					// Later temporary blocks whose parent was ib now
	        				   					// point at the permanent index sbidx, and functions
	        				   					// tagged 1000000+ib get sbidx as their parent.
	        				   					if(cappSblocks_place[ib2]==ib)cappSblocks_place[ib2] = sbidx; //parent index
	        				   				}
	        				   				//set parent for all control functions contained directly within ib block: 
	        				   				for(int icfn=0;icfn<capp[actDcuIdx].nCfcn;icfn++){
	        					   				if(capp[actDcuIdx].cFcn[icfn].cappSblocks_place-1000000==ib){
	        					   					capp[actDcuIdx].cFcn[icfn].cappSblocks_place = sbidx;
	        					   				}
	        				   				}
	        			    	            capp[actDcuIdx].nOfSblocks++;
	        				   			}
	        				   		}
	        				   		
	        				   		if(originSet){
	            						//apply origin x, y to all control functions:
	            						for(int k=0;k<capp[actDcuIdx].nCfcn;k++){
	            							capp[actDcuIdx].cFcn[k].cappSblocks_x -= originX;
	            							capp[actDcuIdx].cFcn[k].cappSblocks_y -= originY;
	            						}
	        				   		}
	            				   	//clear at DCU end:
	            				   	actDcuIdx = -1;
	            				   	// The temporary table is cleared so the next unit starts
	            				   	// empty.
	            				   	for(int j=0;j<256;j++){
	            				   		cappSblocks_opened[j] = false;
	          				    		containsCfn[j] = false;
	            				   		cappSblocks_place[j] = -1;
	            				   	}
	            				   	nOfSblocks = 0;
	        					}
		    					}
		    				}
	    				}
	    			}//end object for DCU
					charstring="";
					actualLevel--;
				}
			}
			eventReader_0.close();
    	}catch ( Exception e ){
    		return "Error: parsing XML diagram";
    	}
  		// Set only after a full scan; a parsing exception returns an error text and leaves it
  		// false, so the next call scans again.
  		cappCoordinatesReady = true;
      }//if(cappCoordinatesReady==false)
	if(savePhp){
        //Fill DCU-s with web page data
		for(int idcu=0;idcu<nCapp;idcu++){
			long stim = System.currentTimeMillis();
			// Per unit: one I/O page capp_io_<ID>.php and one page per level, capp_<ID>.php for
			// the top and capp_<ID>_sb_<n>_<name>.php for stored superblock n; e.g. ID 5 and
			// superblock 0 named Pumps give capp_5_sb_0_Pumps.php.
			String webnameio = "capp_io"+"_"+String.valueOf(capp[idcu].UnitID_Encoding&0xffffL)+".php";
	    	File dcuwebfioProcess=null;
			File dcuwebfio;
			if(visualizationPath.isEmpty()){
				dcuwebfio = new File(dstf,webnameio);
			}else{
				dcuwebfio = new File(visualizationPath,webnameio);
				File dirProcess = new File(visualizationPath+"/process");
	    		// If a 'process' folder exists under visualizationPath, a second set of pages in
	    		// the newer layout is written there under 'application_' names.
	    		if(dirProcess.exists()&&dirProcess.isDirectory()){
    				//process-visualization specific:
    				dcuwebfioProcess = new File(visualizationPath+"/process",webnameio);
	    		}
			}
			
			try {
				PrintWriter writerioProcess = null;
				if(dcuwebfioProcess!=null){
					writerioProcess = new PrintWriter(dcuwebfioProcess, "UTF-8");
				}
				PrintWriter writerio = new PrintWriter(dcuwebfio, "UTF-8");
				//get parameters of this superblock and write into the web pages.
    			int diagsize = 685;
 				// The I/O page gets its header first; addWebPageCfn appends entries to it for
 				// functions whose names mark a physical channel.
 				addWebPageHeaderIO(writerio,(int)(capp[idcu].UnitID_Encoding&0xffffL),
						"dcufront.png",diagsize);
    			if(dcuwebfioProcess!=null){
 				addWebPageHeaderIO(writerioProcess,(int)(capp[idcu].UnitID_Encoding&0xffffL),
						"dcufront.png",diagsize);
    			}
 				// isb -1 is the unit's top level, matched by functions whose parent stayed -1;
 				// other values are the stored superblocks.
 				for(int isb=-1;isb<capp[idcu].nOfSblocks;isb++){
 					String webname;
 					String imgname;
 					String webnameApp;
  					String imgnameApp;
 					if(isb==-1){
 						webname = "capp_"+String.valueOf(capp[idcu].UnitID_Encoding&0xffffL)+".php";
 						imgname = "capp_"+String.valueOf(capp[idcu].UnitID_Encoding&0xffffL)+".png";
 						webnameApp = "application_"+String.valueOf(capp[idcu].UnitID_Encoding&0xffffL)+".php";
 						imgnameApp = "application_"+String.valueOf(capp[idcu].UnitID_Encoding&0xffffL)+".png";
 					}else{
 						webname = "capp_"+String.valueOf(capp[idcu].UnitID_Encoding&0xffffL)+
 								"_sb_"+String.valueOf(isb)+
 							"_"+capp[idcu].cappSblocks_name[isb]+".php";
 						imgname = "capp_"+String.valueOf(capp[idcu].UnitID_Encoding&0xffffL)+
 								"_sb_"+String.valueOf(isb)+
 							"_"+capp[idcu].cappSblocks_name[isb]+".png";
 						webnameApp = "application_"+String.valueOf(capp[idcu].UnitID_Encoding&0xffffL)+
 								"_sb_"+String.valueOf(isb)+
								"_"+capp[idcu].cappSblocks_name[isb]+".php";
 						imgnameApp = "application_"+String.valueOf(capp[idcu].UnitID_Encoding&0xffffL)+
								"_sb_"+String.valueOf(isb)+
							"_"+capp[idcu].cappSblocks_name[isb]+".jpeg";
 					}
 			    	File dcuwebfProcess=null;
 					File dcuwebf;
 					if(visualizationPath.isEmpty()){
 						dcuwebf = new File(dstf,webname);
 					}else{
 						dcuwebf = new File(visualizationPath,webname);
 						if(dcuwebfioProcess!=null){
     						dcuwebfProcess = new File(visualizationPath+"/process",webnameApp);
 						}
 					}
					PrintWriter writer = new PrintWriter(dcuwebf, "UTF-8");
					PrintWriter writerProcess=null;
					if(dcuwebfProcess!=null){
    					writerProcess = new PrintWriter(dcuwebfProcess, "UTF-8");
					}
    				addWebPageHeader(writer,(int)(capp[idcu].UnitID_Encoding&0xffffL),
    						imgname,10061,false);
    				if(dcuwebfioProcess!=null){
        				addWebPageHeader(writerProcess,(int)(capp[idcu].UnitID_Encoding&0xffffL),
        						imgnameApp,10061,true);
    				}
    				//relevant for isb:
    				int icvar = 0;
    				// icvar restarts at 0 for each page and advances by each listed function's
    				// output count; it gives the ids written for the output blocks on that page.
    				for(int icfn=0;icfn<capp[idcu].nCfcn;icfn++){
    					if(capp[idcu].cFcn[icfn].cappSblocks_place==isb){
    						addWebPageCfn(writer,writerio,capp[idcu].cFcn[icfn],icfn,icvar,false);
    	        			if(dcuwebfioProcess!=null){
                				addWebPageCfn(writerProcess,writerioProcess,capp[idcu].cFcn[icfn],icfn,icvar,true);
    	        			}
    						icvar+=capp[idcu].cFcn[icfn].getNoutputs();
    					}
    				}
    				// Child superblocks of this level become links to their own pages.
    				for(int ib=0;ib<capp[idcu].nOfSblocks;ib++){
    					if(capp[idcu].cappSblocks_place[ib]==isb){
    						webname = "capp_"+String.valueOf(capp[idcu].UnitID_Encoding&0xffffL)+
    								"_sb_"+String.valueOf(ib)+
    							"_"+capp[idcu].cappSblocks_name[ib]+".php";
    						addWebPageSblock(writer, capp[idcu],ib,webname,false);
    		        		 if(dcuwebfioProcess!=null){
        						addWebPageSblock(writerProcess, capp[idcu],ib,webname,true);
    		        		 }
    					}	
    				}
    				addWebPageFooter(writer,false);
					writer.close();
					if(dcuwebfioProcess!=null){
						addWebPageFooter(writerProcess,true);
    					writerProcess.close();
					}
					addWebPageFooterIO(writerio);
					writerio.close();
					if(dcuwebfioProcess!=null){
						addWebPageFooterIO(writerioProcess);
    					writerioProcess.close();
					}
					//copy pages into the local web server directories on Unix-like systems
					try{
					    // On systems whose name contains 'nix' or 'nux', or 'aix' after the first
					    // character, the pages are also copied into the fixed web server folders
					    // named below when those exist; copy failures only print a message.
					    String OS = System.getProperty("os.name").toLowerCase();
					    if (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") > 0 ){
    						String wwwPath = "/var/www/html";
    				    	String procPath = "/var/www/html/process"; //web files visible from outside editor mode   				    	
    				    	File f = new File(wwwPath);
    				    	File fprocess = new File(procPath);
    				    	if(f.exists() && f.isDirectory()) {
    				    		File fw = new File(wwwPath,dcuwebf.getName()); 
    				    		Files.copy(dcuwebf.toPath(), fw.toPath(), StandardCopyOption.REPLACE_EXISTING);
    				    	}
    				    	if(dcuwebfioProcess!=null){
    				        	if(fprocess.exists() && fprocess.isDirectory()) {
    				        		File fwproc = new File(procPath,webnameApp); 
    				        		Files.copy(dcuwebfProcess.toPath(), fwproc.toPath(), StandardCopyOption.REPLACE_EXISTING);
    				        	}
    				    	}
					    }
					}catch(Exception e){
						System.out.println("Error copying aplication files to var/www/html/process");
					}
					

 				}
				long totaltim = stim-System.currentTimeMillis();
				totaltim++;
			} catch (Exception e) {
				// A failure writing pages stops at the current unit and returns an error text.
				return "Error: writing web pages.";
			}
		}
	}
	return null;
    }//buildCappWeb()
    
    /**
     * This function adds superblock link to the web page.
     * @param writer - the writer of the web page.
     * @param capp - the control application.
     * @param sbidx - index of superblock.
     * @param webpg - previously defined web page file name for this superblock.
     */
    void addWebPageSblock(PrintWriter writer,DcuControlApp capp, int sbidx,String webpg,boolean newVizual)
    {
    	// Emits PHP that adds a text-link element at the superblock's diagram position plus the
    	// page offsets, labelled with its escaped name and pointing at its page with '?sviewid=1'.
    	writer.println("$dispvars[$inx] = $disp_txtlink_template;");
    	writer.println("$dispvars[$inx][\"x\"] = "+String.valueOf(capp.cappSblocks_x[sbidx])+"+$xoff;");
    	writer.println("$dispvars[$inx][\"y\"] = "+String.valueOf(capp.cappSblocks_y[sbidx])+"+$yoff;");
    	writer.println("$dispvars[$inx][\"label\"] = \""+phpStringContent(capp.cappSblocks_name[sbidx])+"\";");
    	writer.println("$dispvars[$inx][\"panel\"] = \""+phpStringContent(webpg)+"?sviewid=1\";");
    	writer.println("$inx=$inx+1;");
    	writer.println("");
	}//void addWebPageSblock(PrintWriter writer,DcuControlApp capp, int sbidx,String webpg)

    /**
     * This function adds control function to previously defined web page (nested into superblock).
     * Writes also real value block for function outputs.
     * @param writer - the writer of the web page.
     * @param writerio - the writer of the I/O web page.
     * @param cfn - control function.
     * @param icfn - number of the function within the main web page for DCU.
     * @param icvar - number of the output within the main web page for DCU. 
     */
    void addWebPageCfn(PrintWriter writer, PrintWriter writerio,DcuControlFcn cfn,int icfn,int icvar,boolean newVizual){
     try{
     	String fnam = cfn.superblockName;
     	// Emits one control-function entry and then one real-value entry per output; the function
     	// label drops 'cfn::' and its x is shifted 20 units right.
     	writer.println("$dispvars[$inx] = $disp_cfun_template;");
     	writer.println("$dispvars[$inx][\"id\"] = "+String.valueOf(icfn)+";");
     	if(newVizual==false){
         	writer.println("$dispvars[$inx][\"name\"] =\""+phpStringContent(cfn.superblockName)+"\";");
     	}
     	writer.println("$dispvars[$inx][\"x\"] = "+
     		String.valueOf(cfn.cappSblocks_x+20)+"+$xoff;");
     	writer.println("$dispvars[$inx][\"y\"] = "+
     		String.valueOf(cfn.cappSblocks_y)+"+$yoff;");
     	String fname = cfn.superblockName.replace("cfn::", "");
     	writer.println("$dispvars[$inx][\"label\"] = \""+phpStringContent(fname)+"\";");
     	writer.println("$dispvars[$inx][\"panel\"] = \"cfunpanel.php\";");
     	writer.println("$inx=$inx+1;");
     	writer.println("");
     	//one block per output (real value block!):
     	for(int io=0;io<cfn.getNoutputs();io++){
	     	writer.println("$dispvars[$inx] = $disp_realval_template;");
	     	writer.println("$dispvars[$inx][\"id\"] = "+String.valueOf(icvar+io)+";");
	     	if(newVizual==false){
		     	writer.println("$dispvars[$inx][\"name\"] = \""+phpStringContent(cfn.cVar[io].CVarDescription_name)+"\";");
	     	}
	     	writer.println("$dispvars[$inx][\"label\"] = \""+String.valueOf(io)+":\";");
	     	writer.println("$dispvars[$inx][\"x\"] = "+
	     			String.valueOf(cfn.cappSblocks_x+cfn.cappSblocks_w)+"+$xoff;");
	     	// Output blocks sit at the right edge (x + w), 15 units apart starting 13 below the
	     	// top; e.g. y 100 gives 113, 128, 143.
	     	writer.println("$dispvars[$inx][\"y\"] = "+
	     			String.valueOf((cfn.cappSblocks_y+io*15+13))+"+$yoff;");
	     	writer.println("$dispvars[$inx][\"panel\"] = \"cvarpanel.php\";");
	     	writer.println("$dispvars[$inx][\"phunit\"] = \"\";");
	     	writer.println("$inx=$inx+1;");
	     	writer.println("");
     		//third step - print physical input and outputs
	     	{
     			// This block runs once per output, so a function marked as physical I/O adds one
     			// I/O-page entry per output, all at the same position.
     			boolean someio = false;
     			int x=0;
     			int y=0;
     			String label="";
     			// The channel number is read from up to two characters after 'AO', 'AI', 'DI' or
     			// 'DO' in the superblock name; if they do not parse as an integer no I/O entry is
     			// written. Example: 'AO3' gives label 'AO3:' at x 120, y 320 + 17*2 = 354.
     			int inx = fnam.indexOf("AO");
     			if(inx>=0){
     				someio = true;
         			int iend = inx+4;
         			if(iend>=fnam.length())iend = fnam.length();
     				String rest = fnam.substring(inx+2, iend);
     				try{
     					int ii = Integer.valueOf(rest);
     					label = "AO"+String.valueOf(ii)+":";
     					x = 120;
     					y = 320+17*(ii-1);
     				}catch(Exception ee){someio=false;}
     			}else{
     				inx = fnam.indexOf("AI");
     				if(inx>=0){
     					someio = true;
             			int iend = inx+4;
             			if(iend>=fnam.length())iend = fnam.length();
         				String rest = fnam.substring(inx+2, iend);
         				try{
         					int ii = Integer.valueOf(rest);
         					// Names containing 'Physical' go to the right column with label AI,
         					// others to the left column with 'conv.AI'.
         					if(fnam.indexOf("Physical")>=0){
             					x = 120;
                 				label = "AI"+String.valueOf(ii)+":";
         					}else{
             					x = 10;
                 				label = "conv.AI"+String.valueOf(ii)+":";
         					}
         					// Odd channels use base y 490 and even ones 650, then the tens digit
         					// sets the row; e.g. AI21 gives 20/10 = 2, so y = 490 + 17 = 507.
         					if((ii&1)>0){
         						y = 490;
         						ii=ii-1;
         					}else{
         						y = 650;
         						ii=ii-2;
         					}
         					ii/=10;//modul number
         					y = y+17*(ii-1);
         				}catch(Exception ee){someio=false;}
     				}else if( (fnam.indexOf("DI")>=0)||
 						 (fnam.indexOf("DO")>=0)){
     					inx = fnam.indexOf("DI");
     					if(inx<0)inx = fnam.indexOf("DO");
     					someio = true;
     					try{
     	         			int iend = inx+4;
     	         			if(iend>=fnam.length())iend = fnam.length();
     	     				String rest = fnam.substring(inx+2,iend);
     	     				int ii =-1;
     	     				try{
     		     				ii = Integer.valueOf(rest);
         						if(fnam.indexOf("DI")>=0){
        	         				label = "DI"+String.valueOf(ii)+":";
         						}else{
        	         				label = "DO"+String.valueOf(ii)+":";
         						}
     		     				x = 540;
     		     				// The last digit picks the base y (1: 650, 2: 490, 3: 320, 4: 160;
     		     				// other digits write no entry) and the row is |9 - tens|. Example:
     		     				// DI23 gives base 320, tens 2, row 7, so y = 320 + 17*6 = 422.
     		     				int module = ii-(ii/10)*10;
     		     				switch(module){
     		     					case 1: 
     		     						y = 650; ii=ii-1; break;
     		     					case 2: 
     		     						y = 490; ii=ii-2; break;
     		     					case 3: 
     		     						y = 320; ii=ii-3; break;
     		     	     				case 4: 
     		     						y = 160; ii=ii-4; break;
     		     					default:
     		     						someio = false;break;
     		     				}
     		     				ii/=10;//modul number
     		     				ii = Math.abs(9-ii);
     		     				y = y+17*(ii-1);
     	     				}catch(Exception e){someio = false;}
         				}catch(Exception ee){someio=false;}
     				}
     			}
 				// I/O entries use absolute coordinates, without the $xoff/$yoff offsets used on
 				// the diagram pages.
 				if(someio){
 			     	writerio.println("$dispvars[$inx] = $disp_realval_template;");
 			     	writerio.println("$dispvars[$inx][\"id\"] = "+String.valueOf(icvar+io)+";");
 			     	writerio.println("$dispvars[$inx][\"name\"] = \""+phpStringContent(cfn.cVar[io].CVarDescription_name)+"\";");
 			     	writerio.println("$dispvars[$inx][\"label\"] = \""+label+"\";");
 			     	writerio.println("$dispvars[$inx][\"x\"] = "+String.valueOf(x)+";");
 			     	writerio.println("$dispvars[$inx][\"y\"] = "+String.valueOf(y)+";");
 			     	writerio.println("$dispvars[$inx][\"panel\"] = \"cvarpanel.php\";");
 			     	writerio.println("$dispvars[$inx][\"phunit\"] = \"\";");
 			     	writerio.println("$inx=$inx+1;");
 			     	writerio.println("");
 				}
	     	}
     	}
 	}catch ( Exception e ){e.printStackTrace();}
    }
    
    /**
     * Tells whether a start element opens a superblock and returns its id and name through id[0]
     * and nam[0], which are set on every call and are empty when absent. XCOS_1_0 takes any
     * SuperBlock with its value and id attributes; the other format takes a Block with BlockType
     * SubSystem and reads both id and name from Name. With nameIndicator set, the result is true
     * only if the name contains it.
     */
    boolean ifsblock(String etag,String[] atts_nam,String[] atts_val,
    		int natts,String nameIndicator,String[] id,String[] nam){
    	//extract superblock value parameters
    	String sbname_att;
    	String sbid_att;
    	String sbname="";
    	String sbid="";
    	boolean sbStart = false;
    	if(ttype==XmlDiagElement.XCOS_1_0){
    		sbname_att = "value";
    		sbid_att = "id";
    		if(etag.equalsIgnoreCase("SuperBlock")){
    			sbStart = true;
    		}
		}else{
			//for PC/MATLAB variant the value in DCU block is in attribute Name
    		sbname_att = "Name";
    		sbid_att = "Name";
    		if(etag.equalsIgnoreCase("Block")){
    			for(int iatt=0;iatt<natts;iatt++){
    				if(atts_nam[iatt].equalsIgnoreCase("BlockType")&&
    					atts_val[iatt].equalsIgnoreCase("SubSystem")){
    					sbStart = true;break;
    				}
    			}
    		}
		}
    	if(sbStart){
    		if(nameIndicator!=null){
    			//compare SBname with text indicator:
    			sbStart = false;
    			for(int iatt=0;iatt<natts;iatt++){
    				if(atts_nam[iatt].equals(sbname_att)){
    					sbname = atts_val[iatt];
    					if(sbname.indexOf(nameIndicator)>=0)sbStart=true;
    				}
    				if(atts_nam[iatt].equals(sbid_att)){
    					sbid = atts_val[iatt];
    				}
    			}
    		}else{
				for(int iatt=0;iatt<natts;iatt++){
					if(atts_nam[iatt].equals(sbname_att)){
						sbname = atts_val[iatt];
					}
					if(atts_nam[iatt].equals(sbid_att)){
						sbid = atts_val[iatt];
					}
				}
    		}
    	}
		id[0] = sbid;
		nam[0] = sbname;
		return sbStart;
    }

     /**
      * Writes the PHP preamble of a diagram page: display templates bound to the unit ID, the
      * background image, and view offsets. With newVisual false it starts the session and a fresh
      * $dispvars list at index 0; otherwise it does neither and starts $inx at 1.
      */
     void addWebPageHeader(PrintWriter writer,int unitid, String imgname,int siz,boolean newVisual){
    	writer.println("<?php");
    	writer.println("$tunit_str = 'sec';");
    	writer.println("$tunit = 1;");
    	writer.println("$dispvar_init = (object) array(\"font\"=>\"Arial\", \"fontsize\"=>\"10px\", "+
    					"\"unitfontsize\"=>\"9px\", \"unitfontsizebin\"=>\"9px\", "+
    					"\"element_backgroundcolor\"=>\"rgba(10,10,10,0.6)\", \"textcolor\"=>\"white\", \"canavas\"=>"+
    					"\"images/"+phpStringContent(imgname)+"\");");
    	writer.println("$GLOBALS['security_lowest_level'] = 15;");
    	writer.println("$GLOBALS['show_panel_errors'] = false;");
    	writer.println("$disp_realval_template = array(\"unitid\"=>"+
    					String.valueOf(unitid)+", \"label\"=> \"\", \"id\"=>-1,"+
    					" \"name\"=>\"\", \"disptype\"=>1, \"errimg\"=>"+
    		"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
    		"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
    		"\"x\"=>100, \"y\"=>100, \"value\"=> 0, \"state\"=>2, \"phunit\"=>\"%\","+
    		" \"panel\"=>\"\", \"numform\"=>\"%3.3f\", 'sampletime'=> 0);");
	   	writer.println("$disp_binval_template = array(\"unitid\"=>"+
				String.valueOf(unitid)+", \"label\"=> \"\", \"id\"=>-1,"+
		" \"name\"=>\"\", \"disptype\"=>2, \"one\"=>\"ON\", \"zero\"=>\"OFF\", \"errimg\"=>"+
		"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
		"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
		"\"x\"=>1, \"y\"=>1, \"value\"=> 0, \"state\"=>1,"+
		" \"panel\"=>\"\", 'sampletime'=> 0);");
		writer.println("$disp_binvalimg_template = array(\"unitid\"=>"+
				String.valueOf(unitid)+", \"label\"=> \"\", \"id\"=>-1,"+
		" \"name\"=>\"\", \"disptype\"=>3, \"one\"=>\"images/bval_on.jpg\", \"zero\"=>\"images/bval_off.jpg\", \"errimg\"=>"+
		"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
		"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
		"\"x\"=>1, \"y\"=>1, \"value\"=> 0, \"state\"=>1,"+
		" \"panel\"=>\"autoswitch\", 'sampletime'=> 0);");
		writer.println("$disp_binvalimg_autoswitch_template = array(\"unitid\"=>"+
				String.valueOf(unitid)+", \"label\"=> \"\", \"id\"=>-1,"+
		" \"name\"=>\"\", \"disptype\"=>4, \"one\"=>\"images/on_button.png\", \"zero\"=>"+
				"\"images/off_button.png\", \"errimg\"=>"+
		"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
		"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
		"\"x\"=>1, \"y\"=>1, \"value\"=> 0, \"state\"=>1,"+
		" \"panel\"=>\"\", 'sampletime'=> 0);");
    	writer.println("$disp_cfun_template = array(\"unitid\"=>"+
    					String.valueOf(unitid)+", \"disptype\"=>100, \"label\"=> \"\","+
    					" \"id\"=>-1,"+
    					" \"name\"=>\"\", \"errimg\"=>"+
    		"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
    		"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
    		"\"state\"=>1);");
    	writer.println("$disp_siglink_template = array(\"unitid\"=>"+
    					String.valueOf(unitid)+", \"disptype\"=>200, \"graphid\"=>0, \"label\"=> \"\","+
    					" \"id\"=>\"\", \"width\"=>200, \"height\"=>200, \"graphtype\" => 0, \"timespan\"=>10,"+
    					" \"errimg\"=>"+
    		"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
    		"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
    		"\"state\"=>1);");
    	writer.println("$disp_signal_template = array(\"unitid\"=>"+
    					String.valueOf(unitid)+", \"disptype\"=>201, \"graphid\"=>0, \"label\"=> \"\","+
    					" \"id\"=>\"\", \"width\"=>200, \"height\"=>200, \"ylabel\"=>\"\", \"timespan\"=>10,"+
    					" \"errimg\"=>"+
    		"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
    		"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
    		"\"state\"=>1);");
    	//template used for superblock links:
    	writer.println("$disp_txtlink_template = array(\"unitid\"=>"+
    					String.valueOf(unitid)+", \"label\"=>\"\", \"disptype\"=>300, \"x\"=>100, "+
    					"\"y\"=>100, \"panel\"=>\"\", \"errimg\"=>"+
    				"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
    				"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
    				"\"state\"=>2);");
    	writer.println("$xoff=0;");
    	writer.println("$yoff=0;");
    	writer.println("$xoffdiag=0;");
    	writer.println("$yoffdiag=0;");
    	writer.println("$diagsize="+
    					String.valueOf(siz)+";");
    	writer.println("$diagname=\"images/"+phpStringContent(imgname)+"\";"); 
    	if(newVisual==false){
	    	writer.println("session_start();");
    	}
    	writer.println("$viewname = basename($_SERVER['PHP_SELF']);");
    	// POSTed offsets take priority; otherwise the view stored in the session under this page's
    	// file name supplies $xoff and $yoff.
    	writer.println("if (!empty ($_POST[\"xoff\"])){");
    	writer.println("$xoff=$_POST[\"xoff\"];");
    	writer.println("$yoff=$_POST[\"yoff\"];");
    	writer.println("$xoffdiag=$_POST[\"xoffdiag\"];");
    	writer.println("$yoffdiag=$_POST[\"yoffdiag\"];");
    	writer.println("$diagsize=$_POST[\"diagsize\"];");
    	writer.println("$diagname=$_POST[\"diagname\"];}");
    	writer.println("else{");
    	writer.println("if(!empty ($_SESSION[\"dataviews\"])){");
    	writer.println("$nv = count($_SESSION[\"dataviews\"]);");
    	writer.println("$allviews = $_SESSION[\"dataviews\"];}");
    	writer.println("else{$nv=0;}");
    	writer.println("for($i = 0; $i < $nv; $i++ ){");
    	writer.println("$ele = $allviews[$i];");
    	writer.println("if(strcmp($ele->name,$viewname)==0){");
    	writer.println("$actview = $ele;");
    	writer.println("break;}");
    	writer.println("}");
    	writer.println("if (!empty ($actview)){");
    	writer.println("$xoff = $actview->xoff;");
    	writer.println("$yoff = $actview->yoff;");
    	writer.println("}");
    	writer.println("}");
    	if(newVisual==false){
	    	writer.println("$inx=0;");
	    	writer.println("$dispvars = array();");
    	}else{
	    	writer.println("$inx=1;");
    	}
    	writer.println("");
	}//void addWebPageHeader(printwriter)
    
     /**
      * Preamble for the I/O page: the same templates with smaller text and '%3.3g' number format,
      * no offset or session handling, and a fresh $dispvars list starting at index 0 in every
      * case.
      */
     void addWebPageHeaderIO(PrintWriter writer,int unitid, String imgname,int siz){
     	writer.println("<?php");
     	writer.println("$tunit_str = 'sec';");
     	writer.println("$tunit = 1;");
     	writer.println("$dispvar_init = (object) array(\"font\"=>\"Arial\", \"fontsize\"=>\"8px\", "+
     					"\"unitfontsize\"=>\"9px\", \"unitfontsizebin\"=>\"9px\", "+
     					"\"textcolor\"=>\"white\", \"canavas\"=>"+
     					"\"images/"+imgname+"\");");
     	writer.println("$disp_realval_template = array(\"unitid\"=>"+
     					String.valueOf(unitid)+", \"label\"=> \"\", \"id\"=>-1,"+
     					" \"name\"=>\"\", \"disptype\"=>1, \"errimg\"=>"+
     		"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
     		"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
     		"\"x\"=>100, \"y\"=>100, \"value\"=> 0, \"state\"=>2, \"phunit\"=>\"%\","+
     		" \"panel\"=>\"\", \"numform\"=>\"%3.3g\", 'sampletime'=> 0);");
 	   	writer.println("$disp_binval_template = array(\"unitid\"=>"+
 				String.valueOf(unitid)+", \"label\"=> \"\", \"id\"=>-1,"+
 		" \"name\"=>\"\", \"disptype\"=>2, \"one\"=>\"ON\", \"zero\"=>\"OFF\", \"errimg\"=>"+
 		"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
 		"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
 		"\"x\"=>1, \"y\"=>1, \"value\"=> 0, \"state\"=>1,"+
 		" \"panel\"=>\"\", 'sampletime'=> 0);");
 		writer.println("$disp_binvalimg_template = array(\"unitid\"=>"+
 				String.valueOf(unitid)+", \"label\"=> \"\", \"id\"=>-1,"+
 		" \"name\"=>\"\", \"disptype\"=>3, \"one\"=>\"images/bval_on.jpg\", \"zero\"=>\"images/bval_off.jpg\", \"errimg\"=>"+
 		"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
 		"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
 		"\"x\"=>1, \"y\"=>1, \"value\"=> 0, \"state\"=>1,"+
 		" \"panel\"=>\"autoswitch\", 'sampletime'=> 0);");
 		writer.println("$disp_binvalimg_autoswitch_template = array(\"unitid\"=>"+
 				String.valueOf(unitid)+", \"label\"=> \"\", \"id\"=>-1,"+
 		" \"name\"=>\"\", \"disptype\"=>4, \"one\"=>\"images/on_button.png\", \"zero\"=>"+
 				"\"images/off_button.png\", \"errimg\"=>"+
 		"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
 		"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
 		"\"x\"=>1, \"y\"=>1, \"value\"=> 0, \"state\"=>1,"+
 		" \"panel\"=>\"\", 'sampletime'=> 0);");
     	writer.println("$disp_cfun_template = array(\"unitid\"=>"+
     					String.valueOf(unitid)+", \"disptype\"=>100, \"label\"=> \"\","+
     					" \"id\"=>-1,"+
     					" \"name\"=>\"\", \"errimg\"=>"+
     		"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
     		"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
     		"\"state\"=>1);");
     	writer.println("$disp_siglink_template = array(\"unitid\"=>"+
     					String.valueOf(unitid)+", \"disptype\"=>200, \"graphid\"=>0, \"label\"=> \"\","+
     					" \"id\"=>\"\", \"width\"=>200, \"height\"=>200, \"graphtype\" => 0, \"timespan\"=>10,"+
     					" \"errimg\"=>"+
     		"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
     		"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
     		"\"state\"=>1);");
     	writer.println("$disp_signal_template = array(\"unitid\"=>"+
     					String.valueOf(unitid)+", \"disptype\"=>201, \"graphid\"=>0, \"label\"=> \"\","+
     					" \"id\"=>\"\", \"width\"=>200, \"height\"=>200, \"ylabel\"=>\"\", \"timespan\"=>10,"+
     					" \"errimg\"=>"+
     		"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
     		"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
     		"\"state\"=>1);");
     	//template used for superblock links:
     	writer.println("$disp_txtlink_template = array(\"unitid\"=>"+
     					String.valueOf(unitid)+", \"label\"=>\"\", \"disptype\"=>300, \"x\"=>100, "+
     					"\"y\"=>100, \"panel\"=>\"\", \"errimg\"=>"+
     				"\"images/dval_err.jpg\", \"okimg\"=>\"images/dval_ok.jpg\", "+
     				"\"almimg\"=>\"images/dval_alarm.jpg\", \"ovrdimg\"=>\"images/dval_ovrd.jpg\", "+
     				"\"state\"=>2);");
     	writer.println("$inx=0;");
     	writer.println("$dispvars = array();");
     	writer.println("");
 	}//void addWebPageHeaderIO(printwriter)
     
     
     /**
      * Closes a diagram page; pages of the older layout first include the shared display script.
      */
     void addWebPageFooter(PrintWriter writer,boolean newVizual)
    {
		if(newVizual==false){
			writer.println("include(\"visualization_display_capp.php\");");
		}
     	writer.println("?>");
	}//addWebPageFooter(printwriter)

     /**
      * Closes an I/O page with its own display include, used for both the older and the process
      * layout.
      */
     void addWebPageFooterIO(PrintWriter writer)
     {
  		writer.println("include(\"visualization_display_nouser.php\");");
      	writer.println("?>");
 	}//addWebPageFooterIO(printwriter)

     /** Escapes text for use inside a PHP double-quoted string literal. */
     private static String phpStringContent(String s){
    	 // Backslashes are escaped first so the backslashes added for quotes and dollar signs are
    	 // not doubled; escaping '$' stops PHP variable interpolation. Example: a"b$c becomes
    	 // a\"b\$c, and a null input becomes the text 'null'.
    	 String v = String.valueOf(s);
    	 return v.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$");
     }
     
     
    /** Function iterates through child nodes of an element to find 
 * sub-elements of given tag name.
	 * @param el <b> - the searched element </b>
 * @param tagName <b> - tag string of the searched sub-elements</b>
 * @param resEl <b> - the array of found sub-elements</b>
	 * @return - number of found sub-elements.
 * */
	public static int findSubElements(Element el,String tagName,Element[] resEl){
		// Only direct child elements are checked, with exact tag comparison; resEl must have room
		// for all matches.
		int nEl = 0;
	    NodeList childList = el.getChildNodes();
	    for (int i = 0; i < childList.getLength(); i++) {
	        Node child = childList.item(i);
	         if (child instanceof Element) 
	         {
				Element eChild = (Element)child;
	         	if(((Element) child).getTagName().equals(tagName)){
	         		resEl[nEl++] = eChild;
				}
	          }
	     }
		return nEl;
	}//(Element el,String tagName,Element[] resEl)


    
	/**This method returns attribute value for specified attribute name.
	 * @param el <b> - XML element to be searched </b>
	 * @param attrNam <b> - string with attribute name to be searched (such as "value") </b>
	 * @return - attribute value found or null if attribute name not found.
	 * */
	public static String readElementAttrXml(Element el,String attrNam){
    	// Returns the value of the first attribute whose node name equals attrNam exactly; node
    	// names include any namespace prefix.
    	NamedNodeMap ctxAttrs = el.getAttributes();
    	for(int k=0;k<ctxAttrs.getLength();k++){
    		Node ctxAttr=ctxAttrs.item(k);
    		String ctxAttrName = ctxAttr.getNodeName();
			String valAttr = ctxAttr.getNodeValue();
    		if(ctxAttrName.equals(attrNam)){
				return valAttr;
    		}
		}
    	return null;
	}//(Element el,String attrNam)

	


}//class UserCommandTranslator2
