import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project's classes commanding a DCU, with the DCU stand-in
 * (stubs/DcuCommandServer) as the unit on 127.0.94.1.
 */
public class DcuCommandTest {

	/**
	 * The unit is started with the same user, password and key that the helpers send, so their
	 * commands are approved unless a test passes other values.
	 */
	static final String IP = "127.0.94.1";
	static final long USER = 0xF0000008L;
	static final String PASS = "pw94";
	static final String KEY = "key94x";

	/**
	 * start() yields the DcuCommandServer that the test later stops and queries through parameter,
	 * image and similar calls.
	 */
	static DcuCommandServer unit(int port) throws Exception {
		return new DcuCommandServer(IP, port, USER, PASS, KEY).start();
	}

	/**
	 * Asserts the success message before returning the code, so a failed upload stops the test
	 * here even when the caller also checks the code.
	 */
	static int upload(int port, File app) {
		UserCommand uc = new UserCommand();
		int err = uc.uploadControlApp(app, USER, PASS, KEY.getBytes(), IP, port);
		assertEquals("Control application(s) upload successfull.", uc.errMess);
		return err;
	}

	/**
	 * len is a one-element length array next to the data buffer, and par selects the target; the
	 * result is the error code, 0 on success.
	 */
	static int command(String cmd, String pass, byte[] data, int[] len, int par, int port) throws Exception {
		return new UserCommand().sendUserCommand(cmd, USER, pass, InetAddress.getByName(IP), data, len, KEY.getBytes(), par, port);
	}

	/** Experiment-plan fragment of a local signal of control variable 0 (ExperimentSignal.defineSignal). */
	static byte[] plan(int port, String... overrideValues) {
		// Written in order: two zero bytes, 94 in two bytes, the user in four, then password and
		// IP, each as a two-byte length plus bytes, the port in two bytes, the key the same way,
		// cvid, Ts=10, type and operation, the override count, a four-byte start delay and each
		// value. With the one value "3.25" this makes 2+2+4+6+12+2+8+2+4+2+4+4+6 = 58 bytes.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Scratch buffer that each conversion call reuses; only its first 2 or 4 bytes are written
		// out.
		byte[] w = new byte[4];
		b.write(0); b.write(0);                           // no remote UCC
		UserCommand.int2bytes(w, 94); b.write(w, 0, 2);
		UserCommand.long4bytes(w, USER); b.write(w, 0, 4);
		// Lengths are character counts, which match the byte counts of getBytes only for ASCII
		// text, as here.
		for (String s : new String[] { PASS, IP }) { UserCommand.int2bytes(w, s.length()); b.write(w, 0, 2); b.writeBytes(s.getBytes()); }
		UserCommand.int2bytes(w, port); b.write(w, 0, 2);
		UserCommand.int2bytes(w, KEY.length()); b.write(w, 0, 2); b.writeBytes(KEY.getBytes());
		b.write(0); b.write(0);                           // cvid 0
		UserCommand.long4bytes(w, 10); b.write(w, 0, 4);  // Ts
		b.write(1); b.write(1);                           // real, operation 1
		UserCommand.long4bytes(w, overrideValues.length); b.write(w, 0, 4);
		b.write(0); b.write(0); b.write(0); b.write(0);   // start delay
		for (String s : overrideValues) { UserCommand.int2bytes(w, s.length()); b.write(w, 0, 2); b.writeBytes(s.getBytes()); }
		return b.toByteArray();
	}

	static ExperimentSignal signal(int port, boolean dynamic, int dynPort, String... values) {
		ExperimentSignal s = new ExperimentSignal();
		byte[] p = plan(port, values);
		// defineSignal must return the fragment's full length; s.mess is the failure text if it
		// does not.
		assertEquals(p.length, s.defineSignal(p, 0, true, dynamic, dynPort, "127.0.0.1"), s.mess);
		return s;
	}

	/** The variable block as a second signal reads it. */
	static byte[] readVar(int port) {
		// A fresh non-dynamic signal with one dummy value reads the block, so the check does not
		// rely on state held by the signal under test.
		ExperimentSignal r = signal(port, false, 0, "0");
		assertEquals(0, r.getVarParameters(), r.mess);
		return r.actVarPar;
	}

