import org.xml.sax.Attributes;

public class XmlDiagConnElementAdd {
public static XmlDiagConnElement[] connElem;
public static int nEls;

static int diag;

/**
 * Type numbers are packed as nibbles, so only table rows 0 to 15 can be required next.
 */
static int MAX_N_CONN_ELEMENTS = 32, MAX_N_SBLOCKS = 16, MAX_N_BRANCH = 256;

static int SBLOCKTYPE, SBLOCKINTYPE, SBLOCKOUTTYPE, EXPOUTTYPE;
static int MUXTYPE[], DEMUXTYPE[], GOTOTYPE;

/**
 * Per-element arrays indexed by stack level; the leaving arrays have one slot per branch.
 */
static String comingOrderV[], comingLabelV[], leavingOrderV[][], leavingVisibilityV[][], leavingLabelV[][];
static int actElemPosV[], nbranchV[];
static int foundType[];

static String actAddV[][], etagV[], enameV[], eidV[];
static int nactAddV[];
static boolean inBranch;
/**
 * Top of the element stack; -1 when it is empty.
 */
static int actElemInx;

// actual
int actType;
int actOrder;
String actLabel;
int actVisibility;
/* 0 - local
 * 1 - scoped
 * -1 - above
 * -100 - global
 */
String searchedMark;
int muxOrder[];
/**
 * Depth of the muxOrder stack, which holds 8 entries.
 */
int nmux;

/**
 * Labels already followed from this front at a GOTO or split.
 */
String outportlabels[];
long nextReqType;
String actAdd[];
int nactAdd;

String actetag, actename,acteid;
public String getSblockId(){
	// Innermost address entry; needs nactAdd >= 1.
	return actAdd[nactAdd-1];
}
boolean usefulEnd, deadEnd;

// constructor with marked element - start
public XmlDiagConnElementAdd(String smark, XmlDiagElement de, int outi) {
	int diagnum = XmlDiagElement.MATLAB_XML;
	diagnum = XmlDiagElement.XCOS_1_0;
	// create initial object for the marked element
	outportlabels = new String[MAX_N_BRANCH];
	// Starting front for a marked CFN. Needs a registered element on top of the stack for its tag,
	// name and id; outi is the output order to match.
	searchedMark = smark;
	muxOrder = new int[8];
	actAdd = new String[16];
	nactAdd = 0;
	// Copies the current parser address; at most 16 entries fit.
	while (nactAdd < XmlDiagElement.nActAdd) {
		actAdd[nactAdd] = XmlDiagElement.actAdd[nactAdd];
		nactAdd++;
	}
	actetag = etagV[actElemInx];
	actename = enameV[actElemInx];
	deadEnd = false;
	usefulEnd = false;
	actType = 0;
	nextReqType = connElem[actType].routWith;
	actLabel = eidV[actElemInx]; // cfn name
	actOrder = outi;
	setVisibility("local");
}

// constructor - start
public XmlDiagConnElementAdd(XmlDiagConnElementAdd actRegE, int leaving_i) {
	// Builds the successor front from the element on top of the stack, following its leaving slot
	// leaving_i. The mux stack and mark are inherited; the address is that of the found element.
	XmlDiagElement.nRegConn++;
	outportlabels = new String[MAX_N_BRANCH];
	searchedMark = actRegE.searchedMark;
	muxOrder = new int[8];
	nmux = actRegE.nmux;
	for (int i = 0; i < 8; i++) {
		muxOrder[i] = actRegE.muxOrder[i];
	}
	actAdd = new String[16];
	nactAdd = nactAddV[actElemInx];
	for (int i = 0; i < nactAdd; i++) {
		actAdd[i] = actAddV[actElemInx][i];
	}

	actetag = etagV[actElemInx];
	actename = enameV[actElemInx];
	actType = foundType[actElemInx];
	actLabel = leavingLabelV[actElemInx][leaving_i];

	// A missing leaving order keeps the predecessor's order; one that cannot be parsed becomes -1.
	if (leavingOrderV[actElemInx][leaving_i] == null)
		actOrder = actRegE.actOrder;
	else {
		try {
			actOrder = Integer.valueOf(leavingOrderV[actElemInx][leaving_i]);
		} catch (Exception e) {
			actOrder = -1;
		}
	}

	setAccordingToLeavingVisibility(leavingVisibilityV[actElemInx][leaving_i]);

	// After a mux or a Matlab inport only a single input is counted, so the order restarts at 1.
	if (connElem[actType].comingConnOrderInit != null
			&& (connElem[actType].comingConnOrderInit.equalsIgnoreCase("mux") || connElem[actType].comingConnOrderInit
					.equalsIgnoreCase("matlabinport")))
		actOrder = 1;

	nextReqType = connElem[actType].routWith;

	// Reaching a CFN whose name contains the mark ends this front as a found path.
	if (actType == 0 && (actename.indexOf(searchedMark) >= 0)) {
		deadEnd = true;
		usefulEnd = true;
	} else {
		deadEnd = false;
		usefulEnd = false;
	}

	// Must run after nextReqType, label, order and visibility are set, because the leaving rule
	// overrides them.
	leavingConnectionInit(actRegE, leaving_i);

	// Each followed GOTO label is appended to the shared goto list.
	if (actType == GOTOTYPE && actLabel != null) {
		UserCommandTranslator2.gotos[UserCommandTranslator2.ngoto] = actLabel;
		UserCommandTranslator2.ngoto++;
	}
}

void leavingConnectionInit(XmlDiagConnElementAdd actRegE, int leaving_i) {
	// Applies the leaving rule of this front's own row; rows without one keep the constructor's
	// values.
	String leavingInit = connElem[actType].leavingConnInit;
	if (leavingInit == null)
		return;

	// A mux pushes the incoming order onto the 8-deep stack and a demux pops it, so a signal keeps
	// its order through a mux/demux pair. A demux needs an earlier mux on this path.
	if (leavingInit.equalsIgnoreCase("mux")) {
		// will increase number of following described elements
		muxOrder[nmux] = actRegE.actOrder;
		nmux++;
	}
	if (leavingInit.equalsIgnoreCase("demux")) {
		nmux--;
		actOrder = muxOrder[nmux];
	}
	if (leavingInit.equalsIgnoreCase("sblock")) {
		// Coming from an SBLOCK OUT means leaving the super-block upward: its coming label must
		// match an output port one level above. Otherwise the path enters the block, and the order
		// as text must match an inport label at the same address.
		if (actRegE.actType == SBLOCKOUTTYPE) {
			actLabel = comingLabelV[actElemInx];
			nextReqType = EXPOUTTYPE; // to find only expout type of connection
			setVisibility("above");
		} else {
			actLabel = String.valueOf(actOrder);
			nextReqType = SBLOCKINTYPE;
			setVisibility("local");
		}
	}
	if (leavingInit.equalsIgnoreCase("sblockout")) {
		// An outport without an explicit port number is port 1.
		if (leavingOrderV[actElemInx][leaving_i] == null)
			actOrder = 1;

		setVisibility("above");
		// At top level there is no enclosing super-block, so the path stops. Otherwise the
		// innermost address entry is the label of the super-block to find.
		if (nactAdd - 2 < 0)
			deadEnd = true;
		else
			actLabel = actAdd[nactAdd - 1]; // actetag in intype
	}
	if (leavingInit.equalsIgnoreCase("split")) {
		// -1 lets the next port's own order be accepted.
		actOrder = -1;
	}
}

// constructor - initialization with special xml parsers
public XmlDiagConnElementAdd(int diagType) {
	// Resets all shared static tables. Every front and the element stack use them, so this must
	// run before parsing, not during it.
	diag = diagType;
	connElem = new XmlDiagConnElement[MAX_N_CONN_ELEMENTS];

	MUXTYPE = new int[2];
	DEMUXTYPE = new int[2];

	comingOrderV = new String[MAX_N_SBLOCKS];
	comingLabelV = new String[MAX_N_SBLOCKS];
	leavingOrderV = new String[MAX_N_SBLOCKS][MAX_N_BRANCH];
	leavingVisibilityV = new String[MAX_N_SBLOCKS][MAX_N_BRANCH];
	leavingLabelV = new String[MAX_N_SBLOCKS][MAX_N_BRANCH];
	actElemPosV = new int[MAX_N_SBLOCKS];
	nbranchV = new int[MAX_N_SBLOCKS];
	foundType = new int[MAX_N_SBLOCKS];
	// -1 marks an empty level.
	for (int i = 0; i < MAX_N_SBLOCKS; i++)
		foundType[i] = -1;
	actAddV = new String[MAX_N_SBLOCKS][MAX_N_SBLOCKS];
	nactAddV = new int[MAX_N_SBLOCKS];
	etagV = new String[MAX_N_SBLOCKS];
	enameV = new String[MAX_N_SBLOCKS];
	eidV = new String[MAX_N_SBLOCKS];
	actElemInx = -1;

	// next required types are packed 4 bits per type index
	if (diag == XmlDiagElement.MATLAB_XML) {
		// Row indices are the type numbers used in the packed next-required masks: 0 CFN, 1 LINK,
		// 2 GOTO, 3 FROM, 4 MUX, 5 DEMUX, 6 SUPER-BLOCK, 7 SBLOCK IN, 8 SBLOCK OUT.
		int inx = 0;
		// table of connected elements
		// FIRST TYPE
		connElem[inx] = new XmlDiagConnElement("DCU/CFN", // item
				"Block", // parExpr+";"+parExname
				"Name", // attrpar
				"cfn::", // attrval
				1L); // nextreq
					// comings
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "Name"); // tag
																					// +
																					// attribute

		inx++;
		// SECOND TYPE
		connElem[inx] = new XmlDiagConnElement("LINK", "Line", "", "", 0x865420L);
		// next required types: 0, 2, 4, 5, 6, 8

		// leavings (and values) - only one level
		// we have various tags which can be more than once
		String[] sllabel = { "P", "Name", "DstBlock" }; // tags
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(1, null); // num
																					// +
																					// value
																					// (tag);
																					// list
																					// expected
		connElem[inx].leavingConnLabel[0].setElement(0, sllabel);
		// link + branch separate inx(position) in tree

		connElem[inx].leavingConnLabel[1] = new XmlDiagElementValueAdd(2, null); // num
																					// +
																					// value
																					// (tag);
																					// list
																					// expected
		String[] sllabelb = { "Branch" };
		connElem[inx].leavingConnLabel[1].setElement(0, sllabelb);
		connElem[inx].leavingConnLabel[1].setElement(1, sllabel);

		String[] slorder = { "P", "Name", "DstPort" }; // order
		connElem[inx].leavingConnOrder[0] = new XmlDiagElementValueAdd(1, null); // num
																					// +
																					// value
		connElem[inx].leavingConnOrder[0].setElement(0, slorder);
		connElem[inx].leavingConnOrder[1] = new XmlDiagElementValueAdd(2, null); // num
																					// +
																					// value
		connElem[inx].leavingConnOrder[1].setElement(0, sllabelb);
		connElem[inx].leavingConnOrder[1].setElement(1, slorder);

		// comings (matching the number of leavings)
		String[] sclabel = { "P", "Name", "SrcBlock" };
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(1, null); // num
																				// +
																				// value
		connElem[inx].comingConnLabel.setElement(0, sclabel);
		String[] scorder = { "P", "Name", "SrcPort" };
		connElem[inx].comingConnOrder = new XmlDiagElementValueAdd(1, null); // num
																				// +
																				// value
		connElem[inx].comingConnOrder.setElement(0, scorder);

		connElem[inx].comingConnOrderInit = "yes";
		EXPOUTTYPE = inx;
		inx++;
		// THIRD TYPE
		connElem[inx] = new XmlDiagConnElement("GOTO", "Block", "BlockType", "Goto", 3);
		// next required type: FROM
		// create
		String[] sllabelgoto = { "P", "Name", "GotoTag" };
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(1, null); // num
																					// +
																					// value
																					// (tag);
																					// list
																					// expected
		connElem[inx].leavingConnLabel[0].setElement(0, sllabelgoto);

		// comings - without list
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "Name");

