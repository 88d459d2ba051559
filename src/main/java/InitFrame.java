/*
 * Builds and drives the Swing control window for a UserCommandCenter service object. The
 * constructors create that object and link it back to the frame; start() lays out settings panels,
 * a Start/Stop control and a status list, then stays in a polling loop. Each pass reads CPU load
 * and free memory, rewrites one list row per recording unit and per background service, and logs
 * warnings and alarms when a service thread dies or a condition lasts over three minutes. Buttons
 * write settings to the configuration database and push them to running services. Login values and
 * flag arrays are static fields of the service class, so the frame and the service share them.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class InitFrame  extends JFrame {

/**
 * Set true once a constructor finishes its setup without an exception; stays false if the 4000 ms
 * retry window runs out first.
 */
boolean ready;
/**
 * Thread running uccRun. A new Thread is made on each start, and the polling loop in start()
 * checks it with isAlive() to switch the Start/Stop label.
 */
Thread uccThread;
/**
 * Holds the UserCommandCenter created by the constructor; every access casts it back to that type
 * to reach the service's fields.
 */
Runnable uccRun;	// thread-runnable equivalent

JLabel l1, l2, l3, l4, l6, l7, l_rt;
JLabel l_rts[];
JPanel p1, p2, p4, p5, p_rt, p_rt2, pRec;
/**
 * txt_rt gets one text field per real-time service, sized by nrtservices in start().
 */
JTextField txt1, txt2, txt_rt[];
/**
 * Single-element array holding the service status field; it is passed whole to
 * getDataForHistRecDBUpdate in updateHistoryRecordingDB.
 */
JTextField txt3[];
JPasswordField psw;
JList dcuList;
/**
 * Rows of the status list. The row order that updateHistoryRecordingServices builds is the order
 * the polling loop in start() walks by index.
 */
DefaultListModel<String> listModel;
JScrollPane listScroller;
Container c1;
JButton but, but6, but7, but8, butMonit, butReset, butAlarm, butBinChange;
JLabel lact;
JPanel pact;
JTextField txtact;
JButton butact ;
JLabel ldynd;
JPanel pdynd;
JTextField txtdynd;
JButton butdynd;
JLabel lgm;
JPanel pgm;
JButton butgm, butOnOffgm;
JTextField txtgmurl, txtgmenc, txtgmsid, txtgmpas;
JLabel lass;
JPanel pass;
JButton butass, butOnOffass;
JTextField txtass;

/**
 * Ends the polling loop in start() when true; the constructors set it false. It is separate from
 * the service object's own stopFlag.
 */
boolean stopFlag;
/**
 * True only after the constructor that takes login arguments; makes start() launch the service
 * thread right after the window shows.
 */
boolean startImmediately;
ServerSocket servSctTest;
/**
 * Base window title; start() appends CPU and free memory figures to it on each load reading.
 */
String tit="User Command Center R2025-03-04";
/**
 * Label pairs for the toggle buttons; refreshHistoryRecordingServices and the polling loop pick
 * one of each pair to match the selected unit's current state.
 */
String startRecToDd="Enable Recording to DB", stopRecToDd="Disable Recording to DB";
String startMonitToDd="Enable Monitoring to DB", stopMonitToDd="Disable Monitoring to DB";
String dbCleanUp = "Forced DB Clean Up";
String updateOnLine = "Update On-Line from DCU";
String disableAlarm = "Disable Alarm Email/Print";
String enableAlarm = "Enable Alarm Email/Print";
String startRecBinChange = "Enable Archiving Change", stopRecBinChange = "Disable Archiving Change";


/**
 * Creates the service object, links it to this frame through its iframe field, places the frame
 * and sets the title. Any exception repeats the whole setup after 300 ms until 4000 ms have passed
 * since entry; an interrupted sleep ends the attempts at once. startImmediately stays false, so
 * the user starts the service with the button.
 */
public InitFrame() {

	super();
	// Publishes the title through the service class's static title field before the service object
	// exists.
	UserCommandCenter.title=tit;
	System.out.print("Starting "+tit+"\n");

	// Initialize thread
	if (true) {
		long tstamp=System.currentTimeMillis();
		ready=false;
		// Retry window: with setup failing every time, attempts repeat about every 300 ms, so
		// roughly a dozen run before 4000 ms pass and ready stays false.
		while ((System.currentTimeMillis()-tstamp)<4000) {
			try {
				// Init thread
				uccThread=null;

				// Create runnable
				uccRun = null;
			
				// Create runnable object
				uccRun = new UserCommandCenter();	// thread-runnable equivalent

				// Go back reference
				UserCommandCenter ucc=(UserCommandCenter)uccRun;
				ucc.iframe=this;

				// Get screen dimensions
				Toolkit kit = Toolkit.getDefaultToolkit();
				Dimension scrsiz = kit.getScreenSize();
				int scrW=scrsiz.width;
				int scrH=scrsiz.height;

				// Places the frame's top-left corner at the screen's center, not the frame itself:
				// on a 1920x1080 screen it goes to (960,540).
				setLocation (scrW/2,scrH/2);
				setTitle(tit);

				// Resets this frame's loop flag; the service's own stopFlag is a different field.
				stopFlag=false;
				startImmediately=false;
				ready=true;
				break;
			}
			catch (Exception e) {
				e.printStackTrace();
				ready=false;
				try {
					Thread.sleep(300);
					continue;
				}
				catch (Exception eee) {
					break;
				}
			}
		}
	}
}

/**
 * Same setup as the other constructor, plus it copies the MySQL URL, user name and optional
 * password from the arguments into the service and sets startImmediately, so start() launches the
 * service thread at once. Failures here are retried without printing the stack trace.
 */
public InitFrame(String[] inargs) {

	super();
	System.out.print("Starting "+tit+" with login\n");

	// Initialize thread
	if (true) {
		long tstamp=System.currentTimeMillis();
		ready=false;
		while ((System.currentTimeMillis()-tstamp)<4000) {
			try {
				// Init thread
				uccThread=null;

				// Create runnable
				uccRun = null;
			
				// Create runnable object
				uccRun = new UserCommandCenter();

				// Go back reference
				UserCommandCenter ucc=(UserCommandCenter)uccRun;
				ucc.iframe=this;

				// login from arguments
				// With fewer than two arguments this indexing throws. The loop then retries until
				// the 4000 ms run out, and ready stays false.
				ucc.url=inargs[0];
				ucc.adminUsername=inargs[1];
				// A third argument is taken as the password; with exactly two, the password
				// becomes the empty string.
				if (inargs.length>2) {
					ucc.adminPassw=inargs[2];
				}
				else {
					ucc.adminPassw="";
				}

				// Get screen dimensions
				Toolkit kit = Toolkit.getDefaultToolkit();
				Dimension scrsiz = kit.getScreenSize();
				int scrW=scrsiz.width;
				int scrH=scrsiz.height;

				setLocation (scrW/2,scrH/2);
				setTitle(tit);

				stopFlag=false;
				startImmediately=true;
				ready=true;
				break;
			}
			catch (Exception e) {
				ready=false;
				try {
					Thread.sleep(300);
					continue;
				}
				catch (Exception eee) {
					break;
				}
			}
		}
	}
}



/**
 * Builds the whole window, then runs the status polling loop on the calling thread; the method
 * returns only when the frame's stopFlag turns true or a sleep is interrupted. The button
 * listeners made here call the methods further down this class.
 */
