/*
 * Keeps a history recording service running for one unit, backed by a MySQL database. Each round
 * opens a JDBC connection and makes sure the log, actual-values and per-variable tables exist. It
 * then binds a server socket on localPort and starts a HistoryListeningRunnable thread that shares
 * that socket through a one-element array. While the listener lives, this class reloads variable
 * ids and names from cvarIdTab and copies the listener's newest samples into the actual-values
 * table with an upsert. It also replaces aged connections and writes notes to the log table, and
 * run repeats the whole cycle every 5 seconds until stopService sets stopFlag.
 */
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class HistoryRecordingRunnable implements Runnable {
    /**
     * Private copies are made in the constructor; only cryptkey is handed on to the listener.
     */
    byte[] c_key, cryptkey;
    InetAddress dcuIp;
    int tcpport, localPort;
    long userId;
    String pass;
    String dcuDB;
    public int unitId;
    long lastReceive = -1;
    boolean longWaitLogged = false;
    long lastBufferOverload = -1;
    boolean longBufferOverload = false;
    long lastMysqlOverload = -1;
    boolean longMysqlOverload = false;

    long lastModbusWarning = -1;
    boolean modbusWarningLogged = false;
    long lastModbusError = -1;
    boolean modbusErrorLogged = false;
    public String mess;
    boolean temp;
    boolean stopFlag;
    long dieTime;
    /**
     * Both flags are copied onto the current listener on every pass of the listening loop, so a
     * change takes effect without a restart.
     */
    boolean recordToHistDB = true;
    boolean recordMonitoring = false;
    String uname, upass, url;
    String names[];
    int ids[];
    int nNames;
    long nRestarts;
    int errRestart;
    HistoryListeningRunnable list;
    Thread listt;
    /**
     * The array reference itself is given to the listener, so a socket placed in or removed from
     * element 0 here is reached through that same reference.
     */
    ServerSocket servSct[]; //one-element array
   
    /**
     * Shared with createUpdateActualValuesTab, which can only work after
     * receiveUserBusHistoryRecording has opened this connection.
     */
    Connection connAct;    
     
    public HistoryRecordingRunnable(InetAddress dcuIp1, byte[] cryptkey1,  
    		int localPort1, String dcuDB1, int unitId1, String uname1, String upass1, String url1, boolean temp1, 
			 byte c_key1[], int tcpport1, long userId1, String pass1) {
	mess = "Listening initialization";
	dcuIp = dcuIp1;
	// Copied element by element so later changes to the caller's arrays do not reach this
	// instance.
	c_key = new byte[c_key1.length];
	for(int i = 0; i < c_key1.length; ++i) c_key[i] = c_key1[i];
	tcpport = tcpport1;
	userId = userId1;
	pass = pass1;
	cryptkey = new byte[cryptkey1.length];
	for(int i = 0; i < cryptkey1.length; ++i) cryptkey[i] = cryptkey1[i];
    localPort = localPort1;
    dcuDB = dcuDB1;
    unitId = unitId1;
    uname = uname1;
    upass = upass1;
    url = url1;
	temp = temp1;
  stopFlag = false;
  dieTime = -1;
  temp = temp1;
  list = null;
  listt = null;
  // The slot starts empty; the socket is bound inside each listening round.
  servSct = new ServerSocket[1];
  updatingActualValuesTab = false;
  nRestarts = 0;
  errRestart = 0;
  lastKill = -1;
  longKillLogged = false;
    }

    public void run() {
	actState = 0;
  while(!stopFlag) {
		// The result (0 after a stop, 1 or 9 when a retry sleep is interrupted) becomes errRestart
		// and is printed in the next restart note.
		errRestart = receiveUserBusHistoryRecording();
    nRestarts ++;
		try {Thread.sleep(5000);} catch(Exception e) {}
	}
    }
    public boolean isTemporary() {
	return temp;
    }

    /**
     * Only sets the flag; the loops react at their next check, the idle wait within at most one
     * second.
     */
    public void stopService() {
	stopFlag = true;
    }

  long lastKill = -1;
  boolean longKillLogged = false;

  boolean updatingActualValuesTab = false;
	
	int actState = -1;
  /**
   * The outer loop rebuilds everything after an exception; the inner loops run listening rounds
   * until stopFlag is set or the listener thread dies.
   */
  public int receiveUserBusHistoryRecording() {
    actState = 1;
  long nReinit = 0;
  while(!stopFlag)  {
    try {

      // Rows of cvarIdTab are stored by position, so the table must not hold more rows than
      // maxControlVar().
      names = new String[DcuControlApp.maxControlVar()];
      ids = new int[DcuControlApp.maxControlVar()];
      long actUpdateTime = 0;
      long cvarTabCheckTime = 0;
      nNames = 0;
      // tms is a ring of the last 30 measured gaps; itms wraps from 29 back to 0.
      final int pocet = 30;
      long tms[] = new long[pocet];
      int itms = 0;

		    // Load the JDBC driver
		    String driverName = "com.mysql.jdbc.Driver";

		    Class.forName(driverName);
		    // the connection of a round that ended in an exception is closed before a new one
		    if(connAct != null) connAct.close();
		    connAct = DriverManager.getConnection(url, uname, upass);
            Statement stmtAct = connAct.createStatement();  
		stmtAct.executeUpdate("USE "+dcuDB);
		ResultSet resultSet;
		DatabaseMetaData dbm = connAct.getMetaData();
		resultSet = dbm.getTables(dcuDB, null, UserCommandCenter.ActualValuesTab(), null);
		// Both tables are ensured before the first registerToLog, so the restart note has a log
		// table to go into.
		if(!resultSet.next()) createActualValues(stmtAct);
		resultSet = dbm.getTables(dcuDB, null, UserCommandCenter.RecLogTabName(), null);
		if(!resultSet.next()) {
		    String s1 = 
			((("CREATE TABLE "+UserCommandCenter.RecLogTabName())+"(")+
			 "noteType INT,"+
			 " noteText VARCHAR(512),"+
			 "noteTime TIMESTAMP) ENGINE = MYISAM");
		    stmtAct.executeUpdate(s1);
		}
      // nRestarts counts calls from run and nReinit counts rebuilds within this call, giving notes
      // such as "no.3.1".
      registerToLog(30, "NOTE: DCU "+unitId+" (Re)Start no."+nRestarts+"."+nReinit+" of history recording (last err "+errRestart+")", stmtAct);  

      nReinit ++;
      long maxwait = 0;
      long nListInit = 0;
			// This first connection serves only the setup above; each listening round opens its
			// own below.
			if (connAct != null) {
		    connAct.close();	
		    stmtAct.close();
			}
      long connectionTimeStamp = 0;
		    while (!stopFlag) {
		  	// A round never inherits the connection of the previous round; the connection is
		  	// replaced first.
		  	connAct.close();
		  	connAct = DriverManager.getConnection(url, uname, upass);
          	stmtAct = connAct.createStatement();  
		    stmtAct.executeUpdate("USE "+dcuDB);
			connectionTimeStamp = System.currentTimeMillis();
			mess = "Listening initialization";
            registerToLog(30, "NOTE: DCU "+unitId+" Listening initialization no."+nListInit, stmtAct);  
			nListInit ++;
			// Passing true lets tables that cannot be repaired be truncated; on success both
			// timers restart, so the periodic checks wait a full interval.
			if(checkCvarTabs(connAct, true)) {
			    actUpdateTime = System.currentTimeMillis();
			    cvarTabCheckTime = System.currentTimeMillis();
			}
			// The previous round's socket is closed before the same port is bound again.
			if(servSct[0] != null) {  
			    servSct[0].close();
			    servSct[0] = null;}
			long ts = System.currentTimeMillis();
			// Binding is retried once per second until it works or a stop is requested; the 1000
			// ms timeout makes blocking accept calls on this socket return regularly.
			while(servSct[0] == null && ! stopFlag) {
			    try {
			    servSct[0] = new ServerSocket(localPort);
			    servSct[0].setSoTimeout(1000);
			    servSct[0].setReceiveBufferSize(1024000);
			    servSct[0].setReuseAddress(true); 
			    System.out.print("Start listening on port "+String.valueOf(localPort)+". Waiting for socket "+String.valueOf(System.currentTimeMillis()-ts)+"ms \n");
			    } catch(Exception ee) {
				servSct[0] = null;
				// An interrupted retry sleep ends the whole method with code 9, closing any socket
				// first.
				try {Thread.sleep(1000);} catch (Exception eee) {
				    if(servSct[0] != null) {
					try {
					    servSct[0].close();
					    servSct[0] = null;
					    return 9;
					} catch(Exception e) { return 9;}
				    }
				    return 9;
				}
			    }
			    mess = "Waiting for server socket.";
			}
			// A listener from an earlier round is asked to stop before a new one gets the same
			// socket array.
			if(list != null) {
			    list.stopFlag = true;
                list = null;
            }
			list = new HistoryListeningRunnable(url, uname, upass, dcuDB, cryptkey, localPort, servSct);
			list.dcuId = unitId;
			listt = new Thread(list);
			listt.start();
			// The listener gets five seconds to start before its status text is copied and
			// actState becomes 2.
			Thread.sleep(5000);
			actState = 2;
			mess = list.mess;
			long actValueUpdate = 0;
			while (!stopFlag) { //During one listening round
			    // Connections older than maxDBconnectionTime are replaced within the round.
			    if(System.currentTimeMillis() - connectionTimeStamp > UserCommandCenter.maxDBconnectionTime) {
                			connAct.close();
				stmtAct.close();
				Thread.sleep(100);
                			connAct = DriverManager.getConnection(url, uname, upass);
                			stmtAct = connAct.createStatement();  
			    stmtAct.executeUpdate("USE "+dcuDB);
			    connectionTimeStamp = System.currentTimeMillis();
			    }
			    // A closed statement also leads to a fresh connection.
			    if(stmtAct.isClosed()) {
			    	connAct = DriverManager.getConnection(url, uname, upass);
			    	stmtAct = connAct.createStatement();  
			    	stmtAct.executeUpdate("USE "+dcuDB);
			    	connectionTimeStamp = System.currentTimeMillis();
			    }
			    try {
				if(list != null) {
						    list.recordToHistDB = recordToHistDB;	
						    list.recordMonitoring = recordMonitoring;	
						}
				
				// A full table check, which also reloads names and ids, runs every
				// histRecCvarTabCheck ms; otherwise only cvarIdTab is reread every
				// histRecCvarIdNameCheck ms.
				if(System.currentTimeMillis() - cvarTabCheckTime > UserCommandCenter.histRecCvarTabCheck()) {
				    checkCvarTabs(connAct, false);
				    actUpdateTime = System.currentTimeMillis();
				    cvarTabCheckTime = System.currentTimeMillis();
				} else if(System.currentTimeMillis() - actUpdateTime > UserCommandCenter.histRecCvarIdNameCheck()) {
				    actUpdateTime = System.currentTimeMillis();
					String qry1 = "SELECT * FROM cvarIdTab";
					resultSet = stmtAct.executeQuery(qry1);
					// The row count comes from moving to the last row; the cursor is then rewound
					// so the loop starts at the first row.
					resultSet.last();
					nNames = resultSet.getRow();
					resultSet.beforeFirst();
					if(nNames > 0) {
				    int i = 0;
				    while (resultSet.next()) {
							ids[i] = resultSet.getInt("id");
							names[i] = resultSet.getString("name");
							++i;
				    }
				}
		    }
		} catch(Exception ee) {
		    // The round continues with the ids and names loaded earlier.
		    registerToLog(31, "WARNING: DCU "+unitId+" update of names nad Ids in ActualValue table failed.", stmtAct);
		}
		try {
		    if(list != null) {  			
			// Passes a stop request on to the listener on every pass.
			list.stopFlag = stopFlag;
			mess = list.mess;
		    }
		} catch(Exception e) {}
		String ss1 = "";
		try { 
		    // actValueUpdate is 0 at the start of each round, so the first pass sees a gap equal
		    // to the current epoch milliseconds and flushes at once if data is waiting.
		    long timeFromUpdate = System.currentTimeMillis() - actValueUpdate;
		    tms[itms] = timeFromUpdate;
		    itms++;
		    if(itms >= pocet) itms = 0;
		    // The upsert is skipped while no names are known or while createUpdateActualValuesTab
		    // is rewriting ids and names.
		    if(timeFromUpdate >= UserCommandCenter.maxWaitActualValueUpdate && nNames > 0 && !updatingActualValuesTab) {
			// The global flag and each per-variable flag are cleared as their values are taken, so
			// each sample is written only once.
			if(list.newData) {
			    list.newData = false;
							    actValueUpdate = System.currentTimeMillis();
			    int nc = 0;
			    // With two changed variables the text becomes "VALUES (5,'a',...),(9,'b',...)"
			    // plus the ON DUPLICATE KEY clause, which overwrites existing rows through the
			    // primary key on id.
			    ss1 = "INSERT INTO "+UserCommandCenter.ActualValuesTab()+"(id, name, sampleTime, sampleValue, actState, valueUccRegisterTime) VALUES ";
			    for(int iv = 0; iv < nNames; ++iv) {
				int cvID = ids[iv];
				// The variable id indexes the listener's arrays directly, so every id in cvarIdTab
				// must be a valid index there.
				if(list.newDataVar[cvID]) {
				    list.newDataVar[cvID] = false;
								
				    if(nc > 0) ss1 += ",";
				    // quotes and backslashes in the name are escaped for the SQL literal
				    ss1 += "("+String.valueOf(cvID)+",'"+String.valueOf(names[iv]).replace("\\", "\\\\").replace("'", "\\'")+"',"+
					String.valueOf(list.actSampleTime[cvID])+","+
					String.valueOf(list.actVal[cvID])+","+
					String.valueOf(list.actStat[cvID])+", "+
					String.valueOf(list.actRegTime[cvID])+")";
								       
				    nc++;
				}	     
			    }            
			    ss1 += " ON DUPLICATE KEY UPDATE sampleTime=VALUES(sampleTime),sampleValue=VALUES(sampleValue), actState=VALUES(actState), name=VALUES(name), valueUccRegisterTime=VALUES(valueUccRegisterTime)";
								
							    // nc is 0 when no single variable changed, and then no statement
							    // is sent.
							    if(nc > 0) stmtAct.executeUpdate(ss1);
			    // The 1000000 ms bound keeps the first pass of a round, whose gap is the whole
			    // epoch time, out of maxwait.
			    if(timeFromUpdate < 1000000 && maxwait < timeFromUpdate) maxwait =  timeFromUpdate;
			} else {
			    // Flagged as due but without new data: wait the minimum interval before polling
			    // again.
			    Thread.sleep(UserCommandCenter.minWaitActualValueUpdate);
			}        
		    } else {
			// Sleeps out the rest of the interval in slices of at most 1000 ms, checking stopFlag
			// after each; with a 2500 ms maximum and 1000 ms elapsed it sleeps 1000 then 500 ms,
			// and it waits at least 2 ms.
			long aWait = UserCommandCenter.maxWaitActualValueUpdate - timeFromUpdate;
			if(aWait < 2) aWait = 2;
			long wait = 1000;
			while(aWait > 0) {
			    wait = 1000;
			    if(aWait < wait) wait = aWait;
			    Thread.sleep(wait);
			    aWait -= wait;
			    if(stopFlag) break;
			}
			// A stop seen during the wait leaves the listening round at once.
			if(stopFlag) break;
		    }
		} catch(Exception e) {
		    mess = mess+" Error update act.val.table";
		    registerToLog(32, "WARNING: DCU "+unitId+" Unsuccessful update of values in ActualValue table.", stmtAct); 
						
		    e.printStackTrace();
		}
		try {
		    String lastState = "??";
		    if(list != null) lastState = String.valueOf(list.actualRecState);
		    if(list != null && listt != null) {
			// A dead listener thread is logged, its stream closed and the round left, so a new
			// listener is built.
			if(!listt.isAlive()) {
			    registerToLog(30, "WARNING: DCU "+unitId+" Listening service killed (in state "+lastState+").", stmtAct);
			    lastKill = System.currentTimeMillis();

			    try {
				if(list.binStream != null) list.binStream.close();
			    } catch(Exception e) {}
					 
			    break;
			}
			// The listener is alive, so kill tracking is reset.
			lastKill = -1;
			longKillLogged = false;
		    } else {
			// No listener object at all is treated the same as a dead one.
			registerToLog(30, "WARNING: DCU "+unitId+" Listening service killed.", stmtAct);
			lastKill = System.currentTimeMillis();
			break;
		    }
		} catch(Exception e) {}
	    }
			
	    try {
			// After a round: request a stop, check for up to 60000 ms for the thread to end, close
			// its socket, drop both references and pause 2 s before the next round.
			long tstamp, dt = 0;
			int ui =unitId;
			if(list != null && listt != null) {
			    list.stopFlag = true;
			    tstamp = System.currentTimeMillis();
			    while(dt < 60000 && listt.isAlive()) {
				dt = System.currentTimeMillis() - tstamp;
			    }
			    registerToLog(30, "WARNING: DCU "+unitId+" Listening service killed after "+dt+"msec", stmtAct);
			}
			if(list.sct != null) try {list.sct.close();}catch(Exception e) {}
			
			listt = null;
			list = null;
				    
			System.gc();
			Thread.sleep(2000);
		}
		catch(Exception e) {}
	    }
	    // Reached after stopFlag ends the round loop; the listener gets up to 2000 ms to finish.
	    if(list != null && listt != null) {
		list.stopFlag = true;
		long tstamp = System.currentTimeMillis();
		long dt = 0;
		while(dt < 2000 && listt.isAlive()) {
		    dt = System.currentTimeMillis() - tstamp;
		}
	    }
	    	if(list != null && list.sct != null) try {list.sct.close();}catch(Exception e) {}
        		
	    listt = null;  
	    list = null;
	} catch(Exception ex) { mess = "ERROR: Database/Listening initialization.";} 
	
	
	try {
	    if(list != null && listt != null) {
		list.stopFlag = true;
		long tstamp = System.currentTimeMillis();
		long dt = 0;
		while(dt < 2000 && listt.isAlive()) {
		    dt = System.currentTimeMillis() - tstamp;
		}
		if(list.sct != null) try {list.sct.close();}catch(Exception e) {}
		listt = null;  
		list = null;
	    }
	    Thread.sleep(1000);
	} catch(Exception ee) {
	    if(servSct[0] != null) {
		try {
		    servSct[0].close();
		} catch(Exception e) {}
		servSct[0] = null;
	    }
	    return 1;
	}
    }
    // Final shutdown once stopFlag is set: stop the listener, release the port and report 0.
    if(list != null && listt != null) {
	list.stopFlag = true;
	long tstamp = System.currentTimeMillis();
	long dt = 0;
	while(dt < 2000 && listt.isAlive()) {
	    dt = System.currentTimeMillis() - tstamp;
	}
	if(list.sct != null) try {list.sct.close();}catch(Exception e) {}
	listt = null;  
	list = null;
    }
    if(servSct[0] != null) {
	try {
	    servSct[0].close();
	} catch(Exception e) {}
	servSct[0] = null;
    }
    System.out.print("Closing history recording service on port "+String.valueOf(localPort)+" \n");
    return 0;	
    
    }
	
  
    /**
     * Prints "type_text" through UserCommandCenter.updateLog, then inserts the note with a
     * prepared statement on the given statement's connection. Any failure is printed and
     * swallowed, so callers never see an exception. The types used are 30 for notes and restarts,
     * 31 and 32 for update warnings, 33 for repairs and 34 for failed creation.
     */
    static void registerToLog(int noteType, String noteText,  Statement stmt) throws Exception {
	try {
	    String ms = String.valueOf(noteType)+"_"+noteText;
	    UserCommandCenter.updateLog(ms);
	    String s = "INSERT INTO "+UserCommandCenter.RecLogTabName()+"(noteType, noteText) VALUES (?, ?)";
	    PreparedStatement ps = stmt.getConnection().prepareStatement(s);
	    try {
		ps.setInt(1, noteType);
		ps.setString(2, noteText);
		ps.executeUpdate();
	    } finally {
		ps.close();
	    }
	    System.out.print(noteText);
	} catch(Exception e) {
	    System.out.print("Unable to register to RecLog table: "+noteText+"\n");
	    e.printStackTrace();
	}
    }	
    /**
     * Checks the log table, the value table of every variable in cvarIdTab, the event table and
     * the state table, refilling ids, names and nNames on the way. It returns true when no
     * exception escaped, even if checkDbTable reported false.
     */
    public boolean checkCvarTabs(Connection conn, boolean truncate) {
	boolean ret = false;
	try {
	    System.out.print("Checking recording tables for unit "+String.valueOf(unitId)+"\n");
      		Statement stmtAct = conn.createStatement();  
	    stmtAct.executeUpdate("USE "+dcuDB);
	    checkDbTable(conn, dcuDB, UserCommandCenter.RecLogTabName(), truncate);
	    
	    String qry1 = "SELECT * FROM cvarIdTab";
	    ResultSet resultSet = stmtAct.executeQuery(qry1);
	    resultSet.last();
	    nNames = resultSet.getRow();
	    resultSet.beforeFirst();
	    if(nNames > 0) {
			int i = 0;
			while (resultSet.next()) {
			    ids[i] = resultSet.getInt("id");
			    names[i] = resultSet.getString("name");
			    // The value table name is derived from the variable id.
			    String tabname = UserCommandCenter.createCvarTabName(ids[i]);
			    checkDbTable(conn, dcuDB, tabname, truncate);
		    i++;		
			}
			i++; 
			i--;
	    }
	    checkDbTable(conn, dcuDB, UserCommandCenter.EventTabName(), truncate);
	    checkDbTable(conn, dcuDB, UserCommandCenter.DcuStateTabName(), truncate);
 	    ret = true;
	} catch(Exception e) {
	    System.out.print("Error: Checking recording tables for unit "+String.valueOf(unitId)+"\n");
	}
	return ret;
    }
    /**
     * An existing table is probed with a one-row SELECT limited to 10000 ms. If the probe fails,
     * REPAIR TABLE is tried, then TRUNCATE when repair throws and truncate is true. A missing
     * table is created from a schema picked by its name, and the method returns false only when
     * truncation or creation fails.
     */
    boolean checkDbTable(Connection conn, String dbname, String tabname, boolean truncate) {
	boolean ret = true;
	try {
		
		Statement stmtAct = conn.createStatement();  
	    stmtAct.executeUpdate("USE "+dbname);
	    DatabaseMetaData dbm = conn.getMetaData();
	    ResultSet resultSet2 = dbm.getTables(dcuDB, null, tabname, null);
	    if (resultSet2.next()) {
		try {
		    String qry1 = "SELECT /*+ MAX_EXECUTION_TIME(10000) */ * FROM "+tabname+" LIMIT 1";
		    Statement stmt2 = conn.createStatement();
		    
		    resultSet2 = stmt2.executeQuery(qry1);
		    
		} catch(Exception ee) {
		    Statement stmt3 = conn.createStatement();
		    String ms = ee.getMessage();
		    boolean tabok = false;
		    // Underscores are dropped only from the name shown in log text.
		    String tabnam = tabname.replace("_","");
		    try {
			registerToLog(33, "NOTE: DCU "+unitId+" repairing table "+tabnam+" in database "+dbname, stmt3);
			Thread.sleep(200);
			String qry1 = "REPAIR TABLE "+tabname;
			stmtAct.executeUpdate(qry1);	
			tabok = true;
		    } catch(Exception eee) {
			tabok = false;
		    }
		    if((!tabok) && truncate) {
			try {
			    Thread.sleep(200);
				    registerToLog(33, "WARNING: DCU "+unitId+" repairing unsuccessful, truncating table "+tabnam+" in database "+dbname, stmt3); 
			    String qry1 = "TRUNCATE "+tabname;
			    stmtAct.executeUpdate(qry1);	
			} catch(Exception eeee) {
			    try {
				Statement stmt4 = conn.createStatement();
						    
				registerToLog(33, "ALARM: DCU "+unitId+" unsuccessful repairing or truncating of table "+tabnam+" in database "+dbname, stmt4);
			    } catch(Exception e) {} 
			    ret = false;
			}
		    } 
		}
	    } else {
		try {
		    String s3 = "";
		    // Each test looks for a prefix inside the name and a later match overrides an earlier
		    // one; a name matching none leaves s3 empty, so nothing is created and true is
		    // returned.
		    if(tabname.indexOf(UserCommandCenter.cVarValPrefix) >= 0) s3 = ("CREATE TABLE "+tabname)+"("+
									      "sampleTime BIGINT UNSIGNED,"+
									      "sampleValue DOUBLE,"+
									      "actState INT UNSIGNED,"+
									      "valueUccRegisterTime TIMESTAMP, INDEX (sampleTime,valueUccRegisterTime)) ENGINE = "+
									      "MYISAM";
		    if(tabname.indexOf(UserCommandCenter.RecLogTabName()) >= 0) s3 = ("CREATE TABLE "+tabname)+"("+
											"noteType INT,"+
											"noteText VARCHAR(512),"+
											"noteTime TIMESTAMP) ENGINE = MYISAM";
		    if(tabname.indexOf(UserCommandCenter.EventTabName()) >= 0) s3 = ("CREATE TABLE "+tabname)+"("+
										       "eventUnitTime BIGINT,"+
										       "eventType INT,"+
										       "eventParameter BIGINT UNSIGNED,"+
										       "eventAcknowledgeUser VARCHAR(64),"+
										       "eventAcknowledgeTime BIGINT,"+
										       "eventUccRegisterTime TIMESTAMP) ENGINE = MYISAM";
		    if(tabname.indexOf(UserCommandCenter.DcuStateTabName()) >= 0) s3 = ("CREATE TABLE "+tabname)+"("+
											  "unitTime BIGINT,"+
											  "rtSetting INT,"+
											  "rtState BIGINT,"+
											  "uccRegisterTime TIMESTAMP) ENGINE = "+
											  "MYISAM";
		    if(!s3.isEmpty()) stmtAct.executeUpdate(s3);
		} catch(Exception ee) {
		    try {
			Statement stmt4 = conn.createStatement();
			registerToLog(34, "WARNING: DCU "+unitId+" unsuccessful creation of table "+tabname+" in database "+dbname, stmt4);


		    } catch(Exception e) {}
		    ret = false;
		}
		
	    }
	} catch(Exception e) {ret = false;}
	return ret;
    }
    /**
     * Sets updatingActualValuesTab so the listening loop skips its upsert while the MEMORY table
     * is created if absent and ids and names are reloaded; the empty catch ensures the flag is
     * always cleared again.
     */
    public void createUpdateActualValuesTab() {
	updatingActualValuesTab = true;
	try {
	    Statement stmtAct = connAct.createStatement();  
	    stmtAct.executeUpdate("USE "+dcuDB);
	    ResultSet resultSet ;
	    DatabaseMetaData dbm = connAct.getMetaData();
	    resultSet = dbm.getTables(dcuDB, null, UserCommandCenter.ActualValuesTab(), null);
	    if(!resultSet.next()) {
		String s1 = 
		    ((("CREATE TABLE "+UserCommandCenter.ActualValuesTab())+"(")+
					 "id INT,"+
					 "name VARCHAR(255),"+
					 "sampleTime BIGINT UNSIGNED,"+
					 "sampleValue DOUBLE,"+
					 "actState INT UNSIGNED,"+
					 "valueUccRegisterTime BIGINT, PRIMARY KEY (id)) ENGINE = MEMORY");
		stmtAct.executeUpdate(s1);
	    }
	    Thread.sleep(100);
	    String qry1 = "SELECT * FROM cvarIdTab";
	    resultSet = stmtAct.executeQuery(qry1);
	    resultSet.last();
	    nNames = resultSet.getRow();
	    resultSet.beforeFirst();
	    if(nNames > 0) {
		int i = 0;
		while (resultSet.next()) {
		    ids[i] = resultSet.getInt("id");
		    names[i] = resultSet.getString("name");
		    i++;	
		}
	    }
			
	} catch(Exception e) {}
	updatingActualValuesTab = false;
    }	    	
    /**
     * Returns 0 on success and 1 on any failure, such as an existing table; the primary key on id
     * is what the later upsert's ON DUPLICATE KEY clause matches.
     */
    public static int createActualValues(Statement stmtAct) {
	try{
	    
	    String s1 = 
		((("CREATE TABLE "+UserCommandCenter.ActualValuesTab())+"(")+
				 "id INT,"+
				 "name VARCHAR(255),"+
				 "sampleTime BIGINT UNSIGNED,"+
				 "sampleValue DOUBLE,"+
				 "actState INT UNSIGNED,"+
				 "valueUccRegisterTime BIGINT, PRIMARY KEY (id)) ENGINE = MEMORY");
	    stmtAct.executeUpdate(s1);
	    return 0;
	} catch(Exception e) {
	    return 1;
	}
    }
}
