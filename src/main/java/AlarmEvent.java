/**
 * Holds one alarm's time, type and parameter, copied from an AlarmBuffer slot.
 */
public class AlarmEvent {
    long alarmTime;
    int alarmType;
    int alarmPar;
    
    public AlarmEvent(long alarmTime1, int alarmType1, int alarmPar1){
        alarmTime = alarmTime1;
        alarmType = alarmType1;
        alarmPar = alarmPar1;
    }
}
