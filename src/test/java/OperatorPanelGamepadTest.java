import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Operator panels (OperatorPanelStandIn as the panel) and gamepad (GamepadStandIn as the
 * jinput controller). The services are built as UserCommandCenter builds them from their rows.
 * Units 941 (active panel), 942 (passive panel); virtual output function 945; UDP ports 29701-29702.
 */
public class OperatorPanelGamepadTest {

	static final String URL = "jdbc:mysql://127.0.0.1:3306/?scrollTolerantForwardOnly=true";
	/**
	 * Values the tests replace in UserCommandCenter, saved by login and put back by logout.
	 */
	static String savedUrl, savedUser, savedPass;
	static HistoryRecordingRunnable[] savedRun;

	@BeforeAll
	static void login() {
		savedUrl = UserCommandCenter.url;
		savedUser = UserCommandCenter.adminUsername;
		savedPass = UserCommandCenter.adminPassw;
		UserCommandCenter.url = URL;
		UserCommandCenter.adminUsername = "ucc";
		UserCommandCenter.adminPassw = "ucc";
		// the panel services look for their units' recorders here, as UserCommandCenter leaves it
		savedRun = UserCommandCenter.histRecRun;
		// An empty array sized by maxHistRec: passivePanelReceivesTheUnitsValues places its own
		// recorder at index 0, and no recorder of another test class is seen.
		UserCommandCenter.histRecRun = new HistoryRecordingRunnable[UserCommandCenter.maxHistRec()];
	}

	@AfterAll
	static void logout() {
		UserCommandCenter.url = savedUrl;
		UserCommandCenter.adminUsername = savedUser;
		UserCommandCenter.adminPassw = savedPass;
		UserCommandCenter.histRecRun = savedRun;
	}

	@Test
	public void activePanelDatagramsReachTheUnitsTablesAndABadChecksumChangesNothing() throws Exception {
		// Drops the unit's history database so the counts below start from zero.
		sql("DROP DATABASE IF EXISTS ucc_hist_941");
		// true selects the active panel, which sends to UDP port 29701 with the key panelkey941
		// for unit 941.
		OperatorPanelServiceRunnable op = new OperatorPanelServiceRunnable(new UserCommandCenter(), true, "127.0.0.1", "panel 941", 1, 100, 60000, 1, "panelkey941", 29701, "941", URL, "ucc", "ucc");
		Thread t = new Thread(op);
		t.start();
		try {
			long t0 = System.currentTimeMillis();
			// the last record is binary: 7 bytes, ending exactly at the packet size
			byte[] good = OperatorPanelStandIn.datagram(941, t0, new String[] {"5:r:12.5:3", "7:i:42", "6:b:1"}, "panelkey941", false);
			// the service binds its port after preparing the unit's DB: repeat until it is there
			assertTrue(HistoryRecordingTest.waitFor(20000, () -> {
				// Sends inside the wait, because datagrams that arrive before the port is bound
				// are lost.
				send(good);
				return "3".equals(HistoryRecordingTest.value("SELECT COUNT(*) FROM ucc_hist_941.actualValues"));
			}), "actualValues filled; " + op.mess[0]);
			// The real value 12.5 with state 3 is stored with the datagram's own time t0.
			assertEquals("12.5 3 " + t0, HistoryRecordingTest.value("SELECT CONCAT(sampleValue,' ',actState,' ',sampleTime) FROM ucc_hist_941.actualValues WHERE id=5"));
			assertEquals("1", HistoryRecordingTest.value("SELECT CONCAT(sampleValue) FROM ucc_hist_941.actualValues WHERE id=6"));
			assertEquals("42", HistoryRecordingTest.value("SELECT CONCAT(sampleValue) FROM ucc_hist_941.actualValues WHERE id=7"));
			// recordingSettings holds 60001 as the general time span.
			assertEquals("60001", HistoryRecordingTest.value("SELECT cvarGeneralTimeSpan FROM ucc_hist_941.recordingSettings"));

			// true builds a datagram with a bad checksum: neither the value 99 for variable 5 nor
			// variable 9 may be stored.
			send(OperatorPanelStandIn.datagram(941, t0 + 1000, new String[] {"5:r:99", "9:r:99"}, "panelkey941", true));
			send(OperatorPanelStandIn.datagram(941, t0 + 2000, new String[] {"8:r:1.5"}, "panelkey941", false));
			// Variable 8, sent after the bad datagram, shows the service is still receiving;
			// waiting for it gives the bad one time to be handled.
			assertTrue(HistoryRecordingTest.waitFor(10000, () -> HistoryRecordingTest.value("SELECT id FROM ucc_hist_941.actualValues WHERE id=8") != null), "datagram after the bad one");
			assertEquals("12.5", HistoryRecordingTest.value("SELECT CONCAT(sampleValue) FROM ucc_hist_941.actualValues WHERE id=5"));
			assertEquals(null, HistoryRecordingTest.value("SELECT id FROM ucc_hist_941.actualValues WHERE id=9"));

			// history tables, while the panel keeps sending
			assertTrue(HistoryRecordingTest.waitFor(20000, () -> {
				send(good);
				return "12.5".equals(HistoryRecordingTest.value("SELECT CONCAT(MAX(sampleValue)) FROM ucc_hist_941.cvarValTab_5"))
						&& "1".equals(HistoryRecordingTest.value("SELECT CONCAT(MAX(sampleValue)) FROM ucc_hist_941.cvarValTab_6"));
			}), "history rows");
			// The history thread is taken before the stop, because the test must check that it
			// ends together with the service.
			Thread hist = op.opHistRecThread;
			op.stopFlag = true;
			t.join(5000);
			hist.join(3000);
			assertFalse(hist.isAlive(), "history thread ends with the service");
		} finally {
			// Stops the service and drops the database even when an assertion fails.
			op.stopFlag = true;
			t.join(5000);
			sql("DROP DATABASE IF EXISTS ucc_hist_941");
		}
	}

