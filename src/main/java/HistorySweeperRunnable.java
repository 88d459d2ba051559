/*
 * Runs as a background loop that deletes old rows from per-DCU history databases and archive
 * databases, keeping for each table only a time window that ends at that table's newest timestamp.
 * run() waits up to five minutes, connects with the admin account, and then repeats three steps.
 * First it reads recordingSettings and cvarIdTab of every recording service into the checked*
 * arrays. Next the sweep uses those arrays to trim eventTab, dcuState and each control-variable
 * table. About once a day it trims the archive cvarValTab_ tables. The forcedCleanUp fields
 * replace the usual delete queries for one pass and are then cleared. The mess field carries the
 * current status text.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * HistorySweeperRunnable is responsible for the actual data clean-up.<br>
 * It regularly checks configuration of all data-bases. If a configuration is
 * changed, the corresponding data time-span is also updated. In particular the
 * following tables are checked and cleaned : eventTab, dcuState and all
 * existing tables for control-variable history data. The "raw history
 * tables" in the data base must exist.
 */
public class HistorySweeperRunnable implements Runnable {
	/**
	 * The arrays are sized by maxHistRec() slots and maxControlVar() variables, and histRunPar is
	 * indexed by the same slot number. Any non-null element is later cast to
	 * HistoryRecordingRunnable; a failed cast falls into the per-slot catch and sets configErr.
	 */
	public HistorySweeperRunnable(String URLpar, String adminUsername,
			String adminPassw, Runnable[] histRunPar,
			ArchiveRunnable archiveRunPar) {
		url = URLpar;
		this.adminUsername = adminUsername;
		this.adminPassw = adminPassw;
		histRecRun = histRunPar;
		archiveRunnable = archiveRunPar;
		mess = "Initializing...";
		stopFlag = false;
		nCheckedHRS = 0;
		checkedHRSs = new String[UserCommandCenter.maxHistRec()];
		checkedHRScVars = new String[UserCommandCenter.maxHistRec()][DcuControlApp
				.maxControlVar()];
		checkedHRScVarTspans = new long[UserCommandCenter.maxHistRec()][DcuControlApp
				.maxControlVar()];
		eventsTspan = new long[UserCommandCenter.maxHistRec()];
		dcuStateTspan = new long[UserCommandCenter.maxHistRec()];
		cvarGeneralTspan = new long[UserCommandCenter.maxHistRec()];
	}

	/**
	 * Status text that is rewritten at each step; during waits it also shows configErr and
	 * sweepErr.
	 */
	String mess;
	/**
	 * Checked between steps and sleeps, so setting it stops run() only after the current statement
	 * or sleep ends.
	 */
	boolean stopFlag;

	/**
	 * Database name per slot. It is null when the last configuration check failed for that slot or
	 * found no variables, and the sweep skips such slots.
	 */
	String[] checkedHRSs;
	/**
	 * One past the highest slot that passed the configuration check, so the sweep loop stops there
	 * and skips earlier null slots individually.
	 */
	int nCheckedHRS;
	/**
	 * Filled contiguously from index 0, with the unused tail left null.
	 */
	String[][] checkedHRScVars; // c.var.tables
	/**
	 * Keep-window per variable in the same units as the sampleTime column, aligned index-for-index
	 * with checkedHRScVars.
	 */
	long[][] checkedHRScVarTspans; // c.var.tables
	long[] eventsTspan; // eventTab
	long[] dcuStateTspan; // dcuState tab;
	long[] cvarGeneralTspan; // If set (>0) cVarTspans is ignored!
	long lastKill = -1;
	boolean longKillLogged = false;
	/**
	 * When true, the next loop iteration sweeps even if the period has not elapsed and swaps in
	 * the forced queries. It is cleared after that pass.
	 */
	boolean forcedCleanUp = false;
	int forcedCleanUpDataType = 0; // 0- Events (with type<60)
	// 1-Events ALL
	// 2 -Control Variables
	long forcedCleanUpTimeToKept = 0; // (-1) : Truncate

	String url;
	String adminUsername;
	String adminPassw;
	Runnable[] histRecRun;
	ArchiveRunnable archiveRunnable;

