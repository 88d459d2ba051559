/*
 * Stands in for the DCU side of the UCC's server virtual RTUDP IO (RealTimeProcessRunnable
 * tasktype 3, rows of the vio table): it sends value frames to a UCC receiver and decodes the
 * frames a UCC sender transmits.
 *
 * Frame, little-endian: checksum u16 (UserCommand.checkSumCalc over the first 14 bytes with bytes
 * 0-1 zero), then per value: format u8 (1 double, 2 byte, 3 long, 15 none), io index u8, function
 * id of the receiving side u16, sampling period in microseconds u32, sample counter u32, payload
 * (8 bytes, 1 for a byte). With a key longer than 1 character the used bytes are RC4 encoded
 * (CryptMachine) with the key zero-padded to 24 bytes, a fresh keystream per frame.
 *
 * Used from tests on the loopback: new RtudpPeer(localPort, key); send(port, funId, formats,
 * values) sends values[i] as io index i; receive(funId, timeoutMs) returns the values of the next
 * frame for funId by io index (NaN where absent), null on timeout.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class RtudpPeer {
	DatagramSocket sct;
	byte[] key;
	long counter;

	public RtudpPeer(int localPort, String ckey) throws Exception {
		sct = new DatagramSocket(localPort, InetAddress.getByName("127.0.0.1"));
		key = new byte[1];
		if (ckey != null && ckey.length() > 1) {
			key = new byte[UserCommand.passwordSize()];
			UserCommand.stringNbytes(key, ckey, 0, UserCommand.passwordSize());
		}
	}

	public void send(int port, int funId, int[] formats, double[] values) throws Exception {
		byte[] b = new byte[2+20*values.length];
		int n = 2;
		for (int i = 0; i < values.length; i++) {
			b[n] = (byte)formats[i];
			b[n+1] = (byte)i;
			UserCommand.int2bytes(b, funId, n+2);
			UserCommand.long4bytes(b, 100000, n+4);
			UserCommand.long4bytes(b, counter++, n+8);
			n += 12;
			if (formats[i] == 2) {
				b[n++] = (byte)values[i];
			} else if (formats[i] == 3) {
				UserCommand.long8bytes(b, (long)values[i], n);
				n += 8;
			} else {
				UserCommand.double8bytes(b, values[i], n);
				n += 8;
			}
		}
		UserCommand.int2bytes(b, UserCommand.checkSumCalc(b, 14), 0);
		if (key.length > 1) {
			CryptMachine c = new CryptMachine(key);
			c.initCrypt();
			c.cryptEntireDataSet(b, 0, n-1);
		}
		sct.send(new DatagramPacket(b, n, InetAddress.getByName("127.0.0.1"), port));
	}

	public double[] receive(int funId, int timeoutMs) throws Exception {
		long end = System.currentTimeMillis()+timeoutMs;
		byte[] b = new byte[4096];
		while (System.currentTimeMillis() < end) {
			DatagramPacket p = new DatagramPacket(b, b.length);
			sct.setSoTimeout((int)Math.max(1, end-System.currentTimeMillis()));
			try {
				sct.receive(p);
			} catch (SocketTimeoutException e) {
				return null;
			}
			if (key.length > 1) {
				CryptMachine c = new CryptMachine(key);
				c.initDecrypt();
				c.decryptEntireDataSet(b, 0, p.getLength()-1);
			}
			if (UserCommand.checkSumDataCheckSWAP(b, 14, 0) == 0) continue;
			double[] v = new double[32];
			Arrays.fill(v, Double.NaN);
			boolean found = false;
			// the sender pads its frame with zeros (encoded or not): stop at the first unknown format
			for (int n = 2; n+12 < p.getLength(); ) {
				int format = b[n], io = b[n+1], fun = UserCommand.bytes2int(b, n+2);
				n += 12;
				double d = Double.NaN;
				if (format == 1) {
					d = UserCommand.bytesToDouble(b, n);
					n += 8;
				} else if (format == 2) {
					d = b[n++];
				} else if (format == 3) {
					d = UserCommand.bytesToLong(b, n);
					n += 8;
				} else if (format != 15) {
					break;
				}
				if (fun == funId && io >= 0 && io < v.length) {
					v[io] = d;
					found = true;
				}
			}
			if (found) return v;
		}
		return null;
	}

	public void close() {
		sct.close();
	}
}