public void start() {

	// Add MySQL config panel

	// Create and set up the panel.
	p1 = new JPanel();
	p1.setLayout(new BoxLayout(p1, BoxLayout.LINE_AXIS));

	l1 = new JLabel(" MySQL URL:");
	l1.setFont(new Font("Dialog",Font.PLAIN,10));

	txt1 = new JTextField(10);
	// url, adminUsername and adminPassw are static in the service class, so these fields show what
	// the constructor with arguments stored there.
	txt1.setText(UserCommandCenter.url);

	p1.add(l1);
	p1.add(Box.createHorizontalGlue());
	p1.add(txt1);


	// Panel for settings for Advanced Supervision Server
	pass = new JPanel();
	pass.setLayout(new BoxLayout(pass, BoxLayout.LINE_AXIS));

	lass = new JLabel(" Advanced Supervision Server:");
	lass.setFont(new Font("Dialog",Font.PLAIN,8));

	butass = new JButton();
	butass.setText("Set");
	butass.setFont(new Font("Dialog",Font.PLAIN,10));
	txtass = new JTextField();
	txtass.setText("");
	butOnOffass = new JButton();
	butOnOffass.setText("On/Off");

	pass.add(lass);
	pass.add(Box.createHorizontalGlue());
	pass.add(txtass);
	pass.add(butass);
	pass.add(butOnOffass);

	// Saves the Advanced Supervision address in row 300 of the vispath table, then passes it to
	// the running service. The write happens only if the UCC parameter table exists in the
	// configuration catalog; a null connection, a missing table or a missing service each print a
	// note instead. An exception before the service call skips it and prints the stack trace.
	ActionListener butasslis = new ActionListener() {
		public void actionPerformed(ActionEvent e) {

			String newurl = txtass.getText();
			// unescaped text is stored via parameter, escaped one goes to the running service
			String rawurl = newurl;
			// Doubles each backslash for the running service only: C:\vis becomes C:\\vis for
			// updateInitFile, while the database row keeps C:\vis.
			newurl=newurl.replace("\\", "\\\\");

			try {
				Connection conn = DriverManager.getConnection(((UserCommandCenter)uccRun).url,
								((UserCommandCenter)uccRun).adminUsername, ((UserCommandCenter)uccRun).adminPassw);
				if (conn != null) {
					DatabaseMetaData dbm = conn.getMetaData();
					// getTables looks for the UCC parameter table in the configuration catalog;
					// its presence gates the write, though the update below targets the vispath
					// table.
					ResultSet resultSet = dbm.getTables(((UserCommandCenter)uccRun).dcuConfigName, null,
										((UserCommandCenter)uccRun).dcuConfigName_uccParams, null);
					if (resultSet.next()) {

						// prepare statement
						Statement stmt = conn.createStatement();
						// Selects the configuration database so the unqualified table name in the
						// UPDATE resolves there.
						stmt.executeUpdate("USE "+((UserCommandCenter)uccRun).dcuConfigName);

						// make update
						String qry="UPDATE "+((UserCommandCenter)uccRun).dcuConfigName_vispath
							  +" SET path=?"
							  +" WHERE "+"id=300";
						// The path is bound as parameter 1, so the row receives the text as typed,
						// backslashes included.
						PreparedStatement pstmt = conn.prepareStatement(qry);
						pstmt.setString(1, rawurl);
						pstmt.executeUpdate();

						conn.close();

						// update running service
						if (((UserCommandCenter)uccRun).assRun != null) {
							((UserCommandCenter)uccRun).assRun.updateInitFile(newurl);
							System.out.println("\nURL for Advanced Supervision set to: "+newurl+"\n");
						}
						else {
							System.out.println("\nAdvanced Supervision service unavailable!\n");
						}
					}
					else {
						System.out.println("\nConfiguration tables unavailable!\n");
					}
				}
				else {
					System.out.println("\nDB connection unavailable!\n");
				}
			}
			catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	};
	butass.addActionListener(butasslis);

	// Toggles the Advanced Supervision service and colors the button by the resulting enableRun
	// state: red when off, the normal background when on. With no service object the click does
	// nothing.
	ActionListener butOnOffasslis = new ActionListener() {
		public void actionPerformed(ActionEvent e) {

			// check if service running
			if (((UserCommandCenter)uccRun).assRun != null) {

				// invoke on-offs button
				((UserCommandCenter)uccRun).assRun.switchOnOffService();

				// check status
				if (((UserCommandCenter)uccRun).assRun.enableRun) {
					System.out.println("\nAdvanced Supervision started by ON/OFF button.\n");
					// The normal color is copied from butgm, a button this class does not recolor.
					butOnOffass.setBackground(butgm.getBackground());
				}
				else {
					System.out.println("\nAdvanced Supervision stopped by ON/OFF button.\n");
					butOnOffass.setBackground(Color.RED);
				}
			}
		}
	};
	butOnOffass.addActionListener(butOnOffasslis);




	// Panel for url for for Dyn.DNS updater
	pdynd = new JPanel();
	pdynd.setLayout(new BoxLayout(pdynd, BoxLayout.LINE_AXIS));

	ldynd = new JLabel(" Dynamic DNS updater URL:");
	ldynd.setFont(new Font("Dialog",Font.PLAIN,10));
	butdynd = new JButton();
	butdynd.setText("Set");
	butdynd.setFont(new Font("Dialog",Font.PLAIN,10));
	txtdynd = new JTextField();
	txtdynd.setText("");

	// Same flow as the Advanced Supervision Set button, but for row 100 of the vispath table and
	// the dynamic DNS service's updateURL.
	ActionListener butdyndlis = new ActionListener() {
		public void actionPerformed(ActionEvent e) {

			String newurl = txtdynd.getText();
			// unescaped text is stored via parameter, escaped one goes to the running service
			String rawurl = newurl;
			newurl=newurl.replace("\\", "\\\\");

			try {
				Connection conn = DriverManager.getConnection(((UserCommandCenter)uccRun).url,
								((UserCommandCenter)uccRun).adminUsername, ((UserCommandCenter)uccRun).adminPassw);
				if (conn != null) {
					DatabaseMetaData dbm = conn.getMetaData();
					ResultSet resultSet = dbm.getTables(((UserCommandCenter)uccRun).dcuConfigName, null,
										((UserCommandCenter)uccRun).dcuConfigName_uccParams, null);
					if (resultSet.next()) {

						// prepare statement
						Statement stmt = conn.createStatement();
						stmt.executeUpdate("USE "+((UserCommandCenter)uccRun).dcuConfigName);

						// make update
						String qry="UPDATE "+((UserCommandCenter)uccRun).dcuConfigName_vispath
							  +" SET path=?"
							  +" WHERE "+"id=100";
						PreparedStatement pstmt = conn.prepareStatement(qry);
						pstmt.setString(1, rawurl);
						pstmt.executeUpdate();

						conn.close();

						// update running service
						if (((UserCommandCenter)uccRun).dynDnsRun != null) {
							((UserCommandCenter)uccRun).dynDnsRun.updateURL(newurl);
							System.out.println("\nURL for Dynamic DNS updater set to: "+newurl+"\n");
						}
						else {
							System.out.println("\nDynamic DNS Updater service unavailable!\n");
						}
					}
					else {
						System.out.println("\nConfiguration tables unavailable!\n");
					}
				}
				else {
					System.out.println("\nDB connection unavailable!\n");
				}
			}
			catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	};
	butdynd.addActionListener(butdyndlis);

	pdynd.add(ldynd);
	pdynd.add(Box.createHorizontalGlue());
	pdynd.add(txtdynd);
	pdynd.add(butdynd);



	// Panel for settings for Global monitoring system
	pgm = new JPanel();
	pgm.setLayout(new BoxLayout(pgm, BoxLayout.LINE_AXIS));

	lgm = new JLabel(" G.Monitor: url | e.key | sys.ID | passw.:");
	lgm.setFont(new Font("Dialog",Font.PLAIN,8));
	butgm = new JButton();
	butgm.setText("Set");
	butgm.setFont(new Font("Dialog",Font.PLAIN,10));
	txtgmurl = new JTextField();
	txtgmurl.setText("");
	txtgmenc = new JTextField();
	txtgmenc.setText("");
	txtgmsid = new JTextField();
	txtgmsid.setText("");
	txtgmpas = new JTextField();
	txtgmpas.setText("");
	butOnOffgm = new JButton();
	butOnOffgm.setText("On/Off");

	// Writes rows 200 to 203, one per text field in the order URL, key, system ID, password, then
	// hands all four to the running global monitor. Only the URL has its backslashes doubled; the
	// other three reach the service as typed. The rows are updated one at a time, so an error
	// partway leaves the earlier rows written.
	ActionListener butgmlis = new ActionListener() {
		public void actionPerformed(ActionEvent e) {

			String newurl = txtgmurl.getText();
			String newekey = txtgmenc.getText();
			String newsid = txtgmsid.getText();
			String newpas = txtgmpas.getText();
			// unescaped text is stored via parameter, escaped one goes to the running service
			String rawurl = newurl;
			newurl=newurl.replace("\\", "\\\\");

			try {
				Connection conn = DriverManager.getConnection(((UserCommandCenter)uccRun).url,
								((UserCommandCenter)uccRun).adminUsername, ((UserCommandCenter)uccRun).adminPassw);
				if (conn != null) {
					DatabaseMetaData dbm = conn.getMetaData();
					ResultSet resultSet = dbm.getTables(((UserCommandCenter)uccRun).dcuConfigName, null,
										((UserCommandCenter)uccRun).dcuConfigName_uccParams, null);
					if (resultSet.next()) {

						// prepare statement
						Statement stmt = conn.createStatement();
						stmt.executeUpdate("USE "+((UserCommandCenter)uccRun).dcuConfigName);

						// make update
						String qry="UPDATE "+((UserCommandCenter)uccRun).dcuConfigName_vispath
							  +" SET path=?"
							  +" WHERE "+"id=200";
						PreparedStatement pstmt = conn.prepareStatement(qry);
						pstmt.setString(1, rawurl);
						pstmt.executeUpdate();
						qry="UPDATE "+((UserCommandCenter)uccRun).dcuConfigName_vispath
							  +" SET path=?"
							  +" WHERE "+"id=201";
						pstmt = conn.prepareStatement(qry);
						pstmt.setString(1, newekey);
						pstmt.executeUpdate();
						qry="UPDATE "+((UserCommandCenter)uccRun).dcuConfigName_vispath
							  +" SET path=?"
							  +" WHERE "+"id=202";
						pstmt = conn.prepareStatement(qry);
						pstmt.setString(1, newsid);
						pstmt.executeUpdate();
						qry="UPDATE "+((UserCommandCenter)uccRun).dcuConfigName_vispath
							  +" SET path=?"
							  +" WHERE "+"id=203";
						pstmt = conn.prepareStatement(qry);
						pstmt.setString(1, newpas);
						pstmt.executeUpdate();

						conn.close();

						// update running service
						if (((UserCommandCenter)uccRun).uccGlobMonRun != null) {
							((UserCommandCenter)uccRun).uccGlobMonRun.updateParams(newurl, newekey, newsid, newpas);
							System.out.println("\nURL for Global monitoring system set to: "+newurl+"\n");
						}
						else {
							System.out.println("\nGlobal monitoring system service unavailable!\n");
						}
					}
					else {
						System.out.println("\nGlobal monitoring system  - Configuration tables unavailable!\n");
					}
				}
				else {
					System.out.println("\nGlobal monitoring system  - DB connection unavailable!\n");
				}
			}
			catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	};
	butgm.addActionListener(butgmlis);

	// Same toggle as the Advanced Supervision one, judged by the monitor's running field after
	// switchOnOffService.
	ActionListener butOnOffgmlis = new ActionListener() {
		public void actionPerformed(ActionEvent e) {

			// check if service running
			if (((UserCommandCenter)uccRun).uccGlobMonRun != null) {

				// invoke on-offs button
				((UserCommandCenter)uccRun).uccGlobMonRun.switchOnOffService();

				// check status
				if (((UserCommandCenter)uccRun).uccGlobMonRun.running) {
					System.out.println("\nGlobal monitoring system started by ON/OFF button.\n");
					butOnOffgm.setBackground(butgm.getBackground());
				}
				else {
					System.out.println("\nGlobal monitoring system stopped by ON/OFF button.\n");
					butOnOffgm.setBackground(Color.RED);
				}
			}
		}
	};
	butOnOffgm.addActionListener(butOnOffgmlis);

	pgm.add(lgm);
	pgm.add(Box.createHorizontalGlue());
	pgm.add(txtgmurl);
	pgm.add(txtgmenc);
	pgm.add(txtgmsid);
	pgm.add(txtgmpas);
	pgm.add(butgm);
	pgm.add(butOnOffgm);



	// panel for path to save actual parameter files
	pact = new JPanel();
	pact.setLayout(new BoxLayout(pact, BoxLayout.LINE_AXIS));

	lact = new JLabel(" Path to actual_values.txt:");
	lact.setFont(new Font("Dialog",Font.PLAIN,10));
	butact = new JButton();
	butact.setText("Set Path");
	butact.setFont(new Font("Dialog",Font.PLAIN,10));
	txtact = new JTextField();
	txtact.setText("...");

	// Stores the path for actual_values.txt in row 3 of the vispath table, which
	// readUccConfigParams later loads back into txtact, then passes the backslash-doubled form to
	// the actual-values service through updateSavePath.
	ActionListener butactlis = new ActionListener() {
		public void actionPerformed(ActionEvent e) {

			String newpth = txtact.getText();
			// unescaped text is stored via parameter, escaped one goes to the running service
			String rawpth = newpth;

			newpth=newpth.replace("\\", "\\\\");

			try {
				Connection conn = DriverManager.getConnection(((UserCommandCenter)uccRun).url,
								((UserCommandCenter)uccRun).adminUsername, ((UserCommandCenter)uccRun).adminPassw);
				if (conn != null) {
					DatabaseMetaData dbm = conn.getMetaData();
					ResultSet resultSet = dbm.getTables(((UserCommandCenter)uccRun).dcuConfigName, null,
										((UserCommandCenter)uccRun).dcuConfigName_uccParams, null);
					if (resultSet.next()) {

						// prepare statement
						Statement stmt = conn.createStatement();
						stmt.executeUpdate("USE "+((UserCommandCenter)uccRun).dcuConfigName);

						// make update
						String qry="UPDATE "+((UserCommandCenter)uccRun).dcuConfigName_vispath
							  +" SET path=?"
							  +" WHERE "+"id=3";
						PreparedStatement pstmt = conn.prepareStatement(qry);
						pstmt.setString(1, rawpth);
						pstmt.executeUpdate();

						conn.close();

						// update running service
						if (((UserCommandCenter)uccRun).histSaveRun != null) {
							((UserCommandCenter)uccRun).histSaveRun.updateSavePath(newpth);
							System.out.println("\nPath to actual values set to: "+newpth+"\n");
						}
						else {
							System.out.println("\nSave actual values service unavailable!\n");
						}
					}
					else {
						System.out.println("\nConfiguration tables unavailable!\n");
					}
				}
				else {
					System.out.println("\nDB connection unavailable!\n");
				}
			}
			catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	};
	butact.addActionListener(butactlis);

	pact.add(lact);
	pact.add(Box.createHorizontalGlue());
	pact.add(txtact);
	pact.add(butact);


	// Add MySQL login panel

	// Create and set up the panel.
	p2 = new JPanel();
	p2.setLayout(new BoxLayout(p2, BoxLayout.LINE_AXIS));

	l2 = new JLabel(" MySQL Login and Password:");
	l2.setFont(new Font("Dialog",Font.PLAIN,10));

	txt2 = new JTextField();
	txt2.setText(UserCommandCenter.adminUsername);

	// Starts from the static password the service holds; the Start button copies the typed value
	// back.
	psw = new JPasswordField();
	psw.setText(UserCommandCenter.adminPassw);

	p2.add(l2);
	p2.add(Box.createHorizontalGlue());
	p2.add(txt2);
	p2.add(psw);

	// Add Start/Stop and reset server panel

	p4 = new JPanel();
	p4.setLayout(new BoxLayout(p4, BoxLayout.LINE_AXIS));

	l4 = new JLabel(" UCC Service:");
	l4.setFont(new Font("Dialog",Font.PLAIN,10));

	but = new JButton();
	but.setText("Start");
	but.setFont(new Font("Dialog",Font.PLAIN,10));

	txt3 = new JTextField[1];
	txt3[0] = new JTextField();
	// Shows the service's status text; the polling loop rewrites this field every pass.
	txt3[0].setText(((UserCommandCenter)uccRun).mess);


	// The service's stopFlag decides the action. When set, the login fields are copied into the
	// service, the parameter table is read and a new thread runs the same service object. When
	// clear, the flag is set to ask the service to stop; the label flips to Start here only if the
	// thread is already gone, otherwise the polling loop flips it once isAlive() turns false.
	ActionListener butlis = new ActionListener() {
		public void actionPerformed(ActionEvent e) {

			if (((UserCommandCenter)uccRun).stopFlag) {
				((UserCommandCenter)uccRun).url=txt1.getText();
				((UserCommandCenter)uccRun).adminUsername=txt2.getText();
				((UserCommandCenter)uccRun).adminPassw=new String(psw.getPassword());

				// Runs before the thread starts, so the flag arrays and limits from the parameter
				// table are in place when the service begins.
				readUccConfigParams();

				uccThread=new Thread(uccRun);
				uccThread.start();
				// isAlive() right after start() is the only check that the thread launched.
				if (uccThread.isAlive()) {
					but.setText("Stop");
				}
				else {
					txt3[0].setText(" Task killed - service did not started ");
				}
			}
			else {
				((UserCommandCenter)uccRun).stopFlag=true;
				if (uccThread.isAlive()==false) {
					but.setText("Start");
				};
			}
		}
	};
	but.addActionListener(butlis);

	butReset = new JButton();
	butReset.setText("RE-SET SERVER");
	butReset.setFont(new Font("Dialog",Font.PLAIN,10));
	// Acts only while the service's stopFlag is clear. The chosen file is read whole into one
	// buffer and handed, with the service and the file, to
	// ProcessCommandRunnable.setVisualizationServer, whose returned text is shown in a dialog. Any
	// exception shows a read-error dialog instead.
	ActionListener butResetAct = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (((UserCommandCenter)uccRun).stopFlag == false) {
				JFileChooser chooser = new JFileChooser();

				// For visualization hard/soft configuration binary files only visualconfig.bin for DCUs
				FileNameExtensionFilter filter = new FileNameExtensionFilter(
				        "DCU Visualization Server Configuration File visualconfig.bin", "bin");
				chooser.setFileFilter(filter);
				int returnVal = chooser.showOpenDialog(InitFrame.this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					try {
						// The button is disabled and relabeled while the file is processed; the
						// success path restores both.
						butReset.setText("Reseting...");
						butReset.validate();
						butReset.setEnabled(false);
						Thread.sleep(300);

						// Read config file
						File configFile = chooser.getSelectedFile();
						FileInputStream fis=new FileInputStream(configFile);
						// Buffer length comes from File.length() cast to int, and a single read
						// call fills it.
						byte[] buff=new byte[(int)configFile.length()];
						fis.read(buff);
						fis.close();
						String ucMess=ProcessCommandRunnable.setVisualizationServer
								(buff, ((UserCommandCenter)uccRun), configFile);

						butReset.setEnabled(true);
						butReset.setText("RE-SET SERVER");
						butReset.validate();

						// Show dialog
						JOptionPane.showMessageDialog(null, ucMess);
					}
					catch (Exception eee) {
						System.out.println("Error reading server configuration file!");
						JOptionPane.showMessageDialog(null,"Error reading server configuration file!");
					}
				}
			}
		}
	};
	butReset.addActionListener(butResetAct);

	p4.add(l4);
	p4.add(Box.createHorizontalGlue());
	p4.add(txt3[0]);
	p4.add(but);
	p4.add(butReset);

	// History DB panel
	p5 = new JPanel();
	p5.setLayout(new BoxLayout(p5, BoxLayout.LINE_AXIS));

	but6 = new JButton();
	but6.setText(stopRecToDd);
	but6.setEnabled(false);
	but6.setFont(new Font("Dialog",Font.PLAIN,10));

	but7 = new JButton();
	but7.setText(updateOnLine);
	but7.setEnabled(false);
	but7.setFont(new Font("Dialog",Font.PLAIN,10));

	but8 = new JButton();
	but8.setText(dbCleanUp);
	but8.setEnabled(false);
	but8.setFont(new Font("Dialog",Font.PLAIN,10));

	butMonit = new JButton();
	butMonit.setText(startMonitToDd);
	butMonit.setEnabled(false);
	butMonit.setFont(new Font("Dialog",Font.PLAIN,10));

	butAlarm = new JButton();
	butAlarm.setText(disableAlarm);
	butAlarm.setEnabled(false);
	butAlarm.setFont(new Font("Dialog",Font.PLAIN,10));

	butBinChange = new JButton();
	butBinChange.setText(stopRecBinChange);
	butBinChange.setEnabled(false);
	butBinChange.setFont(new Font("Dialog",Font.PLAIN,10));

	// The history buttons start disabled; updateHistoryRecordingServices enables them once units
	// exist, and each listener calls one method below for the selected list row.
	ActionListener but6lis = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			ssHistoryRecordingService();
		}
	};
	but6.addActionListener(but6lis);

	ActionListener but7lis = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// false means the variable list is requested from the unit itself rather than read
			// from a file.
			updateHistoryRecordingDB(false);
		}
	};
	but7.addActionListener(but7lis);

	ActionListener but8lis = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			dbCleanUp();
		}
	};
	but8.addActionListener(but8lis);

	ActionListener butMonitLis = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			ssMonitorRecording();
		}
	};
	butMonit.addActionListener(butMonitLis);

	ActionListener butAlarmLis = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			ssAlarmEmail();
		}
	};
	butAlarm.addActionListener(butAlarmLis);

	ActionListener butBinChangeLis = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			ssArchivingBinChange();
		}
	};
	butBinChange.addActionListener(butBinChangeLis);


	p5.add(but8);
	p5.add(but6);
	p5.add(butMonit);
	p5.add(butAlarm);
	p5.add(butBinChange);



	// List of historyRecording tasks

	//Create a list model and a JList.
        listModel = new DefaultListModel<String>();
        // Placeholder row so the list is not empty before the first rebuild replaces every row.
        listModel.addElement("-");
        dcuList = new JList<String>(listModel);

        //Set JList's selection mode to only one.
        dcuList.setSelectionMode
			(ListSelectionModel.SINGLE_SELECTION);

        //Vertical layout, row count follows the available space.
        dcuList.setLayoutOrientation(JList.VERTICAL);
        // -1 lets the number of visible rows follow the scroll pane's size.
        dcuList.setVisibleRowCount(-1);

        //Create a scroller for the list and set the preferred size.
        listScroller = new JScrollPane(dcuList);
        listScroller.setPreferredSize(new Dimension(800,500));

	// End of list of historyRecording tasks

	dcuList.setEnabled(false);

	// Every selection change, including the one updateHistoryRecordingServices makes with
	// setSelectedIndex(0), relabels the per-unit buttons.
	ListSelectionListener dcuListLis = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
			refreshHistoryRecordingServices();
		}
	};
	dcuList.addListSelectionListener(dcuListLis);





	// End of adding MySQL panels


	c1 = getContentPane();
	// Vertical stack in add order: global monitor, Advanced Supervision, DNS, actual-values path,
	// MySQL URL, login, service row, history buttons and status list, with the real-time row last
	// when present.
	c1.setLayout(new BoxLayout(c1,BoxLayout.PAGE_AXIS));

	c1.add(pgm);
	c1.add(pass);
	c1.add(pdynd);
	c1.add(pact);
	c1.add(p1);
	c1.add(p2);
	c1.add(Box.createRigidArea(new Dimension(0, 15)));
	c1.add(p4);
	c1.add(Box.createRigidArea(new Dimension(0, 15)));
	c1.add(p5);
	c1.add(listScroller);

	// One label and text field per real-time service; labels come from each service's tasklabel,
	// so rtProcRun needs at least nrt entries.
	int nrt=((UserCommandCenter)uccRun).nrtservices;
	if (nrt>0) {
		p_rt = new JPanel();
		p_rt.setLayout(new BoxLayout(p_rt,BoxLayout.LINE_AXIS));

		l_rt = new JLabel(" Real-time services:");
		p_rt2 = new JPanel();
		p_rt2.setLayout(new BoxLayout(p_rt2,BoxLayout.LINE_AXIS));
		txt_rt = new JTextField[nrt];
		l_rts = new JLabel[nrt];
		for (int i=0;i<nrt;i++) {
			String lab=((UserCommandCenter)uccRun).rtProcRun[i].tasklabel;
			l_rts[i]=new JLabel(lab);
			txt_rt[i]=new JTextField();
			txt_rt[i].setText("Real time service "+String.valueOf(i)+" - ");
			p_rt2.add(l_rts[i]);
			p_rt2.add(txt_rt[i]);
		}
		p_rt.add(l_rt);
		p_rt.add(p_rt2);

		c1.add(Box.createRigidArea(new Dimension(0, 15)));
		c1.add(p_rt);
	}

	setSize(800,500);
	setVisible(true);

	setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

	// Start automatically
	boolean uccstarted=false;
	// Automatic start for the constructor with login arguments: the same steps as the Start
	// button, then a wait while initFlag stays true, polling every 500 ms, then the frame is
	// minimized. An interrupt during the wait returns from start() before the polling loop.
	if (startImmediately) {
		readUccConfigParams();

		uccThread=new Thread(uccRun);
		uccThread.start();
		uccstarted=true;
		if (uccThread.isAlive()) {
			but.setText("Stop");
		}
		else {
			txt3[0].setText(" Task killed - service did not started ");
		}

		// Wait for init
		try {
			while (((UserCommandCenter)uccRun).initFlag) {
				Thread.sleep(500);
			}
		}
		catch (Exception e) {
			return;
		}
		this.setState(JFrame.ICONIFIED);
	}

	int i;

	// Operation system parameters (CPU load, memory)
	MBeanServer mbs = null;
	ObjectName name = null;
	AttributeList list = null;
	AttributeList list2 = null;
	AttributeList list3 = null;
	try {
		// The platform MBean server exposes the operating system bean; if the lookup fails, mbs
		// stays null and each loop pass fails and waits 2 s in the outer catch.
		mbs = ManagementFactory.getPlatformMBeanServer();
		name = ObjectName.getInstance("java.lang:type=OperatingSystem");
	}
	catch (Exception e) {
	}

	// CPU and memory monitoring and logging
	long timeCpuOver50pct=-1;
	// Times when CPU load first went above 50% or free memory below 512 MB, -1 while in range; the
	// booleans keep each warning from repeating until the condition ends.
	long timeMemBelow512MB=-1;
	boolean warningCpuOver50pct=false;
	boolean warningMemBelow512MB=false;

	// True once the status list has been built for the current settings; clearing it makes the
	// next pass rebuild the list.
	boolean hisServBoxSet=false;
	// Names the step in progress so the error printout shows where a pass failed.
	String dispstat="";
	int loopStarted=0;
	// Each pass runs inside one try: any exception prints the step name and stack trace, sleeps 2
	// s and starts a new pass, while an interrupted sleep leaves start().
	while (stopFlag==false) {
		try {

			// Operation system parameters (CPU load, memory)
			list = mbs.getAttributes(name, new String[]{ "SystemCpuLoad" });
			// SystemCpuLoad is the whole system's load between 0 and 1, or negative when unknown;
			// FreePhysicalMemorySize is in bytes.
			list2 = mbs.getAttributes(name, new String[]{ "FreePhysicalMemorySize" });

			if (list.isEmpty()==false) {
				Attribute att = (Attribute)list.get(0);
				Double cpuLoad = (Double)att.getValue();
				Long mem=0L;
				if (list2.isEmpty()==false) {
					att = (Attribute)list2.get(0);
					mem = (Long)att.getValue();
					// Dividing by 1,024,000 gives a rough megabyte count: 8,192,000,000 bytes
					// becomes 8000.
					mem = mem / 1024000L;
				}
				// cpuLoad*1000/10 is the load in percent, truncated: 0.437 becomes 43.
				if (cpuLoad!=-1) {
					//inspect cpuLoad
					int cpuload=(int)(cpuLoad*1000.0/10);
					// Set cpu load value
					UserCommandCenter.updateCpuAndMemory(cpuload, mem);
					UserCommandCenter.title=tit+" CPU:" + UserCommandCenter.getMaxCpuLoad()+"%"+" FREE MEM: " + mem + "MB";
					this.setTitle(UserCommandCenter.title);

					// CPU and memory monitoring and logging
					if (cpuload>50) {
						// CPU
						if (timeCpuOver50pct<0) {
							// The first pass above 50% only records the time. A warning is logged
							// once the load has stayed above 50% for more than 180000 ms (3
							// minutes), and a note when it drops back; any pass at or below 50%
							// resets the timer.
							timeCpuOver50pct=System.currentTimeMillis();
						}
						else {
							long t=System.currentTimeMillis()-timeCpuOver50pct;
							if (t>180000 && !warningCpuOver50pct) {
								UserCommandCenter.updateLog("111_WARNING: Server CPU overload (CPU load >50% for 3min), load "+cpuload+"%.");
								warningCpuOver50pct=true;
							}
						}
					}
					else {
						if (warningCpuOver50pct) {
							UserCommandCenter.updateLog("111_NOTE: Server CPU overload (CPU load >50%) finished, CPU back in normal.");
						}
						timeCpuOver50pct=-1;
						warningCpuOver50pct=false;
					}
					// Same two-stage scheme for free memory below 512 units of 1,024,000 bytes.
					if (mem<512) {
						// MEM
						if (timeMemBelow512MB<0) {
							timeMemBelow512MB=System.currentTimeMillis();
						}
						else {
							long t=System.currentTimeMillis()-timeMemBelow512MB;
							if (t>180000 && !warningMemBelow512MB) {
								UserCommandCenter.updateLog("112_WARNING: Server memory overload (free memory less than 512MB for 3min), "
												+mem+"MB free.");
								warningMemBelow512MB=true;
							}
						}
					}
					else {
						if (warningMemBelow512MB) {
							UserCommandCenter.updateLog("112_NOTE: Server memory overload (free memory less than 512MB) finished.");
						}
						timeMemBelow512MB=-1;
						warningMemBelow512MB=false;
					}
				}
			}

			// check main loop
			if (((UserCommandCenter)uccRun).stopFlag==false) {

				// check history recording services
				if (loopStarted==0) {
					// delay at UCC start
					try {
						// Only the first pass that finds the service's stopFlag clear waits 3 s
						// before touching the list.
						Thread.sleep(3000);
					}
					catch (Exception e1) {
					}
				}
				loopStarted=1;

				dispstat="check history services init";
				// Rows are refreshed only while the service's stopFlag is clear. With a built list
				// and no pending settings change the rows are rewritten in place; otherwise the
				// else branch rebuilds the list and clears settingsUpdated. Rows are addressed by
				// the running index i, which has to follow the order
				// updateHistoryRecordingServices used when adding them.
				if (hisServBoxSet==true && ((UserCommandCenter)uccRun).settingsUpdated==false) {
					// In-place refresh also stamps the global monitor's lastInitFrameCall with the
					// current time.
					dispstat="read actual state";

					// save no-settings refresh time
					if (((UserCommandCenter)uccRun).uccGlobMonRun!=null) {
						((UserCommandCenter)uccRun).uccGlobMonRun.lastInitFrameCall=System.currentTimeMillis();
					}

					i=0;
					if (((UserCommandCenter)uccRun).serverSet) {
						if (((UserCommandCenter)uccRun).permHistServ!=null
								&& ((UserCommandCenter)uccRun).permHistServ.length>0) {

							// recording to HIS DB units
							for (i=0;i<((UserCommandCenter)uccRun).permHistServ.length;i++) {

								// One row per unit at index i. A list shorter than the unit count
								// clears hisServBoxSet, so the next pass rebuilds it.
								int nl=listModel.getSize();
								if (i<nl) {

									int histinx=((UserCommandCenter)uccRun).permHistServ[i];
									boolean histservOn=false;
									String stMess;
									if (((UserCommandCenter)uccRun).histRecRun[histinx]!=null) {
										if (((UserCommandCenter)uccRun).histRecThreads[histinx]!=null) {
											// A unit counts as running only if its recording
											// thread exists and is alive.
											histservOn=((UserCommandCenter)uccRun).histRecThreads[histinx].isAlive();
										}
										int ui=((UserCommandCenter)uccRun).histRecRun[histinx].unitId;
										if (histservOn){
											stMess="DCU "+ui+": "
												+((UserCommandCenter)uccRun).histRecRun[histinx].mess;
											// Running units also have their status text scanned
											// for receive stalls and overloads.
											checkHistoryRecordingReceiving
												(ui, stMess, ((UserCommandCenter)uccRun).histRecRun[histinx]);
											((UserCommandCenter)uccRun).histRecRun[histinx].lastKill=-1;
											((UserCommandCenter)uccRun).histRecRun[histinx].longKillLogged=false;
										}
										else {
											stMess="DCU "+ui+": "
													+"Recording service is KILLED!";

											// Log kill
											if (((UserCommandCenter)uccRun).servicesAreRunning) {
												if (((UserCommandCenter)uccRun).histRecRun[histinx].lastKill<0) {
												((UserCommandCenter)uccRun).histRecRun[histinx].lastKill=System.currentTimeMillis();
													UserCommandCenter.updateLog("30_WARNING: DCU "+ui+" Recording service killed.");
												}
												else if (((UserCommandCenter)uccRun).histRecRun[histinx].longKillLogged==false) {
													long t=System.currentTimeMillis()-((UserCommandCenter)uccRun).histRecRun[histinx].lastKill;
													if (t>180000) {
														UserCommandCenter.updateLog("30_ALARM: DCU "+ui+" Recording service killed for more than 3min.");
														((UserCommandCenter)uccRun).histRecRun[histinx].longKillLogged=true;
													}
												}
											}
										}
									}
									else {
										// A slot without a runnable gets a generic killed row and
										// no kill logging.
										stMess="DCU ???: Error - History recording service killed!";
									}
									listModel.setElementAt(stMess,i);
								}
								else {
									hisServBoxSet=false;
								}
							}
						}
					}
					else {
						// Programming-server mode: rows mirror the first operator panel's messages
						// one to one.
						if (((UserCommandCenter)uccRun).serverSet==false
								&& ((UserCommandCenter)uccRun).opRunnable!=null
								&& ((UserCommandCenter)uccRun).opRunnable[0]!=null) {
							for (i=0;i<((UserCommandCenter)uccRun).opRunnable[0].mess.length;i++) {
								String stMess=((UserCommandCenter)uccRun).opRunnable[0].mess[i];
								listModel.setElementAt(stMess,i);
							}
						}

					}

					// other active services
					int nrts=((UserCommandCenter)uccRun).nrtservices;
					if (nrts>0) {
						i++;
						for (int j=0;j<nrts;j++) {
							if (i<listModel.size()) {
								String st=((UserCommandCenter)uccRun).rtProcRun[j].tasklabel+": "+((UserCommandCenter)uccRun).rtProcRun[j].mess;
								listModel.setElementAt(st,i);

								if (((UserCommandCenter)uccRun).servicesAreRunning) {

									// Log kill
									String type="Alarm watch guard";
									// tasktype 2 is logged as time synchronization, any other type
									// as server virtual RTUDP IO.
									if (((UserCommandCenter)uccRun).rtProcRun[j].tasktype==2) {
										type="Time synchronization";
									}
									else {
										type="Server virtual RTUDP IO";
									}
									if (((UserCommandCenter)uccRun).rtProcThreads[j].isAlive()) {
										((UserCommandCenter)uccRun).rtProcRun[j].lastKill=-1;
										((UserCommandCenter)uccRun).rtProcRun[j].longKillLogged=false;
									}
									else {
										if (((UserCommandCenter)uccRun).rtProcRun[j].lastKill<0) {
											((UserCommandCenter)uccRun).rtProcRun[j].lastKill=System.currentTimeMillis();
											UserCommandCenter.updateLog("101_WARNING: "+type+" real-time service killed.");
										}
										else if (((UserCommandCenter)uccRun).rtProcRun[j].longKillLogged==false) {
											long t=System.currentTimeMillis()-((UserCommandCenter)uccRun).rtProcRun[j].lastKill;
											if (t>180000) {
												UserCommandCenter.updateLog("101_ALARM: "+type+" real-time service killed for more than 3min.");
												((UserCommandCenter)uccRun).rtProcRun[j].longKillLogged=true;
											}
										}
									}
								}
							}
							else {
								hisServBoxSet=false;
							}
							i++;
						}
					}
					// Steps over the UCC SERVICES header row.
					i++;

					if (((UserCommandCenter)uccRun).histSweepRun!=null
							&& ((UserCommandCenter)uccRun).histSweeperThread!=null) {
						String st="DB Sweeping Service:"+((UserCommandCenter)uccRun).histSweepRun.mess;
						if (i<listModel.size()) {
							listModel.setElementAt(st,i);

							if (((UserCommandCenter)uccRun).servicesAreRunning) {

								// Log kill
								if (((UserCommandCenter)uccRun).histSweeperThread.isAlive()) {
									((UserCommandCenter)uccRun).histSweepRun.lastKill=-1;
									((UserCommandCenter)uccRun).histSweepRun.longKillLogged=false;
								}
								else {
									if (((UserCommandCenter)uccRun).histSweepRun.lastKill<0) {
										((UserCommandCenter)uccRun).histSweepRun.lastKill=System.currentTimeMillis();
										UserCommandCenter.updateLog("102_WARNING: Sweeper service killed.");
									}
									else if (((UserCommandCenter)uccRun).histSweepRun.longKillLogged==false) {
										long t=System.currentTimeMillis()-((UserCommandCenter)uccRun).histSweepRun.lastKill;
										if (t>180000) {
											UserCommandCenter.updateLog("102_ALARM: Sweeper service killed for more than 3min.");
											((UserCommandCenter)uccRun).histSweepRun.longKillLogged=true;
										}
									}
								}
							}
						}
						else {
							hisServBoxSet=false;
						}
						i++;
					}


					if (((UserCommandCenter)uccRun).serverSet) {
						if (((UserCommandCenter)uccRun).archiveRunnable!=null
								&& ((UserCommandCenter)uccRun).archiveRunnableThread!=null) {
							String st="Archiving Service:"+((UserCommandCenter)uccRun).archiveRunnable.mess;
							if (i<listModel.size()) {
								listModel.setElementAt(st,i);

								// An archive whose status text contains Stopped is not checked for
								// kills.
								if (st.indexOf("Stopped")<0 && ((UserCommandCenter)uccRun).servicesAreRunning) {

									// Log kill
									if (((UserCommandCenter)uccRun).archiveRunnableThread.isAlive()) {
										((UserCommandCenter)uccRun).archiveRunnable.lastKill=-1;
										((UserCommandCenter)uccRun).archiveRunnable.longKillLogged=false;
									}
									else {
										if (((UserCommandCenter)uccRun).archiveRunnable.lastKill<0) {
											((UserCommandCenter)uccRun).archiveRunnable.lastKill=System.currentTimeMillis();
											UserCommandCenter.updateLog("103_WARNING: Archive service killed.");
										}
										else if (((UserCommandCenter)uccRun).archiveRunnable.longKillLogged==false) {
											long t=System.currentTimeMillis()-((UserCommandCenter)uccRun).archiveRunnable.lastKill;
											if (t>180000) {
												UserCommandCenter.updateLog("103_ALARM: Archive service killed for more than 3min.");
												((UserCommandCenter)uccRun).archiveRunnable.longKillLogged=true;
											}
										}
									}
								}
							}
							else {
								hisServBoxSet=false;
							}
							i++;
						}

						if (((UserCommandCenter)uccRun).opRunnable!=null
								&& ((UserCommandCenter)uccRun).opRunnableThread!=null
								&& ((UserCommandCenter)uccRun).opRunnable.length>0
								&& ((UserCommandCenter)uccRun).opRunnable[0]!=null) {
							// Only the first message of the first operator panel is shown.
							String st="Operator Panel(s) Service:"+((UserCommandCenter)uccRun).opRunnable[0].mess[0];
							if (i<listModel.size()) {
								listModel.setElementAt(st,i);
							}
							else {
								hisServBoxSet=false;
							}
							i++;
						}


						// Batch remote access servers
						if (UserCommandCenter.actualBatchServers!=null
								&& UserCommandCenter.actualBatchServersThreads!=null) {
							// Batch servers come from two static arrays indexed together; each row
							// shows running, stopped or undefined thread, then label and message.
							// Their first kill is logged as an alarm, not a warning.
							for (int ib=0;ib<UserCommandCenter.actualBatchServers.length;ib++) {
								String sitem="Batch Server "+ib+"-";
								if (UserCommandCenter.actualBatchServersThreads[ib]!=null) {
									if (UserCommandCenter.actualBatchServersThreads[ib].isAlive()) {
										sitem=sitem+"(running)-";
									}
									else {
										sitem=sitem+"(stopped)-";
									}

								}
								else
									sitem=sitem+"(undefined thread)-";
								if (UserCommandCenter.actualBatchServers[ib]!=null) {
									sitem=sitem+UserCommandCenter.actualBatchServers[ib].label
													+UserCommandCenter.actualBatchServers[ib].mess;
								}
								if (i<listModel.size()) {
									listModel.setElementAt(sitem,i);

									if (((UserCommandCenter)uccRun).servicesAreRunning
											&& UserCommandCenter.actualBatchServersThreads[ib]!=null
											&& UserCommandCenter.actualBatchServers[ib]!=null) {

										// Log kill
										if (UserCommandCenter.actualBatchServersThreads[ib].isAlive()) {
											UserCommandCenter.actualBatchServers[ib].lastKill=-1;
											UserCommandCenter.actualBatchServers[ib].longKillLogged=false;
										}
										else {
											if (UserCommandCenter.actualBatchServers[ib].lastKill<0) {
												UserCommandCenter.actualBatchServers[ib].lastKill=System.currentTimeMillis();
												UserCommandCenter.updateLog("104_ALARM: Batch server no."
														+UserCommandCenter.actualBatchServers[ib].ID+" service killed.");
											}
											else if (UserCommandCenter.actualBatchServers[ib].longKillLogged==false) {
												long t=System.currentTimeMillis()-UserCommandCenter.actualBatchServers[ib].lastKill;
												if (t>180000) {
													UserCommandCenter.updateLog("104_ALARM: Batch server no."
														+UserCommandCenter.actualBatchServers[ib].ID+" service killed for more than 3min.");
													UserCommandCenter.actualBatchServers[ib].longKillLogged=true;
												}
											}
										}
									}
								}
								else {
									hisServBoxSet=false;
								}
								i++;
							}
						}

						// Actual values saver and updaters
						if (((UserCommandCenter)uccRun).histSaveRun!=null
								&& ((UserCommandCenter)uccRun).histSaveThread!=null) {
							// Actual values, Dyn.DNS and Advanced Supervision rows use the same
							// kill logging with codes 106, 107 and 115; the global monitor and
							// gamepad rows only show status.
							String sitem="Actual values: "+((UserCommandCenter)uccRun).histSaveRun.mess;
							if (i<listModel.size()) {
								listModel.setElementAt(sitem,i);
								if (((UserCommandCenter)uccRun).servicesAreRunning) {
									if (((UserCommandCenter)uccRun).histSaveThread.isAlive()) {
										((UserCommandCenter)uccRun).histSaveRun.lastKill=-1;
										((UserCommandCenter)uccRun).histSaveRun.longKillLogged=false;
									}
									else {
										if (((UserCommandCenter)uccRun).histSaveRun.lastKill<0) {
											((UserCommandCenter)uccRun).histSaveRun.lastKill=System.currentTimeMillis();
											UserCommandCenter.updateLog("106_WARNING: Actual values update service killed.");
										}
										else if (((UserCommandCenter)uccRun).histSaveRun.longKillLogged==false) {
											long t=System.currentTimeMillis()-((UserCommandCenter)uccRun).histSaveRun.lastKill;
											if (t>180000) {
												UserCommandCenter.updateLog("106_ALARM: Actual values update service killed for more than 3min.");
												((UserCommandCenter)uccRun).histSaveRun.longKillLogged=true;
											}
										}
									}
								}
							}
							else {
								hisServBoxSet=false;
							}
							i++;
						}
						if (((UserCommandCenter)uccRun).dynDnsRun!=null
								&& ((UserCommandCenter)uccRun).dynDnsThread!=null) {
							String sitem="Dyn.DNS updater: "+((UserCommandCenter)uccRun).dynDnsRun.mess;
							if (i<listModel.size()) {
								listModel.setElementAt(sitem,i);

								// Log kill
								if (((UserCommandCenter)uccRun).servicesAreRunning) {
									if (((UserCommandCenter)uccRun).dynDnsThread.isAlive()) {
										((UserCommandCenter)uccRun).dynDnsRun.lastKill=-1;
										((UserCommandCenter)uccRun).dynDnsRun.longKillLogged=false;
									}
									else {
										if (((UserCommandCenter)uccRun).dynDnsRun.lastKill<0) {
											((UserCommandCenter)uccRun).dynDnsRun.lastKill=System.currentTimeMillis();
											UserCommandCenter.updateLog("107_WARNING: Dyn. DNS service killed.");
										}
										else if (((UserCommandCenter)uccRun).dynDnsRun.longKillLogged==false) {
											long t=System.currentTimeMillis()-((UserCommandCenter)uccRun).dynDnsRun.lastKill;
											if (t>180000) {
												UserCommandCenter.updateLog("107_ALARM: Dyn. DNS service killed for more than 3min.");
												((UserCommandCenter)uccRun).dynDnsRun.longKillLogged=true;
											}
										}
									}
								}
							}
							else {
								hisServBoxSet=false;
							}
							i++;
						}
						if (((UserCommandCenter)uccRun).uccGlobMonRun!=null
								&& ((UserCommandCenter)uccRun).uccGlobMonThread!=null) {
							String sitem="Global monitor updater: "+((UserCommandCenter)uccRun).uccGlobMonRun.mess;
							if (i<listModel.size()) {
								listModel.setElementAt(sitem,i);
							}
							else {
								hisServBoxSet=false;
							}
							i++;
						}
						if (((UserCommandCenter)uccRun).assRun!=null
								&& ((UserCommandCenter)uccRun).assThread!=null) {
							String sitem="Advanced Supervision: "+((UserCommandCenter)uccRun).assRun.mess;
							if (i<listModel.size()) {
								listModel.setElementAt(sitem,i);

								// Log kill
								if (((UserCommandCenter)uccRun).servicesAreRunning) {
									if (((UserCommandCenter)uccRun).assThread.isAlive()) {
										((UserCommandCenter)uccRun).assRun.lastKill=-1;
										((UserCommandCenter)uccRun).assRun.longKillLogged=false;
									}
									else {
										if (((UserCommandCenter)uccRun).assRun.lastKill<0) {
											((UserCommandCenter)uccRun).assRun.lastKill=System.currentTimeMillis();
											UserCommandCenter.updateLog("115_WARNING: Advanced Supervision Server killed.");
										}
										else if (((UserCommandCenter)uccRun).assRun.longKillLogged==false) {
											long t=System.currentTimeMillis()-((UserCommandCenter)uccRun).assRun.lastKill;
											if (t>180000) {
												UserCommandCenter.updateLog("115_ALARM: Advanced Supervision Server killed for more than 3min.");
												((UserCommandCenter)uccRun).assRun.longKillLogged=true;
											}
										}
									}
								}
							}
							else {
								hisServBoxSet=false;
							}
							i++;
						}

						if (((UserCommandCenter)uccRun).gamepadRunnable!=null
								&& ((UserCommandCenter)uccRun).gamepadRunnableThread!=null) {
							String sitem="Gamepad con: "+((UserCommandCenter)uccRun).gamepadRunnable.mess;
							if (i<listModel.size()) {
								listModel.setElementAt(sitem,i);
							}
							else {
								hisServBoxSet=false;
							}
							i++;
						}
					}

					// Update button texts
					if (((UserCommandCenter)uccRun).serverSet) {
						// Keeps the recording button in step with the selected unit: red with the
						// enable label when its running service has database recording off, the
						// normal color and disable label otherwise.
						if (((UserCommandCenter)uccRun).permHistServ!=null) {
							int selinx=dcuList.getSelectedIndex();
							int nhr=((UserCommandCenter)uccRun).permHistServ.length;
							if (selinx>=0 && selinx<nhr) {
								String onoff="";
								int ihs=((UserCommandCenter)uccRun).permHistServ[selinx];
								boolean histservOn=false;
								if (((UserCommandCenter)uccRun).histRecThreads[ihs]!=null) {
									histservOn=((UserCommandCenter)uccRun).histRecThreads[ihs].isAlive();
								}
								if (histservOn) {
									if (((UserCommandCenter)uccRun).histRecRun[ihs].listt!=null) {
										histservOn=((UserCommandCenter)uccRun).histRecRun[ihs].recordToHistDB;
										if (histservOn) {
											onoff=stopRecToDd;
											but6.setBackground(but7.getBackground());
										}
										else {
											onoff=startRecToDd;
											but6.setBackground(Color.RED);
										}
									}
									else {
										onoff=stopRecToDd;
										but6.setBackground(but7.getBackground());
									}
								}
								else {
									onoff=stopRecToDd;
									but6.setBackground(but7.getBackground());
								}
								but6.setText(onoff);
							}

						}
					}
				}
				else {
					// read new settings
					dispstat="check history services";
					// Rebuild: runs on the first pass, after a settings change, or after a row
					// index fell past the list's end.
					updateHistoryRecordingServices();
					hisServBoxSet=true;
					((UserCommandCenter)uccRun).settingsUpdated=false;
				}
			}


			// UCC alive
			dispstat="check if UCC alive";
			// Follows the service thread from one pass to the next. When it turns alive after a
			// Start-button launch, the loop waits for initFlag to clear while showing the status
			// text, then marks the list for rebuild. When it dies, the label returns to Start and
			// the list is marked for rebuild.
			if (uccThread!=null) {
				if (uccThread.isAlive()) {
					if (uccstarted==false) {
						// Wait for init
						try {
							while (((UserCommandCenter)uccRun).initFlag) {
								Thread.sleep(500);
								txt3[0].setText(((UserCommandCenter)uccRun).mess);
							}
						}
						catch (Exception e) {
							return;
						}

						// ok - check history recording again
						hisServBoxSet=false;

						but.setText("Stop");
					}
					uccstarted=true;
				}
				else {
					if (uccstarted==true) {
						// stopped - uncheck history recording
						hisServBoxSet=false;
					}
					but.setText("Start");
					uccstarted=false;
				}
			}


			// Status text is copied every pass, then the loop waits 500 ms.
			txt3[0].setText(((UserCommandCenter)uccRun).mess);
			try {
				Thread.sleep(500);
			}
			catch (Exception e1) {
				return;
			}
		}
		catch (Exception ee) {
			System.out.print("Error refreshing UCC display:"+dispstat+" \n");
			ee.printStackTrace();
			try {
				Thread.sleep(2000);
			}
			catch (Exception e1) {
				return;
			}
		}
	}
}

