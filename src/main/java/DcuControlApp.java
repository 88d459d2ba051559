/*
 * Keeps the settings and control functions of one control unit and carries them through
 * validation, finishing, saving and later parameter updates. setDcuGeneralParam parses the string
 * table laid out by defineDcuGeneralParamNames into fields. controlApplicationFinishing checks the
 * functions against those fields, orders them and derives I/O tables. saveControlApplication
 * writes everything as an XML tree. The update methods reparse that XML from translatedApp, write
 * current values back into it and build binary images in the shared code buffer, with codeIndex as
 * the next write position. Diagnostics go to the static XmlDiagElement.translateErrors list and
 * status text goes to mess.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class DcuControlApp {	
	
	String[] inPortsId;
	String[] outPortsId;
	Element superBlock;
	String superBlockId;
	/**
	 * Set by controlApplicationFinishing when ordering stalls and a SIGNAL_ALGEBRAIC_LOOP function
	 * is present: a header followed by the names of the functions placed so far, one per line,
	 * also printed to standard output.
	 */
	static String messString="";
	XmlDiagElement superBlock2;
	boolean dcuEnded;
	int dcuElemLevel;
	boolean contextEnded;
	int contextElemLevel;
	/**
	 * Count of used entries at the front of cFcn; every loop over functions stops at nCfcn, so
	 * entries beyond it are ignored.
	 */
	int nCfcn;
	int nCvar; // Number of control variables
	/**
	 * Outcome marker of setDcuGeneralParam: -1 until it runs, the index of the rejected entry on
	 * most failures, 0 for an out-of-range unit ID, and 1000 on success. A non-numeric unit ID and
	 * a missing top-level user return without changing it.
	 */
	int info_gPar;
	Document tdoc;
	/**
	 * Tick length in microseconds, chosen by setDcuGeneralParam as 100, or 500 when the basic
	 * period would not fit in 32 bits at 100.
	 */
	long PeriodicInterruptTimer;
	/**
	 * Basic sampling period counted in PeriodicInterruptTimer ticks; the period in microseconds is
	 * BasicSampling*PeriodicInterruptTimer.
	 */
	long BasicSampling;
	/**
	 * Multipliers of the basic period, one per sampling slot; a function's CFunSamplingTime is
	 * used as an index into this array, and slots that were not supplied hold 1.
	 */
	long[] AppliedSamplings;
	/**
	 * One more than the highest sampling slot that was supplied, so unsupplied slots below it are
	 * counted too.
	 */
	long NumSamplings;
	long MaxSampling;
	/**
	 * Per-slot interrupt mode in 0..2, 0 when the slot's mode was not supplied.
	 */
	long[] SamplingInterrupt;
	long TsSoonTime;
	long DynOvrdMinTDataCover;
	long HistRecMaxWait_sec;
	long HistRecMaxWait_usec;
	long HistRecMinBuff;
	long HistRecMaxTxFail;
	long NAI;
	long NAO;
	long NDIOModule;
	/**
	 * Bit m-1 is set when digital module m (1..4) holds outputs and clear when it holds inputs or
	 * is unused; built in controlApplicationFinishing.
	 */
	long DIOModuleConfig;
	long[] AOSamplings;
	long[] AISamplings;
	long InternalAISampling;
	/**
	 * Character encoding in the upper 16 bits and unit ID number in the lower 16 bits.
	 */
	long UnitID_Encoding;
	/**
	 * Code 0..6 for the listed standard rates, otherwise the rate in baud itself; the mapping is
	 * in setDcuGeneralParam.
	 */
	long RS485BaudRate;
	/**
	 * Packed serial and Modbus settings; the bit layout is built at the end of the serial block of
	 * setDcuGeneralParam, and bit 17 is read by isModbusMaster.
	 */
	long RS485ModbusRTU;
	/**
	 * A null address or -1 marks the on-PC and on-chip values below as not configured;
	 * saveControlApplication writes a group only when all its values are set.
	 */
	String OnPCControlIPaddr;
	long OnPCControlRTUDPfunId;
	long OnPCControlUdpPort;
	long OnPCControlSampling;
	String OnChipSimulationIPaddr;
	long OnChipSimulationTcpPort;
	long OnChipSimulationMaxWait;
	long OnChipSimulationCode;
	long OnChipSimulationUserId;
	String CAppDescription_name;
	String CAppDescription_note;
	/**
	 * Packed flags: bits 8, 9 and 10 take the 0/1 switches at table indexes 9, 10 and 11, bits
	 * 4..7 the type at index 12, and bit 0 is set.
	 */
	long UserBusType;
	String UnitIP;
	String DefalutRouterIP;
	String SubNetMask;
	long MaxNOpenConnRetry;
	long WaitWithoutOpenConnRetry;
	String HistRecIP;
	long HistRecTcpPort;
	/**
	 * Byte length of EncryptionKey, stored by setDcuGeneralParam while bits 4..7 of UserBusType
	 * are zero.
	 */
	long EncryptionSettings;
	String EncryptionKey;
	/**
	 * Per accepted user: security level in bits 28..31 and ID in the low 24 bits; user_login and
	 * user_password share the same index, and only the first nUser entries are filled.
	 */
	long[] User_ID;
	String[] user_login;
	String[] user_password;
	double RecordingTs;
	double MonitoringTs;
	long[] ControlFunctionExecutionOrder; // Control function execution order
	DcuControlFcn[] cFcn;  // Control functions
	int nUser; // Number of configured users
	String TranslationDate;
	/**
	 * XML file produced by saveControlApplication; each update method parses it, edits it and
	 * writes it back in place, so it must be set before any of them is called.
	 */
	File translatedApp;
	/**
	 * Status text of the last update method: an ERROR message on failure or Done. on success.
	 */
	String mess;
	/**
	 * Scratch buffer for binary images; each update method allocates a fresh zeroed 4096-byte
	 * array, so ranges skipped by advancing codeIndex stay zero.
	 */
	byte[] code;
	int codeIndex;
	/**
	 * Indexes into cFcn of the physical analog and digital input and output functions, in cFcn
	 * order, rebuilt by controlApplicationFinishing.
	 */
	int[] usedPhysicalIO;
	/**
	 * Starts at one basic period, so it is never below BasicSampling*PeriodicInterruptTimer even
	 * with no output functions.
	 */
	long maxOutputSampling; // INTERRUPT_TIMER*BASIC_SAMPLING*max(Samplings of output functions)
	/**
	 * Numbers of output variables that no function input reads, collected by
	 * controlApplicationFinishing with nnconn as their count; neither is reset there, so each call
	 * appends.
	 */
	int[] cvarnconn;
	int nnconn;
	
	String superblockName;
	int dcu_level;
	
	/**
	 * Parallel arrays with room for 256 entries each, one slot per Sblock at the same index;
	 * nOfSblocks counts the used slots.
	 */
	String[] cappSblocks_name = new String[256];
	String[] cappSblocks_id = new String[256];
	int[] cappSblocks_level = new int[256];
	int[] cappSblocks_place = new int[256];
	int[] cappSblocks_x = new int[256];
	int[] cappSblocks_y = new int[256];
	int[] cappSblocks_w = new int[256];
	int[] cappSblocks_h = new int[256];
	int nOfSblocks=0;
	
	/**
	 * Byte sizes per stored value, used by checkRAMMemorySize to estimate RAM use.
	 */
	static final int VARVAL_REAL_SIZE_BYTES=8; //Bytes
	static final int VARVAL_INT_SIZE_BYTES=8; //Bytes
	static final int VARVAL_BIN_SIZE_BYTES=1; //Bytes
	
	
	
	/**
	 * Sizes every fixed table from the UserCommandCenter limits and sets the optional on-PC and
	 * on-chip values to -1 or null, which the save and update methods read as not configured.
	 * RecordingTs and MonitoringTs start at 1.0, the same default setDcuGeneralParam falls back
	 * to.
	 */
	public DcuControlApp() {
		contextEnded=false;
		dcuEnded=false;
		CAppDescription_name=new String("");
		CAppDescription_note=new String("");
		inPortsId=new String[DcuControlApp.maxIoPorts()];
		outPortsId=new String[DcuControlApp.maxIoPorts()];
		AISamplings=new long[DcuControlApp.maxAI()];
		AOSamplings=new long[DcuControlApp.maxAO()];		
		User_ID=new long[maxUsers()];
		user_login = new String[maxUsers()];
		user_password = new String[maxUsers()];
		AppliedSamplings=new long[maxSamplings()];
		SamplingInterrupt=new long[maxSamplings()];
		ControlFunctionExecutionOrder=new long[maxControlFcn()];
	    code=null;
	    superBlock=null;
	    cFcn=new DcuControlFcn[DcuControlApp.maxControlFcn()];
	    nCfcn=0;
	    nCvar=0;
	    nUser=0;
	    info_gPar=-1;
	    OnPCControlIPaddr=null;
	    OnPCControlUdpPort=-1;
	    OnPCControlSampling=-1;
	    OnChipSimulationIPaddr=null;
	    OnChipSimulationTcpPort=-1;
	    OnChipSimulationMaxWait=-1;
	    OnChipSimulationCode=-1;	    
	    OnPCControlRTUDPfunId=-1;
	    OnChipSimulationUserId=-1;
	    RecordingTs=1.0;
	    MonitoringTs=1.0;
	    cvarnconn=new int[maxControlVar()];
	    nnconn=0;		
	}
	
	/**
	 * Each limit is read through an accessor from a UserCommandCenter static field, so the array
	 * sizes here follow the values that class holds when the constructor runs.
	 */
	private static int maxIoPorts() {
		return UserCommandCenter.maxIoPortsDcu;
	}
	
	public static int maxControlFcn() {
		return UserCommandCenter.maxControlFcn;
	}

	public static int maxControlVar() {
		return UserCommandCenter.maxControlVar;
	}
	
	private static int maxSamplings() {
		return UserCommandCenter.maxNts;
	}
	
	public static int maxAI() {
		return UserCommandCenter.maxAI;
	}
	
	public static int maxAO() {
		return UserCommandCenter.maxAO;
	}
	
	private static int maxDIO() {
		return UserCommandCenter.maxDIO;
	}
	
	public static int maxDIOModules() {
		return UserCommandCenter.maxDIOModules;
	}
		
	private static int maxUsers() {
		return UserCommandCenter.maxUsers;
	}
	
	private static int EncryptionKeySize() {
		return UserCommandCenter.EncryptionKeySize;
	}
	
	private static int UserLoginSize() {
		return UserCommandCenter.UserLoginSize;
	}
	
	private static int UserPasswordSize() {
		return UserCommandCenter.UserPasswordSize;
	}
	
	/**
	 * Bit 17 is the master switch that setDcuGeneralParam stores from table index 15 as lval2<<17.
	 */
	private boolean isModbusMaster() {
		if(((RS485ModbusRTU>>17)&1)>0) return true;		
		return false;		
	}	
	
	/**
	 * Each call adds the text and a newline, so notes accumulate in call order.
	 */
	public void addNote(String st) {
		CAppDescription_note=CAppDescription_note.concat(st);
		CAppDescription_note=CAppDescription_note.concat("\n");
	}	

	/**
	 * Fills the four project-level names and their form bytes and returns 4, the number of slots
	 * used; both arrays need at least 4 entries.
	 */
	public static int definePrjGeneralParamNames(String[] prjVal,byte[] prjForm) {
		prjVal[0]=new String("prjAuthor");
		prjForm[0]=2;
		prjVal[1]=new String("prjCreationDate");
		prjForm[1]=2;
		prjVal[2]=new String("prjVersion");
		prjForm[2]=2;
		prjVal[3]=new String("prjDescription");
		prjForm[3]=2;
		return 4;
	}	
	
	/**
	 * Builds a header from the project file path and whichever of author, creation date, version
	 * and description have a form byte of 0, then puts it in front of the notes already added. The
	 * translation date is appended in every case and sits before the description. Example: with
	 * only the version supplied the note starts with the path, then a Version line, then
	 * Translation Date.
	 */
	public int setPrjGeneralParam(File prjFile,String[] prjVal,byte[] prjForm,int nVal) {
		String dcuGenNote="Project File: ";
		dcuGenNote = dcuGenNote.concat(prjFile.getPath());
		
		if(prjForm[0]==0) {
			dcuGenNote = dcuGenNote.concat("\nAuthor: ");
			dcuGenNote = dcuGenNote.concat(prjVal[0]);
		}
		if(prjForm[1]==0) {
			dcuGenNote = dcuGenNote.concat("\nCreation date: ");
			dcuGenNote = dcuGenNote.concat(prjVal[1]);
		}
		if(prjForm[2]==0) {
			dcuGenNote = dcuGenNote.concat("\nVersion: ");
			dcuGenNote = dcuGenNote.concat(prjVal[2]);
		}
		dcuGenNote = dcuGenNote.concat(" Translation Date: "+TranslationDate+"\n");
		if(prjForm[3]==0) {
			dcuGenNote = dcuGenNote.concat("\nDescription: ");
			dcuGenNote = dcuGenNote.concat(prjVal[3]);
		}
		CAppDescription_note = dcuGenNote.concat(CAppDescription_note);
		return 0;
	}
	

	/**
	 * Writes the names in the exact order setDcuGeneralParam consumes them, so the two methods
	 * must change together. Fixed entries take 0..31, then four per user, two per sampling slot
	 * and 11 trailing entries; the return value is the total. With maxUsers() at 4 that is
	 * 32+16+64+11 = 123, and both arrays must be at least that long.
	 */
	public static int defineDcuGeneralParamNames(String[] cP,byte[] cF) {
		cP[0]="cUnitIdNumber"; cF[0]=1;
		cP[1]="cUnitDescription"; cF[1]=2;
		cP[2]="cUnitCharEncoding"; cF[2]=1;
		cP[3]="cUnitBasicTs"; cF[3]=1;
		cP[4]="cUnitIpAddress"; cF[4]=2;
		cP[5]="cUnitRouterIp"; cF[5]=2;
		cP[6]="cUnitSubNetMask"; cF[6]=2;
		cP[7]="cUnitHistIp"; cF[7]=2;
		cP[8]="cUnitHistPort"; cF[8]=1;
		cP[9]="cUnitEncryptUdp"; cF[9]=1;
		cP[10]="cUnitEncryptHis"; cF[10]=1;
		cP[11]="cUnitEncryptTcp"; cF[11]=1;
		cP[12]="cUnitEncryptType"; cF[12]=1;
		cP[13]="cUnitEncryptKey"; cF[13]=2;
		cP[14]="cUnitModbusOn"; cF[14]=1;
		cP[15]="cUnitModbusMaster"; cF[15]=1;
		cP[16]="cUnitModbusSlaveAdd"; cF[16]=1;
		cP[17]="cUnitModbusAscii"; cF[17]=1;
		cP[18]="cUnitModbusForceMultiwrite"; cF[18]=1;	
		cP[19]="cUnitNmeaReciving"; cF[19]=1;
		cP[20]="cUnitRS485BaudRate"; cF[20]=1;
		cP[21]="cUnitRS485CharLen"; cF[21]=1;
		cP[22]="cUnitRS485ParityBit"; cF[22]=1;
		cP[23]="cUnitRS485StopBit"; cF[23]=1;
		cP[24]="cUnitRS485Order"; cF[24]=1;
		cP[25]="cUnitPcIp"; cF[25]=2;
		cP[26]="cUnitPcPort"; cF[26]=1;
		cP[27]="cUnitPcTiming"; cF[27]=1;
		cP[28]="cUnitPcControl"; cF[28]=1;
		cP[29]="cUnitOnChipSimCom"; cF[29]=1;
		cP[30]="cUnitOnChipUserIdn"; cF[30]=1;
		cP[31]="cUnitOnChipUserSec"; cF[31]=1;		
		int inx=32;
		// Each user takes four consecutive slots: ID, security level, login and password.
		for(int j=0; j<maxUsers(); j++) {		
			cP[inx]="cUnitUserIdn_"+String.valueOf(j+1); cF[inx]=1; inx++;
			cP[inx]="cUnitUserSec_"+String.valueOf(j+1); cF[inx]=1; inx++;
			cP[inx]="cUnitUserLog_"+String.valueOf(j+1); cF[inx]=2; inx++;
			cP[inx]="cUnitUserPas_"+String.valueOf(j+1); cF[inx]=2; inx++;
		}
		// Writes 32 sampling pairs; setDcuGeneralParam reads maxSamplings() pairs, so the trailing
		// names line up with its cursor only when that limit is 32.
		for(int j=0; j<32; j++) {		
			cP[inx]="cUnitTs_"+String.valueOf(j+1); cF[inx]=1; inx++;
			cP[inx]="cUnitTs_"+String.valueOf(j+1)+"proc"; cF[inx]=1; inx++;
		}
		cP[inx]="cUnitTsSoonTime"; cF[inx]=1; inx++;
		cP[inx]="cUnitDynOvrdMinTDataCover"; cF[inx]=1; inx++;
		cP[inx]="cUnitHistRecMaxWait_sec"; cF[inx]=1; inx++;
		cP[inx]="cUnitHistRecMaxWait_usec"; cF[inx]=1; inx++;
		cP[inx]="cUnitHistRecMinBuff"; cF[inx]=1; inx++;
		cP[inx]="cUnitHistRecMaxTxFail"; cF[inx]=1; inx++;
		cP[inx]="cUnitMaxNOpenConnRetry"; cF[inx]=1; inx++;
		cP[inx]="cUnitWaitWithoutOpenConnRetry"; cF[inx]=1; inx++;
		cP[inx]="cUnitInternalAISampling"; cF[inx]=1; inx++;
		cP[inx]="cUnitRecordingTs"; cF[inx]=1; inx++;
		cP[inx]="cUnitMonitoringTs"; cF[inx]=1; inx++;

		return inx;		
	}	
	
	
	/*
	 * 0-OK (info_gPar is then set to 1000)
	 * 100-Wrong ID number
	 * 200-No user with security level 15
	 * 300-Missing sampling
	 * other-Index of the wrong parameter
	 */
	public int setDcuGeneralParam(String[] cP,byte[] cF,int nVal) {
		// 0
		int inx=0;
		// One cursor inx walks cP and cF in the order set by defineDcuGeneralParamNames; here a cF
		// byte of 0 means the string in cP is supplied. Mandatory entries reject a missing or bad
		// value by returning their index, while later optional entries are skipped or defaulted.
		// minv/maxv and mindv/maxdv are reset before each entry to its inclusive allowed range.
		long minv=0;
		long maxv=65535;
		long lval;
		long lval1=0;
		long lval2=0;
		long lval3=0;
		long lval4=0;
		long lval5=0;
		long lval6=0;
		long lval7=0;
		long lvalAscii=0;
		long lvalForceMW=0;
		long lvalNMEA=0;
		double mindv;
		double maxdv;
		double dval;	
		
		// Entry 0, the unit ID, must be present and within 0..65535; its failures return 100
		// rather than the index.
		if(cF[inx]>0) {
			info_gPar=0;
			return 100;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=0;
				return 100;
			}
		} catch(NumberFormatException e) {
			// A non-numeric ID returns 100 without setting info_gPar.
			return 100;
		}
		lval1=lval;
		// 1
		inx++;
		// Entry 1, the description, is optional; it is added to the note, cut to its first 1024
		// characters.
		if(cF[inx]==0 && cP[inx].length()>0) {
			if(cP[inx].length()<1024) addNote(cP[inx]);
			else addNote(cP[inx].substring(0, 1024));
		}
		// 2
		inx++;
		minv=0;
		maxv=65535;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=inx;
				return inx;
			}
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}
		lval2=lval;
		// Example: ID 5 with encoding 1 gives (1<<16)|5 = 65541.
		UnitID_Encoding=(lval2<<16)|lval1;
		// 3
		inx++;
		// Entry 3 is the basic period in seconds.
		mindv=0.0001;
		maxdv=432000;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			dval=Double.valueOf(cP[inx]);
			if(dval<mindv || dval>maxdv) {
				info_gPar=inx;
				return inx;
			}
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}
		double dval1=dval*1e6; // dval in s, dval1 in us !!!
		// The period is converted to 100 µs ticks, and the tick grows to 500 µs if the count
		// exceeds 32 bits. Example: 0.01 s gives 10000 µs / 100 = 100 ticks; the upper limit
		// 432000 s gives 4.32e9 ticks, above 4294967295, so the tick becomes 500 µs and the count
		// 864000000.
		PeriodicInterruptTimer=100;
		lval1=Math.round(dval1/(double)PeriodicInterruptTimer);
		if(lval1>0xffffffffL) {
			PeriodicInterruptTimer=500;
			lval1=Math.round(dval1/(double)PeriodicInterruptTimer);
			if(lval1>0xffffffffL) {
				info_gPar=inx;
				return inx;
			}
		}
		BasicSampling=lval1;
		// 4
		inx++;
		// Entries 4..7 are addresses checked only by InetAddress.getByName, which may resolve host
		// names; the original string, not the resolved address, is stored.
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			InetAddress.getByName(cP[inx]);
		} catch(IOException e) {
			info_gPar=inx;
			return inx;
		}
		UnitIP=cP[inx];
		// 5
		inx++;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			InetAddress.getByName(cP[inx]);
		} catch(IOException e) {
			info_gPar=inx;
			return inx;
		}
		DefalutRouterIP=cP[inx];
		// 6
		inx++;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			InetAddress.getByName(cP[inx]);
		} catch(IOException e) {
			info_gPar=inx;
			return inx;
		}
		SubNetMask=cP[inx];
		// 7
		inx++;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			InetAddress.getByName(cP[inx]);
		} catch(IOException e) {
			info_gPar=inx;
			return inx;
		}
		HistRecIP=cP[inx];
		// 8
		inx++;
		minv=0;
		maxv=65535;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=inx;
				return inx;
			}
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}
		HistRecTcpPort=lval;
		// 9
		inx++;
		// Entries 9, 10 and 11 are 0/1 switches held in lval1..lval3 until UserBusType is packed.
		minv=0;
		maxv=1;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=inx;
				return inx;
			}
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}
		lval1=lval;
		// 10
		inx++;
		minv=0;
		maxv=1;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=inx;
				return inx;
			}
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}
		lval2=lval;
		// 11
		inx++;
		minv=0;
		maxv=1;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=inx;
				return inx;
			}
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}
		lval3=lval;
		// 12
		inx++;
		// Entry 12 accepts only 0, so the value packed into bits 4..7 of UserBusType is always
		// zero.
		minv=0;
		maxv=0;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=inx;
				return inx;
			}
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}
		lval4=lval;
		
		// Example: switches 1, 1, 1 and type 0 give (1<<10)|(1<<9)|(1<<8)|1 = 0x701.
		UserBusType=(lval3<<10)|(lval2<<9)|(lval1<<8)|(lval4<<4)|0x01;
		// 13
		inx++;
		// Entry 13, the key, is mandatory; its byte length under the platform default charset must
		// be 1..EncryptionKeySize().
		if(cF[inx]==0) {
			byte[] bv=cP[inx].getBytes();
			if(bv.length==0 || bv.length>EncryptionKeySize()) {
				info_gPar=inx;
				return inx;
			}
			EncryptionKey=cP[inx];
		}
		else {
			info_gPar=inx;
			return inx;
		}
		byte[] buf;
		// Because entry 12 forces bits 4..7 to zero, this branch always runs: the key needs at
		// least 5 bytes, and its byte length becomes EncryptionSettings.
		if((UserBusType&0xf0)==0) {
			buf=EncryptionKey.getBytes();
			if(buf.length<5 || buf.length>EncryptionKeySize()) {
				info_gPar=inx;
				return inx;
			}
			EncryptionSettings=buf.length;
		}
		// 14
		inx++;
		// Entries 14, 15 and 16 feed RS485ModbusRTU: Modbus on, the master switch, and a slave
		// address limited to 1..247.
		minv=0;
		maxv=1;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=inx;
				return inx;
			}				
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}			
		lval1=lval;
		// 15
		inx++;
		minv=0;
		maxv=1;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=inx;
				return inx;
			}				
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}			
		lval2=lval;
		// 16
		inx++;
		minv=1;
		maxv=247;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=inx;
				return inx;
			}				
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}			
		lval3=lval;
		// 17
		inx++;
		// Entries 17..19 are optional switches: a missing value counts as 0, but a supplied value
		// outside 0/1 or not a number is still an error.
		lvalAscii=0;
		minv=0;
		maxv=1;
		if(cF[inx]>0) {
			lval=0;
		}
		else {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					info_gPar=inx;
					return inx;
				}				
			} catch(NumberFormatException e) {
				info_gPar=inx;
				return inx;
			}			
		}
		lvalAscii=lval;
		// 18
		inx++;
		lvalForceMW=0;
		minv=0;
		maxv=1;
		if(cF[inx]>0) {
			lval=0;
		}
		else {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					info_gPar=inx;
					return inx;
				}				
			} catch(NumberFormatException e) {
				info_gPar=inx;
				return inx;
			}			
		}
		lvalForceMW=lval;
		// 19
		inx++;
		lvalNMEA=0;
		minv=0;
		maxv=1;
		if(cF[inx]>0) {
			lval=0;
		}
		else {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					info_gPar=inx;
					return inx;
				}				
			} catch(NumberFormatException e) {
				info_gPar=inx;
				return inx;
			}			
		}
		lvalNMEA=lval;
		// 20
		inx++;
		// Entry 20 accepts 1200..1024000 baud before mapping.
		minv=1200;
		maxv=1024000;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=inx;
				return inx;
			}				
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}
		
		// Listed rates map to codes 0..6, for example 9600 to 2; any other rate in range, such as
		// 1200 or 57600, is stored unchanged.
		switch((int)lval) {
			case 2400:
				RS485BaudRate=0;
				break;
			case 4800:	
				RS485BaudRate=1;
				break;
			case 9600:	
				RS485BaudRate=2;
				break;
			case 19200:	
				RS485BaudRate=3;
				break;
			case 38400:	
				RS485BaudRate=4;
				break;
			case 56000:	
				RS485BaudRate=5;
				break;
			case 115000:
				RS485BaudRate=6;
				break;
			default:
				RS485BaudRate=lval;
				break;				
		}
		
		// 21
		inx++;
		// Entries 21..24 are serial framing fields with ranges 0..3, 0..6, 0..2 and 0..1.
		minv=0;
		maxv=3;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=inx;
				return inx;
			}				
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}			
		lval4=lval;
		// 22
		inx++;
		minv=0;
		maxv=6;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=inx;
				return inx;
			}				
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}			
		lval5=lval;
		// 23
		inx++;
		minv=0;
		maxv=2;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=inx;
				return inx;
			}				
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}			
		lval6=lval;
		// 24
		inx++;
		minv=0;
		maxv=1;
		if(cF[inx]>0) {
			info_gPar=inx;
			return inx;
		}
		try {
			lval=Long.valueOf(cP[inx]);
			if(lval<minv || lval>maxv) {
				info_gPar=inx;
				return inx;
			}				
		} catch(NumberFormatException e) {
			info_gPar=inx;
			return inx;
		}		
		lval7=lval;
		// Bits 0..1 take entry 21, bits 3..5 entry 22, bits 6..7 entry 23, bit 10 entry 24, bit 16
		// Modbus on, 17 master, 18..20 entries 17..19 and bits 24..31 the slave address. Example:
		// Modbus on, slave mode, address 1, entry 21 = 3 and the rest 0 give (1<<16)|(1<<24)|3 =
		// 0x01010003.
		RS485ModbusRTU=(lvalNMEA<<20)|(lvalForceMW<<19)|(lvalAscii<<18)|(lval1<<16)|
				(lval2<<17)|(lval3<<24)|lval4|(lval5<<3)|(lval6<<6)|(lval7<<10);
		// 25
		inx++;
		// From entry 25 on, values are optional: a parse failure sets cF to 2 so the value is
		// skipped, though a numeric value out of range still returns the index. One address serves
		// both on-PC control and on-chip simulation.
		try {
			InetAddress.getByName(cP[inx]);
		} catch(IOException e) {
			cF[inx]=2;
		}
		if(cF[inx]==0) {
			OnChipSimulationIPaddr=cP[inx];
			OnPCControlIPaddr=cP[inx];
		}
		// 26
		inx++;
		minv=0;
		maxv=65535;
		// Entry 26 sets the same port for the UDP on-PC link and the TCP on-chip link.
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					info_gPar=inx;
					return inx;
				}				
			} catch(NumberFormatException e) {
				cF[inx]=2;
			}
		}
		if(cF[inx]==0) {
			// lval is the value just parsed here, because cF stays 0 only when parsing succeeded.
			OnPCControlUdpPort=lval;
			OnChipSimulationTcpPort=lval;			
		}		
		// 27
		inx++;
		// Entry 27 is the on-chip maximum wait; values up to 32 also set OnPCControlSampling to
		// value-1, larger ones set it to 0. Example: 4 gives 3, and 100 gives 0.
		minv=1;
		maxv=0xffffffffL;
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					info_gPar=inx;
					return inx;
				}				
			} catch(NumberFormatException e) {
				cF[inx]=2;
			}
		}
		if(cF[inx]==0) {
			OnChipSimulationMaxWait=lval;
			if(lval<=32) OnPCControlSampling=lval-1;
			else OnPCControlSampling=0;
		}		
		// 28
		inx++;
		// Entry 28 sets OnPCControlRTUDPfunId and entry 29 sets OnChipSimulationCode, each only
		// when it parses.
		minv=0;
		maxv=65535;
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					info_gPar=inx;
					return inx;
				}				
			} catch(NumberFormatException e) {
				cF[inx]=2;
			}
		}
		if(cF[inx]==0) {
			OnPCControlRTUDPfunId=lval;
		}
		// 29
		inx++;
		minv=0;
		maxv=0xffffffffL;
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					info_gPar=inx;
					return inx;
				}				
			} catch(NumberFormatException e) {
				cF[inx]=2;
			}
		}
		if(cF[inx]==0) {
			OnChipSimulationCode=lval;
		}
		// 30
		inx++;
		// Entries 30 and 31 are an ID of up to 24 bits and a level of up to 8 bits; -1 marks one
		// that is missing or unparsable.
		minv=0;
		maxv=0x00ffffffL;
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					info_gPar=inx;
					return inx;
				}				
			} catch(NumberFormatException e) {
				cF[inx]=2;
			}
		}
		if(cF[inx]==0) {
			lval1=lval;
		}
		else lval1=-1;
		// 31
		inx++;
		minv=0;
		maxv=0xff;
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					info_gPar=inx;
					return inx;
				}				
			} catch(NumberFormatException e) {
				cF[inx]=2;
			}
		}
		if(cF[inx]==0) {
			lval2=lval;
		}
		else lval2=-1;
		// Both must be positive, so a zero ID or level leaves OnChipSimulationUserId at -1.
		// Example: ID 7 and level 2 give (2<<24)|7 = 33554439.
		if(lval1>0 && lval2>0) {
			OnChipSimulationUserId=(lval2<<24)|lval1;
		}
		// Users: ID, security level, login, password
		inx++;
		int flagHiSecUser=0;	
		// Users with an unparsable or missing ID or level, a missing, empty or oversized login, or
		// an oversized password are dropped without error; accepted ones fill User_ID, user_login
		// and user_password at nUser. An ID or level that parses but is out of range still returns
		// its index.
		for(int j=0; j<maxUsers(); j++) {
			minv=0;
			maxv=0x00ffffffL;
			if(cF[inx]==0) {
				try {
					lval=Long.valueOf(cP[inx]);
					if(lval<minv || lval>maxv) {
						info_gPar=inx;
						return inx;
					}				
				} catch(NumberFormatException e) {
					cF[inx]=2;
				}
			}
			if(cF[inx]==0) {
				lval1=lval;
			}
			else lval1=-1;
			inx++;				
			minv=0;
			maxv=0x0f;
			if(cF[inx]==0) {
				try {
					lval=Long.valueOf(cP[inx]);
					if(lval<minv || lval>maxv) {
						info_gPar=inx;
						return inx;
					}				
				} catch(NumberFormatException e) {
					cF[inx]=2;
				}
			}
			if(cF[inx]==0) {
				lval2=lval;
			}
			else lval2=-1;
			inx++;
			if(cF[inx]==0) {
				byte[] bv=cP[inx].getBytes();
				if(bv.length==0 || bv.length>UserLoginSize()) {
					lval1=-1;
				}					
			}
			else lval1=-1;
			inx++;
			// The password length is checked only when its cF byte is 0, and an empty password is
			// allowed.
			if(cF[inx]==0) {
				byte[] bv=cP[inx].getBytes();
				if(bv.length>UserPasswordSize()) { 
					lval1=-1;
				}					
			}				
			if(lval1>=0 && lval2>=0) {
				// Example: level 15 and ID 7 pack to (15<<28)|7 = 0xF0000007. At least one
				// accepted user must have level 15, or the method returns 200.
				if(lval2==0x0f) flagHiSecUser=1;
				User_ID[nUser]=(lval2<<28)|lval1;
				user_login[nUser]=cP[inx-1];
				user_password[nUser]=cP[inx];
				nUser++;
			}
			inx++;
		}
		if(flagHiSecUser==0) return 200;
		// Samplings
		int nSamp=-1;
		MaxSampling=0;
		for(int j=0; j<maxSamplings(); j++) {
			minv=1;
			maxv=0xffffffffL;
			if(cF[inx]==0) {
				nSamp=j;
				try {
					lval=Long.valueOf(cP[inx]);
					if(lval<minv || lval>maxv) {
						info_gPar=inx;
						return inx;
					}				
				} catch(NumberFormatException e) {
					info_gPar=inx;
					return inx;
				}
				AppliedSamplings[j]=lval;
				if(MaxSampling<lval) MaxSampling=lval;
			}
			else {
				AppliedSamplings[j]=1;
			}
			inx++;
			if(cF[inx]==0) {
				minv=0;
				maxv=2;
				try {
					lval=Long.valueOf(cP[inx]);
					if(lval<minv || lval>maxv) {
						info_gPar=inx;
						return inx;
					}				
				} catch(NumberFormatException e) {
					info_gPar=inx;
					return inx;
				}
				SamplingInterrupt[j]=lval;
			}
			else {
				SamplingInterrupt[j]=0;
			}				
			inx++;
		}
		// No multiplier supplied in any slot returns 300.
		if(nSamp<0) {
			info_gPar=inx;
			return 300;
		}
		NumSamplings=nSamp+1;
		// TsSoonTime
		minv=1;
		maxv=BasicSampling-1;
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					lval=-1;
				}				
			} catch(NumberFormatException e) {
				lval=-1;
			}
		}					
		else lval=-1;
		if(lval<0) {
			TsSoonTime=Math.min(2, BasicSampling-1);
		}					
		else TsSoonTime=lval;
		// DynOvrdMinTDataCover
		inx++;
		minv=1;
		maxv=3600;
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					lval=-1;
				}				
			} catch(NumberFormatException e) {
				lval=-1;
			}
		}					
		else lval=-1;
		// Defaults used from here, in order: 15, 10, 0, 1, 5, 5, 10 and 100, then 1.0 for each of
		// the two times.
		if(lval<0) {
			DynOvrdMinTDataCover=15;
		}					
		else DynOvrdMinTDataCover=lval;
		// HistRecMaxWait_sec
		inx++;
		minv=1;
		maxv=0xffffffffL;
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					lval=-1;
				}				
			} catch(NumberFormatException e) {
				lval=-1;
			}
		}	
		else lval=-1;
		if(lval<0) {
			HistRecMaxWait_sec=10;
		}					
		else HistRecMaxWait_sec=lval;
		// HistRecMaxWait_usec
		inx++;
		minv=0;
		maxv=1000000;
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					lval=-1;
				}				
			} catch(NumberFormatException e) {
				lval=-1;
			}
		}	
		else lval=-1;
		if(lval<0) {
			HistRecMaxWait_usec=0;
		}					
		else HistRecMaxWait_usec=lval;
		// HistRecMinBuff
		inx++;
		minv=1;
		maxv=2;
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					lval=-1;
				}				
			} catch(NumberFormatException e) {
				lval=-1;
			}
		}	
		else lval=-1;
		if(lval<0) {
			HistRecMinBuff=1;
		}					
		else HistRecMinBuff=lval;
		// HistRecMaxTxFail
		inx++;
		minv=1;
		maxv=0xffffffffL;
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					lval=-1;
				}				
			} catch(NumberFormatException e) {
				lval=-1;
			}
		}	
		else lval=-1;	
		if(lval<0) {
			HistRecMaxTxFail=5;
		}					
		else HistRecMaxTxFail=lval;			
		// MaxNOpenConnRetry
		inx++;
		minv=1;
		maxv=0xffffffffL;
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					lval=-1;
				}				
			} catch(NumberFormatException e) {
				lval=-1;
			}
		}	
		else lval=-1;	
		if(lval<0) {
			MaxNOpenConnRetry=5;
		}					
		else MaxNOpenConnRetry=lval;			
		// WaitWithoutOpenConnRetry
		inx++;
		minv=1;
		maxv=0xffffffffL;
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					lval=-1;
				}				
			} catch(NumberFormatException e) {
				lval=-1;
			}
		}	
		else lval=-1;
		if(lval<0) {
			WaitWithoutOpenConnRetry=10;
		}					
		else WaitWithoutOpenConnRetry=lval;			
		// InternalAISampling
		inx++;
		minv=1;
		maxv=100;
		if(cF[inx]==0) {
			try {
				lval=Long.valueOf(cP[inx]);
				if(lval<minv || lval>maxv) {
					lval=-1;
				}				
			} catch(NumberFormatException e) {
				lval=-1;
			}
		}	
		else lval=-1;
		if(lval<0) {
			InternalAISampling=100;
		}					
		else InternalAISampling=lval;			
		// RecordingTs
		inx++;
		// Both times accept 1e-4..1e6; the monitoring entry reuses these bounds.
		mindv=1e-4;
		maxdv=1000000;
		if(cF[inx]==0) {
			try {
				dval=Double.valueOf(cP[inx]);
				if(dval<mindv || dval>maxdv) {
					dval=-1;
				}				
			} catch(NumberFormatException e) {
				dval=-1;
			}
		}	
		else dval=-1;
		if(dval<0) {
			dval=1;
		}					
		RecordingTs=dval;			
		// MonitoringTs
		inx++;
		if(cF[inx]==0) {
			try {
				dval=Double.valueOf(cP[inx]);
				if(dval<mindv || dval>maxdv) {
					dval=-1;
				}				
			} catch(NumberFormatException e) {
				dval=-1;
			}
		}	
		else dval=-1;
		if(dval<0) {
			dval=1;
		}					
		MonitoringTs=dval;
		inx++;
		// Reaching here means every entry was accepted or defaulted.
		info_gPar=1000;
		return 0;
	}
	
	/**
	 * Numbers every output of every function consecutively in cFcn order, so variable numbers are
	 * unique and nCvar becomes the total. Example: two outputs on function 0 and one on function 1
	 * give 0, 1, 2 and nCvar 3. controlApplicationFinishing and the save and update methods
	 * compare Inputs and variable indexes with these Outputs numbers.
	 */
	public void setOutputCvarIndexes() {
		int index=0;
		for(int ifun=0; ifun<nCfcn; ifun++) {
			for(int iout=0; iout< cFcn[ifun].getNoutputs(); iout++) {
				cFcn[ifun].Outputs[iout]=index;
				index++;
			}
		}		
		nCvar=index;
	}

	
	/**
	 * Checks functions against the unit settings, orders them and derives I/O tables; problems go
	 * to XmlDiagElement.translateErrors, and the method returns 0 in every case. Each entry packs
	 * 0x11, dcuidx shifted by 8, a 10-bit function or port number shifted by 14 and a code shifted
	 * by 24. Example: dcuidx 1, function 3 and code 6 give 0x0600C111. It stops once the count
	 * passes 128 and reads fields set by setDcuGeneralParam.
	 */
	public int controlApplicationFinishing(int dcuidx) {
		
		// Control function selection
		for(int ifun=0; ifun<nCfcn; ifun++) {
			
			// In master mode the four slave-side Modbus function types are flagged with code 6;
			// otherwise the four master-side types are flagged with code 7.
			if(isModbusMaster()) {
				if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_RS485ModbusSlaveAnalogOutput) {
					int err=(ifun<<8)|6;
					XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
							0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
					XmlDiagElement.nTranslateErrors++;
					if(XmlDiagElement.nTranslateErrors>128) return 0;
				}
				if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_RS485ModbusSlaveAnalogInput) {
					int err=(ifun<<8)|6;
					XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
							0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
					XmlDiagElement.nTranslateErrors++;
					if(XmlDiagElement.nTranslateErrors>128) return 0;
				}
				if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_RS485ModbusSlaveDigitalOutput) {
					int err=(ifun<<8)|6;
					XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
							0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
					XmlDiagElement.nTranslateErrors++;
					if(XmlDiagElement.nTranslateErrors>128) return 0;
				}
				if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_RS485ModbusSlaveDigitalInput) {
					int err=(ifun<<8)|6;
					XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
							0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
					XmlDiagElement.nTranslateErrors++;
					if(XmlDiagElement.nTranslateErrors>128) return 0;
				}
			}
			else {
				if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_RS485ModbusMasterAnalogOutput) {
					int err=(ifun<<8)|7;
					XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
							0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
					XmlDiagElement.nTranslateErrors++;
					if(XmlDiagElement.nTranslateErrors>128) return 0;
				}
				if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_RS485ModbusMasterAnalogInput) {
					int err=(ifun<<8)|7;
					XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
							0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
					XmlDiagElement.nTranslateErrors++;
					if(XmlDiagElement.nTranslateErrors>128) return 0;
				}
				if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_RS485ModbusMasterDigitalOutput) {
					int err=(ifun<<8)|7;
					XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
							0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
					XmlDiagElement.nTranslateErrors++;
					if(XmlDiagElement.nTranslateErrors>128) return 0;
				}
				if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_RS485ModbusMasterDigitalInput) {
					int err=(ifun<<8)|7;
					XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
							0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
					XmlDiagElement.nTranslateErrors++;
					if(XmlDiagElement.nTranslateErrors>128) return 0;
				}
			}

			
			// For each output variable, every input that reads it must accept its format, or it is
			// flagged with code 8 plus the input number; the largest InHist among those inputs
			// raises the variable's history.
			for(int ivar=0; ivar<cFcn[ifun].getNoutputs(); ivar++) {
				
				cFcn[ifun].cVar[ivar].setSampling(ifun);		
				
				boolean isconnected=false;
				
				int maxhist=cFcn[ifun].cVar[ivar].getHistory();
				
				for(int ifun2=0; ifun2<nCfcn; ifun2++) {
					for(int iin=0; iin<cFcn[ifun2].getNinputs(); iin++) {
						if(cFcn[ifun2].Inputs[iin]==cFcn[ifun].Outputs[ivar]) {
							
							int frmt=cFcn[ifun].cVar[ivar].getFormat();
							
							if(frmt==DcuControlFcn.REAL_FORMAT
									&& !cFcn[ifun2].InFormatReal[iin]) {
								int err=(ifun2<<8)|(iin+8);
								XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
										0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
								XmlDiagElement.nTranslateErrors++;
								if(XmlDiagElement.nTranslateErrors>128) return 0;
							}
							
							if(frmt==DcuControlFcn.BIN_FORMAT
									&& !cFcn[ifun2].InFormatBin[iin]) {
								int err=(ifun2<<8)|(iin+8);
								XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
										0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
								XmlDiagElement.nTranslateErrors++;
								if(XmlDiagElement.nTranslateErrors>128) return 0;
							}
							
							if(frmt==DcuControlFcn.INT_FORMAT
									&& !cFcn[ifun2].InFormatInt[iin]) {
								int err=(ifun2<<8)|(iin+8);
								XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
										0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
								XmlDiagElement.nTranslateErrors++;
								if(XmlDiagElement.nTranslateErrors>128) return 0;
							}							
							
							if(maxhist<cFcn[ifun2].InHist[iin]) maxhist=cFcn[ifun2].InHist[iin];
							isconnected=true;
							
						}
					}
				}
				
				cFcn[ifun].cVar[ivar].setHistory(maxhist);
				

				
				// Outputs read by no input are recorded in cvarnconn.
				if(!isconnected) {
					cvarnconn[nnconn]=(int)cFcn[ifun].Outputs[ivar];
					nnconn++;
				}
			}
		}
		
		
		// Setting of function execution order
		
		
		long TS=0;
		int actInx;
		boolean signalAL=false;
		
		// Ordering runs only when no error is pending; nTranslateErrors is static, so errors
		// recorded before this call also block it.
		if(XmlDiagElement.nTranslateErrors==0) {
			
			actInx=0;
			// Seeds are the functions with no inputs, then the functions whose name contains
			// ALDELAY.
			for(int ifun=0; ifun<nCfcn; ifun++) {
				
				if(cFcn[ifun].getNinputs()==0) {
					 ControlFunctionExecutionOrder[actInx]=ifun;
					 actInx++;				
				}
				
				// If any name contains SIGNAL_ALGEBRAIC_LOOP, a stalled ordering is reported as an
				// error instead of being broken by force.
				if(cFcn[ifun].CFunDescription_name.indexOf("SIGNAL_ALGEBRAIC_LOOP")>=0) signalAL=true;
			}
			
			for(int ifun=0; ifun<nCfcn; ifun++) {
				
				if(cFcn[ifun].CFunDescription_name.indexOf("ALDELAY")>=0) {
					 ControlFunctionExecutionOrder[actInx]=ifun;
					 actInx++;					
				}
			}
			
			
			
			
			// Bubble sort of the seeds by AppliedSamplings at their CFunSamplingTime, shortest
			// first. Example: multipliers 5, 1, 2 end as 1, 2, 5.
			for(int ifun=0; ifun<actInx; ifun++) {
				for(int ifun2=0; ifun2<actInx-1; ifun2++) {
					long samp1=AppliedSamplings[(int)cFcn[(int)ControlFunctionExecutionOrder[ifun2]].CFunSamplingTime];
					long samp2=AppliedSamplings[(int)cFcn[(int)ControlFunctionExecutionOrder[ifun2+1]].CFunSamplingTime];
					if(samp1>samp2) {
						long lval=ControlFunctionExecutionOrder[ifun2];
						ControlFunctionExecutionOrder[ifun2]=ControlFunctionExecutionOrder[ifun2+1];
						ControlFunctionExecutionOrder[ifun2+1]=lval;						
					}
				}
			}			
			
			
			// newFcn_start stays 0, so each pass rescans every placed function; oldActInx detects
			// a pass that placed nothing.
			int newFcn_start=0;
			int newFcn_end=actInx;
			int oldActInx=-1;
			int algebraicLoopLevel=0;
			boolean placeIt;
			
			// A pass places a function once all its inputs come from placed functions. Functions
			// placed earlier in the same pass already count, because the placed list is read up to
			// the current actInx.
			while(actInx<nCfcn) {
				
				if(actInx==oldActInx) {
					// No progress: report the loop or break it by placing functions of selected types
					if(signalAL) {
						
						// The entry carries actInx-1 in the function field and no code byte; the
						// placed names go to messString and standard output, and the method
						// returns at once without rebuilding the I/O tables.
						XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
								0x11|(dcuidx<<8)|((actInx-1)<<14);
						XmlDiagElement.nTranslateErrors++;
						DcuControlApp.messString="Correctly connected functions:"+System.lineSeparator();
						for(int ifun=0; ifun<actInx; ifun++) {
							DcuControlApp.messString=DcuControlApp.messString+cFcn[(int)ControlFunctionExecutionOrder[ifun]].CFunDescription_name+System.lineSeparator();
						}
						System.out.print(DcuControlApp.messString);
						
						return 0;				
					}
					// Breaking escalates one level per stall: state-space functions whose first
					// integer parameter is 1003 or 1008, then Compare and MultiSignalBinOperation,
					// then DynamicSwitch, then MultiSignalOperation, then all the rest. continue
					// skips the oldActInx update, so when a level placed something the next
					// iteration runs a normal pass; otherwise the next level is tried.
					if(algebraicLoopLevel==0) {
						for(int ifun=0; ifun<nCfcn; ifun++) {
							if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_StateSpace) {
								if(cFcn[ifun].IntegerParameters[0]==1003 || cFcn[ifun].IntegerParameters[0]==1008) {
									placeIt=true;	
									for(int ifunex=0; ifunex<actInx; ifunex++) {
										if(ControlFunctionExecutionOrder[ifunex]==ifun) {
											placeIt=false;
											break;
										}
									}
									if(placeIt) {
										ControlFunctionExecutionOrder[actInx]=ifun;
										actInx++;				
									}									
								}
							}
						}
						algebraicLoopLevel++;
						continue;
					}
					if(algebraicLoopLevel==1) {
						for(int ifun=0; ifun<nCfcn; ifun++) {
							if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_Compare ||
									cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_MultiSignalBinOperation) {
								placeIt=true;	
								for(int ifunex=0; ifunex<actInx; ifunex++) {
									if(ControlFunctionExecutionOrder[ifunex]==ifun) {
										placeIt=false;
										break;
									}
								}
								if(placeIt) {
									ControlFunctionExecutionOrder[actInx]=ifun;
									actInx++;				
								}									
							}
						}
						algebraicLoopLevel++;
						continue;						
					}
					if(algebraicLoopLevel==2) {
						for(int ifun=0; ifun<nCfcn; ifun++) {
							if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_DynamicSwitch) {
								placeIt=true;	
								for(int ifunex=0; ifunex<actInx; ifunex++) {
									if(ControlFunctionExecutionOrder[ifunex]==ifun) {
										placeIt=false;
										break;
									}
								}
								if(placeIt) {
									ControlFunctionExecutionOrder[actInx]=ifun;
									actInx++;				
								}									
							}
						}
						algebraicLoopLevel++;
						continue;						
					}
					if(algebraicLoopLevel==3) {
						for(int ifun=0; ifun<nCfcn; ifun++) {
							if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_MultiSignalOperation) {
								placeIt=true;	
								for(int ifunex=0; ifunex<actInx; ifunex++) {
									if(ControlFunctionExecutionOrder[ifunex]==ifun) {
										placeIt=false;
										break;
									}
								}
								if(placeIt) {
									ControlFunctionExecutionOrder[actInx]=ifun;
									actInx++;				
								}									
							}
						}
						algebraicLoopLevel++;
						continue;
					}
					// Level 4 places every remaining function unsorted, so the loop ends after it.
					if(algebraicLoopLevel==4) {
						for(int ifun=0; ifun<nCfcn; ifun++) {
							placeIt=true;	
							for(int ifunex=0; ifunex<actInx; ifunex++) {
								if(ControlFunctionExecutionOrder[ifunex]==ifun) {
									placeIt=false;
									break;
								}
							}
							if(placeIt) {
								ControlFunctionExecutionOrder[actInx]=ifun;
								actInx++;				
							}									
						}
						algebraicLoopLevel++;
					}
					continue;
				}
				
				
				oldActInx=actInx;
				for(int selectedFcn1=newFcn_start; selectedFcn1<newFcn_end; selectedFcn1++) {
					for(int iout=0; iout<cFcn[(int)ControlFunctionExecutionOrder[selectedFcn1]].getNoutputs(); iout++) {
						long outinx=cFcn[(int)ControlFunctionExecutionOrder[selectedFcn1]].Outputs[iout];
						for(int ii=0; ii<nCfcn; ii++) {
							for(int iin=0; iin<cFcn[ii].getNinputs(); iin++) {
								boolean isPlaced=false;
								if (cFcn[ii].Inputs[iin]==outinx) {
									
									for(int ifunreg=0; ifunreg<actInx; ifunreg++) {
										if(ControlFunctionExecutionOrder[ifunreg]==ii) {
											isPlaced=true;
											break;
										}
									}
									
									if(!isPlaced) { // Check if all connected functions are placed
										
										// nConnected counts inputs whose producer is in the placed
										// list; an input that no function produces never counts,
										// so such a function is placed only by the stall levels.
										int nConnected=0;
										
										for(int iin2=0; iin2<cFcn[ii].getNinputs(); iin2++) {
											for(int ifunreg=0; ifunreg<actInx; ifunreg++) {
												
												int inFunIdx=-1;
												for(int iallfun=0; iallfun<nCfcn; iallfun++) {
													for(int iout2=0; iout2<cFcn[iallfun].getNoutputs(); iout2++) {
														if(cFcn[ii].Inputs[iin2]==cFcn[iallfun].Outputs[iout2]) {
															inFunIdx=iallfun;
															break;
														}
													}
													if(inFunIdx>=0) break;
												}												
												
												if(ControlFunctionExecutionOrder[ifunreg]==inFunIdx) {
													nConnected++;
													break;
												}
												// Input 2 of an RST controller counts as satisfied
												// whenever at least one function is placed, so its
												// source need not come first.
												if(cFcn[ii].CFunType==DcuControlFcn.CFUN_TYPE_RSTController
														&& iin2==2) {
													nConnected++;
													break;
												}
											}

										}							
										
										if(nConnected>=cFcn[ii].getNinputs()) {
											ControlFunctionExecutionOrder[actInx]=ii;
											actInx++;
										}
									}
									
								}
							}
						}
					}
				}
				newFcn_end=actInx;
			}
		}
		TS=(System.currentTimeMillis()-TS);

		
		// Number of AI ports AISamplings[]
		NAI=0;
		for(int i=0; i<maxAI(); i++) AISamplings[i]=-1;
		for(int ifun=0; ifun<nCfcn; ifun++) {
			if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_PhysicalAnalogInput) {
				int nai=(int)cFcn[ifun].getInxPhysicalIo();
				if(nai>=NAI) NAI=nai+1;
				if(AISamplings[nai]<0) AISamplings[nai]=cFcn[ifun].CFunSamplingTime;
				else {
					int err=((nai+1)<<8)|1;
					XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
							0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
					XmlDiagElement.nTranslateErrors++;
					if(XmlDiagElement.nTranslateErrors>128) return 0;
				}
					
			}
		}
		for(int i=0; i<maxAI(); i++) {
			if(AISamplings[i]==-1) AISamplings[i]=0;
		}
		
		// Number of AO ports AOSamplings[]
		NAO=0;
		for(int i=0; i<maxAO(); i++) AOSamplings[i]=-1;
		for(int ifun=0; ifun<nCfcn; ifun++) {
			if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_PhysicalAnalogOutput) {
				int nao=(int)cFcn[ifun].getInxPhysicalIo();
				if(nao>=NAO) NAO=nao+1;
				if(AOSamplings[nao]<0) AOSamplings[nao]=cFcn[ifun].CFunSamplingTime;
				else {
					int err=((nao+1)<<8)|2;
					XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
							0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
					XmlDiagElement.nTranslateErrors++;
					if(XmlDiagElement.nTranslateErrors>128) return 0;
				}				
			}
		} 		
		for(int i=0; i<maxAO(); i++) {
			if(AOSamplings[i]==-1) AOSamplings[i]=0;
		}
		
		// Module configuration DIOModuleConfig,NDIOModule
		int[] mod=new int[5];
		mod[1]=-1;
		mod[2]=-1;
		mod[3]=-1;
		mod[4]=-1;
		
		int[] dio=new int[DcuControlApp.maxDIO()];
		for(int i=0; i<DcuControlApp.maxDIO(); i++) dio[i]=-1;
		NDIOModule=0;
		for(int ifun=0; ifun<nCfcn; ifun++) {
			if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_PhysicalDigitalOutput ||
					cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_PhysicalDigitalInput) {
				int ndio=(int)cFcn[ifun].getInxPhysicalIo();
				
				if(dio[ndio]<0) dio[ndio]=1; 
				else {
					int err=3|((ndio+1)<<8);
					XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
							0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
					XmlDiagElement.nTranslateErrors++;
					if(XmlDiagElement.nTranslateErrors>128) return 0;
				}
				
				if(ndio<8) ndio=1;
				else if(ndio<16) ndio=2;
				else if(ndio<24) ndio=3;
				else ndio=4;
				if(ndio>NDIOModule) NDIOModule=ndio;
				if(mod[ndio]<0) {
					if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_PhysicalDigitalInput) mod[ndio]=0;
					else mod[ndio]=1;
				}
				else {
					if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_PhysicalDigitalInput && mod[ndio]==1) {
						int err=(ndio<<8)|4;
						XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
								0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
						XmlDiagElement.nTranslateErrors++;
						if(XmlDiagElement.nTranslateErrors>128) return 0;
					}
					if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_PhysicalDigitalOutput && mod[ndio]==0) {
						int err=(ndio<<8)|4;
						XmlDiagElement.translateErrors[XmlDiagElement.nTranslateErrors]=
								0x11|(dcuidx<<8)|(((err>>8)&0x3ff)<<14)|((err&0xff)<<24);
						XmlDiagElement.nTranslateErrors++;
						if(XmlDiagElement.nTranslateErrors>128) return 0;
					}
				}	
			}
		}
		for(int i=0; i<5; i++) if(mod[i]<0) mod[i]=0;
		// Example: an input on channel 2 and an output on channel 10 give module 1 = 0, module 2 =
		// 1, NDIOModule 2 and DIOModuleConfig 2.
		DIOModuleConfig=(mod[4]<<3)|(mod[3]<<2)|(mod[2]<<1)|mod[1];
		
		// Used physical I/O functions and maximum output sampling
		
		int[] buff=new int[256];
		int buffinx=0;		
		// Grows from one basic period in microseconds to the longest output period. Example: tick
		// 100, BasicSampling 100 and an output multiplier of 5 give 5*100*100 = 50000.
		maxOutputSampling=BasicSampling*PeriodicInterruptTimer;
		for(int ifun=0; ifun<nCfcn; ifun++) {
			if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_PhysicalAnalogOutput ||
					cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_PhysicalDigitalOutput) {
				buff[buffinx]=ifun;
				buffinx++;
				long outsampling=AppliedSamplings[(int)cFcn[ifun].CFunSamplingTime]*BasicSampling*PeriodicInterruptTimer;
				if(outsampling>maxOutputSampling) maxOutputSampling=outsampling;
			}
			if(cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_PhysicalAnalogInput ||
					cFcn[ifun].CFunType==DcuControlFcn.CFUN_TYPE_PhysicalDigitalInput) {
				buff[buffinx]=ifun;
				buffinx++;				
			}
		}
		
		usedPhysicalIO=new int[buffinx];
		for(int ifun=0; ifun<buffinx; ifun++) usedPhysicalIO[ifun]=buff[ifun];
		
		return 0;
	}
	
	
	/**
	 * Builds a new DOM tree with root ControlUnit and four sections (parameters, user bus,
	 * execution order, functions with their variables) and writes the same tree to sf and to
	 * modifsf. The element names and index attributes written here are what the update methods
	 * later search for. Returns 0, or 1, 2, 3 and 4 for parser configuration, transformer
	 * configuration, transform and file-open failures.
	 */
	public int saveControlApplication(File sf,File modifsf) {
		
		try{
			
			DocumentBuilderFactory factory =DocumentBuilderFactory.newInstance();
			DocumentBuilder builder =factory.newDocumentBuilder();
			tdoc =builder.newDocument();
			Element edcu=tdoc.createElement("ControlUnit");
			tdoc.appendChild(edcu);
			
			Element edcuParam=tdoc.createElement("ControlAppParam");
			edcu.appendChild(edcuParam);
			Element edcuUserBus=tdoc.createElement("UserBus");
			edcu.appendChild(edcuUserBus);
			Element edcuExecOrderTab=tdoc.createElement("ControlFunctionExecutionOrder");
			edcu.appendChild(edcuExecOrderTab);
			Element edcuCapp=tdoc.createElement("ControlApplication");
			edcu.appendChild(edcuCapp);
			// Params
			Element edcuPeriodicInterruptTimer=tdoc.createElement("PeriodicInterruptTimer");
			edcuPeriodicInterruptTimer.setAttribute("value",String.valueOf(PeriodicInterruptTimer));
			edcuParam.appendChild(edcuPeriodicInterruptTimer);
			Element edcuBasicSampling=tdoc.createElement("BasicSampling");
			edcuBasicSampling.setAttribute("value",String.valueOf(BasicSampling));
			edcuParam.appendChild(edcuBasicSampling);
			Element edcuParamAppSamp=tdoc.createElement("AppliedSamplings");
			edcuParam.appendChild(edcuParamAppSamp);
			// All maxSamplings() slots are written, not only NumSamplings, so updateUnitParameters
			// later finds one element per slot.
			Element[] edcuParamAppSamp_i=new Element[maxSamplings()];
			for(int i=0; i<maxSamplings(); i++) {
				edcuParamAppSamp_i[i]=tdoc.createElement("SamplingTime");
				edcuParamAppSamp_i[i].setAttribute("index",String.valueOf(i));
				edcuParamAppSamp_i[i].setAttribute("value",String.valueOf(AppliedSamplings[i]));
				edcuParamAppSamp.appendChild(edcuParamAppSamp_i[i]);
			}
			Element edcuNumSamplings=tdoc.createElement("NumSamplings");
			edcuNumSamplings.setAttribute("value",String.valueOf(NumSamplings));
			edcuParam.appendChild(edcuNumSamplings);
			Element edcuMaxSampling=tdoc.createElement("MaxSampling");
			edcuMaxSampling.setAttribute("value",String.valueOf(MaxSampling));
			edcuParam.appendChild(edcuMaxSampling);			
			Element edcuParamSampInterr=tdoc.createElement("SamplingInterrupt");
			edcuParam.appendChild(edcuParamSampInterr);
			Element[] edcuParamSampInterr_i=new Element[maxSamplings()];
			for(int i=0; i<maxSamplings(); i++) {
				edcuParamSampInterr_i[i]=tdoc.createElement("SamplingTimeInterrupt");
				edcuParamSampInterr_i[i].setAttribute("index",String.valueOf(i));
				edcuParamSampInterr_i[i].setAttribute("value",String.valueOf(SamplingInterrupt[i]));
				edcuParamSampInterr.appendChild(edcuParamSampInterr_i[i]);
			}
			Element edcuTsSoonTime=tdoc.createElement("TsSoonTime");
			edcuTsSoonTime.setAttribute("value",String.valueOf(TsSoonTime));
			edcuParam.appendChild(edcuTsSoonTime);			
			Element edcuDynOvrdMinTDataCover=tdoc.createElement("DynOvrdMinTDataCover");
			edcuDynOvrdMinTDataCover.setAttribute("value",String.valueOf(DynOvrdMinTDataCover));
			edcuParam.appendChild(edcuDynOvrdMinTDataCover);			
			Element edcuParamHistWait=tdoc.createElement("HistRecMaxWait");
			edcuParam.appendChild(edcuParamHistWait);					
			Element edcuHistRecMaxWait_sec=tdoc.createElement("HistRecMaxWait_sec");
			edcuHistRecMaxWait_sec.setAttribute("value",String.valueOf(HistRecMaxWait_sec));
			edcuParamHistWait.appendChild(edcuHistRecMaxWait_sec);
			Element edcuHistRecMaxWait_usec=tdoc.createElement("HistRecMaxWait_usec");
			edcuHistRecMaxWait_usec.setAttribute("value",String.valueOf(HistRecMaxWait_usec));
			edcuParamHistWait.appendChild(edcuHistRecMaxWait_usec);
			Element edcuHistRecMinBuff=tdoc.createElement("HistRecMinBuff");
			edcuHistRecMinBuff.setAttribute("value",String.valueOf(HistRecMinBuff));
			edcuParam.appendChild(edcuHistRecMinBuff);						
			Element edcuHistRecMaxTxFail=tdoc.createElement("HistRecMaxTxFail");
			edcuHistRecMaxTxFail.setAttribute("value",String.valueOf(HistRecMaxTxFail));
			edcuParam.appendChild(edcuHistRecMaxTxFail);						
			Element edcuNAI=tdoc.createElement("NAI");
			edcuNAI.setAttribute("value",String.valueOf(NAI));
			edcuParam.appendChild(edcuNAI);
			Element edcuNAO=tdoc.createElement("NAO");
			edcuNAO.setAttribute("value",String.valueOf(NAO));
			edcuParam.appendChild(edcuNAO);
			Element edcuNDIOModule=tdoc.createElement("NDIOModule");
			edcuNDIOModule.setAttribute("value",String.valueOf(NDIOModule));
			edcuParam.appendChild(edcuNDIOModule);
			Element edcuDIOModuleConfig=tdoc.createElement("DIOModuleConfig");
			edcuDIOModuleConfig.setAttribute("value",String.valueOf(DIOModuleConfig));
			edcuParam.appendChild(edcuDIOModuleConfig);
			Element edcuParamAoSamp=tdoc.createElement("AOSamplings");
			edcuParam.appendChild(edcuParamAoSamp);			
			Element[] AOChannelSampling=new Element[maxAO()];
			for(int i=0; i<maxAO(); i++) {
				AOChannelSampling[i]=tdoc.createElement("AOChannelSampling");
				AOChannelSampling[i].setAttribute("index",String.valueOf(i));
				AOChannelSampling[i].setAttribute("value",String.valueOf(AOSamplings[i]));
				edcuParamAoSamp.appendChild(AOChannelSampling[i]);
			}
			Element edcuParamAiSamp=tdoc.createElement("AISamplings");
			edcuParam.appendChild(edcuParamAiSamp);
			Element[] AIChannelSampling=new Element[maxAI()];
			for(int i=0; i<maxAI(); i++) {
				AIChannelSampling[i]=tdoc.createElement("AIChannelSampling");
				AIChannelSampling[i].setAttribute("index",String.valueOf(i));
				AIChannelSampling[i].setAttribute("value",String.valueOf(AISamplings[i]));
				edcuParamAiSamp.appendChild(AIChannelSampling[i]);
			}
			Element edcuInternalAISampling=tdoc.createElement("InternalAISampling");
			edcuInternalAISampling.setAttribute("value",String.valueOf(InternalAISampling));
			edcuParam.appendChild(edcuInternalAISampling);
			Element edcuUnitID_Encoding=tdoc.createElement("UnitID_Encoding");
			edcuUnitID_Encoding.setAttribute("value",String.valueOf(UnitID_Encoding));
			edcuParam.appendChild(edcuUnitID_Encoding);
			Element edcuRS485BaudRate=tdoc.createElement("RS485BaudRate");
			edcuRS485BaudRate.setAttribute("value",String.valueOf(RS485BaudRate));
			edcuParam.appendChild(edcuRS485BaudRate);
			Element edcuRS485ModbusRTU=tdoc.createElement("RS485ModbusRTU");
			edcuRS485ModbusRTU.setAttribute("value",String.valueOf(RS485ModbusRTU));
			edcuParam.appendChild(edcuRS485ModbusRTU);
			
			// The on-PC group is written only when all four values are set and the on-chip group
			// only when all five are; otherwise updateUnitParameters finds no group element.
			if(	OnPCControlRTUDPfunId>=0 &&
				OnPCControlIPaddr!=null &&
				OnPCControlUdpPort>=0 &&
				OnPCControlSampling>=0) {
				Element edcuParamOnPc=tdoc.createElement("OnPCControl");
				edcuParam.appendChild(edcuParamOnPc);
				Element edcuOnPCControlIPaddr=tdoc.createElement("OnPCControlIPaddr");
				edcuOnPCControlIPaddr.setAttribute("value",String.valueOf(OnPCControlIPaddr));
				edcuParamOnPc.appendChild(edcuOnPCControlIPaddr);
				Element edcuOnPCControlRTUDPfunId=tdoc.createElement("OnPCControlRTUDPfunId");
				edcuOnPCControlRTUDPfunId.setAttribute("value",String.valueOf(OnPCControlRTUDPfunId));
				edcuParamOnPc.appendChild(edcuOnPCControlRTUDPfunId);				
				Element edcuOnPCControlUdpPort=tdoc.createElement("OnPCControlUdpPort");
				edcuOnPCControlUdpPort.setAttribute("value",String.valueOf(OnPCControlUdpPort));
				edcuParamOnPc.appendChild(edcuOnPCControlUdpPort);
				Element edcuOnPCControlSampling=tdoc.createElement("OnPCControlSampling");
				edcuOnPCControlSampling.setAttribute("value",String.valueOf(OnPCControlSampling));
				edcuParamOnPc.appendChild(edcuOnPCControlSampling);
			}
			if(	OnChipSimulationUserId>=0 &&
				OnChipSimulationIPaddr!=null &&
				OnChipSimulationTcpPort>=0 &&
				OnChipSimulationMaxWait>=0 &&
				OnChipSimulationCode>=0) {
				Element edcuParamOnChip=tdoc.createElement("OnChipSimulation");
				edcuParam.appendChild(edcuParamOnChip);
				Element edcuOnChipSimulationIPaddr=tdoc.createElement("OnChipSimulationIPaddr");
				edcuOnChipSimulationIPaddr.setAttribute("value",String.valueOf(OnChipSimulationIPaddr));
				edcuParamOnChip.appendChild(edcuOnChipSimulationIPaddr);
				Element edcuOnChipSimulationTcpPort=tdoc.createElement("OnChipSimulationTcpPort");
				edcuOnChipSimulationTcpPort.setAttribute("value",String.valueOf(OnChipSimulationTcpPort));
				edcuParamOnChip.appendChild(edcuOnChipSimulationTcpPort);				
				Element edcuOnChipSimulationMaxWait=tdoc.createElement("OnChipSimulationMaxWait");
				edcuOnChipSimulationMaxWait.setAttribute("value",String.valueOf(OnChipSimulationMaxWait));
				edcuParamOnChip.appendChild(edcuOnChipSimulationMaxWait);
				Element edcuOnChipSimulationCode=tdoc.createElement("OnChipSimulationCode");
				edcuOnChipSimulationCode.setAttribute("value",String.valueOf(OnChipSimulationCode));
				edcuParamOnChip.appendChild(edcuOnChipSimulationCode);
				Element edcuOnChipSimulationUserId=tdoc.createElement("OnChipSimulationUserId");
				edcuOnChipSimulationUserId.setAttribute("value",String.valueOf(OnChipSimulationUserId));
				edcuParamOnChip.appendChild(edcuOnChipSimulationUserId);
			}
			Element edcuCAppDescription=tdoc.createElement("CAppDescription");
			edcuCAppDescription.setAttribute("name",String.valueOf(CAppDescription_name));
			// The note can span several lines and is stored as an attribute.
			edcuCAppDescription.setAttribute("note",String.valueOf(CAppDescription_note));
			edcuParam.appendChild(edcuCAppDescription);
			Element edcuUserBusType=tdoc.createElement("UserBusType");
			edcuUserBusType.setAttribute("value",String.valueOf(UserBusType));
			edcuUserBus.appendChild(edcuUserBusType);
			Element edcuUnitIP=tdoc.createElement("UnitIP");
			edcuUnitIP.setAttribute("value",String.valueOf(UnitIP));
			edcuUserBus.appendChild(edcuUnitIP);	
			Element edcuDefalutRouterIP=tdoc.createElement("DefalutRouterIP");
			edcuDefalutRouterIP.setAttribute("value",String.valueOf(DefalutRouterIP));
			edcuUserBus.appendChild(edcuDefalutRouterIP);	
			Element edcuSubNetMask=tdoc.createElement("SubNetMask");
			edcuSubNetMask.setAttribute("value",String.valueOf(SubNetMask));
			edcuUserBus.appendChild(edcuSubNetMask);	
			Element edcuMaxNOpenConnRetry=tdoc.createElement("MaxNOpenConnRetry");
			edcuMaxNOpenConnRetry.setAttribute("value",String.valueOf(MaxNOpenConnRetry));
			edcuUserBus.appendChild(edcuMaxNOpenConnRetry);
			Element edcuWaitWithoutOpenConnRetry=tdoc.createElement("WaitWithoutOpenConnRetry");
			edcuWaitWithoutOpenConnRetry.setAttribute("value",String.valueOf(WaitWithoutOpenConnRetry));
			edcuUserBus.appendChild(edcuWaitWithoutOpenConnRetry);
			Element edcuHistRecIP=tdoc.createElement("HistRecIP");
			edcuHistRecIP.setAttribute("value",String.valueOf(HistRecIP));
			edcuUserBus.appendChild(edcuHistRecIP);	
			Element edcuHistRecTcpPort=tdoc.createElement("HistRecTcpPort");
			edcuHistRecTcpPort.setAttribute("value",String.valueOf(HistRecTcpPort));
			edcuUserBus.appendChild(edcuHistRecTcpPort);
			Element edcuEncryptionSettings=tdoc.createElement("EncryptionSettings");
			edcuEncryptionSettings.setAttribute("value",String.valueOf(EncryptionSettings));
			edcuUserBus.appendChild(edcuEncryptionSettings);	
			Element edcuEncryptionKey=tdoc.createElement("EncryptionKey");
			edcuEncryptionKey.setAttribute("value",String.valueOf(EncryptionKey));
			edcuUserBus.appendChild(edcuEncryptionKey);
			Element[] edcuUser=new Element[maxUsers()];
			// Only the nUser accepted users are written.
			for(int i=0; i<nUser; i++) {
				edcuUser[i]=tdoc.createElement("User");
				edcuUser[i].setAttribute("ID",String.valueOf(User_ID[i]));
				edcuUser[i].setAttribute("login",String.valueOf(user_login[i]));
				edcuUser[i].setAttribute("password",String.valueOf(user_password[i]));
				edcuUserBus.appendChild(edcuUser[i]);
			}
			// One entry per position in the run order, holding the cFcn index to run there.
			Element[] edcuCfunExecOrder=new Element[nCfcn];
			for(int i=0; i<nCfcn; i++) {
				edcuCfunExecOrder[i]=tdoc.createElement("CFunExecOrderIndex");
				edcuCfunExecOrder[i].setAttribute("index",String.valueOf(i));
				edcuCfunExecOrder[i].setAttribute("value",String.valueOf(ControlFunctionExecutionOrder[i]));
				edcuExecOrderTab.appendChild(edcuCfunExecOrder[i]);
			}
			// maxFcn+maxVar
			Element[] edcuCappElement=new Element[maxControlFcn()+maxControlVar()];
			
			// Each CFun element is followed directly by one CVar element per output, so the array
			// needs room for every function and variable; CFun index is the cFcn position and CVar
			// index the variable number.
			int iele=0;
			for(int ifun=0; ifun<nCfcn; ifun++) {
				edcuCappElement[iele]=tdoc.createElement("CFun");
				edcuCappElement[iele].setAttribute("index",String.valueOf(ifun));
				Element edcuCFunSamplingTime=tdoc.createElement("CFunSamplingTime");
				edcuCFunSamplingTime.setAttribute("value",String.valueOf(cFcn[ifun].CFunSamplingTime));
				edcuCappElement[iele].appendChild(edcuCFunSamplingTime);				
				Element edcuNRealParameters=tdoc.createElement("NRealParameters");
				edcuNRealParameters.setAttribute("value",String.valueOf(cFcn[ifun].NRealParameters));
				edcuCappElement[iele].appendChild(edcuNRealParameters);
				Element edcuNIntBinParameters=tdoc.createElement("NIntBinParameters");
				edcuNIntBinParameters.setAttribute("value",String.valueOf(cFcn[ifun].NIntBinParameters));
				edcuCappElement[iele].appendChild(edcuNIntBinParameters);
				Element edcuNInOutputs=tdoc.createElement("NInOutputs");
				edcuNInOutputs.setAttribute("value",String.valueOf(cFcn[ifun].NInOutputs));
				edcuCappElement[iele].appendChild(edcuNInOutputs);
				Element edcuCodeSize=tdoc.createElement("CodeSize");
				edcuCodeSize.setAttribute("value",String.valueOf(cFcn[ifun].CodeSize));
				edcuCappElement[iele].appendChild(edcuCodeSize);
				Element edcuCFunType=tdoc.createElement("CFunType");
				edcuCFunType.setAttribute("value",String.valueOf(cFcn[ifun].CFunType));
				edcuCappElement[iele].appendChild(edcuCFunType);
				Element edcuNRealVariables=tdoc.createElement("NRealVariables");
				edcuNRealVariables.setAttribute("value",String.valueOf(cFcn[ifun].NRealVariables));
				edcuCappElement[iele].appendChild(edcuNRealVariables);
				Element edcuNIntBinVariables=tdoc.createElement("NIntBinVariables");
				edcuNIntBinVariables.setAttribute("value",String.valueOf(cFcn[ifun].NIntBinVariables));
				edcuCappElement[iele].appendChild(edcuNIntBinVariables);
				Element edcuCodePointer=tdoc.createElement("CodePointer");
				edcuCodePointer.setAttribute("value",String.valueOf(cFcn[ifun].CodePointer));
				edcuCappElement[iele].appendChild(edcuCodePointer);
				Element edcuCFunRAMPointer=tdoc.createElement("CFunRAMPointer");
				edcuCFunRAMPointer.setAttribute("value",String.valueOf(cFcn[ifun].CFunRAMPointer));
				edcuCappElement[iele].appendChild(edcuCFunRAMPointer);			
				Element edcuCFunDescription=tdoc.createElement("CFunDescription");
				edcuCFunDescription.setAttribute("name",String.valueOf(cFcn[ifun].CFunDescription_name));
				edcuCFunDescription.setAttribute("note",String.valueOf(cFcn[ifun].CFunDescription_note));
				edcuCappElement[iele].appendChild(edcuCFunDescription);
				Element edcuCFunOutputs=tdoc.createElement("Outputs");
				Element[] edcuCFunOutPort= new Element[cFcn[ifun].getNoutputs()];
				for(int i=0; i<cFcn[ifun].getNoutputs(); i++) {
					edcuCFunOutPort[i]=tdoc.createElement("OutPort");
					edcuCFunOutPort[i].setAttribute("index",String.valueOf(i));
					// Packs the variable number in the low 16 bits and the history, masked to 16
					// bits, above it. Example: variable 5 with history 3 gives 5|(3<<16) = 196613.
					long outinx_hist=cFcn[ifun].Outputs[i]|((cFcn[ifun].OutHist[i]&0xffff)<<16);
					edcuCFunOutPort[i].setAttribute("value",String.valueOf(outinx_hist));
					edcuCFunOutputs.appendChild(edcuCFunOutPort[i]);
				}
				edcuCappElement[iele].appendChild(edcuCFunOutputs);
				Element edcuCFunInputs=tdoc.createElement("Inputs");
				Element[] edcuCFunInPort= new Element[cFcn[ifun].getNinputs()];
				for(int i=0; i<cFcn[ifun].getNinputs(); i++) {
					edcuCFunInPort[i]=tdoc.createElement("InPort");
					edcuCFunInPort[i].setAttribute("index",String.valueOf(i));
					long ininx_hist=cFcn[ifun].Inputs[i]|((cFcn[ifun].InHist[i]&0xffff)<<16);
					edcuCFunInPort[i].setAttribute("value",String.valueOf(ininx_hist));
					edcuCFunInputs.appendChild(edcuCFunInPort[i]);
				}
				edcuCappElement[iele].appendChild(edcuCFunInputs);
				Element edcuCFunRealParameters=tdoc.createElement("RealParameters");
				Element[] edcuRealParameter=new Element[cFcn[ifun].getNrealPar()];
				for(int i=0; i<cFcn[ifun].getNrealPar(); i++) {
					edcuRealParameter[i]=tdoc.createElement("RealParameter");
					edcuRealParameter[i].setAttribute("index",String.valueOf(i));
					edcuRealParameter[i].setAttribute("value",String.valueOf(cFcn[ifun].RealParameters[i]));
					edcuCFunRealParameters.appendChild(edcuRealParameter[i]);
				}
				edcuCappElement[iele].appendChild(edcuCFunRealParameters);
				Element edcuCFunIntParameters=tdoc.createElement("IntegerParameters");
				Element[] edcuIntParameter=new Element[cFcn[ifun].getNintPar()];
				for(int i=0; i<cFcn[ifun].getNintPar(); i++) {
					edcuIntParameter[i]=tdoc.createElement("IntegerParameter");
					edcuIntParameter[i].setAttribute("index",String.valueOf(i));
					edcuIntParameter[i].setAttribute("value",String.valueOf(cFcn[ifun].IntegerParameters[i]));
					edcuCFunIntParameters.appendChild(edcuIntParameter[i]);
				}
				edcuCappElement[iele].appendChild(edcuCFunIntParameters);
				Element edcuCFunBinParameters=tdoc.createElement("BinaryParameters");
				Element[] edcuBinParameter=new Element[cFcn[ifun].getNbinPar()];
				for(int i=0; i<cFcn[ifun].getNbinPar(); i++) {
					edcuBinParameter[i]=tdoc.createElement("BinaryParameter");
					edcuBinParameter[i].setAttribute("index",String.valueOf(i));
					edcuBinParameter[i].setAttribute("value",String.valueOf(cFcn[ifun].BinaryParameters[i]));
					edcuCFunBinParameters.appendChild(edcuBinParameter[i]);
				}
				edcuCappElement[iele].appendChild(edcuCFunBinParameters);					
				// Function code text is written only for a positive CodeSize.
				if(cFcn[ifun].CodeSize>0) {
					Element edcuCFunCode=tdoc.createElement("CFunCode");
					Text cfunCode=tdoc.createTextNode(cFcn[ifun].CFunCode);
					edcuCFunCode.appendChild(cfunCode);
					edcuCappElement[iele].appendChild(edcuCFunCode);
				}
				edcuCapp.appendChild(edcuCappElement[iele]);
				iele++;
				
				for(int ivar=0; ivar<cFcn[ifun].getNoutputs(); ivar++) {
					edcuCappElement[iele]=tdoc.createElement("CVar");
					edcuCappElement[iele].setAttribute("index",String.valueOf(cFcn[ifun].Outputs[ivar]));
					Element edcuCVarSourceCFunHist=tdoc.createElement("CVarSourceCFunHist");
					edcuCVarSourceCFunHist.setAttribute("value",String.valueOf(cFcn[ifun].cVar[ivar].CVarSourceCFunHist));
					edcuCappElement[iele].appendChild(edcuCVarSourceCFunHist);
					Element edcuCVarOptions=tdoc.createElement("CVarOptions");
					edcuCVarOptions.setAttribute("value",String.valueOf(cFcn[ifun].cVar[ivar].CVarOptions));
					edcuCappElement[iele].appendChild(edcuCVarOptions);						
					Element edcuCVarMonitor=tdoc.createElement("CVarMonitor");
					edcuCVarMonitor.setAttribute("value",String.valueOf(cFcn[ifun].cVar[ivar].CVarMonitor));
					edcuCappElement[iele].appendChild(edcuCVarMonitor);
					Element edcuCVarOverride=tdoc.createElement("CVarOverride");
					edcuCVarOverride.setAttribute("value",String.valueOf(cFcn[ifun].cVar[ivar].CVarOverride));
					edcuCappElement[iele].appendChild(edcuCVarOverride);
					Element edcuCVarOverrideValue=tdoc.createElement("CVarOverrideValue");
					
					// Values are held as doubles but written as rounded integers unless the
					// variable is in real format; alarm values below use isReal() and a long cast
					// instead of rounding.
					if(cFcn[ifun].cVar[ivar].getFormat()==DcuControlVar.REAL_FORMAT) {
						edcuCVarOverrideValue.setAttribute("value",String.valueOf(cFcn[ifun].cVar[ivar].CVarOverrideValue));
					}
					else {
						edcuCVarOverrideValue.setAttribute("value",String.valueOf(Math.round(cFcn[ifun].cVar[ivar].CVarOverrideValue)));
					}
					
					edcuCappElement[iele].appendChild(edcuCVarOverrideValue);
					Element edcuCVarOverrideTime=tdoc.createElement("CVarOverrideTime");
					edcuCVarOverrideTime.setAttribute("value",String.valueOf(cFcn[ifun].cVar[ivar].CVarOverrideTime));
					edcuCappElement[iele].appendChild(edcuCVarOverrideTime);
					Element edcuCVarOverrideStopTime=tdoc.createElement("CVarOverrideStopTime");
					edcuCVarOverrideStopTime.setAttribute("value",String.valueOf(cFcn[ifun].cVar[ivar].CVarOverrideStopTime));
					edcuCappElement[iele].appendChild(edcuCVarOverrideStopTime);
					Element edcuCVarInitialValue=tdoc.createElement("CVarInitialValue");
					
					if(cFcn[ifun].cVar[ivar].getFormat()==DcuControlVar.REAL_FORMAT) {
						edcuCVarInitialValue.setAttribute("value",String.valueOf(cFcn[ifun].cVar[ivar].CVarInitialValue));
					}
					else {
						edcuCVarInitialValue.setAttribute("value",String.valueOf(Math.round(cFcn[ifun].cVar[ivar].CVarInitialValue)));
					}
					
					edcuCappElement[iele].appendChild(edcuCVarInitialValue);
					Element edcuCVarRAMPointer=tdoc.createElement("CVarRAMPointer");
					edcuCVarRAMPointer.setAttribute("value",String.valueOf(cFcn[ifun].cVar[ivar].CVarRAMPointer));
					edcuCappElement[iele].appendChild(edcuCVarRAMPointer);
					Element edcuCVarDescription=tdoc.createElement("CVarDescription");
					edcuCVarDescription.setAttribute("name",cFcn[ifun].cVar[ivar].CVarDescription_name);
					edcuCVarDescription.setAttribute("note",cFcn[ifun].cVar[ivar].CVarDescription_note);
					edcuCappElement[iele].appendChild(edcuCVarDescription);
					Element edcuCvarAlarms=tdoc.createElement("Alarms");
					Element[] edcuCVarAlarm=new Element[cFcn[ifun].cVar[ivar].getNalarms()];
					for(int i=0; i<cFcn[ifun].cVar[ivar].getNalarms(); i++) {
						edcuCVarAlarm[i]=tdoc.createElement("CVarAlarm");
						edcuCVarAlarm[i].setAttribute("index",String.valueOf(i));
						if(cFcn[ifun].cVar[ivar].isReal()) {
							edcuCVarAlarm[i].setAttribute("value",String.valueOf(cFcn[ifun].cVar[ivar].CVarAlarm_value[i]));
						}
						else {
							edcuCVarAlarm[i].setAttribute("value",String.valueOf((long)cFcn[ifun].cVar[ivar].CVarAlarm_value[i]));
						}
						edcuCVarAlarm[i].setAttribute("options",String.valueOf(cFcn[ifun].cVar[ivar].CVarAlarm_options[i]));
						edcuCvarAlarms.appendChild(edcuCVarAlarm[i]);
					}
					edcuCappElement[iele].appendChild(edcuCvarAlarms);
					edcuCapp.appendChild(edcuCappElement[iele]);					
					iele++;					
				}

			}
			// The same tree is serialised twice, once for each target file.
			Transformer t=TransformerFactory.newInstance().newTransformer();
			t.transform(
					new DOMSource(tdoc),
					new StreamResult(new FileOutputStream(sf)));	
			t.transform(
					new DOMSource(tdoc),
					new StreamResult(new FileOutputStream(modifsf)));
		}catch (ParserConfigurationException pce) {
			return 1;
		}catch(TransformerConfigurationException tce) {
			return 2;
		}catch(TransformerException te) {
			return 3;
		}catch(FileNotFoundException fe) {
			return 4;
		}
		
		return 0;
		
	}
	
	
	/**
	 * Re-reads translatedApp, copies current field values into matching elements and builds two
	 * images: control-application parameters into capppar and user-bus parameters into ubuspar,
	 * each from offset 4, with the size including those 4 bytes in element 0 of the size array.
	 * Byte order follows the call order below, mostly 4 bytes per value. Returns 0, 1 for a wrong
	 * root, 2, 3 and 4 for parse and I/O errors, 5 for missing values and 6 for save errors.
	 */
	public int updateUnitParameters(	byte[] capppar,int[] sizcapppar,
										byte[] ubuspar,int[] sizubuspar) {
		Element[] els=new Element[maxControlVar()];

		code=new byte[4096];
		
		try {
			DocumentBuilderFactory factory =DocumentBuilderFactory.newInstance();
			// A DOCTYPE in the file makes parsing fail with SAXException (return 3); a parser
			// without this feature makes setFeature throw ParserConfigurationException (return 2).
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder =factory.newDocumentBuilder();
			// A missing or unreadable translatedApp raises IOException and returns 4.
			Document doc1= builder.parse(translatedApp);
			Element eRoot=doc1.getDocumentElement();
			
			if(!eRoot.getTagName().equalsIgnoreCase("ControlUnit")) {
				mess="ERROR: Translated control application file does not contain control unit.";
				return 1;
			}	
			
			String[] svec=new String[2];
			long[] lvec=new long[2];
			
			int nel;
			
			Element parSupEl;
			
			// Without a ControlAppParam section the parameters are searched directly under the
			// root.
			nel=UserCommandTranslator2.findSubElements(eRoot,"ControlAppParam",els);
			if(nel==0) parSupEl=eRoot;
			else parSupEl=els[0];
			
			code=new byte[4096];
			codeIndex=0;
			
			if(!placeIntParam(parSupEl, "PeriodicInterruptTimer", PeriodicInterruptTimer)) return 5;
			if(!placeIntParam(parSupEl, "BasicSampling", BasicSampling)) return 5;
			// placeIntVecParam writes one word per SamplingTime element found, and
			// saveControlApplication writes all maxSamplings() slots, so this block normally takes
			// 4*maxSamplings() bytes whatever NumSamplings is.
			if(!placeIntVecParam(parSupEl, "AppliedSamplings", "SamplingTime", AppliedSamplings, (int)NumSamplings)) return 5;
			if(!placeIntParam(parSupEl, "NumSamplings", NumSamplings)) return 5;
			if(!placeIntParam(parSupEl, "MaxSampling", MaxSampling)) return 5;
			if(!placeIntVecParam(parSupEl, "SamplingInterrupt", "SamplingTimeInterrupt", SamplingInterrupt, (int)NumSamplings)) return 5;
			if(!placeIntParam(parSupEl, "TsSoonTime", TsSoonTime)) return 5;
			if(!placeIntParam(parSupEl, "DynOvrdMinTDataCover", DynOvrdMinTDataCover)) return 5;
			
			svec[0]="HistRecMaxWait_sec";
			svec[1]="HistRecMaxWait_usec";
			lvec[0]=HistRecMaxWait_sec;
			lvec[1]=HistRecMaxWait_usec;					
			if(!placeIntVecParamDiffNam(parSupEl, "HistRecMaxWait", svec, lvec, 2)) return 5;
			
			if(!placeIntParam(parSupEl, "HistRecMinBuff", HistRecMinBuff)) return 5;
			if(!placeIntParam(parSupEl, "HistRecMaxTxFail", HistRecMaxTxFail)) return 5;
			
			if(!placeIntParam(parSupEl, "NAI", NAI)) return 5;
			if(!placeIntParam(parSupEl, "NAO", NAO)) return 5;
			if(!placeIntParam(parSupEl, "NDIOModule", NDIOModule)) return 5;
			if(!placeIntParam(parSupEl, "DIOModuleConfig", DIOModuleConfig)) return 5;
			if(!placeIntVecParam(parSupEl, "AOSamplings", "AOChannelSampling", AOSamplings, maxAO())) return 5;
			if(!placeIntVecParam(parSupEl, "AISamplings", "AIChannelSampling", AISamplings, maxAI())) return 5;
			if(!placeIntParam(parSupEl, "InternalAISampling", InternalAISampling)) return 5;
			if(!placeIntParam(parSupEl, "UnitID_Encoding", UnitID_Encoding)) return 5;
			// 96 bytes are skipped here and stay zero from the freshly allocated buffer.
			codeIndex+=96;
			if(!placeIntParam(parSupEl, "RS485BaudRate", RS485BaudRate)) return 5;
			if(!placeIntParam(parSupEl, "RS485ModbusRTU", RS485ModbusRTU)) return 5;
			
			nel=UserCommandTranslator2.findSubElements(parSupEl,"OnPCControl",els);
			Element onpcEl;
			if(nel==0) onpcEl=parSupEl;
			else onpcEl=els[0];
			nel=UserCommandTranslator2.findSubElements(parSupEl,"OnChipSimulation",els);
			Element onchipEl;
			if(nel==0) onchipEl=parSupEl;
			else onchipEl=els[0];
			
			// One 4-byte address slot holds the on-PC address if set, else the on-chip address,
			// else zero; the XML is updated for each address that is set.
			int flg_code=0;
			if(OnPCControlIPaddr!=null) {
				try {
					InetAddress ia=InetAddress.getByName(OnPCControlIPaddr);
					UserCommand.ip4bytes(code,ia,codeIndex);
					codeIndex+=4;
					placeStringParam(onpcEl,"OnPCControlIPaddr",OnPCControlIPaddr);
					flg_code=1;
				} catch (java.io.IOException e) {
					mess="ERROR: On-PC control IP.";
					return 5;
				}
			}
			if(OnChipSimulationIPaddr!=null) {
				try {
					InetAddress ia=InetAddress.getByName(OnChipSimulationIPaddr);
					if(flg_code==0) {
						UserCommand.ip4bytes(code,ia,codeIndex);
						codeIndex+=4;
					}
					placeStringParam(onchipEl,"OnChipSimulationIPaddr",OnChipSimulationIPaddr);
					flg_code=1;
				} catch (java.io.IOException e) {
					mess="ERROR: On-PC control IP.";
					return 5;
				}
			}
			if(flg_code==0) {
				UserCommand.long4bytes(code, 0, codeIndex);
				codeIndex+=4;
			}
			flg_code=0;
			
			// placeIntParam writes the word itself when the element exists; when it is missing it
			// returns false without writing, so the word is written here instead. Either way the
			// slot takes 4 bytes.
			if(OnPCControlRTUDPfunId>=0) {
				if(!placeIntParam(onpcEl, "OnPCControlRTUDPfunId", OnPCControlRTUDPfunId)) {
					UserCommand.long4bytes(code, OnPCControlRTUDPfunId, codeIndex);
					codeIndex+=4;
				}
				flg_code=1;
			}
			if(flg_code==0) {
				UserCommand.long4bytes(code, 0, codeIndex);
				codeIndex+=4;
			}
			flg_code=0;
			
			if(OnPCControlUdpPort>=0) {
				if(!placeIntParam(onpcEl, "OnPCControlUdpPort", OnPCControlUdpPort)) {
					UserCommand.long4bytes(code, UserCommand.swap2bytes((int)OnPCControlUdpPort), codeIndex);
					codeIndex+=4;	
				}
				// Port is stored byte-swapped in the code; this replaces the raw word placeIntParam wrote.
				else UserCommand.long4bytes(code, UserCommand.swap2bytes((int)OnPCControlUdpPort), codeIndex-4);
				flg_code=1;
			}
			// The on-chip port fills the same slot only when no on-PC port was written; its XML
			// element is updated in both cases.
			if(OnChipSimulationTcpPort>=0) {
				nel=UserCommandTranslator2.findSubElements(onchipEl,"OnChipSimulationTcpPort",els);
				if(nel>0) els[0].setAttribute("value",String.valueOf(OnChipSimulationTcpPort));
				if(flg_code==0) {
					UserCommand.long4bytes(code, UserCommand.swap2bytes((int)OnChipSimulationTcpPort), codeIndex);
					codeIndex+=4;
					flg_code=1;
				}
			}
			if(flg_code==0) {
				UserCommand.long4bytes(code, 0, codeIndex);
				codeIndex+=4;
			}
			flg_code=0;
			
			// Next slot: OnPCControlSampling if set, else OnChipSimulationMaxWait, else zero.
			if(OnPCControlSampling>=0) {
				if(!placeIntParam(onpcEl, "OnPCControlSampling", OnPCControlSampling)) {
					UserCommand.long4bytes(code, OnPCControlSampling, codeIndex);
					codeIndex+=4;						
				}
				flg_code=1;
			}			
			if(OnChipSimulationMaxWait>=0) {
				nel=UserCommandTranslator2.findSubElements(onchipEl,"OnChipSimulationMaxWait",els);
				if(nel>0) els[0].setAttribute("value",String.valueOf(OnChipSimulationMaxWait));
				if(flg_code==0) {
					UserCommand.long4bytes(code, OnChipSimulationMaxWait, codeIndex);
					codeIndex+=4;
					flg_code=1;
				}
			}
			if(flg_code==0) {
				UserCommand.long4bytes(code, 0, codeIndex);
				codeIndex+=4;
			}
			
			// Code and user ID each take their own slot, zero when unset.
			if(OnChipSimulationCode>=0) {
				if(!placeIntParam(onchipEl, "OnChipSimulationCode", OnChipSimulationCode)) {
					UserCommand.long4bytes(code, OnChipSimulationCode, codeIndex);
					codeIndex+=4;
				}
			}
			else {
				UserCommand.long4bytes(code, 0, codeIndex);
				codeIndex+=4;
			}
			
			if(OnChipSimulationUserId>=0) {
				if(!placeIntParam(onchipEl, "OnChipSimulationUserId", OnChipSimulationUserId)) {
					UserCommand.long4bytes(code, OnChipSimulationUserId, codeIndex);
					codeIndex+=4;
				}
			}	
			else {
				UserCommand.long4bytes(code, 0, codeIndex);
				codeIndex+=4;
			}
			// 16 trailing zero bytes complete the image before it is copied to capppar from offset
			// 4.
			codeIndex+=16;
			for(int i=0; i<codeIndex; i++) capppar[i+4]=code[i];
			sizcapppar[0]=codeIndex+4;
		
			
			// The user-bus image restarts at offset 0 of the same buffer; every byte up to its end
			// is overwritten below.
			codeIndex=0;
			nel=UserCommandTranslator2.findSubElements(eRoot,"UserBus",els);
			if(nel==0) parSupEl=eRoot;
			else parSupEl=els[0];
			if(!placeIntParam(parSupEl, "UserBusType", UserBusType)) return 5;
			try {
				InetAddress ia = InetAddress.getByName(UnitIP);
				UserCommand.ip4bytes(code, ia,codeIndex);
				codeIndex+=4;
				if(!placeStringParam(parSupEl, "UnitIP", UnitIP)) return 5;
			} catch (java.io.IOException e) {
				mess="ERROR: Unit IP.";
				return 5;
			}
			try {
				InetAddress ia = InetAddress.getByName(DefalutRouterIP);
				UserCommand.ip4bytes(code, ia,codeIndex);
				codeIndex+=4;
				if(!placeStringParam(parSupEl, "DefalutRouterIP", DefalutRouterIP)) return 5;
			} catch (java.io.IOException e) {
				mess="ERROR: Default router IP.";
				return 5;
			}
			try {
				InetAddress ia = InetAddress.getByName(SubNetMask);
				UserCommand.ip4bytes(code, ia,codeIndex);
				codeIndex+=4;
				if(!placeStringParam(parSupEl, "SubNetMask", SubNetMask)) return 5;
			} catch (java.io.IOException e) {
				mess="ERROR: Subnet mask.";
				return 5;
			}
			if(!placeIntParam(parSupEl, "MaxNOpenConnRetry", MaxNOpenConnRetry)) return 5;
			if(!placeIntParam(parSupEl, "WaitWithoutOpenConnRetry", WaitWithoutOpenConnRetry)) return 5;
			try {
				InetAddress ia = InetAddress.getByName(HistRecIP);
				UserCommand.ip4bytes(code, ia,codeIndex);
				codeIndex+=4;
				if(!placeStringParam(parSupEl, "HistRecIP", HistRecIP)) return 5;
			} catch (java.io.IOException e) {
				mess="ERROR: History recording IP.";
				return 5;
			}
			if(!placeIntParam(parSupEl, "HistRecTcpPort", HistRecTcpPort)) return 5;
			
			// Port is stored byte-swapped in the code
			codeIndex-=4;
			UserCommand.long4bytes(code, UserCommand.swap2bytes((int)HistRecTcpPort), codeIndex);
			codeIndex+=4;
			
			if(!placeIntParam(parSupEl, "EncryptionSettings", EncryptionSettings)) return 5;
			if(!placeStringParam(parSupEl, "EncryptionKey", EncryptionKey)) return 5;
			
			// The key is written zero-padded to EncryptionKeySize() bytes; getBytes uses the
			// platform default charset, as the length check in setDcuGeneralParam did.
			byte[] buf=EncryptionKey.getBytes();
			for(int i=0; i<EncryptionKeySize(); i++) {
				if(i<buf.length) code[codeIndex]=buf[i];
				else code[codeIndex]=0;
				codeIndex++;
			}

			// Existing User elements are updated in document order, missing ones appended and
			// surplus ones removed. Each of the maxUsers() records takes
			// 4+UserLoginSize()+UserPasswordSize() bytes: ID, then login and password zero-padded,
			// or all zeros for an empty slot.
			nel=UserCommandTranslator2.findSubElements(parSupEl,"User",els);
			int usr_inx=0;
			for(int i=0; i<maxUsers(); i++) {
				if(i<nUser) {
					if(usr_inx<nel) {
						els[usr_inx].setAttribute("ID", String.valueOf(User_ID[i]));
						els[usr_inx].setAttribute("login", user_login[i]);
						els[usr_inx].setAttribute("password", user_password[i]);
						usr_inx++;
					}
					else {
						Element usr=doc1.createElement("User");
						usr.setAttribute("ID", String.valueOf(User_ID[i]));
						usr.setAttribute("login", user_login[i]);
						usr.setAttribute("password", user_password[i]);
						parSupEl.appendChild(usr);
					}
					UserCommand.long4bytes(code, User_ID[i], codeIndex);
					codeIndex+=4;
					byte[] buf2=user_login[i].getBytes();
					for(int ii=0; ii<UserLoginSize(); ii++) {
						if(ii<buf2.length) code[codeIndex]=buf2[ii];
						else code[codeIndex]=0;
						codeIndex++;
					}
					byte[] buf3=user_password[i].getBytes();
					for(int ii=0; ii<UserPasswordSize(); ii++) {
						if(ii<buf3.length) code[codeIndex]=buf3[ii];
						else code[codeIndex]=0;
						codeIndex++;
					}					
				}
				else {
					if(usr_inx<nel) {
						parSupEl.removeChild(els[usr_inx]);
						usr_inx++;
					}
					int nB=4+UserLoginSize()+UserPasswordSize();
					for(int j=0; j<nB; j++) {
						code[codeIndex]=0;
						codeIndex++;
					}
				}
			}
			
			// Copied from offset 4; the size includes the 4 leading bytes.
			for(int i=0; i<codeIndex; i++) ubuspar[i+4]=code[i];
			sizubuspar[0]=codeIndex+4;
			
			Transformer t=TransformerFactory.newInstance().newTransformer();
			t.transform(
					new DOMSource(doc1),
					new StreamResult(new FileOutputStream(translatedApp)));			
			
		} catch (ParserConfigurationException pce) {
			mess="ERROR: Translated control application file parsing configuration problem.";
			return 2;
		} catch(SAXException se) {
			mess="ERROR: Translated control application file parsing problem.";
			return 3;
		}catch(IOException ie) {
			mess="ERROR: Translated control application file input/output operation problem.";
			return 4;
		} catch(TransformerConfigurationException tce) {
			mess="ERROR: Saving modified translated control application file.";
			return 6;
		}catch(TransformerException te) {
			mess="ERROR: Saving modified translated control application file.";
			return 6;
		}	
		
		mess="Done.";
		
		return 0;
		
	}
	
	/**
	 * Writes parValue into the value attribute of the first element named parName under sel and
	 * appends it as 4 bytes at codeIndex. When no element exists it sets mess and returns false
	 * without writing bytes, which several callers use to write the word themselves.
	 */
	private boolean placeIntParam(Element sel, String parName, long parValue)  {
		Element[] els=new Element[maxControlVar()];
		int nel=UserCommandTranslator2.findSubElements(sel,parName,els);
		if(nel==0) {
			mess="ERROR: Translated control application file does not contain parameter: "+parName;
			return false;
		}
		els[0].setAttribute("value", String.valueOf(parValue));
		UserCommand.long4bytes(code, parValue, codeIndex);	
		codeIndex+=4;			
		return true;
	}
	
	/**
	 * Works like placeIntParam but only updates the XML; it adds nothing to code.
	 */
	private boolean placeStringParam(Element sel, String parName, String parValue)  {
		Element[] els=new Element[maxControlVar()];
		int nel=UserCommandTranslator2.findSubElements(sel,parName,els);
		if(nel==0) {
			mess="ERROR: Translated control application file does not contain parameter: "+parName;
			return false;
		}
		els[0].setAttribute("value", parValue);		
		return true;
	}
	
	/**
	 * Falls back to sel when the container element is missing. Each element named parName, in
	 * document order, gets the parValue entry at its index attribute and adds 4 bytes; a
	 * non-numeric index stops with false and an error in mess.
	 */
	private boolean placeIntVecParam(Element sel, String vecName, String parName, long[] parValue, int nPar) {
		Element[] els=new Element[maxControlVar()];
		int nel=UserCommandTranslator2.findSubElements(sel,vecName,els);
		Element vecEl;
		if(nel==0) vecEl=sel;
		else vecEl=els[0];
		
		nel=UserCommandTranslator2.findSubElements(vecEl, parName, els);
		int inx;
		String sinx;
		for(int i=0; i<nel; i++) {
			sinx=UserCommandTranslator2.readElementAttrXml(els[i],"index");
			try {
				inx=Integer.valueOf(sinx);
				if(inx>=0 || inx<nPar) {
					els[i].setAttribute("value",String.valueOf(parValue[inx]));
					UserCommand.long4bytes(code, parValue[inx], codeIndex);	
					codeIndex+=4;		
				}
			} catch (NumberFormatException e) {
				mess="ERROR: Problem with value format of variable "+parName+"("+String.valueOf(i)+
						"), the wrong value is:"+sinx;
				return false;
			}
		}			
		return true;
	}
	
	/**
	 * Looks up each of the nPar names in turn, so bytes follow the order of parName rather than
	 * the document; a missing name stops with false.
	 */
	private boolean placeIntVecParamDiffNam(Element sel, String vecName, String[] parName, long[] parValue, int nPar) {
		Element[] els=new Element[maxControlVar()];
		int nel=UserCommandTranslator2.findSubElements(sel,vecName,els);
		Element vecEl;
		if(nel==0) vecEl=sel;
		else vecEl=els[0];
		
		
		for(int i=0; i<nPar; i++) {
			nel=UserCommandTranslator2.findSubElements(vecEl, parName[i], els);
			if(nel<=0) {
				mess="ERROR: Parameter"+parName[i]+" not found.";
				return false;
			}
			els[0].setAttribute("value",String.valueOf(parValue[i]));
			UserCommand.long4bytes(code, parValue[i], codeIndex);	
			codeIndex+=4;	
		}
		
		return true;
	}
	
	/**
	 * Finds the CFun element whose index equals fcninx, checks its type and parameter counts
	 * against cFcn[fcninx], then writes the sampling slot and parameters into the XML and into an
	 * image in fcncode from offset 4. Returns 0, 1 for a wrong root, 4 for a missing function or
	 * count element or an I/O error, 5 for other mismatches, 2 and 3 for parse errors and 6 for
	 * save errors.
	 */
	public int updateControlFunctionParameters(int fcninx,byte[] fcncode,int[] siz) {
		Element[] els=new Element[maxControlFcn()];
		int nel;
		code=new byte[4096];
		
		try {
			DocumentBuilderFactory factory =DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder =factory.newDocumentBuilder();
			Document doc1= builder.parse(translatedApp);
			Element eRoot=doc1.getDocumentElement();
			
			if(!eRoot.getTagName().equalsIgnoreCase("ControlUnit")) {
				mess="ERROR: Translated control application file does not contain control unit.";
				return 1;
			}
			
			nel=UserCommandTranslator2.findSubElements(eRoot,"ControlApplication",els);
			Element parSupEl;
			if(nel==0) parSupEl=eRoot;
			else parSupEl=els[0];
			
			nel=UserCommandTranslator2.findSubElements(parSupEl,"CFun",els);
			
			String sid,s1,sparinx;
			Element parEl;
			long lval;
			int idx;
			
			Element fcnEl=null;
			// Elements with a non-numeric index are skipped and the first match wins; fcninx also
			// serves as the cFcn index, matching how saveControlApplication numbers CFun elements.
			for(int i=0; i<nel; i++) {
				sid=els[i].getAttribute("index");
				try {
					idx=Integer.parseInt(sid);
					if(idx==fcninx) {
						fcnEl=els[i];
						break;
					}
				} catch (NumberFormatException e) {}
			}
			
			if(fcnEl==null) {
				mess="ERROR: Function with ID "+String.valueOf(fcninx)+" not found.";
				return 4;
			}
			
			// CFunType
			nel=UserCommandTranslator2.findSubElements(fcnEl,"CFunType",els);
			if(nel==0) {
				mess="ERROR: Function with ID "+String.valueOf(fcninx)+" miss CFunType element.";
				return 4;
			}
			s1=els[0].getAttribute("value");
			try {
				lval=Long.parseLong(s1);
				// Type and the three counts must equal the in-memory values, since the image below
				// is laid out from the in-memory counts.
				if(lval!=cFcn[fcninx].CFunType) {
					mess="ERROR: Function with ID "+String.valueOf(fcninx)+" has different CFunType in file.";
					return 5;
				}
			} catch(NumberFormatException e) {
				mess="ERROR: Function with ID "+String.valueOf(fcninx)+" has wrong CFunType in file.";
				return 5;
			}
			// NRealParameters
			nel=UserCommandTranslator2.findSubElements(fcnEl,"NRealParameters",els);
			if(nel==0) {
				mess="ERROR: Function with ID "+String.valueOf(fcninx)+" miss NRealParameters element.";
				return 4;
			}
			s1=els[0].getAttribute("value");
			try {
				lval=Long.parseLong(s1);
				if(lval!=cFcn[fcninx].NRealParameters) {
					mess="ERROR: Function with ID "+String.valueOf(fcninx)+" has different NRealParameters in file.";
					return 5;
				}
			} catch(NumberFormatException e) {
				mess="ERROR: Function with ID "+String.valueOf(fcninx)+" has wrong type NRealParameters in file.";
				return 5;
			}	
			// NIntBinParameters
			nel=UserCommandTranslator2.findSubElements(fcnEl,"NIntBinParameters",els);
			if(nel==0) {
				mess="ERROR: Function with ID "+String.valueOf(fcninx)+" miss NIntBinParameters element.";
				return 4;
			}
			s1=els[0].getAttribute("value");
			try {
				lval=Long.parseLong(s1);
				if(lval!=cFcn[fcninx].NIntBinParameters) {
					mess="ERROR: Function with ID "+String.valueOf(fcninx)+" has different NIntBinParameters in file.";
					return 5;
				}
			} catch(NumberFormatException e) {
				mess="ERROR: Function with ID "+String.valueOf(fcninx)+" has wrong type NIntBinParameters in file.";
				return 5;
			}
			// NInOutputs
			nel=UserCommandTranslator2.findSubElements(fcnEl,"NInOutputs",els);
			if(nel==0) {
				mess="ERROR: Function with ID "+String.valueOf(fcninx)+" miss NInOutputs element.";
				return 4;
			}
			s1=els[0].getAttribute("value");
			try {
				lval=Long.parseLong(s1);
				if(lval!=cFcn[fcninx].NInOutputs) {
					mess="ERROR: Function with ID "+String.valueOf(fcninx)+" has different NInOutputs in file.";
					return 5;
				}
			} catch(NumberFormatException e) {
				mess="ERROR: Function with ID "+String.valueOf(fcninx)+" has wrong type NInOutputs in file.";
				return 5;
			}
			// Fill code
			codeIndex=0;
			// CFunSamplingTime
			nel=UserCommandTranslator2.findSubElements(fcnEl,"CFunSamplingTime",els);
			if(nel==0) {
				mess="ERROR: Function with ID "+String.valueOf(fcninx)+" has no CFunSamplingTime in file.";
				return 5;
			}
			els[0].setAttribute("value", String.valueOf(cFcn[fcninx].CFunSamplingTime));
			UserCommand.long4bytes(code, cFcn[fcninx].CFunSamplingTime, codeIndex);				
			codeIndex+=4;
			
			// Layout: sampling slot at 0, a zero gap of 40 bytes plus 4 per input and 4 per
			// output, then 8 bytes per real and per integer parameter and 1 per binary parameter,
			// padded to a multiple of 4. Example: 2 inputs, 1 output, 1 real and 3 binary
			// parameters end at 4+52+8+3 = 67, padded to 68, so siz[0] is 72.
			codeIndex+=40+cFcn[fcninx].getNinputs()*4+cFcn[fcninx].getNoutputs()*4; // Skip fields not updated here
			
			// RealParameters
			if(cFcn[fcninx].NRealParameters>0) {
				nel=UserCommandTranslator2.findSubElements(fcnEl,"RealParameters",els);
				if(nel==0) parEl=fcnEl;
				else parEl=els[0];
				nel=UserCommandTranslator2.findSubElements(parEl,"RealParameter",els);
				if(nel!=cFcn[fcninx].NRealParameters) {
					mess="ERROR: Function with ID "+String.valueOf(fcninx)+" has different number of real parameters in file.";
					return 5;
				}
				// Each parameter is found by its index attribute, so file order does not matter,
				// but the element count must equal the expected count and every index must appear.
				for(int ipar=0; ipar<cFcn[fcninx].NRealParameters; ipar++) {
					int i;
					for(i=0; i<nel; i++) {
						sparinx=els[i].getAttribute("index");
						try {
							lval=Integer.parseInt(sparinx);
							if(lval==ipar) {
								els[i].setAttribute("value",String.valueOf(cFcn[fcninx].RealParameters[ipar]));
								UserCommand.double8bytes(code, cFcn[fcninx].RealParameters[ipar], codeIndex);
								codeIndex+=8;
								break;
							}
						} catch(NumberFormatException e) {}
					}
					if(i>=nel) {
						mess="ERROR: Function with ID "+String.valueOf(fcninx)+" miss real parameter no."+String.valueOf(ipar);
						return 5;
					}
				}
			}
			// IntegerParameters
			if(cFcn[fcninx].getNintPar()>0) {
				nel=UserCommandTranslator2.findSubElements(fcnEl,"IntegerParameters",els);
				if(nel==0) parEl=fcnEl;
				else parEl=els[0];	
				nel=UserCommandTranslator2.findSubElements(parEl,"IntegerParameter",els);					
				if(nel!=cFcn[fcninx].getNintPar()) {
					mess="ERROR: Function with ID "+String.valueOf(fcninx)+" has different number of integer parameters in file.";
					return 5;
				}
				for(int ipar=0; ipar<cFcn[fcninx].getNintPar(); ipar++) {
					int i;
					for(i=0; i<nel; i++) {
						sparinx=els[i].getAttribute("index");
						try {
							lval=Integer.parseInt(sparinx);
							if(lval==ipar) {
								els[i].setAttribute("value",String.valueOf(cFcn[fcninx].IntegerParameters[ipar]));
								UserCommand.long8bytes(code, cFcn[fcninx].IntegerParameters[ipar], codeIndex);
								codeIndex+=8;
								break;
							}
						} catch(NumberFormatException e) {}
					}
					if(i>=nel) {
						mess="ERROR: Function with ID "+String.valueOf(fcninx)+" miss integer parameter no."+String.valueOf(ipar);
						return 5;
					}
				}
			}
			// BinaryParameters
			if(cFcn[fcninx].getNbinPar()>0) {
				nel=UserCommandTranslator2.findSubElements(fcnEl,"BinaryParameters",els);
				if(nel==0) parEl=fcnEl;
				else parEl=els[0];		
				nel=UserCommandTranslator2.findSubElements(parEl,"BinaryParameter",els);
				if(nel!=cFcn[fcninx].getNbinPar()) {
					mess="ERROR: Function with ID "+String.valueOf(fcninx)+" has different number of binary parameters in file.";
					return 5;
				}
				for(int ipar=0; ipar<cFcn[fcninx].getNbinPar(); ipar++) {
					int i;
					for(i=0; i<nel; i++) {
						sparinx=els[i].getAttribute("index");
						try {
							lval=Integer.parseInt(sparinx);
							if(lval==ipar) {
								els[i].setAttribute("value",String.valueOf(cFcn[fcninx].BinaryParameters[ipar]));
								code[codeIndex]=cFcn[fcninx].BinaryParameters[ipar];
								codeIndex++;
								break;
							}
						} catch(NumberFormatException e) {}
					}
					if(i>=nel) {
						mess="ERROR: Function with ID "+String.valueOf(fcninx)+" miss binary parameter no."+String.valueOf(ipar);
						return 5;
					}
				}
				while(codeIndex%4>0) codeIndex++;
			}
			
			for(int i=0; i<codeIndex; i++) fcncode[i+4]=code[i];
			siz[0]=codeIndex+4;
			
			Transformer t=TransformerFactory.newInstance().newTransformer();
			t.transform(
					new DOMSource(doc1),
					new StreamResult(new FileOutputStream(translatedApp)));
			
		} catch (ParserConfigurationException pce) {
			mess="ERROR: Translated control application file parsing configuration problem.";
			return 2;
		} catch(SAXException se) {
			mess="ERROR: Translated control application file parsing problem.";
			return 3;
		}catch(IOException ie) {
			mess="ERROR: Translated control application file input/output operation problem.";
			return 4;
		}catch(TransformerConfigurationException tce) {
			mess="ERROR: Saving modified translated control application file.";
			return 6;
		}catch(TransformerException te) {
			mess="ERROR: Saving modified translated control application file.";
			return 6;
		}
		
		mess="Done.";
		
		return 0;
	}
	
	/**
	 * Finds the CVar element for variable varinx and confirms, through CVarSourceCFunHist and bits
	 * 16..23 of CVarOptions, that it matches the same source output. Then it refreshes options,
	 * monitor, initial value and alarms in the XML and in an image in varcode from offset 4.
	 * Return codes follow updateControlFunctionParameters.
	 */
	public int updateControlVariableParameters(int varinx,byte[] varcode,int[] sizvar) {
		Element[] els=new Element[maxControlFcn()];
		int nel;
		code=new byte[4096];
		
		try {
			DocumentBuilderFactory factory =DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder =factory.newDocumentBuilder();
			Document doc1= builder.parse(translatedApp);
			Element eRoot=doc1.getDocumentElement();
			
			if(!eRoot.getTagName().equalsIgnoreCase("ControlUnit")) {
				mess="ERROR: Translated control application file does not contain control unit.";
				return 1;
			}		
		
			nel=UserCommandTranslator2.findSubElements(eRoot,"ControlApplication",els);
			Element parSupEl;
			if(nel==0) parSupEl=eRoot;
			else parSupEl=els[0];		
			
			Element varEl=null;
			
			nel=UserCommandTranslator2.findSubElements(parSupEl,"CVar",els);
			
			String sid;
			long lval;
			String s1;
			int idx;
			String sparinx;
			
			for(int i=0; i<nel; i++) {
				sid=els[i].getAttribute("index");
				try {
					idx=Integer.parseInt(sid);
					if(idx==varinx) {
						varEl=els[i];
						break;
					}
				} catch (NumberFormatException e) {}
			}
			
			if(varEl==null) {
				mess="ERROR: Variable with ID "+String.valueOf(varinx)+" not found.";
				return 4;
			}			
			// CVarSourceCFunHist
			nel=UserCommandTranslator2.findSubElements(varEl,"CVarSourceCFunHist",els);
			if(nel==0) {
				mess="ERROR: Variable with ID "+String.valueOf(varinx)+" miss CVarSourceCFunHist element.";
				return 4;
			}
			
			s1=els[0].getAttribute("value");
			int inxfn;
			int iout;
			try {
				lval=Long.parseLong(s1);
				
				// The low 16 bits name the source function; one of its outputs must carry varinx
				// and an identical CVarSourceCFunHist.
				inxfn=(int)(lval&0xffffL);
				if(inxfn>=nCfcn) {
					mess="ERROR: Variable with ID "+String.valueOf(varinx)+" has wrong parameter CVarSourceCFunHist in file.";
					return 5;
				}
				for(iout=0; iout< cFcn[inxfn].getNoutputs(); iout++) {
					if(cFcn[inxfn].Outputs[iout]==(long)varinx &&
							cFcn[inxfn].cVar[iout].CVarSourceCFunHist==lval) break;
				}
				if(iout>=cFcn[inxfn].getNoutputs()) {
					mess="ERROR: Variable with ID "+String.valueOf(varinx)+" has wrong parameter CVarSourceCFunHist in file.";
					return 5;
				}
				// CVarOptions
				nel=UserCommandTranslator2.findSubElements(varEl,"CVarOptions",els);
				if(nel==0) {
					mess="ERROR: Variable with ID "+String.valueOf(varinx)+" has wrong parameter CVarOptions in file.";
					return 5;
				}
				s1=els[0].getAttribute("value");
				try {
					lval=Long.parseLong(s1);
					lval=(lval>>16)&0xff; // actFormNalarm read from file
					long actFormNalarm=(cFcn[inxfn].cVar[iout].CVarOptions>>16)&0xff;
					if(actFormNalarm!=lval) {
						mess="ERROR: Variable with ID "+String.valueOf(varinx)+" has different number of alarms and/or format in file.";
						return 5;
					}
				} catch(NumberFormatException e) {
					mess="ERROR: Variable with ID "+String.valueOf(varinx)+" has wrong parameter CVarOptions in file.";
					return 5;
				}
				
			} catch(NumberFormatException e) {
				mess="ERROR: Variable with ID "+String.valueOf(varinx)+" has wrong parameter CVarSourceCFunHist in file.";
				return 5;
			}		
			
			// Layout within code: bytes 0..3 zero, options at 4, monitor at 8, 20 zero bytes,
			// initial value at 32, 8 zero bytes, then 12 bytes per alarm (4 options, 8 value).
			// Without alarms the image ends at 48, so sizvar[0] is 52; two alarms give 72 and 76.
			codeIndex=4;
			
			// CVarOptions
			nel=UserCommandTranslator2.findSubElements(varEl,"CVarOptions",els);
			if(nel==0) {
				mess="ERROR: Function with ID "+String.valueOf(varinx)+" has no CVarOptions in file.";
				return 5;
			}
			els[0].setAttribute("value", String.valueOf(cFcn[inxfn].cVar[iout].CVarOptions));
			UserCommand.long4bytes(code, cFcn[inxfn].cVar[iout].CVarOptions, codeIndex);
			codeIndex+=4;				
			// CVarMonitor
			nel=UserCommandTranslator2.findSubElements(varEl,"CVarMonitor",els);
			if(nel==0) {
				mess="ERROR: Function with ID "+String.valueOf(varinx)+" has no CVarMonitor in file.";
				return 5;
			}
			els[0].setAttribute("value", String.valueOf(cFcn[inxfn].cVar[iout].CVarMonitor));
			UserCommand.long4bytes(code, cFcn[inxfn].cVar[iout].CVarMonitor, codeIndex);
			codeIndex+=4;
			
			codeIndex+=20;
			// CVarInitialValue
			nel=UserCommandTranslator2.findSubElements(varEl,"CVarInitialValue",els);
			if(nel==0) {
				mess="ERROR: Variable with ID "+String.valueOf(varinx)+" has no CVarInitialValue in file.";
				return 5;
			}
			// Real values go out as doubles and integer ones rounded; any other format keeps only
			// the lowest bit of the rounded value, so 0.6 gives 1 and 2.0 gives 0.
			if(cFcn[inxfn].cVar[iout].isReal()) {
				UserCommand.double8bytes(code, cFcn[inxfn].cVar[iout].CVarInitialValue, codeIndex);
				els[0].setAttribute("value", String.valueOf(cFcn[inxfn].cVar[iout].CVarInitialValue));
			}	
			else if(cFcn[inxfn].cVar[iout].isInt()) {
				long val=Math.round(cFcn[inxfn].cVar[iout].CVarInitialValue);
				UserCommand.long8bytes(code, val, codeIndex);
				els[0].setAttribute("value", String.valueOf(val));
			}
			else {
				long val=Math.round(cFcn[inxfn].cVar[iout].CVarInitialValue)&0x01;
				UserCommand.long8bytes(code, val, codeIndex);
				els[0].setAttribute("value", String.valueOf(val));
			}
			codeIndex+=8;

			codeIndex+=8;			
			// Alarms
			if(cFcn[inxfn].cVar[iout].getNalarms()>0) {				
				nel=UserCommandTranslator2.findSubElements(varEl,"Alarms",els);
				Element alarmEl;
				if(nel==0) alarmEl=varEl;
				else alarmEl=els[0];
				
				nel=UserCommandTranslator2.findSubElements(alarmEl,"CVarAlarm",els);
				
				
				if(nel!=cFcn[inxfn].cVar[iout].getNalarms()) {
					mess="ERROR: Variable with ID "+String.valueOf(varinx)+" has wrong number of alarms in file.";
					return 5;
				}
				int ialf;
				for(int i=0; i<cFcn[inxfn].cVar[iout].getNalarms(); i++) {
					// Alarms are matched by index attribute, so every index 0..n-1 must exist in
					// the file.
					for(ialf=0; ialf<nel; ialf++) {
						sparinx=els[ialf].getAttribute("index");
						try {
							int idx_file=Integer.parseInt(sparinx);
							if(i==idx_file) break;
						} catch(NumberFormatException e) {}
					}
					if(ialf>=nel) {
						mess="ERROR: Variable with ID "+String.valueOf(varinx)+" miss alarm no."+String.valueOf(i)+" in file.";
						return 5;
					}
					els[ialf].setAttribute("options", String.valueOf(cFcn[inxfn].cVar[iout].CVarAlarm_options[i]));
					UserCommand.long4bytes(code, cFcn[inxfn].cVar[iout].CVarAlarm_options[i], codeIndex);
					codeIndex+=4;
					if(cFcn[inxfn].cVar[iout].isReal()) {
						UserCommand.double8bytes(code, cFcn[inxfn].cVar[iout].CVarAlarm_value[i], codeIndex);
						els[ialf].setAttribute("value", String.valueOf(cFcn[inxfn].cVar[iout].CVarAlarm_value[i]));
					}
					else if(cFcn[inxfn].cVar[iout].isInt()) {
						long val=Math.round(cFcn[inxfn].cVar[iout].CVarAlarm_value[i]);
						UserCommand.long8bytes(code, val, codeIndex);
						els[ialf].setAttribute("value", String.valueOf(val));
					}	
					else {
						long val=Math.round(cFcn[inxfn].cVar[iout].CVarAlarm_value[i])&0x01;
						UserCommand.long8bytes(code, val, codeIndex);
						els[ialf].setAttribute("value", String.valueOf(val));
					}
					codeIndex+=8;
				}
			}
			
			for(int i=0; i<codeIndex; i++) varcode[i+4]=code[i];
			sizvar[0]=codeIndex+4;
			
			Transformer t=TransformerFactory.newInstance().newTransformer();
			t.transform(
					new DOMSource(doc1),
					new StreamResult(new FileOutputStream(translatedApp)));
			
		} catch (ParserConfigurationException pce) {
			mess="ERROR: Translated control application file parsing configuration problem.";
			return 2;
		} catch(SAXException se) {
			mess="ERROR: Translated control application file parsing problem.";
			return 3;
		}catch(IOException ie) {
			mess="ERROR: Translated control application file input/output operation problem.";
			return 4;
		}catch(TransformerConfigurationException tce) {
			mess="ERROR: Saving modified translated control application file.";
			return 6;
		}catch(TransformerException te) {
			mess="ERROR: Saving modified translated control application file.";
			return 6;
		}
		
		mess="Done.";
		
		return 0;
	}
	
	/**
	 * Adds up an estimate of RAM per function and returns the index of the first function after
	 * which the running total exceeds maxlimit, or the negated total when all fit, which is 0 when
	 * there are no functions.
	 */
	int checkRAMMemorySize(int maxlimit) {
		int actAdd=0;
		for(int j=0; j<nCfcn; j++) {
			// Per function: 1 byte plus the sizes of its variables, and 1 more when the binary
			// variable count is not a multiple of 4.
			actAdd+=1+cFcn[j].getNrealVar()*VARVAL_REAL_SIZE_BYTES
					 +cFcn[j].getNintVar()*VARVAL_INT_SIZE_BYTES
					 +cFcn[j].getNbinVar()*VARVAL_BIN_SIZE_BYTES;
			if((cFcn[j].getNbinVar()&3)>0) actAdd++;
			for(int iv=0; iv<cFcn[j].getNoutputs(); iv++) {
				// Per output: 6 bytes plus its history storage. Format code 2 takes one byte per
				// entry and then divides by 4 rounding up, code 3 uses the integer size and other
				// codes the real size. Example: a real-format output with history 4 adds 6+32 =
				// 38.
				actAdd+=6;
				int k=0;
				int format=cFcn[j].cVar[iv].getFormat();
				switch(format) {
				case 2:
					k=VARVAL_BIN_SIZE_BYTES*cFcn[j].cVar[iv].getHistory();
					if((k&3)>0) k=(k>>2)+1;
					else k=(k>>2);
					break;
				case 3:
					k=VARVAL_INT_SIZE_BYTES*cFcn[j].cVar[iv].getHistory();
					break;
				default:
					k=VARVAL_REAL_SIZE_BYTES*cFcn[j].cVar[iv].getHistory();
					break;
				}
				actAdd+=k;
			}
			// Example: 2 real variables, 3 binary variables and one real-format output with
			// history 4 give 1+16+3+1+38 = 59, so for a single such function a limit of 50 returns
			// its index 0 and a limit of 100 returns -59.
			if(actAdd>maxlimit) return j;
		}
		return -actAdd;
	}
	
	
}