		// visibility
		sllabelgoto[2] = "TagVisibility";
		connElem[inx].leavingConnVisibility[0] = new XmlDiagElementValueAdd(1, null);
		connElem[inx].leavingConnVisibility[0].setElement(0, sllabelgoto);

		GOTOTYPE = inx;
		inx++;
		// FOURTH TYPE
		connElem[inx] = new XmlDiagConnElement("FROM", "Block", "BlockType", "From",
				1);
		// search
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(null, "Name");
		sllabelgoto[2] = "GotoTag";
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(1, null);
		connElem[inx].comingConnLabel.setElement(0, sllabelgoto);
		inx++;

		// FIFTH TYPE
		connElem[inx] = new XmlDiagConnElement("MUX", "Block", "BlockType", "Mux", 1);
		// mask = nextreqlink
		// correspond always to DEMUX
		// leaving : INIT (just counter)
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(null, "Name"); // first
																						// value
																						// of
																						// the
																						// index
		// coming - with order (list)
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "Name"); // first
																					// value
																					// of
																					// the
																					// index
		connElem[inx].leavingConnInit = "mux";
		connElem[inx].comingConnOrderInit = "mux";
		MUXTYPE[0] = inx;
		MUXTYPE[1] = inx;
		inx++;

		// SIXTH TYPE
		connElem[inx] = new XmlDiagConnElement("DEMUX", "Block", "BlockType", "Demux",
				1);
		// mask = nextreqlink
		// correspond always to MUX
		// leaving : demux level to add
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(null, "Name"); // first
																						// value
																						// of
																						// the
																						// index
		// coming - past mux level
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "Name"); // first
																					// value
																					// of
																					// the
																					// index
		// just register beginning
		// nextreqlink always
		connElem[inx].leavingConnInit = "demux";
		DEMUXTYPE[0] = inx;
		DEMUXTYPE[1] = inx;
		inx++;
		// SEVENTH LEVEL
		connElem[inx] = new XmlDiagConnElement("SUPER-BLOCK", "Block", "BlockType",
				"SubSystem", 7);
		// next required type: SBLOCK IN
		// comings
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "Name");
		connElem[inx].leavingConnInit = "sblock";
		SBLOCKTYPE = inx;
		inx++;
		connElem[inx] = new XmlDiagConnElement("SBLOCK IN", "Block", "BlockType",
				"Inport", 1);
		// mask nextreqlink
		// leaving (like init)
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(null, "Name");
		// comings
		String[] sclabelinp = { "P", "Name", "Port" };
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(1, null); // num
																				// +
																				// value
		connElem[inx].comingConnLabel.setElement(0, sclabelinp);
		connElem[inx].comingConnOrderInit = "matlabinport";
		SBLOCKINTYPE = inx;
		inx++;
		connElem[inx] = new XmlDiagConnElement("SBLOCK OUT", "Block", "BlockType",
				"Outport", 1);
		// mask nextreqlink
		// leaving (like init)
		connElem[inx].leavingConnInit = "sblockout";
		connElem[inx].leavingConnOrder[0] = new XmlDiagElementValueAdd(1, null); // num
																					// +
																					// value
		connElem[inx].leavingConnOrder[0].setElement(0, sclabelinp);
		// comings
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "Name");
		SBLOCKOUTTYPE = inx;
		inx++;
		// inx<MAX_N_CONN_ELEMENTS	
		nEls = inx;
	}
	if (diag == XmlDiagElement.XCOS_1_0) {
		// Rows here: 0 CFN, 1 ExplicitOutputPort, 2 GOTO, 3 FROM, 4 MUX, 5 MUX_f, 6 DEMUX, 7
		// DEMUX_f, 8 SUPER-BLOCK, 9 SBLOCK IN, 10 SBLOCK OUT, 11 SPLIT, 12 LINK, 13
		// ExplicitInputPort. So 1 | 8 is the single nibble 9 (SBLOCK IN), and 0xBA8765420 allows
		// 0, 2, 4 to 8, 10 and 11.
		int inx = 0;
		// table of connected elements
		// FIRST TYPE
		connElem[inx] = new XmlDiagConnElement("DCU/CFN", // item
				"SuperBlock", // parExpr+";"+parExname
				"value", // attrpar
				"cfn::", // attrval
				1L); // nextreq
					// comings
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "id"); // tag
																				// +
																				// attribute

		inx++;
		// SECOND TYPE
		// link modified
		connElem[inx] = new XmlDiagConnElement("ExplicitOutputPort",
				"ExplicitOutputPort", "", "", 12);
		// next required type: LINK
		// leavings (and values) - only one level
		// we have various tags which can be more than once
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(null, "id");
		// it is used to go on leaving this element by id in it
		// tag
		// leavings are not used for "compare" time - only comings
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "parent");
		// coming - with order (list)
		connElem[inx].leavingConnOrder[0] = new XmlDiagElementValueAdd(null,
				"ordering"); // first value of the index
		connElem[inx].comingConnOrder = new XmlDiagElementValueAdd(null, "ordering");
		connElem[inx].comingConnOrderInit = "yes";
		EXPOUTTYPE = inx; // register
		inx++;

		// THIRD TYPE
		connElem[inx] = new XmlDiagConnElement("GOTO", "BasicBlock", "style", "GOTO",
				3); // next required type: FROM
		String[] sllabelm1 = { "ScilabString", "as", "exprs" };
		String[] sllabelm2 = { "data", "column", "0", "line", "0" };
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(2, "value");
		connElem[inx].leavingConnLabel[0].setElement(0, sllabelm1);
		connElem[inx].leavingConnLabel[0].setElement(1, sllabelm2);
		// comings - without list
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "id");

		// visibility
		connElem[inx].leavingConnVisibility[0] = new XmlDiagElementValueAdd(2, "value");
		connElem[inx].leavingConnVisibility[0].setElement(0, sllabelm1);
		sllabelm2[4] = "1";
		connElem[inx].leavingConnVisibility[0].setElement(1, sllabelm2);

		GOTOTYPE = inx;
		inx++;
		// FOURTH TYPE
		connElem[inx] = new XmlDiagConnElement("FROM", "BasicBlock", "style", "FROM",
				1);
		// search
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(null, "id");
		sllabelm2[4] = "0";
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(2, "value");
		connElem[inx].comingConnLabel.setElement(0, sllabelm1);
		connElem[inx].comingConnLabel.setElement(1, sllabelm2);
		inx++;
		// FIFTH
		connElem[inx] = new XmlDiagConnElement("MUX", "BasicBlock", "style", "MUX",
				1); // mux
		// correspond always to DEMUX
		// leaving : a counter
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(null, "id"); // first
																					// value
																					// of
																					// the
																					// index
		// coming - with order (list)
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "id"); // first
																				// value
																				// of
																				// the
																				// index
		connElem[inx].leavingConnInit = "mux";
		connElem[inx].comingConnOrderInit = "mux";
		MUXTYPE[0] = inx;
		inx++;
		// SIXTH
		connElem[inx] = new XmlDiagConnElement("MUX", "BasicBlock", "style", "MUX_f",
				1);
		// correspond always to DEMUX
		// leaving : a counter
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(null, "id"); // first
																					// value
																					// of
																					// the
																					// index
		// coming - with order (list)
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "id"); // first
																				// value
																				// of
																				// the
																				// index
		connElem[inx].leavingConnInit = "mux";
		connElem[inx].comingConnOrderInit = "mux";
		MUXTYPE[1] = inx;
		inx++;
		// SEVENTH
		connElem[inx] = new XmlDiagConnElement("DEMUX", "BasicBlock", "style", "DEMUX",
				1);
		// correspond always to MUX
		// leaving : demux level to add
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(null, "id"); // first
																					// value
																					// of
																					// the
																					// index
		// coming - past mux level
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "id"); // first
																				// value
																				// of
																				// the
																				// index
		// just register beginning
		connElem[inx].leavingConnInit = "demux";
		DEMUXTYPE[0] = inx;
		inx++;
		// EIGHT
		connElem[inx] = new XmlDiagConnElement("DEMUX", "BasicBlock", "style",
				"DEMUX_f", 1);
		// correspond always to MUX
		// leaving : demux level to add
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(null, "id"); // first
																					// value
																					// of
																					// the
																					// index

		// coming - past mux level
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "id"); // first
																				// value
																				// of
																				// the
																				// index
		// just register beginning
		connElem[inx].leavingConnInit = "demux";
		DEMUXTYPE[1] = inx;
		inx++;
		// NINTH
		connElem[inx] = new XmlDiagConnElement("SUPER-BLOCK", "SuperBlock", "", "",
				1 | 8);
		// next required type: SBLOCK IN
		// comings
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "id"); // first
																				// value
																				// of
																				// the
																				// index
		connElem[inx].leavingConnInit = "sblock";
		SBLOCKTYPE = inx;
		inx++;
		// TENTH like input parameter
		connElem[inx] = new XmlDiagConnElement("SBLOCK IN", "ExplicitInBlock", "style",
				"IN", 1);
		// leaving (like init)
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(null, "id");
		// comings
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(2, "value");
		String[] sllabeliport = { "ScilabString", "as", "exprs" };
		connElem[inx].comingConnLabel.setElement(0, sllabeliport);
		String[] sllabeliport2 = { "data", "column", "0", "line", "0" };
		connElem[inx].comingConnLabel.setElement(1, sllabeliport2);
		connElem[inx].comingConnOrderInit = "mux";
		SBLOCKINTYPE = inx;
		inx++;
		// ELEVENTH
		connElem[inx] = new XmlDiagConnElement("SBLOCK OUT", "ExplicitOutBlock",
				"style", "OUT", 8);
		// next required type: SUPER-BLOCK
		// leaving (like init)
		// comings - order like output index
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "id"); // first
																				// value
																				// of
																				// the
																				// index
		connElem[inx].leavingConnOrder[0] = new XmlDiagElementValueAdd(2, "value");
		connElem[inx].leavingConnOrder[0].setElement(0, sllabeliport);
		connElem[inx].leavingConnOrder[0].setElement(1, sllabeliport2);
		connElem[inx].leavingConnInit = "sblockout";
		SBLOCKOUTTYPE = inx;
		inx++;		
		// TWELVEN
		connElem[inx] = new XmlDiagConnElement("SPLIT", "SplitBlock", "", "",
				1);
		// leaving (like init)
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(null, "id"); // first
																					// value
																					// of
																					// the
																					// index
		// comings - leaving just first index
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "id"); // first
																				// value
																				// of
																				// the
																				// index
		connElem[inx].leavingConnInit = "split";
		inx++;// TRINDELEVENTH
		connElem[inx] = new XmlDiagConnElement("LINK", "ExplicitLink", "", "", 13);
		// next required type: ExplicitInputPort
		// leavings (and values) - only one level
		String[] sllabelml1 = { "ExplicitInputPort" };
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(1, "id");
		// list expected
		connElem[inx].leavingConnLabel[0].setElement(0, sllabelml1);

		connElem[inx].leavingConnOrder[0] = new XmlDiagElementValueAdd(1, "ordering");
		connElem[inx].leavingConnOrder[0].setElement(0, sllabelml1);
		// comings (matching the number of leavings)
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(1, "id");
		String[] sclabelml1 = { "ExplicitOutputPort" };
		connElem[inx].comingConnLabel.setElement(0, sclabelml1);

		inx++;
		// FOURTEENTH
		// link modified
		connElem[inx] = new XmlDiagConnElement("ExplicitInputPort",
				"ExplicitInputPort", "", "", 0xBA8765420L);
		// next required types: 0, 2, 4, 5, 6, 7, 8, 10, 11
		// leavings (and values) - only one level
		// we have various tags which can be more than once
		connElem[inx].leavingConnLabel[0] = new XmlDiagElementValueAdd(null, "parent");
		// it is used to go on leaving this element by id in it
		// tag
		connElem[inx].leavingConnOrder[0] = new XmlDiagElementValueAdd(null,
				"ordering"); // first value of the index
		// comings (matching the number of leavings)
		connElem[inx].comingConnLabel = new XmlDiagElementValueAdd(null, "id");
		// coming - with order (list)
		connElem[inx].comingConnOrder = new XmlDiagElementValueAdd(null, "ordering");
		inx++;	
		// inx<MAX_N_CONN_ELEMENTS		
		nEls = inx;
	}
	reinitAll();
}

