import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

public class HistoryRecordingTest {
	static final String URL = "jdbc:mysql://127.0.0.1:3306/?scrollTolerantForwardOnly=true";

	/** A unit's history DB with cvarIdTab as the UCC makes it; ids that are not row positions. */
	static void historyDb(String db, int... ids) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "ucc", "ucc"); Statement s = c.createStatement()) {
			s.executeUpdate("DROP DATABASE IF EXISTS " + db);
			s.executeUpdate("CREATE DATABASE " + db);
			s.executeUpdate("CREATE TABLE " + db + ".cvarIdTab(id INT PRIMARY KEY, name VARCHAR(255), note VARCHAR(1024), timespan BIGINT)");
			for (int id : ids) s.executeUpdate("INSERT INTO " + db + ".cvarIdTab VALUES(" + id + ", 'v" + id + "', '', 0)");
		}
	}

	static long count(String qry) {
		try (Connection c = DriverManager.getConnection(URL, "ucc", "ucc"); Statement s = c.createStatement(); ResultSet r = s.executeQuery(qry)) {
			r.next();
			return r.getLong(1);
		} catch (Exception e) {
			return -1;
		}
	}

	static boolean waitFor(long ms, BooleanSupplier b) throws InterruptedException {
		for (long t = System.currentTimeMillis(); System.currentTimeMillis() - t < ms; Thread.sleep(200)) {
			if (b.getAsBoolean()) return true;
		}
		return b.getAsBoolean();
	}

	@Test
	public void unitStreamLandsInHistoryDbAndActualValues() throws Exception {
		String db = "ucc_hist_901";
		historyDb(db, 3, 7, 12);
		UserCommandCenter.alarmBuff = new AlarmBuffer(new int[] {901});
		HistoryRecordingRunnable hrr = new HistoryRecordingRunnable(InetAddress.getByName("127.0.0.1"), UserCommandCenter.keyBytes("histKey9"), 39101, db, 901,
				"ucc", "ucc", URL, false, new byte[1], 1033, 0, "");
		Thread t = new Thread(hrr);
		t.start();
		DcuStandIn dcu = new DcuStandIn();
		dcu.histPort = 39101;
		dcu.histKey = DcuStandIn.key("histKey9");
		dcu.vars = new int[] {3, 7};
		dcu.binVars = new int[] {12};
		dcu.periodMs = 200;
		dcu.eventEvery = 5;
		dcu.eventType = 61;
		dcu.eventPar = 7;
		dcu.startHistory();
		try {
			assertTrue(waitFor(30000, () -> String.valueOf(hrr.mess).contains("Receiving")
					&& count("SELECT COUNT(*) FROM " + db + ".actualValues WHERE id IN (3, 7, 12)") == 3), hrr.mess);
			assertTrue(count("SELECT COUNT(*) FROM " + db + ".cvarValTab_12 WHERE sampleValue IN (0, 1)") > 0);
			assertTrue(count("SELECT COUNT(*) FROM " + db + ".cvarValTab_7") > 0);
			assertTrue(count("SELECT COUNT(*) FROM " + db + ".eventTab WHERE eventType = 61 AND eventParameter = 7") > 0);
			assertTrue(count("SELECT COUNT(*) FROM " + db + ".dcuState") > 0);
			assertTrue(UserCommandCenter.alarmBuff.processAlarm(new AlarmEvent[16], 901, 61, 7, new long[] {0}) > 0);
		} finally {
			dcu.stopAll();
			hrr.stopService();
			t.join(20000);
		}
		assertFalse(t.isAlive());
		assertFalse(hrr.mess.startsWith("ERROR"), hrr.mess);
	}

	@Test
	public void droppedConnectionIsTakenUpAgain() throws Exception {
		String db = "ucc_hist_902";
		historyDb(db, 5);
		HistoryRecordingRunnable hrr = new HistoryRecordingRunnable(InetAddress.getByName("127.0.0.1"), new byte[1], 39102, db, 902,
				"ucc", "ucc", URL, false, new byte[1], 1033, 0, "");
		Thread t = new Thread(hrr);
		t.start();
		DcuStandIn dcu = new DcuStandIn();
		dcu.histPort = 39102;
		dcu.vars = new int[] {5};
		dcu.periodMs = 200;
		dcu.startHistory();
		try {
			assertTrue(waitFor(20000, () -> count("SELECT COUNT(*) FROM " + db + ".cvarValTab_5") > 0));
			dcu.closeHistory();
			long before = dcu.nConnects;
			assertTrue(waitFor(30000, () -> dcu.nConnects > before && String.valueOf(hrr.mess).contains("Receiving")), hrr.mess);
			long n = count("SELECT COUNT(*) FROM " + db + ".cvarValTab_5");
			assertTrue(waitFor(5000, () -> count("SELECT COUNT(*) FROM " + db + ".cvarValTab_5") > n));
		} finally {
			dcu.stopAll();
			hrr.stopService();
			t.join(20000);
		}
	}

	@Test
	public void corruptMessageIsDroppedAndSeriousAlarmAndBinaryChangeAreFlagged() throws Exception {
		ServerSocket[] ss = {new ServerSocket(39103)};
		ss[0].setSoTimeout(1000);
		HistoryListeningRunnable l = new HistoryListeningRunnable(URL, "ucc", "ucc", "ucc_hist_903", new byte[1], 39103, ss);
		l.dcuId = 903;
		l.setSeriousAlarms(new int[] {2}, new int[] {4});
		Thread t = new Thread(l);
		t.start();
		try (Socket s = new Socket("127.0.0.1", 39103)) {
			OutputStream o = s.getOutputStream();
			byte[] rec = new byte[23];
			DcuStandIn.sampleRecord(rec, 0, 4, 2, 0, 1000, 1);
			byte[] bad = DcuStandIn.message(1, 1, rec, new byte[1]);
			bad[20] ^= 1;
			o.write(bad);
			DcuStandIn.sampleRecord(rec, 0, 4, 2, 0, 2000, 0);
			o.write(DcuStandIn.message(1, 1, rec, new byte[1]));
			o.write(DcuStandIn.message(3, 1, DcuStandIn.eventRecord(2000, 62, 4), new byte[1]));
			assertTrue(waitFor(5000, () -> l.seriousEventAlarm));
			assertEquals(0.0, l.actVal[4]);
			assertEquals(2000, l.actSampleTime[4]);
			assertTrue(l.mess.contains("bad messages:1"), l.mess);
			assertEquals(1, l.binVarChangeIdx);
		} finally {
			l.stopFlag = true;
			t.join(3000);
			ss[0].close();
		}
		assertFalse(t.isAlive());
	}

	@Test
	public void uccStartedUnitFeedsActualValuesFileAndArchive() throws Exception {
		String hist = "ucc_hist_904", arch = "ucc_arch_904", oldConf = UserCommandCenter.dcuConfigName;
		int oldCmdPort = UserCommandCenter.cmdTcpPort;
		File dir = Files.createTempDirectory("ucc904").toFile();
		historyDb(hist, 3, 7, 12);
		UserCommandCenter u = new UserCommandCenter();
		UserCommandCenter.dcuConfigName = "ucc_config_t904";
		UserCommandCenter.cmdTcpPort = 39150;
		UserCommandCenter.adminUsername = "ucc";
		UserCommandCenter.adminPassw = "ucc";
		try (Connection c = DriverManager.getConnection(URL, "ucc", "ucc"); Statement s = c.createStatement()) {
			s.executeUpdate("DROP DATABASE IF EXISTS " + arch);
			s.executeUpdate("DROP DATABASE IF EXISTS " + UserCommandCenter.dcuConfigName);
			u.createConfigTables(c);
			s.executeUpdate("INSERT INTO histRec VALUES(904, '127.0.0.1', 39151, '', 0, 0, '', 39104, 'k904key', 0)");
			s.executeUpdate("UPDATE vispath SET path = '" + dir.getPath() + "' WHERE id = 3");
			s.executeUpdate("INSERT INTO archives VALUES(904, 3600, 3600, 10)");
			s.executeUpdate("INSERT INTO archivesEvents VALUES(904, 7, 'v7', 1)");
		}
		Thread t = new Thread(u);
		t.start();
		DcuStandIn dcu = new DcuStandIn();
		dcu.histPort = 39104;
		dcu.histKey = DcuStandIn.key("k904key");
		dcu.vars = new int[] {3, 7};
		dcu.binVars = new int[] {12};
		dcu.periodMs = 200;
		dcu.startHistory();
		File f = new File(dir, "actual_values.txt");
		try {
			// J15: the file holds the streamed values of the unit
			assertTrue(waitFor(30000, () -> f.exists() && read(f).contains("\"DCU904\"") && java.util.regex.Pattern.compile("\\[[01]\\.0,0,[1-9][0-9]+\\]").matcher(read(f)).find()));
			// J6: the archive gets the periodic copy ...
			assertTrue(waitFor(150000, () -> count("SELECT COUNT(*) FROM " + arch + ".cvarValTab_3") > 0));
			long before = count("SELECT COUNT(*) FROM " + arch + ".cvarValTab_3");
			// ... and alarm 1 of variable 7 copies the 200 ms history of the 10 s before it
			dcu.sendHistory(3, DcuStandIn.eventRecord(System.currentTimeMillis(), 61, 7), 1);
			assertTrue(waitFor(20000, () -> count("SELECT COUNT(*) FROM " + arch + ".cvarValTab_3") > before + 30));
		} finally {
			dcu.stopAll();
			u.stopFlag = true;
			t.join(40000);
			UserCommandCenter.dcuConfigName = oldConf;
			UserCommandCenter.cmdTcpPort = oldCmdPort;
			f.delete();
			dir.delete();
		}
	}

	static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			return "";
		}
	}
}
