import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Receives one unit's history stream on the server socket that HistoryRecordingRunnable bound.
 */
public class HistoryListeningRunnable implements Runnable {
    String url, uname, upass, dcuDB;
    byte[] cryptkey;
    int localPort;
    ServerSocket servSct[]; //the recorder's one-element array
    int dcuId;
    volatile boolean stopFlag;
    volatile String mess;
    volatile boolean recordToHistDB = true;
    volatile boolean recordMonitoring = false;
    volatile boolean archiveVarChangeActivate = true;
    volatile boolean newData;
    boolean newDataVar[];
    double actVal[];
    int actStat[];
    long actSampleTime[];
    long actRegTime[];
    int recordingMode[];
    int nVar;
    volatile int actualRecState;
    InputStream binStream;
    Socket sct;
    volatile boolean seriousEventAlarm;
    String binVarChangeArray[];
    volatile int binVarChangeIdx, binVarChangeIdxRead;
    volatile boolean binVarChangeOverflow;
    int binVarChangeSizeM1;
    int seriousEvents[] = new int[0];
    int seriousAlarmType[] = new int[0], seriousAlarmCvarId[] = new int[0];

    public HistoryListeningRunnable(String url1, String uname1, String upass1, String dcuDB1, byte[] cryptkey1, int localPort1, ServerSocket[] servSct1) {
	url = url1;
	uname = uname1;
	upass = upass1;
	dcuDB = dcuDB1;
	cryptkey = cryptkey1;
	localPort = localPort1;
	servSct = servSct1;
	mess = "Waiting for unit connection on port "+localPort;
	int n = DcuControlApp.maxControlVar();
	newDataVar = new boolean[n];
	actVal = new double[n];
	actStat = new int[n];
	actSampleTime = new long[n];
	actRegTime = new long[n];
	recordingMode = new int[n];
	binVarChangeSizeM1 = 9999;
	binVarChangeArray = new String[binVarChangeSizeM1+1];
    }

    public void setSeriousEvents(int[] dcuEventType) {
	seriousEvents = dcuEventType;
    }

    public void setSeriousAlarms(int[] alarmType, int[] alarmCvarId) {
	seriousAlarmType = alarmType;
	seriousAlarmCvarId = alarmCvarId;
    }

    public void run() {
    }
}