/**
 * Clears the top level without popping it; unregisterConnectionElement pops it afterwards.
 */
void reinitLast() {
	comingLabelV[actElemInx] = null;
	comingOrderV[actElemInx] = null;
	for (int i = 0; i < leavingLabelV[actElemInx].length; i++) {
		leavingLabelV[actElemInx][i] = null;
		leavingOrderV[actElemInx][i] = null;
		leavingVisibilityV[actElemInx][i] = null;
	}
	nbranchV[actElemInx] = 0;
	foundType[actElemInx] = -1;
}

/**
 * Clears every level and leaves the stack empty (-1).
 */
void reinitAll() {
	actElemInx = 0;
	while (actElemInx < comingLabelV.length) {
		comingLabelV[actElemInx] = null;
		comingOrderV[actElemInx] = null;
		for (int i = 0; i < leavingLabelV[actElemInx].length; i++) {
			leavingLabelV[actElemInx][i] = null;
			leavingOrderV[actElemInx][i] = null;
			leavingVisibilityV[actElemInx][i] = null;
		}
		nbranchV[actElemInx] = 0;
		foundType[actElemInx] = -1;
		actElemInx++;
	}
	actElemInx = -1;
}

/**
 * A new element may start only on an empty stack or inside a super-block.
 */
boolean readyForNextElement() {
	if (actElemInx < 0)
		return true;
	if (foundType[actElemInx] == SBLOCKTYPE)
		return true;
	return false;
}

