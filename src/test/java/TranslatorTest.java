/*
 * Tests for UserCommandTranslator2. Each copies an XCOS (type 1) or MATLAB (type 2) diagram from
 * the test resources into a temporary folder, patches its text if needed, and translates it into
 * out and vis folders. The tests then check the written .capp XML, the CSV name lists and the
 * returned error codes. The translate helper keeps the translator and the copied diagram in
 * fields, so a test can afterwards save the modified diagram or use capp. Some tests load a .capp
 * through UserCommand.checkControlAppMemory to compare uploaded bytes with the blocks
 * DcuControlApp builds.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Translating the XCOS and MATLAB test diagrams (one unit of three connected functions each),
 * and the parameter blocks built from the translated application.
 */
public class TranslatorTest {

	/**
	 * JUnit gives each test a fresh temporary folder, so outputs of one test never reach another.
	 */
	@TempDir
	Path tmp;

	UserCommandTranslator2 t;
	File diagram;

	/** Copies a test diagram (with texts replaced, given in pairs) and translates it with saving. */
	int[] translate(String res, int type, String... fromTo) throws Exception {
		// Resources are read relative to the working directory, which must be the project root.
		String s = Files.readString(Path.of("src/test/resources", res), StandardCharsets.UTF_8);
		diagram = tmp.resolve(res).toFile();
		// Replacements apply in order, each on the result of the previous one; an odd number of
		// strings fails on the missing partner.
		for (int i = 0; i < fromTo.length; i += 2) s = s.replace(fromTo[i], fromTo[i + 1]);
		Files.writeString(diagram.toPath(), s, StandardCharsets.UTF_8);
		Files.createDirectories(tmp.resolve("out"));
		Files.createDirectories(tmp.resolve("vis"));
		t = new UserCommandTranslator2(type);
		// The returned array holds error codes, and the tests treat null as a translation without
		// errors.
		return t.translateControlApplication(diagram.getPath(), tmp.resolve("out").toString(), true,
				tmp.resolve("vis").toString());
	}

	static Document xml(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	/** Values of the elements named tag inside CFun number fun. */
	static List<String> values(Document d, int fun, String tag) {
		// fun is the position among all CFun elements in document order; tag is then searched
		// among that element's descendants.
		Element f = (Element)d.getElementsByTagName("CFun").item(fun);
		NodeList l = f.getElementsByTagName(tag);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getLength(); i++) r.add(((Element)l.item(i)).getAttribute("value"));
		return r;
	}

	static String value(Document d, String tag) {
		// Reads the value attribute of the first element with this tag in the whole document.
		return ((Element)d.getElementsByTagName(tag).item(0)).getAttribute("value");
	}

	@Test
	void xcosDiagramTranslatesAndSavesIds() throws Exception {
		assertNull(translate("unit1.xcos", 1, "", ""));
		// The main output carries the _auxfin_dcu1 suffix, and a copy goes into a Modifs
		// subfolder.
		File capp = tmp.resolve("out/unit1_auxfin_dcu1.capp").toFile();
		assertTrue(tmp.resolve("out/Modifs/unit1_auxfin_dcu1.capp").toFile().isFile());
		Document d = xml(capp);
		assertEquals(List.of("1", "23", "2"), List.of(values(d, 0, "CFunType").get(0),
				values(d, 1, "CFunType").get(0), values(d, 2, "CFunType").get(0)));
		assertEquals(List.of("0"), values(d, 1, "InPort"));
		assertEquals(List.of("1"), values(d, 2, "InPort"));
		assertEquals(List.of("2.5", "-1.0"), values(d, 1, "RealParameter"));
		assertEquals(List.of("1"), values(d, 1, "CFunSamplingTime"));
		// cUnitIpAddress is written in double quotes
		assertEquals("127.0.0.2", value(d, "UnitIP"));
		// Name lists are tab-separated: index, then the function type or variable name.
		assertEquals(List.of("0\tcfn::Input", "1\tcfn::Gain", "2\tcfn::Output"),
				Files.readAllLines(tmp.resolve("vis/cfuns_1.csv")));
		assertEquals(List.of("0\tlevel", "1\tscaled"), Files.readAllLines(tmp.resolve("vis/cvars_1.csv")));
		byte[] rData = new byte[65536];
		// The result data must be larger than 100 bytes.
		assertTrue(t.getTranslationResultData(null, rData) > 100);
		assertEquals(0, rData[0]);

		// Saving writes unit1_trsl.xcos beside the copied diagram, with the assigned cFunId and a
		// value of 1 in FB's data, found between FB and FC.
		assertNull(t.save_modified_diagram(diagram.getPath()));
		String trsl = Files.readString(tmp.resolve("unit1_trsl.xcos"));
		assertTrue(trsl.contains("cFunId=2;"), trsl);
		assertTrue(trsl.matches("(?s).*id=\"FB\".*line=\"5\" column=\"0\" value=\"1\".*id=\"FC\".*"), trsl);
	}