/**
 * Clears and re-adds every row of the status list in the layout the polling loop expects. In
 * server mode each unit gets a row and its runnable receives the three enable flags stored at its
 * slot; with units present the history buttons are enabled and row 0 is selected, with none they
 * are disabled. Any exception ends the rebuild quietly, keeping the rows added so far.
 */
public void updateHistoryRecordingServices() {

	try {
		if (((UserCommandCenter)uccRun).serverSet) {
			listModel.removeAllElements();
			if (((UserCommandCenter)uccRun).permHistServ.length>0) {
				for (int i=0;i<((UserCommandCenter)uccRun).permHistServ.length;i++) {

					// permHistServ maps a list row to the slot used in histRecRun and the flag
					// arrays, so row 0 may point at slot 3.
					int histinx=((UserCommandCenter)uccRun).permHistServ[i];
					int ui=((UserCommandCenter)uccRun).histRecRun[histinx].unitId;
					String stMess;
					stMess="Unit no."+String.valueOf(ui)+" history recording service";

					// This text is a placeholder; the next in-place pass replaces it with the live
					// status.
					listModel.addElement(stMess);

					// add status flags for each history recording task
					((UserCommandCenter)uccRun).histRecRun[histinx].recordToHistDB
													=((UserCommandCenter)uccRun).enableHistoryRecordingToDB[histinx];
					((UserCommandCenter)uccRun).histRecRun[histinx].recordMonitoring
													=((UserCommandCenter)uccRun).enableMonitoringToDB[histinx];
					((UserCommandCenter)uccRun).histRecRun[histinx].list.archiveVarChangeActivate
													=((UserCommandCenter)uccRun).enableArchivingBinChange[histinx];
				}
				// Runs before setSelectedIndex(0), whose selection event calls it again.
				refreshHistoryRecordingServices();

				but6.setEnabled(true);
				but7.setEnabled(true);
				but8.setEnabled(true);
				butAlarm.setEnabled(true);
				butMonit.setEnabled(true);
				butBinChange.setEnabled(true);

				dcuList.setSelectedIndex(0);
				dcuList.setEnabled(true);
			}
			else {
				but6.setEnabled(false);
				but7.setEnabled(false);
				but8.setEnabled(false);
				butAlarm.setEnabled(false);
				butMonit.setEnabled(false);
				butBinChange.setEnabled(false);
				dcuList.setEnabled(false);
			}
		}
		else {

			// programming server
			listModel.removeAllElements();
			// Programming-server mode lists the first operator panel's messages and leaves the
			// history buttons untouched.
			if (((UserCommandCenter)uccRun).opRunnable!=null
				&& ((UserCommandCenter)uccRun).opRunnable[0]!=null) {
				for (int i=0;i<((UserCommandCenter)uccRun).opRunnable[0].mess.length;i++) {
					String stMess=((UserCommandCenter)uccRun).opRunnable[0].mess[i];
					listModel.addElement(stMess);
				}
				dcuList.setEnabled(true);
				dcuList.setSelectedIndex(0);
			}
		}

		// other active services
		int nrts=((UserCommandCenter)uccRun).nrtservices;
		// Header rows hold fixed text; the polling loop steps over their indexes.
		if (nrts>0) {
			String st="REAL-TIME SERVICES ---";
			listModel.addElement(st);
			for (int j=0;j<nrts;j++) {
				st=((UserCommandCenter)uccRun).rtProcRun[j].tasklabel+": "+((UserCommandCenter)uccRun).rtProcRun[j].mess;
				listModel.addElement(st);
			}
		}

		String st="UCC SERVICES ---";
		listModel.addElement(st);

		if (((UserCommandCenter)uccRun).histSweepRun!=null
				&& ((UserCommandCenter)uccRun).histSweeperThread!=null) {
			st="DB Sweeping Service: "+((UserCommandCenter)uccRun).histSweepRun.mess;
			listModel.addElement(st);
		}

		// These rows exist only in server mode, in the same order the polling loop visits them.
		if (((UserCommandCenter)uccRun).serverSet) {
			if (((UserCommandCenter)uccRun).archiveRunnable!=null
					&& ((UserCommandCenter)uccRun).archiveRunnableThread!=null) {
				st="Archiving Service: "+((UserCommandCenter)uccRun).archiveRunnable.mess;
				listModel.addElement(st);
			}
			if (((UserCommandCenter)uccRun).opRunnable!=null
					&& ((UserCommandCenter)uccRun).opRunnableThread!=null
					&& ((UserCommandCenter)uccRun).opRunnable.length>0
					&& ((UserCommandCenter)uccRun).opRunnable[0]!=null) {
				st="Operator Panel(s) Service: "+((UserCommandCenter)uccRun).opRunnable[0].mess[0];
				listModel.addElement(st);
			}
			if (UserCommandCenter.actualBatchServers!=null
					&& UserCommandCenter.actualBatchServersThreads!=null) {
				for (int ib=0;ib<UserCommandCenter.actualBatchServers.length;ib++) {
					String sitem="Batch Server "+ib+"-";
					if (UserCommandCenter.actualBatchServersThreads[ib]!=null) {
						if (UserCommandCenter.actualBatchServersThreads[ib].isAlive()) {
							sitem=sitem+"(running)-";
						}
						else {
							sitem=sitem+"(stopped)-";
						}

					}
					else
						sitem=sitem+"(undefined thread)-";
					if (UserCommandCenter.actualBatchServers[ib]!=null) {
						sitem=sitem+UserCommandCenter.actualBatchServers[ib].label
								+UserCommandCenter.actualBatchServers[ib].mess;
					}
					listModel.addElement(sitem);
				}
			}
			if (((UserCommandCenter)uccRun).histSaveRun!=null
					&& ((UserCommandCenter)uccRun).histSaveThread!=null) {
				String sitem="Actual values: "+((UserCommandCenter)uccRun).histSaveRun.mess;
				listModel.addElement(sitem);
			}
			if (((UserCommandCenter)uccRun).dynDnsRun!=null
					&& ((UserCommandCenter)uccRun).dynDnsThread!=null) {
				String sitem="Dyn.DNS updater: "+((UserCommandCenter)uccRun).dynDnsRun.mess;
				listModel.addElement(sitem);
			}
			if (((UserCommandCenter)uccRun).uccGlobMonRun!=null
					&& ((UserCommandCenter)uccRun).uccGlobMonThread!=null) {
				String sitem="Global monitor updater: "+((UserCommandCenter)uccRun).uccGlobMonRun.mess;
				listModel.addElement(sitem);
			}
			if (((UserCommandCenter)uccRun).assRun!=null
					&& ((UserCommandCenter)uccRun).assThread!=null) {
				String sitem="Advanced Supervision: "+((UserCommandCenter)uccRun).assRun.mess;
				listModel.addElement(sitem);
			}
			if (((UserCommandCenter)uccRun).gamepadRunnable!=null
					&& ((UserCommandCenter)uccRun).gamepadRunnableThread!=null) {
				String sitem="Gamepad con: "+((UserCommandCenter)uccRun).gamepadRunnable.mess;
				listModel.addElement(sitem);
			}
		}
	}
	catch (Exception e) {
		int i=0;
		i++;
	}
}