boolean isAllEmpty() {
	if (actElemInx < 0)
		return true;
	return false;
}

void setAccordingToLeavingVisibility(String leavingVisibility) {
	// null or an unknown value leaves actVisibility as it was, which is 0 (local) for a new front.
	// Xcos codes 1, 2 and 3 map to local, scoped and global.
	if(leavingVisibility!=null){
	if (leavingVisibility.equalsIgnoreCase("local"))
		actVisibility = 0;
	if (leavingVisibility.equalsIgnoreCase("scoped"))
		actVisibility = 1;
	if (leavingVisibility.equalsIgnoreCase("global"))
		actVisibility = -100;
	//for xcos
	if (leavingVisibility.equalsIgnoreCase("1"))
		actVisibility = 0;
	if (leavingVisibility.equalsIgnoreCase("2"))
		actVisibility = 1;
	if (leavingVisibility.equalsIgnoreCase("3"))
		actVisibility = -100;
	}
}

/**
 * Only this path sets above (-1); vs must not be null.
 */
void setVisibility(String vs) {
	if (vs.equalsIgnoreCase("local"))
		actVisibility = 0;
	if (vs.equalsIgnoreCase("scoped"))
		actVisibility = 1;
	if (vs.equalsIgnoreCase("global"))
		actVisibility = -100;
	if (vs.equalsIgnoreCase("above"))
		actVisibility = -1;
}