	@Test
	void clockSynchronisationSetsTheUnitClock() throws Exception {
		DcuCommandServer dcu = unit(29400);
		// The final argument 1 is the interval that appears in sync.mess as "every 1 hour(s)".
		RealTimeProcessRunnable sync = new RealTimeProcessRunnable(InetAddress.getByName(IP), 29400, KEY, 8, 15, PASS, 1);
		Thread t = new Thread(sync);
		t.setDaemon(true);
		t.start();
		// Polls at most 100 times at 100 ms intervals (about 10 s) until the unit holds parameter
		// (8, 2000500).
		for (int i = 0; i < 100 && dcu.parameter(8, 2000500) == null; i++) Thread.sleep(100);
		sync.stopFlag = true;
		dcu.stop();
		assertNotNull(dcu.parameter(8, 2000500), sync.mess);
		assertEquals("Synchronization every 1 hour(s).", sync.mess);
		// With a delta of 2000, the unit clock must lie within 2 s of the PC clock.
		assertEquals(0, dcu.unitTime() - System.currentTimeMillis(), 2000);
	}

	@Test
	void commandWithAWrongPasswordIsRefusedWithItsReason() throws Exception {
		DcuCommandServer dcu = unit(29401);
		int err = command("modify control unit parameters", "wrong", new byte[8], new int[] { 8 }, 1000001, 29401);
		int uploadErr = new UserCommand().uploadControlApp(new File("src/test/resources/dcu_app_small.xml"), USER, "wrong",
				KEY.getBytes(), IP, 29401);
		dcu.stop();
		// 7 | 9 << 8 = 7 + 2304 = 2311, with 7 in the low byte and 9 in the next byte;
		// getUserCommandMessage maps this code to the access-denied text.
		assertEquals(7 | 9 << 8, err);
		assertEquals("Error: User command not approved - access denied for actual user, security level too low.",
				UserCommand.getUserCommandMessage(err));
		assertNull(dcu.parameter(8, 1000001));
		// a refused upload is not reported as done
		assertEquals(7 | 9 << 8, uploadErr);
	}

	@Test
	void refusedCommandClosesItsConnection() throws Exception {
		try (ServerSocket unit = new ServerSocket(29410, 1, InetAddress.getByName(IP))) {
			// the unit refuses the command and then waits for the UCC to close
			CompletableFuture<Integer> end = CompletableFuture.supplyAsync(() -> {
				// Backlog 1 is enough because only the single command connects.
				try (Socket s = unit.accept()) {
					s.setSoTimeout(5000);
					// Consumes the 48-byte request before answering, then confirms with 9, which
					// the UCC reports as the same refusal code.
					s.getInputStream().readNBytes(48);
					DcuCommandServer.confirm(s.getOutputStream(), KEY.getBytes(), 9, 8, USER, 0, 0);
					// read returns -1 only once the UCC has closed its end; a timeout after 5 s or
					// any other failure yields -2.
					return s.getInputStream().read();
				} catch (Exception e) {
					return -2;
				}
			});
			assertEquals(7 | 9 << 8, command("modify control unit parameters", PASS, new byte[8], new int[] { 8 }, 1000001, 29410));
			assertEquals(-1, end.get());
		}
	}

	@Test
	void commandWithANonAsciiKeyReachesTheUnit() throws Exception {
		DcuCommandServer dcu = new DcuCommandServer(IP, 29411, USER, PASS, "äpfel94").start();
		int err = new UserCommand().sendUserCommand("modify control unit parameters", USER, PASS, InetAddress.getByName(IP),
				new byte[8], new int[] { 8 }, "äpfel94".getBytes(), 1000001, 29411);
		dcu.stop();
		assertEquals(0, err);
		assertNotNull(dcu.parameter(8, 1000001));
	}

