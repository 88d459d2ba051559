import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import javax.swing.JTextField;

/**
 * The user command center service. InitFrame holds one instance, sets the static login (url,
 * adminUsername, adminPassw) and runs it in a new thread on every Start. run() creates the
 * configuration database and tables when missing, starts every configured service, keeps running
 * until stopFlag is set and then stops them again. The static members hold the configuration that
 * the other classes read.
 */
public class UserCommandCenter implements Runnable {

	// ---------------- login, window, status ----------------
	static String title="User Command Center";
	InitFrame iframe;
	static String url="jdbc:mysql://127.0.0.1:3306/?scrollTolerantForwardOnly=true";
	static String adminUsername="";
	static String adminPassw="";

	// true while the service is not running; run() clears it, the Stop button sets it
	boolean stopFlag=true;
	// true until run() has finished its initialisation, success or failure
	boolean initFlag=true;
	String mess="Service stopped";
	boolean serverSet=false;
	boolean servicesAreRunning=false;
	boolean settingsUpdated=false;
	int nrtservices=0;
	int permHistServ[]=new int[0];

	// ---------------- services ----------------
	static HistoryRecordingRunnable histRecRun[];
	Thread histRecThreads[];
	RealTimeProcessRunnable rtProcRun[];
	Thread rtProcThreads[];
	HistorySweeperRunnable histSweepRun;
	Thread histSweeperThread;
	ArchiveRunnable archiveRunnable;
	Thread archiveRunnableThread;
	OperatorPanelServiceRunnable opRunnable[];
	Thread opRunnableThread[];
	HistorySaveActualValuesToFile histSaveRun;
	Thread histSaveThread;
	DynamicDnsUpdater dynDnsRun;
	Thread dynDnsThread;
	UccGlobalMonitor uccGlobMonRun;
	Thread uccGlobMonThread;
	AdvancedSupervisionServerRunnable assRun;
	Thread assThread;
	GamepadRunnable gamepadRunnable;
	Thread gamepadRunnableThread;
	static BatchServer actualBatchServers[];
	static Thread actualBatchServersThreads[];
	static AlarmBuffer alarmBuff;

	// UCC command service (ProcessCommandRunnable per connection)
	static int cmdTcpPort=1035;
	ServerSocket cmdServerSocket;
	Thread cmdServerThread;
	Thread cmdProcThreads[];

	// ---------------- per slot flags, log ring ----------------
	static boolean enableHistoryRecordingToDB[];
	static boolean enableMonitoringToDB[];
	static boolean enableArchivingBinChange[];
	static String actualLog[]=new String[100];
	static int actualLogIndex=0;
	static boolean actualLogOverflow=false;
	// [msec] age after which a DB connection is reopened
	static long maxDBconnectionTime=3600000L;

	// CPU load samples of the last cpuWindowMs
	static long cpuWindowMs=60000L;
	static int cpuLoadSample[]=new int[256];
	static long cpuLoadTime[]=new long[256];
	static int cpuLoadIndex=0;
	static int cpuLoadCount=0;
	static long freeMemMB=-1;

	// ---------------- DB and table names ----------------
	static String dcuConfigName="ucc_config";
	static String dcuConfigName_uccParams="uccParams";
	static String dcuConfigName_vispath="vispath";
	static String dcuConfigName_HistRec="histRec";
	static String dcuConfigName_vio="vio";
	static String dcuConfigName_viovalue="viovalue";
	static String dcuConfigName_archives="archives";
	static String dcuConfigName_archivesEvents="archivesEvents";
	static String dcuConfigName_alarmWatch="alarmWatch";
	static String dcuConfigName_operatorPanel="operatorPanel";
	static String dcuConfigName_BatchServer="batchServer";
	static String dcuConfigName_BatchServerTaskGroups="batchServerTaskGroups";
	static String dcuConfigName_BatchServerTasks="batchServerTasks";
	static String dcuConfigName_BatchServerParameters="batchServerParameters";
	static String dcuConfigName_BatchServerSelectorValues="batchServerSelectorValues";
	static String dcuConfigName_BatchServerBatch="batchServerBatch";
	static String dcuConfigName_BatchServerBatchPhase="batchServerBatchPhase";
	static String cVarValPrefix="cvarValTab_";

	// ---------------- uccParams (the initialisers are the defaults) ----------------
	static long histRecCvarTabCheck=3600000L;
	static long histRecCvarIdNameCheck=60000L;
	static long histRecTspanDefaultPeriod=2678400000L;
	static long histRecConfigCheckPeriod=600000L;
	static long histRecUpdateCheckPeriod=600000L;
	static long histRecMaxDataWait=60000L;
	static long maxWaitToGetResult=60000L;
	static long maxWaitGetSetCommand=20000L;
	static long maxWaitActualValueUpdate=1000L;
	static long minWaitActualValueUpdate=100L;
	static int maxConnectedElems=64;
	static int maxIoPorts=32;
	static int maxCharNote=1024;
	static int maxNts=32;
	static int inxCvar=0;
	static int maxNparam=64;
	static int cVarMaxCharName=64;
	static int cVarMaxCharNote=256;
	static long cVarRecording_default=0;
	static long cVarSecurRead_default=0;
	static long cVarSecurModif_default=0;
	static long cVarSecurOverride_default=0;
	static long cVarOverrideTcpPort_default=0;
	static long cVarMonitor_default=0;
	static double cVarInitReal_default=0.0;
	static int cVarInitBin_default=0;
	static long cVarInitInt_default=0;
	static String cVarDescription_default="";
	static long cVarAlarmHL_default=0;
	static long cVarOverrideTime_default=0;
	static long cVarOverrideStopTime_default=0;
	static long cVarAlarmOnDelay_default=0;
	static int maxHistRec=32;
	static int maxOnChipSim=4;
	static int maxOnPc=4;
	static int maxDynOvrd=16;
	static int maxCmdProc=16;
	static int maxRtProc=64;
	static int opSizBuff=65536;
	static int opDtPacket=10;

