/**
 * Holds one control variable's settings, several of them packed as bit fields in long words.
 * CVarSourceCFunHist keeps a sampling index in its low 16 bits and a history value above them.
 * CVarOptions keeps the format code in bits 16 to 19 and the alarm count in bits 20 to 23, with
 * alarm options and values in two 16-slot arrays. The static methods hand out defaults held as
 * static fields of UserCommandCenter.
 */
public class DcuControlVar {
	
	long CVarSourceCFunHist, CVarOptions, CVarMonitor, CVarOverride;	
	double CVarOverrideValue;	
	String CVarOverrideValueIP;
	long CVarOverrideTime, CVarOverrideStopTime;
	
	double CVarInitialValue;
	long CVarRAMPointer;
	
	String CVarDescription_name, CVarDescription_note;
	long CVarAlarm_options[] = new long[16];
	double CVarAlarm_value[] = new double[16];



	// identifiers of formats
	public static int REAL_FORMAT = 1;
	public static int BIN_FORMAT  = 2;
	public static int INT_FORMAT  = 3;


	public DcuControlVar(){		
		CVarAlarm_options = new long[16];
		CVarAlarm_value = new double[16];	
	}

	
	public static long maxCharName() {
		return UserCommandCenter.cVarMaxCharName;
	}
	
	public static long maxCharNote() {
		return UserCommandCenter.cVarMaxCharNote;
	}
	
	public static long cVarRecording_default() {
		return UserCommandCenter.cVarRecording_default;
	} 
	
	public static long cVarSecurRead_default() {
		return UserCommandCenter.cVarSecurRead_default;
	}
	
	public static long cVarSecurModif_default() {
		return UserCommandCenter.cVarSecurModif_default;
	} 
	
	public static long cVarSecurOverride_default() {
		return UserCommandCenter.cVarSecurOverride_default;
	}
	
	public static long cVarOverrideTcpPort_default() {
		return UserCommandCenter.cVarOverrideTcpPort_default;
	}
	
	public static long cVarMonitor_default() {
		return UserCommandCenter.cVarMonitor_default;
	} 
	
	public static double cVarInitReal_default() {
		return UserCommandCenter.cVarInitReal_default;
	} 
	
	public static double cVarInitBin_default() {
		return UserCommandCenter.cVarInitBin_default;
	} 
	
	public static double cVarInitInt_default() {
		return UserCommandCenter.cVarInitInt_default;
	}
	
	public static String cVarDescription_default() {
		return UserCommandCenter.cVarDescription_default;
	} 
	
	public static long cVarAlarmHL_default() {
		return UserCommandCenter.cVarAlarmHL_default;
	}
	
	public static long cVarOverrideTime_default() {
		return UserCommandCenter.cVarOverrideTime_default;
	} 
	
	public static long cVarOverrideStopTime_default() {
		return UserCommandCenter.cVarOverrideStopTime_default;
	} 
	
	public static long cVarAlarmOnDelay_default() {
		return UserCommandCenter.cVarAlarmOnDelay_default;
	} 
	
	
	public int getNalarms() {
		// Reads bits 20 to 23, so the count is 0 to 15; e.g. CVarOptions 0x00310000 gives 3 alarms
		// and format 1.
		return (int)((CVarOptions >> 20) &0xFL);
	}
	
	public void setSampling(int inx) {
	     // Clears the low half and, through the 32-bit mask, any bits above bit 31 as well,
	     // keeping only the history bits.
	     CVarSourceCFunHist &=0xFFFF0000L;
	     CVarSourceCFunHist |=(inx & 0xFFFFL);	
	}
	
	public void setHistory(int h) {
		// Keeps only the sampling index, then puts the low 16 bits of h above it; e.g. h = 0x12345
		// is stored as 0x2345.
		CVarSourceCFunHist &=0xFFFFL;
		CVarSourceCFunHist |=((h&0xFFFFL)<<16);	
	}
	
	public int getHistory() {
		return (int)(CVarSourceCFunHist >> 16);
	}	  
	
	public void setFormat(int f) {		 
		// The mask clears the format nibble (bits 16 to 19) and everything above bit 31; other
		// option bits up to bit 31, including the alarm count, survive.
		CVarOptions  &=0xFFF0ffffL;		
		CVarOptions |=((f&0xF)<<16);		
	}
	
	public int getFormat() {		 
		return (int)( (CVarOptions>>16)&0xFL );
	}
	
	public boolean isReal() {
		if (getFormat() == REAL_FORMAT) return true;
		else return false;
	}
		 		 
	public boolean isBin() {
		if (getFormat() == BIN_FORMAT) return true;		 
		else return false;
	}
	
	public boolean isInt() {
		if (getFormat() == INT_FORMAT) return true;
		else return false;
	}		
	
	public String getTypeString() {
		// Reads the same nibble as getFormat. Codes 1 to 3 are the value formats also tested by
		// isReal, isBin and isInt, 12 to 15 name other variable kinds, and any other code falls to
		// the default text.
		int f = (int)(CVarOptions>>16)&0xF;
		switch (f) {
		   case 1  : return "real";	   
		   case 2  : return "binary";			   
		   case 3  : return "integer";	   
		   case 12 : return "physical input/output";			
		   case 13 : return "unknown";	   
		   case 14 : return "RT UDP receiver command";		
		   case 15 : return "event";		
		   default : return "Unknown function type"; 								
		}	 		
	}

}
