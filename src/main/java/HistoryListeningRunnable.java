import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * Receives one unit's history stream on the server socket that HistoryRecordingRunnable bound. The
 * unit connects as a TCP client and sends messages; nothing is answered. Each message: bytes 0-3
 * total size (big-endian, plain), the rest RC4 when the key is longer than 1 byte, checksum at 4-5,
 * type at 6-7 (1 history samples, 2 monitoring samples, 3 events, 4 unit state), record count at
 * 8-11, records from 12, all little-endian. run() returns when the connection is lost, so the
 * recorder starts a new listener.
 */
public class HistoryListeningRunnable implements Runnable {
    static final int SAMPLE_REC_SIZE = 23, EVENT_REC_SIZE = 20, MAX_MESSAGE_SIZE = 8*1024*1024;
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
    // 1 or 2, the message type that last delivered the variable
    int recordingMode[];
    int nVar;
    // 0 not started, 1 waiting for the unit, 2 connected, 3 receiving data
    volatile int actualRecState;
    InputStream binStream;
    Socket sct;
    volatile boolean seriousEventAlarm;
    // Ring of archive INSERTs for ArchiveRunnable. Read == write means empty. While
    // binVarChangeOverflow is set the read index holds -1 until the archive has drained the ring.
    String binVarChangeArray[];
    volatile int binVarChangeIdx, binVarChangeIdxRead;
    volatile boolean binVarChangeOverflow;
    int binVarChangeSizeM1;
    double lastArchived[];
    int seriousEvents[] = new int[0];
    int seriousAlarmType[] = new int[0], seriousAlarmCvarId[] = new int[0];

