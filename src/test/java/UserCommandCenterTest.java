/*
 * Drives the application's main window end to end through Swing. It launches main on a daemon
 * thread, finds the newly shown InitFrame and fills its login fields. It then clicks buttons on
 * the event thread and polls the window, a database connection and the service object's fields
 * until the expected states appear. The four ordered tests share one window, one connection and
 * one configuration database, so each builds on the state the earlier ones leave. Test 1 inserts
 * the histRec row that test 4 breaks. Setup and teardown drop both databases and put back the
 * configuration name.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The window as its user drives it, against the MariaDB at 127.0.0.1 with a
 * configuration DB of its own so that other tests are not disturbed.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class UserCommandCenterTest {

	/**
	 * This configuration database name replaces UserCommandCenter.dcuConfigName for the whole run,
	 * and is dropped before and after.
	 */
	static final String CONF = "ucc_config_t3";
	/**
	 * The unit id of the inserted histRec row, also appended to the history database prefix to
	 * name the database that gets dropped.
	 */
	static final int UNIT = 3901;
	String oldConf;
	Connection db;
	InitFrame f;

	@BeforeAll
	void openWindow() throws Exception {
		db = DriverManager.getConnection(UserCommandCenter.url, "ucc", "ucc");
		db.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + CONF);
		db.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + UserCommandCenter.histRecDbPrefix() + UNIT);
		// Kept so closeWindow can restore the static name for later tests in the same JVM.
		oldConf = UserCommandCenter.dcuConfigName;
		UserCommandCenter.dcuConfigName = CONF;
		// Frames that existed before launch are excluded, so only the window opened by this main
		// call can be picked.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		Thread t = new Thread(() -> UserCommandCenter.main(new String[0]));
		t.setDaemon(true);
		t.start();
		waitFor(() -> {
			for (Frame k : Frame.getFrames()) {
				// A frame counts only once it is visible and has a Start button, so its components
				// exist before the login fields are filled.
				if (!before.contains(k) && k instanceof InitFrame && k.isVisible() && button(k, "Start") != null) {
					f = (InitFrame) k;
				}
			}
			return f != null;
		}, 20000, "window");
		// The login fields are the first and second text fields of the panel holding this label,
		// in component order.
		Container login = panelOf(f, " MySQL Login and Password:");
		((JTextField) field(login, 0)).setText("ucc");
		((JTextField) field(login, 1)).setText("ucc");
	}

	@AfterAll
	void closeWindow() throws Exception {
		if (f != null) {
			// Both the window's and the service's stop flags are set before dispose, so their
			// loops can end after the tests.
			f.stopFlag = true;
			((UserCommandCenter) f.uccRun).stopFlag = true;
			f.dispose();
		}
		UserCommandCenter.dcuConfigName = oldConf;
		db.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + CONF);
		db.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + UserCommandCenter.histRecDbPrefix() + UNIT);
		db.close();
	}

	@Test
	@Order(1)
	void startCreatesTheConfigurationListsTheServicesAndStopStopsThem() throws Exception {
		click("Start");
		// The service list appearing is taken as the sign that Start has finished creating the
		// configuration tables.
		waitFor(() -> f.listModel.toString().contains("DB Sweeping Service:"), 30000, "service list");
		ResultSet rs = db.createStatement().executeQuery("SHOW TABLES FROM " + CONF);
		String tables = "";
		while (rs.next()) tables += rs.getString(1) + " ";
		for (String tab : new String[] {"uccParams", "vispath", "histRec", "alarmWatch", "vio", "viovalue", "archives",
				"archivesEvents", "operatorPanel", "batchServer", "batchServerBatchPhase"}) {
			assertTrue(tables.contains(tab + " "), tab + " in " + tables);
		}
		click("Stop");
		waitFor(() -> button(f, "Start") != null, 30000, "stopped");

		// This registers unit 3901 so that the next Start adds its history recording service row.
		db.createStatement().executeUpdate("INSERT INTO " + CONF + ".histRec VALUES(" + UNIT
				+ ", '127.0.0.1', 29011, '', 1, 15, 'root', 29012, '', 0)");
		click("Start");
		String[] rows = {"Unit no." + UNIT + " history recording service", "DB Sweeping Service:", "Archiving Service:",
				"Actual values:", "Dyn.DNS updater:", "Global monitor updater:", "Advanced Supervision:", "Gamepad con:"};
		waitFor(() -> Arrays.stream(rows).allMatch(r -> f.listModel.toString().contains(r)), 30000,
				"rows " + Arrays.toString(rows));
		UserCommandCenter ucc = (UserCommandCenter) f.uccRun;
		// The threads are captured while the services run, so their liveness can be checked after
		// Stop.
		Thread[] threads = {ucc.histRecThreads[0], ucc.histSweeperThread, ucc.archiveRunnableThread, ucc.histSaveThread,
				ucc.dynDnsThread, ucc.uccGlobMonThread, ucc.assThread};
		click("Stop");
		waitFor(() -> button(f, "Start") != null, 30000, "stopped");
		for (int i = 0; i < threads.length; i++) assertFalse(threads[i].isAlive(), "service " + i + " still running");
		assertEquals("Service stopped", ucc.mess);
	}

	@Test
	@Order(2)
	void dynamicDnsSetStoresTheUrlAndPassesItToTheRunningUpdater() throws Exception {
		click("Start");
		JTextField state = (JTextField) field(panelOf(f, " UCC Service:"), 0);
		waitFor(() -> state.getText().startsWith("Running"), 30000, "service running");
		Container p = panelOf(f, " Dynamic DNS updater URL:");
		String u = "http://127.0.0.1:29013/dyndns";
		((JTextField) field(p, 0)).setText(u);
		// invokeAndWait returns after the Set handler has run, so the database row and the
		// updater's url can be checked at once.
		SwingUtilities.invokeAndWait(() -> button(p, "Set").doClick());
		ResultSet rs = db.createStatement().executeQuery("SELECT path FROM " + CONF + ".vispath WHERE id=100");
		assertTrue(rs.next());
		assertEquals(u, rs.getString(1));
		assertEquals(u, ((UserCommandCenter) f.uccRun).dynDnsRun.url);
		click("Stop");
		waitFor(() -> button(f, "Start") != null, 30000, "stopped");
	}

	@Test
	@Order(3)
	void titleShowsCpuAndMemory() throws Exception {
		// This accepts, for example, "... CPU:12% FREE MEM: 345MB".
		waitFor(() -> f.getTitle().matches(".* CPU:\\d+% FREE MEM: \\d+MB"), 10000, "title " + f.getTitle());
	}

	@Test
	@Order(4)
	void unitRowOfTheLastRunStaysSelectableAfterAFailedStart() throws Exception {
		// The host name uses a reserved domain that never resolves, so Start ends in an ERROR
		// state.
		db.createStatement().executeUpdate("UPDATE " + CONF + ".histRec SET cUnitIP = 'no-such-unit.invalid' WHERE cUnitId = " + UNIT);
		click("Start");
		JTextField state = (JTextField) field(panelOf(f, " UCC Service:"), 0);
		waitFor(() -> state.getText().startsWith("ERROR"), 30000, "failed start");
		// Selecting another row and then row 0 makes the list fire a selection for row 0, which
		// must enable the button.
		SwingUtilities.invokeAndWait(() -> f.dcuList.setSelectedIndex(1));
		SwingUtilities.invokeAndWait(() -> f.dcuList.setSelectedIndex(0));
		assertTrue(button(f, "Disable Recording to DB").isEnabled());
		click("Disable Recording to DB");
	}

	void click(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> button(f, text).doClick());
	}

	/**
	 * Polls the condition from the test thread every 200 ms and fails once ms milliseconds have
	 * passed; a condition that is already true returns without sleeping.
	 */
	static void waitFor(BooleanSupplier c, long ms, String what) throws Exception {
		long t0 = System.currentTimeMillis();
		while (!c.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() - t0 < ms, "timeout waiting for " + what);
			Thread.sleep(200);
		}
	}

	/**
	 * A depth-first search that returns the first button in component order with exactly this
	 * text, or null.
	 */
	static JButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && text.equals(((JButton) k).getText())) return (JButton) k;
			if (k instanceof Container) {
				JButton b = button((Container) k, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/**
	 * Returns the container that directly holds the label, not the label itself, so its sibling
	 * fields can be searched.
	 */
	static Container panelOf(Container c, String label) {
		for (Component k : c.getComponents()) {
			if (k instanceof JLabel && label.equals(((JLabel) k).getText())) return c;
			if (k instanceof Container) {
				Container p = panelOf((Container) k, label);
				if (p != null) return p;
			}
		}
		return null;
	}

	static Component field(Container p, int n) {
		for (Component k : p.getComponents()) {
			// Only direct children are counted. n counts down per text field, so n=1 returns the
			// second one.
			if (k instanceof JTextField && n-- == 0) return k;
		}
		return null;
	}
}
