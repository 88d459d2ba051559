/*
 * Runs the user command center service and holds the static configuration that other classes read.
 * run() calls startServices(), which makes the configuration DB and tables, reads histRec,
 * operatorPanel, batchServer, alarmWatch, vio, viovalue and vispath, and starts one thread per
 * configured service plus the command listener. run() then polls every 500 ms for stopFlag and for
 * restartRequest, which restartServices() sets, and stopServices() sets every stop flag and joins
 * all threads against one shared 15 s deadline. Static helpers keep the log ring and the CPU
 * sample window, and build a unit's history DB from ids and names taken from an XML file or from
 * the unit's application image.
 */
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
	/**
	 * Null-checked before every use; without a window the global monitor is not started and the
	 * stored settings are not shown.
	 */
	InitFrame iframe;
	/**
	 * The URL names no database, so each connection picks its DB with a USE statement, as
	 * createConfigTables and createDcuDBTables do.
	 */
	static String url="jdbc:mysql://127.0.0.1:3306/?scrollTolerantForwardOnly=true";
	/**
	 * This login opens every DB connection here, and ProcessCommandRunnable compares a remote
	 * caller's login and password with the same pair.
	 */
	static String adminUsername="";
	static String adminPassw="";

	// true while the service is not running; run() clears it, the Stop button sets it
	volatile boolean stopFlag=true;
	// true until run() has finished its initialisation, success or failure
	volatile boolean initFlag=true;
	/**
	 * Volatile so other threads see the latest text. startServices sets it before each start
	 * phase, and a failure replaces it with the "ERROR..." text.
	 */
	volatile String mess="Service stopped";
	/**
	 * True when histRec has at least one row. It chooses which operator panels start (activeOP=0
	 * or not) and whether archive, batch servers and the UCC services start.
	 */
	volatile boolean serverSet=false;
	/**
	 * Set only at the very end of a successful startServices, and cleared first in stopServices.
	 */
	volatile boolean servicesAreRunning=false;
	/**
	 * Set true after each successful start; nothing in this class clears it.
	 */
	volatile boolean settingsUpdated=false;
	/**
	 * Number of filled leading slots of rtProcRun after the last start.
	 */
	int nrtservices=0;
	/**
	 * After a start it holds 0..nh-1, one entry per started recorder.
	 */
	int permHistServ[]=new int[0];

	// ---------------- services ----------------
	static HistoryRecordingRunnable histRecRun[];
	/**
	 * Entry i runs histRecRun[i]; slots from nh up stay null, and join skips null threads.
	 */
	Thread histRecThreads[];
	/**
	 * Shared by alarm watches, clock synchronisation and virtual RTUDP functions, in that order,
	 * up to maxRtProc in total.
	 */
	RealTimeProcessRunnable rtProcRun[];
	Thread rtProcThreads[];
	HistorySweeperRunnable histSweepRun;
	Thread histSweeperThread;
	ArchiveRunnable archiveRunnable;
	Thread archiveRunnableThread;
	/**
	 * Assigned only when at least one panel row matched; stopServices sets it back to null.
	 */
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
	/**
	 * Rebuilt on every start with the unit ids in recorder slot order.
	 */
	static AlarmBuffer alarmBuff;

	// UCC command service (ProcessCommandRunnable per connection)
	static int cmdTcpPort=1035;
	/**
	 * Null when binding failed or after stopServices; the "Running" status names the port only
	 * when it is set.
	 */
	ServerSocket cmdServerSocket;
	Thread cmdServerThread;
	/**
	 * maxCmdProc slots; a slot is reused once its thread is null or has finished.
	 */
	Thread cmdProcThreads[];
	// set by restartServices(), served by run()
	volatile boolean restartRequest=false;

	// ---------------- per slot flags, log ring ----------------
	static boolean enableHistoryRecordingToDB[];
	static boolean enableMonitoringToDB[];
	static boolean enableArchivingBinChange[];
	/**
	 * Ring of 100 log lines. actualLogIndex is the next slot to write, and actualLogOverflow stays
	 * true once the ring has wrapped.
	 */
	static String actualLog[]=new String[100];
	static int actualLogIndex=0;
	static boolean actualLogOverflow=false;
	// [msec] age after which a DB connection is reopened
	static long maxDBconnectionTime=3600000L;

	// CPU load samples of the last cpuWindowMs
	static long cpuWindowMs=60000L;
	/**
	 * Ring of 256 samples with their times. cpuLoadIndex is the next slot, and cpuLoadCount grows
	 * to 256 and then stays there.
	 */
	static int cpuLoadSample[]=new int[256];
	static long cpuLoadTime[]=new long[256];
	static int cpuLoadIndex=0;
	static int cpuLoadCount=0;
	/**
	 * -1 until the first call of updateCpuAndMemory.
	 */
	static long freeMemMB=-1;

	// ---------------- DB and table names ----------------
	static String dcuConfigName="ucc_config";
	/**
	 * Table names inside dcuConfigName; ProcessCommandRunnable builds qualified names as
	 * dcuConfigName + "." + one of them.
	 */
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
	/**
	 * createCvarTabName(5) gives "cvarValTab_5".
	 */
	static String cVarValPrefix="cvarValTab_";

	// ---------------- uccParams (the initialisers are the defaults) ----------------
	static long histRecCvarTabCheck=3600000L;
	static long histRecCvarIdNameCheck=60000L;
	/**
	 * Written as the timespan of each variable that writeIdTabs inserts new.
	 */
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
	static int inxCvar=15;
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
	/**
	 * Sizes histRecRun, histRecThreads, unitIds and the per-slot flag arrays; histRec rows past
	 * this count are not started.
	 */
	static int maxHistRec=32;
	static int maxOnChipSim=4;
	static int maxOnPc=4;
	static int maxDynOvrd=16;
	/**
	 * Upper limit of command connections served at once; a further connection is logged and
	 * closed.
	 */
	static int maxCmdProc=16;
	/**
	 * One limit for alarm watches, clock synchronisations and virtual RTUDP functions together.
	 */
	static int maxRtProc=64;
	static int opSizBuff=8192;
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
	/**
	 * Period passed to DynamicDnsUpdater; the updater starts only on a configured server.
	 */
	static long dynDnsPeriodSec=300L;
	/**
	 * Period passed to UccGlobalMonitor, which starts only with a configured server and a window.
	 */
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
		// With two or more arguments the frame gets them; start() runs only when the frame reports
		// ready.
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
		// The history DB of unit 7 is "ucc_hist_7"; startServices and setVisualizationServer build
		// the name the same way.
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
		// Once the index passes the last slot it wraps to 0 and older lines are overwritten.
		// Synchronized so concurrent writers never share one slot.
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
		// Index wraps modulo 256: after slot 255 the next sample goes to slot 0 and cpuLoadCount
		// stays at 256.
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
		// Scans all stored slots regardless of order and skips samples older than cpuWindowMs.
		long now=System.currentTimeMillis();
		int max=0;
		for (int i=0;i<cpuLoadCount;i++) {
			// Example: 70% stored 30 s ago and 90% stored 90 s ago, with a 60000 ms window, gives
			// 70.
			if (now-cpuLoadTime[i]<=cpuWindowMs && cpuLoadSample[i]>max) max=cpuLoadSample[i];
		}
		return max;
	}

	// ---------------- history DB of a unit ----------------

	/**
	 * Creates the history DB prefix+dcuId of a unit with cvarIdTab, cfunIdTab and recordingSettings
	 * when missing and puts its name in dbNameOut[0]. The given ids, names and notes are written
	 * only into id tables that are still empty, so a configured unit keeps its names. 0 = success.
	 */
	public int createDcuDB(int dcuId, String[] dbNameOut, String prefix, int Nvar, int Nfun,
			int[] cvarids, String[] cvarnames, int[] cfunids, String[] cfunnames,
			String[] cvarnotes, String[] cfunnotes, Object x, Object y) {
		// dcuId 12 with prefix "ucc_hist_" gives "ucc_hist_12".
		String dbName=prefix+dcuId;
		dbNameOut[0]=dbName;
		Connection conn=null;
		try {
			conn=DriverManager.getConnection(url, adminUsername, adminPassw);
			Statement stmt=conn.createStatement();
			createDcuDBTables(stmt, dbName);
			// These counts use the unqualified tables of the DB that createDcuDBTables selected
			// with USE.
			ResultSet rs=stmt.executeQuery("SELECT COUNT(*) FROM cvarIdTab");
			rs.next();
			// A table that already has rows gets count 0, so writeIdTabs writes none of the given
			// entries. startServices passes 0 and null arrays, which only makes the tables.
			int nv=(rs.getInt(1)==0) ? Nvar : 0;
			rs=stmt.executeQuery("SELECT COUNT(*) FROM cfunIdTab");
			rs.next();
			int nf=(rs.getInt(1)==0) ? Nfun : 0;
			// replace is false, so ids already stored are kept.
			int err=writeIdTabs(conn, nv, nf, cvarids, cvarnames, cfunids, cfunnames, cvarnotes, cfunnotes, false);
			conn.close();
			return err;
		}
		catch (Exception e) {
			// On failure the connection is closed, a warning is logged and 1 is returned;
			// dbNameOut[0] is set either way.
			try { if (conn!=null) conn.close(); } catch (Exception ee) {}
			updateLog("30_WARNING: Creating history database "+dbName+" failed - "+e.getMessage());
			return 1;
		}
	}

	static void createDcuDBTables(Statement stmt, String dbName) throws Exception {
		// USE switches the connection's default DB; the following CREATE TABLE statements and
		// later unqualified statements on this connection depend on this order.
		stmt.executeUpdate("CREATE DATABASE IF NOT EXISTS "+dbName);
		stmt.executeUpdate("USE "+dbName);
		stmt.executeUpdate("CREATE TABLE IF NOT EXISTS cvarIdTab(id INT PRIMARY KEY, name VARCHAR(255), "
				+"note VARCHAR(1024), timespan BIGINT)");
		stmt.executeUpdate("CREATE TABLE IF NOT EXISTS cfunIdTab(id INT PRIMARY KEY, name VARCHAR(255), "
				+"note VARCHAR(1024))");
		stmt.executeUpdate("CREATE TABLE IF NOT EXISTS recordingSettings(eventTimeSpan BIGINT, "
				+"dcuStateTimeSpan BIGINT, cvarGeneralTimeSpan BIGINT)");
	}

	/**
	 * Writes ids, names and notes into cvarIdTab and cfunIdTab of the current DB. A new variable
	 * gets the default time span, a known one keeps its own. With replace, ids not in the sets are
	 * deleted.
	 */
	static int writeIdTabs(Connection conn, int Nvar, int Nfun, int[] cvarids, String[] cvarnames,
			int[] cfunids, String[] cfunnames, String[] cvarnotes, String[] cfunnotes,
			boolean replace) throws Exception {
		// On an existing id only name and note are updated, so a stored timespan is kept and the
		// default applies only to new ids.
		PreparedStatement ps=conn.prepareStatement("INSERT INTO cvarIdTab(id, name, note, timespan) VALUES(?,?,?,?)"
				+" ON DUPLICATE KEY UPDATE name=VALUES(name), note=VALUES(note)");
		for (int i=0;i<Nvar;i++) {
			ps.setInt(1, cvarids[i]);
			ps.setString(2, cvarnames[i]);
			// A null notes array or null entry is written as "".
			ps.setString(3, (cvarnotes==null || cvarnotes[i]==null) ? "" : cvarnotes[i]);
			ps.setLong(4, histRecTspanDefaultPeriod);
			ps.executeUpdate();
		}
		ps.close();
		ps=conn.prepareStatement("INSERT INTO cfunIdTab(id, name, note) VALUES(?,?,?)"
				+" ON DUPLICATE KEY UPDATE name=VALUES(name), note=VALUES(note)");
		for (int i=0;i<Nfun;i++) {
			ps.setInt(1, cfunids[i]);
			ps.setString(2, cfunnames[i]);
			ps.setString(3, (cfunnotes==null || cfunnotes[i]==null) ? "" : cfunnotes[i]);
			ps.executeUpdate();
		}
		ps.close();
		// Deletion runs after the inserts, so the given ids are never removed.
		if (replace) {
			deleteOtherIds(conn, "cvarIdTab", Nvar, cvarids);
			deleteOtherIds(conn, "cfunIdTab", Nfun, cfunids);
		}
		return 0;
	}

	static void deleteOtherIds(Connection conn, String tab, int n, int[] ids) throws Exception {
		// Keeps the first n ids. Example: ids {3, 5} with table rows 3, 4, 5 deletes row 4.
		java.util.HashSet<Integer> keep=new java.util.HashSet<Integer>();
		for (int i=0;i<n;i++) keep.add(ids[i]);
		Statement stmt=conn.createStatement();
		ResultSet rs=stmt.executeQuery("SELECT id FROM "+tab);
		PreparedStatement ps=conn.prepareStatement("DELETE FROM "+tab+" WHERE id=?");
		while (rs.next()) {
			if (!keep.contains(rs.getInt(1))) {
				ps.setInt(1, rs.getInt(1));
				ps.executeUpdate();
			}
		}
		ps.close();
		stmt.close();
	}

	/**
	 * Writes the variable and function ids, names and notes of a unit into its history DB dbName
	 * (created when missing); ids no longer present are removed. 0, or >0 with rmess[0].
	 */
	static int updateDcuDBConfig(Connection conn, String dbName, int Nvar, int Nfun,
			int[] cvarids, String[] cvarnames, int[] cfunids, String[] cfunnames, String[] rmess,
			String[] cvarnotes, String[] cfunnotes, Object x, Object y) {
		// The caller's connection is left on dbName after USE. On any exception rmess[0] is set
		// and 1 returned.
		try {
			Statement stmt=conn.createStatement();
			createDcuDBTables(stmt, dbName);
			stmt.close();
			return writeIdTabs(conn, Nvar, Nfun, cvarids, cvarnames, cfunids, cfunnames, cvarnotes, cfunnotes, true);
		}
		catch (Exception e) {
			rmess[0]="ERROR: Updating history recording database "+dbName+" - "+e.getMessage();
			return 1;
		}
	}

	/**
	 * Reads the control application of a unit, from the translated application file f or, when f
	 * is null, from the unit itself ("read control application" and its description), and returns
	 * the ids and names of its variables and functions; with fullScope also their notes. Function
	 * notes carry "Inputs: ids; Outputs: ids; Sampling_Time: n;". 0, or >0 with rmess[0].
	 */
	static int getDataForHistRecDBUpdate(File f, int unitId, InetAddress ia, byte[] ckey, int tcpport,
			long userId, String pass, boolean fullScope, String[] cvarnames, String[] cfunnames,
			String[] cvarnotes, String[] cfunnotes, int[] cvarids, int[] cfunids, int[] Nfun,
			int[] Nvar, String[] rmess, JTextField[] progress) {
		// Counts start at 0; after an exception they hold the entries filled so far.
		Nvar[0]=0;
		Nfun[0]=0;
		try {
			if (f!=null) {
				if (progress!=null) progress[0].setText("Reading control application from file...");
				org.w3c.dom.Document doc=javax.xml.parsers.DocumentBuilderFactory.newInstance()
						.newDocumentBuilder().parse(f);
				org.w3c.dom.NodeList funs=doc.getElementsByTagName("CFun");
				// Stops silently when the output arrays are full.
				for (int i=0;i<funs.getLength() && Nfun[0]<cfunids.length;i++) {
					org.w3c.dom.Element ef=(org.w3c.dom.Element)funs.item(i);
					int k=Nfun[0];
					// A missing or non-numeric index attribute throws, and the method returns 1.
					cfunids[k]=Integer.parseInt(ef.getAttribute("index"));
					org.w3c.dom.Element ed=firstChild(ef, "CFunDescription");
					cfunnames[k]=(ed==null) ? "" : ed.getAttribute("name");
					if (fullScope) {
						String ins=portList(ef, "Inputs", "InPort");
						String outs=portList(ef, "Outputs", "OutPort");
						org.w3c.dom.Element ets=firstChild(ef, "CFunSamplingTime");
						String ts=(ets==null) ? "0" : ets.getAttribute("value");
						// Example: inputs "1, 2", outputs "3", sampling "100", empty note gives
						// "Inputs: 1, 2; Outputs: 3; Sampling_Time: 100;".
						cfunnotes[k]=funNote(ins, outs, ts, (ed==null) ? "" : ed.getAttribute("note"));
					}
					Nfun[0]++;
				}
				org.w3c.dom.NodeList vars=doc.getElementsByTagName("CVar");
				for (int i=0;i<vars.getLength() && Nvar[0]<cvarids.length;i++) {
					org.w3c.dom.Element ev=(org.w3c.dom.Element)vars.item(i);
					int k=Nvar[0];
					cvarids[k]=Integer.parseInt(ev.getAttribute("index"));
					org.w3c.dom.Element ed=firstChild(ev, "CVarDescription");
					cvarnames[k]=(ed==null) ? "" : ed.getAttribute("name");
					if (fullScope) cvarnotes[k]=(ed==null) ? "" : ed.getAttribute("note");
					Nvar[0]++;
				}
				if (progress!=null) progress[0].setText("Control application read from file.");
				return 0;
			}

			// from the unit
			if (progress!=null) progress[0].setText("Reading control application from unit "+unitId+"...");
			UserCommand uc=new UserCommand();
			// Receives the application image; lengths come back in len[0] and dlen[0].
			byte[] img=new byte[131076];
			int[] len=new int[1];
			// Only a positive code ends the read; zero or negative continues.
			int err=uc.sendUserCommand("read control application", userId, pass, ia, img, len, ckey, 1000000, tcpport);
			if (err>0) {
				rmess[0]="ERROR: Reading control application from unit "+unitId+" - "+UserCommand.getUserCommandMessage(err);
				return err;
			}
			byte[] desc=new byte[131076];
			int[] dlen=new int[1];
			// A failed description read sets dlen[0] to 0, so every name and note becomes "".
			err=uc.sendUserCommand("read control unit parameters", userId, pass, ia, desc, dlen, ckey, 1000012, tcpport);
			if (err>0) dlen[0]=0;
			// The function count is the word at offset 604 of the image.
			int ncfun=UserCommand.bytes4int(img, 604);
			for (int ifun=0;ifun<ncfun && ifun<cfunids.length;ifun++) {
				// The function's start is its entry in the word table at 5124, plus 4.
				int fo=UserCommand.bytes4int(img, 5124+4*ifun)+4;
				// Input count is the low 16 bits and output count the high 16 bits of the same
				// word at fo+12.
				int nin=UserCommand.bytes4int(img, fo+12)&0xffff;
				int nout=(UserCommand.bytes4int(img, fo+12)>>16)&0xffff;
				String[] dn=readDescription(desc, dlen[0], UserCommand.bytes4int(img, fo+40));
				// The function id is its position in the image.
				cfunids[Nfun[0]]=ifun;
				cfunnames[Nfun[0]]=dn[0];
				String outs="", ins="";
				for (int i=0;i<nout;i++) {
					// Output variable ids are the low 16 bits of the words from fo+44; input ids
					// follow after the nout output words.
					int vid=UserCommand.bytes4int(img, fo+44+4*i)&0xffff;
					outs=outs+(i>0 ? ", " : "")+vid;
					// Variables are taken only from function outputs, up to the capacity of
					// cvarids.
					if (Nvar[0]<cvarids.length) {
						// The variable's start comes from the word table at 1028, indexed by its
						// id, plus 4.
						int vo=UserCommand.bytes4int(img, 1028+4*vid)+4;
						String[] vn=readDescription(desc, dlen[0], UserCommand.bytes4int(img, vo+44));
						cvarids[Nvar[0]]=vid;
						cvarnames[Nvar[0]]=vn[0];
						if (fullScope) cvarnotes[Nvar[0]]=vn[1];
						Nvar[0]++;
					}
				}
				for (int i=0;i<nin;i++) {
					ins=ins+(i>0 ? ", " : "")+(UserCommand.bytes4int(img, fo+44+4*(nout+i))&0xffff);
				}
				// Sampling time is the raw word at the function's start.
				if (fullScope) cfunnotes[Nfun[0]]=funNote(ins, outs, String.valueOf(UserCommand.bytes4int(img, fo)), dn[1]);
				Nfun[0]++;
			}
			if (progress!=null) progress[0].setText("Control application read from unit "+unitId+".");
			return 0;
		}
		catch (Exception e) {
			rmess[0]="ERROR: Reading control application of unit "+unitId+" - "+e.getMessage();
			return 1;
		}
	}

	/**
	 * Searches direct children only, not deeper descendants; null when none matches.
	 */
	static org.w3c.dom.Element firstChild(org.w3c.dom.Element e, String tag) {
		for (org.w3c.dom.Node n=e.getFirstChild(); n!=null; n=n.getNextSibling()) {
			if (n instanceof org.w3c.dom.Element && n.getNodeName().equals(tag)) return (org.w3c.dom.Element)n;
		}
		return null;
	}

	// comma separated variable ids of the ports (index in the low 16 bits of the value)
	static String portList(org.w3c.dom.Element ef, String group, String port) {
		String s="";
		org.w3c.dom.Element eg=firstChild(ef, group);
		if (eg==null) return s;
		for (org.w3c.dom.Node n=eg.getFirstChild(); n!=null; n=n.getNextSibling()) {
			if (n instanceof org.w3c.dom.Element && n.getNodeName().equals(port)) {
				// Example: value 65539 gives id 3, since 65539 & 0xffff = 3.
				long v=Long.parseLong(((org.w3c.dom.Element)n).getAttribute("value"));
				s=s+(s.isEmpty() ? "" : ", ")+(v&0xffff);
			}
		}
		return s;
	}

	static String funNote(String ins, String outs, String ts, String note) {
		// Empty lists leave no space, e.g. "Inputs:; Outputs: 3; Sampling_Time: 0;".
		String s="Inputs:"+(ins.isEmpty() ? "" : " "+ins)+"; Outputs:"+(outs.isEmpty() ? "" : " "+outs)
				+"; Sampling_Time: "+ts+";";
		// A null, empty or literal "null" note is not appended.
		if (note!=null && !note.isEmpty() && !note.equals("null")) s=s+" "+note;
		return s;
	}

	// name and note of a description word (place | size<<17) in the description read from a unit
	static String[] readDescription(byte[] desc, int dlen, int dword) {
		String[] r=new String[] {"", ""};
		// The low 17 bits plus 4 give the record start. Example: dword 10 gives place 14, two u16
		// lengths at 14 and 16, and the name from 18.
		int place=(dword&131071)+4;
		// A zero word or a record past dlen gives two empty strings.
		if (dword==0 || place+4>dlen) return r;
		int n1=UserCommand.bytes2int(desc, place);
		int n2=UserCommand.bytes2int(desc, place+2);
		// Name and note must both lie within dlen, else both stay "".
		if (place+4+n1+n2>dlen) return r;
		r[0]=new String(desc, place+4, n1, java.nio.charset.StandardCharsets.ISO_8859_1);
		r[1]=new String(desc, place+4+n1, n2, java.nio.charset.StandardCharsets.ISO_8859_1);
		return r;
	}

	// ---------------- service ----------------

	/**
	 * Asks the running service to stop its services and start them again from the tables (after
	 * RE-SET SERVER). Returns at once; the service thread does the work.
	 */
	public void restartServices() {
		// Only sets a flag; the run() loop acts on it within about 500 ms. Before run() starts,
		// run() clears it.
		restartRequest=true;
	}

	/**
	 * Creates the configuration DB and tables when missing, starts every configured service, runs
	 * until stopFlag is set and then stops the services. initFlag is true until the start is done.
	 */
	public void run() {
		// Flags are set before startServices so status readers see an initialising service.
		initFlag=true;
		stopFlag=false;
		servicesAreRunning=false;
		restartRequest=false;
		mess="Initializing...";
		boolean ok=false;
		try {
			ok=startServices();
		}
		finally {
			// A failed start still stops whatever was already started, and initFlag is cleared
			// even if startServices throws.
			if (!ok) {
				stopServices();
				stopFlag=true;
			}
			initFlag=false;
		}
		if (!ok) return;

		boolean failed=false;
		while (!stopFlag) {
			try {
				Thread.sleep(500);
			}
			catch (Exception e) {
			}
			// A restart stops and then starts again from the tables; a failed start ends the loop
			// and keeps startServices' ERROR text in mess.
			if (restartRequest && !stopFlag) {
				restartRequest=false;
				mess="Restarting services...";
				updateLog("1_NOTE: UCC services restarted from configuration.");
				stopServices();
				if (!startServices()) {
					failed=true;
					break;
				}
			}
			// a listener re-created by its recorder gets the archiving flag of its slot
			for (int i=0;histRecRun!=null && i<histRecRun.length;i++) {
				// Checked on every 500 ms pass, since a recorder can replace its listener at any
				// time.
				HistoryRecordingRunnable h=histRecRun[i];
				if (h!=null && h.list!=null && enableArchivingBinChange!=null && i<enableArchivingBinChange.length) {
					h.list.archiveVarChangeActivate=enableArchivingBinChange[i];
				}
			}
		}
		// After a failed restart mess is left as the error text.
		if (!failed) mess="Stopping services...";
		stopServices();
		stopFlag=true;
		if (!failed) mess="Service stopped";
		updateLog("1_NOTE: UCC service stopped.");
	}

	/**
	 * Connects to the database, makes the configuration tables and starts the services. false
	 * with mess "ERROR..." on failure.
	 */
	boolean startServices() {
		// Every step depends on the previous one; any exception ends the start, and run() then
		// stops what was already started.
		Connection conn=null;
		try {
			mess="Connecting to database...";
			// Loads the MySQL driver class before DriverManager is asked for a connection.
			Class.forName("com.mysql.jdbc.Driver");
			conn=DriverManager.getConnection(url, adminUsername, adminPassw);
			mess="Checking configuration tables...";
			createConfigTables(conn);
			Statement stmt=conn.createStatement();
			// Later unqualified table names refer to the configuration DB.
			stmt.executeUpdate("USE "+dcuConfigName);

			// arrays and flags
			histRecRun=new HistoryRecordingRunnable[maxHistRec];
			histRecThreads=new Thread[maxHistRec];
			rtProcRun=new RealTimeProcessRunnable[maxRtProc];
			rtProcThreads=new Thread[maxRtProc];
			nrtservices=0;
			// padFlags keeps flags from an earlier start; only new slots get the default.
			enableHistoryRecordingToDB=padFlags(enableHistoryRecordingToDB, true);
			enableMonitoringToDB=padFlags(enableMonitoringToDB, false);
			enableArchivingBinChange=padFlags(enableArchivingBinChange, true);

			// Ids 0..300 are kept and others ignored; missing ids become "". vis[3], vis[100],
			// vis[200] to vis[203] and vis[300] feed the services below.
			String vis[]=new String[301];
			ResultSet rs=stmt.executeQuery("SELECT id, path FROM "+dcuConfigName_vispath);
			while (rs.next()) {
				int id=rs.getInt("id");
				if (id>=0 && id<vis.length) vis[id]=rs.getString("path");
			}
			for (int i=0;i<vis.length;i++) if (vis[i]==null) vis[i]="";

			// history recording, one per unit
			mess="Starting history recording services...";
			int nh=0;
			int unitIds[]=new int[maxHistRec];
			java.util.ArrayList<Object[]> sync=new java.util.ArrayList<Object[]>();
			// ORDER BY cUnitId makes recorder slot order follow unit id order, which the per-slot
			// flags and AlarmBuffer rely on.
			rs=stmt.executeQuery("SELECT * FROM "+dcuConfigName_HistRec+" ORDER BY cUnitId");
			while (rs.next() && nh<maxHistRec) {
				int uid=rs.getInt("cUnitId");
				String ip=rs.getString("cUnitIP");
				int tcpport=rs.getInt("cUnitTcpPort");
				String ckey=rs.getString("cUnitKey");
				long usrid=rs.getLong("userId");
				int usrsec=rs.getInt("userSecurity");
				String upass=rs.getString("userPassword");
				int hport=rs.getInt("histRecTcpPort");
				String hkey=rs.getString("histRecKey");
				int syncHours=rs.getInt("timeSyncHours");
				String dbn[]=new String[1];
				// Opens its own connection and only makes the unit's DB and tables; the null
				// arrays are not read because both counts are 0.
				createDcuDB(uid, dbn, histRecDbPrefix(), 0, 0, null, null, null, null, null, null, null, null);
				InetAddress ia=InetAddress.getByName(ip);
				// usrsec goes into bits 28 and up of the user id. Example: id 5, security 3 gives
				// 5 | 3<<28 = 0x30000005.
				HistoryRecordingRunnable h=new HistoryRecordingRunnable(ia, keyBytes(hkey), hport, dbn[0], uid,
						adminUsername, adminPassw, url, false, keyBytes(ckey), tcpport,
						usrid | ((long)usrsec<<28), upass);
				h.recordToHistDB=enableHistoryRecordingToDB[nh];
				h.recordMonitoring=enableMonitoringToDB[nh];
				histRecRun[nh]=h;
				unitIds[nh]=uid;
				nh++;
				// Only rows with timeSyncHours > 0 get a clock synchronisation service, built
				// after the alarm watches.
				if (syncHours>0) sync.add(new Object[] {ia, tcpport, ckey, (int)usrid, usrsec, upass, syncHours});
			}
			serverSet=(nh>0);
			permHistServ=new int[nh];
			int ids[]=new int[nh];
			for (int i=0;i<nh;i++) {
				permHistServ[i]=i;
				ids[i]=unitIds[i];
			}
			// Built before any recorder thread starts.
			alarmBuff=new AlarmBuffer(ids);
			for (int i=0;i<nh;i++) {
				histRecThreads[i]=new Thread(histRecRun[i]);
				histRecThreads[i].start();
			}

			// archive and sweeper
			if (serverSet) {
				// Only a configured server archives; otherwise archiveRunnable stays null and the
				// sweeper gets null.
				archiveRunnable=new ArchiveRunnable(url, adminUsername, adminPassw, this);
				archiveRunnableThread=new Thread(archiveRunnable);
				archiveRunnableThread.start();
			}
			histSweepRun=new HistorySweeperRunnable(url, adminUsername, adminPassw, histRecRun, archiveRunnable);
			histSweeperThread=new Thread(histSweepRun);
			histSweeperThread.start();

			// operator panels: passive (sending) ones on a server, active (receiving) ones otherwise
			mess="Starting operator panel services...";
			java.util.ArrayList<OperatorPanelServiceRunnable> ops=new java.util.ArrayList<OperatorPanelServiceRunnable>();
			// A server runs its panels with activeOP=0 and a client its panels with activeOP other
			// than 0.
			rs=stmt.executeQuery("SELECT * FROM "+dcuConfigName_operatorPanel+" WHERE activeOP"
					+(serverSet ? "=0" : "<>0")+" ORDER BY id");
			while (rs.next()) {
				ops.add(new OperatorPanelServiceRunnable(this, rs.getInt("activeOP")!=0, rs.getString("ip"),
						rs.getString("name"), rs.getInt("mode"), rs.getLong("samplingMsec"), rs.getLong("tspanMSec"),
						rs.getInt("encryptionMode"), rs.getString("cryptKey"), rs.getInt("udpPort"),
						rs.getString("dcus"), url, adminUsername, adminPassw));
			}
			if (ops.size()>0) {
				opRunnable=ops.toArray(new OperatorPanelServiceRunnable[0]);
				opRunnableThread=new Thread[opRunnable.length];
				for (int i=0;i<opRunnable.length;i++) {
					opRunnableThread[i]=new Thread(opRunnable[i]);
					opRunnableThread[i].start();
				}
			}

			// batch servers: both arrays complete before any starts
			if (serverSet) {
				java.util.ArrayList<Integer> bs=new java.util.ArrayList<Integer>();
				rs=stmt.executeQuery("SELECT bsId FROM "+dcuConfigName_BatchServer+" ORDER BY bsId");
				while (rs.next()) bs.add(rs.getInt("bsId"));
				BatchServer abs[]=new BatchServer[bs.size()];
				Thread absThreads[]=new Thread[bs.size()];
				for (int i=0;i<abs.length;i++) {
					abs[i]=new BatchServer(bs.get(i));
					absThreads[i]=new Thread(abs[i]);
				}
				actualBatchServers=abs;
				actualBatchServersThreads=absThreads;
				for (int i=0;i<abs.length;i++) absThreads[i].start();
			}

			// real-time services: alarm watches, clock synchronisation, virtual RTUDP IO
			mess="Starting real-time services...";
			// an alarm watch reads its unit's listener when it is built
			for (int i=0;i<nh;i++) {
				// Waits up to 10 s per recorder for its listener and then goes on without it; the
				// total wait can reach 10 s times nh.
				for (long end=System.currentTimeMillis()+10000; histRecRun[i].list==null && System.currentTimeMillis()<end; ) Thread.sleep(100);
			}
			int nrt=0;
			rs=stmt.executeQuery("SELECT * FROM "+dcuConfigName_alarmWatch+" ORDER BY id");
			while (rs.next() && nrt<maxRtProc) {
				// A watch that throws is logged with its id and skipped; nrt does not advance, so
				// the next row takes the slot.
				try {
					rtProcRun[nrt]=new RealTimeProcessRunnable(url, adminUsername, adminPassw, rs.getInt("dcuId"),
							rs.getString("cvarName"), rs.getInt("cvarId"), rs.getInt("eventId"), rs.getInt("alarmId"),
							rs.getString("alarmMessage"), rs.getString("alarmType"), rs.getString("alarmSettings"),
							rs.getString("visual"));
					nrt++;
				}
				catch (Exception e) {
					updateLog("101_WARNING: Alarm watch "+rs.getInt("id")+" not started - "+e.getMessage());
				}
			}
			// Sync services use the slots left after the alarm watches; the user id is narrowed to
			// int here.
			for (int i=0;i<sync.size() && nrt<maxRtProc;i++) {
				Object o[]=sync.get(i);
				rtProcRun[nrt++]=new RealTimeProcessRunnable((InetAddress)o[0], (Integer)o[1], (String)o[2],
						(Integer)o[3], (Integer)o[4], (String)o[5], (Integer)o[6]);
			}
			// Slots from firstVio up hold virtual RTUDP functions; vioFunId records each slot's
			// cFunId.
			int firstVio=nrt;
			int vioFunId[]=new int[maxRtProc];
			rs=stmt.executeQuery("SELECT * FROM "+dcuConfigName_vio+" ORDER BY cFunId");
			while (rs.next() && nrt<maxRtProc) {
				int fid=rs.getInt("cFunId");
				int samp=(int)rs.getLong("samplingms");
				int rfid=rs.getInt("remoteCfunId");
				RealTimeProcessRunnable r=new RealTimeProcessRunnable(rs.getInt("in0out1"),
						InetAddress.getByName(rs.getString("remoteIP")), rs.getInt("remotePort"), rs.getInt("localPort"),
						rs.getString("cryptKey"), rs.getString("functionName"), fid, url, adminUsername, adminPassw);
				// Each value row is added with its IO index and the sampling and remote function
				// id of its vio row.
				PreparedStatement ps=conn.prepareStatement("SELECT * FROM "+dcuConfigName_viovalue
						+" WHERE iocFunId=? ORDER BY iocFunIOIndex");
				ps.setInt(1, fid);
				ResultSet rv=ps.executeQuery();
				while (rv.next()) {
					int ioi=rv.getInt("iocFunIOIndex");
					r.vio_addCvar(fid, samp, ioi, rv.getInt("format"), rv.getDouble("initValue"), ioi, rfid);
				}
				ps.close();
				vioFunId[nrt]=fid;
				rtProcRun[nrt++]=r;
			}
			// a DBREAD sender reads the buffer of the DBWRITE receiver of its function
			for (int i=firstVio;i<nrt;i++) {
				// Pairs a sender whose name holds "DBREAD" with the receiver of the same cFunId
				// whose name holds "DBWRITE". The vio key (cFunId, in0out1) gives at most one of
				// each direction per id.
				if (rtProcRun[i].rec0send1==1 && String.valueOf(rtProcRun[i].fcnName).contains("DBREAD")) {
					for (int j=firstVio;j<nrt;j++) {
						if (rtProcRun[j].rec0send1==0 && vioFunId[j]==vioFunId[i]
								&& String.valueOf(rtProcRun[j].fcnName).contains("DBWRITE")) {
							rtProcRun[i].DBwriteRunnable=rtProcRun[j];
						}
					}
				}
			}
			// Threads start only after the pairing, so every DBwriteRunnable link is set before
			// its sender runs.
			for (int i=0;i<nrt;i++) {
				rtProcThreads[i]=new Thread(rtProcRun[i]);
				rtProcThreads[i].start();
			}
			nrtservices=nrt;

			// services of a configured server
			if (serverSet) {
				mess="Starting UCC services...";
				// Gets the recorder and real-time arrays and writes "actual_values.txt" under the
				// path of vis[3].
				histSaveRun=new HistorySaveActualValuesToFile(histRecRun, rtProcRun, actualValuesSavePeriod,
						vis[3], "actual_values.txt");
				histSaveThread=new Thread(histSaveRun);
				histSaveThread.start();

				dynDnsRun=new DynamicDnsUpdater(vis[100], dynDnsPeriodSec);
				dynDnsThread=new Thread(dynDnsRun);
				dynDnsThread.start();

				if (iframe!=null) {
					// vis[201] to vis[203] are passed with the URL of vis[200]; the window is
					// passed too.
					uccGlobMonRun=new UccGlobalMonitor(vis[200], globMonPeriodSec, iframe, vis[201], vis[202], vis[203]);
					uccGlobMonThread=new Thread(uccGlobMonRun);
					uccGlobMonThread.start();
				}

				assRun=new AdvancedSupervisionServerRunnable(vis[300], url, adminUsername, adminPassw);
				assThread=new Thread(assRun);
				assThread.start();

				gamepadRunnable=new GamepadRunnable(url, adminUsername, adminPassw);
				gamepadRunnableThread=new Thread(gamepadRunnable);
				gamepadRunnableThread.start();
			}

			// command service
			startCommandService();

			// show the stored settings in the window
			if (iframe!=null) {
				// Each field is set only when the frame has it.
				if (iframe.txtdynd!=null) iframe.txtdynd.setText(vis[100]);
				if (iframe.txtgmurl!=null) iframe.txtgmurl.setText(vis[200]);
				if (iframe.txtgmenc!=null) iframe.txtgmenc.setText(vis[201]);
				if (iframe.txtgmsid!=null) iframe.txtgmsid.setText(vis[202]);
				if (iframe.txtgmpas!=null) iframe.txtgmpas.setText(vis[203]);
				if (iframe.txtass!=null) iframe.txtass.setText(vis[300]);
			}

			// The configuration connection is closed only after every service has started.
			conn.close();
			settingsUpdated=true;
			servicesAreRunning=true;
			mess="Running: "+nh+" unit(s), "+nrtservices+" real-time service(s)"
					+(cmdServerSocket!=null ? ", commands on port "+cmdTcpPort : "");
			updateLog("1_NOTE: UCC service started.");
			return true;
		}
		catch (Exception e) {
			try { if (conn!=null) conn.close(); } catch (Exception ee) {}
			mess="ERROR: UCC service not started - "+e.getMessage();
			// Colons in the exception text become "-", so the line has no colon past its level
			// prefix.
			updateLog("1_ALARM: UCC service not started - "+String.valueOf(e.getMessage()).replace(":", "-"));
			return false;
		}
	}

	/**
	 * Creates the configuration DB and its tables when missing.
	 */
	void createConfigTables(Connection conn) throws Exception {
		Statement stmt=conn.createStatement();
		stmt.executeUpdate("CREATE DATABASE IF NOT EXISTS "+dcuConfigName);
		stmt.executeUpdate("USE "+dcuConfigName);
		stmt.executeUpdate("CREATE TABLE IF NOT EXISTS "+dcuConfigName_vispath+"(id INT PRIMARY KEY, path VARCHAR(1024))");
		// INSERT IGNORE adds missing ids with an empty path and keeps paths already stored.
		PreparedStatement ps=conn.prepareStatement("INSERT IGNORE INTO "+dcuConfigName_vispath+"(id, path) VALUES(?, '')");
		int visIds[]={1, 3, 100, 200, 201, 202, 203, 300};
		for (int i=0;i<visIds.length;i++) {
			ps.setInt(1, visIds[i]);
			ps.executeUpdate();
		}
		ps.close();
		stmt.executeUpdate("CREATE TABLE IF NOT EXISTS "+dcuConfigName_HistRec+"(cUnitId INT PRIMARY KEY, "
				+"cUnitIP VARCHAR(64), cUnitTcpPort INT, cUnitKey VARCHAR(64), userId BIGINT, userSecurity INT, "
				+"userPassword VARCHAR(64), histRecTcpPort INT, histRecKey VARCHAR(64), timeSyncHours INT)");
		stmt.executeUpdate("CREATE TABLE IF NOT EXISTS "+dcuConfigName_alarmWatch+"(id INT PRIMARY KEY, dcuId INT, "
				+"cvarName VARCHAR(255), cvarId INT, eventId INT, alarmId INT, alarmMessage VARCHAR(4096), "
				+"alarmType VARCHAR(32), alarmSettings VARCHAR(4096), visual VARCHAR(255))");
		stmt.executeUpdate("CREATE TABLE IF NOT EXISTS "+dcuConfigName_vio+"(cFunId INT, "
				+"functionName VARCHAR(255), in0out1 INT, ioSize INT, samplingms BIGINT, remoteIP VARCHAR(64), "
				+"remotePort INT, localPort INT, cryptKey VARCHAR(64), remoteCfunId INT, PRIMARY KEY(cFunId, in0out1))");
		stmt.executeUpdate("CREATE TABLE IF NOT EXISTS "+dcuConfigName_viovalue+"(iocFunId INT, iocFunIOIndex INT, "
				+"format INT, initValue DOUBLE, actualValue DOUBLE, "
				+"lastUpdate TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, "
				+"PRIMARY KEY(iocFunId, iocFunIOIndex))");
		stmt.executeUpdate("CREATE TABLE IF NOT EXISTS "+dcuConfigName_archives+"(dcuId INT, timeSpanSec BIGINT, "
				+"samplingSec BIGINT, prePostSec BIGINT)");
		stmt.executeUpdate("CREATE TABLE IF NOT EXISTS "+dcuConfigName_archivesEvents+"(dcuId INT, cvarId INT, "
				+"cvarName VARCHAR(255), eventType INT)");
		stmt.executeUpdate("CREATE TABLE IF NOT EXISTS "+dcuConfigName_operatorPanel+"(id INT PRIMARY KEY, "
				+"activeOP INT, ip VARCHAR(64), name VARCHAR(255), mode INT, samplingMsec BIGINT, tspanMSec BIGINT, "
				+"encryptionMode INT, cryptKey VARCHAR(64), udpPort INT, dcus VARCHAR(1024))");
		// batch server tables through BatchServer
		ResultSet rs=conn.getMetaData().getTables(dcuConfigName, null, dcuConfigName_BatchServer, null);
		// BatchServer makes its tables only when batchServer is missing; a non-null result is
		// error text and ends the start.
		if (!rs.next()) {
			String err=BatchServer.resetConfig(conn, stmt, true);
			if (err!=null) throw new Exception(err);
		}
		// the parameter table, which InitFrame creates and reads
		rs=conn.getMetaData().getTables(dcuConfigName, null, dcuConfigName_uccParams, null);
		// Without a window a missing parameter table is not made.
		if (!rs.next() && iframe!=null) {
			iframe.readUccConfigParams();
		}
		stmt.close();
	}

	static boolean[] padFlags(boolean[] f, boolean def) {
		// Example: 10 stored flags and maxHistRec 32 give a new array of 32, the first 10 copied
		// and the rest def. A long enough array is returned as is.
		if (f!=null && f.length>=maxHistRec) return f;
		boolean n[]=new boolean[maxHistRec];
		for (int i=0;i<n.length;i++) n[i]=(f!=null && i<f.length) ? f[i] : def;
		return n;
	}

	// key string as the units use it: one byte (no encryption) for a key of up to one character
	static byte[] keyBytes(String key) {
		// Null, "" or one character gives one zero byte; otherwise a passwordSize() array filled
		// by stringNbytes.
		if (key==null || key.length()<=1) return new byte[1];
		byte b[]=new byte[UserCommand.passwordSize()];
		UserCommand.stringNbytes(b, key, 0, UserCommand.passwordSize());
		return b;
	}

	/**
	 * Listens on cmdTcpPort and runs a ProcessCommandRunnable for each connection, at most
	 * maxCmdProc at once. A port in use is logged; the other services run on.
	 */
	void startCommandService() {
		try {
			cmdServerSocket=new ServerSocket();
			cmdServerSocket.setReuseAddress(true);
			cmdServerSocket.bind(new java.net.InetSocketAddress(cmdTcpPort));
			// The 1 s accept timeout lets the loop check isClosed() each second; closing the
			// socket in stopServices ends the loop.
			cmdServerSocket.setSoTimeout(1000);
		}
		catch (Exception e) {
			cmdServerSocket=null;
			updateLog("2_WARNING: UCC command service not started on port "+cmdTcpPort+" - "+e.getMessage());
			return;
		}
		// Final local copy, so the thread keeps using this socket after the field is set to null.
		final ServerSocket ss=cmdServerSocket;
		cmdProcThreads=new Thread[maxCmdProc];
		cmdServerThread=new Thread(new Runnable() {
			public void run() {
				while (!ss.isClosed()) {
					Socket s;
					try {
						s=ss.accept();
					}
					catch (Exception e) {
						// A timeout or failure just loops; after close, isClosed() ends it.
						continue;
					}
					int k=-1;
					// Takes the first slot that is null or whose thread has finished.
					for (int i=0;i<cmdProcThreads.length;i++) {
						if (cmdProcThreads[i]==null || !cmdProcThreads[i].isAlive()) {
							k=i;
							break;
						}
					}
					// With all slots busy the connection is closed without an answer.
					if (k<0) {
						updateLog("2_WARNING: UCC command refused, "+maxCmdProc+" commands in progress.");
						try { s.close(); } catch (Exception e) {}
						continue;
					}
					cmdProcThreads[k]=new Thread(new ProcessCommandRunnable(s, UserCommandCenter.this));
					cmdProcThreads[k].start();
				}
			}
		});
		cmdServerThread.start();
	}

	/**
	 * Stops every service started by startServices and waits up to 15 s for their threads.
	 */
	void stopServices() {
		// All stop flags are set first and all joins follow, so services stop in parallel and the
		// total wait stays within 15 s.
		servicesAreRunning=false;
		if (cmdServerSocket!=null) {
			try { cmdServerSocket.close(); } catch (Exception e) {}
		}
		// Recorders stop via stopService(), the other services via their stopFlag.
		if (histRecRun!=null) for (int i=0;i<histRecRun.length;i++) if (histRecRun[i]!=null) histRecRun[i].stopService();
		if (histSweepRun!=null) histSweepRun.stopFlag=true;
		if (archiveRunnable!=null) archiveRunnable.stopFlag=true;
		if (opRunnable!=null) for (int i=0;i<opRunnable.length;i++) if (opRunnable[i]!=null) opRunnable[i].stopFlag=true;
		if (actualBatchServers!=null) for (int i=0;i<actualBatchServers.length;i++) if (actualBatchServers[i]!=null) actualBatchServers[i].stopFlag=true;
		if (rtProcRun!=null) for (int i=0;i<rtProcRun.length;i++) if (rtProcRun[i]!=null) rtProcRun[i].stopFlag=true;
		if (histSaveRun!=null) histSaveRun.stopFlag=true;
		if (dynDnsRun!=null) dynDnsRun.stopFlag=true;
		if (uccGlobMonRun!=null) uccGlobMonRun.stopFlag=true;
		// the global monitor waits 75 s after its start without looking at stopFlag
		if (uccGlobMonThread!=null) uccGlobMonThread.interrupt();
		if (assRun!=null) assRun.stopFlag=true;
		if (gamepadRunnable!=null) gamepadRunnable.stopFlag=true;

		long deadline=System.currentTimeMillis()+15000;
		// Every join shares one deadline; once it has passed, each join returns at once.
		join(cmdServerThread, deadline);
		if (histRecThreads!=null) for (int i=0;i<histRecThreads.length;i++) join(histRecThreads[i], deadline);
		join(histSweeperThread, deadline);
		join(archiveRunnableThread, deadline);
		if (opRunnableThread!=null) for (int i=0;i<opRunnableThread.length;i++) join(opRunnableThread[i], deadline);
		if (actualBatchServersThreads!=null) for (int i=0;i<actualBatchServersThreads.length;i++) join(actualBatchServersThreads[i], deadline);
		if (rtProcThreads!=null) for (int i=0;i<rtProcThreads.length;i++) join(rtProcThreads[i], deadline);
		join(histSaveThread, deadline);
		join(dynDnsThread, deadline);
		join(uccGlobMonThread, deadline);
		join(assThread, deadline);
		join(gamepadRunnableThread, deadline);
		// the recorders leave their listening sockets open
		if (histRecRun!=null) for (int i=0;i<histRecRun.length;i++) {
			// Closed only after the joins, for recorders whose first listening socket is set.
			if (histRecRun[i]!=null && histRecRun[i].servSct[0]!=null) {
				try { histRecRun[i].servSct[0].close(); } catch (Exception e) {}
			}
		}

		// Nulled so a later stop or start does not act on old threads; histRecRun and rtProcRun
		// are replaced by the next start.
		cmdServerSocket=null;
		cmdServerThread=null;
		histSweeperThread=null;
		archiveRunnable=null;
		archiveRunnableThread=null;
		opRunnable=null;
		opRunnableThread=null;
		histSaveRun=null;
		histSaveThread=null;
		dynDnsRun=null;
		dynDnsThread=null;
		uccGlobMonRun=null;
		uccGlobMonThread=null;
		assRun=null;
		assThread=null;
		gamepadRunnable=null;
		gamepadRunnableThread=null;
	}

	static void join(Thread t, long deadline) {
		if (t==null) return;
		// Remaining time up to the shared deadline; an interrupt ends the wait and is ignored.
		long w=deadline-System.currentTimeMillis();
		try {
			if (w>0) t.join(w);
		}
		catch (Exception e) {
		}
	}
}
