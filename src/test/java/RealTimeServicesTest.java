/*
 * Integration tests that write configuration rows for two units into a MySQL server, start
 * UserCommandCenter on its own thread, and then check what its alarm watches, RTUDP receivers and
 * senders, and batch servers do. The static setup creates the config tables and clears ids 921 to
 * 929. It then starts a GreenMail SMTP server that the alarm rows name as their mail host, inserts
 * all rows and waits until servicesAreRunning is set. Tests share the connection, the running
 * service and the mail server, so they read results through viovalue rows, received mails and
 * UserCommandCenter.actualLog. A few tests build AlarmBuffer, BatchServer or
 * RealTimeProcessRunnable objects directly, without the service.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/**
 * Alarm watch, server virtual RTUDP IO and batch server, all started by
 * UserCommandCenter from rows of units 921 and 922 in the configuration tables.
 */
public class RealTimeServicesTest {
	/**
	 * Server-level URL with no default schema, so every statement here names its schema
	 * (ucc_config, ucc_hist_921, ucc_hist_922) explicitly.
	 */
	static final String URL = "jdbc:mysql://127.0.0.1:3306/?scrollTolerantForwardOnly=true";
	/**
	 * Alarm route text. Its %s subject is filled in per watch, so mail() can tell the four
	 * watches' mails apart; host, port, login and password match the GreenMail server and user set
	 * up in startServiceFromTables.
	 */
	static final String MAIL = "awemailto:ops@x.test//awemailfrom:ucc@x.test//awemailsubject:%s//"
			+ "awemailhost:127.0.0.1:29501//awemaillogin:ucc//awemailpassword:pw//";
	static Connection conn;
	static GreenMail smtp;
	static UserCommandCenter ucc;
	static Thread uccThread;