	@Test
	void xcosDiagramIsUpdatedInPlace() throws Exception {
		// FB's context lacks its Xcos id
		assertNull(translate("unit1.xcos", 1, "cFunXcosId=FB;", "cFunXcosId=;"));
		File f = t.getDiagramFile();
		SaveUpdatedXmlDiagram s = new SaveUpdatedXmlDiagram(t);
		// The saver's mess is shown if it fails.
		assertEquals(0, s.saveUpdatedDiagram(), s.mess);
		String saved = Files.readString(f.toPath());
		assertTrue(saved.contains("cFunXcosId=FB;") && saved.contains("cFunId=2;"), saved);
		assertTrue(saved.matches("(?s).*id=\"FB\".*<data[^>]* line=\"5\"[^>]* value=\"1\".*id=\"FC\".*"), saved);
		// The updated diagram must translate again, here without saving.
		assertNull(new UserCommandTranslator2(1).translateControlApplication(f.getPath(),
				tmp.resolve("out2").toString(), false, tmp.resolve("vis").toString()));
		// a diagram that cannot be read is reported
		Files.delete(f.toPath());
		// A deleted diagram file makes saveUpdatedDiagram return 1.
		assertEquals(1, new SaveUpdatedXmlDiagram(t).saveUpdatedDiagram());
	}

	@Test
	void debugCompilationWritesIntoTheDestination() throws Exception {
		assertNull(translate("unit1.xcos", 1));
		// With an empty visualisation path, the CSV lists go into the destination folder.
		assertNull(new UserCommandTranslator2(1).translateControlApplication(diagram.getPath(),
				tmp.resolve("out2").toString(), true, ""));
		assertEquals(List.of("0\tlevel", "1\tscaled"), Files.readAllLines(tmp.resolve("out2/cvars_1.csv")));
	}

	@Test
	void scopedGotoReachesTheFromOneLevelUp() throws Exception {
		// FA moves into superblock G1 and feeds a scoped GOTO there; a FROM beside FB takes its place
		assertNull(translate("unit1.xcos", 1,
				"<SuperBlock id=\"FA\" parent=\"D1:2\"", "<SuperBlock id=\"G1\" parent=\"D1:2\" value=\"Grp\">"
						+ "<SuperBlockDiagram as=\"child\"><mxGraphModel as=\"model\"><root><mxCell id=\"G1:1\"/>"
						+ "<mxCell id=\"G1:2\" parent=\"G1:1\"/><SuperBlock id=\"FA\" parent=\"G1:2\"",
				"<SuperBlock id=\"FB\"", "<BasicBlock id=\"GT\" parent=\"G1:2\" style=\"GOTO\">"
						+ "<ScilabString as=\"exprs\" height=\"2\" width=\"1\"><data column=\"0\" line=\"0\" value=\"A\"/>"
						+ "<data column=\"0\" line=\"1\" value=\"2\"/></ScilabString></BasicBlock>"
						+ "<ExplicitOutputPort id=\"FA_o1\" parent=\"FA\" ordering=\"1\"/>"
						+ "<ExplicitInputPort id=\"GT_i1\" parent=\"GT\" ordering=\"1\"/>"
						+ "<ExplicitLink id=\"L0\" parent=\"G1:2\" source=\"FA_o1\" target=\"GT_i1\"/>"
						+ "</root></mxGraphModel></SuperBlockDiagram></SuperBlock>"
						+ "<BasicBlock id=\"FR\" parent=\"D1:2\" style=\"FROM\"><ScilabString as=\"exprs\" height=\"1\" width=\"1\">"
						+ "<data column=\"0\" line=\"0\" value=\"A\"/></ScilabString></BasicBlock><SuperBlock id=\"FB\"",
				"id=\"FA_o1\" parent=\"FA\" ordering=\"1\"/>\n", "id=\"FR_o1\" parent=\"FR\" ordering=\"1\"/>\n",
				"source=\"FA_o1\" target=\"FB_i1\"", "source=\"FR_o1\" target=\"FB_i1\""));
		// Function 1 still reads variable 0, as with the direct link, so the FROM one level up
		// resolved to the scoped GOTO with tag A inside G1.
		Document d = xml(tmp.resolve("out/unit1_auxfin_dcu1.capp").toFile());
		assertEquals(List.of("0"), values(d, 1, "InPort"));
	}

