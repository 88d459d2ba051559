/*
 * Copies the samples of one DCU whose SampleTime lies in [firstInstant, lastInstant], bounds
 * included, from tables cvarValTab_0 to cvarValTab_(nCvar-1) of the history database into the
 * same-named tables of the archive database. Each table's rows are gathered into one multi-row
 * INSERT. A failure on one table is caught, so the remaining tables are still copied.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

public class ArchiveGetBeforeDataRunnable implements Runnable {
    long firstInstant;
    long lastInstant;
    int dcuId;
    int nCvar;
    String dbUrl;
    String dbUser;
    String dbPass;
    public ArchiveGetBeforeDataRunnable(int dcuId1, int nCvar1, 
            String url1, String user1, String pass1, 
            long firstT, long lastT){
        firstInstant = firstT;
        lastInstant = lastT;
        dbUrl = url1;
        dbUser = user1;
        dbPass = pass1;
        dcuId = dcuId1;
        nCvar = nCvar1;
     
    }    
    public void run() {
        try {
            // Both statements share this connection, so the USE sent to the archive database also
            // changes the database seen by stmt; that is why the history database is selected
            // again for each table.
            Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
            Statement stmt = conn.createStatement();
            Statement stmtArchive = conn.createStatement();
            for (int i=0;i<nCvar;i++){
                try{
                stmt.executeUpdate("USE " + UserCommandCenter.histRecDbPrefix() + dcuId);
                //read values of the time interval
                String tabname = "cvarValTab_" + String.valueOf(i);
                String qrys = "SELECT * FROM " + tabname +" WHERE (SampleTime>=" +
                        firstInstant+ ") AND " +
                        "(SampleTime<=" + lastInstant + ")";
                ResultSet resultSet = stmt.executeQuery(qrys);
                String qry = "INSERT INTO " + tabname + "(sampleTime, sampleValue, actState, valueUccRegisterTime) VALUES";
                int n=0;
                // Columns are read by position, so the source table must list sampleTime,
                // sampleValue, actState and valueUccRegisterTime in that order.
                while (resultSet.next()) {
                    long stime = resultSet.getLong(1);
                    double actvalue = resultSet.getDouble(2);
                    int actstate = resultSet.getInt(3);
                    Timestamp actstamp = resultSet.getTimestamp(4);
                    if (n>0) qry += ", ";
                    qry += "(" + String.valueOf(stime) + ", " + String.valueOf(actvalue) +
                            ", " + String.valueOf(actstate) + ", '" + String.valueOf(actstamp) + "')";
                    n++;
                }
                // A table with no rows in the interval sends no INSERT and leaves the history
                // database selected.
                if (n>0) {
                    //there are values to enter in the db; switch to the archive db
                    stmtArchive.executeUpdate("USE " + UserCommandCenter.archiveDbPrefix() + dcuId);
                    stmtArchive.executeUpdate(qry);
                    Thread.sleep(10);
                }
                }catch(Exception e){
                    int a = 0;
                    a++;
                }
            }
            conn.close();
        } catch (Exception e) {
        }
    }
}