	@BeforeAll
	static void startServiceFromTables() throws Exception {
		// The static url and admin credentials are set before any UserCommandCenter is built, so
		// the instance started at the end of setup reads the same server.
		UserCommandCenter.url = URL;
		UserCommandCenter.adminUsername = "ucc";
		UserCommandCenter.adminPassw = "ucc";
		conn = DriverManager.getConnection(URL, "ucc", "ucc");
		// createConfigTables runs before cleanUp so the DELETE statements find their tables on an
		// empty server.
		new UserCommandCenter().createConfigTables(conn);
		cleanUp();
		smtp = new GreenMail(new ServerSetup(29501, "127.0.0.1", "smtp"));
		// This user and password are the awemaillogin and awemailpassword values in MAIL; the
		// watches log in with them to send.
		smtp.setUser("ucc@x.test", "ucc", "pw");
		smtp.start();
		// two units, the watched variables and events belong to unit 921
		for (int u = 921; u <= 922; u++) {
			// The last column gets 29520+u-921, so unit 921 gets 29520 and unit 922 gets 29521.
			sql("INSERT INTO ucc_config.histRec VALUES(?, '127.0.0.1', 29522, '', 1, 0, '', ?, '', 0)", u, 29520+u-921);
			Statement st = conn.createStatement();
			// Each unit gets its own history schema plus an eventTab, which the event watches C
			// and D poll for new rows.
			UserCommandCenter.createDcuDBTables(st, "ucc_hist_"+u);
			st.executeUpdate("CREATE TABLE eventTab(eventUnitTime BIGINT, eventType INT, eventParameter BIGINT UNSIGNED, "
					+ "eventAcknowledgeUser VARCHAR(64), eventAcknowledgeTime BIGINT, eventUccRegisterTime TIMESTAMP) ENGINE=MYISAM");
		}
		// Names for ids 3, 5 and 6. The alarm test later writes actVal[3] and actVal[5], and the
		// value at index 5 (T1) is what shows up in mail A.
		sql("INSERT INTO ucc_hist_921.cvarIdTab(id, name) VALUES(3, 'T'), (5, 'T1'), (6, 'P1')");
		String aw = "INSERT INTO ucc_config.alarmWatch VALUES(?, 921, ?, -1, ?, ?, ?, ?, ?, ?)";
		// Watch A: its text splits at // into two lines. In the mail, the #1@921@T1## placeholder
		// becomes T1's current value, while the printout keeps the placeholder as written.
		sql(aw, 921, "T1", 0, 2, "Boiler hot//T1 is #1@921@T1## C", "email+printer", String.format(MAIL, "Alarm A"), "A");
		sql(aw, 922, "P1", 0, 3, "Pump B stopped", "email+printer", String.format(MAIL, "Alarm B"), "B");
		// Watches C and D name no variable but event types 7 and 8, which eventIsMailed inserts
		// into unit 921's eventTab.
		sql(aw, 923, "", 7, 0, "Door open", "email", String.format(MAIL, "Alarm C"), "C");
		sql(aw, 924, "", 8, 0, "Valve stuck", "email", String.format(MAIL, "Alarm D"), "D");
		// RTUDP receiver 923 (unit function 5) and sender 924 (to unit function 7)
		String vio = "INSERT INTO ucc_config.vio VALUES(?, ?, ?, ?, ?, '127.0.0.1', ?, ?, ?, ?)";
		String val = "INSERT INTO ucc_config.viovalue(iocFunId, iocFunIOIndex, format, initValue, actualValue) VALUES(?, ?, ?, 0, 0)";
		// The first port is where the peer listens and the second is the local one. For example,
		// the RTUDP test sends to 29530 for receiver 923 and binds 29533 to catch sender 924.
		sql(vio, 923, "RTUDP in", 0, 2, 100, 29531, 29530, "rtudpkey", 5);
		sql(vio, 924, "RTUDP out", 1, 2, 200, 29533, 29532, "rtudpkey", 7);
		sql(val, 923, 0, 1);
		sql(val, 923, 1, 1);
		sql(val, 924, 0, 1);
		sql(val, 924, 1, 3);
		// DBWRITE receiver and DBREAD sender of function 925 share the buffer table
		sql(vio, 925, "DBWRITE DBSIZE4_", 0, 4, 100, 29535, 29534, "rtudpkey", 5);
		sql(vio, 925, "DBREAD", 1, 4, 200, 29537, 29536, "rtudpkey", 9);
		for (int i = 0; i < 4; i++) sql(val, 925, i, 1);
		// batch server 921: inputs 926 (enable, next cycle, ready/done of tasks 1 and 2), outputs 927+928
		sql(vio, 926, "BS in", 0, 6, 500, 29541, 29540, "", 926);
		sql(vio, 927, "BS out", 1, 2, 500, 29543, 29542, "", 927);
		sql(vio, 928, "BS out", 1, 2, 500, 29545, 29544, "", 928);
		for (int i = 0; i < 6; i++) sql(val, 926, i, 1);
		for (int i = 0; i < 2; i++) {
			sql(val, 927, i, 1);
			sql(val, 928, i, 1);
		}
		// Inputs are named by function id as text, and outputs as one list per thread; here one
		// thread writes 927 then 928, the order outputs() reads them in.
		sql("INSERT INTO ucc_config.batchServer VALUES(921, 'BS', '', 2, 1, '926', '[[927, 928]]', 1, -1)");
		sql("INSERT INTO ucc_config.batchServerTaskGroups VALUES(921, 1, 2, 'Line', '')");
		sql("INSERT INTO ucc_config.batchServerTasks VALUES(921, 1, 1, 'Fill', '', '', 10, -1), (921, 1, 2, 'Heat', '', '', 20, -2)");
		sql("INSERT INTO ucc_config.batchServerBatch VALUES(921, 1, '1', 1, '', 'Batch', '')");
		// phase 1 runs task 2; phase 2 runs task 1 after phase 1, delayed 500 ms, at most 2 s
		String ph = "INSERT INTO ucc_config.batchServerBatchPhase VALUES(921, 1, ?, 1, ?, -1, -1, ?, NULL, ?, ?, ?, '-1', '-1', '', '')";
		// The last column names the phase that must run first. Phase 1 has none ("-1"), and phase
		// 2 waits for phase 1 ("1").
		sql(ph, 1, 2, "3.5, 4.5", 0, 600000, "-1");
		sql(ph, 2, 1, "7", 500, 2000, "1");
		// Task 1 is not ready and task 2 is ready, so only phase 1, which runs task 2, can start
		// at first.
		setInputs(1, 1, 0, 0, 1, 0);
		// batch server 922: input 929 (both tasks ready, not done), two threads on output 922;
		// batch 1 starts with phase 10 (task 1), batch 2 restarts whenever phase 20 (task 2) may
		sql(vio, 929, "BS2 in", 0, 6, 500, 29547, 29546, "", 929);
		sql(vio, 922, "BS2 out", 1, 4, 500, 29549, 29548, "", 922);
		double[] in2 = {1, 1, 1, 0, 1, 0};
		// Unlike 926, these inputs get their actual values at insert time: enable, next cycle, and
		// both tasks ready and not done.
		for (int i = 0; i < 6; i++) sql("INSERT INTO ucc_config.viovalue(iocFunId, iocFunIOIndex, format, initValue, actualValue) VALUES(929, ?, 1, 0, ?)", i, in2[i]);
		for (int i = 0; i < 4; i++) sql(val, 922, i, 1);
		// Output 922 has four values for two threads. negativeCycleBatchStartsByItsInitialPhaseId
		// expects thread 0 to fill indices 0 and 1 and thread 1 to fill indices 2 and 3.
		sql("INSERT INTO ucc_config.batchServer VALUES(922, 'BS2', '', 0, 2, '929', '[[922]]', 1, -1)");
		sql("INSERT INTO ucc_config.batchServerTaskGroups VALUES(922, 1, 2, 'Line', '')");
		sql("INSERT INTO ucc_config.batchServerTasks VALUES(922, 1, 1, 'Fill', '', '', 10, -1), (922, 1, 2, 'Heat', '', '', 20, -2)");
		sql("INSERT INTO ucc_config.batchServerBatch VALUES(922, 1, '10', 1, '', 'Batch', ''), (922, 2, '20', -1, '', 'Repeated', '')");
		String ph2 = "INSERT INTO ucc_config.batchServerBatchPhase VALUES(922, ?, ?, 1, ?, -1, -1, '', NULL, 0, 600000, '-1', '-1', '-1', '', '')";
		sql(ph2, 1, 10, 1);
		sql(ph2, 2, 20, 2);

		ucc = new UserCommandCenter();
		uccThread = new Thread(ucc);
		uccThread.start();
		// Every test relies on the services being up, so setup blocks for up to 30 s until the
		// service reports them running.
		UserCommandCenterTest.waitFor(() -> ucc.servicesAreRunning, 30000, "service started");
	}