	@Test
	public void panelHistoryRecordingThatCannotReachTheDatabaseSaysSo() throws Exception {
		// A wrong password, so the history recording cannot open the database.
		OperatorPanelServiceRunnable op = new OperatorPanelServiceRunnable(new UserCommandCenter(), true, "127.0.0.1", "panel 943", 1, 100, 60000, 1, "", 29705, "943", URL, "ucc", "not the password");
		// run is called on this thread and must return after logging the alarm checked next.
		new OperatorPanelHistoryRecordingRunnable(op).run();
		assertTrue(RealTimeServicesTest.log("30_ALARM", "panel 943 history recording stopped"));
	}

	@Test
	public void passivePanelReceivesTheUnitsValues() throws Exception {
		// the service sends from the port it sends to: the panel runs in a network namespace of its own
		String ns = "uccop942";
		// Removes a link and namespace left by an aborted run; failures here are ignored.
		run("ip", "link", "del", "uop942a");
		run("ip", "netns", "del", ns);
		// The test is skipped, not failed, where the namespace cannot be created.
		Assumptions.assumeTrue(run("ip", "netns", "add", ns), "needs root and iproute2 (ip netns)");
		Process panel = null;
		Thread t = null;
		OperatorPanelServiceRunnable op = null;
		try {
			assertTrue(run("ip", "link", "add", "uop942a", "type", "veth", "peer", "name", "uop942b")
					&& run("ip", "link", "set", "uop942b", "netns", ns)
					&& run("ip", "addr", "add", "10.209.42.1/30", "dev", "uop942a")
					&& run("ip", "link", "set", "uop942a", "up")
					&& run("ip", "netns", "exec", ns, "ip", "addr", "add", "10.209.42.2/30", "dev", "uop942b")
					&& run("ip", "netns", "exec", ns, "ip", "link", "set", "uop942b", "up"), "namespace set up");

			// unit 942 as its recorder and listener hold it: 5 and 6 recorded (mode 1), 7 monitored (mode 2)
			HistoryRecordingRunnable rec = new HistoryRecordingRunnable(InetAddress.getLoopbackAddress(), new byte[1], 0, "ucc_hist_942", 942, "ucc", "ucc", URL, false, new byte[1], 1033, 0, "");
			// The listener shares the recorder's socket and holds the actual values the panel
			// service reads.
			rec.list = new HistoryListeningRunnable(URL, "ucc", "ucc", "ucc_hist_942", new byte[1], 0, rec.servSct);
			long t0 = System.currentTimeMillis();
			set(rec.list, 5, 1, 3.25, 4, t0);
			set(rec.list, 6, 1, 1, 0, t0);
			set(rec.list, 7, 2, 7.5, 0, t0);
			// The slot where the service finds the unit's recorder; cleared again in finally.
			UserCommandCenter.histRecRun[0] = rec;

			// The child runs the same Java executable and the test classes' location as its
			// classpath.
			String java = ProcessHandle.current().info().command().orElse(System.getProperty("java.home") + "/bin/java");
			String cp = Paths.get(OperatorPanelStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
			panel = new ProcessBuilder("ip", "netns", "exec", ns, java, "-cp", cp, "OperatorPanelStandIn", "receive", "29702", "panelkey942", "30").redirectErrorStream(true).start();
			BlockingQueue<String> lines = new LinkedBlockingQueue<>();
			BufferedReader r = new BufferedReader(new InputStreamReader(panel.getInputStream()));
			Thread reader = new Thread(() -> r.lines().forEach(lines::add));
			reader.setDaemon(true);
			reader.start();
			assertEquals("ready", lines.poll(20, TimeUnit.SECONDS));

			op = new OperatorPanelServiceRunnable(new UserCommandCenter(), false, "10.209.42.2", "panel 942", 1, 200, 0, 1, "panelkey942", 29702, "942", URL, "ucc", "ucc");
			t = new Thread(op);
			t.start();
			String l5 = null, l6 = null;
			long end = System.currentTimeMillis() + 15000;
			while ((l5 == null || l6 == null) && System.currentTimeMillis() < end) {
				String l = lines.poll(500, TimeUnit.MILLISECONDS);
				if (l == null) continue;
				assertFalse(l.contains("var 7 ") || l.startsWith("bad"), l);
				if (l.contains("var 5 ")) l5 = l;
				if (l.contains("var 6 ")) l6 = l;
			}
			// Variable 5 arrives with format 1, state 4 and value 3.25, as set above; variable 6
			// arrives with format 2.
			assertEquals("unit 942 var 5 format 1 state 4 value 3.25", l5, op.mess[0]);
			assertEquals("unit 942 var 6 format 2 state 0 value 1", l6);
		} finally {
			// Stops the service, kills the child, frees the recorder slot and removes the network
			// setup even after a failure.
			if (op != null) op.stopFlag = true;
			if (t != null) t.join(5000);
			if (panel != null) panel.destroyForcibly().waitFor();
			UserCommandCenter.histRecRun[0] = null;
			run("ip", "link", "del", "uop942a");
			run("ip", "netns", "del", ns);
		}
	}

	@Test
	public void gamepadEventsReachViovalueAlsoAfterManyUnknownControls() throws Exception {
		// The service reads process/gamepad_definition.xml under the directory in vispath row 1,
		// so the file is copied into that layout.
		Path dir = Files.createTempDirectory("ucc-gamepad");
		Files.createDirectories(dir.resolve("process"));
		Files.copy(Paths.get(getClass().getResource("/gamepad/gamepad_definition.xml").toURI()), dir.resolve("process/gamepad_definition.xml"));
		System.setProperty("jinput.plugins", "GamepadStandIn");
		System.setProperty("jinput.useDefaultPlugin", "false");
		System.setProperty("gamepadStandIn.script", Paths.get(getClass().getResource("/gamepad/script.txt").toURI()).toString());
		try (Connection c = DriverManager.getConnection(URL, "ucc", "ucc")) {
			// Makes sure the configuration tables exist before rows are written to them.
			new UserCommandCenter().createConfigTables(c);
		}
		// The current row 1 path, put back in finally.
		String savedPath = HistoryRecordingTest.value("SELECT path FROM ucc_config.vispath WHERE id=1");
		GamepadRunnable g = null;
		Thread t = null;
		try {
			sql("INSERT INTO ucc_config.vispath(id, path) VALUES(1, ?) ON DUPLICATE KEY UPDATE path=VALUES(path)", dir.toString());
			sql("DELETE FROM ucc_config.vio WHERE cFunId=945");
			sql("DELETE FROM ucc_config.viovalue WHERE iocFunId=945");
			// Function 945 is a virtual output with 8 values; each value row starts at 0.
			sql("INSERT INTO ucc_config.vio(cFunId, functionName, in0out1, ioSize, samplingms, remoteIP, remotePort, localPort, cryptKey, remoteCfunId) VALUES(945, 'gamepad 945', 1, 8, 100, '127.0.0.1', 29703, 29704, '', 946)");
			for (int i = 0; i < 8; i++) sql("INSERT INTO ucc_config.viovalue(iocFunId, iocFunIOIndex, format, initValue, actualValue) VALUES(945, ?, 1, 0, 0)", String.valueOf(i));

			g = new GamepadRunnable(URL, "ucc", "ucc");
			// stopFlag must still be false after construction; mess is shown otherwise.
			assertFalse(g.stopFlag, g.mess);
			t = new Thread(g);
			t.start();
			// rx, x and A of the script's last events, on outputs 0, 1 and 2 of the definition file
			assertTrue(HistoryRecordingTest.waitFor(20000, () -> "-0.5 0.75 1 0".equals(HistoryRecordingTest.value("SELECT GROUP_CONCAT(actualValue ORDER BY iocFunIOIndex SEPARATOR ' ') FROM ucc_config.viovalue WHERE iocFunId=945 AND iocFunIOIndex<4"))),
					g.mess + " / " + HistoryRecordingTest.value("SELECT GROUP_CONCAT(actualValue ORDER BY iocFunIOIndex SEPARATOR ' ') FROM ucc_config.viovalue WHERE iocFunId=945"));
		} finally {
			if (g != null) g.stopFlag = true;
			if (t != null) t.join(5000);
			// Restores row 1 and removes the rows of function 945 even after a failure.
			if (savedPath != null) sql("UPDATE ucc_config.vispath SET path=? WHERE id=1", savedPath);
			sql("DELETE FROM ucc_config.vio WHERE cFunId=945");
			sql("DELETE FROM ucc_config.viovalue WHERE iocFunId=945");
		}
	}

	static void set(HistoryListeningRunnable l, int id, int mode, double v, int state, long time) {
		// Fills the listener's arrays at index id, as incoming history data would.
		l.recordingMode[id] = mode;
		l.actVal[id] = v;
		l.actStat[id] = state;
		l.actSampleTime[id] = time;
	}

	static void send(byte[] d) {
		try {
			OperatorPanelStandIn.send("127.0.0.1", 29701, d);
		} catch (Exception e) {
			// Turns the checked exception into an unchecked one, so send can be called inside
			// waitFor lambdas.
			throw new RuntimeException(e);
		}
	}

	static boolean run(String... cmd) {
		try {
			// True only when the command exits with 0; its output is discarded and any exception
			// counts as failure.
			return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	static void sql(String q, String... args) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "ucc", "ucc"); PreparedStatement p = c.prepareStatement(q)) {
			// The arguments are bound in order as strings to the statement's placeholders.
			for (int i = 0; i < args.length; i++) p.setString(i + 1, args[i]);
			p.executeUpdate();
		}
	}

}
