/*
 * Tests ProcessCommandRunnable, the server side of remote commands between UCC instances, and its
 * helpers over loopback TCP and a MySQL server. serveOnce lets one connection be handled by a
 * ProcessCommandRunnable on a daemon thread; startUcc and stopUcc run a windowless
 * UserCommandCenter on its own configuration database and command port and restore the static name
 * and port afterwards, so each startUcc needs a later stopUcc. remotePlan and oneUnitFile assemble
 * byte records with the class's own put16, put32 and putStr writers, for
 * ExperimentSignal.defineSignal and setVisualizationServer. The other tests use the default
 * ucc_config database with its histRec table, made ready by configWithHistRec.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ProcessCommandRunnableTest {

	static final String URL = "jdbc:mysql://127.0.0.1:3306/?scrollTolerantForwardOnly=true";

	/** Serves one connection on port with a ProcessCommandRunnable, returns the listening socket. */
	static ServerSocket serveOnce(int port) throws Exception {
		// Backlog 1 on the loopback address: one client is served.
		ServerSocket ss = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				// Handles exactly one connection with no UserCommandCenter attached, then the
				// thread ends; the exception from a closed socket is dropped.
				Socket s = ss.accept();
				new ProcessCommandRunnable(s, null).run();
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		// The caller closes this socket, in try-with-resources, when the test ends.
		return ss;
	}

	@Test
	public void remoteCommandWithAWrongLoginIsRefusedAndLeavesTheData() throws Exception {
		try (ServerSocket ss = serveOnce(29301)) {
			byte[] data = new byte[512];
			// 42 is a marker: a refused command must leave the buffer and its size untouched.
			data[0] = 42;
			int[] dataSize = { 0 };
			int err = ProcessCommandRunnable.callRemoteUcc("127.0.0.1", UserCommandCenter.adminUsername + "-wrong",
					"x", 29301, 0xF0000008L, 29302, "127.0.0.1", "root", "read control variable",
					(3 << 16) | 10000, "\0", dataSize, data);
			// The wrong login is refused with this combined error code.
			assertEquals(7 | (9 << 8), err);
			assertEquals(0, dataSize[0]);
			assertEquals(42, data[0]);
		}
	}

	/** Plan of a recorded (non-override) signal of variable 0 of unit 29322 behind the remote UCC at 127.0.0.1:29321. */
	static byte[] remotePlan(int unitPort) {
		// The fields follow the order in which defineSignal reads a signal; only the unit's port
		// varies.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		str(b, "127.0.0.1");
		ProcessCommandRunnable.put16(b, 29321);
		str(b, "ucc");
		str(b, "ucc");
		ProcessCommandRunnable.put16(b, 29322);
		ProcessCommandRunnable.put32(b, 0xF0000008);
		str(b, "pw");
		str(b, "127.0.0.1");
		ProcessCommandRunnable.put16(b, unitPort);
		str(b, "key39");
		ProcessCommandRunnable.put16(b, 0);
		ProcessCommandRunnable.put32(b, 10);
		b.write(1);
		ProcessCommandRunnable.put16(b, 0);
		str(b, "");
		return b.toByteArray();
	}

	@Test
	public void experimentSignalReadsAVariableAndSwitchesRecordingThroughARemoteUcc() throws Exception {
		DcuCommandServer dcu = new DcuCommandServer(29320, 0xF0000008L, "pw", "key39").start();
		assertEquals(0, new UserCommand().uploadControlApp(new File("src/test/resources/dcu_app_small.xml"),
				0xF0000008L, "pw", "key39".getBytes(), "127.0.0.1", 29320));
		UserCommandCenter ucc = startUcc("ucc_config_t7r", 29321);
		try (Connection conn = DriverManager.getConnection(URL, "ucc", "ucc")) {
			// the unit is known to the remote UCC (its command port), no recording service runs for it
			conn.createStatement().executeUpdate("INSERT INTO ucc_config_t7r.histRec VALUES(29322, '127.0.0.1', 29320, 'key39', 8, 15, 'pw', 29323, 'key39', 0)");
			ExperimentSignal s = new ExperimentSignal();
			byte[] plan = remotePlan(29320);
			// defineSignal returns how many bytes it consumed, which must be the whole plan.
			assertEquals(plan.length, s.defineSignal(plan, 0, false, false, 0, "127.0.0.1"), s.mess);
			assertEquals(0, s.getVarParameters(), s.mess);
			int o = dcu.varObject(0);
			// The 48 bytes of variable 0 in the unit's image must equal actVarPar from offset 4.
			assertArrayEquals(Arrays.copyOfRange(dcu.image(), o, o + 48), Arrays.copyOfRange(s.actVarPar, 4, 52));
			assertEquals(0, s.turnOnUnitHistRecording(), s.mess);
			// Switching recording on writes 1 to parameter 1000001 of object 8, and switching it
			// off writes 2.
			assertEquals(1, UserCommand.bytes4int(dcu.parameter(8, 1000001), 4));
			assertEquals(0, s.turnOffUnitHistRecording(), s.mess);
			assertEquals(2, UserCommand.bytes4int(dcu.parameter(8, 1000001), 4));
		} finally {
			dcu.stop();
			stopUcc(ucc, "ucc_config_t7r");
		}
	}

	@Test
	public void remoteCommandForAUnitNotConfiguredHereIsAnsweredWithoutContactingIt() throws Exception {
		try (Connection conn = configWithHistRec()) {
			// Removes unit 29303, so the command concerns a unit this UCC does not know.
			conn.createStatement().executeUpdate("DELETE FROM ucc_config.histRec WHERE cUnitId=29303");
		}
		try (ServerSocket ss = serveOnce(29304)) {
			int err = ProcessCommandRunnable.callRemoteUcc("127.0.0.1", "ucc", "ucc", 29304, 0xF0000008L, 29303,
					"127.0.0.1", "root", "switch control unit mode", 1, "\0", new int[] { 2 }, new byte[16]);
			// Error 2 comes back without any connection to the unit; nothing listens on 29303.
			assertEquals(2, err);
		}
	}

	static void str(ByteArrayOutputStream b, String s) {
		ProcessCommandRunnable.putStr(b, s.getBytes());
	}

	/** A visualconfig.bin as getTranslationResultData writes it: one unit, one function, one variable. */
	static byte[] oneUnitFile() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		str(b, "ok");
		str(b, "2025-03-04");
		// Position of a 32-bit placeholder, patched at the end with the offset after the unit
		// records.
		int afterUnitsAt = b.size();
		ProcessCommandRunnable.put32(b, 0);
		ProcessCommandRunnable.put16(b, 1);
		// Offsets count from the start of the file: b.size() + 4 points just past this 4-byte
		// field.
		ProcessCommandRunnable.put32(b, b.size() + 4);
		ProcessCommandRunnable.put16(b, 29305);
		ProcessCommandRunnable.put32(b, 0xF0000008);
		str(b, "127.0.0.1");
		str(b, "app_dcu1.capp");
		ProcessCommandRunnable.put32(b, 1);
		ProcessCommandRunnable.put32(b, 16);
		str(b, "abcdefghijklmnop");
		ProcessCommandRunnable.put16(b, 29306);
		ProcessCommandRunnable.put16(b, 1038);
		str(b, "127.0.0.1");
		ProcessCommandRunnable.put16(b, 0);
		ProcessCommandRunnable.put32(b, 0);
		ProcessCommandRunnable.put16(b, 0);
		ProcessCommandRunnable.put16(b, 0);
		ProcessCommandRunnable.put32(b, 0);
		str(b, "root");
		str(b, "unit");
		ProcessCommandRunnable.put16(b, 1);
		// Skips this 4-byte field, the following 16-bit count and the next 32-bit offset.
		ProcessCommandRunnable.put32(b, b.size() + 4 + 2 + 4);
		ProcessCommandRunnable.put16(b, 1);
		// Adds 4 for itself, 4+4 for the next two 32-bit values, 2+3 and 2+1 for the strings sum
		// and f, and 2+2+2 for the three 16-bit values after them.
		ProcessCommandRunnable.put32(b, b.size() + 4 + 4 + 4 + 2 + 3 + 2 + 1 + 2 + 2 + 2);
		ProcessCommandRunnable.put32(b, 0);
		ProcessCommandRunnable.put32(b, 10000);
		str(b, "sum");
		str(b, "f");
		ProcessCommandRunnable.put16(b, 1);
		ProcessCommandRunnable.put16(b, 0);
		ProcessCommandRunnable.put16(b, 0);
		ProcessCommandRunnable.put32(b, 0);
		str(b, "real");
		str(b, "v");
		int afterUnits = b.size();
		ProcessCommandRunnable.put16(b, 0);
		ProcessCommandRunnable.put16(b, 0);
		ProcessCommandRunnable.put16(b, 0);
		byte[] f = b.toByteArray();
		// Patches the placeholder at afterUnitsAt, which could only be filled once the unit
		// records were written.
		UserCommand.int4bytes(f, afterUnits + 1, afterUnitsAt);
		return f;
	}

	// the default configuration DB with its histRec table, as a running UCC leaves it
	static Connection configWithHistRec() throws Exception {
		// The command code reads these static fields to reach the database.
		UserCommandCenter.url = URL;
		UserCommandCenter.adminUsername = "ucc";
		UserCommandCenter.adminPassw = "ucc";
		// The caller owns the returned connection and must close it.
		Connection conn = DriverManager.getConnection(URL, "ucc", "ucc");
		conn.createStatement().executeUpdate("CREATE DATABASE IF NOT EXISTS ucc_config");
		conn.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS ucc_config.histRec(cUnitId INT PRIMARY KEY, cUnitIP VARCHAR(64), cUnitTcpPort INT, cUnitKey VARCHAR(64), userId BIGINT, userSecurity INT, userPassword VARCHAR(64), histRecTcpPort INT, histRecKey VARCHAR(64), timeSyncHours INT)");
		return conn;
	}

	static int histRecRows() throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, "ucc", "ucc")) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM ucc_config.histRec");
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void truncatedServerConfigurationIsRefusedAndChangesNothing() throws Exception {
		configWithHistRec().close();
		byte[] f = oneUnitFile();
		int before = histRecRows();
		// Dropping only the last byte must make the whole configuration be refused.
		String mess = ProcessCommandRunnable.setVisualizationServer(Arrays.copyOf(f, f.length - 1), null,
				new File("visualconfig.bin"));
		assertTrue(mess.contains("Nothing was changed"), mess);
		// The histRec row count is unchanged, so nothing was written before the cut was found.
		assertEquals(before, histRecRows());
	}

	@Test
	public void reSetServerWithATranslatedDiagramConfiguresTheRunningService(@TempDir Path dir) throws Exception {
		UserCommandTranslator2 t = new UserCommandTranslator2(1);
		int[] terr = t.translateControlApplication(new File("src/test/resources/unit1.xcos").getAbsolutePath(),
				dir.toString(), false, dir.toString());
		// The translation is written into a 1 MiB buffer and cut to the length that
		// getTranslationResultData returns.
		byte[] r = new byte[1 << 20];
		byte[] file = Arrays.copyOf(r, t.getTranslationResultData(terr, r));
		try (Connection conn = DriverManager.getConnection(URL, "ucc", "ucc")) {
			// ucc_hist_1 is dropped, so the unit's database is created by the configuration call
			// itself.
			conn.createStatement().executeUpdate("DROP DATABASE IF EXISTS ucc_hist_1");
		}
		UserCommandCenter ucc = startUcc("ucc_config_t7", 29310);
		try (Connection conn = DriverManager.getConnection(URL, "ucc", "ucc")) {
			String mess = ProcessCommandRunnable.setVisualizationServer(file, ucc, new File("visualconfig.bin"));
			assertTrue(mess.startsWith("Server configured"), mess);
			ResultSet rs = conn.createStatement().executeQuery("SELECT cUnitIP, cUnitTcpPort, histRecTcpPort FROM ucc_config_t7.histRec WHERE cUnitId=1");
			assertTrue(rs.next());
			assertEquals("127.0.0.2 1033 1040", rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
			rs = conn.createStatement().executeQuery("SELECT name FROM ucc_hist_1.cvarIdTab WHERE id=1");
			assertTrue(rs.next());
			assertEquals("scaled", rs.getString(1));
			// Waits up to 30 s, 150 steps of 200 ms, until recorder slot 0 serves unit 1.
			for (int i = 0; i < 150 && (ucc.histRecRun[0] == null || ucc.histRecRun[0].unitId != 1); i++) Thread.sleep(200);
			assertEquals(1, ucc.histRecRun[0].unitId);
			// the diagram's unit encrypts nothing (cUnitEncryptHis/Tcp/Udp=0): no keys, its plain stream is recorded
			assertEquals(" ", HistoryRecordingTest.value("SELECT CONCAT(cUnitKey, ' ', histRecKey) FROM ucc_config_t7.histRec WHERE cUnitId=1"));
			DcuStandIn dcu = new DcuStandIn();
			dcu.histPort = 1040;
			dcu.vars = new int[] {1};
			dcu.periodMs = 200;
			dcu.startHistory();
			try {
				assertTrue(HistoryRecordingTest.waitFor(30000, () -> HistoryRecordingTest.count("SELECT COUNT(*) FROM ucc_hist_1.cvarValTab_1") > 0));
			} finally {
				dcu.stopAll();
			}
		} finally {
			stopUcc(ucc, "ucc_config_t7", "ucc_hist_1");
		}
	}

	/**
	 * Only one pair is saved, so startUcc calls must not be nested.
	 */
	static String oldConf;
	static int oldPort;

	// a UCC service without a window, on its own configuration DB and command port
	static UserCommandCenter startUcc(String conf, int port) throws Exception {
		oldConf = UserCommandCenter.dcuConfigName;
		oldPort = UserCommandCenter.cmdTcpPort;
		UserCommandCenter.url = URL;
		UserCommandCenter.adminUsername = "ucc";
		UserCommandCenter.adminPassw = "ucc";
		UserCommandCenter.dcuConfigName = conf;
		UserCommandCenter.cmdTcpPort = port;
		try (Connection conn = DriverManager.getConnection(URL, "ucc", "ucc")) {
			// The database is dropped so the service builds a fresh one.
			conn.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + conf);
		}
		UserCommandCenter ucc = new UserCommandCenter();
		Thread th = new Thread(ucc);
		th.setDaemon(true);
		th.start();
		// Waits up to 30 s for the service to finish its start; it returns the service even if
		// that never happens.
		for (int i = 0; i < 150 && (ucc.initFlag || !ucc.servicesAreRunning); i++) Thread.sleep(200);
		return ucc;
	}

	static void stopUcc(UserCommandCenter ucc, String... dbs) throws Exception {
		ucc.stopFlag = true;
		// Gives the service threads 1.5 s to notice the flag before the settings are restored and
		// the databases dropped.
		Thread.sleep(1500);
		UserCommandCenter.dcuConfigName = oldConf;
		UserCommandCenter.cmdTcpPort = oldPort;
		try (Connection conn = DriverManager.getConnection(URL, "ucc", "ucc")) {
			for (String db : dbs) conn.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + db);
		}
	}
}