	@AfterAll
	static void stopService() throws Exception {
		// stopFlag asks the service loop to end; the join is bounded so a hung service cannot
		// stall teardown forever.
		ucc.stopFlag = true;
		uccThread.join(30000);
		smtp.stop();
		cleanUp();
		conn.close();
	}

	@Test
	public void alarmOfTheWatchedVariableIsMailedAndPrinted() throws Exception {
		RealTimeProcessRunnable a = watch("A");
		// The watch must be running and unit 921's variable list must exist, because actVal is
		// written right after.
		UserCommandCenterTest.waitFor(() -> String.valueOf(a.mess).contains("Watching") && unit921().list != null, 20000, "watch A running");
		unit921().list.actVal[3] = 1.0;
		unit921().list.actVal[5] = 42.5;
		long t = System.currentTimeMillis();
		// The alarm goes into the shared buffer at unit 921's index with time t; the expected time
		// line below is built from the same t through time().
		UserCommandCenter.alarmBuff.addAlarm(UserCommandCenter.alarmBuff.getDcuIndex(921), t, 62, 5);

		MimeMessage m = mail("Alarm A", 20000);
		assertTrue(m != null, "alarm mail");
		// The \r characters are stripped so the CRLF line ends of the SMTP body compare equal to
		// \n.
		assertEquals("Time: "+time(t)+"\nBoiler hot\nT1 is 42.5 C", GreenMailUtil.getBody(m).replace("\r", "").trim());
		// Print jobs appear in actualLog with prefix 109_; waiting for that entry makes sure a.awp
		// holds the printed lines before its page is rendered.
		UserCommandCenterTest.waitFor(() -> log("109_", "T1 is #1@921@T1## C"), 15000, "print job run");
		// A fresh AlarmWatchPrinter given the same three lines must render pixel for pixel the
		// same page. The print line has no space after "Time:" and keeps the placeholder.
		AlarmWatchPrinter expected = new AlarmWatchPrinter();
		expected.addMessageLine("Time:"+time(t));
		expected.addMessageLine("Boiler hot");
		expected.addMessageLine("T1 is #1@921@T1## C");
		int[] printed = page(a.awp, 0);
		assertArrayEquals(page(expected, 0), printed);
		// Without this, two blank pages would also pass the pixel comparison.
		assertTrue(Arrays.stream(printed).distinct().count() > 1, "page not blank");
		// Only page 0 exists for these three lines.
		assertEquals(Printable.NO_SUCH_PAGE, a.awp.print(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics(), new PageFormat(), 1));
	}