/**
 * Sets labels and enabled state of the per-unit buttons from the selected row. Rows past the unit
 * rows disable them; a unit whose thread is not alive shows the disable-recording and
 * enable-monitoring labels. With no selection nothing changes.
 */
public void refreshHistoryRecordingServices() {

	String onoff=stopRecToDd;
	String onoffMonit=startMonitToDd;

	// enable disable recording to DB for selected DCU
	int slinx=dcuList.getSelectedIndex();
	if (slinx>=0) {

		if (slinx<((UserCommandCenter)uccRun).permHistServ.length) {
			int ihs=((UserCommandCenter)uccRun).permHistServ[slinx];
			boolean histservOn=((UserCommandCenter)uccRun).histRecThreads[ihs]!=null
					&& ((UserCommandCenter)uccRun).histRecThreads[ihs].isAlive();
			if (histservOn) {
				// A null listt makes each label fall back to its default.
				if (((UserCommandCenter)uccRun).histRecRun[ihs].listt!=null) {
					histservOn=((UserCommandCenter)uccRun).histRecRun[ihs].recordToHistDB;
					if (histservOn) {
						onoff=stopRecToDd;
					}
					else {
						onoff=startRecToDd;
					}
				}
				else {
					onoff=stopRecToDd;
				}
				// Monitoring
				if (((UserCommandCenter)uccRun).histRecRun[ihs].listt!=null) {
					// Monitoring state is read from the list object, not from the runnable's own
					// recordMonitoring field.
					histservOn=((UserCommandCenter)uccRun).histRecRun[ihs].list.recordMonitoring;
					if (histservOn) {
						onoffMonit=stopMonitToDd;
					}
					else {
						onoffMonit=startMonitToDd;
					}
				}
				else {
					onoffMonit=startMonitToDd;
				}
				if (((UserCommandCenter)uccRun).histRecRun[ihs].listt!=null) {
					histservOn=((UserCommandCenter)uccRun).histRecRun[ihs].list.archiveVarChangeActivate;
					if (histservOn) {
						butBinChange.setText(stopRecBinChange);
					}
					else {
						butBinChange.setText(startRecBinChange);
					}
				}
				else {
					butBinChange.setText(startRecBinChange);
				}
			}
			else {
				onoff=stopRecToDd;
				onoffMonit=startMonitToDd;
			}
			but6.setEnabled(true);
			but6.setText(onoff);
			butMonit.setEnabled(true);
			butMonit.setText(onoffMonit);

			but8.setEnabled(true);	// Forced data from history DB clean up

			butBinChange.setEnabled(true);
		}
		else {
			butMonit.setEnabled(false);
			but6.setEnabled(false);
			but8.setEnabled(false);		// Forced data from history DB clean up
			butBinChange.setEnabled(false);
		}
	}
}

