import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an operator panel (a device on the UDP panel link of OperatorPanelServiceRunnable).
 * It builds, sends, receives and decodes the panel datagrams on its own, from the wire format:
 * [0-1] checksum | [2-3] size N | [4-5] record count | [6-7] unit id | [8-15] sample time, then
 * records [id u16][format u8: 1 real, 2 binary (bit 7 = value), 3 integer][state i32][value f64 or
 * i64, none for binary], all little-endian; the one's-complement sum of the 16-bit words of the N
 * bytes is 0xFFFF; with a key (24 bytes, zero padded) RC4 over all N bytes, once the checksum is set.
 *
 *   send    host port key|- unitId id:r|b|i:value[:state] ... [--bad-checksum]
 *           one datagram to an active panel service (UDP port of the operatorPanel row)
 *   receive port key|- seconds
 *           binds the port (run it where the service's destination address is, e.g. in its own
 *           network namespace: ip netns exec NS java -cp target/test-classes OperatorPanelStandIn
 *           receive ...), prints "ready", then per record of each valid datagram a line
 *           "unit U var ID format F state S value V"; "bad datagram" for one failing the checksum
 */
public class OperatorPanelStandIn {

	public static void main(String[] args) throws Exception {
		if (args.length >= 5 && args[0].equals("send")) {
			List<String> recs = new ArrayList<>();
			boolean bad = false;
			for (int i = 5; i < args.length; i++) {
				if (args[i].equals("--bad-checksum")) bad = true;
				else recs.add(args[i]);
			}
			send(args[1], Integer.parseInt(args[2]), datagram(Integer.parseInt(args[4]), System.currentTimeMillis(), recs.toArray(new String[0]), args[3], bad));
		}
		else if (args.length == 4 && args[0].equals("receive")) {
			receive(Integer.parseInt(args[1]), args[2], Long.parseLong(args[3]) * 1000);
		}
		else {
			System.out.println("usage: send host port key|- unitId id:r|b|i:value[:state] ... [--bad-checksum] | receive port key|- seconds");
		}
	}

	/** Builds one datagram; records "id:r|b|i:value[:state]". */
	public static byte[] datagram(int unitId, long sampleTime, String[] records, String key, boolean badChecksum) {
		ByteBuffer b = ByteBuffer.allocate(16 + 15 * records.length).order(ByteOrder.LITTLE_ENDIAN);
		b.position(4);
		b.putShort((short) records.length).putShort((short) unitId).putLong(sampleTime);
		for (String r : records) {
			String[] f = r.split(":");
			b.putShort((short) Integer.parseInt(f[0]));
			int state = f.length > 3 ? Integer.parseInt(f[3]) : 0;
			if (f[1].equals("b")) {
				b.put((byte) (2 | (Integer.parseInt(f[2]) << 7))).putInt(state);
			}
			else if (f[1].equals("i")) {
				b.put((byte) 3).putInt(state).putLong(Long.parseLong(f[2]));
			}
			else {
				b.put((byte) 1).putInt(state).putDouble(Double.parseDouble(f[2]));
			}
		}
		int n = b.position();
		b.putShort(2, (short) n);
		b.putShort(0, (short) (~sum(b.array(), n) + (badChecksum ? 1 : 0)));
		byte[] d = new byte[n];
		System.arraycopy(b.array(), 0, d, 0, n);
		rc4(d, d.length, key);
		return d;
	}

	public static void send(String host, int port, byte[] d) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(d, d.length, InetAddress.getByName(host), port));
		}
	}

	static void receive(int port, String key, long ms) throws Exception {
		try (DatagramSocket s = new DatagramSocket(port)) {
			s.setSoTimeout(200);
			System.out.println("ready");
			long end = System.currentTimeMillis() + ms;
			byte[] buf = new byte[65536];
			while (System.currentTimeMillis() < end) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				for (String line : decode(buf, p.getLength(), key)) System.out.println(line);
				System.out.flush();
			}
		}
	}

	/** Decrypts and checks one received datagram; one line per record. */
	public static List<String> decode(byte[] d, int len, String key) {
		List<String> out = new ArrayList<>();
		rc4(d, len, key);
		ByteBuffer b = ByteBuffer.wrap(d, 0, len).order(ByteOrder.LITTLE_ENDIAN);
		int n = b.getShort(2) & 0xFFFF;
		if (n < 16 || n > len || (sum(d, n) & 0xFFFF) != 0xFFFF) {
			out.add("bad datagram");
			return out;
		}
		int count = b.getShort(4) & 0xFFFF, unit = b.getShort(6) & 0xFFFF;
		b.position(16);
		for (int i = 0; i < count && b.position() + 7 <= n; i++) {
			int id = b.getShort() & 0xFFFF;
			int f = b.get() & 0xFF;
			int state = b.getInt();
			String v = (f & 0x0F) == 1 ? String.valueOf(b.getDouble()) : (f & 0x0F) == 3 ? String.valueOf(b.getLong()) : String.valueOf(f >> 7);
			out.add("unit " + unit + " var " + id + " format " + (f & 0x0F) + " state " + state + " value " + v);
		}
		return out;
	}

	// one's-complement sum of the little-endian 16-bit words of the first n bytes
	static int sum(byte[] d, int n) {
		long s = 0;
		for (int i = 0; i + 1 < n; i += 2) s += (d[i] & 0xFF) | ((d[i + 1] & 0xFF) << 8);
		if ((n & 1) == 1) s += d[n - 1] & 0xFF;
		while ((s >> 16) > 0) s = (s & 0xFFFF) + (s >> 16);
		return (int) s;
	}

	// RC4 with the key in 24 bytes, zero padded; a key of one character or "-" means none
	static void rc4(byte[] d, int n, String key) {
		if (key == null || key.length() <= 1) return;
		int[] k = new int[24];
		for (int i = 0; i < key.length() && i < 24; i++) k[i] = key.charAt(i);
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + k[i % 24]) & 0xFF;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		for (int x = 0, i = 0, j = 0; x < n; x++) {
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			d[x] ^= s[(s[i] + s[j]) & 0xFF];
		}
	}
}
