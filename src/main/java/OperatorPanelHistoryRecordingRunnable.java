import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class OperatorPanelHistoryRecordingRunnable implements Runnable{

	OperatorPanelServiceRunnable opRunnable;
	boolean stopFlag;
	
	public OperatorPanelHistoryRecordingRunnable(OperatorPanelServiceRunnable opRunnable_){
		this.opRunnable = opRunnable_;
		stopFlag = false;
	}
	
	@Override
	public void run() {
		// Any exception, including a failed connect, ends the thread; the failure is logged and
		// the connection closed.
		Connection conn = null;
		try {
			
			long connectionTimeStamp = System.currentTimeMillis();
			stopFlag = false;
			if(opRunnable == null) return;
			
			String qry = "";
			long lastDataTime = 0;
	
			// One connection is reused until it is older than maxDBconnectionTime.
			conn = DriverManager.getConnection(opRunnable.dbUrl, opRunnable.dbLogin, opRunnable.dbPassword);
			Statement stmt = conn.createStatement();
			while(!stopFlag){
				// * Reconnect once the connection is older than the allowed time
				if(System.currentTimeMillis() - connectionTimeStamp > UserCommandCenter.maxDBconnectionTime){
					conn.close();
					stmt.close();
					conn = DriverManager.getConnection(opRunnable.dbUrl, opRunnable.dbLogin, opRunnable.dbPassword);
					stmt = conn.createStatement();
					connectionTimeStamp = System.currentTimeMillis();
				}
				// * Are there some new Data,
				if(lastDataTime < opRunnable.newDataPacketTime){
					lastDataTime = opRunnable.newDataPacketTime;
					for(int idcu = 0; idcu < opRunnable.opDcus.length; idcu++){
						// * Select history DB 
						String dcuDB = "USE " + UserCommandCenter.histRecDbPrefix() + opRunnable.opDcus[idcu];
						// Each DCU has its own history database, selected before its inserts. The
						// table suffix is the variable index.
						stmt.executeUpdate(dcuDB);
						for(int iv = 0; iv < opRunnable.newData[idcu].length; iv++){
							if(opRunnable.newData[idcu][iv]){
								// * NEW VALUES FOR VAR
								qry = "INSERT INTO cvarValTab_" + iv +
										"(sampleTime, sampleValue, actState) VALUES" +
										"(" + String.valueOf(opRunnable.sampleTime[idcu][iv]) + ", " +
										String.valueOf(opRunnable.actualValues[idcu][iv]) + ", " +
										String.valueOf(opRunnable.varState[idcu][iv]) + ")";
								try{
									
									stmt.executeUpdate(qry);
									// The flag is cleared only after a successful insert, so a
									// failed value is retried with the next packet.
									opRunnable.newData[idcu][iv] = false;
								}catch(Exception e1){
									// * On failure the value stays marked as new; a missing table is created for the next try
									try{ stmt.executeUpdate("CREATE TABLE IF NOT EXISTS cvarValTab_" + iv + "(sampleTime BIGINT UNSIGNED, sampleValue DOUBLE, actState INT UNSIGNED, valueUccRegisterTime TIMESTAMP, INDEX (sampleTime,valueUccRegisterTime)) ENGINE = MYISAM"); }catch(Exception e2){}
								}
							}
						}
					}
				}
				else{
					Thread.sleep(UserCommandCenter.opDtPacket);
				}
				if(opRunnable == null) stopFlag = true;
			}
		
			if(conn != null) conn.close();
		
			
		} catch (Exception e) {
			UserCommandCenter.updateLog("30_ALARM: Operator panel "+opRunnable.opName+" history recording stopped - "+e.getMessage());
			try { if(conn != null) conn.close(); } catch (Exception e1) {}
		}
		
	}

}
