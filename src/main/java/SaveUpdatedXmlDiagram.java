/*
 * Reads an Xcos diagram with SAX and copies every element, attribute and text through a StAX
 * writer into a memory buffer, replacing some value attributes with the identifiers of the
 * translated control functions held by the translator. Replacement happens only for the XCOS_1_0
 * format; other formats are copied unchanged. A state machine walks from a unit superblock marked
 * "dcu::", to its cUnitIdNumber context entry, then to each "cfn::" function superblock, whose
 * cFunXcosId and cFunId context entries and mask data line are rewritten. A table of completed
 * functions is checked at document end, and the file is overwritten only when err stayed zero.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class SaveUpdatedXmlDiagram.
 * Parsing XML diagram file from Xcos and writing into it the identifiers
 * of the control functions of the translated control applications.
 */
public class SaveUpdatedXmlDiagram  extends DefaultHandler {
	int diagram_format;
	UserCommandTranslator2 translat;
	File diagram_file;
	/**
	 * Zero while all is well; once above zero every handler returns early and the file is not
	 * rewritten, with mess holding the reason.
	 */
	int err;
	String mess;
	XMLStreamWriter writer;
	/**
	 * dcuid is -2 while searching for a unit superblock, -1 inside one before its ID is read, and
	 * the unit ID number afterwards; idcu is the matching index into translat.capp.
	 */
	int idcu,dcuid;
	String cfcnidxcos;
	/**
	 * Index into cFcn of the function being rewritten, or -1 while waiting for the next function
	 * superblock.
	 */
	int cfcnid;
	/**
	 * Each flag turns true once its id is written; a new function is only taken up when all three
	 * are true, so startDocument sets them true.
	 */
	boolean cfcn_contextid,cfcn_xcosid,cfcn_maskid;
	boolean incontext;
	/**
	 * dcu[i][j] becomes true when function j of application i has had all three ids written;
	 * endDocument requires every used entry to be true.
	 */
	boolean[][] dcu;
	boolean inmask;
	int maskindex;
	// value attribute of the last started element, written unless the element gets a new one
	String wval;
	
	public SaveUpdatedXmlDiagram(UserCommandTranslator2 uct) {
		diagram_format=uct.getFormat();
		translat=uct;
		diagram_file=uct.getDiagramFile();		
		err=0;
		cfcnid=-1;
		dcu=new boolean[UserCommandTranslator2.maxNdcu()][DcuControlApp.maxControlFcn()];
		for(int i=0;i<UserCommandTranslator2.maxNdcu();i++)
			for(int j=0;j<DcuControlApp.maxControlFcn();j++)
				dcu[i][j]=false;
	}

	public int saveUpdatedDiagram() {
		try {
		   // The diagram is rewritten only after it has been read whole and without error.
		   ByteArrayOutputStream out = new ByteArrayOutputStream();
		   XMLOutputFactory factory = XMLOutputFactory.newInstance();
		   writer = factory.createXMLStreamWriter(out);
		   SAXParserFactory saxParseFact = SAXParserFactory.newInstance();
		   // External entities are turned off so the parse reads only the diagram file itself.
		   saxParseFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
		   saxParseFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		   SAXParser xmlP = saxParseFact.newSAXParser();
		   xmlP.parse(diagram_file, this);
		   writer.close(); 
		   out.close();
		   // Logical errors set err without throwing, so this test is what keeps a bad result from
		   // being written.
		   if(err==0) Files.write(diagram_file.toPath(), out.toByteArray());
		} catch (Exception ex) {
			err=1;
			mess="Impossible to save the diagram: "+ex.getMessage();
		}
		return(err);
	}
	
