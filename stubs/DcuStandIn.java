/*
 * Stands in for a DCU (the control unit device) as the User Command Center sees it.
 *
 * History side: the DCU is the TCP client of the UCC's history port (histRec.histRecTcpPort). It
 * connects, reconnects whenever the connection drops, and streams history samples (type 1),
 * monitoring samples (type 2), events (type 3) and unit state (type 4): bytes 0-3 total size
 * big-endian, plain; from byte 4 RC4 with the history key when the key is longer than 1 byte;
 * checksum at 4-5 (UserCommand.checkSumCalc), type at 6-7, record count at 8-11, records from 12,
 * all little-endian. Nothing comes back.
 *
 * Command side: DcuCommandServer (user commands, and the unit's RTUDP, on-PC control, on-chip
 * simulation and dynamic-override peers), started with --cmd-port.
 *
 * Start (one unit per run):
 *   java -cp target/test-classes:target/classes:<dependencies> DcuStandIn --hist-host 127.0.0.1
 *        --hist-port 29101 [--key K] [--vars 1,2,3] [--bin-vars 4,5] [--monitor-vars 6]
 *        [--period-ms 500] [--event-every N --event-type T --event-par P]
 *        [--cmd-port 1033 --cmd-address 127.0.0.1 --user U --password P --cmd-key K]
 * Real variables follow a slow sine, binary ones flip every 5 periods; the state is sent on every
 * connection; an event every N periods when --event-every is given.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class DcuStandIn {
	// history side
	String histHost = "127.0.0.1";
	int histPort = -1;
	byte[] histKey = new byte[1];
	int[] vars = new int[0], binVars = new int[0], monitorVars = new int[0];
	long periodMs = 500;
	int eventEvery = 0, eventType = 10;
	long eventPar = 0;
	Socket histSct;
	OutputStream histOut;
	Thread histThread;
	volatile boolean stop;
	volatile long nConnects;
	// command side (DcuCommandServer)
	int cmdPort = -1;
	String cmdAddress = "127.0.0.1", cmdPassword = "", cmdKey = "";
	long cmdUser;

	public static void main(String[] args) throws Exception {
		DcuStandIn dcu = new DcuStandIn();
		for (int i = 0; i < args.length; i++) {
			if (!dcu.option(args[i], i + 1 < args.length ? args[i + 1] : null)) {
				System.err.println("unknown option or missing value: " + args[i]);
				System.exit(2);
			}
			i++;
		}
		if (dcu.cmdPort > 0) new DcuCommandServer(dcu.cmdAddress, dcu.cmdPort, dcu.cmdUser, dcu.cmdPassword, dcu.cmdKey).start();
		if (dcu.histPort > 0) dcu.startHistory();
		if (dcu.histThread != null) dcu.histThread.join();
		else if (dcu.cmdPort > 0) Thread.currentThread().join();
	}

	/** Takes one "--name value" option; false if unknown. */
	boolean option(String name, String v) {
		if (v == null) return false;
		switch (name) {
		case "--hist-host": histHost = v; break;
		case "--hist-port": histPort = Integer.parseInt(v); break;
		case "--key": histKey = UserCommandCenter.keyBytes(v); break;
		case "--vars": vars = ints(v); break;
		case "--bin-vars": binVars = ints(v); break;
		case "--monitor-vars": monitorVars = ints(v); break;
		case "--period-ms": periodMs = Long.parseLong(v); break;
		case "--event-every": eventEvery = Integer.parseInt(v); break;
		case "--event-type": eventType = Integer.parseInt(v); break;
		case "--event-par": eventPar = Long.parseLong(v); break;
		case "--cmd-port": cmdPort = Integer.parseInt(v); break;
		case "--cmd-address": cmdAddress = v; break;
		case "--user": cmdUser = Long.decode(v); break;
		case "--password": cmdPassword = v; break;
		case "--cmd-key": cmdKey = v; break;
		default: return false;
		}
		return true;
	}

	static int[] ints(String s) {
		if (s.isEmpty()) return new int[0];
		String[] p = s.split(",");
		int[] r = new int[p.length];
		for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i].trim());
		return r;
	}

	public void startHistory() {
		stop = false;
		histThread = new Thread(this::historyLoop, "DcuStandIn-history");
		histThread.start();
	}

	public void stopAll() throws InterruptedException {
		stop = true;
		if (histThread != null) histThread.join(5000);
		closeHistory();
	}

	void historyLoop() {
		long k = 0;
		while (!stop) {
			try {
				if (histOut == null || histPeerClosed()) {
					closeHistory();
					if (!connectHistory()) {
						Thread.sleep(1000);
						continue;
					}
					sendHistory(4, stateRecord(System.currentTimeMillis(), 1, 0x10), 1);
				}
				long now = System.currentTimeMillis();
				int n = vars.length + binVars.length;
				byte[] rec = new byte[n * 23];
				int p = 0;
				for (int id : vars) p = sampleRecord(rec, p, id, 1, 0, now, id + 10 * Math.sin(now / 10000.0));
				for (int id : binVars) p = sampleRecord(rec, p, id, 2, 0, now, (k / 5) % 2);
				if (n > 0) sendHistory(1, rec, n);
				if (monitorVars.length > 0) {
					rec = new byte[monitorVars.length * 23];
					p = 0;
					for (int id : monitorVars) p = sampleRecord(rec, p, id, 1, 0, now, id + Math.cos(now / 10000.0));
					sendHistory(2, rec, monitorVars.length);
				}
				if (eventEvery > 0 && k % eventEvery == 0) sendHistory(3, eventRecord(now, eventType, eventPar), 1);
				k++;
				Thread.sleep(periodMs);
			} catch (InterruptedException e) {
				break;
			}
		}
		closeHistory();
	}

	synchronized boolean connectHistory() {
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(histHost, histPort), 2000);
			s.setSoTimeout(1);
			histSct = s;
			histOut = s.getOutputStream();
			nConnects++;
			System.out.println("DcuStandIn: connected to history port " + histHost + ":" + histPort);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The UCC never writes, so a read that does not time out means the UCC closed the connection. */
	synchronized boolean histPeerClosed() {
		try {
			InputStream in = histSct.getInputStream();
			return in.read() < 0;
		} catch (SocketTimeoutException e) {
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	public synchronized void closeHistory() {
		try {
			if (histSct != null) histSct.close();
		} catch (Exception e) {
		}
		histSct = null;
		histOut = null;
	}

	/** Sends one history message; on a write error drops the connection (the loop reconnects). */
	public synchronized boolean sendHistory(int type, byte[] records, int count) {
		if (histOut == null) return false;
		try {
			histOut.write(message(type, count, records, histKey));
			histOut.flush();
			return true;
		} catch (Exception e) {
			closeHistory();
			return false;
		}
	}

	public static byte[] message(int type, int count, byte[] records, byte[] key) {
		int size = 12 + records.length;
		byte[] m = new byte[size];
		m[0] = (byte) (size >> 24);
		m[1] = (byte) (size >> 16);
		m[2] = (byte) (size >> 8);
		m[3] = (byte) size;
		UserCommand.int2bytes(m, type, 6);
		UserCommand.int4bytes(m, count, 8);
		System.arraycopy(records, 0, m, 12, records.length);
		UserCommand.int2bytes(m, UserCommand.checkSumCalc(m, size), 4);
		if (key.length > 1) new CryptMachine(key).cryptEntireDataSet(m, 4, size - 1);
		return m;
	}

	/** id u16 | format u8 (1 real, 2 binary, 3 integer) | state i32 | time i64 | value f64; returns the next offset. */
	public static int sampleRecord(byte[] b, int p, int id, int format, int state, long time, double value) {
		UserCommand.int2bytes(b, id, p);
		b[p + 2] = (byte) format;
		UserCommand.int4bytes(b, state, p + 3);
		UserCommand.long8bytes(b, time, p + 7);
		UserCommand.double8bytes(b, value, p + 15);
		return p + 23;
	}

	/** time i64 | eventType i32 | parameter i64 */
	public static byte[] eventRecord(long time, int type, long par) {
		byte[] b = new byte[20];
		UserCommand.long8bytes(b, time, 0);
		UserCommand.int4bytes(b, type, 8);
		UserCommand.long8bytes(b, par, 12);
		return b;
	}

	/** time i64 | rtSetting i32 | rtState i64 */
	public static byte[] stateRecord(long time, int rtSetting, long rtState) {
		return eventRecord(time, rtSetting, rtState);
	}
}