    Connection conn;
    long connTime = 0;
    PreparedStatement psVar[], psEvent, psState;
    long lastDataTime;
    long rateStart, rateRec, rateInsNanos, rateIns;
    long recPerMin = 0, usPerRec = 0;
    boolean firstWindow = true;
    long nChecksumErr = 0, nDbErr = 0;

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
	lastArchived = new double[n];
	for(int i = 0; i < n; i++) lastArchived[i] = Double.NaN;
	psVar = new PreparedStatement[n];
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
	actualRecState = 1;
	try {
	    CryptMachine crypt = null;
	    if(cryptkey.length > 1) crypt = new CryptMachine(cryptkey);
	    // accept() times out every 1 s (the recorder set the timeout), so a stop is seen in time.
	    while(sct == null) {
		if(stopFlag) return;
		ServerSocket ss = servSct[0];
		if(ss == null || ss.isClosed()) {
		    mess = "Server socket on port "+localPort+" closed.";
		    return;
		}
		try {
		    sct = ss.accept();
		} catch(SocketTimeoutException e) {}
	    }
	    sct.setSoTimeout(800);
	    binStream = sct.getInputStream();
	    actualRecState = 2;
	    mess = "Connected to "+sct.getInetAddress().getHostAddress()+", waiting for data";
	    openDb();
	    lastDataTime = System.currentTimeMillis();
	    rateStart = lastDataTime;
	    byte[] msg = new byte[4096];
	    while(!stopFlag) {
		if(!readBytes(msg, 0, 4)) return;
		int size = (UserCommand.byte2int(msg[0]) << 24) | (UserCommand.byte2int(msg[1]) << 16) | (UserCommand.byte2int(msg[2]) << 8) | UserCommand.byte2int(msg[3]);
		if(size < 12 || size > MAX_MESSAGE_SIZE) {
		    mess = "ERROR: message size "+size+" from the unit, connection dropped.";
		    return;
		}
		if(msg.length < size) msg = new byte[size];
		if(!readBytes(msg, 4, size-4)) return;
		if(crypt != null) crypt.decryptEntireDataSet(msg, 4, size-1);
		if(UserCommand.checkSumDataCheckSWAP(msg, size, 0) != 1) nChecksumErr++;
		else processMessage(msg, size);
		updateMess();
	    }
	} catch(Exception e) {
	    mess = "ERROR: "+e;
	} finally {
	    try {if(binStream != null) binStream.close();} catch(Exception e) {}
	    try {if(sct != null) sct.close();} catch(Exception e) {}
	    closeDb();
	}
    }

    /**
     * Reads len bytes. Returns false at the end of the stream, on a stop request, or when no data
     * came for UserCommandCenter.histRecMaxDataWait ms (if that is set).
     */
    boolean readBytes(byte[] b, int off, int len) throws Exception {
	while(len > 0) {
	    int n;
	    try {
		n = binStream.read(b, off, len);
	    } catch(SocketTimeoutException e) {
		if(stopFlag) return false;
		long quiet = System.currentTimeMillis() - lastDataTime;
		if(UserCommandCenter.histRecMaxDataWait > 0 && quiet > UserCommandCenter.histRecMaxDataWait) {
		    mess = "No data from the unit for "+quiet+" ms, connection dropped.";
		    return false;
		}
		if(quiet > 60000 && actualRecState > 2) {
		    actualRecState = 2;
		    mess = "Connected, no data for "+(quiet/1000)+" s";
		}
		continue;
	    }
	    if(n < 0) {
		mess = "Connection closed by the unit.";
		return false;
	    }
	    off += n;
	    len -= n;
	    lastDataTime = System.currentTimeMillis();
	}
	return true;
    }

    void processMessage(byte[] b, int size) {
	int type = UserCommand.bytes2int(b, 6);
	int count = UserCommand.bytes4int(b, 8);
	int recSize = (type == 1 || type == 2) ? SAMPLE_REC_SIZE : EVENT_REC_SIZE;
	if(type < 1 || type > 4 || count < 0 || 12 + (long)count*recSize > size) {
	    nChecksumErr++;
	    return;
	}
	long now = System.currentTimeMillis();
	if(conn == null ? now - connTime > 5000 : UserCommandCenter.maxDBconnectionTime > 0 && now - connTime > UserCommandCenter.maxDBconnectionTime) openDb();
	long dbErr = nDbErr;
	for(int k = 0, p = 12; k < count; k++, p += recSize) {
	    if(type <= 2) sample(type, b, p, now);
	    else if(type == 3) event(UserCommand.bytesToLong(b, p), UserCommand.bytes4int(b, p+8), UserCommand.bytesToLong(b, p+12));
	    else insert(psState(), UserCommand.bytesToLong(b, p), UserCommand.bytes4int(b, p+8), UserCommand.bytesToLong(b, p+12));
	}
	rateRec += count;
	actualRecState = 3;
	try {
	    if(nDbErr > dbErr && conn != null && !conn.isValid(1)) closeDb();
	} catch(Exception e) {}
    }

    void sample(int type, byte[] b, int p, long now) {
	int id = UserCommand.bytes2int(b, p);
	int format = UserCommand.byte2int(b[p+2]);
	int state = UserCommand.bytes4int(b, p+3);
	long t = UserCommand.bytesToLong(b, p+7);
	double v = UserCommand.bytesToDouble(b, p+15);
	if(id >= actVal.length || Double.isNaN(v) || Double.isInfinite(v)) return;
	if(format == 2) v = (v != 0) ? 1 : 0;
	actVal[id] = v;
	actStat[id] = state;
	actSampleTime[id] = t;
	actRegTime[id] = now;
	recordingMode[id] = type;
	newDataVar[id] = true;
	if(nVar <= id) nVar = id + 1;
	newData = true;
	if((type == 1 && recordToHistDB) || (type == 2 && recordMonitoring)) {
	    try {
		if(psVar[id] == null && conn != null) psVar[id] = conn.prepareStatement("INSERT INTO "+UserCommandCenter.createCvarTabName(id)+"(sampleTime, sampleValue, actState) VALUES(?, ?, ?)");
	    } catch(Exception e) {nDbErr++;}
	    if(psVar[id] != null) {
		try {
		    long t0 = System.nanoTime();
		    psVar[id].setLong(1, t);
		    psVar[id].setDouble(2, v);
		    psVar[id].setLong(3, state & 0xFFFFFFFFL);
		    psVar[id].executeUpdate();
		    rateInsNanos += System.nanoTime() - t0;
		    rateIns++;
		} catch(Exception e) {nDbErr++;}
	    }
	}
	// Binary and integer values are archived on every change, real values on a change of more
	// than 1 % of the last archived value.
	double last = lastArchived[id];
	if(archiveVarChangeActivate && (Double.isNaN(last) || (format == 1 ? Math.abs(v - last) > Math.abs(last) * 0.01 : v != last))) {
	    lastArchived[id] = v;
	    addChange("INSERT INTO cvarValTab_"+id+"(sampleTime, sampleValue, actState) VALUES("+t+", "+v+", "+state+")");
	}
    }

    void event(long t, int type, long par) {
	insert(psEvent(), t, type, par);
	AlarmBuffer ab = UserCommandCenter.alarmBuff;
	if(ab != null) {
	    int idx = ab.getDcuIndex(dcuId);
	    if(idx >= 0) ab.addAlarm(idx, t, type, (int)par);
	}
	int[] ev = seriousEvents, at = seriousAlarmType, ac = seriousAlarmCvarId;
	for(int i = 0; i < ev.length; i++) if(ev[i] == type) seriousEventAlarm = true;
	// An alarm may be given by its number n (stored as type 60+n) or by the stored type.
	for(int i = 0; i < at.length && i < ac.length; i++) if(ac[i] == par && (at[i] == type || at[i] + 60 == type)) seriousEventAlarm = true;
    }

    void insert(PreparedStatement ps, long t, int i, long l) {
	if(ps == null) return;
	try {
	    ps.setLong(1, t);
	    ps.setInt(2, i);
	    ps.setLong(3, l);
	    ps.executeUpdate();
	} catch(Exception e) {nDbErr++;}
    }

    PreparedStatement psEvent() {
	try {
	    if(psEvent == null && conn != null) psEvent = conn.prepareStatement("INSERT INTO "+UserCommandCenter.EventTabName()+"(eventUnitTime, eventType, eventParameter) VALUES(?, ?, ?)");
	} catch(Exception e) {nDbErr++;}
	return psEvent;
    }

    PreparedStatement psState() {
	try {
	    if(psState == null && conn != null) psState = conn.prepareStatement("INSERT INTO "+UserCommandCenter.DcuStateTabName()+"(unitTime, rtSetting, rtState) VALUES(?, ?, ?)");
	} catch(Exception e) {nDbErr++;}
	return psState;
    }

    void addChange(String qry) {
	if(binVarChangeOverflow) {
	    if(binVarChangeIdxRead < 0) return; // the archive has not drained the full ring yet
	    binVarChangeIdx = binVarChangeIdxRead;
	    binVarChangeOverflow = false;
	}
	int next = binVarChangeIdx < binVarChangeSizeM1 ? binVarChangeIdx + 1 : 0;
	if(next == binVarChangeIdxRead) {
	    binVarChangeOverflow = true;
	    binVarChangeIdxRead = -1;
	    return;
	}
	binVarChangeArray[binVarChangeIdx] = qry;
	binVarChangeIdx = next;
    }

    void updateMess() {
	long now = System.currentTimeMillis();
	long dt = now - rateStart;
	if(dt >= 60000) {
	    recPerMin = rateRec * 60000 / dt;
	    if(rateIns > 0) usPerRec = rateInsNanos / rateIns / 1000;
	    rateStart = now;
	    firstWindow = false;
	    rateRec = rateIns = rateInsNanos = 0;
	} else if(firstWindow) {
	    recPerMin = rateRec * 60000 / Math.max(dt, 1000);
	    if(rateIns > 0) usPerRec = rateInsNanos / rateIns / 1000;
	}
	int buffer = 0;
	try {buffer = binStream.available() / SAMPLE_REC_SIZE;} catch(Exception e) {}
	if(actualRecState > 2) mess = "Receiving at "+recPerMin+" rec/min, Buffer:"+buffer+", Var.insert:"+usPerRec+"us/rec"+
	    (nChecksumErr > 0 ? ", bad messages:"+nChecksumErr : "")+(nDbErr > 0 ? ", DB errors:"+nDbErr : "");
	else if(nChecksumErr > 0) mess = "Connected, bad messages:"+nChecksumErr;
    }

    void openDb() {
	closeDb();
	connTime = System.currentTimeMillis();
	try {
	    conn = DriverManager.getConnection(url, uname, upass);
	    conn.setCatalog(dcuDB);
	} catch(Exception e) {
	    nDbErr++;
	    closeDb();
	}
    }

    void closeDb() {
	try {if(conn != null) conn.close();} catch(Exception e) {}
	conn = null;
	psEvent = null;
	psState = null;
	for(int i = 0; i < psVar.length; i++) psVar[i] = null;
    }
}