/**
 * Asks for a data type and an age limit, then hands the request to the sweeper service through its
 * forcedCleanUp fields; the cleanup runs in that service. Closing either dialog or choosing Cancel
 * returns with no change.
 */
public void dbCleanUp() {

	// Select type of data to be cleaned
	String[] buttons = {"Events", "Alarms and Events", "Alarms, Events, Process Variables", "Cancel"};
	int dataType = JOptionPane.showOptionDialog(null,
			"What type of process data history do you want to clean up?",
			"History Database Clean Up",
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.ERROR_MESSAGE,
			null,
			buttons,
			buttons[3]);

	// Choices 0 to 2 are Events, Alarms and Events, and all three kinds; 3 is Cancel and -1 means
	// the dialog was closed.
	if (dataType>2 || dataType<0) {
		// Cancel or closed
		return;
	}

	// Select how old data to keep
	String[] buttons2 = {"One Month", "One Week", "One Day", "None", "Cancel"};
	int dataTime = JOptionPane.showOptionDialog(null,
			"Process data history for "+buttons[dataType]+" is about to be erased. How old data will be kept?",
			"History Database Clean Up",
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.ERROR_MESSAGE,
			null,
			buttons2,
			buttons2[4]);

	if (dataTime>3 || dataTime<0) {
		// Cancel or closed
		return;
	}


	((UserCommandCenter)uccRun).histSweepRun.forcedCleanUpDataType=dataType;
	// None keeps nothing and is passed as -1; otherwise the cutoff is the current time minus the
	// kept span.
	if (dataTime==3) {
		((UserCommandCenter)uccRun).histSweepRun.forcedCleanUpTimeToKept=-1;
	}
	else {
		// time to keep
		long tkeep=1000L*24L*3600L*31L;		// by month
		// Month is 31 days, 1000*24*3600*31 = 2,678,400,000 ms. Week divides by 31 and multiplies
		// by 7, giving 604,800,000 ms; day divides by 31, giving 86,400,000 ms.
		if (dataTime==1) {
			// by week
			tkeep/=31L;
			tkeep*=7L;
		}
		if (dataTime==2) {
			// by day
			tkeep/=31L;
		}
		((UserCommandCenter)uccRun).histSweepRun.forcedCleanUpTimeToKept=System.currentTimeMillis()-tkeep;
	}

	// Forced clean up
	((UserCommandCenter)uccRun).histSweepRun.forcedCleanUp=true;

	// Inform user
	JOptionPane optionPane = new JOptionPane("Database clean-up will start as soon as possible. Keep UCC running. You will be noticed when finished",
											JOptionPane.INFORMATION_MESSAGE,
											JOptionPane.DEFAULT_OPTION,
											null,new Object[0]);
	// Non-modal, so the handler returns at once; the option pane has no buttons, so the user
	// closes the window to dismiss it.
	JDialog dialog=new JDialog();
	dialog.setModal(false);
	dialog.setTitle("History Database Clean Up");
	dialog.setLocationRelativeTo(null);
	dialog.setContentPane(optionPane);
	dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	dialog.pack();
	dialog.setVisible(true);

}