	@Test
	public void eventWatchOfOneOfTwoUnitsReadsItsOwnUnitsEventTab() throws Exception {
		eventIsMailed(watch("C"), 7, "Alarm C", "Door open", 20000);
	}

	@Test
	public void eventWatchWhoseConnectionDroppedConnectsAgainAndMailsTheEvent() throws Exception {
		RealTimeProcessRunnable d = watch("D");
		UserCommandCenterTest.waitFor(() -> String.valueOf(d.mess).contains("Watching event no.8"), 20000, "watch D running");
		// Kills the watch's own database connection on the server side, using the connection id
		// the MySQL driver reports.
		sql("KILL CONNECTION "+((com.mysql.cj.MysqlConnection) d.conn).getId());
		// Waiting for the error first proves that the mail checked afterwards comes after a
		// reconnect.
		UserCommandCenterTest.waitFor(() -> String.valueOf(d.mess).startsWith("Error"), 20000, "lost connection seen");
		eventIsMailed(d, 8, "Alarm D", "Valve stuck", 30000);
	}

	@Test
	public void alarmBufferKeepsTheAlarmsAddedAfterItWrapped() {
		AlarmBuffer b = new AlarmBuffer(new int[] {931});
		// Filling exactly ALARM_BUFFER_SIZE alarms with times 1..N makes the next two adds (times
		// N+1 and N+2) wrap the buffer.
		long t = AlarmBuffer.ALARM_BUFFER_SIZE;
		for (int i = 1; i <= t; i++) b.addAlarm(0, i, 10, 0);
		b.addAlarm(0, t+1, 62, 5);
		b.addAlarm(0, t+2, 62, 5);
		AlarmEvent[] ae = new AlarmEvent[16];
		// Asking for alarms after time N with the same codes returns 2, newest first: ae[0] has
		// N+2 and ae[1] has N+1.
		assertEquals(2, b.processAlarm(ae, 931, 62, 5, new long[] {t}));
		assertEquals(t+2, ae[0].alarmTime);
		assertEquals(t+1, ae[1].alarmTime);
	}

	@Test
	public void disableAlarmSwitchStopsMailAndPrint() throws Exception {
		RealTimeProcessRunnable b = watch("B");
		UserCommandCenterTest.waitFor(() -> String.valueOf(b.mess).contains("Watching"), 20000, "watch B running");
		// Only the fields ssAlarmEmail touches are filled in. Its first call switches sending off,
		// shown by the red button and the "Enable" text.
		InitFrame f = new InitFrame();
		f.uccRun = ucc;
		f.butAlarm = new JButton();
		f.but7 = new JButton();
		f.ssAlarmEmail();
		try {
			assertEquals(Color.RED, f.butAlarm.getBackground());
			assertEquals("Enable Alarm Email/Print", f.butAlarm.getText());
			// An alarm for watch B, whose variable id 6 is P1.
			UserCommandCenter.alarmBuff.addAlarm(UserCommandCenter.alarmBuff.getDcuIndex(921), System.currentTimeMillis(), 63, 6);
			UserCommandCenterTest.waitFor(() -> String.valueOf(b.mess).contains("NOT EXECUTED - SENDING STOPPED"), 20000, "alarm B seen");
			// The 3 s pause gives a late mail or print job time to appear before their absence is
			// asserted.
			Thread.sleep(3000);
			assertTrue(mail("Alarm B", 0) == null, "no mail");
			assertFalse(log("109_", "Pump B stopped"), "no print job");
		}
		finally {
			// The second call switches sending back on, so other tests on the shared service still
			// get mails.
			f.ssAlarmEmail();
			f.dispose();
		}
	}