	@Test
	void uploadedFunctionCodeSitsWhereItsPointerSays() throws Exception {
		DcuCommandServer dcu = unit(29402);
		assertEquals(0, upload(29402, new File("src/test/resources/dcu_app_small.xml")));
		// 131076 = 131072 + 4 bytes, enough for the whole image read back.
		byte[] img = new byte[131076];
		int[] len = new int[1];
		int err = command("read control application", PASS, img, len, 1000000, 29402);
		dcu.stop();
		assertEquals(0, err);
		// Image pointers are offset by 4: the pointer at 5124 plus 4 gives the function's start.
		int fun = UserCommand.bytes4int(img, 5124) + 4;
		// six binary parameters take 8 bytes; the code follows them
		assertEquals(fun + 44 + 4 + 8 + 8 - 4, UserCommand.bytes4int(img, fun + 32));
		int code = UserCommand.bytes4int(img, fun + 32) + 4;
		assertEquals("ABCDEFGH", new String(img, code, 8, StandardCharsets.US_ASCII));
		// The pointer at 1028, plus 4 and then 32, locates the variable whose initial value is
		// 1.5.
		assertEquals(1.5, UserCommand.bytesToDouble(img, UserCommand.bytes4int(img, 1028) + 4 + 32));
	}

	@Test
	void applicationOfOddSizeUploads(@TempDir Path dir) throws Exception {
		// seven code bytes make the image size odd; the variable that ends it has a RAM pointer with its high byte set
		Path app = dir.resolve("odd.xml");
		// 16777216 is 0x01000000, and dropping one code byte turns CodeSize 8 into 7.
		Files.writeString(app, Files.readString(Path.of("src/test/resources/dcu_app_small.xml"))
				.replace("<CodeSize value=\"8\"/>", "<CodeSize value=\"7\"/>").replace("ABCDEFGH", "ABCDEFG")
				.replace("<CVarRAMPointer value=\"0\"/>", "<CVarRAMPointer value=\"16777216\"/>"));
		DcuCommandServer dcu = unit(29412);
		int err = upload(29412, app.toFile());
		dcu.stop();
		assertEquals(0, err);
		assertEquals(1, dcu.image().length & 1);
	}

