/*
 * Stand-in for a DCU (a device): its user-command server and its peers towards a UCC.
 *
 * - User-command server: TCP on the unit's command port, one command per connection (header with
 *   checksum and RC4, confirmation 1, data, confirmation 2, close).
 *   It keeps an uploaded application image and description, keeps every parameter write, applies
 *   the writes to the image where the image has the field, sets its clock on code 2000500, keeps
 *   the recording mode of code 1000001, and answers "read control application",
 *   "read control variable" and "read control function" from the image. It checks the header
 *   checksum under its key, the user and the password. It prints a line for each command it
 *   carries out or refuses, for each clock setting and at the end of each peer below.
 * - RTUDP on-PC control peer (OnPcControlRunnable): UDP on address:49202, started when the image
 *   holds an on-PC address and port (offsets 524/532) and no on-chip simulation code (540).
 * - On-chip simulation peer (UserCommand.onChipSimulationDataStreaming): TCP client to the same
 *   address and port when the on-chip simulation code is set.
 * - Dynamic override peer (DynamicOverrideRunnable): TCP client started by an accepted
 *   "control variable override" of type 2.
 * The unit's analog outputs are wired to its analog inputs 0..7 and its digital outputs to its
 * digital inputs; in on-chip simulation the outputs follow the simulated inputs.
 *
 * Keys: a key of length 0 or 1 means no encryption. The UCC's callers pass the key either as its
 * bytes or zero-padded to 24 bytes (RealTimeProcessRunnable); the server accepts both forms.
 *
 * Run alone:
 *   java -cp target/test-classes:target/classes DcuCommandServer --port N --user U --password P
 *        --key K [--address A]
 * (U decimal or 0x-hex, including the security level in bits 28..31; A defaults to 127.0.0.1).
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DcuCommandServer {
	static final int APP_MAX = 131076;
	static final int PAR_MAX = 4100;
	static final int IMG_UNIT_END = 548;
	static final int IMG_USERBUS = 644;
	static final int IMG_USERBUS_END = 1028;

	final InetAddress address;
	final int port;
	final long userId;
	final String password;
	final byte[] key;
	final byte[] keyPadded;
	volatile boolean stopFlag;
	ServerSocket servSct;

	final byte[] image = new byte[APP_MAX];
	int imageSize;
	byte[] description = new byte[0];
	final Map<Long, byte[]> params = new HashMap<>();
	final Map<Integer, List<Double>> overrideSamples = new HashMap<>();
	long clockOffset;

	final int[] ai = new int[16];
	final int[] ao = new int[8];
	final int[] dio = new int[4];
	int exchanges;
	/** Counter values the on-PC control peer leaves out once, as if their packets were lost. */
	volatile int skipCounters;
	String peerConfig = "";
	Thread peerThread;
	volatile int peerGen;
	DatagramSocket udpSct;
	Socket chipSct;

	public DcuCommandServer(int port, long userId, String password, String key) throws IOException {
		this("127.0.0.1", port, userId, password, key);
	}

	public DcuCommandServer(String address, int port, long userId, String password, String key) throws IOException {
		this.address = InetAddress.getByName(address);
		this.port = port;
		this.userId = userId & 0xFFFFFFFFL;
		this.password = password;
		this.keyPadded = UserCommandCenter.keyBytes(key);
		this.key = keyPadded.length == 1 ? keyPadded : key.getBytes();
	}

	public DcuCommandServer start() throws IOException {
		servSct = new ServerSocket(port, 50, address);
		servSct.setReuseAddress(true);
		Thread t = new Thread(this::acceptLoop, "DCU stand-in commands " + port);
		t.setDaemon(true);
		t.start();
		System.out.println("DCU stand-in: user commands on " + address.getHostAddress() + ":" + port);
		return this;
	}

	public void stop() {
		stopFlag = true;
		stopPeer();
		try {
			if (servSct != null) servSct.close();
		} catch (IOException e) {
		}
	}

	/** Data stream (length word included) of the last accepted write of a command code and parameter code. */
	public synchronized byte[] parameter(int command, int paramCode) {
		byte[] b = params.get(((long) command << 32) | (paramCode & 0xFFFFFFFFL));
		return b == null ? null : b.clone();
	}

	/** The unit's clock (ms since the epoch), set by parameter 2000500. */
	public synchronized long unitTime() {
		return System.currentTimeMillis() + clockOffset;
	}

	public synchronized byte[] image() {
		byte[] b = new byte[imageSize];
		System.arraycopy(image, 0, b, 0, imageSize);
		return b;
	}

	public synchronized byte[] description() {
		return description.clone();
	}

	/** Samples received by the dynamic override peer for a control variable. */
	public synchronized double[] overrideSamples(int cvid) {
		List<Double> l = overrideSamples.get(cvid);
		double[] d = new double[l == null ? 0 : l.size()];
		for (int i = 0; i < d.length; i++) d[i] = l.get(i);
		return d;
	}

	public synchronized int[] analogInputs() {
		return ai.clone();
	}

	/** Number of I/O exchanges done by the on-PC control or on-chip simulation peer. */
	public synchronized int exchanges() {
		return exchanges;
	}

	// ------------------------------------------------------------------ user commands

	void acceptLoop() {
		while (!stopFlag) {
			try {
				Socket sct = servSct.accept();
				Thread t = new Thread(() -> serve(sct), "DCU stand-in command");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (stopFlag) return;
			}
		}
	}

	void serve(Socket sct) {
		try {
			sct.setSoTimeout(10000);
			InputStream in = sct.getInputStream();
			OutputStream out = sct.getOutputStream();
			byte[] hdr = new byte[48];
			readFully(in, hdr, 0, 4);
			int n = UserCommand.bytes4int(hdr, 0);
			if (n != 44 && n != 48) return;
			readFully(in, hdr, 4, n - 4);
			byte[] k = headerKey(hdr, n);
			if (k == null) {
				confirm(out, key, 3, 0, 0, 0, 0);
				return;
			}
			int cmd = UserCommand.bytes4int(hdr, 8);
			long user = UserCommand.bytes4long(hdr, 12);
			int par = UserCommand.bytes4int(hdr, 40);
			long hdrCheck = UserCommand.bytes4long(hdr, 44);
			if (!userAccepted(user, zeroString(hdr, 16, UserCommand.passwordSize()))) {
				confirm(out, k, 9, cmd, user, 0, 0);
				return;
			}
			if ((cmd == 1 || cmd == 8 || cmd == 16 || cmd == 32 || cmd == 64) && n == 48) {
				write(in, out, k, cmd, user, par, hdrCheck);
			} else if ((cmd == 128 || cmd == 512 || cmd == 1024) && n == 44) {
				read(out, k, cmd, user, par);
			} else {
				confirm(out, k, 5, cmd, user, 0, 0);
			}
		} catch (IOException e) {
		} finally {
			try {
				sct.close();
			} catch (IOException e) {
			}
		}
	}

	/** Decrypts the header with the key or its 24-byte form; returns the key whose checksum fits. */
	byte[] headerKey(byte[] hdr, int n) {
		byte[][] keys = keyPadded == key ? new byte[][] { key } : new byte[][] { key, keyPadded };
		for (byte[] k : keys) {
			byte[] h = hdr.clone();
			if (k.length > 1) new CryptMachine(k).decryptEntireDataSet(h, 4, n - 1);
			if (UserCommand.checkSumDataCheckSWAP(h, n, 0) == 1) {
				System.arraycopy(h, 0, hdr, 0, n);
				return k;
			}
		}
		return null;
	}

	synchronized boolean userAccepted(long user, String pw) {
		if (user == userId && pw.equals(password)) return true;
		if (imageSize == 0) return false;
		for (int u = 0; u < 6; u++) {
			int o = IMG_USERBUS + 60 + u * 52;
			if (UserCommand.bytes4long(image, o) == user && user != 0
					&& zeroString(image, o + 28, UserCommand.passwordSize()).equals(pw)) return true;
		}
		return false;
	}

	void write(InputStream in, OutputStream out, byte[] k, int cmd, long user, int par, long hdrCheck) throws IOException {
		int max = (cmd == 1 || (cmd == 8 && par == 4000000)) ? APP_MAX : PAR_MAX;
		int refuse = accepts(cmd, par);
		if (cmd == 1 && (par < 4 || par > APP_MAX)) refuse = 2;
		if (refuse > 0) {
			confirm(out, k, refuse, cmd, user, 0, 0);
			return;
		}
		confirm(out, k, 0x10, cmd, user, max, 0);
		byte[] dat = new byte[max];
		readFully(in, dat, 0, 4);
		int len = UserCommand.bytes4int(dat, 0);
		if (len < 4 || len > max) {
			confirm(out, k, 2, cmd, user, 0, 0);
			return;
		}
		readFully(in, dat, 4, len - 4);
		if (k.length > 1) new CryptMachine(k).decryptEntireDataSet(dat, 4, len - 1);
		long check = (cmd == 8 && par == 4000000) ? len : UserCommand.checkSumCalc(dat, len);
		int reason = check == hdrCheck ? apply(cmd, par, dat, len) : 3;
		confirm(out, k, reason == 0 ? 0x11 : reason, cmd, user, 0, 0);
		out.flush();
		if (reason == 0) System.out.println("DCU stand-in: command " + cmd + " parameter " + par + " (" + len + " bytes, first word "
				+ (len >= 8 ? UserCommand.bytes4long(dat, 4) : 0) + ") done");
		if (reason == 0 && cmd == 64 && (dat[4] & 0xF) == 2) {
			byte[] ip = { dat[8], dat[9], dat[10], dat[11] };
			int pcPort = ((dat[6] & 0xFF) << 8) | (dat[7] & 0xFF);
			int cvid = (par >> 16) & 0xFFFF;
			Thread t = new Thread(() -> dynamicOverride(cvid, ip, pcPort), "DCU stand-in dynamic override");
			t.setDaemon(true);
			t.start();
		}
	}

	/** 0 if the unit takes the command and parameter, else the refusal reason of confirmation 1. */
	synchronized int accepts(int cmd, int par) {
		int id = (par >> 16) & 0xFFFF, p = par & 0xFFFF;
		switch (cmd) {
		case 1:
			return 0;
		case 8:
			if ((par >= 1000000 && par <= 1000032) || (par >= 2000000 && par <= 2000136) || par == 2000500
					|| par == 2100001 || par == 2100002 || (par >= 3000000 && par <= 3000016) || par == 4000000) return 0;
			return 6;
		case 16:
		case 64:
		case 512:
			if (varObject(id) < 0) return 6;
			if (cmd == 64) return p == 10000 ? 0 : 6;
			if (cmd == 512) return p == 10000 ? 0 : 6;
			return (p == 10000 || p == 10002 || p == 10003 || p == 10009 || (p >= 10012 && p < 10060 && (p - 10012) % 3 == 0)) ? 0 : 6;
		case 32:
		case 1024:
			int o = funObject(id);
			if (o < 0) return 6;
			if (cmd == 1024 || p == 10000 || p == 10001) return (cmd == 1024 && p != 10000) ? 6 : 0;
			long nReal = UserCommand.bytes4long(image, o + 4), nInt = UserCommand.bytes4long(image, o + 8) & 0xFFFF,
					nBin = UserCommand.bytes4long(image, o + 8) >> 16;
			if (p >= 13000 && p < 13512 && (p & 1) == 0) return (p - 13000) / 2 < nReal ? 0 : 6;
			if (p >= 30000 && p < 30512 && (p & 1) == 0) return (p - 30000) / 2 < nInt ? 0 : 6;
			if (p >= 50000 && p < 50256) return p - 50000 < nBin ? 0 : 6;
			return 6;
		default:
			return 5;
		}
	}

	/** Stores a write and applies it to the unit; 0 or the refusal reason of confirmation 2. */
	synchronized int apply(int cmd, int par, byte[] dat, int len) {
		int id = (par >> 16) & 0xFFFF, p = par & 0xFFFF;
		if (cmd == 1) {
			// the image checksum at 552 covers bytes 4..size-1, its size-4 stands at 548
			if (len < 560 || UserCommand.bytes4int(dat, 548) != len - 4
					|| UserCommand.checkSumDataCheckSWAP(dat, len - 4, 0, 4) == 0) return 3;
			java.util.Arrays.fill(image, (byte) 0);
			System.arraycopy(dat, 0, image, 0, len);
			imageSize = len;
		} else if (cmd == 8) {
			if (par == 4000000) {
				description = java.util.Arrays.copyOf(dat, len);
			} else if (par == 2000500) {
				try {
					LocalDateTime t = LocalDateTime.of(2000 + bcd(dat, 24), bcd(dat, 20), bcd(dat, 16), bcd(dat, 12), bcd(dat, 8), bcd(dat, 4));
					clockOffset = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis();
					System.out.println("DCU stand-in: clock set to " + t + " (offset " + clockOffset + " ms)");
				} catch (RuntimeException e) {
					return 4;
				}
			} else if (par >= 2000000 && par <= 2000136) {
				// 2000000: the whole block of DcuControlApp.updateUnitParameters; its 16 closing zero bytes
				// fall on the image's own size, checksum and description words and are not applied
				int at = par == 2000000 ? 4 : 4 * (par - 2000000), n = Math.min(len - 4, IMG_UNIT_END - at);
				if (at + len - 4 > IMG_UNIT_END + (par == 2000000 ? 16 : 0)) return 2;
				System.arraycopy(dat, 4, image, at, n);
			} else if (par >= 3000000 && par <= 3000016) {
				int at = par == 3000000 ? IMG_USERBUS : IMG_USERBUS + 4 * (par - 3000001);
				if (at + len - 4 > IMG_USERBUS_END) return 2;
				System.arraycopy(dat, 4, image, at, len - 4);
			}
		} else if (cmd == 16) {
			int o = varObject(id);
			int nAlarm = (int) ((UserCommand.bytes4long(image, o + 4) >> 20) & 0xF);
			if (p == 10000) {
				// the block of DcuControlApp.updateControlVariableParameters: options, monitor, initial value, alarms
				if (len < 4 + 48 + 12 * nAlarm) return 4;
				System.arraycopy(dat, 4 + 4, image, o + 4, 8);
				System.arraycopy(dat, 4 + 32, image, o + 32, 8);
				System.arraycopy(dat, 4 + 48, image, o + 48, 12 * nAlarm);
			} else if (p == 10002) {
				// recording: the CVarSourceCFunHist word that ExperimentSignal.restoreRecording restores
				if (len < 8) return 4;
				System.arraycopy(dat, 4, image, o, 4);
			} else if (p >= 10012) {
				int a = (p - 10012) / 3;
				if (a >= nAlarm || len < 16) return 4;
				System.arraycopy(dat, 4, image, o + 48 + 12 * a, 12);
			}
		} else if (cmd == 32) {
			int o = funObject(id);
			int parAt = o + 44 + 4 * (int) ((UserCommand.bytes4long(image, o + 12) & 0xFFFF) + (UserCommand.bytes4long(image, o + 12) >> 16));
			long nReal = UserCommand.bytes4long(image, o + 4), nInt = UserCommand.bytes4long(image, o + 8) & 0xFFFF,
					nBin = UserCommand.bytes4long(image, o + 8) >> 16;
			int parLen = (int) (8 * nReal + 8 * nInt + nBin);
			if (p == 10000) {
				// the block of DcuControlApp.updateControlFunctionParameters: sampling, then the parameters
				if (len < 4 + parAt - o + parLen) return 4;
				System.arraycopy(dat, 4, image, o, 4);
				System.arraycopy(dat, 4 + parAt - o, image, parAt, parLen);
			} else if (p == 10001) {
				if (len < 8) return 4;
				System.arraycopy(dat, 4, image, o, 4);
			} else if (p >= 50000) {
				if (len < 5) return 4;
				image[parAt + (int) (8 * nReal + 8 * nInt) + p - 50000] = dat[4];
			} else {
				int at = p >= 30000 ? parAt + (int) (8 * nReal) + 4 * (p - 30000) : parAt + 4 * (p - 13000);
				if (len < 12) return 4;
				System.arraycopy(dat, 4, image, at, 8);
			}
		} else if (cmd == 64) {
			// override word, value, override time and stop time
			if (len < 24) return 4;
			System.arraycopy(dat, 4, image, varObject(id) + 12, 20);
		}
		params.put(((long) cmd << 32) | (par & 0xFFFFFFFFL), java.util.Arrays.copyOf(dat, len));
		if (cmd == 1 || cmd == 8) updatePeer();
		return 0;
	}

	void read(OutputStream out, byte[] k, int cmd, long user, int par) throws IOException {
		byte[] dat;
		synchronized (this) {
			int refuse = cmd == 128 ? (par == 1000000 && imageSize > 0 ? 0 : 6) : accepts(cmd, par);
			if (refuse > 0) {
				confirm(out, k, refuse, cmd, user, 0, 0);
				return;
			}
			int id = (par >> 16) & 0xFFFF, o, size;
			if (cmd == 128) {
				o = 4;
				size = imageSize - 4;
			} else if (cmd == 512) {
				o = varObject(id);
				size = 48 + 12 * (int) ((UserCommand.bytes4long(image, o + 4) >> 20) & 0xF);
			} else {
				o = funObject(id);
				long nInOut = UserCommand.bytes4long(image, o + 12), nIntBin = UserCommand.bytes4long(image, o + 8);
				size = 44 + 4 * (int) ((nInOut & 0xFFFF) + (nInOut >> 16)) + 8 * (int) UserCommand.bytes4long(image, o + 4)
						+ 8 * (int) (nIntBin & 0xFFFF) + ((((int) (nIntBin >> 16)) + 3) & ~3);
			}
			dat = new byte[4 + size];
			UserCommand.int4bytes(dat, 4 + size, 0);
			System.arraycopy(image, o, dat, 4, size);
		}
		confirm(out, k, 0x10, cmd, user, dat.length, UserCommand.checkSumCalc(dat, dat.length));
		if (k.length > 1) new CryptMachine(k).cryptEntireDataSet(dat, 4, dat.length - 1);
		out.write(dat);
		confirm(out, k, 0x11, cmd, user, 0, 0);
		System.out.println("DCU stand-in: command " + cmd + " parameter " + par + " read (" + dat.length + " bytes)");
	}

	/** Offset in the image of control variable id, or -1. */
	int varObject(int id) {
		if (imageSize == 0 || id >= UserCommand.bytes4int(image, 616)) return -1;
		int o = UserCommand.bytes4int(image, 1028 + 4 * id) + 4;
		return (o >= 13316 && o + 48 <= imageSize) ? o : -1;
	}

	/** Offset in the image of control function id, or -1. */
	int funObject(int id) {
		if (imageSize == 0 || id >= UserCommand.bytes4int(image, 604)) return -1;
		int o = UserCommand.bytes4int(image, 5124 + 4 * id) + 4;
		return (o >= 13316 && o + 44 <= imageSize) ? o : -1;
	}

	/** Confirmation (24 bytes): type 0x10/0x11 or a refusal reason at 6, parameters at 16 and 20. */
	static void confirm(OutputStream out, byte[] k, int type, int cmd, long user, long p16, long p20) throws IOException {
		byte[] m = new byte[24];
		m[3] = 24;
		m[6] = (byte) type;
		UserCommand.int4bytes(m, cmd, 8);
		UserCommand.long4bytes(m, user, 12);
		UserCommand.long4bytes(m, p16, 16);
		UserCommand.long4bytes(m, p20, 20);
		send(out, k, m);
		if (type != 0x10 && type != 0x11) System.out.println("DCU stand-in: command " + cmd + " refused, reason " + type);
	}

	/** Writes a whole message: checksum at 4-5, RC4 from byte 4 when there is a key. */
	static void send(OutputStream out, byte[] k, byte[] m) throws IOException {
		UserCommand.int2bytes(m, UserCommand.checkSumCalc(m, m.length), 4);
		if (k.length > 1) new CryptMachine(k).cryptEntireDataSet(m, 4, m.length - 1);
		out.write(m);
		out.flush();
	}

	static int bcd(byte[] b, int at) {
		int v = b[at] & 0xFF;
		if ((v & 0xF) > 9 || (v >> 4) > 9) throw new IllegalArgumentException("BCD");
		return (v >> 4) * 10 + (v & 0xF);
	}

	static String zeroString(byte[] b, int at, int n) {
		int e = at;
		while (e < at + n && b[e] != 0) e++;
		return new String(b, at, e - at);
	}

	static void readFully(InputStream in, byte[] b, int at, int n) throws IOException {
		while (n > 0) {
			int r = in.read(b, at, n);
			if (r < 0) throw new EOFException();
			at += r;
			n -= r;
		}
	}

	// ------------------------------------------------------------------ dynamic override peer

	void dynamicOverride(int cvid, byte[] ip, int pcPort) {
		int format;
		synchronized (this) {
			format = (int) ((UserCommand.bytes4long(image, varObject(cvid) + 4) >> 16) & 0xF);
		}
		int size = (format == DcuControlVar.REAL_FORMAT || format == DcuControlVar.INT_FORMAT) ? 8 : 1;
		try (Socket sct = connect(InetAddress.getByAddress(ip), pcPort)) {
			if (sct == null) return;
			sct.setSoTimeout(10000);
			InputStream in = sct.getInputStream();
			OutputStream out = sct.getOutputStream();
			int next = 0;
			byte[] buff = new byte[128];
			while (!stopFlag) {
				byte[] req = new byte[24];
				req[3] = 24;
				UserCommand.int4bytes(req, 64, 8);
				UserCommand.int4bytes(req, cvid, 12);
				UserCommand.int4bytes(req, 100, 16);
				UserCommand.int4bytes(req, next, 20);
				send(out, key, req);
				readFully(in, buff, 0, 4);
				int len = UserCommand.bytes4int(buff, 0);
				if (len < 4 || len > buff.length) return;
				readFully(in, buff, 4, len - 4);
				synchronized (this) {
					List<Double> l = overrideSamples.computeIfAbsent(cvid, c -> new ArrayList<>());
					int o = varObject(cvid);
					for (int i = 4; i + size <= len; i += size) {
						double v = format == DcuControlVar.REAL_FORMAT ? UserCommand.bytesToDouble(buff, i)
								: format == DcuControlVar.INT_FORMAT ? UserCommand.bytesToLong(buff, i) : buff[i];
						l.add(v);
						System.arraycopy(buff, i, image, o + 16, size);
						next++;
					}
				}
			}
		} catch (IOException e) {
			// the UCC closes after the last sample
		}
		System.out.println("DCU stand-in: dynamic override of variable " + cvid + " ended, " + overrideSamples(cvid).length + " samples");
	}

	Socket connect(InetAddress ip, int port) {
		for (int i = 0; i < 50 && !stopFlag; i++) {
			try {
				return new Socket(ip, port);
			} catch (IOException e) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					return null;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ on-PC control and on-chip simulation peers

	/** (Re)starts the peer that the image's on-PC / on-chip words (524..547) ask for. */
	synchronized void updatePeer() {
		long ip = UserCommand.bytes4long(image, 524);
		int udpPort = ((image[532] & 0xFF) << 8) | (image[533] & 0xFF);
		long chipCode = UserCommand.bytes4long(image, 540);
		String cfg = (ip == 0 || udpPort == 0) ? "" : ip + ":" + udpPort + ":" + UserCommand.bytes4long(image, 528) + ":"
				+ UserCommand.bytes4long(image, 536) + ":" + chipCode + ":" + UserCommand.bytes4long(image, 544);
		if (cfg.equals(peerConfig)) return;
		stopPeer();
		peerConfig = cfg;
		if (cfg.isEmpty()) return;
		try {
			InetAddress pc = InetAddress.getByAddress(new byte[] { image[524], image[525], image[526], image[527] });
			int gen = peerGen;
			peerThread = new Thread(chipCode != 0 ? () -> onChipSimulation(pc, udpPort, gen) : () -> onPcControl(pc, udpPort, gen),
					"DCU stand-in I/O peer");
			peerThread.setDaemon(true);
			peerThread.start();
		} catch (IOException e) {
		}
	}

	synchronized void stopPeer() {
		peerGen++;
		if (udpSct != null) udpSct.close();
		try {
			if (chipSct != null) chipSct.close();
		} catch (IOException e) {
		}
	}

	void onPcControl(InetAddress pc, int pcPort, int gen) {
		long funId, sampling;
		synchronized (this) {
			funId = UserCommand.bytes4long(image, 528);
			sampling = Math.max(10, Math.min(1000, UserCommand.bytes4long(image, 536)));
		}
		try (DatagramSocket sct = new DatagramSocket(UserCommand.rtudpCunitPort(), address)) {
			synchronized (this) {
				if (gen != peerGen) return;
				udpSct = sct;
			}
			sct.setSoTimeout((int) sampling);
			byte[] tx = new byte[128];
			byte[] rx = new byte[128];
			long counter = 0;
			while (gen == peerGen && !stopFlag) {
				long t0 = System.currentTimeMillis();
				java.util.Arrays.fill(tx, (byte) 0);
				tx[2] = 12;
				UserCommand.int2bytes(tx, (int) funId, 4);
				UserCommand.long4bytes(tx, sampling * 1000, 6);
				counter += skipCounters;
				skipCounters = 0;
				UserCommand.long4bytes(tx, counter++, 10);
				synchronized (this) {
					for (int i = 0; i < 16; i++) UserCommand.int2bytes(tx, ai[i], 14 + 4 * i);
					for (int i = 0; i < 4; i++) UserCommand.int2bytes(tx, dio[i], 78 + 4 * i);
					for (int i = 0; i < 8; i++) UserCommand.int2bytes(tx, ao[i], 94 + 4 * i);
				}
				UserCommand.int2bytes(tx, UserCommand.checkSumCalc(tx, 14), 0);
				if (key.length > 1) new CryptMachine(key).cryptEntireDataSet(tx, 0, tx.length - 1);
				sct.send(new DatagramPacket(tx, tx.length, pc, pcPort));
				DatagramPacket p = new DatagramPacket(rx, rx.length);
				try {
					sct.receive(p);
					if (key.length > 1) new CryptMachine(key).decryptEntireDataSet(rx, 0, p.getLength() - 1);
					if (p.getLength() >= 126 && UserCommand.checkSumDataCheckSWAP(rx, 14, 0) == 1 && rx[2] == 12
							&& UserCommand.bytes2int(rx, 4) == funId) {
						synchronized (this) {
							for (int i = 0; i < 8; i++) ao[i] = UserCommand.bytes2int(rx, 94 + 4 * i);
							for (int i = 0; i < 4; i++) dio[i] = UserCommand.bytes2int(rx, 78 + 4 * i);
							for (int i = 0; i < 8; i++) ai[i] = ao[i];
							exchanges++;
						}
					}
				} catch (SocketTimeoutException e) {
				}
				long rest = sampling - (System.currentTimeMillis() - t0);
				if (rest > 0) Thread.sleep(rest);
			}
		} catch (IOException | InterruptedException e) {
		}
		System.out.println("DCU stand-in: on-PC control peer ended, " + exchanges() + " exchanges");
	}

	void onChipSimulation(InetAddress pc, int pcPort, int gen) {
		long code, chipUser, maxWait;
		int nVar;
		synchronized (this) {
			code = UserCommand.bytes4long(image, 540);
			chipUser = UserCommand.bytes4long(image, 544);
			maxWait = UserCommand.bytes4long(image, 536);
			nVar = UserCommand.bytes4int(image, 616);
		}
		try (Socket sct = connect(pc, pcPort)) {
			if (sct == null) return;
			synchronized (this) {
				if (gen != peerGen) return;
				chipSct = sct;
			}
			sct.setSoTimeout(10000);
			InputStream in = sct.getInputStream();
			OutputStream out = sct.getOutputStream();
			// fixed parameters: simulation code, variable data size, user, maximum wait
			byte[] fix = new byte[32];
			fix[3] = 32;
			UserCommand.long4bytes(fix, code, 16);
			UserCommand.int4bytes(fix, 8 * nVar, 20);
			UserCommand.long4bytes(fix, chipUser, 24);
			UserCommand.long4bytes(fix, maxWait, 28);
			send(out, key, fix);
			byte[] rx = new byte[256];
			while (gen == peerGen && !stopFlag) {
				readFully(in, rx, 0, 4);
				int len = UserCommand.bytes4int(rx, 0);
				if (len < 52 || len > rx.length) return;
				readFully(in, rx, 4, len - 4);
				if (key.length > 1) new CryptMachine(key).decryptEntireDataSet(rx, 4, len - 1);
				if (UserCommand.checkSumDataCheckSWAP(rx, len, 0) == 0
						|| (chipUser != 0 && UserCommand.bytes4long(rx, 12) != chipUser)) continue;
				byte[] tx = new byte[80];
				tx[3] = 80;
				UserCommand.int2bytes(tx, 64, 6);
				UserCommand.long4bytes(tx, 0x1000, 8);
				UserCommand.long4bytes(tx, chipUser, 12);
				UserCommand.int4bytes(tx, 8 * nVar, 20);
				synchronized (this) {
					for (int i = 0; i < 16; i++) ai[i] = UserCommand.bytes2int(rx, 16 + 2 * i);
					for (int i = 0; i < 8; i++) ao[i] = ai[i];
					for (int i = 0; i < 4; i++) dio[i] = rx[48 + i] & 0xFF;
					for (int i = 0; i < 4; i++) UserCommand.int2bytes(tx, dio[i], 32 + 4 * i);
					for (int i = 0; i < 8; i++) UserCommand.int2bytes(tx, ao[i], 48 + 4 * i);
					exchanges++;
				}
				send(out, key, tx);
			}
		} catch (IOException e) {
		}
		System.out.println("DCU stand-in: on-chip simulation peer ended, " + exchanges() + " exchanges");
	}

	public static void main(String[] args) throws Exception {
		String address = "127.0.0.1", password = "", key = "";
		int port = 1033;
		long user = 0;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[i + 1]); break;
			case "--user": user = Long.decode(args[i + 1]); break;
			case "--password": password = args[i + 1]; break;
			case "--key": key = args[i + 1]; break;
			case "--address": address = args[i + 1]; break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		DcuCommandServer s = new DcuCommandServer(address, port, user, password, key).start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		Thread.currentThread().join();
	}
}