	@Test
	public void rtudpValuesLandInViovalueAndViovalueValuesAreSent() throws Exception {
		// The peer binds 29533, the target port of sender 924.
		RtudpPeer dcu = new RtudpPeer(29533, "rtudpkey");
		try {
			UserCommandCenterTest.waitFor(() -> {
				try {
					// Sending is repeated inside the wait because receiver 923 may not be bound
					// yet; an exception just counts as not yet done.
					dcu.send(29530, 923, new int[] {1, 1}, new double[] {3.25, -7.5});
					Thread.sleep(200);
					return value(923, 0) == 3.25 && value(923, 1) == -7.5;
				}
				catch (Exception e) {
					return false;
				}
			}, 15000, "received values in viovalue");
			sql("UPDATE ucc_config.viovalue SET actualValue=? WHERE iocFunId=924 AND iocFunIOIndex=?", 11.5, 0);
			sql("UPDATE ucc_config.viovalue SET actualValue=? WHERE iocFunId=924 AND iocFunIOIndex=?", -4, 1);
			double[] v = null;
			// Early packets may still carry older viovalue values, so packets are read until the
			// new pair arrives or 10 s pass.
			for (long end = System.currentTimeMillis()+10000; System.currentTimeMillis() < end; ) {
				v = dcu.receive(7, 2000);
				if (v != null && v[0] == 11.5 && v[1] == -4) break;
			}
			assertArrayEquals(new double[] {11.5, -4}, new double[] {v[0], v[1]});
		}
		finally {
			dcu.close();
		}
	}

	@Test
	public void dbwriteReceiverAndDbreadSenderShareTheirBufferTable() throws Exception {
		RtudpPeer dcu = new RtudpPeer(29537, "rtudpkey");
		try {
			// write values 6.5, 7.5 into buffer row 2 and read row 2 back
			double[] v = null;
			// The write and read-back are repeated together until the reply's last value is 7.5,
			// since the first packets may arrive before both sides are running.
			for (long end = System.currentTimeMillis()+15000; System.currentTimeMillis() < end; ) {
				dcu.send(29534, 925, new int[] {1, 1, 1, 1}, new double[] {2, 2, 6.5, 7.5});
				v = dcu.receive(9, 500);
				if (v != null && v[3] == 7.5) break;
			}
			assertArrayEquals(new double[] {2, 2, 6.5, 7.5}, new double[] {v[0], v[1], v[2], v[3]});
		}
		finally {
			dcu.close();
		}
	}

	@Test
	public void rtudpSenderTakesMoreThan32Functions() throws Exception {
		// Built directly and never started, only to count functions: 40 are added, all with one
		// variable each.
		RealTimeProcessRunnable r = new RealTimeProcessRunnable(1, InetAddress.getLoopbackAddress(), 29539, 29538, "", "RTUDP out", 930, URL, "ucc", "ucc");
		for (int f = 0; f < 40; f++) r.vio_addCvar(1000+f, 100, 0, 1, 0, 0, 1000+f);
		assertEquals(40, r.ncfun);
		// The 40th function still has its variable count, so counts are kept past index 31.
		assertEquals(1, r.ncvar[39]);
	}

	@Test
	public void rtudpReceiverWhosePortIsTakenClosesItsConnectionBeforeItTriesAgain() throws Exception {
		// Holding 29538, the receiver's local port, makes its socket setup fail.
		try (DatagramSocket taken = new DatagramSocket(29538)) {
			RealTimeProcessRunnable r = new RealTimeProcessRunnable(0, InetAddress.getLoopbackAddress(), 29539, 29538, "", "RTUDP in", 930, URL, "ucc", "ucc");
			r.vio_addCvar(930, 100, 0, 1, 0, 0, 5);
			Thread t = new Thread(r);
			t.start();
			try {
				UserCommandCenterTest.waitFor(() -> "Error initializing receiver/sender.".equals(r.mess), 10000, "setup failed");
				UserCommandCenterTest.waitFor(() -> {
					try {
						// After the setup error, the runnable's database connection must be closed
						// within 3 s, before it retries.
						return r.conn.isClosed();
					}
					catch (Exception e) {
						return false;
					}
				}, 3000, "connection closed");
			}
			finally {
				// stopFlag ends the retry loop; the join is bounded so a stuck runnable cannot
				// hang the build.
				r.stopFlag = true;
				t.join(15000);
			}
		}
	}