/**
 * Flips database recording for the selected unit in the runnable, its list and the service's flag
 * array, then saves the whole array to parameter row 0. Nothing changes unless the unit's thread
 * is alive and listt is set. After a 2 s pause the button labels are refreshed.
 */
public void ssHistoryRecordingService() {
	int selinx=dcuList.getSelectedIndex();
	// refreshHistoryRecordingServices enables this button only while a unit row is selected, so
	// selinx indexes permHistServ.
	int ihs=((UserCommandCenter)uccRun).permHistServ[selinx];
	// no runnable was made for this unit (a start that failed): nothing to switch
	if(((UserCommandCenter)uccRun).histRecRun[ihs]==null) return;

	// unit parameters
	int uID=((UserCommandCenter)uccRun).histRecRun[ihs].unitId;
	InetAddress ia=((UserCommandCenter)uccRun).histRecRun[ihs].dcuIp;
	byte c_key[]=((UserCommandCenter)uccRun).histRecRun[ihs].c_key;
	int tcpport=((UserCommandCenter)uccRun).histRecRun[ihs].tcpport;
	long userId=((UserCommandCenter)uccRun).histRecRun[ihs].userId;
	String pass=((UserCommandCenter)uccRun).histRecRun[ihs].pass;
	int histServ_tcp=((UserCommandCenter)uccRun).histRecRun[ihs].localPort;
	byte histServ_ckey[] =((UserCommandCenter)uccRun).histRecRun[ihs].cryptkey;
	String dbName[] = new String[1];
	int servid[]=new int[1];

	// find if on or off
	boolean histservOn=((UserCommandCenter)uccRun).histRecThreads[ihs]!=null
			&& ((UserCommandCenter)uccRun).histRecThreads[ihs].isAlive();
	if (histservOn) {
		histservOn=((UserCommandCenter)uccRun).histRecRun[ihs].recordToHistDB;
		if (((UserCommandCenter)uccRun).histRecRun[ihs].listt!=null) {
			if (histservOn) {
				// was ON - turn OFF
				((UserCommandCenter)uccRun).histRecRun[ihs].recordToHistDB=false;
				((UserCommandCenter)uccRun).histRecRun[ihs].list.recordToHistDB=false;
				((UserCommandCenter)uccRun).enableHistoryRecordingToDB[ihs]=false;

			}
			else {
				// was OFF - turn ON
				((UserCommandCenter)uccRun).histRecRun[ihs].recordToHistDB=true;
				((UserCommandCenter)uccRun).histRecRun[ihs].list.recordToHistDB=true;
				((UserCommandCenter)uccRun).enableHistoryRecordingToDB[ihs]=true;
			}
			// Saves the flag array from memory; the third argument carries the state before the
			// flip.
			updateUccConfigParams_Recording(0, selinx, histservOn);
		}
	}

	// wait few sec
	try {
		// The pause runs on the thread that called this method, the event thread when a button
		// triggers it.
		Thread.sleep(2000);
	}
	catch (Exception e) {
		return;
	}

	refreshHistoryRecordingServices();
}

/**
 * Inverts alarmEnabled on each real-time service of tasktype 1 among the first maxRtProc() slots.
 * Each is flipped on its own, and the button's label and color follow whichever was flipped last;
 * with no such service nothing changes.
 */
public void ssAlarmEmail() {
	for (int i=0;i<UserCommandCenter.maxRtProc();i++) {
		if (((UserCommandCenter)uccRun).rtProcRun[i]!=null
					&& (((UserCommandCenter)uccRun).rtProcRun[i].tasktype == 1)) {

			if (((UserCommandCenter)uccRun).rtProcRun[i].alarmEnabled) {
				((UserCommandCenter)uccRun).rtProcRun[i].alarmEnabled=false;
				butAlarm.setBackground(Color.RED);
				butAlarm.setText(enableAlarm);
			}
			else {
				((UserCommandCenter)uccRun).rtProcRun[i].alarmEnabled=true;
				butAlarm.setBackground(but7.getBackground());
				butAlarm.setText(disableAlarm);
			}
		}
	}
}

/**
 * Same pattern as the recording toggle, for monitoring: the state is read from
 * list.recordMonitoring, set in the runnable, its list and the flag array, then parameter row 1 is
 * rewritten.
 */
public void ssMonitorRecording() {
	int selinx=dcuList.getSelectedIndex();
	int ihs=((UserCommandCenter)uccRun).permHistServ[selinx];
	boolean histservOn=((UserCommandCenter)uccRun).histRecThreads[ihs]!=null
			&& ((UserCommandCenter)uccRun).histRecThreads[ihs].isAlive();
	if (histservOn) {
		if (((UserCommandCenter)uccRun).histRecRun[ihs].listt!=null) {
			histservOn=((UserCommandCenter)uccRun).histRecRun[ihs].list.recordMonitoring;
			if (histservOn) {
				// was ON - turn OFF
				((UserCommandCenter)uccRun).histRecRun[ihs].recordMonitoring=false;
				((UserCommandCenter)uccRun).histRecRun[ihs].list.recordMonitoring=false;
				((UserCommandCenter)uccRun).enableMonitoringToDB[ihs]=false;
			}
			else {
				// was OFF - turn ON
				((UserCommandCenter)uccRun).histRecRun[ihs].recordMonitoring=true;
				((UserCommandCenter)uccRun).histRecRun[ihs].list.recordMonitoring=true;
				((UserCommandCenter)uccRun).enableMonitoringToDB[ihs]=true;
			}
			updateUccConfigParams_Recording(1, selinx, histservOn);
		}
	}

	// wait few sec
	try {
		Thread.sleep(2000);
	}
	catch (Exception e) {
		return;
	}

	refreshHistoryRecordingServices();
}

/**
 * Same pattern for archiving of value changes; only the list and the flag array hold this flag,
 * saved to parameter row 21.
 */
public void ssArchivingBinChange() {
	int selinx=dcuList.getSelectedIndex();
	int ihs=((UserCommandCenter)uccRun).permHistServ[selinx];
	boolean histservOn=((UserCommandCenter)uccRun).histRecThreads[ihs]!=null
			&& ((UserCommandCenter)uccRun).histRecThreads[ihs].isAlive();
	if (histservOn) {
		if (((UserCommandCenter)uccRun).histRecRun[ihs].listt!=null) {
			histservOn=((UserCommandCenter)uccRun).histRecRun[ihs].list.archiveVarChangeActivate;
			if (histservOn) {
				// was ON - turn OFF
				((UserCommandCenter)uccRun).histRecRun[ihs].list.archiveVarChangeActivate=false;
				((UserCommandCenter)uccRun).enableArchivingBinChange[ihs]=false;
			}
			else {
				// was OFF - turn ON
				((UserCommandCenter)uccRun).histRecRun[ihs].list.archiveVarChangeActivate=true;
				((UserCommandCenter)uccRun).enableArchivingBinChange[ihs]=true;
			}
			updateUccConfigParams_Recording(21, selinx, histservOn);
		}
	}

	// wait few sec
	try {
		Thread.sleep(2000);
	}
	catch (Exception e) {
		return;
	}

	refreshHistoryRecordingServices();
}

/**
 * Fetches the unit's control variable and function names, notes and ids, from the unit or from a
 * chosen file, and rewrites the configuration of that unit's history database. The fetch fills the
 * arrays plus the single-element counters Nvar, Nfun and message rmess; a nonzero result skips the
 * database step. Errors show rmess[0] in an error dialog, success a short notice.
 */
public void updateHistoryRecordingDB(boolean fromFile) {
	int err=0;

	// cvar and cfun names, notes, ids + number of vars and funs
	int Nvar[] = new int[1];
	int Nfun[] = new int[1];
	// Arrays are sized to the maxima from DcuControlApp; the counts come back in Nvar[0] and
	// Nfun[0] and are passed on to updateDcuDBConfig.
	String cvarnames[] = new String[DcuControlApp.maxControlVar()];
	String cvarnotes[] = new String[DcuControlApp.maxControlVar()];
	int cvarids[] = new int[DcuControlApp.maxControlVar()];
	String cfunnames[] = new String[DcuControlApp.maxControlFcn()];
	String cfunnotes[] = new String[DcuControlApp.maxControlFcn()];
	int cfunids[] = new int[DcuControlApp.maxControlFcn()];
	Nvar[0]=0;
	Nfun[0]=0;

	// unit parameters
	int selinx=dcuList.getSelectedIndex();
	int ihs=((UserCommandCenter)uccRun).permHistServ[selinx];
	int uID=((UserCommandCenter)uccRun).histRecRun[ihs].unitId;
	InetAddress ia=((UserCommandCenter)uccRun).histRecRun[ihs].dcuIp;
	byte c_key[]=((UserCommandCenter)uccRun).histRecRun[ihs].c_key;
	int tcpport=((UserCommandCenter)uccRun).histRecRun[ihs].tcpport;
	long userId=((UserCommandCenter)uccRun).histRecRun[ihs].userId;
	String pass=((UserCommandCenter)uccRun).histRecRun[ihs].pass;

	// config file from DCU or file
	boolean fullScope=true;
	String rmess[] = new String[1];
	File dcuf=null;
	// With fromFile false, dcuf stays null and the data is requested from the unit at ia and
	// tcpport; cancelling the chooser returns before any request.
	if (fromFile) {
		JFileChooser fc = new JFileChooser();
		int returnVal = fc.showOpenDialog(c1);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}
		dcuf = fc.getSelectedFile();
	}
	err=UserCommandCenter.getDataForHistRecDBUpdate
		(dcuf,uID,ia,c_key,tcpport,userId,pass,fullScope,cvarnames,cfunnames,cvarnotes,cfunnotes,
			 cvarids,cfunids,Nfun,Nvar,rmess,txt3);

	// The database name is the prefix followed by the unit id, so unit 7 uses the prefix plus 7.
	String dbName=UserCommandCenter.histRecDbPrefix()+String.valueOf(uID);
	if (err==0) {
		// connection parameters
		if (true) {
			try {
				Connection conn = DriverManager.getConnection(((UserCommandCenter)uccRun).url,
							((UserCommandCenter)uccRun).adminUsername, ((UserCommandCenter)uccRun).adminPassw);

				// HistoryRecording config - update DB
				err=UserCommandCenter.updateDcuDBConfig(conn, dbName, Nvar[0], Nfun[0],
								  cvarids,cvarnames, cfunids,cfunnames, rmess
								  ,cvarnotes,cfunnotes, null, null);

				conn.close();
			}
			catch (Exception eee) {
				// A connection or update exception becomes error 1 with a message naming the
				// database.
				err=1;
				rmess[0]="ERROR: Openning connection with history recording database - "+dbName;
			}
		}
	}

	// Print result
	if (err>0) {
		JOptionPane.showMessageDialog(null, rmess[0],"Error On-Line Update History Recording DB", JOptionPane.ERROR_MESSAGE);
	}
	else {
		JOptionPane.showMessageDialog(null, "Update done.");
	}

}