void tryRegister(XmlDiagElement el, String localName, String qName, Attributes attributes) {
	boolean regist = false;
	String routattr;
	int i = 0;
	// The first matching row wins, so row order decides. In Xcos a SuperBlock whose value contains
	// cfn:: becomes type 0, and any other SuperBlock falls through to SUPER-BLOCK, whose attribute
	// name is empty.
	while (i < nEls) {
		if (qName.equals(connElem[i].routTag)) {
			if (connElem[i].routAttrNam == null) {
				// just register
				regist = true;
				break;
			} else {
				if (connElem[i].routAttrNam.isEmpty()) {
					// just register
					regist = true;
					break;
				}
				routattr = attributes.getValue(connElem[i].routAttrNam);
				if (routattr != null && routattr.indexOf(connElem[i].routAttrVal) >= 0) {
					// a demux value also contains the mux value, so check for demux
					if (i == MUXTYPE[0] || i == MUXTYPE[1]) {
						// A match on a mux row is moved to the demux row whose value also occurs;
						// DEMUX_f is tested last so it wins. Example: style DEMUX_f first matches
						// row 4, then becomes 6 and finally 7.
						if (routattr.indexOf(connElem[DEMUXTYPE[0]].routAttrVal) >= 0) {
							i = DEMUXTYPE[0];
						}
						if (routattr.indexOf(connElem[DEMUXTYPE[1]].routAttrVal) >= 0) {
							i = DEMUXTYPE[1];
						}
					}
					if (i == 0)
						i = i;
					if (i == 6 || i == 7)
						i = i;
					if (i == 9)
						i = i;
					if (i == 10)
						i = i;

					// register mark
					regist = true;
					break;
				}
			}
		}
		i++;
	}
	if (regist) {
		registerConnectionElement(el, i, localName, qName, attributes);
		// Values are read from the start tag as well, since the element's own attributes can carry
		// its labels.
		tryGetData(el, localName, qName, attributes);
	}
}