	@Override
	public void run() {
		long dT;

		Connection conn = null;
		while (!stopFlag) {
			try {

				UserCommandCenter.updateLog("102_NOTE: History Sweeper started.");
				// Waits up to 100 × 3 s = 300 s, so a stop request is noticed within 3 s. This
				// delay repeats after every restart of the outer loop.
				for (int cc = 0; cc < 100; cc++) {
					Thread.sleep(3000); // initial delay, interrupted by stopFlag
					if (stopFlag) {
						break;
					}
				}

				mess = "Connnecting to DB";
				// Ask for database
				conn = DriverManager.getConnection(url, adminUsername,
						adminPassw);
				Statement stmt = conn.createStatement();
				String actState = "Init"; // current activity for monitoring.
				long connectionTimeStamp = System.currentTimeMillis();
				long lastHistRecUpdateCheck = 0; // check records
				long lastHistRecConfigCheck = 0;
				long lastArchiveCheck = 0;
				// 24 × 3600 × 1000 = 86,400,000 ms.
				long archiveCheckPeriod = 24 * 3600 * 1000; // check once a day.

				String configErr = ""; // error while opening config.
				String sweepErr = ""; // error while sweeping
				while (!stopFlag) {

					// The time left until each check is due. Both last* values start at 0, so on
					// the first pass both are negative and no wait happens.
					long dtWait1 = UserCommandCenter.histRecConfigCheckPeriod()
							- (System.currentTimeMillis() - lastHistRecConfigCheck);
					long dtWait2 = UserCommandCenter.histRecUpdateCheckPeriod()
							- (System.currentTimeMillis() - lastHistRecUpdateCheck);
					// The loop waits only when both checks are more than 1 s away, and the
					// connection is closed meanwhile. For example, dtWait1 = 40000 and dtWait2 =
					// 12000 give dt = 12000 ("12sec"). The loop sleeps 5000 ms, reconnects and
					// re-evaluates.
					if ((dtWait1 > 1000) && (dtWait2 > 1000)) {
						conn.close();
						stmt.close();
						long dt = dtWait1;
						if (dt > dtWait2) {
							dt = dtWait2;
						}
						mess = "Waiting next sweep/config. for " + dt / 1000
								+ "sec " + configErr + " " + sweepErr;

						try {
							if (dt > 5000) {
								dt = 5000; // check for kill if wait for longer
							}
							if (dt > 0) {
								Thread.sleep(dt);
							}
						} catch (Exception e) {
							mess = "Error while " + mess + " SERVICE KILLED!";
							return;
						}
						conn = DriverManager.getConnection(url, adminUsername,
								adminPassw);
						stmt = conn.createStatement();
						connectionTimeStamp = System.currentTimeMillis();
					}
					if (stopFlag) {
						break;
					}

					// reconnect to data base
					if ((System.currentTimeMillis() - connectionTimeStamp) > UserCommandCenter.maxDBconnectionTime) {
						conn.close();
						stmt.close();
						Thread.sleep(100);
						conn = DriverManager.getConnection(url, adminUsername,
								adminPassw);
						stmt = conn.createStatement();
						connectionTimeStamp = System.currentTimeMillis();
					}
					// Check for configurations of history sweeper services.
					// Check as a first step !

					dT = System.currentTimeMillis() - lastHistRecConfigCheck;
					if (dT > UserCommandCenter.histRecConfigCheckPeriod()) {
						actState = "Checking configurations";
						mess = actState;
						lastHistRecConfigCheck = System.currentTimeMillis();
						configErr = "";
						// Clears every slot before re-reading, so a DCU whose configuration now
						// fails or has no variables drops out of the sweep.
						nCheckedHRS = 0;
						for (int ihs = 0; ihs < UserCommandCenter
								.maxHistRec(); ihs++) {
							mess = actState + " cleaning " + ihs;
							checkedHRSs[ihs] = null;
							for (int icv = 0; icv < DcuControlApp
									.maxControlVar(); icv++) {
								checkedHRScVars[ihs][icv] = null;
							}
						}

						// Check configuration history recording services.
						for (int ihs = 0; ihs < UserCommandCenter
								.maxHistRec(); ihs++) {

							// Empty slots are skipped but still incur the 1 s pause below, so one
							// check takes at least maxHistRec() seconds.
							if (histRecRun[ihs] != null) {

								try {

									String hsdbname = ((HistoryRecordingRunnable) histRecRun[ihs]).dcuDB;

									mess = actState + " for DCU no." + hsdbname;
									stmt.executeUpdate("USE " + hsdbname);
									ResultSet resultSet = stmt
											.executeQuery("SELECT * FROM recordingSettings");

									// use default if not specified otherwise
									if (resultSet.next()) {
										eventsTspan[ihs] = resultSet
												.getLong("eventTimeSpan"); // eventTab
										dcuStateTspan[ihs] = resultSet
												.getLong("dcuStateTimeSpan"); // dcuState
																				// tab;
										cvarGeneralTspan[ihs] = resultSet
												.getLong("cvarGeneralTimeSpan");
									} else {
										eventsTspan[ihs] = UserCommandCenter
												.histRecTspanDefaultPeriod();
										dcuStateTspan[ihs] = UserCommandCenter
												.histRecTspanDefaultPeriod();
										cvarGeneralTspan[ihs] = 0; // use
																	// specified
																	// in
																	// cvarIdTab
									}
									resultSet = stmt
											.executeQuery("SELECT * FROM cvarIdTab");
									int ncv = 0;
									// With more cvarIdTab rows than maxControlVar(), the index
									// exception is caught below as a configErr, and the slot is
									// not listed.
									while (resultSet.next()) {
										long tspan = (resultSet
												.getLong("timespan"));
										int icvar = resultSet.getInt("id");
										checkedHRScVars[ihs][ncv] = UserCommandCenter
												.createCvarTabName(icvar);
										// A general timespan of 0 or less keeps each row's own
										// value, for example 3,600,000. A general value such as
										// 86,400,000 overrides every variable of this DCU.
										if (cvarGeneralTspan[ihs] <= 0) {
											checkedHRScVarTspans[ihs][ncv] = tspan;
										} else {
											checkedHRScVarTspans[ihs][ncv] = cvarGeneralTspan[ihs];
										}
										ncv++;
									}
									// If all parameters were OK add the DCU
									// service to the list to be checked.
									if (ncv > 0) {
										checkedHRSs[ihs] = hsdbname;
										// With slots 0 and 2 valid and slot 1 failing, the value
										// ends at 3 and slot 1 is skipped by the null test.
										nCheckedHRS = ihs + 1;
									}
								} catch (Exception eee) {
									// update error variable, try again next
									// time.
									configErr = "Error " + mess;
								}

							} // histRecRun[ihs]!=null

							if (stopFlag) {
								break;
							}
							Thread.sleep(1000);
						} // for (int ihs ....

					} // if
						// -----------------------------------------------------

					if (stopFlag) {
						break;
					}
					// Check database content for clean-up.

					dT = System.currentTimeMillis() - lastHistRecUpdateCheck;
					// A forced request starts the sweep at once, bypassing the update period.
					if ((dT > UserCommandCenter.histRecUpdateCheckPeriod())
							|| forcedCleanUp) {
						actState = "Checking data time span";
						mess = actState;
						lastHistRecUpdateCheck = System.currentTimeMillis();
						sweepErr = "";

						// sweep data for all connecting (actually active)
						// services
						for (int ihs = 0; (ihs < nCheckedHRS)
								&& (!stopFlag); ihs++) {
							if (checkedHRSs[ihs] == null) {
								continue; // slot without a checked configuration
							}
							try {
								String hsdbname = ((HistoryRecordingRunnable) histRecRun[ihs]).dcuDB;
								actState = "Checking " + hsdbname;
								mess = actState + " - sweeping events";

								// The dcuState queries further down run in whatever database this
								// USE selects.
								stmt.executeUpdate("USE " + hsdbname);
								// The cutoff is measured from the table's newest row rather than
								// the clock. A DCU that stopped recording therefore keeps its last
								// window, and an empty table is left untouched.
								String qry1 = "SELECT * FROM eventTab ORDER BY eventUnitTime DESC LIMIT 1";
								ResultSet resultSet = stmt.executeQuery(qry1);
								if (resultSet.next()) {
									long stim = resultSet
											.getLong("eventUnitTime");
									// For example, a newest eventUnitTime of 10,000,000 and a span
									// of 3,600,000 give stim_min = 6,400,000, so older rows are
									// deleted.
									long stim_min = stim - eventsTspan[ihs];

									qry1 = "DELETE FROM eventTab WHERE eventUnitTime<"
											+ String.valueOf(stim_min);
									// A forced pass ignores the span. A negative cutoff truncates
									// the table, type 0 removes only events with eventType below
									// 60 before the cutoff, and any other type removes all events
									// before it.
									if (forcedCleanUp) {
										if (forcedCleanUpTimeToKept < 0) {
											qry1 = "TRUNCATE TABLE eventTab"; // truncate
																				// table
										} else if (forcedCleanUpDataType == 0) {
											qry1 = "DELETE FROM eventTab WHERE eventUnitTime<"
													+ String.valueOf(forcedCleanUpTimeToKept)
													+ " AND eventType<60";
										} else {
											qry1 = "DELETE FROM eventTab WHERE eventUnitTime<"
													+ String.valueOf(forcedCleanUpTimeToKept);
										}

									}
									stmt.executeUpdate(qry1);
									Thread.sleep(400);
								}
							} catch (Exception eee) {
								// The local mess shadows the field, so the error text is appended
								// to the previous status. The 10 s pause that follows is a
								// back-off, and an interrupt there ends run().
								String mess = this.mess;
								this.mess = mess + "Error: " + actState;
								sweepErr = this.mess;
								try {
									Thread.sleep(10000);
								} catch (Exception e) {
									this.mess = "SERVICE KILLED while "
											+ this.mess;
									return;
								}
							}

							// - dcu state table
							mess = actState + " - sweeping dcu state";
							String qry2 = "SELECT * FROM dcuState ORDER BY unitTime DESC LIMIT 1";
							try {
								ResultSet resultSet = stmt.executeQuery(qry2);
								if (resultSet.next()) {
									long stim = resultSet.getLong("unitTime");
									long stim_min = stim
											- dcuStateTspan[ihs];
									qry2 = "DELETE FROM dcuState WHERE unitTime<"
											+ String.valueOf(stim_min);

									// Forced dcuState cleanup applies for every
									// forcedCleanUpDataType; only the cutoff sign picks truncate
									// or delete.
									if (forcedCleanUp) {
										if (forcedCleanUpTimeToKept < 0) {
											qry2 = "TRUNCATE TABLE dcuState"; // truncate
																				// table
										} else {
											qry2 = "DELETE FROM dcuState WHERE unitTime<"
													+ String.valueOf(forcedCleanUpTimeToKept);
										}
									}
									stmt.executeUpdate(qry2);
								}
							} catch (Exception eee) {
								mess = "Error: " + mess;
								sweepErr = sweepErr + mess;
								try {
									Thread.sleep(10000);
								} catch (Exception e) {
									mess = "SERVICE KILLED while " + mess;
									return;
								}
							}

							// Sweep data in history tables of control variables
							String qry;
							int ncv = 0;
							mess = actState + " - sweeping c.variables ";
							String mess1 = mess;
							boolean chkok = true;
							String errVars = "";
							// The config check nulls every slot and fills names contiguously from
							// index 0, so the first null or the end of the array ends this DCU's
							// variable list.
							while (ncv < checkedHRScVars[ihs].length
									&& checkedHRScVars[ihs][ncv] != null) {

								try {
									long delStartTime = System
											.currentTimeMillis();
									mess = mess1 + checkedHRScVars[ihs][ncv];

									// Selects the DCU database again for each variable, using the
									// name recorded during the configuration check.
									stmt.executeUpdate("USE "
											+ checkedHRSs[ihs]);
									qry = "SELECT * FROM "
											+ checkedHRScVars[ihs][ncv]
											+ " ORDER BY sampleTime DESC LIMIT 1";
									ResultSet resultSet = stmt.executeQuery(qry);
									if (resultSet.next()) {
										long stim = resultSet
												.getLong("sampleTime");
										long stim_min = stim
												- checkedHRScVarTspans[ihs][ncv];
										qry = "DELETE FROM "
												+ checkedHRScVars[ihs][ncv]
												+ " WHERE sampleTime<"
												+ String.valueOf(stim_min);
										// Control-variable tables take the forced query only for
										// data type 2; other forced types keep the normal
										// span-based delete here.
										if (forcedCleanUp
												&& forcedCleanUpDataType == 2) {
											if (forcedCleanUpTimeToKept < 0) {
												qry = "TRUNCATE TABLE "
														+ checkedHRScVars[ihs][ncv];
											} else {
												qry = "DELETE FROM "
														+ checkedHRScVars[ihs][ncv]
														+ " WHERE sampleTime<"
														+ String.valueOf(forcedCleanUpTimeToKept);
											}
										}

										stmt.executeUpdate(qry);

										// logging of intervals
										long delTime = System
												.currentTimeMillis()
												- delStartTime;
										mess = mess1 + checkedHRScVars[ihs][ncv]
												+ " del.tim:" + delTime
												+ " tspan:"
												+ checkedHRScVarTspans[ihs][ncv];

										// Appends the local date and time of the cutoff to the
										// status; the month gets +1 because Calendar months start
										// at 0.
										Calendar cld = Calendar.getInstance();
										cld.setTimeInMillis(stim_min);
										int h1 = cld.get(Calendar.HOUR_OF_DAY);
										int m1 = cld.get(Calendar.MINUTE);
										int s1 = cld.get(Calendar.SECOND);
										int y1 = cld.get(Calendar.YEAR);
										int d1 = cld.get(Calendar.DAY_OF_MONTH);
										int mt1 = cld.get(Calendar.MONTH) + 1;

										mess = mess + " kept:" + y1 + "-" + mt1
												+ "-" + d1 + " " + h1 + ":"
												+ m1 + ":" + s1;
										// end logging of intervals
										if (delTime > 1000) {
											if (delTime > 5000) {
												delTime *= 4;
											}
											if (delTime > 20000) {
												delTime = 60000;
											}
											Thread.sleep(delTime * 2); // wait
																		// twice
																		// the
																		// delete
																		// time
										} else if (delTime < 800) {
											Thread.sleep(800);
										} else {
											Thread.sleep(delTime * 2);
										}
										if (stopFlag) {
											// Leaves the variable loop at once, skipping the ncv++
											// and the 1 s pause; the DCU loop condition then stops
											// too.
											break;
										}

									} // if(resultSet.next()) {
								} catch (Exception eee) {
									// A failing variable does not stop the others. Its indices
									// collect in errVars, for example "2,5,", and are reported
									// after the loop.
									chkok = false;
									errVars = errVars + String.valueOf(ncv)
											+ ",";
									mess = mess1 + checkedHRScVars[ihs][ncv]
											+ " " + eee.getMessage();
									System.out.print("ERROR DELETING DATA "
											+ checkedHRScVars[ihs][ncv] + "\n");
									eee.printStackTrace();
								}

								ncv++;
								Thread.sleep(1000);
							}

							if (!chkok) {
								mess = "Error:" + mess + " problem for "
										+ errVars;
								sweepErr = sweepErr + mess;
								// SERVICE KILL CODE
								try {
									Thread.sleep(10000);
								} catch (Exception e) {
									mess = "SERVICE KILLED while " + mess;
									return;
								}
							}
							// A 10 s pause between DCUs spreads the database load.
							Thread.sleep(10000);

						} // for(ihs (histService-loop)

					} // if(time to execute)

					// ------------------------------------------------------------
					// Check for archive tables

					dT = System.currentTimeMillis() - lastArchiveCheck;
					// The timestamp is updated only after a complete archive pass. If the archive
					// runnable is absent or not ready, or the pass throws, the pass is retried on
					// the next loop iteration.
					if (dT > archiveCheckPeriod) {
						Connection connArchive = null;

						try {
							if ((archiveRunnable != null)
									&& (archiveRunnable.Ndcu > 0)
									&& archiveRunnable.initDone) {
								mess = "Sweeping archive";
								connArchive = DriverManager.getConnection(url,
										adminUsername, adminPassw);
								Statement stmtArchive = conn.createStatement();
								Thread.sleep(15000);

								for (int i = 0; i < archiveRunnable.Ndcu; i++) {

									mess = mess + " DCU "
											+ archiveRunnable.dcuId[i]
											+ " c.var.";
									String mess1 = mess;
									try {
										stmtArchive
												.executeUpdate("USE "
														+ UserCommandCenter
																.archiveDbPrefix()
														+ archiveRunnable.dcuId[i]);
										// Tables are named cvarValTab_0 through
										// cvarValTab_(nCvar[i]−1) in the database
										// archiveDbPrefix() + dcuId[i].
										for (int iv = 0; iv < archiveRunnable.nCvar[i]; iv++) {
											String qry = "SELECT * FROM cvarValTab_"
													+ iv
													+ " ORDER BY sampleTime DESC LIMIT 1";
											ResultSet resultSet = stmtArchive
													.executeQuery(qry);
											if (resultSet.next()) {
												long stim = resultSet
														.getLong("sampleTime");
												// Archive spans are in seconds and are converted to
												// ms; for example, 86400 s keeps 86,400,000 ms
												// before the newest sample.
												long stim_min = stim
														- archiveRunnable.timeSpanSec[i]
														* 1000L;
												qry = "DELETE FROM cvarValTab_"
														+ iv
														+ " WHERE sampleTime<"
														+ String.valueOf(stim_min);
												long delStartTime = System
														.currentTimeMillis();
												stmtArchive.executeUpdate(qry);

												// logging of intervals

												long delTime = System
														.currentTimeMillis()
														- delStartTime;
												mess = mess1 + iv
														+ " del.Time:"
														+ delTime;

												if (delTime > 1000) {
													if (delTime > 5000) {
														delTime *= 4;
													}
													if (delTime > 20000) {
														delTime = 60000;
													}
													Thread.sleep(delTime * 2); // wait
																				// twice
																				// the
																				// delete
																				// time
												} else if (delTime < 800) {
													Thread.sleep(800);
												} else {
													Thread.sleep(delTime * 2);
												}
												if (stopFlag) {
													// Leaves this DCU's variable loop; the check after
													// the catch then leaves the DCU loop as well.
													break;
												}
											}
											Thread.sleep(1000);
										}

									} catch (Exception e) {
										mess = mess
												+ "Error archive sweep DCU "
												+ archiveRunnable.dcuId[i];
									}
									if (stopFlag) {
										break;
									}
									Thread.sleep(10000); // idle between tab
															// units

								} // For(i (tables dcu)
								connArchive.close();
								lastArchiveCheck = System
										.currentTimeMillis();
							} // archiveRunnable != null
						} catch (Exception e) {
							mess = mess + "Error archive sweep";
							if (connArchive != null)
								connArchive.close();
						} // catch
					} // if time ok for archive sweeping

					// The dialog is non-modal, so the sweeper continues at once. It appears after
					// the forced pass, whether or not its statements succeeded.
					if (forcedCleanUp) {
						JOptionPane optionPane = new JOptionPane(
								"Requested forced database clean-up finished.",
								JOptionPane.INFORMATION_MESSAGE,
								JOptionPane.DEFAULT_OPTION, null,
								new Object[] {}, null);
						JDialog dialog = new JDialog();
						dialog.setModal(false);
						dialog.setTitle("History Database Clean Up");
						dialog.setLocationRelativeTo(null);
						dialog.setContentPane(optionPane);
						dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
						dialog.pack();
						dialog.setVisible(true);

						forcedCleanUp = false;
					}
				} // while
				mess = "Out of execution loop!";
			} // ************** end of try()
			catch (Exception e) {
				mess = "Error:" + mess;
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception eee) {
			}

			if (stopFlag) {
				break;
			}
			try {
				Thread.sleep(30000);
			} catch (Exception e) {
				mess = mess + "Error:" + mess + " SERVICE KILLED!";
				return;
			}

		} // while
		mess = "SERVICE KILLED!";
	}
}