/**
 * Asks the selected unit to turn its own history recording on or off through
 * ProcessCommandRunnable.switchUnitMode, using the user id, password, address, key and port from
 * its runnable. A zero result shows success; any other shows ucMess[0] in an error dialog.
 */
public void switchUnitRecording(boolean turnon) {

	// unit parameters
	int selinx=dcuList.getSelectedIndex();
	int ihs=((UserCommandCenter)uccRun).permHistServ[selinx];
	int uID=((UserCommandCenter)uccRun).histRecRun[ihs].unitId;
	InetAddress ia=((UserCommandCenter)uccRun).histRecRun[ihs].dcuIp;
	byte c_key[]=((UserCommandCenter)uccRun).histRecRun[ihs].c_key;
	int tcpport=((UserCommandCenter)uccRun).histRecRun[ihs].tcpport;
	long userId=((UserCommandCenter)uccRun).histRecRun[ihs].userId;
	String pass=((UserCommandCenter)uccRun).histRecRun[ihs].pass;

	// param code and sonoff string
	int paramCode;
	String sonoff;
	// Code 1 turns recording on, 2 off; sonoff only labels the success message.
	if (turnon) {
		paramCode=1;
		sonoff="ON";
	}
	else {
		paramCode=2;
		sonoff="OFF";
	}

	// turn unit recording on/off
	String[] ucMess=new String[1];
	int err=ProcessCommandRunnable.switchUnitMode(
			paramCode,
			userId,pass,ia.getHostAddress(),c_key, tcpport,
			ucMess);
	if (err==0) {
		JOptionPane.showMessageDialog(null, "Unit history recording turned "+sonoff+" successfully.");
	}
	else {
		JOptionPane.showMessageDialog(null, ucMess[0],"Error Switching Unit istory Recording", JOptionPane.ERROR_MESSAGE);
	}
}

/**
 * Creates the UCC parameter table in the configuration database and fills it with defaults: three
 * per-slot flag strings and the current values of the service's static limits and defaults. All
 * statements share one try, so any failure, an existing table included, quietly stops the
 * remaining inserts.
 */
void buildUccConfigParams(Connection conn) {

	int i;

	try {
		// Select configuration database
		Statement stmt = conn.createStatement();
		stmt.executeUpdate("USE "+((UserCommandCenter)uccRun).dcuConfigName);

		// create table with config
		String s1="CREATE TABLE "+((UserCommandCenter)uccRun).dcuConfigName_uccParams+"("
			  +"id INT,"
			  +"value VARCHAR(1024),"
			  +"name VARCHAR(1024),"
			  +"note VARCHAR(1024)"
			  + ", PRIMARY KEY (id)"
			  + ") ENGINE = MYISAM";
		stmt.executeUpdate(s1);

		int vid=0;
		String val="";
		// Flag strings hold one character per history-recording slot, 1 for on and 0 for off; with
		// maxHistRec() of 4, rows 0 and 21 start as 1111 and row 1 as 0000.
		for (i=0;i<UserCommandCenter.maxHistRec();i++) val=val+"1";

		// Each value sits between single quotes, so every default is stored as text and parsed
		// back by readUccConfigParams.
		String qryBase="INSERT INTO "+((UserCommandCenter)uccRun).dcuConfigName_uccParams+"(id,value,name,note) VALUES(";
		String qry=qryBase+vid+", '"+val+"', 'enableHistoryRecordingToDB', 'enable/disable write of received history recording data to database'"+")";
		stmt.executeUpdate(qry);
		vid=1;
		val="";
		for (i=0;i<UserCommandCenter.maxHistRec();i++) val=val+"0";
		qry=qryBase+vid+", '"+val+"', 'enableMonitoringToDB', 'enable/disable write of received monitoring data to database'"+")";
		stmt.executeUpdate(qry);
		vid=21;
		val="";
		for (i=0;i<UserCommandCenter.maxHistRec();i++) val=val+"1";
		qry=qryBase+vid+", '"+val+"', 'enableArchivingChange', 'enable/disable archiving of all binary value changes and real value treshold change'"+")";
		stmt.executeUpdate(qry);
		vid=2;
		// Rows 2 to 11 hold millisecond timings, 100 to 121 control variable limits and defaults,
		// 200 to 207 service counts and operator panel settings; the ids match the branches in
		// readUccConfigParams.
		qry=qryBase+vid+", '"+UserCommandCenter.histRecCvarTabCheck+"', 'histRecCvarTabCheck', '[msec] interval for checking tables if corrupted'"+")";
		stmt.executeUpdate(qry);
		vid=3;
		qry=qryBase+vid+", '"+UserCommandCenter.histRecCvarIdNameCheck+"', 'histRecCvarIdNameCheck', '[msec] interval for updating control variable names and IDs in history recording service'"+")";
		stmt.executeUpdate(qry);
		vid=4;
		qry=qryBase+vid+", '"+UserCommandCenter.histRecTspanDefaultPeriod+"', 'histRecTspanDefaultPeriod', '[msec] default time period (msec) for time span of control variable'"+")";
		stmt.executeUpdate(qry);
		vid=5;
		qry=qryBase+vid+", '"+UserCommandCenter.histRecConfigCheckPeriod+"', 'histRecConfigCheckPeriod', '[msec] time period for repeated check of configuration for existing history recording databases (read time spans etc)'"+")";
		stmt.executeUpdate(qry);
		vid=6;
		qry=qryBase+vid+", '"+UserCommandCenter.histRecUpdateCheckPeriod+"', 'histRecUpdateCheckPeriod', '[msec] time period for repeated check of update for existing history recording databases (checking time spans)'"+")";
		stmt.executeUpdate(qry);
		vid=7;
		qry=qryBase+vid+", '"+UserCommandCenter.histRecMaxDataWait+"', 'histRecMaxDataWait', '[msec] max. waiting time for history recording data'"+")";
		stmt.executeUpdate(qry);
		vid=8;
		qry=qryBase+vid+", '"+UserCommandCenter.maxWaitToGetResult+"', 'maxWaitToGetResult', '[msec] maximum waiting time before erase of results'"+")";
		stmt.executeUpdate(qry);
		vid=9;
		qry=qryBase+vid+", '"+UserCommandCenter.maxWaitGetSetCommand+"', 'maxWaitGetSetCommand', '[msec] maximum waiting time for retry of get/set params command'"+")";
		stmt.executeUpdate(qry);
		vid=10;
		qry=qryBase+vid+", '"+UserCommandCenter.maxWaitActualValueUpdate+"', 'maxWaitActualValueUpdate', '[msec] maximum waiting time (waiting after last data receiving) for update of actual value table'"+")";
		stmt.executeUpdate(qry);
		vid=11;
		qry=qryBase+vid+", '"+UserCommandCenter.minWaitActualValueUpdate+"', 'minWaitActualValueUpdate', '[msec] minimum waiting time (waiting when max. time passed) for update of actual value table'"+")";
		stmt.executeUpdate(qry);
		vid=100;
		qry=qryBase+vid+", '"+UserCommandCenter.maxConnectedElems+"', 'maxConnectedElems', 'maximum number of control functions connected to one control function output'"+")";
		stmt.executeUpdate(qry);
		vid=101;
		qry=qryBase+vid+", '"+UserCommandCenter.maxIoPorts+"', 'maxIoPorts', 'maximum number of input or output ports for one control function'"+")";
		stmt.executeUpdate(qry);
		vid=102;
		qry=qryBase+vid+", '"+UserCommandCenter.maxCharNote+"', 'maxCharNote', 'max. number of characters for description'"+")";
		stmt.executeUpdate(qry);
		vid=103;
		qry=qryBase+vid+", '"+UserCommandCenter.maxNts+"', 'maxNts', 'maximum number of sampling times'"+")";
		stmt.executeUpdate(qry);
		vid=104;
		qry=qryBase+vid+", '"+UserCommandCenter.inxCvar+"', 'inxCvar', 'index into array of string names/values where starts control variable structure'"+")";
		stmt.executeUpdate(qry);
		vid=105;
		qry=qryBase+vid+", '"+UserCommandCenter.maxNparam+"', 'maxNparam', 'maximum number of real or integer or binary parameters'"+")";
		stmt.executeUpdate(qry);
		vid=106;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarMaxCharName+"', 'cVarMaxCharName', 'max. number of characters for control variable name'"+")";
		stmt.executeUpdate(qry);
		vid=107;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarMaxCharNote+"', 'cVarMaxCharNote', 'max. number of characters for description'"+")";
		stmt.executeUpdate(qry);
		vid=108;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarRecording_default+"', 'cVarRecording_default', 'default recording sampling in number of sampling times of control function'"+")";
		stmt.executeUpdate(qry);
		vid=109;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarSecurRead_default+"', 'cVarSecurRead_default', 'default reading security level'"+")";
		stmt.executeUpdate(qry);
		vid=110;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarSecurModif_default+"', 'cVarSecurModif_default', 'default modify security level'"+")";
		stmt.executeUpdate(qry);
		vid=111;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarSecurOverride_default+"', 'cVarSecurOverride_default', 'default override security level'"+")";
		stmt.executeUpdate(qry);
		vid=112;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarOverrideTcpPort_default+"', 'cVarOverrideTcpPort_default', 'default dynamic override remote TCP port'"+")";
		stmt.executeUpdate(qry);
		vid=113;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarMonitor_default+"', 'cVarMonitor_default', 'default monitoring sampling in number of sampling times of control function'"+")";
		stmt.executeUpdate(qry);
		vid=114;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarInitReal_default+"', 'cVarInitReal_default', 'default initial value for real variable'"+")";
		stmt.executeUpdate(qry);
		vid=115;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarInitBin_default+"', 'cVarInitBin_default', 'default initial value for binary variable'"+")";
		stmt.executeUpdate(qry);
		vid=116;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarInitInt_default+"', 'cVarInitInt_default', 'default initial value for integer variable'"+")";
		stmt.executeUpdate(qry);
		vid=117;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarDescription_default+"', 'cVarDescription_default', 'default description'"+")";
		stmt.executeUpdate(qry);
		vid=118;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarAlarmHL_default+"', 'cVarAlarmHL_default', 'default alarms'"+")";
		stmt.executeUpdate(qry);
		vid=119;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarOverrideTime_default+"', 'cVarOverrideTime_default', 'default override start time'"+")";
		stmt.executeUpdate(qry);
		vid=120;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarOverrideStopTime_default+"', 'cVarOverrideStopTime_default', 'default override stop time'"+")";
		stmt.executeUpdate(qry);
		vid=121;
		qry=qryBase+vid+", '"+UserCommandCenter.cVarAlarmOnDelay_default+"', 'cVarAlarmOnDelay_default', 'default alarm event registering on delay'"+")";
		stmt.executeUpdate(qry);
		vid=200;
		qry=qryBase+vid+", '"+UserCommandCenter.maxHistRec+"', 'maxHistRec', 'maximum number of parallel history recording services'"+")";
		stmt.executeUpdate(qry);
		vid=201;
		qry=qryBase+vid+", '"+UserCommandCenter.maxOnChipSim+"', 'maxOnChipSim', 'maximum number of parallel on-chip simulation services'"+")";
		stmt.executeUpdate(qry);
		vid=202;
		qry=qryBase+vid+", '"+UserCommandCenter.maxOnPc+"', 'maxOnPc', 'maximum number of parallel on-PC control services'"+")";
		stmt.executeUpdate(qry);
		vid=203;
		qry=qryBase+vid+", '"+UserCommandCenter.maxDynOvrd+"', 'maxDynOvrd', 'maximum number of parallel dynamic overrides'"+")";
		stmt.executeUpdate(qry);
		vid=204;
		qry=qryBase+vid+", '"+UserCommandCenter.maxCmdProc+"', 'maxCmdProc', 'maximum number of parallel command processing tasks'"+")";
		stmt.executeUpdate(qry);
		vid=205;
		qry=qryBase+vid+", '"+UserCommandCenter.maxRtProc+"', 'maxRtProc', 'maximum number of parallel real-time processing tasks'"+")";
		stmt.executeUpdate(qry);
		vid=206;
		qry=qryBase+vid+", '"+UserCommandCenter.opSizBuff+"', 'opSizBuff', 'operator panel service UDP buffer size'"+")";
		stmt.executeUpdate(qry);
		vid=207;
		qry=qryBase+vid+", '"+UserCommandCenter.opDtPacket+"', 'opDtPacket', '[msec] operator panel service min.time interval between two UDP packets to one IP address (to give chance to catch all data)'"+")";
		stmt.executeUpdate(qry);

	}
	catch (Exception e) {
		i=0;
		i++;
	}
}

