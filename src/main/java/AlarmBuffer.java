/**
 * Keeps, for each DCU id given at construction, a fixed ring of 4096 alarm records held in
 * parallel arrays indexed by DCU position and slot; each record is a time, type, parameter and
 * read flag. addAlarm writes at the DCU's next slot and wraps to slot 0 when the ring is full,
 * setting the overflow flag. processAlarm walks one DCU's ring backwards from the newest slot,
 * copying unread records that match a type and parameter and marking them read. actAdded holds,
 * per DCU, the slot after the newest record.
 */
public class AlarmBuffer {
    //alarm buffers per DCU
    int[] dcuID;
    long[][] alarmTime;
    int[][] alarmType;
    int[][] alarmPar;
    boolean[][] alarmRead;
    int[] actAdded;
    boolean[] overflow;

    
    static int ALARM_BUFFER_SIZE=4096;
    
    public AlarmBuffer(int[] dcuIDs){
        //alarm buffer
        dcuID = new int[dcuIDs.length];
        alarmTime = new long[dcuIDs.length][];
        alarmType = new int[dcuIDs.length][];
        alarmPar = new int[dcuIDs.length][];
        alarmRead = new boolean[dcuIDs.length][];
        actAdded = new int[dcuIDs.length];
        overflow = new boolean[dcuIDs.length];
        for (int i = 0; i < dcuIDs.length; i++) {
            dcuID[i] = dcuIDs[i];
            alarmTime[i] = new long[ALARM_BUFFER_SIZE];
            alarmType[i] = new int[ALARM_BUFFER_SIZE];
            alarmPar[i] = new int[ALARM_BUFFER_SIZE];
            alarmRead[i] = new boolean[ALARM_BUFFER_SIZE];
            overflow[i] = false;
            actAdded[i] = 0;
            for (int j=0; j<ALARM_BUFFER_SIZE; j++){
                alarmTime[i][j] = 0;
                alarmRead[i][j] = false;
            }
        }
    }
    
    /**
     * Linear search over the ids in constructor order; -1 means the id is not present.
     */
    public int getDcuIndex(int actdcuid) {
        for (int i = 0; i < dcuID.length; i++) {
            if (dcuID[i] == actdcuid) {
                return i;
            }
        }    
        return -1;
    }

    /**
     * dcuidx is a position in the id list, not a DCU id. Example: after 4096 adds actAdded is
     * 4096, so the next add goes to slot 0 and actAdded becomes 1, leaving older records in slots
     * 1 to 4095.
     */
    public void addAlarm(int dcuidx, long tim, int typ, int par) {
        if (actAdded[dcuidx] >= ALARM_BUFFER_SIZE) {
            overflow[dcuidx]=true;
            //return back
            alarmTime[dcuidx][0] = tim;
            alarmType[dcuidx][0] = typ;
            alarmPar[dcuidx][0] = par;
            alarmRead[dcuidx][0] = false;
            actAdded[dcuidx] = 1;
            
        } else {
            alarmTime[dcuidx][actAdded[dcuidx]] = tim;
            alarmType[dcuidx][actAdded[dcuidx]] = typ;
            alarmPar[dcuidx][actAdded[dcuidx]] = par;
            alarmRead[dcuidx][actAdded[dcuidx]] = false;
            actAdded[dcuidx]++;
        }
    }
    /**
     * Scans back from the newest slot while times are newer than lasttime[0], puts at most 16
     * matching unread records into ae (so ae must hold 16), and sets lasttime[0] to the newest
     * slot's time. The count is negated when the scan came all the way round the ring. Example:
     * slots 0 to 2 at times 100, 200, 300 with lasttime 150 visit slots 2 and 1 and leave lasttime
     * at 300.
     */
    int processAlarm(AlarmEvent[] ae, int actdcuid, int alarmTyp, int cvarid, long[] lasttime ){
        //return number of entries        
        int nAes = 0;
        int noproblem = 1;
        long[] newLastTime = new long[1];
        //detect wrong access to alarm buffers
        int nread = 0;
        //check actual recorded alarms
        
        int actAdd = -1;
        for (int idcu=0;idcu<dcuID.length;idcu++){
            if (dcuID[idcu] == actdcuid){
                actAdd = actAdded[idcu];
                // An actAdded of 0 wraps to the last slot, whose time is 0 until the ring has
                // wrapped.
                if (--actAdd < 0) actAdd = ALARM_BUFFER_SIZE - 1;
                
                //start from last added
                int i = actAdd;
                //last time of this alarm  
                newLastTime[0] = alarmTime[idcu][i];
                while (alarmTime[idcu][i] > lasttime[0]) {
                    //skip already read entries
                    if (!alarmRead[idcu][i]) {
                        nread++;
                        
                        if (((alarmPar[idcu][i] == cvarid)) && (alarmType[idcu][i]==alarmTyp)){
                            //из тревожния буфер
                            ae[nAes] = new AlarmEvent(alarmTime[idcu][i], 
                                        alarmType[idcu][i], alarmPar[idcu][i]);

                            alarmRead[idcu][i] = true;
                            nAes++;
                            
                            if (nAes>=16) break;

                        }
                    }
                    if (--i < 0) {
                        i = ALARM_BUFFER_SIZE - 1;
                    }
                    //no more alarms
                    if (i == actAdd) {
                        noproblem = -1;
                        break;
                    }
                }
                lasttime[0] = newLastTime[0];
                return nAes*noproblem;
            }
        }
        //DCU id found not in buffer list
        lasttime[0] = newLastTime[0];
        // For an unknown id newLastTime was never set, so lasttime[0] becomes 0.
        return 0;
    }
}