void registerConnectionElement(XmlDiagElement de, int i, String localName, String qName, Attributes attributes) {
	// Pushes a level onto the parallel per-element arrays; at most MAX_N_SBLOCKS levels fit.
	actElemInx++;
	foundType[actElemInx] = i;

	// foundType must be set first, because the reset looks up the row's descriptors through it.
	resetConnectionElement();

	actAddV[actElemInx] = new String[MAX_N_SBLOCKS];
	nactAddV[actElemInx] = 0;
	while (nactAddV[actElemInx] < XmlDiagElement.nActAdd) {
		actAddV[actElemInx][nactAddV[actElemInx]] = XmlDiagElement.actAdd[nactAddV[actElemInx]];
		nactAddV[actElemInx]++;
	}
	etagV[actElemInx] = qName;
	enameV[actElemInx] = attributes.getValue(XmlDiagElement.blkNameTag);
	eidV[actElemInx] = attributes.getValue(XmlDiagElement.blkAddTag);
	// The nesting position lets ending() ignore inner tags with the same name.
	actElemPosV[actElemInx] = XmlDiagElement.nActElemAdd;
	nbranchV[actElemInx] = 0;
	inBranch = false;
}

boolean ending(String tagnam) {
	if (actElemInx < 0)
		return false;
	// Only the closing tag at the element's own nesting position ends it; a nested tag with the
	// same name does not.
	if (actElemPosV[actElemInx] == XmlDiagElement.nActElemAdd) {
		if (tagnam.equals(etagV[actElemInx]))
			return true;
	}
	return false;
}

void tryGetData(XmlDiagElement el, String localName, String qName, Attributes attributes) {
	// search of an useful info
	int i;
	if (foundType[actElemInx] < 0)
		return;
	int type;
	type = foundType[actElemInx];
	// Each value is filled once; later tags never overwrite a value already found.
	if (connElem[type].comingConnOrder != null && comingOrderV[actElemInx] == null)
		// init
		comingOrderV[actElemInx] = connElem[type].comingConnOrder.tryGetValue(localName, qName, attributes);
	
	// select actual position in the tree branch
	
	if (connElem[type].leavingConnOrder[0] != null) {
		for (i = 0; connElem[type].leavingConnOrder[i] != null; i++) {
			// search position in the list
			int inx=0;
			if(diag == XmlDiagElement.MATLAB_XML){
				if (inBranch) {
					// Inside a Matlab branch the values go to that branch's slot, nbranch - 1;
					// otherwise they go to slot 0.
					inx=nbranchV[actElemInx] - 1;			
				}
			}
			// Several descriptors share one slot, so the first one that yields a value wins.
			if (leavingOrderV[actElemInx][inx] == null) {
				leavingOrderV[actElemInx][inx] = connElem[type].leavingConnOrder[i].tryGetValue(localName, qName, attributes);
			}
		}
	}


	if (connElem[type].leavingConnVisibility[0] != null) {
		for (i = 0; connElem[type].leavingConnVisibility[i] != null; i++) {
			// search position in the list
			int inx=0;
			if(diag == XmlDiagElement.MATLAB_XML){
				if (inBranch) {
					inx=nbranchV[actElemInx] - 1;			
				}
			}
			if (leavingVisibilityV[actElemInx][inx] == null) {
				leavingVisibilityV[actElemInx][inx] = connElem[type].leavingConnVisibility[i].tryGetValue(localName, qName, attributes);
			}
		}
	}
	
	
	
	
	if (connElem[type].comingConnLabel != null && comingLabelV[actElemInx] == null) {
		// init
		comingLabelV[actElemInx] = connElem[type].comingConnLabel.tryGetValue(localName, qName, attributes);
	}
	if (connElem[type].leavingConnLabel[0] != null) {
		for (i = 0; connElem[type].leavingConnLabel[i] != null; i++) {
			// search position in the list
			int inx=0;
			if(diag == XmlDiagElement.MATLAB_XML){
				if (inBranch) {
					inx=nbranchV[actElemInx] - 1;			
				}
			}
			if (leavingLabelV[actElemInx][inx] == null) {
				leavingLabelV[actElemInx][inx] = connElem[type].leavingConnLabel[i].tryGetValue(localName, qName, attributes);
				
			} 
		}
	}

}