	@Test
	void experimentSignalsReadRecordOverrideAndRestoreAVariable() throws Exception {
		DcuCommandServer dcu = unit(29403);
		assertEquals(0, upload(29403, new File("src/test/resources/dcu_app_small.xml")));
		ExperimentSignal s = signal(29403, false, 0, "3.25");
		assertEquals(0, s.getVarParameters(), s.mess);
		// The block is 52 bytes; offset 4 holds the recording word, 16 the override word and 20
		// the override value.
		assertEquals(52, s.actVarPar.length);
		assertEquals(1.5, UserCommand.bytesToDouble(s.actVarPar, 4 + 32));
		assertEquals(0, s.setVarRecording(1), s.mess);
		assertEquals(1, UserCommand.bytes4int(readVar(29403), 4));
		assertEquals(0, s.sendOverride(), s.mess);
		byte[] v = readVar(29403);
		// operation 1, constant; bits 8..11 of the unit's override word (0x300) are kept
		assertEquals(0x311, UserCommand.bytes4int(v, 16) & 0xFFFF);
		assertEquals(3.25, UserCommand.bytesToDouble(v, 20));
		assertEquals(0, s.turnOffOverride(), s.mess);
		assertEquals(0, s.restoreRecording(), s.mess);
		v = readVar(29403);
		assertEquals(0x300, UserCommand.bytes4int(v, 16));
		// After the restore, the recording word reads 0x10000 instead of the 1 set above.
		assertEquals(0x10000, UserCommand.bytes4int(v, 4));

		ExperimentSignal d = signal(29403, true, 29404, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13");
		assertEquals(0, d.getVarParameters(), d.mess);
		// The runnable opens servSct in its constructor (as next.servSct shows), so it is
		// listening before sendOverride tells the unit to connect.
		DynamicOverrideRunnable dor = new DynamicOverrideRunnable(94, d.unitIP, d.ckey, 29404, d.dval, d.cvformat);
		Thread t = new Thread(dor);
		t.start();
		assertEquals(0, d.sendOverride(), d.mess);
		// Waits up to 20 s for all 13 values to be served.
		t.join(20000);
		assertEquals(0, dor.finalState, dor.mess);
		// The unit may store samples after the runnable ends, so this polls for up to 5 s.
		for (int i = 0; i < 50 && dcu.overrideSamples(0).length < d.dval.length; i++) Thread.sleep(100);
		assertArrayEquals(d.dval, dcu.overrideSamples(0));
		// While the dynamic override is active, the low nibble of the override word is 2.
		assertEquals(2, UserCommand.bytes4int(readVar(29403), 16) & 0xF);
		assertEquals(0, d.turnOffOverride(), d.mess);
		// the port is free again for the next dynamic override
		DynamicOverrideRunnable next = new DynamicOverrideRunnable(94, d.unitIP, d.ckey, 29404, d.dval, d.cvformat);
		// This constructor gets a socket on 29404 only if the previous runnable released it.
		assertNotNull(next.servSct);
		next.servSct.close();

		assertEquals(0, s.turnOnUnitHistRecording(), s.mess);
		// Word 4 of parameter (8, 1000001) reads 1 after turning history recording on and 2 after
		// turning it off.
		assertEquals(1, UserCommand.bytes4int(dcu.parameter(8, 1000001), 4));
		assertEquals(0, s.turnOffUnitHistRecording(), s.mess);
		assertEquals(2, UserCommand.bytes4int(dcu.parameter(8, 1000001), 4));
		dcu.stop();
	}

	/** Writes the unit parameters 524.. (on-PC / on-chip address, function id, port, sampling, code, user). */
	static void ioParameters(int port, int localPort, long... words) throws Exception {
		byte[] b = new byte[8 + 4 * words.length];
		UserCommand.ip4bytes(b, InetAddress.getByName("127.0.0.1"), 4);
		for (int i = 0; i < words.length; i++) UserCommand.long4bytes(b, words[i], 8 + 4 * i);
		UserCommand.long4bytes(b, UserCommand.swap2bytes(localPort), 12);
		assertEquals(0, command("modify control unit parameters", PASS, b, new int[] { b.length }, 2000131, port));
	}

	@Test
	void onPcControlExchangesIoLevels() throws Exception {
		DcuCommandServer dcu = unit(29405);
		OnPcControlRunnable opc = new OnPcControlRunnable(InetAddress.getByName(IP), KEY.getBytes(), 29406, 94, USER, 7, 10000, false);
		Thread t = new Thread(opc);
		t.start();
		ioParameters(29405, 29406, 7, 0, 10);
		int[] io = new int[16];
		int[] dio = new int[4];
		int n = 0;
		// placeGetIO overwrites io and dio with what the unit returns, so the outputs are refilled
		// on every pass; the loop ends once input 7 comes back as 800.
		for (int i = 0; i < 50 && io[7] != 800; i++) {
			Thread.sleep(100);
			for (int k = 0; k < 8; k++) io[k] = 100 * (k + 1);
			dio = new int[] { 1, 0, 1, 0 };
			n += opc.placeGetIO(io, dio);
		}
		// three packets of the unit are lost on the way: three of the last 100 samples count as lost
		int ex = dcu.exchanges();
		// The unit skips counters in 3 of its next packets; the loop then waits up to 1 s for 10
		// further exchanges.
		dcu.skipCounters = 3;
		for (int i = 0; i < 50 && dcu.exchanges() < ex + 10; i++) Thread.sleep(20);
		int lost = opc.nLostSamplesIn100();
		opc.stopService();
		t.join(3000);
		dcu.stop();
		assertEquals(3, lost);
		// the unit's analog outputs are wired to its inputs 0..7, its digital outputs to its inputs
		assertArrayEquals(new int[] { 100, 200, 300, 400, 500, 600, 700, 800 }, Arrays.copyOf(io, 8));
		assertArrayEquals(new int[] { 1, 0, 1, 0 }, dio);
		assertTrue(n > 2, "exchanges " + n);
	}

	@Test
	void dynamicOverrideServiceServesTheUnitAndFreesItsPort() throws Exception {
		CompletableFuture<Integer> served = CompletableFuture.supplyAsync(() -> new UserCommand().sendDynamicOverrideData(
				InetAddress.getLoopbackAddress(), new byte[1], 29413, new double[] { 2.5 }, new long[0], new byte[0]));
		Socket unit = null;
		// Retries the connection for up to 5 s while sendDynamicOverrideData gets its listening
		// socket ready.
		for (int i = 0; i < 50 && unit == null; i++) {
			try {
				unit = new Socket(InetAddress.getLoopbackAddress(), 29413);
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		try (Socket s = unit) {
			// the unit asks for up to 100 bytes from sample 0
			byte[] req = new byte[24];
			// Byte 3 carries the request length 24, and offset 16 the byte limit 100.
			req[3] = 24;
			UserCommand.int4bytes(req, 100, 16);
			DcuCommandServer.send(s.getOutputStream(), new byte[1], req);
			// The 12-byte reply carries the sample 2.5 as a double at offset 4.
			assertEquals(2.5, UserCommand.bytesToDouble(s.getInputStream().readNBytes(12), 4));
		}
		assertEquals(0, served.get());
		// the port is free again for the next call
		new ServerSocket(29413).close();
	}

	@Test
	void onChipSimulationStreamsInputsToTheUnit() throws Exception {
		DcuCommandServer dcu = unit(29407);
		// A daemon thread, so that the streaming loop, which this test never stops, cannot keep
		// the JVM alive.
		Thread t = new Thread(() -> new UserCommand().onChipSimulationDataStreaming(InetAddress.getLoopbackAddress(), KEY.getBytes(), 29408, USER));
		t.setDaemon(true);
		t.start();
		// Sends 0, 1000, 5 and USER after the address; the second word is replaced by port 29408.
		ioParameters(29407, 29408, 0, 0, 1000, 5, USER);
		for (int i = 0; i < 50 && dcu.exchanges() < 3; i++) Thread.sleep(100);
		int[] ai = dcu.analogInputs();
		dcu.stop();
		assertTrue(dcu.exchanges() >= 3);
		// the port is free again for the next on-chip simulation
		new ServerSocket(29408).close();
		// the UCC's test ramp: channel i carries i+1 plus the number of messages sent
		for (int i = 1; i < 16; i++) assertEquals(ai[0] + i, ai[i]);
		assertTrue(ai[0] > 1);
	}

	@Test
	void translatedApplicationUploadsAndTakesNewFunctionParameters(@TempDir Path dir) throws Exception {
		UserCommandTranslator2 t = new UserCommandTranslator2(1);
		// translateControlApplication returns null on success.
		assertNull(t.translateControlApplication(new File("src/test/resources/unit1.xcos").getAbsolutePath(),
				dir.toString(), true, dir.toString()));
		DcuControlApp c = t.capp[0];
		// the translated application's root user and key
		DcuCommandServer dcu = new DcuCommandServer(IP, 29409, 0xF0000001L, "root", "abcdefgh").start();
		UserCommand uc = new UserCommand();
		assertEquals(0, uc.uploadControlApp(c.translatedApp, 0xF0000001L, "root", "abcdefgh".getBytes(), IP, 29409));
		assertEquals("Control application(s) upload successfull.", uc.errMess);
		// Only the first real parameter of function 1 changes; after the round trip the second
		// keeps -1.0.
		c.cFcn[1].RealParameters[0] = 4.0;
		byte[] buf = new byte[4096];
		int[] siz = new int[1];
		assertEquals(0, c.updateControlFunctionParameters(1, buf, siz), c.mess);
		InetAddress ia = InetAddress.getByName(IP);
		assertEquals(0, uc.sendUserCommand("modify control function parameters", 0xF0000001L, "root", ia, buf, siz,
				"abcdefgh".getBytes(), (1 << 16) | 10000, 29409));
		byte[] rec = new byte[102400];
		assertEquals(0, uc.sendUserCommand("read control function", 0xF0000001L, "root", ia, rec, new int[1],
				"abcdefgh".getBytes(), (1 << 16) | 10000, 29409));
		dcu.stop();
		// Parses the returned record, so the check covers what the unit stores rather than the
		// local object.
		DcuControlFcn f = new DcuControlFcn(rec);
		assertArrayEquals(new double[] { 4.0, -1.0 }, f.RealParameters);
		assertEquals(23, f.CFunType);
	}
}