	/**
	 * Manage xml tags start.
	 */
	public void startElement(String uri,
							 String localName,
							 String qName,
							 Attributes attributes)
							 throws SAXException	{
		String wtxt,sval=null;
		if(err>0) return;
		// Every element is copied; its value attribute waits in wval, as it may be replaced.
		try {
			// The previous element's pending value must be written before anything else follows
			// it, as StAX only accepts attributes right after a start tag.
			writeValue();
			writer.writeStartElement(qName);
			for(int i=0;i<attributes.getLength();i++)
				if(!attributes.getQName(i).equals("value"))
					writer.writeAttribute(attributes.getQName(i),attributes.getValue(i));
		} catch (Exception e) {
			throw new SAXException(e);
		}
		// Held back rather than written so the branches below can replace it by clearing wval.
		wval=attributes.getValue("value");
		if(diagram_format==XmlDiagElement.XCOS_1_0) {
			if(dcuid==-2 && qName.equalsIgnoreCase("SuperBlock")) {
				String attrValue = attributes.getValue("value");
				if(attrValue.indexOf("dcu::")>=0) {
					dcuid=-1;
				}
			}
			if(dcuid==-1) {
				inOutContextCheck(qName,attributes);
				if(incontext && qName.equalsIgnoreCase("add")) {
					String attrValue = attributes.getValue("value");
					if(attrValue.indexOf("cUnitIdNumber")>=0) {
						// The text from readOnlyValue is parsed as the unit ID; null counts as no
						// ID defined.
						sval=UserCommandTranslator2.readOnlyValue(attrValue,1);
						if(sval!=null) {
							try {
								dcuid=Integer.valueOf(sval).intValue();
								for(idcu=0;idcu<translat.nCapp;idcu++) {
									// Only the low 16 bits of UnitID_Encoding are compared;
									// 0x00020005 matches dcuid 5.
									if((translat.capp[idcu].UnitID_Encoding&0xffff)==(long)dcuid)
										break;
								}
								if(idcu>=translat.nCapp) {
									err=1;
									mess="DCU with ID number "+String.valueOf(dcuid)+" not found in translated application";
								}
								// Returning leaves the cUnitIdNumber entry with its original
								// value.
								incontext=false;
								return;
							}
							catch(NumberFormatException e) {
								err=1;
								mess="Error unit ID number format: "+sval;
								return;
							}
						} else {
							err=1;
							mess="Error unit ID number format, no ID defined";
							return;
						}
					}
				}
			}
			if(dcuid>=0) {
				if(cfcnid<0 ) {
					if(qName.equalsIgnoreCase("SuperBlock")) {
						String attrValue = attributes.getValue("value");
						// A function superblock is only taken up once the previous function
						// finished all three writes.
						if(attrValue.indexOf("cfn::")>=0 && cfcn_contextid && cfcn_maskid && cfcn_xcosid) {
							cfcnidxcos=attributes.getValue("id");
							cfcn_contextid=false;
							cfcn_maskid=false;
							cfcn_xcosid=false;
							maskindex=-1;
							// The search is by superblock id; no match leaves cfcnid at nCfcn,
							// which is reported as an error.
							for(cfcnid=0;cfcnid<translat.capp[idcu].nCfcn;cfcnid++) {
								if(cfcnidxcos.equalsIgnoreCase(translat.capp[idcu].cFcn[cfcnid].superblockId))
									break;
							}
							if(cfcnid>=translat.capp[idcu].nCfcn) {
								err=1;
								mess="A function found in diagram called : "+attrValue+" which is not in translated control application."; 
							}
							incontext=false;
							inmask=false;
							return;
						}
					}
				} else {
					inOutContextCheck(qName,attributes);
					if(incontext) {
						if(qName.equalsIgnoreCase("add")) {
							String attrValue = attributes.getValue("value");
							if(attrValue.indexOf("cFunXcosId")>=0) {
								try {
									// A superblock id of abc gives the value "cFunXcosId=abc;".
									wtxt="cFunXcosId="+cfcnidxcos+";";
									writer.writeAttribute("value",wtxt);
									wval=null;
									cfcn_xcosid=true;
									checkFcnDone();
								} catch (Exception e) {
									err=1;
									mess="Impossible to write into file err 1.";
									return;
								}
								cfcn_xcosid=true;
								return;
							}
							if(attrValue.indexOf("cFunId")>=0) {
								try {
									// Function index 2 gives the value "cFunId=2;".
									wtxt="cFunId="+String.valueOf(cfcnid)+";";
									writer.writeAttribute("value",wtxt);
									wval=null;
									cfcn_contextid=true;
									checkFcnDone();
								} catch (Exception e) {
									err=1;
									mess="Impossible to write into file err 2.";
									return;
								}
								cfcn_contextid=true;
								return;
							}
						}
					} else {
                       inOutScilabString(qName,attributes);
                       inOutMaskCheck(qName,attributes);
					   // Inside the exprs list, the data element whose line equals maskindex
					   // receives the bare function index.
					   if(inmask && maskindex>=0) {
						  if( qName.equalsIgnoreCase("data") ) {
							  String lineAttr=attributes.getValue("line");
							  try {
							     // A missing or non-numeric line attribute throws and ends as
							     // error 3.
							     int idx=Integer.valueOf(lineAttr).intValue();
							     if(idx==maskindex) {
							  	    wtxt=String.valueOf(cfcnid);
									writer.writeAttribute("value",wtxt);
									wval=null;
									cfcn_maskid=true;
									checkFcnDone();
							     }
							  } catch (Exception e) {
								 err=1;
							  	 mess="Impossible to write into file err 3.";
									return;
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
	 * Manage xml tags end.
	 */
	public void endElement(String uri, String localName, String qName) 
						throws SAXException {
		if(err>0) return;
		try {
			// Pending value goes out before the end tag closes the element.
			writeValue();
			writer.writeEndElement();
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Manage characters inside tags.
	 */
	public void characters(char[] ch, int start, int length)
							throws SAXException {
		if(err>0) return;
		try {
			// Pending value goes out before text is written into the element.
			writeValue();
			writer.writeCharacters(ch,start,length);
		} catch (Exception e) {
			throw new SAXException(e);
		}
 	}

	/**
	 * Manage document start tag '<?xml ... >'.
	 */
	public void startDocument()	throws SAXException {
		if(err>0) return;
		try {
		    writer.writeStartDocument("UTF-8","1.0");
		} catch (Exception e) {
			err=1;
		}
		// Resets the search state at the start of each parse.
		dcuid=-2;
		incontext=false;
		cfcn_contextid=true;
		cfcn_xcosid=true;
		cfcn_maskid=true;
		cfcnid=-1;
	}

	/**
	 * Manage document end.
	 */
	public void endDocument()  throws SAXException {
		if(err>0) return;
		for(int i=0;i<translat.nCapp;i++)
			for(int j=0;j<translat.capp[i].nCfcn;j++) {
				// Only the first function never found is reported.
				if(!dcu[i][j]) {
					err=1;
					mess="Not all control functions found DCU no."+
						 String.valueOf(translat.capp[i].UnitID_Encoding&0xffff)+
						 " , function no."+
						 String.valueOf(j)+" not present in diagram.";
				    return;
				}
			}
	}

	void inOutContextCheck(String qName,
			 Attributes attributes ) {
		// An Array whose as attribute contains "context" enters the context; add children keep the
		// state and any other element leaves it.
		if(qName.equalsIgnoreCase("Array")) {
		   String asAttr=attributes.getValue("as");
		   if(asAttr==null) asAttr="";
		   if(asAttr.indexOf("context")>=0) {
		      incontext=true;
		   }
		   else
		      incontext=false;
		} else {
		   if( qName.equalsIgnoreCase("add") ) return;
		   incontext=false;
		}
	}
	
	void inOutScilabString(String qName,
			                 Attributes attributes ) {
		// Inside the mask, a ScilabString sets maskindex, data keeps the state and any other
		// element leaves; a non-numeric height keeps the previous maskindex.
		if(inmask) {
			if( qName.equalsIgnoreCase("ScilabString") ) {
				String heightAttr=attributes.getValue("height");
				try {
					maskindex=Integer.valueOf(heightAttr).intValue()-1;
				}
				catch(NumberFormatException e) {
					return;
				}
			} else if (qName.equalsIgnoreCase("data") ) {
				return;
			} else
		    	inmask=false;
		}
	}
	
	/**
	 * Writes the kept value attribute of the last started element.
	 */
	void writeValue() throws Exception {
		if(wval!=null) writer.writeAttribute("value",wval);
		wval=null;
	}
	
	/**
	 * Marks the current control function as done once all its ids are written;
	 * when all functions of the DCU are done, starts looking for the next DCU.
	 */
	void checkFcnDone() {
		 // Clearing cfcnid lets the next function superblock be matched; once every function of
		 // this unit is done, dcuid returns to -2 to look for the next unit.
		 if(cfcn_contextid && cfcn_maskid && cfcn_xcosid) {
	  	  	dcu[idcu][cfcnid]=true;
	  	  	cfcnid=-1;
	  	  	for(int j=0;j<translat.capp[idcu].nCfcn;j++)
	  	  		if(!dcu[idcu][j]) {
	  	  			return;
	  	  		}
	  	  	dcuid=-2;	
	  	  }
	}
	
    void inOutMaskCheck(String qName,
			 Attributes attributes ) {
			if(qName.equalsIgnoreCase("Array")) {
			   String asAttr=attributes.getValue("as");
			   String classAttr=attributes.getValue("scilabClass");
			   if(asAttr==null) asAttr="";
			   // An exprs Array of class ScilabList enters the mask; another Array with a
			   // non-empty as leaves it, and one without as keeps the state.
			   if(asAttr.indexOf("exprs")>=0 && classAttr.indexOf("ScilabList")>=0) {
			      inmask=true;
			   }
			   else if( asAttr.length()>0 )
				   inmask=false;
			} else {
			   // These elements make up the mask's contents and keep the current state.
			   if( qName.equalsIgnoreCase("Array") || qName.equalsIgnoreCase("ScilabString") ||
			   	   qName.equalsIgnoreCase("data") || qName.equalsIgnoreCase("ScilabDouble") )
				   return;
			   inmask=false;
			}
		}

}