	@Test
	public void batchPhasesStepWriteTheirOutputsAndTimeOut() throws Exception {
		// phase 1 (task 2, value 20, parameters 3.5 4.5) runs on the one thread
		UserCommandCenterTest.waitFor(() -> outputs().equals("1.0 20.0 3.5 4.5"), 30000, "phase 1 outputs");
		// task 2 done, its resources busy, task 1 ready: phase 2 (task 1, value 10, parameter 7,
		// the unused parameter gets task 1's disable value -1), after its start delay
		setInputs(1, 1, 1, 0, 0, 1);
		UserCommandCenterTest.waitFor(() -> outputs().equals("2.0 10.0 7.0 -1.0"), 15000, "phase 2 outputs");
		// task 1 never reports done: 2 s after its delayed start phase 2 shows 1000+2
		UserCommandCenterTest.waitFor(() -> outputs().equals("1002.0 10.0 7.0 -1.0"), 10000, "phase 2 failed");
	}

	@Test
	public void negativeCycleBatchStartsByItsInitialPhaseId() throws Exception {
		// thread 0: batch 1 phase 10 with task value 10; thread 1: batch 2 phase 20 with task value 20
		UserCommandCenterTest.waitFor(() -> {
			try {
				return (value(922, 0)+" "+value(922, 1)+" "+value(922, 2)+" "+value(922, 3)).equals("10.0 10.0 20.0 20.0");
			}
			catch (Exception e) {
				return false;
			}
		}, 30000, "both batches running");
	}

	@Test
	public void batchServerWithoutSelectorParametersIsSaved() throws Exception {
		// The batch server of unit 921 is read and saved again under id 929. A null result means
		// success, and 929 rows are removed again by cleanUp.
		BatchServer bs = new BatchServer(929);
		bs.readBatchServerFromDB(921, conn);
		bs.ID = 929;
		assertEquals(null, bs.addBatchServerToDB(conn));
		// Both tasks of the copied server must be stored under the new id.
		assertEquals("2", HistoryRecordingTest.value("SELECT COUNT(*) FROM ucc_config.batchServerTasks WHERE bsId=929"));
	}

	@Test
	public void interlockOnTaskX01WaitsForThatTask() {
		// group 3: task 1 not done, task 2 done; phase 0 needs 3.01, phase 1 needs 3.02
		BatchServer bs = new BatchServer(929);
		bs.taskGroupId = new int[] {3};
		bs.taskId = new int[][] {{1, 2}};
		bs.taskDone = new int[] {0, 1};
		// A task reference is group.task, so 3.01 and 3.02 look up tasks 1 and 2 of group 3. Their
		// positions in taskId select taskDone[0]=0 (false) and taskDone[1]=1 (true).
		bs.interlocksTaskId = new double[][][][] {{{{3.01}}, {{3.02}}}};
		assertFalse(bs.interlocksSatisfied(0, 0));
		assertTrue(bs.interlocksSatisfied(0, 1));
	}

	// ---------------- helpers ----------------

	static RealTimeProcessRunnable watch(String visual) {
		// Finds a runnable of tasktype 1 by its alarm visual letter and fails the test if the
		// service has not started it.
		for (RealTimeProcessRunnable r : ucc.rtProcRun) {
			if (r != null && r.tasktype == 1 && visual.equals(r.alarmVisual)) return r;
		}
		throw new AssertionError("alarm watch "+visual+" not started");
	}

	/** The event watch runs, an event of its type lands in unit 921's eventTab and the mail says so. */
	static void eventIsMailed(RealTimeProcessRunnable w, int type, String subject, String text, long runningMs) throws Exception {
		// Waits until the watch reports watching this event type, so the inserted row is seen as
		// new.
		UserCommandCenterTest.waitFor(() -> String.valueOf(w.mess).contains("Watching event no."+type), runningMs, "watch "+w.alarmVisual+" running");
		long t = System.currentTimeMillis();
		sql("INSERT INTO ucc_hist_921.eventTab(eventUnitTime, eventType, eventParameter) VALUES(?, ?, 0)", t, type);
		MimeMessage m = mail(subject, 20000);
		assertTrue(m != null, "event mail");
		assertEquals("Time: "+time(t)+"\n"+text, GreenMailUtil.getBody(m).replace("\r", "").trim());
	}

	static HistoryRecordingRunnable unit921() {
		// Scans the service's static histRecRun array for unit 921 and fails the test if it is not
		// there.
		for (HistoryRecordingRunnable h : UserCommandCenter.histRecRun) {
			if (h != null && h.unitId == 921) return h;
		}
		throw new AssertionError("unit 921 not recorded");
	}