	// ---------------- DCU hardware limits ----------------
	static int maxControlVar=1024;
	static int maxControlFcn=1024;
	static int maxIoPortsDcu=32;
	static int maxAI=16;
	static int maxAO=8;
	static int maxDIO=32;
	static int maxDIOModules=4;
	static int maxUsers=6;
	static int EncryptionKeySize=24;
	static int UserLoginSize=24;
	static int UserPasswordSize=24;

	// [msec] periods of the services this class starts
	static long actualValuesSavePeriod=1000L;
	static long dynDnsPeriodSec=300L;
	static long globMonPeriodSec=60L;


	/**
	 * No database access here: url and login are not known yet.
	 */
	public UserCommandCenter() {
	}

	/**
	 * Opens the window; with "url user [password]" the service starts at once.
	 */
	public static void main(String[] args) {
		InitFrame f;
		if (args.length>=2) {
			f=new InitFrame(args);
		}
		else {
			f=new InitFrame();
		}
		if (f.ready) f.start();
	}

	// ---------------- names ----------------
	static String histRecDbPrefix() {
		return "ucc_hist_";
	}

	static String archiveDbPrefix() {
		return "ucc_arch_";
	}

	static String ActualValuesTab() {
		return "actualValues";
	}

	static String RecLogTabName() {
		return "recLog";
	}

	static String EventTabName() {
		return "eventTab";
	}

	static String DcuStateTabName() {
		return "dcuState";
	}

	static String visualNotificationDBName() {
		return "visualNotification";
	}

	static String createCvarTabName(int i) {
		return cVarValPrefix+i;
	}

	// ---------------- parameter getters ----------------
	static int maxHistRec() {
		return maxHistRec;
	}

	static int maxRtProc() {
		return maxRtProc;
	}

	static long histRecCvarTabCheck() {
		return histRecCvarTabCheck;
	}

	static long histRecCvarIdNameCheck() {
		return histRecCvarIdNameCheck;
	}

	static long histRecTspanDefaultPeriod() {
		return histRecTspanDefaultPeriod;
	}

	static long histRecConfigCheckPeriod() {
		return histRecConfigCheckPeriod;
	}

	static long histRecUpdateCheckPeriod() {
		return histRecUpdateCheckPeriod;
	}

	static long maxWaitGetSetCommand() {
		return maxWaitGetSetCommand;
	}

	// ---------------- log ring and CPU window ----------------

	/**
	 * Adds a line "<code>_<LEVEL>: text" to the ring that UccGlobalMonitor drains.
	 */
	static synchronized void updateLog(String line) {
		if (actualLogIndex>=actualLog.length) {
			actualLogIndex=0;
			actualLogOverflow=true;
		}
		actualLog[actualLogIndex]=line;
		actualLogIndex++;
		if (actualLogIndex>=actualLog.length) {
			actualLogIndex=0;
			actualLogOverflow=true;
		}
	}

	/**
	 * Stores a CPU load [%] and free memory [MB] sample.
	 */
	static synchronized void updateCpuAndMemory(int cpuPercent, long freeMem) {
		cpuLoadSample[cpuLoadIndex]=cpuPercent;
		cpuLoadTime[cpuLoadIndex]=System.currentTimeMillis();
		cpuLoadIndex=(cpuLoadIndex+1)%cpuLoadSample.length;
		if (cpuLoadCount<cpuLoadSample.length) cpuLoadCount++;
		freeMemMB=freeMem;
	}

	/**
	 * Maximum CPU load [%] of the samples of the last cpuWindowMs, 0 without samples.
	 */
	static synchronized int getMaxCpuLoad() {
		long now=System.currentTimeMillis();
		int max=0;
		for (int i=0;i<cpuLoadCount;i++) {
			if (now-cpuLoadTime[i]<=cpuWindowMs && cpuLoadSample[i]>max) max=cpuLoadSample[i];
		}
		return max;
	}

	// ---------------- history DB of a unit ----------------

	public int createDcuDB(int dcuId, String[] dbNameOut, String prefix, int Nvar, int Nfun,
			int[] cvarids, String[] cvarnames, int[] cfunids, String[] cfunnames,
			String[] cvarnotes, String[] cfunnotes, Object x, Object y) {
		return 1;
	}

	static int updateDcuDBConfig(Connection conn, String dbName, int Nvar, int Nfun,
			int[] cvarids, String[] cvarnames, int[] cfunids, String[] cfunnames, String[] rmess,
			String[] cvarnotes, String[] cfunnotes, Object x, Object y) {
		return 1;
	}

	static int getDataForHistRecDBUpdate(File f, int unitId, InetAddress ia, byte[] ckey, int tcpport,
			long userId, String pass, boolean fullScope, String[] cvarnames, String[] cfunnames,
			String[] cvarnotes, String[] cfunnotes, int[] cvarids, int[] cfunids, int[] Nfun,
			int[] Nvar, String[] rmess, JTextField[] progress) {
		return 1;
	}

	public void restartServices() {
	}

	public void run() {
	}
}