	@Test
	void matlabDiagramTranslatesAndSavesIds() throws Exception {
		assertNull(translate("unit2.xml", 2, "", ""));
		Document d = xml(tmp.resolve("out/unit2_dcu2.capp").toFile());
		assertEquals(List.of("0"), values(d, 1, "InPort"));
		assertEquals(List.of("1"), values(d, 2, "InPort"));
		// Binary parameters of function 1, in order.
		assertEquals(List.of("1", "0"), values(d, 1, "BinaryParameter"));
		// variable 0 binary, variable 1 integer starting at 5
		NodeList v = d.getElementsByTagName("CVarOptions");
		assertEquals("131072", ((Element)v.item(0)).getAttribute("value"));
		assertEquals("196608", ((Element)v.item(1)).getAttribute("value"));
		assertEquals("5", ((Element)d.getElementsByTagName("CVarInitialValue").item(1)).getAttribute("value"));
		// digital input on channel 4 (module 1), output on channel 12 (module 2)
		assertEquals("2", value(d, "DIOModuleConfig"));
		assertEquals(List.of("0\ton", "1\tcount"), Files.readAllLines(tmp.resolve("vis/cvars_2.csv")));

		assertNull(t.save_modified_diagram(diagram.getPath()));
		// The saved MATLAB diagram carries the assigned type and id for function 1.
		assertTrue(Files.readString(tmp.resolve("unit2_trsl.xml")).contains("cFunType=22;cFunId=1;"));
		// the saved diagram translates again to the same application (but for its note: file and date)
		Files.move(tmp.resolve("unit2_trsl.xml"), tmp.resolve("unit2.xml"), StandardCopyOption.REPLACE_EXISTING);
		assertNull(new UserCommandTranslator2(2).translateControlApplication(diagram.getPath(),
				tmp.resolve("out2").toString(), true, tmp.resolve("vis").toString()));
		// The note attribute, which contains file and date, is removed from both outputs before
		// they are compared.
		String note = "note=\"Project File[^\"]*\"";
		assertEquals(Files.readString(tmp.resolve("out/unit2_dcu2.capp")).replaceAll(note, ""),
				Files.readString(tmp.resolve("out2/unit2_dcu2.capp")).replaceAll(note, ""));
	}

	@Test
	void updateMethodsBuildParameterBlocks() throws Exception {
		// on-PC control on port 29499; user slot 2 has an ID and a level but no login
		assertNull(translate("unit1.xcos", 1, "<add value=\"cUnitTs_1=1;\"/>", "<add value=\"cUnitPcPort=29499;\"/>"
				+ "<add value=\"cUnitPcTiming=10;\"/><add value=\"cUnitPcControl=7;\"/><add value=\"cUnitUserIdn_2=2;\"/>"
				+ "<add value=\"cUnitUserSec_2=3;\"/><add value=\"cUnitTs_1=1;\"/>"));
		DcuControlApp c = t.capp[0];
		// The patch adds user slot 2 with an ID and a level but no login.
		assertEquals(1, xml(c.translatedApp).getElementsByTagName("User").getLength());
		c.cFcn[1].RealParameters[0] = 4.0;
		byte[] buf = new byte[4096];
		int[] siz = new int[1];
		// Changing the model's first real parameter to 4.0 before the update makes both the bytes
		// and the translated XML show the new value.
		assertEquals(0, c.updateControlFunctionParameters(1, buf, siz));
		// sampling word, 40 + 4 + 4 bytes skipped, two real parameters
		assertEquals(4 + 4 + 48 + 16, siz[0]);
		assertEquals(1, UserCommand.bytes4int(buf, 4));
		// The first real parameter follows the 4-byte prefix, the 4-byte sampling word and 48
		// skipped bytes: 4 + 4 + 48 = 56.
		assertEquals(4.0, UserCommand.bytesToDouble(buf, 4 + 52));
		assertEquals(List.of("4.0", "-1.0"), values(xml(c.translatedApp), 1, "RealParameter"));
		assertEquals(0, c.updateControlVariableParameters(1, buf, siz));
		assertEquals(52, siz[0]);
		int[] siz2 = new int[1];
		assertEquals(0, c.updateUnitParameters(buf, siz, new byte[4096], siz2));
		assertEquals(564, siz[0]);
		assertEquals(376, siz2[0]);
		// the on-PC words (address, function id, port, sampling) are those the upload writes
		UserCommand uc = new UserCommand();
		assertEquals(0, uc.checkControlAppMemory(c.translatedApp));
		// The port is two big-endian bytes. With the patched cUnitPcPort=29499, (hi << 8) | lo
		// must give 29499.
		assertEquals(29499, (uc.appData[0][532] & 0xFF) << 8 | (uc.appData[0][533] & 0xFF));
		assertArrayEquals(Arrays.copyOfRange(uc.appData[0], 524, 540), Arrays.copyOfRange(buf, 524, 540));
	}