	static String time(long t) {
		// Fields are not zero-padded and the month is Calendar's 0-based value plus 1. For
		// example, 9:05:07 gives "9h5:7" before the date part.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		return c.get(Calendar.HOUR_OF_DAY)+"h"+c.get(Calendar.MINUTE)+":"+c.get(Calendar.SECOND)+" - "
				+c.get(Calendar.DAY_OF_MONTH)+"."+(c.get(Calendar.MONTH)+1)+"."+c.get(Calendar.YEAR);
	}

	/**
	 * Polls every 200 ms. The do-while checks at least once, so a timeout of 0 still looks at the
	 * received mails one time.
	 */
	static MimeMessage mail(String subject, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis()+timeoutMs;
		do {
			for (MimeMessage m : smtp.getReceivedMessages()) {
				if (subject.equals(m.getSubject())) return m;
			}
			Thread.sleep(200);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/**
	 * Matches lines with the given prefix that contain the text; null slots in actualLog are
	 * skipped.
	 */
	static boolean log(String prefix, String text) {
		for (String l : UserCommandCenter.actualLog) {
			if (l != null && l.startsWith(prefix) && l.contains(text)) return true;
		}
		return false;
	}

	static int[] page(AlarmWatchPrinter p, int index) throws Exception {
		// 612 by 792 points is the size of the default PageFormat's letter paper.
		BufferedImage img = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		assertEquals(Printable.PAGE_EXISTS, p.print(g, new PageFormat(), index));
		g.dispose();
		return img.getRGB(0, 0, 612, 792, null, 0, 612);
	}

	/**
	 * Values go to input indices 0 upward of function 926 only.
	 */
	static void setInputs(double... v) throws Exception {
		for (int i = 0; i < v.length; i++) {
			sql("UPDATE ucc_config.viovalue SET actualValue=? WHERE iocFunId=926 AND iocFunIOIndex=?", v[i], i);
		}
	}

	/**
	 * A failed query returns the exception text, which simply makes the waitFor comparison false.
	 */
	static String outputs() {
		try {
			return value(927, 0)+" "+value(927, 1)+" "+value(928, 0)+" "+value(928, 1);
		}
		catch (Exception e) {
			return e.toString();
		}
	}

	static double value(int fun, int io) throws Exception {
		PreparedStatement ps = conn.prepareStatement("SELECT actualValue FROM ucc_config.viovalue WHERE iocFunId=? AND iocFunIOIndex=?");
		ps.setInt(1, fun);
		ps.setInt(2, io);
		ResultSet rs = ps.executeQuery();
		// NaN when no row exists, so a missing value never equals an expected one.
		double v = rs.next() ? rs.getDouble(1) : Double.NaN;
		ps.close();
		return v;
	}

	static void sql(String q, Object... p) throws Exception {
		PreparedStatement ps = conn.prepareStatement(q);
		for (int i = 0; i < p.length; i++) ps.setObject(i+1, p[i]);
		ps.executeUpdate();
		ps.close();
	}

	static void cleanUp() throws Exception {
		// All ids touched by these tests lie in 921..929, so one range clears every table, plus
		// the buffer table and both history schemas.
		sql("DELETE FROM ucc_config.histRec WHERE cUnitId BETWEEN 921 AND 929");
		sql("DELETE FROM ucc_config.alarmWatch WHERE id BETWEEN 921 AND 929");
		sql("DELETE FROM ucc_config.vio WHERE cFunId BETWEEN 921 AND 929");
		sql("DELETE FROM ucc_config.viovalue WHERE iocFunId BETWEEN 921 AND 929");
		String[] bt = {"batchServer", "batchServerTaskGroups", "batchServerTasks", "batchServerParameters",
				"batchServerSelectorValues", "batchServerBatch", "batchServerBatchPhase"};
		for (String t : bt) sql("DELETE FROM ucc_config."+t+" WHERE bsId BETWEEN 921 AND 929");
		sql("DROP TABLE IF EXISTS ucc_config.vioDB925");
		sql("DROP DATABASE IF EXISTS ucc_hist_921");
		sql("DROP DATABASE IF EXISTS ucc_hist_922");
	}
}