/**
 * Loads the UCC parameter table into the service, building it with defaults when missing, and
 * shows the stored actual-values path in txtact. Rows are matched by id: flag strings fill three
 * boolean arrays, other values are parsed into matching static fields, unknown ids are skipped.
 * Any connection or SQL error ends the read quietly, leaving earlier values in place.
 */
void readUccConfigParams() {
	int id;
	String value;

	try {
		Connection conn = DriverManager.getConnection(((UserCommandCenter)uccRun).url,
					((UserCommandCenter)uccRun).adminUsername, ((UserCommandCenter)uccRun).adminPassw);
		DatabaseMetaData dbm = conn.getMetaData();
		ResultSet resultSet = dbm.getTables(((UserCommandCenter)uccRun).dcuConfigName, null,
							((UserCommandCenter)uccRun).dcuConfigName_uccParams, null);
		// A missing table is built first, so the reads below find default rows.
		if (resultSet.next()==false) {
			buildUccConfigParams(conn);
		}

		Statement stmt = conn.createStatement();
		stmt.executeUpdate("USE "+((UserCommandCenter)uccRun).dcuConfigName);

		// read path to store actual_values.txt for UCC and set textbox in frame
		String qry="SELECT * FROM "+((UserCommandCenter)uccRun).dcuConfigName_vispath
			  +" WHERE id=3";
		resultSet = stmt.executeQuery(qry);
		if (resultSet.next()) {
			String pth=resultSet.getString("path");
			txtact.setText(pth);
		}

		// check if id=21 (bin state change enable) exists in ucc config table, add it if missing
		qry="SELECT * FROM "+((UserCommandCenter)uccRun).dcuConfigName_uccParams
			  +" WHERE id=21";
		resultSet = stmt.executeQuery(qry);
		// Adds row 21 with every slot on when the table lacks it, so older tables gain the
		// archiving flag.
		if (resultSet.next()==false) {
			String val="";
			for (int i=0;i<UserCommandCenter.maxHistRec();i++) val=val+"1";
			qry="INSERT INTO "+((UserCommandCenter)uccRun).dcuConfigName_uccParams
			  +"(id, value, name, note)"
			  +" VALUES("+21+","+"'"+val+"'"+",'enableArchivingChange'"+",'enable/disable archiving of all binary value changes and real value treshold change'"+")";
			stmt.executeUpdate(qry);
		}

		// read remaining config parameters for UCC
		qry="SELECT * FROM "+((UserCommandCenter)uccRun).dcuConfigName_uccParams;
		resultSet = stmt.executeQuery(qry);
		while (resultSet.next()) {
			id=resultSet.getInt("id");
			value=resultSet.getString("value");
			if (id==0) {
				// The array is made when absent or shorter than the string; a shorter string
				// overwrites only the leading entries. 101 gives true, false, true for slots 0 to
				// 2, and any character other than 1 reads as false.
				if (UserCommandCenter.enableHistoryRecordingToDB==null)
					((UserCommandCenter)uccRun).enableHistoryRecordingToDB=new boolean[value.length()];
				if (value.length()>UserCommandCenter.enableHistoryRecordingToDB.length) {
					((UserCommandCenter)uccRun).enableHistoryRecordingToDB=new boolean[value.length()];
				}
				for (int i=0;i<value.length();i++) {
					if (value.substring(i,i+1).equalsIgnoreCase("1")) {
						((UserCommandCenter)uccRun).enableHistoryRecordingToDB[i]=true;
					}
					else {
						((UserCommandCenter)uccRun).enableHistoryRecordingToDB[i]=false;
					}
				}
			}
			else if (id==1) {
				if (UserCommandCenter.enableMonitoringToDB==null)
					((UserCommandCenter)uccRun).enableMonitoringToDB=new boolean[value.length()];
				if (value.length()>UserCommandCenter.enableMonitoringToDB.length)
					((UserCommandCenter)uccRun).enableMonitoringToDB=new boolean[value.length()];

				for (int i=0;i<value.length();i++) {
					if (value.substring(i,i+1).equalsIgnoreCase("1")) {
						((UserCommandCenter)uccRun).enableMonitoringToDB[i]=true;
					}
					else {
						((UserCommandCenter)uccRun).enableMonitoringToDB[i]=false;
					}
				}
			}
			else if (id==21) {
				if (UserCommandCenter.enableArchivingBinChange==null)
					((UserCommandCenter)uccRun).enableArchivingBinChange=new boolean[value.length()];
				if (value.length()>UserCommandCenter.enableArchivingBinChange.length)
					((UserCommandCenter)uccRun).enableArchivingBinChange=new boolean[value.length()];

				for (int i=0;i<value.length();i++) {
					if (value.substring(i,i+1).equalsIgnoreCase("1")) {
						((UserCommandCenter)uccRun).enableArchivingBinChange[i]=true;
					}
					else {
						((UserCommandCenter)uccRun).enableArchivingBinChange[i]=false;
					}
				}
			}
			else if (id==2) {
				// A value that does not parse leaves the previous setting in place; the same holds
				// for each numeric row below.
				try {
					UserCommandCenter.histRecCvarTabCheck=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==3) {
				try {
					UserCommandCenter.histRecCvarIdNameCheck=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==4) {
				try {
					UserCommandCenter.histRecTspanDefaultPeriod=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==5) {
				try {
					UserCommandCenter.histRecConfigCheckPeriod=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==6) {
				try {
					UserCommandCenter.histRecUpdateCheckPeriod=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==7) {
				try {
					UserCommandCenter.histRecMaxDataWait=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==8) {
				try {
					UserCommandCenter.maxWaitToGetResult=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==9) {
				try {
					UserCommandCenter.maxWaitGetSetCommand=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==10) {
				try {
					UserCommandCenter.maxWaitActualValueUpdate=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==11) {
				try {
					UserCommandCenter.minWaitActualValueUpdate=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==100) {
				try {
					UserCommandCenter.maxConnectedElems=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==101) {
				try {
					UserCommandCenter.maxIoPorts=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==102) {
				try {
					UserCommandCenter.maxCharNote=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==103) {
				try {
					UserCommandCenter.maxNts=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==104) {
				try {
					UserCommandCenter.inxCvar=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==105) {
				try {
					UserCommandCenter.maxNparam=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==106) {
				try {
					UserCommandCenter.cVarMaxCharName=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==107) {
				try {
					UserCommandCenter.cVarMaxCharNote=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==108) {
				try {
					UserCommandCenter.cVarRecording_default=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==109) {
				try {
					UserCommandCenter.cVarSecurRead_default=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==110) {
				try {
					UserCommandCenter.cVarSecurModif_default=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==111) {
				try {
					UserCommandCenter.cVarSecurOverride_default=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==112) {
				try {
					UserCommandCenter.cVarOverrideTcpPort_default=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==113) {
				try {
					UserCommandCenter.cVarMonitor_default=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==114) {
				try {
					UserCommandCenter.cVarInitReal_default=Double.parseDouble(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==115) {
				try {
					UserCommandCenter.cVarInitBin_default=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==116) {
				try {
					UserCommandCenter.cVarInitInt_default=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==117) {
				try {
					// Row 117 is stored as text and copied without parsing.
					UserCommandCenter.cVarDescription_default=value;
				}
				catch (Exception e) {
				}
			}
			else if (id==118) {
				try {
					UserCommandCenter.cVarAlarmHL_default=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==119) {
				try {
					UserCommandCenter.cVarOverrideTime_default=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==120) {
				try {
					UserCommandCenter.cVarOverrideStopTime_default=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==121) {
				try {
					UserCommandCenter.cVarAlarmOnDelay_default=Long.parseLong(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==200) {
				try {
					UserCommandCenter.maxHistRec=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==201) {
				try {
					UserCommandCenter.maxOnChipSim=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==202) {
				try {
					UserCommandCenter.maxOnPc=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==203) {
				try {
					UserCommandCenter.maxDynOvrd=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==204) {
				try {
					UserCommandCenter.maxCmdProc=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==205) {
				try {
					UserCommandCenter.maxRtProc=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==206) {
				try {
					UserCommandCenter.opSizBuff=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
			else if (id==207) {
				try {
					UserCommandCenter.opDtPacket=Integer.parseInt(value);
				}
				catch (Exception e) {
				}
			}
		}

		conn.close();
	}
	catch (Exception e) {
		int i=0;
		i++;
	}
}

/**
 * Rewrites one flag row, 0, 1 or 21, from the whole in-memory array rather than a single slot:
 * true, false, true becomes 101. Any other id writes an empty value. Errors are ignored and leave
 * the row as it was.
 */
void updateUccConfigParams_Recording(int id, int histRecIndex, boolean value) {
	try {
		Connection conn = DriverManager.getConnection(((UserCommandCenter)uccRun).url,
					((UserCommandCenter)uccRun).adminUsername, ((UserCommandCenter)uccRun).adminPassw);
		Statement stmt = conn.createStatement();
		stmt.executeUpdate("USE "+((UserCommandCenter)uccRun).dcuConfigName);

		String newValue="";
		if (id==0) {
			for (int i=0;i<UserCommandCenter.enableHistoryRecordingToDB.length;i++) {
				if (UserCommandCenter.enableHistoryRecordingToDB[i]) newValue=newValue + "1";
				else newValue=newValue + "0";
			}
		}
		else if (id==1) {
			for (int i=0;i<UserCommandCenter.enableMonitoringToDB.length;i++) {
				if (UserCommandCenter.enableMonitoringToDB[i]) newValue=newValue + "1";
				else newValue=newValue + "0";
			}
		}
		else if (id==21) {
			for (int i=0;i<UserCommandCenter.enableArchivingBinChange.length;i++) {
				if (UserCommandCenter.enableArchivingBinChange[i]) newValue=newValue + "1";
				else newValue=newValue + "0";
			}
		}

		// make update
		String req="UPDATE "+((UserCommandCenter)uccRun).dcuConfigName_uccParams
			  +" SET value='"+newValue+"'"
			  +" WHERE id="+id;
		stmt.executeUpdate(req);
		conn.close();
	}
	catch (Exception e) {
	}
}

/**
 * Watches one running unit's status text for three conditions, each with its own timer and a
 * single alarm after more than 180000 ms: no Receiving with both markers present, a buffer number
 * of 1000 or more, and an insert time of 2000 us or more. A value back in range resets its timer.
 */
void checkHistoryRecordingReceiving(int unitid, String stMess, HistoryRecordingRunnable HRR) {

	int buffinx=stMess.indexOf("Buffer:");
	int valinx=stMess.indexOf("Var.insert:");
	if ((stMess.indexOf("Receiving")>=0) && (valinx>=0) && (buffinx>=0)) {
		HRR.lastReceive=-1;
		HRR.longWaitLogged=false;

		// Buffer: is 7 characters, so the number starts right after it and runs to the next comma
		// and space; in ...Buffer:1200, Var.insert:350us/rec it reads 1200, which starts the
		// overload timer.
		String s=stMess.substring(buffinx+7);
		int buffend=s.indexOf(", ");
		s=s.substring(0,buffend);
		try {
			int b=Integer.parseInt(s);
			if (b<1000) {
				HRR.lastBufferOverload=-1;
				HRR.longBufferOverload=false;
			}
			else {
				if (HRR.lastBufferOverload<0) {
					HRR.lastBufferOverload=System.currentTimeMillis();
				}
				else {
					long t=System.currentTimeMillis()-HRR.lastBufferOverload;
					if (HRR.longBufferOverload==false && t>180000) {
						UserCommandCenter.updateLog("37_ALARM: DCU "+unitid+" Recording service buffer overload more than 3min.");
						HRR.longBufferOverload=true;
					}
				}
			}
		}
		catch (Exception xee) {
		}

		// Var.insert: is 11 characters and the number runs to us/rec; 350 in the example is under
		// 2000 and clears the slow-insert timer.
		String s2=stMess.substring(valinx+11);
		int valend=s2.indexOf("us/rec");
		s2=s2.substring(0,valend);
		try {
			int b=Integer.parseInt(s2);
			if (b<2000) {
				HRR.lastMysqlOverload=-1;
				HRR.longMysqlOverload=false;
			}
			else {
				if (HRR.lastMysqlOverload<0) {
					HRR.lastMysqlOverload=System.currentTimeMillis();
				}
				else {
					long t=System.currentTimeMillis()-HRR.lastMysqlOverload;
					if (HRR.longMysqlOverload==false && t>180000) {
						UserCommandCenter.updateLog("36_ALARM: DCU "+unitid+" Mysql insert slow (>2000us) for more than 3min.");
						HRR.longMysqlOverload=true;
					}
				}
			}
		}
		catch (Exception xee) {
		}
	}
	else {
		// Text lacking those markers starts or continues the not-receiving timer; a later
		// receiving pass resets it.
		if (HRR.lastReceive<0) {
			HRR.lastReceive=System.currentTimeMillis();
		}
		else {
			if (HRR.longWaitLogged==false) {
				long t=System.currentTimeMillis()-HRR.lastReceive;
				if (t>180000) {
					UserCommandCenter.updateLog("35_ALARM: DCU "+unitid+" Recording service not receiving more than 3min.");
					HRR.longWaitLogged=true;
				}
			}
		}
	}
}

}