	@Test
	void readFunctionObjectIsDecoded() throws Exception {
		assertNull(translate("unit1.xcos", 1, "", ""));
		UserCommand uc = new UserCommand();
		assertEquals(0, uc.checkControlAppMemory(tmp.resolve("out/Modifs/unit1_auxfin_dcu1.capp").toFile()));
		// the uploaded object of function 1, as "read control function" returns it
		int at = UserCommand.bytes4int(uc.appData[0], 5124 + 4) + 4;
		byte[] rec = new byte[102400];
		// The function object is copied behind a 4-byte prefix into a record shaped like the reply
		// of "read control function", and a zero int is written right after the copied bytes.
		System.arraycopy(uc.appData[0], at, rec, 4, 44 + 8 + 16);
		UserCommand.int4bytes(rec, 4 + 44 + 8 + 16, 0);
		DcuControlFcn f = new DcuControlFcn(rec);
		assertEquals(3, f.getVisualizationInterface(rec));
		assertEquals(List.of("2.5", "-1.0"), List.of(f.cFunPar[1], f.cFunPar[2]));
		// An 8-byte record gives 0.
		assertEquals(0, new DcuControlFcn(new byte[8]).getVisualizationInterface(new byte[8]));
	}

	@Test
	void missingParameterAndUnconnectedInputAreReported() throws Exception {
		// function 1 lacks cFunNout (index 3)
		int[] err = translate("unit1.xcos", 1, "value=\"cFunNout\"/><data column=\"0\" line=\"3\" value=\"cFunRealPar\"",
				"value=\"cFunNoutX\"/><data column=\"0\" line=\"3\" value=\"cFunRealPar\"");
		// The code combines the error number with the function number shifted by 14 and the
		// parameter index shifted by 24; here function 1 and index 3.
		int code = 0x0a | 1 << 14 | 3 << 24;
		assertTrue(List.of(box(err)).contains(code));
		// The message text must name the missing parameter in quotes.
		assertTrue(t.getTranslationMessage(code).contains("'cFunNout'"));
		// the input of function 2 is not connected
		err = translate("unit1.xcos", 1, "<ExplicitLink id=\"L2\"", "<Unlinked id=\"L2\"");
		assertArrayEquals(new int[] {0x0b | 2 << 14 | 1 << 24}, err);
		// a MATLAB mask variable with an index that is no number is reported once
		err = translate("unit2.xml", 2, "cFunId=@5;", "cFunId=@x;");
		assertArrayEquals(new int[] {30 | 2 << 14 | 3 << 24}, err);
	}

	@Test
	void physicalChannelUsedTwiceNamesTheChannel() throws Exception {
		// the output lamp on the switch's digital channel 4 (no. 5)
		int[] err = translate("unit2.xml", 2, "1|1|0|[12]|0", "1|1|0|[4]|0");
		int code = 0x11 | 5 << 14 | 3 << 24;
		assertTrue(List.of(box(err)).contains(code));
		assertTrue(t.getTranslationMessage(code).contains("physical digital input/output no.5 "));
	}

	static Integer[] box(int[] a) {
		// A null result, meaning no errors, fails here instead of in List.of.
		assertNotNull(a);
		Integer[] r = new Integer[a.length];
		for (int i = 0; i < a.length; i++) r[i] = a[i];
		return r;
	}
}