void unregisterConnectionElement() {
	reinitLast();
	actElemInx--;
	
}

void resetConnectionElement() {
	// reset all values for
	int i;
	comingOrderV[actElemInx] = null;
	for (i = 0; i < leavingOrderV[actElemInx].length; i++) {
		leavingOrderV[actElemInx][i] = null;
	}
	for (i = 0; i < leavingVisibilityV[actElemInx].length; i++) {
		leavingVisibilityV[actElemInx][i] = null;
	}
	comingLabelV[actElemInx] = null;
	for (i = 0; i < leavingLabelV[actElemInx].length; i++) {
		leavingLabelV[actElemInx][i] = null;
	}

	if (connElem[foundType[actElemInx]].comingConnOrder != null)
		connElem[foundType[actElemInx]].comingConnOrder.resetPosition();
	if (connElem[foundType[actElemInx]].leavingConnOrder[0] != null) {
		for (i = 0; connElem[foundType[actElemInx]].leavingConnOrder[i] != null; i++) {
			connElem[foundType[actElemInx]].leavingConnOrder[i].resetPosition();
		}
	}
	//visibility
	if (connElem[foundType[actElemInx]].leavingConnVisibility[0] != null) {
		for (i = 0; connElem[foundType[actElemInx]].leavingConnVisibility[i] != null; i++) {
			connElem[foundType[actElemInx]].leavingConnVisibility[i].resetPosition();
		}
	}
	
	if (connElem[foundType[actElemInx]].comingConnLabel != null)
		connElem[foundType[actElemInx]].comingConnLabel.resetPosition();
	if (connElem[foundType[actElemInx]].leavingConnLabel[0] != null) {
		for (i = 0; connElem[foundType[actElemInx]].leavingConnLabel[i] != null; i++) {
			connElem[foundType[actElemInx]].leavingConnLabel[i].resetPosition();
		}
	}
}

/**
 * Tries each live front in c against the element on top of the stack; the list ends at the first
 * null. The first front whose type, label, order and visibility match is advanced, and true is
 * returned. Needs actElemInx >= 0.
 */
public boolean tryUpdateConnection(XmlDiagConnElementAdd c[], String cfunname) {
	// search for the needed connection
	int i = 0, type, nbranch, stat;
	type = foundType[actElemInx];
	nbranch = nbranchV[actElemInx];
	stat = 0;
	int inx2 = -1, j2 = -1;
	long expT, expT1;
	boolean expectType;

	// Any exception while matching is caught and reported as false.
	try {
		while (c[i] != null) {
			// check if the element is not terminated and it is found
			if (c[i].deadEnd == false) {
				expectType = false;
				expT = c[i].nextReqType;

				// the required types are packed 4 bits each
				if (type == (expT & 0xf))
					expectType = true;
				// The lowest nibble is tested even when it is 0, so type 0 can only sit there; the
				// loop below stops at the first 0 nibble. Example: 0x865420 allows 0, 2, 4, 5, 6
				// and 8.
				expT >>= 4;
				expT1 = expT & 0xf;
				
				
				// Types above 15 do not fit in a nibble, so only table rows 0 to 15 can ever be
				// required next.
				while (expT1 > 0) {
					if (type == expT1) {
						expectType = true;
						break;
					}
					expT >>= 4;
					expT1 = expT & 0xf;
				}
				
				
				// next required type is set in constructor XmlDiagConnElementAdd
				if (type == 0)
					i = i;
				if (type == 6 || type == 7)
					i = i;
				if (type == 8)
					i = i;
				if (type == 9)
					i = i;
				if (type == 10)
					i = i;

				XmlDiagElement.stt++;
				String actualelem, passedelem;
				actualelem = connElem[c[i].actType].name;
				passedelem = connElem[type].name;
				String fnam = cfunname;
				// IF - current element have to be found with LABEL only (min one)
				if (c[i].checkComingLabel() && expectType) {
					XmlDiagElement.stt++;
					if (c[i].checkComingOrder()) {
						if (c[i].checkVisibility()) {
							// we will add only if all the scopes are equivalent
							if (XmlDiagElement.tsk == 10)
								i = i;
							if (type == 0)
								i = i;
							if (type == 1)
								i = i;
							if (type == 6)
								i = i;
							if (type == 7)
								i = i;
							if (type == 8)
								i = i;
							if (type == 9)
								i = i;
							if (type == 10)
								i = i;

							// A GOTO may feed several FROMs. The GOTO front stays, each distinct
							// FROM (by its first leaving label) gets one new front in the first
							// free slot, and a repeat returns false.
							if (c[i].actType == GOTOTYPE) {
								inx2 = i;
								if(c[i].issplitportregistered()!=true){ // if the scope is created new one
									c[i].registersplitport();
									// If no free slot is found below
									// DcuControlFcn.maxConnectedElems(), the step is abandoned
									// with false.
									while (c[i] != null) {
										i++;
										if(i>DcuControlFcn.maxConnectedElems()) return false;
									}
									c[i] = new XmlDiagConnElementAdd(c[inx2], 0);
									return true;
								} else return false; // the mark is found - not need to continue
							}

							if (diag == XmlDiagElement.MATLAB_XML) {
								// Branches 1 to nbranch-1 are appended as new fronts and branch 0
								// replaces the matched front. Example: nbranch 3 appends two
								// fronts and reuses one slot. Branches past the slot limit are
								// dropped.
								if (nbranch > 0) {
									inx2 = i;
									// search for the free place and clone the branches
									while (c[i] != null) {
										i++;
										if(i>DcuControlFcn.maxConnectedElems()) return false;
									}
									j2 = 1;
									while (j2<nbranch) {
										if(i<DcuControlFcn.maxConnectedElems()){
										c[i] = new XmlDiagConnElementAdd(c[inx2], j2);
										i++;									
										}
										j2++;
									}
									c[inx2] = new XmlDiagConnElementAdd(c[inx2], 0);
								} else {
									c[i] = new XmlDiagConnElementAdd(c[i], 0);
								}
							}

							// ONLY FOR XCOS instead of MATLAB
							if(diag  == XmlDiagElement.XCOS_1_0 ){
								inx2 = i;
								// 11 is the SPLIT row of the Xcos table. Like a GOTO, the split
								// front stays, and each distinct next element gets one new front.
								if(c[i].actType == 11){ // split block
									if(c[i].issplitportregistered()!=true){ // if the scope is created new one
										c[i].registersplitport();
										while (c[i] != null){
											i++;
											if(i>DcuControlFcn.maxConnectedElems()) return false;
										}
										c[i] = new XmlDiagConnElementAdd(c[inx2], 0);
										return true;
									} else return false; // the mark is found - not need to continue
								} else {
									c[i] = new XmlDiagConnElementAdd(c[inx2], 0);
								}
							}
							return true;
						}
					}
				}
			}
			i++;
		}
		return false;
	} catch (Exception eee) {
		i++;
		i--;
		return false;
	}
}

