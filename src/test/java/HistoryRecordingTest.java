/*
 * Integration tests that drive the command-center application end to end against a local MySQL
 * server, sharing one window and one unit stream across tests run in @Order sequence. Setup
 * creates a temp directory, a history DB for unit 906 and a configuration DB with two units, saves
 * and overrides static settings of UserCommandCenter, runs main on a daemon thread, finds the new
 * InitFrame, logs in, presses Start and then starts a DcuStandIn history stream for unit 906.
 * Tests 3 to 7 instead build their own runnables on separate ports and databases. The count and
 * value helpers open a fresh connection per query and return -1 or null on any failure, so waitFor
 * can poll them until a table appears. Teardown stops the stream, presses Stop, disposes the
 * windows, restores the statics and drops every database it made.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * History recording, sweeping, archiving and the actual-values file. The window
 * is started as main starts it, with a configuration DB of its own and two units: 905 without
 * variables and 906 streamed by the stand-in. Its sweeper starts sweeping 300 s after Start, so the
 * other tests run while it waits and the clean-up test comes last.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class HistoryRecordingTest {
	/**
	 * The URL names no database, so every query qualifies tables with their database; the
	 * archive-configuration test shows that reading fails without the scrollTolerantForwardOnly
	 * parameter.
	 */
	static final String URL = "jdbc:mysql://127.0.0.1:3306/?scrollTolerantForwardOnly=true";
	/**
	 * Configuration, unit-906 history and unit-906 archive databases used by the window; setup and
	 * teardown both drop them.
	 */
	static final String CONF = "ucc_config_t4b", HIST = "ucc_hist_906", ARCH = "ucc_arch_906";
	/**
	 * The InitFrame that main opened, found by polling in setup; later tests read its list model
	 * and press its buttons.
	 */
	InitFrame f;
	/**
	 * Feeds unit 906 for the whole class; teardown stops it first.
	 */
	DcuStandIn dcu;
	File dir;
	/**
	 * Time Start was pressed; the clean-up test bounds its wait by it.
	 */
	long started;
	/**
	 * Old static values, restored in teardown so other test classes in the same JVM see them
	 * unchanged.
	 */
	String oldConf;
	int oldCmdPort, oldMaxHistRec;
	boolean[][] oldFlags;
	AlarmBuffer oldBuff;

	@BeforeAll
	void startWindowWithTwoUnits() throws Exception {
		// This directory becomes vispath 3 below, so actual_values.txt is written here.
		dir = Files.createTempDirectory("ucc906").toFile();
		historyDb(HIST, 3, 4, 7, 12);
		oldConf = UserCommandCenter.dcuConfigName;
		oldCmdPort = UserCommandCenter.cmdTcpPort;
		oldMaxHistRec = UserCommandCenter.maxHistRec;
		// The three flag arrays are held by reference before the statics are nulled, so teardown
		// can put the same arrays back.
		oldFlags = new boolean[][] {UserCommandCenter.enableHistoryRecordingToDB, UserCommandCenter.enableMonitoringToDB, UserCommandCenter.enableArchivingBinChange};
		oldBuff = UserCommandCenter.alarmBuff;
		UserCommandCenter.dcuConfigName = CONF;
		UserCommandCenter.cmdTcpPort = 29110;
		UserCommandCenter.maxHistRec = 4; // the sweeper checks one slot a second
		UserCommandCenter.enableHistoryRecordingToDB = UserCommandCenter.enableMonitoringToDB = UserCommandCenter.enableArchivingBinChange = null;
		try (Connection c = DriverManager.getConnection(URL, "ucc", "ucc"); Statement s = c.createStatement()) {
			// Variable 3 gets a span of 3600000 ms (1 h) and the others 2678400000 ms (31 days);
			// the clean-up test relies on the 1 h span.
			s.executeUpdate("UPDATE " + HIST + ".cvarIdTab SET timespan = IF(id = 3, 3600000, 2678400000)");
			// Dropping first means rows left by an earlier run cannot leak into this one.
			for (String db : new String[] {CONF, ARCH, "ucc_hist_905"}) s.executeUpdate("DROP DATABASE IF EXISTS " + db);
			// Runs after dcuConfigName is set to CONF, and CONF was just dropped, so the inserts
			// below only succeed into the tables this call creates.
			new UserCommandCenter().createConfigTables(c);
			s.executeUpdate("INSERT INTO " + CONF + ".histRec VALUES(905, '127.0.0.1', 29108, '', 0, 0, '', 29105, '', 0)");
			// Port 29106 and the key string match what the DcuStandIn is given at the end of
			// setup.
			s.executeUpdate("INSERT INTO " + CONF + ".histRec VALUES(906, '127.0.0.1', 29109, '', 0, 0, '', 29106, 'k906key', 0)");
			// vispath 3 points at the temp directory, where test 1 expects the actual-values file.
			s.executeUpdate("UPDATE " + CONF + ".vispath SET path = '" + dir.getPath() + "' WHERE id = 3");
			s.executeUpdate("INSERT INTO " + CONF + ".archives VALUES(906, 3600, 3600, 10)");
			// Archive event for unit 906 on variable 7, which test 1 triggers with an event of
			// type 61 and parameter 7.
			s.executeUpdate("INSERT INTO " + CONF + ".archivesEvents VALUES(906, 7, 'v7', 1)");
		}
		// Frames already open are remembered so only a new InitFrame is taken as the window.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		Thread t = new Thread(() -> UserCommandCenter.main(new String[0]));
		// Daemon, so a main that never returns does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		// Polls up to 20 s for a visible new InitFrame that offers Start.
		assertTrue(waitFor(20000, () -> {
			for (Frame k : Frame.getFrames()) {
				if (!before.contains(k) && k instanceof InitFrame && k.isVisible() && UserCommandCenterTest.button(k, "Start") != null) f = (InitFrame) k;
			}
			return f != null;
		}), "window");
		// The credentials are set on the event thread before Start reads them.
		SwingUtilities.invokeAndWait(() -> {
			f.txt2.setText("ucc");
			f.psw.setText("ucc");
		});
		click(f, "Start");
		started = System.currentTimeMillis();
		dcu = new DcuStandIn();
		// Stream set-up: samples of 3 and 7, binary 12 and monitoring 4 every 200 ms, plus events
		// of type 10; test 2 and the clean-up test rely on variable 4 and type 10.
		dcu.histPort = 29106;
		dcu.histKey = UserCommandCenter.keyBytes("k906key");
		dcu.vars = new int[] {3, 7};
		dcu.binVars = new int[] {12};
		dcu.monitorVars = new int[] {4};
		dcu.periodMs = 200;
		dcu.eventEvery = 25;
		dcu.eventType = 10;
		dcu.startHistory();
	}

	@AfterAll
	void stopWindow() throws Exception {
		if (dcu != null) dcu.stopAll();
		if (f != null) {
			// Stop is pressed only if offered; reappearance of Start within 30 s marks the
			// services as stopped.
			if (UserCommandCenterTest.button(f, "Stop") != null) click(f, "Stop");
			waitFor(30000, () -> UserCommandCenterTest.button(f, "Start") != null);
			f.stopFlag = true;
			SwingUtilities.invokeAndWait(() -> {
				// Closes dialogs still open, such as those of the forced clean-up.
				for (Window w : Window.getWindows()) if (w instanceof JDialog) w.dispose();
				f.dispose();
			});
		}
		UserCommandCenter.dcuConfigName = oldConf;
		UserCommandCenter.cmdTcpPort = oldCmdPort;
		UserCommandCenter.maxHistRec = oldMaxHistRec;
		UserCommandCenter.enableHistoryRecordingToDB = oldFlags[0];
		UserCommandCenter.enableMonitoringToDB = oldFlags[1];
		UserCommandCenter.enableArchivingBinChange = oldFlags[2];
		UserCommandCenter.alarmBuff = oldBuff;
		try (Connection c = DriverManager.getConnection(URL, "ucc", "ucc"); Statement s = c.createStatement()) {
			for (String db : new String[] {CONF, HIST, ARCH, "ucc_hist_905"}) s.executeUpdate("DROP DATABASE IF EXISTS " + db);
		}
		// The file is deleted first because File.delete does not remove a non-empty directory.
		new File(dir, "actual_values.txt").delete();
		dir.delete();
	}

	/** A unit's history DB with cvarIdTab as the UCC makes it; ids that are not row positions. */
	static void historyDb(String db, int... ids) throws Exception {
		// Each id becomes a row named v followed by the id, with an empty note and timespan 0; the
		// database is dropped first so reruns start empty.
		try (Connection c = DriverManager.getConnection(URL, "ucc", "ucc"); Statement s = c.createStatement()) {
			s.executeUpdate("DROP DATABASE IF EXISTS " + db);
			s.executeUpdate("CREATE DATABASE " + db);
			s.executeUpdate("CREATE TABLE " + db + ".cvarIdTab(id INT PRIMARY KEY, name VARCHAR(255), note VARCHAR(1024), timespan BIGINT)");
			for (int id : ids) s.executeUpdate("INSERT INTO " + db + ".cvarIdTab VALUES(" + id + ", 'v" + id + "', '', 0)");
		}
	}

	/**
	 * Returns the first column of the first row; any failure, such as a table not yet created,
	 * gives -1, so checks like "> 0" or "== 0" stay false until the table exists.
	 */
	static long count(String qry) {
		try (Connection c = DriverManager.getConnection(URL, "ucc", "ucc"); Statement s = c.createStatement(); ResultSet r = s.executeQuery(qry)) {
			r.next();
			return r.getLong(1);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Polls every 200 ms until the condition holds or ms have passed, then checks once more, so a
	 * condition that became true during the last sleep still counts; with ms of 0 it checks once.
	 */
	static boolean waitFor(long ms, BooleanSupplier b) throws InterruptedException {
		for (long t = System.currentTimeMillis(); System.currentTimeMillis() - t < ms; Thread.sleep(200)) {
			if (b.getAsBoolean()) return true;
		}
		return b.getAsBoolean();
	}

	@Test
	@Order(3)
	public void unitStreamLandsInHistoryDbAndActualValues() throws Exception {
		String db = "ucc_hist_901";
		historyDb(db, 3, 7, 12);
		AlarmBuffer uccBuff = UserCommandCenter.alarmBuff;
		// A buffer for unit 901 replaces the application's, so processAlarm below can see this
		// test's events; the finally block puts the old one back.
		UserCommandCenter.alarmBuff = new AlarmBuffer(new int[] {901});
		HistoryRecordingRunnable hrr = new HistoryRecordingRunnable(InetAddress.getByName("127.0.0.1"), UserCommandCenter.keyBytes("histKey9"), 29101, db, 901,
				"ucc", "ucc", URL, false, new byte[1], 1033, 0, "");
		Thread t = new Thread(hrr);
		t.start();
		DcuStandIn dcu = new DcuStandIn();
		dcu.histPort = 29101;
		dcu.histKey = UserCommandCenter.keyBytes("histKey9");
		dcu.vars = new int[] {3, 7};
		dcu.binVars = new int[] {12};
		dcu.periodMs = 200;
		dcu.eventEvery = 5;
		dcu.eventType = 61;
		dcu.eventPar = 7;
		dcu.startHistory();
		try {
			// Waits for the runnable's message to say Receiving and for actualValues to hold one
			// row for each of ids 3, 7 and 12.
			assertTrue(waitFor(30000, () -> String.valueOf(hrr.mess).contains("Receiving")
					&& count("SELECT COUNT(*) FROM " + db + ".actualValues WHERE id IN (3, 7, 12)") == 3), hrr.mess);
			// The binary variable only stores 0 or 1; samples, the event of type 61 with parameter
			// 7 and unit states must all have landed.
			assertTrue(waitFor(5000, () -> count("SELECT COUNT(*) FROM " + db + ".cvarValTab_12 WHERE sampleValue IN (0, 1)") > 0
					&& count("SELECT COUNT(*) FROM " + db + ".cvarValTab_7") > 0
					&& count("SELECT COUNT(*) FROM " + db + ".eventTab WHERE eventType = 61 AND eventParameter = 7") > 0
					&& count("SELECT COUNT(*) FROM " + db + ".dcuState") > 0));
			// A positive result shows the streamed event reached the alarm buffer set above.
			assertTrue(UserCommandCenter.alarmBuff.processAlarm(new AlarmEvent[16], 901, 61, 7, new long[] {0}) > 0);
		} finally {
			// Stream first, then the service, then a bounded join, so the thread can be checked as
			// ended below.
			dcu.stopAll();
			hrr.stopService();
			t.join(20000);
			UserCommandCenter.alarmBuff = uccBuff;
		}
		assertFalse(t.isAlive());
		assertFalse(hrr.mess.startsWith("ERROR"), hrr.mess);
	}

	@Test
	@Order(4)
	public void droppedConnectionIsTakenUpAgain() throws Exception {
		String db = "ucc_hist_902";
		historyDb(db, 5);
		HistoryRecordingRunnable hrr = new HistoryRecordingRunnable(InetAddress.getByName("127.0.0.1"), new byte[1], 29102, db, 902,
				"ucc", "ucc", URL, false, new byte[1], 1033, 0, "");
		Thread t = new Thread(hrr);
		t.start();
		DcuStandIn dcu = new DcuStandIn();
		dcu.histPort = 29102;
		dcu.vars = new int[] {5};
		dcu.periodMs = 200;
		dcu.startHistory();
		try {
			assertTrue(waitFor(20000, () -> count("SELECT COUNT(*) FROM " + db + ".cvarValTab_5") > 0));
			// Counts server connections whose current database is this unit's.
			String conns = "SELECT COUNT(*) FROM information_schema.processlist WHERE db = '" + db + "'";
			long nConns = count(conns);
			// Dropping the link must make the runnable accept a new connection, seen as a higher
			// nConnects on the stream side.
			dcu.closeHistory();
			long before = dcu.nConnects;
			assertTrue(waitFor(30000, () -> dcu.nConnects > before && String.valueOf(hrr.mess).contains("Receiving")), hrr.mess);
			long n = count("SELECT COUNT(*) FROM " + db + ".cvarValTab_5");
			// Samples must keep arriving over the new connection.
			assertTrue(waitFor(5000, () -> count("SELECT COUNT(*) FROM " + db + ".cvarValTab_5") > n));
			// the connection of the ended round is closed, not left open beside the new one
			assertTrue(waitFor(5000, () -> count(conns) == nConns), count(conns) + " connections, before " + nConns);
		} finally {
			dcu.stopAll();
			hrr.stopService();
			t.join(20000);
		}
	}

	@Test
	@Order(5)
	public void corruptMessageIsDroppedAndSeriousAlarmAndBinaryChangeAreFlagged() throws Exception {
		ServerSocket[] ss = {new ServerSocket(29103)};
		// accept gives up after 1 s with a SocketTimeoutException instead of blocking
		// indefinitely.
		ss[0].setSoTimeout(1000);
		HistoryListeningRunnable l = new HistoryListeningRunnable(URL, "ucc", "ucc", "ucc_hist_903", new byte[1], 29103, ss);
		l.dcuId = 903;
		l.setSeriousAlarms(new int[] {2}, new int[] {4});
		Thread t = new Thread(l);
		t.start();
		try (Socket s = new Socket("127.0.0.1", 29103)) {
			OutputStream o = s.getOutputStream();
			byte[] rec = new byte[23];
			DcuStandIn.sampleRecord(rec, 0, 4, 2, 0, 1000, 1);
			byte[] bad = DcuStandIn.message(1, 1, rec, new byte[1]);
			// Flipping one bit of byte 20 corrupts the first message, so its value 1 must not be
			// applied and "bad messages:1" is reported.
			bad[20] ^= 1;
			o.write(bad);
			DcuStandIn.sampleRecord(rec, 0, 4, 2, 0, 2000, 0);
			// The good message at time 2000 with value 0 is what actVal and actSampleTime must
			// show.
			o.write(DcuStandIn.message(1, 1, rec, new byte[1]));
			// Event type 62 with parameter 4 must raise seriousEventAlarm.
			o.write(DcuStandIn.message(3, 1, DcuStandIn.eventRecord(2000, 62, 4), new byte[1]));
			assertTrue(waitFor(5000, () -> l.seriousEventAlarm));
			assertEquals(0.0, l.actVal[4]);
			assertEquals(2000, l.actSampleTime[4]);
			assertTrue(l.mess.contains("bad messages:1"), l.mess);
			assertEquals(1, l.binVarChangeIdx);
		} finally {
			// The listener is stopped and joined before the socket closes, so it ends within 3 s.
			l.stopFlag = true;
			t.join(3000);
			ss[0].close();
		}
		assertFalse(t.isAlive());
	}

	@Test
	@Order(6)
	public void preEventCopyReachesTheArchiveAndClosesItsConnection() throws Exception {
		String hist = "ucc_hist_907", arch = "ucc_arch_907";
		historyDb(hist, 0);
		try (Connection c = DriverManager.getConnection(URL, "ucc", "ucc"); Statement s = c.createStatement()) {
			s.executeUpdate("DROP DATABASE IF EXISTS " + arch);
			s.executeUpdate("CREATE DATABASE " + arch);
			// Both tables are MyISAM copies of the same layout; the history holds rows at 1000 and
			// 5000.
			for (String db : new String[] {hist, arch}) s.executeUpdate("CREATE TABLE " + db + ".cvarValTab_0(sampleTime BIGINT, sampleValue DOUBLE, actState INT, valueUccRegisterTime TIMESTAMP) ENGINE = MYISAM");
			s.executeUpdate("INSERT INTO " + hist + ".cvarValTab_0(sampleTime, sampleValue, actState) VALUES(1000, 2.5, 0), (5000, 3.5, 0)");
			// Run on this thread, so the copy is done when it returns; with these arguments only
			// the row at 1000 may reach the archive.
			new ArchiveGetBeforeDataRunnable(907, 1, URL, "ucc", "ucc", 0, 2000).run();
			assertEquals("1000 2.5", value("SELECT GROUP_CONCAT(sampleTime, ' ', sampleValue) FROM " + arch + ".cvarValTab_0"));
			String conns = "SELECT COUNT(*) FROM information_schema.processlist WHERE db IN ('" + hist + "', '" + arch + "')";
			// Neither database may keep a connection once the copy has finished.
			assertTrue(waitFor(3000, () -> count(conns) == 0), count(conns) + " connections left");
			for (String db : new String[] {hist, arch}) s.executeUpdate("DROP DATABASE " + db);
		}
	}

	/** Without scrollTolerantForwardOnly the archive configuration can't be read: the service says why and tries again. */
	@Test
	@Order(7)
	public void archiveConfigurationErrorIsShownAndTheServiceTriesAgain() throws Exception {
		ArchiveRunnable ar = new ArchiveRunnable("jdbc:mysql://127.0.0.1:3306/", "ucc", "ucc", null);
		Thread t = new Thread(ar);
		t.start();
		try {
			// Up to 90 s for the service to report the SQLException while reading its
			// configuration.
			assertTrue(waitFor(90000, () -> String.valueOf(ar.mess).startsWith("Error:Reading archiving configuration java.sql.SQLException")), ar.mess);
			// A second later the thread must still run, so the error did not end it.
			Thread.sleep(1000);
			assertTrue(t.isAlive(), ar.mess);
		} finally {
			ar.stopFlag = true;
			t.join(15000);
		}
	}

	@Test
	@Order(1)
	void windowShowsTheUnitReceivingAndItsValuesReachTheFileAndTheArchive() throws Exception {
		// the unit's row says Receiving
		assertTrue(waitFor(30000, () -> f.listModel.size() > 1 && f.listModel.get(1).startsWith("DCU 906:") && f.listModel.get(1).contains("Receiving")), String.valueOf(f.listModel));
		// the file holds the streamed values of the unit
		File file = new File(dir, "actual_values.txt");
		// The pattern needs 0.0 or 1.0, then 0, then a number of two or more digits: [1.0,0,42]
		// matches, [2.5,0,42] and [1.0,0,7] do not.
		assertTrue(waitFor(30000, () -> read(file).contains("\"DCU906\"") && java.util.regex.Pattern.compile("\\[[01]\\.0,0,[1-9][0-9]+\\]").matcher(read(file)).find()));
		// the archive gets the periodic copy ...
		assertTrue(waitFor(150000, () -> count("SELECT COUNT(*) FROM " + ARCH + ".cvarValTab_3") > 0));
		// Baseline before the event, so only rows from the pre-event copy count below.
		long before = count("SELECT COUNT(*) FROM " + ARCH + ".cvarValTab_3");
		// ... and alarm 1 of variable 7 copies the 200 ms history of the 10 s before it
		dcu.sendHistory(3, DcuStandIn.eventRecord(System.currentTimeMillis(), 61, 7), 1);
		// 10 s at 200 ms is 50 samples; more than 30 leaves room for timing.
		assertTrue(waitFor(20000, () -> count("SELECT COUNT(*) FROM " + ARCH + ".cvarValTab_3") > before + 30));
	}

	@Test
	@Order(2)
	void unitButtonsSwitchRecordingMonitoringAndArchivingAndStoreTheFlags() throws Exception {
		// Row 1 is unit 906, as test 1 showed; histRecRun[1] is its runnable.
		SwingUtilities.invokeAndWait(() -> f.dcuList.setSelectedIndex(1));
		HistoryRecordingRunnable h = UserCommandCenter.histRecRun[1];
		click(f, "Disable Recording to DB");
		assertFalse(h.recordToHistDB || h.list.recordToHistDB);
		// Only the second character of parameter 0 changes, from 1 to 0 here and back at the next
		// check.
		assertEquals("1011", value("SELECT value FROM " + CONF + ".uccParams WHERE id = 0"));
		click(f, "Enable Recording to DB");
		assertTrue(h.recordToHistDB && h.list.recordToHistDB);
		assertEquals("1111", value("SELECT value FROM " + CONF + ".uccParams WHERE id = 0"));
		// Nothing of monitoring variable 4 is stored until monitoring is enabled.
		assertEquals(0, count("SELECT COUNT(*) FROM " + HIST + ".cvarValTab_4"));
		click(f, "Enable Monitoring to DB");
		assertTrue(h.list.recordMonitoring);
		assertEquals("0100", value("SELECT value FROM " + CONF + ".uccParams WHERE id = 1"));
		assertTrue(waitFor(5000, () -> count("SELECT COUNT(*) FROM " + HIST + ".cvarValTab_4") > 0));
		click(f, "Disable Archiving Change");
		assertFalse(h.list.archiveVarChangeActivate);
		assertEquals("1011", value("SELECT value FROM " + CONF + ".uccParams WHERE id = 21"));
	}

	/**
	 * "Events", keep "One Day": the sweeper deletes older events below type 60 and older unit states;
	 * variable 3 keeps its own span of 1 h. Unit 905 in the slot before has no variables.
	 */
	@Test
	@Order(9)
	void forcedCleanUpDeletesWhatWasAskedAndTheSweepKeepsTheVariableSpan() throws Exception {
		assertTrue(waitFor(30000, () -> count("SELECT COUNT(*) FROM " + HIST + ".dcuState") > 0 && count("SELECT COUNT(*) FROM " + HIST + ".cvarValTab_3") > 0));
		// old is 172800000 ms (two days) back and dayAgo 86400000 ms back, so old rows fall
		// outside "One Day".
		long now = System.currentTimeMillis(), old = now - 2 * 24 * 3600000L, dayAgo = now - 24 * 3600000L;
		try (Connection c = DriverManager.getConnection(URL, "ucc", "ucc")) {
			PreparedStatement ev = c.prepareStatement("INSERT INTO " + HIST + ".eventTab(eventUnitTime, eventType, eventParameter) VALUES(?, ?, 7)");
			// One old event below type 60 that must go and one of type 61 that must stay.
			for (int type : new int[] {10, 61}) {
				ev.setLong(1, old);
				ev.setInt(2, type);
				ev.executeUpdate();
			}
			PreparedStatement st = c.prepareStatement("INSERT INTO " + HIST + ".dcuState(unitTime, rtSetting, rtState) VALUES(?, 0, 0)");
			st.setLong(1, old);
			st.executeUpdate();
			PreparedStatement v = c.prepareStatement("INSERT INTO " + HIST + ".cvarValTab_3(sampleTime, sampleValue, actState) VALUES(?, 1, 0)");
			// Two hours old, so beyond variable 3's 1 h span but inside one day.
			v.setLong(1, now - 7200000L);
			v.executeUpdate();
		}
		assertTrue(waitFor(30000, () -> UserCommandCenterTest.button(f, "Forced DB Clean Up").isEnabled()));
		// invokeLater lets this thread go on to answer the dialogs the click opens.
		SwingUtilities.invokeLater(() -> UserCommandCenterTest.button(f, "Forced DB Clean Up").doClick());
		click(dialog("Events"), "Events");
		click(dialog("One Day"), "One Day");
		HistorySweeperRunnable sw = ((UserCommandCenter) f.uccRun).histSweepRun;
		assertTrue(waitFor(5000, () -> sw.forcedCleanUp));
		// 0 is the type chosen by the "Events" option.
		assertEquals(0, sw.forcedCleanUpDataType);
		String[] left = {"SELECT COUNT(*) FROM " + HIST + ".eventTab WHERE eventUnitTime < " + dayAgo + " AND eventType = 10",
				"SELECT COUNT(*) FROM " + HIST + ".dcuState WHERE unitTime < " + dayAgo,
				"SELECT COUNT(*) FROM " + HIST + ".cvarValTab_3 WHERE sampleTime < " + (now - 3600000L)};
		// Waits at least 30 s, or until 400 s after Start: 120 s after Start that is 280 s,
		// covering the sweeper's 300 s delay.
		assertTrue(waitFor(Math.max(30000, started + 400000 - System.currentTimeMillis()), () -> Arrays.stream(left).allMatch(q -> count(q) == 0)),
				() -> Arrays.toString(Arrays.stream(left).mapToLong(q -> count(q)).toArray()) + " left, sweeper: " + sw.mess);
		// The old type-61 event survives because only types below 60 are deleted.
		assertEquals(1, count("SELECT COUNT(*) FROM " + HIST + ".eventTab WHERE eventType = 61 AND eventUnitTime < " + dayAgo));
		// Newer data of each kind must be left in place.
		assertTrue(count("SELECT COUNT(*) FROM " + HIST + ".eventTab WHERE eventType = 10") > 0);
		assertTrue(count("SELECT COUNT(*) FROM " + HIST + ".dcuState") > 0);
		assertTrue(count("SELECT COUNT(*) FROM " + HIST + ".cvarValTab_3") > 0);
	}

	/** Clicks the button and returns when its action has run. */
	static void click(Container c, String text) throws Exception {
		JButton b = UserCommandCenterTest.button(c, text);
		assertTrue(b != null, text);
		// invokeAndWait returns only after doClick and its listeners have run on the event thread.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/** The open dialog that offers the option. */
	static Container dialog(String option) throws Exception {
		// A one-element array lets the polling lambda hand out the dialog it found.
		Container[] d = new Container[1];
		assertTrue(waitFor(10000, () -> {
			// The last visible dialog offering the option wins.
			for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isVisible() && UserCommandCenterTest.button(w, option) != null) d[0] = w;
			return d[0] != null;
		}), option);
		return d[0];
	}

	/**
	 * First column of the first row as text; null when there is no row or the query fails.
	 */
	static String value(String qry) {
		try (Connection c = DriverManager.getConnection(URL, "ucc", "ucc"); Statement s = c.createStatement(); ResultSet r = s.executeQuery(qry)) {
			return r.next() ? r.getString(1) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Uses the platform charset; a missing file gives "", so contains checks just keep failing
	 * until it is written.
	 */
	static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			return "";
		}
	}
}
