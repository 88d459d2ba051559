import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Global monitor, dynamic DNS updater, advanced supervision and their Set and
 * On/Off buttons, in the program as started by UserCommandCenter.main with a login, against
 * stubs/HttpStandIn on port 29600. Unit 931 with its own configuration DB ucc_config_t9.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class HttpServicesTest {

	/**
	 * No database in the URL: every statement names its database or switches to it with USE.
	 */
	static final String URL = "jdbc:mysql://127.0.0.1:3306/?scrollTolerantForwardOnly=true";
	static final String CP = "http://127.0.0.1:29600";
	static HttpStandIn http;
	/**
	 * InitFrame is the window whose text fields and buttons the tests drive; ucc is the service
	 * object it runs.
	 */
	static InitFrame frame;
	static UserCommandCenter ucc;
	/**
	 * Start time of the program, used by monitorPostsIdTimeStatusRowsLogAndActualValues to end its
	 * wait 110 s after start, however long the earlier tests took.
	 */
	static long t0;

	@BeforeAll
	static void startProgram() throws Exception {
		System.setProperty("ucc.dyndns.probe", "127.0.0.1");
		// Own configuration database and command port, so a default installation on this machine
		// is neither read nor disturbed.
		UserCommandCenter.dcuConfigName = "ucc_config_t9";
		UserCommandCenter.cmdTcpPort = 29611;
		// Periods of 5 s let the tests see several posts within their waits;
		// monitorAnswerSlowerThan300msCountsAsDelivered relies on posts coming every 5 s.
		UserCommandCenter.dynDnsPeriodSec = 5;
		UserCommandCenter.globMonPeriodSec = 5;
		// the procedures wait while the CPU load of the last minute exceeds their limit: not on a busy test machine
		UserCommandCenter.cpuWindowMs = 0;
		// Row 3 of vispath gets this empty temp directory and row 300 gets the procedure file
		// flow931.ini from the test resources.
		String dir = java.nio.file.Files.createTempDirectory("ucc931").toString();
		String ini = new File(HttpServicesTest.class.getResource("/supervision/flow931.ini").toURI()).getPath();
		// The four samples of flow931 are stamped 4, 3, 2 and 1 s before now with values 2, 4, 6
		// and 8; the /calc check expects the newest three, 8, 6 and 4, newest first.
		long now = System.currentTimeMillis();
		// Both databases are dropped first so rows from an earlier run cannot change counts;
		// void931 gets a value table with no rows, and pid931 is the function that
		// elementListsAndBlankValuesOfADefinitionAreRead names.
		sql("DROP DATABASE IF EXISTS ucc_config_t9", "DROP DATABASE IF EXISTS ucc_hist_931",
				"CREATE DATABASE ucc_config_t9", "USE ucc_config_t9",
				"CREATE TABLE histRec(cUnitId INT PRIMARY KEY, cUnitIP VARCHAR(64), cUnitTcpPort INT, cUnitKey VARCHAR(64), userId BIGINT, userSecurity INT, userPassword VARCHAR(64), histRecTcpPort INT, histRecKey VARCHAR(64), timeSyncHours INT)",
				"INSERT INTO histRec VALUES(931, '127.0.0.1', 29612, '', 1, 0, 'root', 29610, '', 0)",
				"CREATE TABLE vispath(id INT PRIMARY KEY, path VARCHAR(1024))",
				"INSERT INTO vispath VALUES(3, '" + dir + "'), (300, '" + ini + "')",
				"CREATE DATABASE ucc_hist_931", "USE ucc_hist_931",
				"CREATE TABLE cvarIdTab(id INT PRIMARY KEY, name VARCHAR(255), note VARCHAR(1024), timespan BIGINT)",
				"INSERT INTO cvarIdTab VALUES(1, 'flow931', '', 86400000), (2, 'void931', '', 86400000)",
				"CREATE TABLE cvarValTab_1(sampleTime BIGINT UNSIGNED, sampleValue DOUBLE, actState INT UNSIGNED, valueUccRegisterTime TIMESTAMP)",
				"CREATE TABLE cvarValTab_2 LIKE cvarValTab_1",
				"CREATE TABLE cfunIdTab(id INT PRIMARY KEY, name VARCHAR(255), note VARCHAR(1024))",
				"INSERT INTO cfunIdTab VALUES(1, 'pid931', 'Inputs: 1, 2; Outputs: 3, 4; Sampling_Time: 1;')",
				"INSERT INTO cvarValTab_1(sampleTime, sampleValue, actState) VALUES(" + (now - 4000) + ", 2, 0), (" + (now - 3000) + ", 4, 0), ("
						+ (now - 2000) + ", 6, 0), (" + (now - 1000) + ", 8, 0)");
		http = new HttpStandIn(29600);
		t0 = System.currentTimeMillis();
		// The three arguments act as the login: server URL, user and password.
		frame = new InitFrame(new String[] { URL, "ucc", "ucc" });
		ucc = (UserCommandCenter) frame.uccRun;
		// start blocks while the program runs, so it gets its own daemon thread, which does not
		// keep the JVM alive after the tests.
		Thread t = new Thread(frame::start);
		t.setDaemon(true);
		t.start();
		// The fields and buttons set next exist only once the services run and the monitor button
		// has been built; this waits up to 30 s for both.
		UserCommandCenterTest.waitFor(() -> ucc.servicesAreRunning && frame.butgm != null, 30000, "service running");
		// The colon in this line is checked later: the plain monitor post carries it as 931_NOTE_
		// monitor test line.
		UserCommandCenter.updateLog("931_NOTE: monitor test line");
		frame.txtgmurl.setText(CP + "/gms");
		// Empty key: the monitor posts its fields unencoded until
		// monitorKeyEncodesEveryValueAfterIdAndAFullLogRingIsSentWhole sets one.
		frame.txtgmenc.setText("");
		frame.txtgmsid.setText("sys931");
		frame.txtgmpas.setText("pw931");
		// Set applies the fields; vispath row 202 then holds the system id and, after the next
		// click, row 100 holds the DNS URL, as the tests check.
		click(frame.butgm);
		frame.txtdynd.setText(CP + "/dyndns");
		click(frame.butdynd);
	}

	@AfterAll
	static void stopProgram() {
		if (ucc != null) ucc.stopFlag = true;
		if (frame != null) {
			frame.stopFlag = true;
			frame.dispose();
		}
		if (http != null) http.stop();
		// The static fields are set back to fixed values, because other test classes in the same
		// JVM read them.
		UserCommandCenter.dcuConfigName = "ucc_config";
		UserCommandCenter.cmdTcpPort = 1035;
		UserCommandCenter.dynDnsPeriodSec = 300;
		UserCommandCenter.globMonPeriodSec = 60;
		UserCommandCenter.cpuWindowMs = 60000;
	}

	@Test
	@Order(1)
	public void dnsUpdaterPostsTheAddressSetInTheWindow() throws Exception {
		// Waits up to 40 s for one post to /dyndns.
		List<HttpStandIn.Post> p = http.await("/dyndns", 1, 40000);
		assertFalse(p.isEmpty(), "no post");
		assertEquals("locipadd=127.0.0.1", p.get(0).body);
		assertEquals(CP + "/dyndns", vispath(100));
	}

	@Test
	@Order(2)
	public void procedureFileAtRow300PostsHistoryAndStoresTheAnswer() throws Exception {
		List<HttpStandIn.Post> p = http.await("/calc", 1, 70000);
		assertFalse(p.isEmpty(), "no post");
		Map<String, String> f = p.get(0).fields;
		assertEquals("integratePath", f.get("procedure"));
		assertEquals("1", f.get("Ninm"));
		// Each pair is [time,value]; the oldest sample, 2, is not among the three sent.
		assertTrue(f.get("InputMatrix0").matches("\\[\\[\\d+,8\\.0\\]\\[\\d+,6\\.0\\]\\[\\d+,4\\.0\\]\\]"), f.get("InputMatrix0"));
		UserCommandCenterTest.waitFor(() -> HistoryRecordingTest.value("SELECT result FROM ucc_config_t9.assresults WHERE procedureId=931 AND dcuId='931' AND elementId='1'") != null,
				10000, "result stored");
		// Only a prefix is compared, because EXECUTION_TIME ends the stored record and varies from
		// run to run.
		assertTrue(HistoryRecordingTest.value("SELECT result FROM ucc_config_t9.assresults WHERE procedureId=931")
				.startsWith("MESSAGE:integrated 3 samples;FORMATS:REAL,REAL;MATRIX_0:[12.0];MATRIX_1:[3];EXECUTION_TIME:"));
		// notif0alarm1=0 selects a notification rather than an alarm, and endTime IS NULL one that
		// is still open.
		String notification = "SELECT message FROM ucc_hist_931.visualNotification WHERE id=1 AND notif0alarm1=0 AND procLabel='Flow integral' AND endTime IS NULL";
		UserCommandCenterTest.waitFor(() -> HistoryRecordingTest.value(notification) != null, 10000, "notification stored");
		assertEquals("Integral 12.0 above 10", HistoryRecordingTest.value(notification));
	}

	@Test
	@Order(3)
	public void monitorPostsIdTimeStatusRowsLogAndActualValues() throws Exception {
		// The timeout shrinks by the time already spent since t0, so the wait ends 110 s after the
		// program started.
		List<HttpStandIn.Post> p = http.await("/gms", 1, 110000 - (System.currentTimeMillis() - t0));
		assertFalse(p.isEmpty(), "no post");
		Map<String, String> f = p.get(0).fields;
		assertEquals("sys931", f.get("id"));
		assertEquals("pw931", f.get("p"));
		// t is in seconds since the epoch and must lie within 60 s of this machine's clock.
		assertTrue(Math.abs(Long.parseLong(f.get("t")) - System.currentTimeMillis() / 1000) < 60);
		assertEquals("1", f.get("ndcu"));
		int nmsg = Integer.parseInt(f.get("nmsg"));
		assertTrue(f.get("uccmsg0").startsWith("User Command Center"));
		boolean supervisionRow = false;
		// Rows 1 to nmsg-1 are status rows; none of them contains a colon, and at least one
		// belongs to the advanced supervision.
		for (int i = 1; i < nmsg; i++) {
			assertFalse(f.get("uccmsg" + i).contains(":"));
			supervisionRow |= f.get("uccmsg" + i).startsWith("Advanced Supervision- ");
		}
		assertTrue(supervisionRow, "status rows");
		// The log line written in startProgram, with its colon sent as an underscore.
		assertTrue(f.containsValue("931_NOTE_ monitor test line"), "log line");
		assertTrue(f.get("actval").contains("\"dcus\"") && f.get("actval").contains("\"DCU931\""), f.get("actval"));
		assertEquals("sys931", vispath(202));
	}

	@Test
	@Order(4)
	public void monitorKeyEncodesEveryValueAfterIdAndAFullLogRingIsSentWhole() throws Exception {
		// n counts the posts so far; each loop pass below waits for the next one by raising n.
		int n = http.posts("/gms").size();
		frame.txtgmenc.setText("key931");
		click(frame.butgm);
		// 100 lines fill the log ring; only a post whose nlog is 100 is accepted below.
		for (int i = 0; i < 100; i++) {
			UserCommandCenter.updateLog("931_NOTE: ring " + i);
		}
		Map<String, String> f = null;
		long end = System.currentTimeMillis() + 30000;
		while (f == null && System.currentTimeMillis() < end) {
			List<HttpStandIn.Post> p = http.await("/gms", ++n, end - System.currentTimeMillis());
			// await may return fewer posts on timeout, hence the size check; a p field still equal
			// to pw931 marks a post sent before the key took effect, which is skipped.
			if (p.size() >= n && !p.get(n - 1).fields.get("p").equals("pw931")) {
				Map<String, String> d = decrypt(p.get(n - 1).fields, "key931");
				if (d.get("nlog").equals("100")) f = d;
			}
		}
		assertTrue(f != null, "no encrypted post with the full log ring");
		assertEquals("sys931", f.get("id"));
		assertEquals("pw931", f.get("p"));
		assertTrue(f.get("uccmsg0").startsWith("User Command Center"));
		// Once decoded, the log line keeps its colon, unlike the plain post checked in
		// monitorPostsIdTimeStatusRowsLogAndActualValues.
		assertTrue(f.containsValue("931_NOTE: ring 99"));
	}

	@Test
	@Order(5)
	public void monitorOnOffButtonStopsAndResumesPosting() throws Exception {
		click(frame.butOnOffgm);
		// Waits up to 15 s until the monitor reports the stop in mess.
		UserCommandCenterTest.waitFor(() -> ucc.uccGlobMonRun.mess.startsWith("Stopped by ON/OFF button"), 15000, "monitor stopped");
		int n = http.posts("/gms").size();
		// 7 s is longer than the 5 s period, so a running monitor would have posted at least once.
		Thread.sleep(7000);
		assertEquals(n, http.posts("/gms").size());
		click(frame.butOnOffgm);
		// The second click resumes posting, which monitorAnswerSlowerThan300msCountsAsDelivered
		// later relies on.
		assertTrue(http.await("/gms", n + 1, 15000).size() > n, "posting again");
	}

	@Test
	@Order(6)
	public void emptyUrlSetInTheWindowMakesTheDnsUpdaterIdle() throws Exception {
		// An empty URL with Set puts the updater in its idle state and stores the empty string in
		// vispath row 100.
		frame.txtdynd.setText("");
		click(frame.butdynd);
		UserCommandCenterTest.waitFor(() -> ucc.dynDnsRun.mess.equals("Idle no URL for update"), 15000, "idle");
		int n = http.posts("/dyndns").size();
		Thread.sleep(7000);
		assertEquals(n, http.posts("/dyndns").size());
		assertEquals("", vispath(100));
	}

	@Test
	@Order(7)
	public void supervisionOnOffButtonSkipsAndResumesTheProcedureRuns() throws Exception {
		click(frame.butOnOffass);
		// Waits up to 90 s for the first procedure to report the stop in mess.
		UserCommandCenterTest.waitFor(() -> ucc.assRun.asProcedures[0].mess.equals("Stopped by ON/OFF button"), 90000, "procedure stopped");
		int n = http.posts("/calc").size();
		Thread.sleep(8000);
		assertEquals(n, http.posts("/calc").size());
		click(frame.butOnOffass);
		// The second click resumes the runs; a new /calc post is awaited for up to 30 s.
		assertTrue(http.await("/calc", n + 1, 30000).size() > n, "running again");
	}

	@Test
	@Order(8)
	public void setButtonReplacesTheRunningProcedures() throws Exception {
		// The thread of the first procedure before Set re-reads the procedures.
		Thread old = ucc.assRun.asThreads[0];
		click(frame.butass);
		UserCommandCenterTest.waitFor(() -> {
			Thread t = ucc.assRun.asThreads[0];
			// Passes only when the old thread has ended and a different, new thread runs in slot
			// 0, so the old and new procedures never both keep running.
			return !old.isAlive() && t != null && t != old && t.isAlive();
		}, 40000, "only the procedure of the new reading runs");
	}

	@Test
	@Order(9)
	public void elementListsAndBlankValuesOfADefinitionAreRead() {
		// INPUT_STRING with no value must be accepted, and the one element is found.
		AdvancedSupervisionProcedure p = procedure("FOR_CONTROL_VARIABLES flow931; INPUT_STRING ;");
		assertEquals(0, p.initerrors, p.initMess);
		assertEquals(1, p.nfoundElements);
		// 17 bracketed copies of one variable must all be counted.
		p = procedure("FOR_CONTROL_VARIABLES " + "[flow931],".repeat(16) + "[flow931];");
		assertEquals(0, p.initerrors, p.initMess);
		assertEquals(17, p.nfoundElements);
		p = procedure("FOR_CONTROL_FUNCTIONS [pid931]; INPUT_STRUCTURE u:CONTROL_FUNCTION_IN1[3], y:CONTROL_FUNCTION_OUT1[3];");
		assertEquals(0, p.initerrors, p.initMess);
	}

	@Test
	@Order(10)
	public void atScheduleWaitsForTheNextTimeOfDay() {
		long now = System.currentTimeMillis();
		java.text.SimpleDateFormat hms = new java.text.SimpleDateFormat("HH:mm:ss");
		// Times one hour ago and two hours ahead: with the last call at now, the next run is the
		// later time, about 7200000 ms away, with 5 s of tolerance.
		AdvancedSupervisionProcedure p = procedure("FOR_CONTROL_VARIABLES [flow931]; SCHEDULED AT " + hms.format(now - 3600000) + ", " + hms.format(now + 7200000) + ";");
		assertEquals(0, p.initerrors, p.initMess);
		p.lastCallTime = now;
		long delay = p.updateTimeToNextRun();
		assertTrue(Math.abs(delay - 7200000) < 5000, "delay " + delay);
		p = procedure("FOR_CONTROL_VARIABLES [flow931]; SCHEDULED AT 08:00:00 EACH MONDAY, SATURDAY IN NOVEMBER;");
		assertEquals(0, p.initerrors, p.initMess);
		// Monday and Saturday become the java.util.Calendar day numbers 2 and 7, and November the
		// zero-based month 10.
		assertEquals("[2, 7] [10]", java.util.Arrays.toString(p.dows) + " " + java.util.Arrays.toString(p.months));
	}

	@Test
	@Order(11)
	public void variableWithoutDataIsNotPostedAndItsReadsCloseTheirConnections() throws Exception {
		AdvancedSupervisionProcedure p = procedure("FOR_CONTROL_VARIABLES [void931];");
		// Connections of user ucc open on the server; 20 reads that each left one open would raise
		// the count by 20, and the limit of 10 leaves room for the program's own connections.
		String open = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER='ucc'";
		int before = Integer.parseInt(HistoryRecordingTest.value(open));
		for (int i = 0; i < 20; i++) p.getCVarData(931, 2, 3, "void931");
		assertTrue(Integer.parseInt(HistoryRecordingTest.value(open)) - before < 10, "connections left open");
		// The procedure runs on a thread of its own; mess reports Retry in 5min once a cycle has
		// ended, and by then nothing may have been posted to /calc2.
		Thread t = new Thread(p);
		t.start();
		try {
			UserCommandCenterTest.waitFor(() -> p.mess.contains("Retry in 5min"), 40000, "cycle done");
			assertTrue(http.posts("/calc2").isEmpty(), "posted without data");
		}
		finally {
			// Stops the procedure thread even when an assertion fails.
			p.stopFlag = true;
		}
	}

	@Test
	@Order(12)
	public void storedResultsAreCutToTheNewestRecordSize() throws Exception {
		// RESULT_RECORD_SIZE 2 comes before the size 10 that procedure() appends and so takes
		// effect.
		AdvancedSupervisionProcedure p = procedure("FOR_CONTROL_VARIABLES [flow931]; RESULT_RECORD_SIZE 2;");
		for (int i = 1; i <= 3; i++) {
			// An empty return means the result was stored; the records are stored more than a
			// second apart.
			assertEquals("", p.addResultToDB(new int[] { 931 }, new int[] { 1 }, "r" + i, ""));
			Thread.sleep(1100);
		}
		// Of r1, r2 and r3 only the two newest remain, so the oldest kept record is r2.
		assertEquals("2", HistoryRecordingTest.value("SELECT COUNT(*) FROM ucc_config_t9.assresults WHERE procedureId=940"));
		assertEquals("r2", HistoryRecordingTest.value("SELECT result FROM ucc_config_t9.assresults WHERE procedureId=940 ORDER BY recId LIMIT 1"));
	}

	/** A procedure posting to /calc2; def names its elements, and its parameters come first and so take precedence. */
	static AdvancedSupervisionProcedure procedure(String def) {
		// The number 9 and the login are passed as they stand; the procedure is built here and
		// only run where a test starts it.
		return new AdvancedSupervisionProcedure(9, def + " ID 940; LABEL Check; COMPUTATIONAL_PLATFORM_URL " + CP + "/calc2; PRIORITY 50;"
				+ " SCHEDULED EVERY 1 HR; PROCEDURE_CALL integratePath; INPUT_STRING flow;"
				+ " INPUT_STRUCTURE u:CONTROL_VARIABLE1[3]; RESULT_STRUCTURE yint:REAL:[0]; RESULT_RECORD_SIZE 10; RESULT_RECORD_RESEND 0;",
				URL, "ucc", "ucc");
	}

	@Test
	@Order(13)
	public void monitorAnswerSlowerThan300msCountsAsDelivered() throws Exception {
		http.answerDelayMs = 1000;
		try {
			int n = http.posts("/gms").size();
			assertTrue(http.await("/gms", n + 3, 25000).size() >= n + 3, "posting every 5 s, not after 60 s");
			// No retries were counted for the slow answers.
			assertEquals(0, ucc.uccGlobMonRun.nRetry);
		}
		finally {
			// The answer delay is reset even when an assertion fails.
			http.answerDelayMs = 0;
		}
	}

	/** Decodes the fields after id as UccGlobalMonitor encodes them: one RC4 stream over the whole message. */
	static Map<String, String> decrypt(Map<String, String> fields, String key) {
		// One keystream is started once and runs on through all fields in the order the map yields
		// them, so that order must match the order in which the monitor encoded them.
		CryptMachine cm = new CryptMachine(key.getBytes());
		cm.initCrypt();
		Map<String, String> d = new java.util.LinkedHashMap<>();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			// id is sent unencoded and is copied as it is.
			if (e.getKey().equals("id")) {
				d.put("id", e.getValue());
				continue;
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Each value is a comma-separated list of decimal byte codes; empty pieces, such as
			// after a trailing comma, are skipped.
			for (String c : e.getValue().split(",")) {
				if (!c.isEmpty()) b.write((byte) cm.crypt1byte(Integer.parseInt(c)));
			}
			d.put(e.getKey(), HttpStandIn.unescape(b.toString(StandardCharsets.UTF_8)));
		}
		return d;
	}

	static void click(JButton b) throws Exception {
		// The click runs on the Swing event thread, and invokeAndWait returns only after the
		// button's action has finished.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	static String vispath(int id) {
		// Returns the path column of the vispath row with this id.
		return HistoryRecordingTest.value("SELECT path FROM ucc_config_t9.vispath WHERE id=" + id);
	}

	static void sql(String... q) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "ucc", "ucc"); Statement s = c.createStatement()) {
			// The statements run in the given order on one connection, so a USE applies to those
			// after it.
			for (String x : q) s.executeUpdate(x);
		}
	}
}