/**
 * Checks the found element's first leaving label against labels already followed from this front.
 * The list belongs to the front, and a new front starts empty.
 */
boolean issplitportregistered(){
	boolean found=false;
	String actfoundLabel=leavingLabelV[actElemInx][0];
	int i=0;
	while(outportlabels[i]!=null){
		if(outportlabels[i].equals(actfoundLabel)){
			found=true;
			break;
		}
		i++;
	}
	return found;
}

/**
 * Appends at the first free entry; at most MAX_N_BRANCH entries fit.
 */
void registersplitport(){
	String actfoundLabel=leavingLabelV[actElemInx][0];
	int i=0;
	while(outportlabels[i]!=null){
		i++;
	}
	outportlabels[i]=actfoundLabel;	
}

/**
 * Compares address depths: actElemN for the found element, thisElemN for this front. Super-block
 * and CFN records count one level less, as does a CFN front.
 */
public boolean checkVisibility() {
	int actElemN = nactAddV[actElemInx];
	int thisElemN = nactAdd;
	if (foundType[actElemInx] == SBLOCKTYPE || foundType[actElemInx] == 0) {
		actElemN--;
	}
	if (actType == 0) {
		thisElemN--;
	}
	// global
	if (actVisibility == -100)
		return true;
	// compare
	if (actVisibility == -1) {
		// above
		if (actElemN + 1 == thisElemN) {
			// Above: the found element is one level higher and shares every entry of its address.
			// Example: a front at a/b/c matches an element at a/b.
			for (int i= 0; i < actElemN; i++) {
				// A null entry in this front's address fails the check.
				if (actAdd[i] == null) {
					// root
					return false;
				} else {
					if (actAdd[i].equals(actAddV[actElemInx][i]) != true) {
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}
	if (actVisibility == 0) {
		// local
		if (actElemN == thisElemN) {
			// Local: same depth and an identical address.
			for (int i = 0; i < actElemN; i++) {
				if (actAdd[i] == null) {
					// root
					return false;
				} else {
					if (actAdd[i].equals(actAddV[actElemInx][i]) != true) {
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}
	if (actVisibility == 1) {
		// scoped
		if (actElemN + 1 == thisElemN) {
			for (int i = 0; i < actElemN; i++) {
				if (actAdd[i] == null) {
					// root
					return false;
				} else {
					if (actAdd[i].equals(actAddV[actElemInx][i]) != true) {
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}
	return false;
}

/**
 * The label check applies only when this front's row has a coming label. Then the found label must
 * equal actLabel, and null fails.
 */
public boolean checkComingLabel() {
	String comingL = comingLabelV[actElemInx];
	String actL = actLabel;
	if (connElem[foundType[actElemInx]].comingConnOrderInit != null
			&& connElem[foundType[actElemInx]].comingConnOrderInit.equalsIgnoreCase("matlabinport")
			&& comingLabelV[actElemInx] == null) {
		comingL = "1"; // in matlab file is not visible but it is 1
	}
	if (connElem[actType].comingConnLabel != null) {
		// also label and order could be checked together
		if (comingL != null) {
			if (comingL.equals(actL)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	} else {
		return true;
	}
}

/**
 * A front of a mux row accepts any order, as does a found row without a coming order. A null or
 * non-numeric order fails.
 */
public boolean checkComingOrder() {
	if (connElem[actType].comingConnOrderInit != null && connElem[actType].comingConnOrderInit.equalsIgnoreCase("mux")) {
		return true;
	} else if (connElem[foundType[actElemInx]].comingConnOrder != null) {
		// also label and order could be checked together
		String comingO = comingOrderV[actElemInx];
		int actO = actOrder;
		// in xcos init is when the output is set
		if (connElem[foundType[actElemInx]].comingConnOrderInit != null
				&& connElem[foundType[actElemInx]].comingConnOrderInit.equalsIgnoreCase("yes") && actO < 0) {
			// A negative order with init yes adopts the found order, so any numeric value passes.
			// Example: -1 after a split against ordering 2 gives 2 == 2.
			try {
				actO = Integer.valueOf(comingO);
			} catch (Exception e) {
				return false;
			}
		}
		try {
			int co = Integer.valueOf(comingO);
			if (co == actO) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	} else {
		return true;
	}
}

}
