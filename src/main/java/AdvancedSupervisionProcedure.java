/*
 * Runs one supervision procedure as a Runnable. The constructor parses a text of "NAME value;"
 * entries into a schedule, element sets looked up in the unit databases, input and result layouts
 * and notification conditions, and records every problem in initMess and initerrors. run() then
 * loops until stopFlag is set. It waits for timeOfNextRun and for CPU load, then, for each matched
 * element set, posts recent samples, constants and earlier results as a form to the computational
 * platform URL. A reply with a message and one matrix per declared result is stored in the
 * assresults table, trimmed to resultRecordSize rows per set, and its REAL values are tested
 * against the conditions, opening or closing rows in each unit's notification table. The helpers
 * write the status text mess and the error counter nSendDataErrors, which run() reads to decide
 * whether to send and what to report.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;


public class AdvancedSupervisionProcedure implements Runnable {

    /**
     * Name of the shared results table in the configuration database. Rows of every procedure live
     * here, told apart by procedureId and by the comma-joined dcuId and elementId text of an
     * element set.
     */
    final static String assResultTable = "assresults";
    /**
     * Delay in milliseconds (1e9 ms, about 11.6 days) used as timeToNextRun when the definition
     * had errors or when no scheduled time falls in the current month.
     */
    final static long A_LOT_OF_TIME = 1000000000L;

    /**
     * Added to 1000 to form the numeric prefix of every log line this procedure writes, e.g. aspId
     * 7 gives "1007_NOTE: ...".
     */
    int aspId;
    int procedureId;
    String label;
    String computationalPlatformUrl;
    /**
     * The constructor checks the range 0 to 100; the value only matters through cpuLoadLimit,
     * which it maps to 40..80.
     */
    double priority;
    int cpuLoadLimit;

    String dburl;
    String dblog;
    String dbpass;

    String schedule;
    /**
     * Period in milliseconds for "SCHEDULED EVERY ..." definitions, or -1 when the calendar form
     * "SCHEDULED AT ..." is used; updateTimeToNextRun picks its branch on this sign.
     */
    long samplingTime;
    /**
     * Filled by getParamSchedule. hours, mins and secs are parallel, one entry per AT time; dows
     * holds 1=Sunday..7=Saturday and months holds 0-based month numbers matching Calendar.MONTH.
     */
    int [] hours, mins, secs, dows, months;
    /**
     * lastCallTime is the wall-clock ms at which the last cycle started; it is 0 before the first
     * cycle, which forces an immediate run. timeToNextRun is relative and timeOfNextRun absolute
     * ms, while maxExecutionTime is in seconds.
     */
    long lastCallTime, timeToNextRun, timeOfNextRun, maxExecutionTime;
    /**
     * Ring of the last 64 whole-cycle durations in ms.
     */
    long[] executionTimes;
    /**
     * Points at the newest entry of executionTimes and starts at 63, so the first write lands at
     * index 0.
     */
    int lastExecutionIndex;
    long nExecutions;

    /**
     * definedElementType is 0 for control variables, 1 for control functions and 3 when neither is
     * defined; nfoundElements counts the element sets matched in the database catalogues.
     */
    int nfoundElements, definedElementType;
    String definedElements;
    /**
     * Element arrays are indexed [set][position in set] and sized nfoundElements by setSize once
     * matching is finished; elementDcuIds holds the unit each element was found in.
     */
    String [][] elementNames;
    int [][] elementIds;
    int [][] elementDcuIds;
    String [][] elementNotes;
    int setSize=0;
    /**
     * Per element, the input and output ids listed in a control function's note. They are only
     * filled when definedElementType is 1, and stay null for an element whose list had a bad
     * number.
     */
    int [][][] elementInIds;
    int [][][] elementOutIds;
    String [][] elementTs; // control function sampling time
    
    String procedureCall;
    URL urlCall;
    String inputString;
    /**
     * Parallel per-input arrays from INPUT_STRUCTURE. inParamSize is -1 until checked, 0 for a
     * literal number and otherwise the record count to read; inParamCVarIndex is a 1-based
     * position within the element set.
     */
    String[] inParamNames;
    String[] inParamValues;
    int[] inParamSize;
    int[] inParamCVarIndex;
    /**
     * Set when any input uses CONTROL_FUNCTION_PAR, so run() allocates a per-set parameter cache
     * and reads the parameters from the unit.
     */
    boolean funParsRequired;

    /**
     * Parallel arrays from RESULT_STRUCTURE. Their length fixes how many MATRIX_i entries a
     * platform reply must contain, and resultRecordSize is how many stored rows each element set
     * keeps.
     */
    String[] resultNames;
    String[] resultFormats;
    String[] resultInitialValues;
    int resultRecordSize;
    /**
     * Number of previous results sent back with each call, where 0 disables it. lastResults and
     * lastTimestamps are buffers of exactly that length, filled newest first by
     * getLastResultsFromDB.
     */
    int resultRecordResend;
    String [] lastResults;
    long [] lastTimestamps;

    /**
     * Each notification kind keeps parallel condition and message arrays plus a sent flag per
     * condition. An active notification is therefore written once, and written again only after
     * the condition has been false.
     */
    String [] visualNotifCond, visualNotifMess;
    boolean[] visualNotifMessSent;
    String [] visualAlarmCond, visualAlarmMess;
    boolean[] visualAlarmMessSent;
    String [] gmsNotifCond, gmsNotifMess;
    boolean[] gmsNotifMessSent;
    String [] gmsWarningCond, gmsWarningMess;
    boolean[] gmsWarningMessSent;
    String [] gmsAlarmCond, gmsAlarmMess;
    boolean[] gmsAlarmMessSent;

    /**
     * Targets and values from SERVER_RTUDP_IO_UPDATE, split at '='; the constructor checks each
     * target against the RTUDP IO table.
     */
    String [] serverRTUDPOutputs, serverRTUDPValues;
    String[] overrideVariables, overrideValues;

    /**
     * Every definition problem appends a line to initMess and increments initerrors; any nonzero
     * initerrors makes updateTimeToNextRun return A_LOT_OF_TIME.
     */
    String initMess;
    int initerrors;
    /**
     * mess is the status text rebuilt by run() and appended to by the database helpers.
     * nSendDataErrors is reset for each element set, and any increment stops that set's platform
     * call.
     */
    int nSendDataErrors;
    String mess;
    /**
     * Volatile so that writes from another thread are seen by the wait loops in run(). stopFlag
     * ends the thread, and enableRunning false holds it in the wait loop.
     */
    volatile boolean stopFlag;
    volatile boolean enableRunning;
    /**
     * Time of the first logged error of each kind, or 0 when none is active. A nonzero value
     * suppresses repeated log lines until a fully successful cycle resets the first three;
     * timeWarnMaxExecTime is reset by a normal execution time.
     */
    long timeErrorDataPreparation, timeErrorConnection, timeErrorEvaluation, timeWarnMaxExecTime;

    final static String [] internal_procedures = { "integratePath", "highFrequencyCheck2" };
    /**
     * Exact, case-sensitive comparison against each entry of internal_procedures; any other name,
     * including one differing only in case, gives false.
     */
    boolean isProcedurePresent(String proc){
        for( int i=0; i<internal_procedures.length; i++ ){
            if( proc.equals(internal_procedures[i]) )
                return true;
        }
        return false;
    }


    /**
     * Reads procedureDefinition in this order: identity and priority, schedule, element sets from
     * the database, procedure call, inputs, results, notifications and RTUDP updates. Content
     * problems are not thrown but collected in initMess and initerrors, so later steps still run
     * and one entry can add several errors.
     */
    public AdvancedSupervisionProcedure( int id, String procedureDefinition, String dburl, String dblog, String dbpass ){

        aspId=id;
        funParsRequired = false;
        mess = "Initialization";
        nSendDataErrors = 0;

        procedureId = 0;
        initMess = "";
        stopFlag = false;
        enableRunning = true;
        initerrors = 0;
        lastCallTime = 0;
        timeToNextRun = -1000000L;
        cpuLoadLimit = 30;
        nfoundElements = 0;
        timeErrorDataPreparation = 0; timeErrorConnection = 0; timeErrorEvaluation = 0; timeWarnMaxExecTime = 0;
        this.dburl=dburl;
        this.dblog=dblog;
        this.dbpass=dbpass;

        // getParamDouble gives null when ID is missing or not a number; the cast drops any
        // fraction, so "ID 7.9;" becomes 7.
        Double IdD = getParamDouble(procedureDefinition, "ID");
        if( IdD != null ){
            procedureId = (int)(IdD.doubleValue());
            if( procedureId<0 ){
                initMess += "\n ERROR: Procedure ID not defined properly.";
                initerrors++;
            }
        }
        else{
            initMess += "\n ERROR: Procedure ID not defined properly.";
            initerrors++;
        }

        label = getParamString( procedureDefinition, "LABEL" );
        computationalPlatformUrl = getParamString(procedureDefinition, "COMPUTATIONAL_PLATFORM_URL" );
        // new URL checks the protocol, and toURI additionally rejects text that is not a valid
        // URI; either failure leaves urlCall null. run() builds its own URL from
        // computationalPlatformUrl for each call.
        try {
            urlCall = new URL( computationalPlatformUrl );
            urlCall.toURI();
        } catch( Exception e ){
            urlCall = null;
            initMess += "\n ERROR: COMPUTATIONAL_PLATFORM_URL is not a valid URL.";
            initerrors++;
        }

        // When PRIORITY is missing, priority keeps its default 0.0, so the range check below
        // passes and only one error is counted.
        Double dpriority = getParamDouble(procedureDefinition, "PRIORITY");
        if( dpriority!=null )
            priority = dpriority;
        else {
            initMess += "\n ERROR: Parameter PRIORITY not defined properly.";
            initerrors++;
        }
        if( priority>100 || priority<0 ){
            initMess += "\n ERROR: Parameter PRIORITY, value " + dpriority +" out of bounds 0 to 100.";
            initerrors++;
        }

	// Linear map from priority to a CPU-load limit: 0 gives 40, 50 gives 60 and 100 gives 80.
	// run() waits while the highest reported CPU load exceeds it.
	double dval = priority/100.0*40.0+40.0;
	dval = Math.round(dval);
	cpuLoadLimit = (int)dval;
        lastCallTime = 0;

        // The EVERY form is tried first. getParamSamplingTimeMsec returns -1 when it is absent and
        // -1000 when its time text is bad, so both leave samplingTime at -1 and fall through to
        // the AT form.
        long lsamplingTime = getParamSamplingTimeMsec( procedureDefinition, "SCHEDULED" );
        if( lsamplingTime>0 )
            samplingTime = lsamplingTime;
        else
            samplingTime = -1;

        // getParamSchedule stores the time, day and month arrays in the fields itself; only its -1
        // result matters here.
        if( samplingTime<0 ){
            lsamplingTime = getParamSchedule( procedureDefinition, "SCHEDULED", hours, mins, secs, dows, months );
            if( lsamplingTime<0 ){
                initMess += "\n ERROR: Parameter SCHEDULED not defined properly.";
                initerrors++;
            }
        }

        // MAX_EXECUTION_TIME takes the same units as getTimeInSec, e.g. "2 MIN" gives 120 seconds.
        // A missing or bad value (-1) or 0 becomes 1000000 seconds.
        String smaxt = getParamString(procedureDefinition, "MAX_EXECUTION_TIME");
        maxExecutionTime = getTimeInSec(smaxt);
        if( maxExecutionTime <= 0 )
            maxExecutionTime = 1000000L;
        lastExecutionIndex = 63;
        nExecutions = 0;
        executionTimes = new long[64]; // "ring"
        for( int i=0; i<executionTimes.length; i++ )
            executionTimes[i] = 0;

        nfoundElements = 0;
        definedElementType = 0;
        // Control variables take precedence. When FOR_CONTROL_VARIABLES is empty,
        // FOR_CONTROL_FUNCTIONS is used (type 1); when that is also empty the type becomes 3 and
        // the database lookup below is skipped.
        definedElements = getParamString(procedureDefinition, "FOR_CONTROL_VARIABLES" );
        if(definedElements.isEmpty() || definedElements.indexOf("NONE;")>=0 ){
            definedElementType = 1;
            definedElements = getParamString(procedureDefinition, "FOR_CONTROL_FUNCTIONS" );
            if(definedElements.isEmpty() || definedElements.indexOf("NONE;")>=0 )
                definedElementType = 3;
        }

        if(definedElementType<3){
            int ndcu = 0;
            int [] dcuid = null;
            try {
                // One connection serves the unit list and every unit's catalogue; each unit has
                // its own database, named histRecDbPrefix() plus its cUnitId.
                Connection conn = DriverManager.getConnection(dburl, dblog, dbpass);
                Statement stmt = conn.createStatement();
                stmt.executeUpdate( "USE " + UserCommandCenter.dcuConfigName );
                String qry = "SELECT * FROM " + UserCommandCenter.dcuConfigName_HistRec;
                ResultSet resultSet = stmt.executeQuery(qry);
                // Unit ids are collected up to the capacity maxHistRec; the names, ids and notes
                // below are kept per unit, up to maxControlFcn entries each.
                dcuid = new int[UserCommandCenter.maxHistRec];
                while( resultSet.next() ) {
                    dcuid[ndcu] = resultSet.getInt("cUnitId");
                    ndcu++;
                }
                if( ndcu > 0 ){

                    String[][] names = new String[UserCommandCenter.maxHistRec][UserCommandCenter.maxControlFcn];
                    String[][] notes = new String[UserCommandCenter.maxHistRec][UserCommandCenter.maxControlFcn];
                    int[][] ids = new int[UserCommandCenter.maxHistRec][UserCommandCenter.maxControlFcn];
                    int[] nelem = new int[UserCommandCenter.maxHistRec];

                    for (int idcu = 0; idcu < ndcu; idcu++) {
                        // Control variables are listed in cvarIdTab and control functions in
                        // cfunIdTab of the unit's database.
                        stmt.executeUpdate("USE " + (UserCommandCenter.histRecDbPrefix() + dcuid[idcu]));
                        if( definedElementType == 0 )
                            resultSet = stmt.executeQuery("SELECT * FROM cvarIdTab");
                        else
                            resultSet = stmt.executeQuery("SELECT * FROM cfunIdTab");

                        nelem[idcu] = 0;
                        while (resultSet.next()) {
                            names[idcu][nelem[idcu]] = resultSet.getString("name");
                            ids[idcu][nelem[idcu]] = resultSet.getInt("id");
                            notes[idcu][nelem[idcu]] = resultSet.getString("note");
                            nelem[idcu]++;
                        }
                        Thread.sleep(200);
                    }

                    // The list holds either bracketed sets, e.g. "[A,B],[C,D]" giving two sets of
                    // two names, or plain names, e.g. "A,B" giving two sets of one. At most 64
                    // sets of 16 names fit.
                    final int N_MAX_SET = 16;
                    String[][] defelems = new String[64][N_MAX_SET];
                    int ndefelems = getElementsSquareBrackets(definedElements, defelems);
                    int[] nsetelems = new int[defelems.length];
                    for (int i = 0; i < ndefelems; i++)
                        nsetelems[i] = 0;
                    // A set's size is its count of leading non-null slots, since
                    // getElementsSquareBrackets pads each row with null.
                    for (int i = 0; i < ndefelems; i++) {
                        for (int k = 0; k < N_MAX_SET; k++) {
                            if ( defelems[i][k] != null)
                                nsetelems[i]++;
                            else
                                break;
                        }
                    }
                    // All sets must have the same size because positions are addressed by index
                    // across sets. With sizes 2 and 1, as in "[A,B],[C]", no set is matched at
                    // all.
                    boolean sizeOK = true;
                    for (int i = 1; i < ndefelems; i++) {
                        if (nsetelems[i - 1] != nsetelems[i])
                            sizeOK = false;
                    }
                    if( !sizeOK ){
                        initMess += "\n ERROR:Size of element sets in FOR_CONTROL_VARIABLES or FOR_CONTROL_FUNCTION not identical.";
                        initerrors++;
                        ndefelems = 0;
                        setSize = 0;
                    }
                    else
                        setSize = nsetelems[0];

                    // Scratch capacity of 1024 matched sets; the exact-size copies follow once
                    // nfoundElements is known.
                    String [][] foundElementNames = new String[1024][nsetelems[0]];
                    int [][] foundElementIds = new int[1024][nsetelems[0]];
                    int [][] foundElementDcuIds = new int[1024][nsetelems[0]];
                    String [][] foundElementNotes = new String[1024][nsetelems[0]];

                    // Each pattern is cleaned with cleanString before matching, e.g. " *TEMP*"
                    // becomes "TEMP".
                    for (int i = 0; i < ndefelems; i++) {

                        // remove bad characters and spaces
                        for (int k = 0; k < nsetelems[0]; k++)
                            defelems[i][k] = cleanString(defelems[i][k]);

                        // With one-name sets the pattern is a substring match over every unit's
                        // catalogue, so one pattern can produce many sets. For example, "TEMP"
                        // matches both "TEMP_1" and "ROOM_TEMP", and each becomes its own set.
                        if( nsetelems[0]==1 ) {
                            for (int idcu = 0; idcu < ndcu; idcu++) {
                                for (int ie = 0; ie < nelem[idcu]; ie++) {
                                    if( names[idcu][ie].indexOf(defelems[i][0])>=0 ) {
                                        foundElementNames[nfoundElements][0] = names[idcu][ie];
                                        foundElementIds[nfoundElements][0] = ids[idcu][ie];
                                        foundElementDcuIds[nfoundElements][0] = dcuid[idcu];
                                        foundElementNotes[nfoundElements][0] = notes[idcu][ie];

                                        nfoundElements++;
                                    }
                                }
                            }
                        }
                        else{
                            // Multi-name sets use exact equality. foundSetElem counts the hits of
                            // each position over all units, so the same name in two units counts
                            // as a duplicate.
                            int [] foundSetElem = new int [nsetelems[0]];
                            for ( int iset=0; iset< nsetelems[0]; iset++ )
                                foundSetElem[iset] = 0;

                            for (int idcu = 0; idcu < ndcu; idcu++) {
                                for (int ie = 0; ie < nelem[idcu]; ie++) {
                                    for ( int iset=0; iset< nsetelems[0]; iset++ ) {
                                        if (new String(names[idcu][ie]).equals(defelems[i][iset])) {
                                            foundElementNames[nfoundElements][iset] = names[idcu][ie];
                                            foundElementIds[nfoundElements][iset] = ids[idcu][ie];
                                            foundElementDcuIds[nfoundElements][iset] = dcuid[idcu];
                                            foundElementNotes[nfoundElements][iset] = notes[idcu][ie];
                                            foundSetElem[iset]++;
                                        }
                                    }
                                }
                            }
                            // nf reaches setSize only when every position matched exactly once.
                            // Otherwise nfoundElements is not advanced, and the next set
                            // overwrites this row.
                            int nf=0;
                            for ( int iset=0; iset< nsetelems[0]; iset++ ) {
                                if( foundSetElem[iset] == 0 ){
                                    initMess += "\n ERROR: " + defelems[i][iset] + " not found.";
                                    initerrors++;
                                }
                                else if( foundSetElem[iset]>1 ){
                                    initMess += "\n ERROR: " + defelems[i][iset] + " has multiple occurences";
                                    initerrors++;
                                }
                                else
                                    nf += foundSetElem[iset];
                            }
                            if( nf == setSize )
                                nfoundElements++;
                        }
                    }

                    // Copies into arrays of the final size; the in/out id and sampling-time slots
                    // stay null unless the control-function branch fills them.
                    elementNames = new String[nfoundElements][nsetelems[0]];
                    elementIds = new int[nfoundElements][nsetelems[0]];
                    elementDcuIds = new int[nfoundElements][nsetelems[0]];
                    elementNotes = new String[nfoundElements][nsetelems[0]];
                    elementInIds = new int[nfoundElements][nsetelems[0]][];
                    elementOutIds = new int[nfoundElements][nsetelems[0]][];
                    elementTs = new String[nfoundElements][nsetelems[0]];
                    for (int i = 0; i < nfoundElements; i++) {
                        for (int iset=0; iset<nsetelems[0]; iset++ ) {
                            elementNames[i][iset] = foundElementNames[i][iset];
                            elementIds[i][iset] = foundElementIds[i][iset];
                            elementDcuIds[i][iset] = foundElementDcuIds[i][iset];
                            elementNotes[i][iset] = foundElementNotes[i][iset];

                            // find control function IN/OUT of the elements
                            if( definedElementType == 1 ){
                                // Control-function notes carry "Inputs:" and "Outputs:" lists
                                // ending with ';' and an optional "Sampling_Time:" entry; for
                                // example "Inputs: 4, 7;" gives input ids 4 and 7.
                                int[] ioids = new int[128];

                                // getIOIds returns 0 when the tag is missing and -1 when an id is
                                // not an integer. Only a non-negative count allocates the array,
                                // so after -1 the slot stays null.
                                int ni = getIOIds(elementNotes[i][iset], ioids, "Inputs:" );

                                if( ni<0 ){
                                    initMess += "\n ERROR:Reading from cfunidtab of inputs for control function " +
                                        elementIds[i][iset] + " - " + elementNames[i][iset] +
                                        " in unit " + elementDcuIds[i][iset];
                                    initerrors++;
                                }
                                if( ni>=0 ) {
                                    elementInIds[i][iset] = new int[ni];
                                    for (int iin = 0; iin < ni; iin++)
                                        elementInIds[i][iset][iin] = ioids[iin];
                                }
                                ni = getIOIds(elementNotes[i][iset], ioids, "Outputs:" );
                                if( ni<0 ){
                                    initMess += "\n ERROR:Reading from cfunidtab of outputs for control function " +
                                        elementIds[i][iset] + " - " + elementNames[i][iset] +
                                        " in unit " + elementDcuIds[i][iset];
                                    initerrors++;
                                }
                                if( ni>=0 ) {
                                    elementOutIds[i][iset] = new int[ni];
                                    for ( int iin=0; iin<ni; iin++)
                                        elementOutIds[i][iset][iin] = ioids[iin];
                                }
                                // A missing Sampling_Time gives "", which is replaced by "0" so
                                // that CONTROL_FUNCTION_PAR0 has a value to send.
                                elementTs[i][iset] = getParamString( elementNotes[i][iset], "Sampling_Time:");
                                if( elementTs[i][iset].isEmpty() )
                                    elementTs[i][iset] = "0"; // sampling time
                            }
                        }
                    }
                }
                else{
                    initMess += "\n ERROR: No DCU units defined.";
                    initerrors++;
                }
                conn.close();
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
                initMess += "\n ERROR: Connection with database.";
                initerrors++;
            }

            // create visualization notification tables
            for( int idcu=0; idcu<ndcu; idcu++ ) {
                // Runs for each unit id read, even after a later failure above; ndcu stays 0 when
                // the connection itself failed.
                boolean notifDBok = checkBuildNotificationDB(dcuid[idcu]);
                if( !notifDBok ){
                    initMess += "\n ERROR: Unable to create visualization notification tables for DCU " + dcuid[idcu];
                    initerrors++;
                }
            }
        }

        // The call name is trimmed at both ends only. Tabs, line feeds, inner spaces and angle
        // brackets are then refused, since run() places the name unchanged after "procedure=" in
        // the request body.
        procedureCall = getParamString(procedureDefinition, "PROCEDURE_CALL" );
        procedureCall = removeSpaces(procedureCall);
	if( procedureCall.isEmpty() ){
            initMess += "\n ERROR: No PROCEDURE_CALL defined.";
            initerrors++;
        }
	if(       procedureCall.indexOf(0x9)>=0 || procedureCall.indexOf(0xA)>=0 || procedureCall.indexOf(' ')>=0
	       || procedureCall.indexOf('>') >=0 || procedureCall.indexOf('<') >=0 ){
	    initMess += "\n ERROR: PROCEDURE_CALL contains bad characters.";
            initerrors++;
	}

        // INPUT_STRUCTURE is a comma list of "name: value" items. The value is a number, RTUDPIO,
        // or a CONTROL_VARIABLE or CONTROL_FUNCTION_IN/OUT/PAR reference with a size in brackets.
        inputString = getParamString(procedureDefinition, "INPUT_STRING" );
        String inparamsline = getParamString(procedureDefinition, "INPUT_STRUCTURE");
        int ninparams = 0;
        if( !inparamsline.isEmpty() ){
            String[] inparams = new String[256];
            ninparams = getElements(inparamsline, inparams );
            inParamNames = new String[ninparams];
            inParamValues = new String[ninparams];
            inParamSize = new int[ninparams];
            inParamCVarIndex = new int[ninparams];
            for (int i = 0; i < ninparams; i++) {
                // Defaults are set before parsing, so a bad item still leaves size -1 and index 1.
                inParamSize[i] = -1;
                inParamCVarIndex[i] = 1;
                int e = getInputOutputParam(inparams[i], inParamNames, inParamValues, i, ":");
                if (e < 0) {
                    initMess += "\n ERROR: Bad input parameter no. " + i + ".";
                    initerrors++;
                } else {

                    if( inParamValues[i].indexOf("RTUDPIO") >= 0 ){
                        // RTUDP input: no checks
                    }
                    else if (    inParamValues[i].indexOf("CONTROL_FUNCTION_IN") < 0
                              && inParamValues[i].indexOf("CONTROL_FUNCTION_OUT")< 0
                              && inParamValues[i].indexOf("CONTROL_VARIABLE")    < 0
                              && inParamValues[i].indexOf("CONTROL_FUNCTION_PAR")< 0
                            ){
                        // A literal input must parse as a double; size 0 tells run() to send it as
                        // "[value]".
                        try { // direct number
                            inParamValues[i] = removeSpaces(inParamValues[i]);
                            Double.parseDouble(inParamValues[i]);
                            inParamSize[i] = 0;
                        }catch( Exception eee ) {
                            initMess += "\n ERROR: Bad input parameter " + inparams[i] + " - must be real value or CONTROL_VARIABLE.";
                            initerrors++;
                        }
                    } else {
                        // handle c.var, c.fun in /out separately
                        if (definedElementType == 0) {
                            // With control variables only CONTROL_VARIABLE references are allowed.
                            // "CONTROL_VARIABLE_2[600]" gives size 600 and index 2, while
                            // "CONTROL_VARIABLE[600]" has no index, parses as -1 and is reported
                            // out of bounds.
                            if( inParamValues[i].indexOf("CONTROL_VARIABLE") < 0 ){
                                initMess += "\n ERROR: Bad input parameter " + inparams[i] + " - must be real value or RTUDPIO or CONTROL_VARIABLE.";
                                initerrors++;
                            }
                            else {
                                inParamSize[i] = getSignalSize(inParamValues[i]);
                                if (inParamSize[i] <= 0) {
                                    initMess += "\n ERROR: Bad size of input parameter " + inparams[i] + " - CONTROL_VARIABLE[SIZE].";
                                    initerrors++;
                                }
                                inParamCVarIndex[i] = getCvarIndex(inParamValues[i]);
                                if( inParamCVarIndex[i]>setSize || inParamCVarIndex[i]<1 ){ // number from 1
                                    initMess += "\n ERROR: Index out of bounds for input parameter " + inparams[i] +
                                                " - "+inParamValues[i]+". Values must be from 1 to "+setSize;
                                    initerrors++;
                                }
                            }
                        }
                        else if (definedElementType == 1) {
                            if (    inParamValues[i].indexOf("CONTROL_FUNCTION_IN") < 0
                                 && inParamValues[i].indexOf("CONTROL_FUNCTION_OUT") < 0
                                 && inParamValues[i].indexOf("CONTROL_FUNCTION_PAR") < 0 ) {
                                initMess += "\n ERROR: Bad input parameter " + inparams[i] + " - must be real value or CONTROL_FUNCTION_IN/OUT/PAR.";
                                initerrors++;
                            }
                            else{
                                // IN and OUT references need a size and a number after the
                                // keyword, e.g. "CONTROL_FUNCTION_IN3[20]" gives size 20 and input
                                // 3. The number must lie in 0..23 and below the input or output
                                // count of the first matched function.
                                if(    inParamValues[i].indexOf("CONTROL_FUNCTION_IN")  >= 0
				    || inParamValues[i].indexOf("CONTROL_FUNCTION_OUT") >=0 ){
                                    inParamSize[i] = getSignalSize(inParamValues[i]);
                                    if (inParamSize[i] <= 0) {
                                        initMess += "\n ERROR: Bad size of input parameter " + inparams[i] + " - CONTROL_FUNCTION_IN/OUTi[SIZE].";
                                        initerrors++;
                                    }
                                    int io = getFunIoIndex(inParamValues[i]);
                                    if( io<0 || io>23 ){
                                        initMess += "\n ERROR: Bad input parameter " + inparams[i] + " - CONTROL_FUNCTION_IN/OUT number?";
                                        initerrors++;
                                    }
                                    if( (inParamValues[i].indexOf("CONTROL_FUNCTION_IN") >= 0 && io>=(elementInIds[0][0].length))) {
                                        initMess += "\n ERROR: Bad input parameter " + inparams[i] + " - CONTROL_FUNCTION_IN number " + io +
                                            " too high. Max. is " + elementInIds[0][0].length;
                                        initerrors++;
                                    }
                                    if( (inParamValues[i].indexOf("CONTROL_FUNCTION_OUT")>=0 && io>=(elementOutIds[0][0].length)) ){
                                        initMess += "\n ERROR: Bad input parameter " + inparams[i] + " - CONTROL_FUNCTION_OUT number " + io +
                                                    " too high. Max. is " + elementOutIds[0][0].length;
                                        initerrors++;
                                    }
                                }
                                else{ // control function params
                                    // PAR references need no size here; their values are read from
                                    // the unit at run time.
                                    funParsRequired = true;
                                }
                            }
                        }
                        else{
                            // Without any element type, only literal numbers and RTUDPIO inputs
                            // are possible.
                            initMess += "\n ERROR: Bad input parameter " + inparams[i] + " - must be real value or RTUDPIO.";
                            initerrors++;
                        }
                    }

                }
            }
        }
        // RESULT_STRUCTURE is a comma list of "name: format: initial value" items, so initial
        // values separate numbers with spaces, not commas; getInputOutputParamWithInit turns those
        // spaces into commas.
        String resultline = getParamString(procedureDefinition, "RESULT_STRUCTURE");

        if( resultline.isEmpty() ){
            initMess += "\n ERROR: Result structure not defined.";
            initerrors++;
        }
        else {
            String [] reselems = new String[256];
            int nreselems = getElements(resultline, reselems );
            if( nreselems>=1 ) {
                resultNames = new String[nreselems];
                resultFormats = new String[nreselems];
                resultInitialValues = new String[nreselems];
                for (int i = 0; i < nreselems; i++) {
                    int e = getInputOutputParamWithInit(reselems[i], resultNames, resultFormats, resultInitialValues,i,":");

                    if (e < 0) {
                      initMess += "\n ERROR: Bad result type definition no. " + i + ".";
                      initerrors++;
                    }
                }
            }
            else{
                initMess += "\n ERROR: No result structure defined.";
                initerrors++;
            }
        }

        try{
            // A missing entry makes parseInt fail on "", leaving resultRecordSize at 0, so both
            // this error and the range error below are counted.
            resultRecordSize = Integer.parseInt( getParamString(procedureDefinition, "RESULT_RECORD_SIZE" ) );
        }catch( Exception e ){
            initMess += "\n ERROR: Bad RESULT_RECORD_SIZE.";
            initerrors++;
        }
        if( resultRecordSize<1 || resultRecordSize>1000000 ){
            initMess += "\n ERROR: RESULT_RECORD_SIZE out of bounds 1 and 1000000.";
            initerrors++;
        }

        try{
            resultRecordResend = Integer.parseInt( getParamString(procedureDefinition, "RESULT_RECORD_RESEND" ) );
        }catch( Exception e ){
            initMess += "\n ERROR: Bad RESULT_RECORD_RESEND.";
            initerrors++;
        }
        if( resultRecordResend<0 || resultRecordResend>1000 ){
            initMess += "\n ERROR: RESULT_RECORD_RESEND out of bounds 1 and 1000.";
            initerrors++;
        }
        // With 0 the buffers stay null and run() sends no previous results.
        if( resultRecordResend>0 ){
            lastResults = new String[resultRecordResend];
            lastTimestamps = new long[resultRecordResend];
        }

        // conds and initMesss are scratch arrays reused by every fillNotifications call, so each
        // kind copies its entries out before the next call. The notification checks look up
        // resultNames, so this must follow RESULT_STRUCTURE parsing.
        int n=0;
        String [] conds = new String[256];
        String [] initMesss = new String[256];

        // get notifications and alarms
        n = fillNotifications(procedureDefinition, "VISUALIZATION_NOTIFICATION", conds, initMesss );
        // The kinds are later passed to evalCond as codes: 0 visualization notification, 1
        // visualization alarm, 2 GMS notification, 3 GMS warning, 4 GMS alarm.
        if( n>0 ){
            visualNotifCond = new String[n];
            visualNotifMess = new String[n];
            visualNotifMessSent = new boolean [n];
            for( int i=0; i<n; i++ ) {
                visualNotifCond[i] = conds[i];
                visualNotifMess[i] = initMesss[i];
                visualNotifMessSent[i] = false;
            }
        }

        n = fillNotifications(procedureDefinition, "VISUALIZATION_ALARM", conds, initMesss );
        if( n>0 ){
            visualAlarmCond = new String[n];
            visualAlarmMess = new String[n];
            visualAlarmMessSent = new boolean [n];
            for( int i=0; i<n; i++ ) {
                visualAlarmCond[i] = conds[i];
                visualAlarmMess[i] = initMesss[i];
                visualAlarmMessSent[i] = false;
            }
        }

        n = fillNotifications(procedureDefinition, "GMS_ALARM", conds, initMesss );
        if( n>0 ){
            gmsAlarmCond = new String[n];
            gmsAlarmMess = new String[n];
            gmsAlarmMessSent = new boolean [n];
            for( int i=0; i<n; i++ ) {
                gmsAlarmCond[i] = conds[i];
                gmsAlarmMess[i] = initMesss[i];
                gmsAlarmMessSent[i] = false;
            }
        }

        n = fillNotifications(procedureDefinition, "GMS_WARNING", conds, initMesss );
        if( n>0 ){
            gmsWarningCond = new String[n];
            gmsWarningMess = new String[n];
            gmsWarningMessSent = new boolean [n];
            for( int i=0; i<n; i++ ) {
                gmsWarningCond[i] = conds[i];
                gmsWarningMess[i] = initMesss[i];
                gmsWarningMessSent[i] = false;
            }
        }

        n = fillNotifications(procedureDefinition, "GMS_NOTIFICATIONS", conds, initMesss );
        if( n>0 ){
            gmsNotifCond = new String[n];
            gmsNotifMess = new String[n];
            gmsNotifMessSent = new boolean [n];
            for( int i=0; i<n; i++ ) {
                gmsNotifCond[i] = conds[i];
                gmsNotifMess[i] = initMesss[i];
                gmsNotifMessSent[i] = false;
            }
        }

        // get SERVER_RTUDP_IO_UPDATE
        String rtudpline = getParamString(procedureDefinition, "SERVER_RTUDP_IO_UPDATE");
        // Each item has the form "RTUDP<cFunId>.<io> = value" and is checked against the unit IO
        // table of the configuration database. The items are validated here and kept in
        // serverRTUDPOutputs and serverRTUDPValues.
        if( !rtudpline.isEmpty() ){

            // read available RTUDP IO from the configuration database
            int nvio=0;
            int [] rtudpvio = new int[256];
            int [] rtudpvio_size = new int[256];
            try{
                Connection conn = DriverManager.getConnection( dburl, dblog, dbpass );
                Statement stmt = conn.createStatement();
                stmt.executeUpdate( "USE " + UserCommandCenter.dcuConfigName );
                String qry = "SELECT * FROM " + UserCommandCenter.dcuConfigName_vio;
                ResultSet resultSet = stmt.executeQuery(qry);
                while( resultSet.next() ){
                    rtudpvio[nvio] = resultSet.getInt("cFunId");
                    rtudpvio_size[nvio] = resultSet.getInt("ioSize");
                    nvio++;
                }
                conn.close();
            } catch( Exception eee ){
                initMess += "\n ERROR: SERVER_RTUDP_OUTPUT_UPDATE - Problem reading RTUDP IO from database.";
                initerrors++;
            }
            if( nvio > 0 ) {
                String[] inparams = new String[256];
                ninparams = getElements(rtudpline, inparams);
                serverRTUDPOutputs = new String[ninparams];
                serverRTUDPValues = new String[ninparams];
                for (int i = 0; i < ninparams; i++) {
                    // Split at the first '='; the text after "RTUDP" is then read as a number.
                    int e = getInputOutputParam(inparams[i], serverRTUDPOutputs, serverRTUDPValues, i, "=");
                    if (e < 0) {
                        initMess += "\n ERROR: Bad SERVER_RTUDP_OUTPUT_UPDATE no. " + i + ".";
                        initerrors++;
		    }

		    int ir = serverRTUDPOutputs[i].indexOf("RTUDP");

		    if( ir<0 ){
                        initMess += "\n ERROR: Bad SERVER_RTUDP_OUTPUT_UPDATE no. " + i + ".";
                        initerrors++;
                    }
		    else{
 	 	        String srtudp = serverRTUDPOutputs[i].substring(ir + 5);

			try {
                            srtudp = removeSpaces(srtudp);
                            double idrtudp = Double.parseDouble(srtudp);
                            int cfunid = (int)Math.floor(idrtudp);
		            // The integer part is the function id and the first two decimals are the IO
		            // number, e.g. "RTUDP12.03" gives cfunid 12 and ionumber 3. Rounding absorbs
		            // floating-point error in the fraction.
		            int ionumber = (int)Math.round( (idrtudp-Math.floor(idrtudp))*100.0 );

                    	    int iv=0;
                            for( ; iv<nvio; iv++ ){
				// The id is accepted if any table row has the same cFunId and an ioSize larger
				// than the IO number.
				if( cfunid == rtudpvio[iv] && rtudpvio_size[iv] > ionumber ) break;
		            }
		            if( iv>=nvio ){
			        initMess += "\n ERROR: RTUDP ID (" + srtudp + ") not found for SERVER_RTUDP_OUTPUT_UPDATE no. " + i + ".";
                                initerrors++;
                            }
                        } catch( Exception eee ){
                            initMess += "\n ERROR: Bad RTUDP ID of SERVER_RTUDP_OUTPUT_UPDATE no. " + i + ".";
                            initerrors++;
		        }
                    }
                }
            }
            else{
                initMess += "\n ERROR: SERVER_RTUDP_OUTPUT_UPDATE - No RTUDP IO found in configuration database.";
		initerrors++;
	    }
        }

    } // public AdvancedSupervisionProcedure(...)


    /**
     * Reads the 1-based set position written between "CONTROL_VARIABLE" and '[', dropping
     * underscores and spaces. "CONTROL_VARIABLE_2[600]" gives 2, and text that leaves no integer
     * gives -1. The name must contain '['.
     */
    int getCvarIndex(String cvarname){
        int inxb = cvarname.indexOf("[");
        String inxS = cvarname.substring(0,inxb);
        inxS = inxS.replace("CONTROL_VARIABLE","");
        inxS = inxS.replace("_","");
        inxS = inxS.replace(" ","");
        int io = 1;
        try{
            io = Integer.parseInt(inxS);
        } catch(Exception eee){
            io = -1;
        }
        return io;
    }


    /**
     * Finds the first of the IN, OUT or PAR keywords and parses the number that follows, up to '['
     * if present; "CONTROL_FUNCTION_OUT1[10]" gives 1. It returns -1 when no number follows, as in
     * "CONTROL_FUNCTION_IN[10]", where '[' sits at position 0 and is not cut.
     */
    int getFunIoIndex(String cfunio){
        int inx = 0;
        String s = "";

        if( cfunio.indexOf("CONTROL_FUNCTION_IN") >= 0 ) {

            inx = cfunio.indexOf("CONTROL_FUNCTION_IN");
            s = cfunio.substring(inx + "CONTROL_FUNCTION_IN".length());
        }
	else if( cfunio.indexOf("CONTROL_FUNCTION_OUT") >= 0 ) {

	    inx = cfunio.indexOf("CONTROL_FUNCTION_OUT");
            s = cfunio.substring(inx + "CONTROL_FUNCTION_OUT".length());
        }
	else if( cfunio.indexOf("CONTROL_FUNCTION_PAR") >= 0 ) {

            inx = cfunio.indexOf("CONTROL_FUNCTION_PAR");
            s = cfunio.substring(inx + "CONTROL_FUNCTION_PAR".length());
        }

        int inx2 = s.indexOf("[");
        if( inx2 >0 )
            s = s.substring(0,inx2);
        int io = -1;
        try{
            s = removeSpaces(s);
            io = Integer.parseInt(s);
        } catch( Exception eee ){
            io = -1;
        }
        return io;
    }


    /**
     * Extracts the comma list between the tag io and the next ';' into ids; note "Inputs: 4, 7;
     * ..." with tag "Inputs:" fills 4 and 7 and returns 2. It returns 0 when the tag is missing or
     * directly followed by ';', and -1 as soon as an item is not an integer. ids must hold every
     * listed item.
     */
    int getIOIds( String s, int [] ids, String io ){
        int idx = s.indexOf(io);
        if( idx<0 )
            return 0;
        String ss = s.substring( idx+io.length() );
        idx = ss.indexOf(";");
        if( idx<=0 )
            return 0;
        ss = ss.substring(0,idx);
        String [] elems = new String[128];
        int ni = getElements( ss, elems );
        if( ni<=0 )
            return 0;
        for( int i=0; i<ni; i++ ){
            try{
                elems[i] = removeSpaces(elems[i]);
                ids[i] = Integer.parseInt(elems[i]);
            }catch( Exception e ){
                return -1;
            }
        }
        return ni;
    } // getIOIds


    /**
     * Returns the bracketed size as converted by getTimeInSec, so "[600]" gives 600 and "[10MIN]"
     * also gives 600; it gives -1 without '[' or for bad text. Callers treat the result as a
     * record count.
     */
    int getSignalSize(String v){

        long tval=-1;

        int inxs = v.indexOf("[");
        if( inxs < 0 )
            return -1;
        String s = v.substring( inxs+1 );
        inxs = s.indexOf("]");
        if( inxs > 0 )
            s = s.substring(0,inxs);
        tval = getTimeInSec(s);

        return (int)tval;
    }


    /**
     * Parses the comma list of "condition: message" items under notifType into the shared arrays;
     * since items split at every comma, a message cannot contain one. Returns the item count, bad
     * items included, and each bad item adds to initerrors.
     */
    int fillNotifications( String procDef, String notifType, String [] ncond, String [] ninitMess  ){

        int nnotifs = 0;

        // get notifications and alarms
        String visualnotifline = getParamString(procDef, notifType);
        if( !visualnotifline.isEmpty() ){
            String [] notifs = new String[256];
            nnotifs = getElements(visualnotifline, notifs );
            if (nnotifs > 0) {
                for( int i=0; i<nnotifs; i++ ){
                    int e = getInputOutputParam(notifs[i], ncond, ninitMess, i, ":");
                    if( e<0 ){
                        initMess += "\n ERROR: Bad " + notifType + " no. " + i + ".";
                        initerrors++;
                    }
                    e = checkCondition(ncond[i], resultNames, resultFormats);
                    if( e<0 ){
                        initMess += "\n ERROR: Bad " + notifType + " no. " + i + ". Condition not correct.";
                        initerrors++;
                    }
                }
            }
        }
        return nnotifs;
    }


    /**
     * Accepts a condition only if a comparison operator appears after its first character and it
     * mentions, by substring test, a result whose format contains REAL. "TEMP>30" with "TEMP:
     * REAL" gives 1; anything else gives -1.
     */
    int checkCondition(String cond, String[] varnam, String[] varformat){
        if( cond.indexOf(">=")>0 || cond.indexOf("<=")>0
            || cond.indexOf(">")>0 || cond.indexOf("<")>0
            || cond.indexOf("==")>0 || cond.indexOf("!=")>0 ){
            for( int i=0; i<varnam.length; i++ ){
                if( cond.indexOf(varnam[i])>=0 && (varformat[i].indexOf("REAL")>=0) )
                    return 1;
            }
        }
        return -1;
    }


    /**
     * Splits "name: format: initial" at the first two separators, so "GAIN: MATRIX: [[1 2][3 4]]"
     * gives name "GAIN", format "MATRIX" and initial value "[[1,2],[3,4]]". Returns -1 when either
     * separator is missing; the initial value keeps any later separators.
     */
    int getInputOutputParamWithInit(String oneinput, String[] name, String[] value, String[] initval, int inx, String separator ){
        String inputstr = oneinput;
        inputstr = removeSpacesBegining(inputstr);
	int i  = inputstr.indexOf(separator);
	if( i<0 )
	    return -1;
	name[inx] = inputstr.substring(0,i);
	name[inx] = removeSpacesEnd( name[inx]  );

        String rest = inputstr.substring(i+1);
	i  = rest.indexOf(separator);
	if( i<0 )
	    return -1;
        value[inx] = rest.substring(0,i);
    	value[inx] = removeSpacesEnd( value[inx] );
    	value[inx] = removeSpacesBegining( value[inx] );

        initval[inx] = rest.substring(i+1,rest.length());
        initval[inx] = removeSpacesBegining( initval[inx] );
        initval[inx] = removeSpacesEnd( initval[inx] );
        // Normalizes the initial value: whitespace runs become single spaces, spaces next to
        // brackets are dropped, adjacent rows "][" are spaced apart, and finally every space
        // becomes a comma.
        initval[inx] = initval[inx].replace("\t", " ");
        initval[inx] = initval[inx].replace("\n", " ");
	initval[inx] = removeDoubleSpaces( initval[inx] );
        initval[inx] = initval[inx].replace("[ ", "[");
	initval[inx] = initval[inx].replace(" ]", "]");
	initval[inx] = initval[inx].replace("[ [", "[[");
	initval[inx] = initval[inx].replace("] ]", "]]");
	initval[inx] = initval[inx].replace("][", "] [");
        initval[inx] = initval[inx].replace(" ", ",");

	return 1;
    }


    /**
     * Splits at the first separator only, trimming both parts, so the value may contain further
     * separators: "T>30: limit: high" gives name "T>30" and value "limit: high". Returns -1
     * without a separator.
     */
    int getInputOutputParam(String oneinput, String[] name, String[] value, int inx, String separator ){
        String inputstr = oneinput;
        inputstr = removeSpacesBegining(inputstr);
	int i  = inputstr.indexOf(separator);
	if( i<0 )
	    return -1;
	name[inx] = inputstr.substring(0,i);
	name[inx] = removeSpacesEnd( name[inx]  );

	value[inx] = inputstr.substring(i+1,inputstr.length());
        value[inx] = removeSpacesBegining( value[inx] );
        value[inx] = removeSpacesEnd( value[inx] );

	return 1;
    }


    /**
     * Replaces double spaces until the length stops changing, so any run of spaces ends as one;
     * tabs are untouched.
     */
    String removeDoubleSpaces(String s){
        if( s==null ) return s;
        if( s.isEmpty() ) return s;

        String s1 = s;
        String s2 = s;
        do{
            s2 = s1;
            s1 = s2.replace("  "," ");
        } while( s1.length() != s2.length() );
        return s1;
    }


    /**
     * Strips trailing spaces, tabs, CR and LF, one character per pass.
     */
    String removeSpacesEnd(String s){
        if( s==null ) return s;
        if( s.isEmpty() ) return s;
        String inputstr = s;
	while( inputstr.charAt(inputstr.length()-1)==' ' || inputstr.charAt(inputstr.length()-1)=='\t'
	      || inputstr.charAt(inputstr.length()-1)=='\n' || inputstr.charAt(inputstr.length()-1)=='\r' ){
            inputstr = inputstr.substring(0,inputstr.length()-1);
	}
        return inputstr;
    }


    /**
     * Strips leading spaces, tabs, CR and LF, one character per pass.
     */
    String removeSpacesBegining(String s){
        if( s==null ) return s;
        if( s.isEmpty() ) return s;
        String inputstr = s;
	while( inputstr.charAt(0)==' ' || inputstr.charAt(0)=='\t'
	       || inputstr.charAt(0)=='\r' || inputstr.charAt(0)=='\n' ){
            inputstr = inputstr.substring(1,inputstr.length());
	}
        return inputstr;
    }


    /**
     * Trims both ends only; inner whitespace is kept.
     */
    String removeSpaces(String s){
	// remove spaces in the begining and end of the string
	if(s==null) return s;
        if(s.isEmpty()) return s;
        String s2 = removeSpacesBegining(s);
        s2 = removeSpacesEnd(s2);
	return s2;
    }


    /**
     * Skips leading blanks, drops one leading '*' and cuts at the next '*', so " ROOM*X" gives
     * "ROOM" and "*TEMP*" gives "TEMP".
     */
    String cleanString(String s){
        if(s==null) return s;
        if(s.isEmpty()) return s;

	if(s==null) return s;
        if(s.isEmpty()) return s;

        // remove bad characters and spaces
	String res = s;
	while( res.charAt(0)!='*' && (res.charAt(0)==' ' || res.charAt(0)=='\t') )
            res = res.substring(1,res.length());
	if( res.charAt(0)=='*' )
            res = res.substring(1,res.length());
        int inx = res.indexOf("*");
	if( inx>=0 )
	    res = res.substring(0,inx);
	return res;
    }


    /**
     * Form "AT <h:m:s>,... EACH <days> IN <months>". Days are 1=Sunday..7=Saturday and months are
     * 0-based like Calendar.MONTH. Returns the number of times, or -1 when SCHEDULED or AT is
     * missing or a time is bad.
     */
    long getParamSchedule(String s, String paramName, int [] hours, int [] mins, int [] secs, int [] dows, int [] month ){
        // For "SCHEDULED AT 6:00:00,18:30:00 EACH MONDAY,FRIDAY IN JANUARY;" this yields two
        // times, dows 2 and 6, and month 0.
        String ss = getParamString(s, paramName);
        if (ss.isEmpty())
            return -1;
        // The ';' closes the text so that getParamString can find the end of the AT value.
        ss += ";"; // add end marker
        ss = getParamString(ss,"AT");
        if( ss.isEmpty() )
            return -1;
        int inxEACH = ss.indexOf("EACH");
        String stimes;
        if( inxEACH<0 )
            stimes = ss;
        else
            stimes = ss.substring(0,inxEACH);
        int inxcol = stimes.indexOf(",");
        String [] times = new String[256];
        int c=0;
        // Times are split at commas before EACH; the last time is whatever text remains.
        while( inxcol>0 ){
            times[c] = stimes.substring(0,inxcol);
            stimes = stimes.substring(inxcol+1);
            inxcol = stimes.indexOf(",");
            c++;
        }
        times[c] = stimes;
        c++;
        // Each array goes both to the field and to the local variable, so readTime below fills the
        // field arrays directly.
        this.hours = hours = new int[c];
        this.mins = mins = new int[c];
        this.secs = secs = new int[c];
        for(int i=0; i<c; i++){
            int err = readTime(i, times, hours, mins, secs );
            if(err<0) return -1;
        }

        // Without EACH, every day of the week and every month are allowed.
        if(inxEACH<0){
            this.dows = dows = new int[7];
            for(int i=1; i<8; i++ )
                dows[i-1]=i;
            months = new int[12];
            for(int i=0; i<12; i++ )
                months[i]=i;
            return c;
        }
        int inxIN = ss.indexOf("IN");
        String sdow;
        if( inxIN<0 )
            sdow = ss.substring(inxEACH+4);
        else
            sdow = ss.substring(inxEACH+4,inxIN);

        // The number of names is commas plus one; a name with no recognized day leaves 0 in its
        // slot.
        String sdow2 = sdow.replace(",","");
        int ndow = sdow.length()-sdow2.length()+1;
        this.dows = dows = new int[ndow];
        String [] sm = new String[1];
        for(int i=0; i<ndow; i++ ) {
            sdow = cutOneElement(sdow, sm, 0 ); // get day-of-week name
            if( sm[0].indexOf("SUNDAY")>=0 )
                dows[i] = 1;
            if( sm[0].indexOf("MONDAY")>=0 )
                dows[i] = 2;
            if( sm[0].indexOf("TUESDAY")>=0 )
                dows[i] = 3;
            if( sm[0].indexOf("WEDNESDAY")>=0 )
                dows[i] = 4;
            if( sm[0].indexOf("THURSDAY")>=0 )
                dows[i] = 5;
            if( sm[0].indexOf("FRIDAY")>=0 )
                dows[i] = 6;
            if( sm[0].indexOf("SATURDAY")>=0 )
                dows[i] = 7;
        }

        if(inxIN<0){
            months = new int[12];
            for(int i=0; i<12; i++ )
                months[i]=i;
            return c;
        }

        // Month names follow "IN" up to the end of the text and, like the day names, are matched
        // by substring.
        String smonth = ss.substring(inxIN+2);
        String smonth2 = smonth.replace(",","");
        int nmonth = smonth.length()-smonth2.length()+1;
        months = new int[nmonth];
        for(int i=0; i<nmonth; i++ ) {
            smonth = cutOneElement(smonth, sm, 0 ); // get month name
            if( sm[0].indexOf("JANUARY")>=0 )
                months[i] = 0;
            if( sm[0].indexOf("FEBRUARY")>=0 )
                months[i] = 1;
            if( sm[0].indexOf("MARCH")>=0 )
                months[i] = 2;
            if( sm[0].indexOf("APRIL")>=0 )
                months[i] = 3;
            if( sm[0].indexOf("MAY")>=0 )
                months[i] = 4;
            if( sm[0].indexOf("JUNE")>=0 )
                months[i] = 5;
            if( sm[0].indexOf("JULY")>=0 )
                months[i] = 6;
            if( sm[0].indexOf("AUGUST")>=0 )
                months[i] = 7;
            if( sm[0].indexOf("SEPTEMBER")>=0 )
                months[i] = 8;
            if( sm[0].indexOf("OCTOBER")>=0 )
                months[i] = 9;
            if( sm[0].indexOf("NOVEMBER")>=0 )
                months[i] = 10;
            if( sm[0].indexOf("DECEMBER")>=0 )
                months[i] = 11;
        }
        return c;
    }


    /**
     * Counts '[' to find the sets; each set is the text between a '[' and the next ']' (or the
     * end), split at commas into a row padded with null. "[A,B],[C,D]" gives rows {A,B} and {C,D}
     * and returns 2. Without brackets, each comma item becomes a one-name row. elems must have
     * room for every set.
     */
    int getElementsSquareBrackets(String line, String[][] elems){
        int nelem;
        String line2 = line.replace("[","");
        nelem = line.length() - line2.length();

        if( nelem > 0 ){
            String linesb = line;
            for( int i=0; i<nelem; i++  ){
                int idxsb = linesb.indexOf("[");
                int idxsbend =  linesb.indexOf("]");
                if( idxsbend<0 )
                    idxsbend =  linesb.length();
                String oneset = linesb.substring(idxsb+1,idxsbend);
                String [] onesetArray = new String[elems[i].length];
                int nset =  getElements( oneset, onesetArray );
                for( int j=0; j<elems[i].length; j++){
                    if( j<nset )
                        elems[i][j] = onesetArray[j];
                    else
                        elems[i][j] = null;
                }
                // The rest of the line after this ']' is searched for the next set.
                if( idxsbend < linesb.length() )
                    linesb = linesb.substring(idxsbend+1);
            }
            return nelem;
        }
        else{
            String [] elements = new String[elems.length];
            nelem = getElements(line, elements );
            for( int i=0; i<nelem; i++ ){
                for( int j=0; j<elems[i].length; j++){
                    if( j==0 )
                        elems[i][j] = elements[i];
                    else
                        elems[i][j] = null;
                }
            }
        }
        return nelem;
    }


    /**
     * Returns commas plus one, so an empty line gives one empty item and "a,,b" gives three with
     * an empty middle one; elems must hold that many.
     */
    int getElements(String line, String[] elems){
        int nelem;
        String line2 = line.replace(",","");
        nelem = line.length() - line2.length()+1;
        String linec = line;
        for( int i=0; i<nelem; i++  ){
            linec = cutOneElement(linec, elems, i );
        }
        return nelem;
    }


    /**
     * Stores the text before the first comma, or all of it, in element[inx], and returns the
     * remainder after that comma, or "" when none is left.
     */
    String cutOneElement(String orig, String [] element, int inx){
        int inxc = orig.indexOf(",");
        if( inxc<0 )
            inxc =  orig.length();
        element[inx] = orig.substring(0,inxc);
        if( inxc < orig.length() )
            return orig.substring(inxc+1,orig.length());
        else
            return "";
    }


    /**
     * Parses "h:m:s" with each part trimmed, writing into slot i of the three arrays, and returns
     * -1 at the first missing colon or non-integer part. Values are not range-checked, and
     * times[i] is shortened as it is read.
     */
    int readTime(int i, String [] times, int []hours, int []mins, int []secs){

        int inx = times[i].indexOf(":") ;
        if( inx<0 )
            return -1;
        try{
            hours[i] = Integer.parseInt( removeSpaces(times[i].substring(0,inx)) );
        }catch(Exception e){return -1;}

        times[i] = times[i].substring(inx+1);
        inx = times[i].indexOf(":");
        if( inx<0 )
            return -1;
        try{
            mins[i] = Integer.parseInt( removeSpaces(times[i].substring(0,inx)) );
        }catch(Exception e){return -1;}

        times[i] = times[i].substring(inx+1);
        try{
            secs[i] = Integer.parseInt( removeSpaces(times[i]) );
        }catch(Exception e){return -1;}
        return 1;
    }


    /**
     * Null when the entry is absent or its trimmed value is not a number.
     */
    Double getParamDouble(String s, String paramName ){
        String ss = getParamString(s, paramName);
        if( ss.isEmpty() )
            return null;
        try{
            ss = removeSpaces( ss );
            return Double.parseDouble(ss);
        }catch(Exception e){}
        return null;
    }


    /**
     * Reads "EVERY <n> <unit>" inside the named entry, so "SCHEDULED EVERY 5 MIN;" gives 300
     * seconds and returns 300000 ms. Returns -1 when the entry or EVERY is missing, and -1000 when
     * the time text is bad.
     */
    long getParamSamplingTimeMsec(String s, String paramName){
        long multip = -1;
        String ss = getParamString(s, paramName);
        if( ss.isEmpty() )
            return -1;
        ss += ";"; // add end marker
        ss = getParamString(ss,"EVERY");
        if( ss.isEmpty() )
            return -1;
        multip = getTimeInSec(ss);
        multip *= 1000; // to msec
        return multip;
    }


    /**
     * Unit keywords are checked in the order DAY, HR, MIN, SEC, and the number before the keyword
     * is used: "2 HR" gives 7200 and "45" with no unit gives 45. Returns -1 for non-integer text
     * such as "1.5 HR", or when the keyword starts the text.
     */
    long getTimeInSec(String ss){
        int multip = 1;

        int inx = ss.indexOf("DAY");
        if( inx>=0 )
            multip = 24*60*60;
        else{
            inx = ss.indexOf("HR");
            if( inx>=0 )
                multip = 60*60;
            else{
                inx = ss.indexOf("MIN");
                if( inx>=0 )
                    multip = 60;
                else
                    inx = ss.indexOf("SEC");
            }
        }
        if( inx>0 ) ss = ss.substring(0,inx);

        ss = removeSpaces(ss);
        try{
            long val = Long.parseLong(ss);
            val *= multip;
            return val;
        }catch( Exception e ){
            return -1;
        }
    }


    /**
     * Finds the first occurrence of paramName anywhere in s, even inside a longer word, and
     * returns the text up to the next ';' with leading blanks and tabs removed; trailing blanks
     * stay. It returns "" when the name or the ';' is missing; "LABEL  Pump A;" gives "Pump A".
     */
    String getParamString(String s, String paramName){
        int inx = s.indexOf(paramName);
        if( inx<0 )
            return "";
        String ss = s.substring( inx+paramName.length() );
        int inxend = ss.indexOf(";");
        if( inxend<0 )
            return "";
        ss = ss.substring(0,inxend);
        while( !ss.isEmpty() && (ss.charAt(0)==' ' || ss.charAt(0)=='\t') ) ss = ss.substring(1);
        return ss;
    }


    /**
     * Sets a fixed delay from now, bypassing the schedule; run() uses it for the 5-minute retry.
     */
    long updateTimeToNextRun( long requestedTimeDelayMsec ){
	long actTime = System.currentTimeMillis();
        timeToNextRun = requestedTimeDelayMsec;
	timeOfNextRun = actTime + timeToNextRun;		
	return timeToNextRun;
    }


    /**
     * Chooses the delay in this order: A_LOT_OF_TIME after definition errors, 0 before the first
     * run, the calendar search when samplingTime is not positive, and otherwise the rest of the
     * sampling period.
     */
    long updateTimeToNextRun() {

	long actTime = System.currentTimeMillis();

        if( initerrors>0 ){
            timeToNextRun = A_LOT_OF_TIME; // long time
        }
        else if( lastCallTime == 0 ) {
            timeToNextRun = 0;
        }
        else if(samplingTime <= 0) {
            // Calendar schedule: if the current month is listed, each allowed day of the week and
            // time is tried in the current week, and the nearest future one wins.
            Calendar cld = Calendar.getInstance();
	    cld.setTimeInMillis( actTime );
            int sec = cld.get(Calendar.SECOND);
            int min = cld.get(Calendar.MINUTE);
            int hour = cld.get(Calendar.HOUR_OF_DAY);
            int day = cld.get(Calendar.DAY_OF_MONTH);
            int dow = cld.get(Calendar.DAY_OF_WEEK);
            int mnth = cld.get(Calendar.MONTH);
            int year = cld.get(Calendar.YEAR);

            timeToNextRun = A_LOT_OF_TIME; // long time
            for( int imnth=0; imnth<months.length; imnth++ ){
                if( months[imnth] == mnth ){
                    for( int idow=0; idow<dows.length; idow++ ){
                      for( int it=0; it<hours.length; it++ ){

                        Calendar cldi = Calendar.getInstance();
                        // Takes today's date with the scheduled time; setting DAY_OF_WEEK then
                        // moves it to that weekday within the current calendar week, whose first
                        // day depends on the default locale.
                        cldi.set(year,mnth,day,hours[it],mins[it],secs[it]);
                        int dowi=0;
                        if(       dows[idow] == 1 ) dowi = Calendar.SUNDAY;
                        if(       dows[idow] == 2 ) dowi = Calendar.MONDAY;
                        if(       dows[idow] == 3 ) dowi = Calendar.TUESDAY;
                        if(       dows[idow] == 4 ) dowi = Calendar.WEDNESDAY;
                        if(       dows[idow] == 5 ) dowi = Calendar.THURSDAY;

                        if(       dows[idow] == 6 ) dowi = Calendar.FRIDAY;
                        if(       dows[idow] == 7 ) dowi = Calendar.SATURDAY;

                        cldi.set(Calendar.DAY_OF_WEEK,dowi);

                        long tstmp = cldi.getTimeInMillis();
                        long dtstmp = tstmp-actTime;
                        // A past or present candidate is pushed one week ahead, e.g. Monday 06:00
                        // checked on Monday at 07:00 gives next Monday 06:00.
                        if( dtstmp <= 0 )
                            dtstmp += 7*24*3600*1000L; // same day and time next week

                        if( timeToNextRun > dtstmp )
                            timeToNextRun = dtstmp;
                      }
                    }
                }
            }
        }
        else{
            // The period is measured from the start of the last cycle: samplingTime 60000 with the
            // cycle started 5000 ms ago gives 55000. A cycle longer than the period gives a
            // negative delay, so the wait ends at once.
            timeToNextRun = samplingTime - (actTime-lastCallTime);
        }
 	timeOfNextRun = actTime + timeToNextRun;		

        return timeToNextRun;
    }


    /**
     * Sum of the last computed delay and the newest recorded cycle duration, both in ms.
     */
    long getNextRunEnd(){
	return timeToNextRun + executionTimes[lastExecutionIndex];
    }


    /**
     * Runs cycles until stopFlag: wait for timeOfNextRun, wait for CPU load, then for each element
     * set gather inputs, call the platform, store and check the result, and finally reschedule.
     * Exceptions inside a cycle are caught, so the thread keeps going.
     */
    public void run(){

        int Nloops = 0;

        int idx0 = 1000 + aspId;
	UserCommandCenter.updateLog( new String( "" + idx0 + "_NOTE: " + label + "(ASS) Started." ) );

	// Without definition errors lastCallTime is 0, so the first run is due at once.
	updateTimeToNextRun();

        while( !stopFlag ){

            try {
                // here the procedure reads inputs and saves results
	        if(    mess.indexOf("Error")<0
		    && mess.indexOf("ERROR")<0
		    && mess.indexOf("error")<0 ){
		    if( executionTimes[lastExecutionIndex]>0 )
	                mess = "Execution time "+executionTimes[lastExecutionIndex]+"msec. Waiting next sample in ";
		    else
	                mess = "Waiting next sample in ";
	        }
        	else
                    mess = mess + " Waiting ";

                // Cycles only run with at least one matched set of positive size; type 3
                // procedures and failed matches stay in the else branch.
                if( nfoundElements>0 && setSize>0 ){

		    String mess2 = mess;
		    // Sleeps in 5 s, 1 s or 100 ms steps depending on the time left, so stopFlag is seen
		    // within about 5 s. Waiting ends once the scheduled time is less than 100 ms away and
		    // the procedure is switched on (ON/OFF button); while it is off, its runs are skipped.
		    while( timeOfNextRun-100 > System.currentTimeMillis() || !enableRunning ) {
			long t =timeOfNextRun-System.currentTimeMillis(); 
		        mess = enableRunning ? mess2 + t + "msec" : "Stopped by ON/OFF button";
    		        if(      t>5000L ) Thread.sleep(5000);
    		        else if( t>1000L ) Thread.sleep(1000);
      		        else               Thread.sleep(100);
		        if( stopFlag ) break;
                    }
	 	    // A stop during the wait ends run() directly.
	 	    if( stopFlag ) return;
		    // Before any element is processed, the loop below polls the highest CPU load every 500
		    // ms until it is at most cpuLoadLimit.
		    mess = "Execution ";

                    // consider CPU load!
                    while( UserCommandCenter.getMaxCpuLoad() > cpuLoadLimit )
                        Thread.sleep(500);

                    // One platform call is made per matched element set.
                    Nloops = 1;
                    if( definedElementType < 3 )
                        Nloops = nfoundElements;
                    nExecutions++;

                    int iloop;
                    long oneLoopTime, execTime;

                    // Taken before the element loop, so the sampling period runs from cycle start
                    // to cycle start.
                    lastCallTime = System.currentTimeMillis();

                    // loop for different C.variables/functions
                    int successfulLoops = 0;

		    // Row i caches the unit parameters of set i for the current cycle: index 0 holds the
		    // sampling time, then the parameters in order. The cache is reallocated, and so
		    // re-read, every cycle.
		    String [][] funPars = null; // sampl.time, param1, param2, ....
		    if( funParsRequired )
                        funPars = new String[Nloops][];

                    String errorElements = "";

		    long maxExecTime = -1;
                    for(iloop=0; iloop<Nloops; iloop++ ) {

                        oneLoopTime = System.currentTimeMillis();
                        execTime = -1;

		        // create message for loop
                        mess = "Exec.for ";
		        for( int iset=0; iset< setSize; iset++ ){
			    mess += elementNames[iloop][iset] + "  ";
	                }

                        // Reset per set. getCVarData, getLastResultsFromDB and the parameter reads
                        // increment it, and any nonzero count skips the platform call for this
                        // set.
                        nSendDataErrors = 0;

                        // The request body holds procedure, Ninm (the input count), InputString
                        // and InputMatrix0..n-1, followed by previous results when resending is
                        // on.
                        String urlParameters  = "procedure=" + procedureCall;

                        urlParameters = UccGlobalMonitor.addParam(urlParameters,"Ninm",String.valueOf(inParamNames.length),null);
                        urlParameters = UccGlobalMonitor.addParam(urlParameters,"InputString",inputString,null);

                        for (int i = 0; i < inParamNames.length; i++) {

                            String inputElement = "";

			    // Literal inputs are sent in brackets, so "2" becomes "[2.0]".
			    if( inParamSize[i] == 0 ) {
                                try{
                                    double val = Double.parseDouble( inParamValues[i] );
                                    inputElement = "[" + String.valueOf(val) + "]";
                                }catch( Exception e ){
                                    mess += " ERROR: reading input parameter no." + i + " :"+inParamValues[i] ;
                                    nSendDataErrors++;
                                }
                            }
			    else {
                                if (inParamValues[i].indexOf("CONTROL_VARIABLE") >= 0) {
                                    // The 1-based index selects the member of the current set
                                    // whose samples are read, so index 2 reads the member at
                                    // position 1.
                                    int iset = inParamCVarIndex[i];
                                    iset--;
				    inputElement = getCVarData(elementDcuIds[iloop][iset], elementIds[iloop][iset], inParamSize[i], elementNames[iloop][iset]);
				}
                                else if (inParamValues[i].indexOf("CONTROL_FUNCTION_IN") >= 0) {
                                    // IN and OUT inputs use the first member of the set and the
                                    // io-th id from its input or output list.
                                    int io = getFunIoIndex(inParamValues[i]);
                      		    inputElement = getCVarData(elementDcuIds[iloop][0],elementInIds[iloop][0][io],inParamSize[i],elementNames[iloop][0]+"_in");
                                }
                                else if (inParamValues[i].indexOf("CONTROL_FUNCTION_OUT") >= 0) {
                                    int io = getFunIoIndex(inParamValues[i]);
                                    inputElement = getCVarData(elementDcuIds[iloop][0],elementOutIds[iloop][0][io],inParamSize[i],elementNames[iloop][0]+"_out");
                                }
                                else if (inParamValues[i].indexOf("CONTROL_FUNCTION_PAR") >= 0) {
				    int io = getFunIoIndex(inParamValues[i]);
				    // PAR0 is the sampling time from the catalogue note. Higher numbers read the
				    // parameters from the unit, once per set and cycle when the read succeeds;
				    // PAR2 takes funPars[iloop][2].
				    if( io==0 ) // function sampling time
                              		inputElement = elementTs[iloop][0];
				    else {
                                	if( funPars[iloop]==null ){
				   	    String [] params = new String[1024]; // sampl.time, param1, param2, ....
                                            int np = readCfunParameters( elementDcuIds[iloop][0], elementIds[iloop][0], elementTs[iloop][0], params );
				            if( np>0 ){
						funPars[iloop] = new String[np];
						for( int iii=0; iii<np; iii++ )
                                                    funPars[iloop][iii] = params[iii];
				            }
				            // -1 from readCfunParameters is an error; 0 leaves the cache null and
				            // the input empty without an error.
				            if( np<0 ){
    					        mess += " ERROR: reading c.fun. param. ("+inParamValues[i]+") for c.fun. "+elementIds[iloop][0]+" DCU "+elementDcuIds[iloop][0];
			                        nSendDataErrors++;
				            }
                                        }
	                        	if( funPars[iloop] != null ){
					    if( funPars[iloop].length > io ) // sampl.time, param1, param2, ....
                             		        inputElement = funPars[iloop][io];
     				            else{
    					        mess += " ERROR: reading c.fun. param. ("+inParamValues[i]+") for c.fun. "+elementIds[iloop][0]+" DCU "+elementDcuIds[iloop][0]+" only "+funPars[iloop].length+" params found.";
			                        nSendDataErrors++;
		                            }
				        }
				    }
                                }
                                else if (inParamValues[i].indexOf("RTUDPIO") >= 0) {
                                    // RTUDP IO input: empty value is sent
                                }
                            }

                            // put input matrix
                            urlParameters = UccGlobalMonitor.addParam(urlParameters,"InputMatrix"+i,inputElement,null);
                        }

			// Shared by the resend parsing and the reply parsing; matrices has one slot per
			// declared result.
			String [] resString = new String[1];
			String [] matrices = new String[resultFormats.length];

			if( resultRecordResend > 0 ){
			    // add old results
			    String resultsval=""; 
    			    int count = 0;
			    int nAvailableResults = getLastResultsFromDB(elementDcuIds[iloop], elementIds[iloop], lastResults, lastTimestamps, resultRecordResend );

			    // When fewer stored results exist than requested, one placeholder "Initialization"
			    // entry with timestamp 0 and the declared initial values comes first. With resend
			    // 3 and one stored result, Result0 is the placeholder, Result1 the stored one, and
			    // Nres is 2.
			    if( nAvailableResults < resultRecordResend ) {
				// add default initial value
				resultsval = "Initialization";
                                urlParameters = UccGlobalMonitor.addParam(urlParameters,"Result" + count + "String", resultsval, null);
                                urlParameters = UccGlobalMonitor.addParam(urlParameters,"Result" + count + "Timestamp", "0", null);
                                for( int i=0; i<resultInitialValues.length; i++ )
                                    urlParameters = UccGlobalMonitor.addParam(urlParameters,"Result" + count + "Matrix"+i, resultInitialValues[i], null);
                                count++;
			    }
			    for( int ic=0; ic<nAvailableResults; ic++ ){

				// A stored result that cannot be parsed is sent with an error string and "[0]"
				// matrices, and it marks a data error, so this set is not sent.
				int e = parseDBResult( lastResults[ic], resString, matrices );
				if( e<0 ){
				    mess += " ERROR: reading result no."+ic;
				    resString[0] = " ERROR: reading result no."+ic;
			            nSendDataErrors++;
                                    for( int ii=0; ii<matrices.length; ii++ )
                                        matrices[ii] = "[0]";
				}
                                urlParameters = UccGlobalMonitor.addParam(urlParameters,"Result" + count + "String", resString[0], null);
                                urlParameters = UccGlobalMonitor.addParam(urlParameters,"Result" + count + "Timestamp", Long.toString(lastTimestamps[ic]), null);
                                for( int i=0; i<resultInitialValues.length; i++ )
                                    urlParameters = UccGlobalMonitor.addParam(urlParameters,"Result" + count + "Matrix"+i, matrices[i], null);
                                count++;
			    }
                            // Nres counts the entries just added; Nresm is the number of matrices
                            // per entry.
                            urlParameters = UccGlobalMonitor.addParam(urlParameters,"Nres", String.valueOf(count), null);
                            urlParameters = UccGlobalMonitor.addParam(urlParameters,"Nresm", String.valueOf(resultNames.length), null);
			}

                        if (nSendDataErrors== 0 ) {

                            String actualResponse = "";
                            HttpURLConnection connection = null;

                            try {

                                // create connection to the computational platform
                                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                                // A new connection is opened for each set.
                                URL url = new URL( computationalPlatformUrl );

                                // Send data
                                connection = (HttpURLConnection) url.openConnection();
                                // Form-encoded POST of the UTF-8 body, with its byte length as
                                // Content-Length.
                                connection.setRequestMethod("POST");
                                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                connection.setRequestProperty("charset", "utf-8");
                                connection.setRequestProperty( "Content-Length", Integer.toString(postData.length));
                                connection.setRequestProperty("Content-Language", "en-US");
                                connection.setUseCaches( false );
                                connection.setDoOutput( true );
                                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                                wr.write(postData);
                                wr.close();

                                // Reply lines are joined with '\r'; parseDBResult only looks for
                                // the MESSAGE: and MATRIX_i: markers.
                                InputStream is = connection.getInputStream();
                                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                                String line;
                                StringBuilder response = new StringBuilder();
                                while ((line = rd.readLine()) != null) {
                                    response.append(line);
                                    response.append('\r');
                                }
                                actualResponse = response.toString();
                                rd.close();
                                connection.disconnect();

                                // A reply counts as evaluated when MESSAGE and every MATRIX_i are
                                // present and the message contains none of "ERROR", "error" or
                                // "Error".
                                int e = parseDBResult( actualResponse, resString, matrices );
                                if( e>0 && resString[0].indexOf("ERROR")<0 && resString[0].indexOf("error")<0 && resString[0].indexOf("Error")<0 ){
                                    // save result to DB
                                    String resp = "MESSAGE:" + resString[0] + ";";
                                    // The stored record follows the reply layout,
                                    // "MESSAGE:..;FORMATS:f0,f1;MATRIX_0:..;...;EXECUTION_TIME:ms;",
                                    // so parseDBResult can read it back when resending.
                                    resp += "FORMATS:";
				    boolean resultOK = true;
				    String validityParameter = "";
                                    for (int j = 0; j < resultFormats.length; j++) {
                                        resp += resultFormats[j];
                                        if (j < resultFormats.length - 1)
                                            resp += ",";
                                    }
                                    resp += ";";
                                    for (int j = 0; j < matrices.length; j++) {
				        // check result validity
                                        if ( resultNames[j].indexOf("RESULT_VALIDITY")>=0 ) {
					    try{
                                                // cut [ and ] symbols
                                                String sval = matrices[j].replace("[","");
                                                sval = sval.replace("]","");
                                                sval = sval.replace(" ","");
					        // A RESULT_VALIDITY value of 0 or less, e.g. "[0]", marks the whole
					        // result invalid; a value that does not parse leaves it valid.
					        double d = Double.parseDouble( sval );
                                                if( d <= 0. ){
						    resultOK = false;
						    validityParameter = resultNames[j] + "=" + d;
						}
					    } catch( Exception e1 ) { }
				        }
                                        resp += "MATRIX_" + j + ":" + matrices[j] + ";";
                                    }
			            // Covers data preparation and the platform call for this set only.
			            execTime = (System.currentTimeMillis()-oneLoopTime);
                                    resp += "EXECUTION_TIME:" + execTime + ";";

				    // Invalid results are neither stored nor checked against conditions, yet they
				    // still count as successful below.
				    if( resultOK ){

				        String mess1 = addResultToDB( elementDcuIds[iloop], elementIds[iloop], resp, resString[0] );
  				        if( !mess1.isEmpty() )
                                            mess += " " + mess1;

                                        evalCond(elementDcuIds[iloop], elementIds[iloop], visualNotifCond, visualNotifMess, visualNotifMessSent, matrices, 0 );
                                        evalCond(elementDcuIds[iloop], elementIds[iloop], visualAlarmCond, visualAlarmMess, visualAlarmMessSent, matrices, 1 );

                                        evalCond(elementDcuIds[iloop], elementIds[iloop], gmsNotifCond, gmsNotifMess, gmsNotifMessSent, matrices, 2 );
                                        evalCond(elementDcuIds[iloop], elementIds[iloop], gmsWarningCond, gmsWarningMess, gmsWarningMessSent, matrices, 3 );
                                        evalCond(elementDcuIds[iloop], elementIds[iloop], gmsAlarmCond, gmsAlarmMess, gmsAlarmMessSent, matrices, 4 );
				    }
				    else{
					mess += " Result not valid because of " + validityParameter;
				    }
                                    successfulLoops++;
                                }
                                else{
                                    errorElements += "eval:" + elementNames[iloop];
				    mess += " Evaluation problem:" + resString[0];
				    // Logs only the first evaluation error until a fully successful cycle resets
				    // the timestamp; "::" in names is shown as ".".
				    if( timeErrorEvaluation == 0 ){
				        int idx = 1000 + aspId;
					String nam = elementNames[iloop][0].replace("::",".");
                                        for( int iset=1; iset<setSize; iset++ )
                                            nam += ","+elementNames[iloop][iset].replace("::",".");
	                                String str = new String(""+idx+"_ALARM: " + label + "(ASS) Error evaluation at least for element " + nam + "-" + resString[0]);
					str = str.replace("::",".");
				        UserCommandCenter.updateLog( str );
				        timeErrorEvaluation = System.currentTimeMillis();
				    }
                                    // A 10 s pause follows each failed set before the next set is
                                    // processed.
                                    try {
                                        Thread.sleep(10000);
                                    } catch (Exception e1) {
                                    }
                                }

                            } catch (Exception e) {
                                // Any exception while sending, reading or storing lands here. The
                                // status is replaced by the connection error, which is logged only
                                // once until recovery.
                                e.printStackTrace();
                                errorElements += "conn:" + elementNames[iloop];
                                mess = "Error opening connection " + computationalPlatformUrl + " " + e.toString();
				if( timeErrorConnection == 0 ){
				    int idx = 1000 + aspId;
				    UserCommandCenter.updateLog( new String(""+idx+"_ALARM: " + label + "(ASS) Error opening connection " + mess ) );
				    timeErrorConnection = System.currentTimeMillis();
				}
                                try {
                                    Thread.sleep(10000);
                                } catch (Exception e1) {
                                }
                            }

                            finally {
                                if (connection != null) {
                                    connection.disconnect();
                                }
                            }
                        }

			else{
                            // Data preparation failed for this set, so no call is made; the first
                            // such failure is logged with the collected status text.
                            errorElements += "inData:" + elementNames[iloop];
		            if( timeErrorDataPreparation == 0 ){
			        int idx = 1000 + aspId;
	                        String nam = elementNames[iloop][0].replace("::",".");
                                for( int iset=1; iset<setSize; iset++ )
                                    nam += ","+elementNames[iloop][iset].replace("::",".");
				UserCommandCenter.updateLog( new String( "" + idx + "_ALARM: " + label + "(ASS) Error data preparation at least for element " + nam + "-" + mess ));
				timeErrorDataPreparation = System.currentTimeMillis();
		            }
		            try {
		                Thread.sleep(10000);
		            } catch (Exception e) {
	                    }
                        }

			// Failed sets set no execTime above, so their time is measured here; maxExecTime keeps
			// the slowest set of the cycle.
			if( execTime < 0 )
			    execTime = System.currentTimeMillis()-oneLoopTime;
			if( execTime > maxExecTime )
			    maxExecTime = execTime;
                    }
		    // Only a cycle in which every set succeeded ends the error episodes and logs the
		    // return to normal.
		    if( successfulLoops == Nloops ){
                        mess += " all "+Nloops+" runs successful";
                        if(   timeErrorDataPreparation>0 || timeErrorConnection>0 || timeErrorEvaluation>0 ){
				int idx = 1000 + aspId;
                        	UserCommandCenter.updateLog( new String( "" + idx + "_NOTE: " + label + "(ASS) Evaluation back to normal - successful for all elements" ));
			        timeErrorDataPreparation = 0; timeErrorConnection = 0; timeErrorEvaluation = 0;
			}
		    }
                    else
                        mess += " Bad elems.("+errorElements+")";

                    // Advance, then write, so lastExecutionIndex names the newest entry; index 63
                    // wraps to 0.
                    lastExecutionIndex++;
                    if( lastExecutionIndex >= executionTimes.length )
                        lastExecutionIndex = 0;
                    executionTimes[lastExecutionIndex] = System.currentTimeMillis()-lastCallTime;

		    // check if the execution time was not exceeded
		    if( maxExecTime > maxExecutionTime*1000 ){
			// maxExecutionTime is in seconds, so it is scaled to ms before comparing with the
			// slowest set. The warning is logged once, and a note follows when a later cycle is
			// back under the limit.
			if( timeWarnMaxExecTime <= 0 ) {
                            int idx = 1000 + aspId;
                            UserCommandCenter.updateLog(new String("" + idx + "_WARNING: " + label + "(ASS) Evaluation execution time (" + maxExecTime + "ms) more than expected maximum " + maxExecutionTime * 1000 + "ms"));
                            timeWarnMaxExecTime = System.currentTimeMillis();
                        }
                    }
		    else if( timeWarnMaxExecTime > 0 ){
                        int idx = 1000 + aspId;
                        UserCommandCenter.updateLog(new String("" + idx + "_NOTE: " + label + "(ASS) Evaluation execution time back to normal (" + maxExecTime + "ms)"));
                        timeWarnMaxExecTime = 0;
		    }

                    // wait next loop
                    Thread.sleep(1000);
                    // The 1 s pause above falls inside the next sampling period. Any successful
                    // set keeps the normal schedule, while a cycle with none retries after 5
                    // minutes.
                    if( successfulLoops>0 )
		        updateTimeToNextRun();
                    else{
                        mess += " Retry in 5min.";
                        updateTimeToNextRun( 5*60*1000L ); // try after 5 min
                    }

                } // if we have elements to process and set configuration is OK
                else {
                    // Nothing to process: the status names the definition, and the check repeats
                    // every 10 s.
                    mess = "No CONTROL FUNCTION/VARIABLE found for analysis - " + definedElements;
                    Thread.sleep(10000);
                }
                if( stopFlag ) break;

            } catch (Exception e) {
                // The status gets an "ERROR: " prefix, which the next cycle keeps because it
                // contains an error word.
                e.printStackTrace();
                mess = "ERROR: " + mess;
            }
        }
    } // public void run()


    /**
     * Fills params with the sampling time at index 0 followed by the unit's parameters, and
     * returns the count including index 0; ncFunPar 4 fills params 1..3. Returns -1 when the
     * connection data are missing, the command fails, the reply has no data and no message, or
     * anything throws. Returns 0 for no data with a message.
     */
    int readCfunParameters( int dcuid, int cfunid, String sampling, String [] params ){

	long[] userId = new long[1];
        String[] cUnitIP = new String[1];
        String[] password = new String[1];
        String[] cryptKey = new String[1];
        int[] tcpPort = new int[1];

	params[0] = sampling;
	int err = readDcuComm( dcuid, userId, cUnitIP, password, cryptKey, tcpPort);
        if( err<=0 )
            return -1;
        if( cryptKey[0] == null)
            cryptKey[0] = "";

        byte[] c_key;
        // A key of at most one character is sent as a single zero byte; longer keys are converted
        // by UserCommand.stringNbytes.
        if (cryptKey[0].length() <= 1)
            c_key = new byte[1];
        else{
            c_key = new byte[cryptKey[0].length()];
            UserCommand.stringNbytes(c_key, cryptKey[0], 0, cryptKey[0].length());
        }

        try {
            InetAddress ia = InetAddress.getByName(cUnitIP[0]);
            int[] resultDataSize = new int[1];
            resultDataSize[0] = 0;
            int ipar = (cfunid << 16) | 10000; // cFunId in the upper 16 bits
            byte[] recbuff = new byte[102400];

            // read function parameters from DCU (HW)
            UserCommand uc1 = new UserCommand();
            err = uc1.sendUserCommand("read control function",
                                       userId[ 0 ], password[ 0 ], ia, recbuff, resultDataSize,
                                       c_key, ipar, tcpPort[ 0 ]);

            // A positive return from sendUserCommand is treated as failure.
            if( err>0)
                return -1;

            DcuControlFcn f1 = new DcuControlFcn(recbuff);
            int ndata = f1.getVisualizationInterface( recbuff );
            if( ndata == 0 ){
                if( f1.mess.isEmpty() )
                    return -1; // HW error
                else
                    return 0; // no parameters
            }
            if( f1.ncFunPar <= 0 )
                return f1.ncFunPar;
            // Copies cFunPar[1..ncFunPar-1]; slot 0 of params keeps the sampling time set above.
            for( int i=1, ii=1; i<f1.ncFunPar; ii++, i++ ){
                params[ii] = f1.cFunPar[i];
            }
            return f1.ncFunPar;

        } catch (Exception e) {
        }
	return -1;
    }


    /**
     * Reads one unit's connection data from the configuration database and returns 1 when the row
     * exists, 0 when it does not or any step throws.
     */
    int readDcuComm(int dcuID, long[] userId, String[] cUnitIP, String[] password, String[] cryptKey, int[] tcpPort ){

        int n=0;
        try{
            Connection conn = DriverManager.getConnection( dburl, dblog, dbpass );
            Statement stmt = conn.createStatement();
            stmt.executeUpdate( "USE " + UserCommandCenter.dcuConfigName );
            String qry = "SELECT * FROM " + UserCommandCenter.dcuConfigName_HistRec + " WHERE cUnitId=" + dcuID;
            ResultSet resultSet = stmt.executeQuery(qry);
            if( resultSet.next() ){
                int uid = resultSet.getInt("userId");
                int usrSec = resultSet.getInt("userSecurity");
                // userSecurity occupies the bits from 28 upward, so userId 5 with security 2 gives
                // 536870917.
                userId[0] = uid | (usrSec<<28);
                cUnitIP[0] = resultSet.getString("cUnitIP");
                password[0] = resultSet.getString("userPassword");
                cryptKey[0] =  resultSet.getString("cUnitKey");
                tcpPort[0] = resultSet.getInt("cUnitTcpPort");
                n=1;
            }
            conn.close();
        }catch( Exception e ){
            n=0;
        }
        return n;
    }


    /**
     * Returns the last sizesec samples, newest first, as "[[t,v][t,v]...]" with no separator
     * between pairs, e.g. "[[20,1.5][10,1.4]]". Returns "" and counts a data error when there are
     * no rows or the query fails.
     */
    String getCVarData(int dcuid, int cvarid, int sizesec, String cvarname){
	String cvar = "[";
        Connection conn = null;
        try{
            conn = DriverManager.getConnection( dburl, dblog, dbpass );

            Statement stmt = conn.createStatement();
            stmt.executeUpdate( "USE " + UserCommandCenter.histRecDbPrefix() + dcuid );
	    // read the last sizesec records
            String qry = "SELECT * FROM " + UserCommandCenter.cVarValPrefix + cvarid
                    + " ORDER BY sampleTime DESC LIMIT " + sizesec ;

            ResultSet resultSet = stmt.executeQuery( qry );
            // Moving to the last row gives the row count; the cursor is then reset to read
            // forward.
            resultSet.last();
            int nrow = resultSet.getRow();
            resultSet.beforeFirst();
	    if( nrow > 0 ){

		while( resultSet.next() ) {
	     	    long cvt = resultSet.getLong("sampleTime");
            	    double cvv = resultSet.getDouble("sampleValue");
            	    cvar += "[" + cvt + "," + cvv + "]"; }

            	cvar += "]";
                conn.close();
		return cvar;
            }
            else{
                mess += "ERROR: No data available while reading " + cvarname;
                nSendDataErrors++;
                return "";
            }
        }catch( Exception e ){
            mess += "ERROR: reading c.var. " + cvarname + " from DB - " + e.getMessage();
            nSendDataErrors++;
            return "";
        }finally{
            try{
                if( conn != null )
                    conn.close();
            }catch(Exception e){}
        }
    }


    /**
     * dcuId and elementId are text, so a whole set's ids joined with commas form one key.
     * registerTime is indexed for the trimming and the newest-first queries.
     */
    String createDBTableString(){
        return "CREATE TABLE " + assResultTable
                + "("
                + "recId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                + "procedureId INT,"
                + "dcuId VARCHAR(256),"
                + "elementId VARCHAR(256),"
                + "result VARCHAR(10240),"
                + "registerTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP, INDEX (registerTime)"
                + ") ENGINE = MYISAM";
    }


    /**
     * Stores one result for an element set and trims its history, returning "" on success or the
     * error text. The local mess hides the field, so errors reach the status only through the
     * caller.
     */
    String addResultToDB( int [] dcuid, int []elementid, String result, String resultString ){
        String mess = "";
	Connection conn = null;

        try{
	    // Ids are joined in set order: units 3 and 3 with elements 5 and 8 give "3,3" and "5,8".
	    // getLastResultsFromDB builds the same key.
	    String dcuidS = Integer.toString(dcuid[0]);
	    String elementidS =  Integer.toString(elementid[0]);
            for( int iset=1; iset<setSize; iset++ ){
	        dcuidS = dcuidS + "," + Integer.toString(dcuid[iset]);
	        elementidS = elementidS + "," + Integer.toString(elementid[iset]);
	    }

            conn = DriverManager.getConnection( dburl, dblog, dbpass );
            Statement stmt = conn.createStatement();
            stmt.executeUpdate( "USE " + UserCommandCenter.dcuConfigName );

            // test if table exists
            DatabaseMetaData dbm = conn.getMetaData();
            // The table is created on first use.
            ResultSet resultSet = dbm.getTables( UserCommandCenter.dcuConfigName, null, assResultTable, null);
            if( !resultSet.next() )
                stmt.executeUpdate(createDBTableString()); // create table

            String qry = "INSERT INTO " + assResultTable
                + "(procedureId, dcuId, elementId, result) VALUES(?,?,?,?)";
            PreparedStatement pstmt = conn.prepareStatement(qry);
            pstmt.setInt(1, procedureId);
            pstmt.setString(2, dcuidS);
            pstmt.setString(3, elementidS);
            pstmt.setString(4, result);
            pstmt.executeUpdate();
            pstmt.close();

            // manage size of the table
            qry = "SELECT COUNT(*) FROM " + assResultTable
                + " WHERE dcuId='" + dcuidS
                + "' AND elementId='" + elementidS
                + "' AND procedureId=" + procedureId;
            resultSet = stmt.executeQuery(qry);
            if (resultSet.next()) {
                int nrows = resultSet.getInt("COUNT(*)");
                // Rows beyond resultRecordSize are removed oldest first, so size 100 with 103 rows
                // deletes the 3 oldest.
                if( nrows > resultRecordSize ){
                    nrows -= resultRecordSize;
                    qry = "DELETE FROM " + assResultTable
                        + " WHERE dcuId='" + dcuidS
                        + "' AND elementId='" + elementidS
                        + "' AND procedureId=" + procedureId
                        + " ORDER BY registerTime LIMIT " + nrows;
                    stmt.executeUpdate(qry);
                }
            }
            conn.close();
        }catch( Exception e ){
	    mess = "ERROR: writing result to DB - " + e.getMessage();
        }
        try{
            if( conn != null)
                conn.close();
	}catch(Exception e){}
	return mess;
    }


    /**
     * Reads the text after "MESSAGE:" up to the first ';' into resString[0], then, for each i, the
     * text after "MATRIX_i:" up to the next ';'. Returns the matrix count, or -1 when any marker
     * or terminator is missing.
     */
    int parseDBResult( String res, String [] resString, String [] matrices ){

        int idx = res.indexOf("MESSAGE:");
	if( idx<0 )
	    return -1;
	String s = res.substring(idx+8,res.length());
	idx = s.indexOf(";");
	if( idx<0 )
	    return -1;
	resString[0] = s.substring(0,idx);
	for( int i=0; i< matrices.length; i++ ) {
            idx = res.indexOf("MATRIX_"+i+":");
	    if( idx<0 )
		return -1;
	    // The value starts after "MATRIX_", the digits and ':': 9 characters after the match for i
	    // from 0 to 9, and 10 for 10 to 99. The search string includes ':', so "MATRIX_1:" never
	    // matches "MATRIX_10:".
	    int offset = 1;
	    if( i>9 )
		offset = 2;
	    else if( i>99 )
		offset = 3;
	    s = res.substring(idx+8+offset);
	    idx = s.indexOf(";");
	    if( idx<0 )
		return -1;
	    matrices[i] = s.substring(0,idx);
	}
	return matrices.length;
    }


    /**
     * Loads up to nRequested stored results for the set, newest first, with their register times
     * in ms. Returns the count, 0 when the table had to be created, or -1 after an error, which
     * also counts as a data error. results and timestamps must hold nRequested entries.
     */
    int getLastResultsFromDB( int [] dcuid, int []elementid, String [] results, long [] timestamps, int nRequested ){
        int numRes = 0;
        Connection conn = null;

	String dcuidS = Integer.toString(dcuid[0]);
	String elementidS =  Integer.toString(elementid[0]);
        for( int iset=1; iset<setSize; iset++ ){
	    dcuidS = dcuidS + "," + Integer.toString(dcuid[iset]);
	    elementidS = elementidS + "," + Integer.toString(elementid[iset]);
	}

        try {
            conn = DriverManager.getConnection(dburl, dblog, dbpass);
            Statement stmt = conn.createStatement();
            stmt.executeUpdate("USE " + UserCommandCenter.dcuConfigName);

            // test if table exists
            DatabaseMetaData dbm = conn.getMetaData();
            ResultSet resultSet = dbm.getTables( UserCommandCenter.dcuConfigName, null, assResultTable, null);
            if( !resultSet.next() ){
                stmt.executeUpdate(createDBTableString()); // create table
                return 0;
            }
            String qry = "SELECT * FROM " + assResultTable
                + " WHERE dcuId='" + dcuidS
                + "' AND elementId='" + elementidS + "'"
		+ " AND procedureId=" + procedureId
                + " ORDER BY registerTime DESC LIMIT " + nRequested;
            resultSet = stmt.executeQuery(qry);
            if (resultSet.next()) {
           	resultSet.last();
            	numRes = resultSet.getRow();
             	resultSet.beforeFirst();
		if( numRes > 0 ){
		    int i=0;
                    while (resultSet.next()) {
                        results[i] = resultSet.getString("result");
                        timestamps[i] = resultSet.getTimestamp("registerTime").getTime();
                        i++;
		    }
		}
	    }
            conn.close();
        } catch (Exception e) {
            mess += "ERROR: reading results from DB - " + e.getMessage();
	    nSendDataErrors++;
	    numRes=-1;
        }
        try {
            if (conn != null)
                conn.close();
        } catch (Exception e) {
	}
        return numRes;
    }


    /**
     * Makes sure the unit's notification table exists, creating it when missing; returns true when
     * it exists or was created, and false on any error.
     */
    boolean checkBuildNotificationDB(int dcuid){
	boolean tableOK = false;

        Connection conn = null;
        try {
            conn = DriverManager.getConnection(dburl, dblog, dbpass);
            Statement stmt = conn.createStatement();
            stmt.executeUpdate( "USE " + UserCommandCenter.histRecDbPrefix() + dcuid );

            // test if table exists
            DatabaseMetaData dbm = conn.getMetaData();
            ResultSet resultSet = dbm.getTables(UserCommandCenter.histRecDbPrefix() + dcuid, null, UserCommandCenter.visualNotificationDBName(), null);

            if( !resultSet.next() ) {  // create new table

		// One row per open or closed notification: id is the element id, cvar0cfun1 the element
		// type, notif0alarm1 the kind code 0..4, and endTime is null while the notification is
		// active.
		String s3= "CREATE TABLE " + UserCommandCenter.visualNotificationDBName()
                    + "("
                    + "id INT,"
		    + "cvar0cfun1 INT,"
		    + "notif0alarm1 INT,"
                    + "procLabel VARCHAR(255),"
                    + "message VARCHAR(1024),"
                    + "ackUser INT DEFAULT NULL,"
                    + "ackTime BIGINT DEFAULT NULL,"
                    + "endTime BIGINT DEFAULT NULL,"
                    + "registerTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP, INDEX (id)"
                    + ") ENGINE = "
                    + "MYISAM";
		stmt.executeUpdate(s3);
		tableOK = true;
	    }
	    else
		tableOK = true;
        } catch (Exception e) {
            mess += " ERROR checking Visualization Notification DB table.";
	    nSendDataErrors++;
        }
        try {
            if (conn != null)
                conn.close();
        } catch (Exception e) {
        }
	return tableOK;
    }


    /**
     * Evaluates every condition of one kind for one element set and updates the notification rows
     * of each member of the set.
     */
    void evalCond( int []dcuid, int []elementId, String [] notifCond, 
	           String []notifMess, boolean[] notifMessSent, String [] resultMatrices, int notifType ){

	// No conditions of this kind were defined, so there is nothing to evaluate.
	if( notifCond == null ) return;
	if( notifCond.length == 0 ) return;

	String [] notifMessage = new String[notifCond.length];

        evaluateConditions( notifCond, notifMess, resultMatrices, notifMessage );

        for (int i = 0; i < notifCond.length; i++) {
            // null means the condition could not be evaluated.
            if( notifMessage[i] == null ){
                mess += " ERROR: Evaluation condition for Visualization Notification " + notifCond[i] + notifMess[i];
                nSendDataErrors++;
            }
            else{
    		// A false condition closes the notification for every member each time; the sent flag
    		// clears when a close succeeds.
    		if(notifMessage[i].isEmpty()){
		    for( int iset=0; iset<setSize; iset++ ){
		        boolean ok = deactivateNotification(dcuid[iset], elementId[iset], definedElementType, notifType);
			if(ok)
		       	    notifMessSent[i] = false;
		    }
		}
		else if(!notifMessSent[i]){
		    // A true condition opens the notification only while the flag is clear, so it is
		    // written once per activation; the flag is set when any member succeeds.
		    for( int iset=0; iset<setSize; iset++ ){
		        boolean ok = activateNotification(dcuid[iset], elementId[iset], definedElementType, notifType, notifMessage[i]);
			if(ok)
		       	    notifMessSent[i] = true;
		    }
		}
            }
        }
    }


    /**
     * Inserts an open notification row unless one is already open for the same element, type, kind
     * and procedure label. GMS kinds 2, 3 and 4 are also logged as NOTE, WARNING and ALARM.
     * Returns true also when a row was already open.
     */
    boolean activateNotification(int dcuid, int elementid, int elementType, int notifType, String notifmess){
	boolean succ = false;
        Connection conn = null;
        try {
            conn = DriverManager.getConnection(dburl, dblog, dbpass);
            Statement stmt = conn.createStatement();
            stmt.executeUpdate( "USE " + UserCommandCenter.histRecDbPrefix() + dcuid );

            String qry = "SELECT * FROM " + UserCommandCenter.visualNotificationDBName()
			+ " WHERE id="
                        + elementid
			+ " AND cvar0cfun1="
                        + elementType
			+ " AND notif0alarm1="
			+ notifType
			+ " AND procLabel=?"
			+ " AND endTime IS NULL LIMIT 1";

            PreparedStatement psel = conn.prepareStatement(qry);
            psel.setString(1, label);
            ResultSet resultSet = psel.executeQuery();
	    if( !resultSet.next() ){  // record not found

                qry = "INSERT INTO " + UserCommandCenter.visualNotificationDBName()
                           + "(id,cvar0cfun1,notif0alarm1,procLabel,message)"
                           + " VALUES("
                           + elementid + ","
                           + definedElementType + ","
                           + notifType + ","
                           + "?,?)";
                PreparedStatement pins = conn.prepareStatement(qry);
                pins.setString(1, label);
                pins.setString(2, notifmess);
                pins.executeUpdate();
                pins.close();

		int idx = 1000 + aspId;
		if( notifType == 2 ) // GMS notification
                    UserCommandCenter.updateLog(new String("" + idx + "_NOTE: " + label + "(ASS) " + notifmess));
		else if( notifType == 3 ) // GMS warning
                    UserCommandCenter.updateLog(new String("" + idx + "_WARNING: " + label + "(ASS) " + notifmess));
		else if( notifType == 4 ) // GMS alarm
                    UserCommandCenter.updateLog(new String("" + idx + "_ALARM: " + label + "(ASS) " + notifmess));
	    }
            psel.close();
	    succ=true;

        } catch (Exception e) {
	    e.printStackTrace();
            mess += " ERROR ending Visualization Notification in DB table.";
	    nSendDataErrors++;
        }
        try {
            if (conn != null)
                conn.close();
        } catch (Exception e) {
        }
	return succ;
    }


    /**
     * Closes notifications by setting endTime to the database's current time on the rows matching
     * element, type, kind and procedure label; returns true when the update ran.
     */
    boolean deactivateNotification(int dcuid, int elementid, int elementType, int notifType){
	boolean succ = false;
        Connection conn = null;
        try {
            conn = DriverManager.getConnection(dburl, dblog, dbpass);
            Statement stmt = conn.createStatement();
            stmt.executeUpdate( "USE " + UserCommandCenter.histRecDbPrefix() + dcuid );

            String qry = "UPDATE " + UserCommandCenter.visualNotificationDBName()
			    + " SET endTime=now()"
			    + " WHERE id="
                            + elementid
			    + " AND cvar0cfun1="
                            + definedElementType
			    + " AND notif0alarm1="
			    + notifType
			    + " AND procLabel=?";

            PreparedStatement pupd = conn.prepareStatement(qry);
            pupd.setString(1, label);
            pupd.executeUpdate();
            pupd.close();
	    succ=true;

        } catch (Exception e) {
            mess += " ERROR ending Visualization Notification in DB table.";
	    nSendDataErrors++;
        }
        try {
            if (conn != null)
                conn.close();
        } catch (Exception e) {
        }
	return succ;
    }


    /**
     * Operators are tested two-character first, so "T>=5" is not read as ">", and the operator
     * must follow at least one character. A condition with none of these operators leaves its
     * entry null. Returns the count of evaluated conditions.
     */
    int evaluateConditions( String [] conds, String [] messs, String [] resultMatrices,
                            String[] notifMessage ){ // result
	int nNotif=0;

	if( conds != null ) {
            if( conds.length > 0 ){

                for (int i = 0; i < conds.length; i++) {
	      	    if( conds[i].indexOf(">=")>0 ) {
                        notifMessage[i] = checkCondition(">=", conds[i], messs[i], resultMatrices);
		        nNotif++;
		    }
	      	    else if( conds[i].indexOf("<=")>0 ){
                        notifMessage[i] = checkCondition("<=", conds[i], messs[i], resultMatrices);
		        nNotif++;
		    }
	      	    else if( conds[i].indexOf("==")>0 ) {
                        notifMessage[i] = checkCondition("==", conds[i], messs[i], resultMatrices);
		        nNotif++;
		    }
	      	    else if( conds[i].indexOf(">")>0 ) {
                        notifMessage[i] = checkCondition(">", conds[i], messs[i], resultMatrices);
		        nNotif++;
		    }
	      	    else if( conds[i].indexOf("<")>0 ) {
                        notifMessage[i] = checkCondition("<", conds[i], messs[i], resultMatrices);
		        nNotif++;
		    }
                }
	    }
	}
	return nNotif;
    }


    /**
     * Formats a value by its result format for insertion into a message. REAL becomes a plain
     * number ("[ 3 ]" gives "3.0"), and POLYNOMIAL and TRANSFER_FUNCTION with an unknown written
     * after the format name become expressions. SIGNAL is cut to 50 characters plus "...", and
     * other formats are inserted unchanged.
     */
    String replaceValue( String txt, String strToReplace, String value, String valueFormat ){

        String res = txt;
        if( valueFormat.indexOf("REAL") >= 0 ){
            try{
		String s = value.replace(" ","");
		s = s.replace("[","");
		s = s.replace("]","");
                double d = Double.parseDouble(s);
                res = res.replace( strToReplace, String.valueOf(d) );
            }catch( Exception e ){
                res = res.replace( strToReplace, value );
            }
        }
        else if( valueFormat.indexOf("VECTOR") >= 0 ){
	    res = res.replace(strToReplace, value);
        }
        else if( valueFormat.indexOf("MATRIX") >= 0 ){
	    res = res.replace( strToReplace, value );
        }
        else if( valueFormat.indexOf("POLYNOMIAL") >= 0 ){
            // Format "POLYNOMIAL s" with value "[1 2 3]" gives "1 + 2s + 3s^2".
            String x = getUnknown(valueFormat,"POLYNOMIAL");
            if( x.isEmpty() )
		res = res.replace( strToReplace, value );
            else{
                String [] coeff = new String[512];
                int n = getVectorValues( value, coeff);
                if( n<=0 ){
                    res = res.replace(strToReplace, value);
		}
		else{
                    String poly = buildPolynomial( coeff, x, n );
		    res = res.replace( strToReplace, poly );
	        }
	    }
        }
        else if( valueFormat.indexOf("TRANSFER_FUNCTION") >= 0 ){
            String x = getUnknown(valueFormat, "TRANSFER_FUNCTION");
            if( x.isEmpty() )
                res = res.replace( strToReplace, value );
            else{
		String tfs = value.replace("\t"," ");
                tfs = tfs.replace("    "," ");
                tfs = tfs.replace("   "," ");
                tfs = tfs.replace("  "," ");
                tfs = tfs.replace("] , [","],[");
                tfs = tfs.replace("] [","],[");
                tfs = tfs.replace("[ [","[[");
                tfs = tfs.replace("] ]","]]");
                tfs = tfs.replace("][","],[");
		// The value must look like "[[num],[den]]": "[[1 2],[3 4 5]]" with unknown "z^-1" gives "(
		// 1 + 2z^-1 ) / ( 3 + 4z^-1 + 5z^-2 )". Any other shape is inserted unchanged.
		int idxMid = tfs.indexOf("],[");
		int idxS = tfs.indexOf("[[");
		int idxE = tfs.indexOf("]]");
                if( idxMid<0 || idxS<0 || idxE<0 || idxMid<idxS || idxS>idxE || idxMid>idxE )
		    res = res.replace( strToReplace, value );
		else{
                    String tf = "( ";
                    String num = tfs.substring(idxS+1,idxMid+1);
                    String den = tfs.substring(idxMid+2,idxE+1);
                    String [] coeff = new String[512];
                    int n = getVectorValues( num, coeff);
                    if( n<=0 ){
                        res = res.replace(strToReplace, value);
		    }
		    else{
			tf += buildPolynomial( coeff, x, n ) + " )";
			n = getVectorValues( den, coeff);
                        if( n<=0 ){
                            res = res.replace(strToReplace, value);
		        }
		        else{
			    tf += " / ( " + buildPolynomial( coeff, x, n ) + " )";
		    	    res = res.replace( strToReplace, tf );
			}
		    }
		}
	    }
        }
	else if( valueFormat.indexOf("SIGNAL") >= 0 ){
		String reducedVal = value;
		if( value.length()>50 )
    		    reducedVal = value.substring(0,50)+"...";
		res = res.replace( strToReplace, reducedVal );
	}
        else{ // STRING or unknown
            res = res.replace( strToReplace, value );
        }
        return res;
    }


    /**
     * Builds coeff[0] + coeff[1]x + coeff[2]x^2 and so on, omitting the exponent 1; an unknown
     * ending in "^-1" uses negative powers instead, such as x^-1 and x^-2. Zero coefficients after
     * the first are skipped, and a coefficient with its own sign gets only a space, as in "1 -2s".
     */
    String buildPolynomial(String [] coeff, String x, int n){

	String X = x;
	String minus = "";
	if( x.indexOf("^-1")>0 ){
            X = x.substring(0,x.indexOf("^-1"));
            minus = "-";
	}
	String poly = coeff[0];
	for (int i = 1; i < n; i++) {
	    // don't add 0 coeffitients
	    boolean nonzero = true;
	    try{
		double d = Double.valueOf( coeff[i] );
		if( d == 0. )
		    nonzero = false;
	    }
	    catch( Exception e ){
	    }
	    if( nonzero ){
		if( coeff[i].indexOf("-")<0 && coeff[i].indexOf("+")<0 )
		    poly += " + ";
		else
		    poly += " ";
		poly += coeff[i] + X;
		if( minus.isEmpty() ){
		    if( i > 1 )
			poly += "^" + i;
		}
		else{
		    poly += "^" + "-" + i;
		}
	    }
	}
	return poly;
    }


    /**
     * Strips brackets, turns blanks into separators and splits, so "[1  2 , 3]" gives 1, 2 and 3.
     * Returns the count; d must hold all values.
     */
    int getVectorValues( String vec, String [] d ){
        int n = 0;
        String v = vec.replace("[","");
        v = v.replace("]","");
	v = v.replace("\t"," ");
        v = v.replace("    "," ");
        v = v.replace("   "," ");
        v = v.replace("  "," ");
        v = v.replace(" , ",",");
	v = removeSpaces(v);
	v = v.replace(" ",",");
	while( !v.isEmpty() ){
	    int idx = v.indexOf(",");
	    if( idx<0 ){
		d[n] = v;
		n++;
		break;
	    }
	    d[n] = v.substring(0,idx);
	    n++;
	    v = v.substring(idx+1,v.length());
  	}
        return n;
    }


    /**
     * Returns the trimmed text after the name and one separator character, so "POLYNOMIAL s" gives
     * "s"; returns "" when the name is absent.
     */
    String getUnknown( String s, String name ){

	int idx = s.indexOf(name);
	if( idx<0 )
	    return "";
        String res = s.substring( idx+name.length()+1, s.length() );
	if( res.isEmpty() )
            return "";
	res = removeSpaces(res);
	return res;
    }


    // returns "" if condition is not obtained
    // message if condition is satisfied
    // null for bad condition
    String checkCondition(String type, String cond, String messg, String [] matrix ){

	// Result names in the message are replaced with their formatted values, and each side of the
	// condition takes the value of the first REAL result name it contains. With T at "[35]",
	// "T>30" compares 35 > 30 and returns the message with T shown as 35.0.
	String res = messg;
	int idx = cond.indexOf(type);
	String c1 = cond.substring(0,idx);
	String c2 = cond.substring(idx+type.length(),cond.length());
	double c1d=0, c2d=0;
	boolean c1OK = false, c2OK=false;
	for( int i=0; i<resultNames.length; i++ ){
            if( res.indexOf(resultNames[i])>=0 )
                res = replaceValue( res, resultNames[i], matrix[i], resultFormats[i] );
	    if( resultFormats[i].indexOf("REAL")>=0 ) {
                if (!c1OK && c1.indexOf(resultNames[i]) >= 0) {
                    try {
                        String s = matrix[i].replace(" ", "");
                        s = s.replace("[","");
                        s = s.replace("]","");
                        c1d = Double.parseDouble( s );
                        c1OK = true;
                    } catch (Exception e) {
		    }
		}
		if (!c2OK && c2.indexOf(resultNames[i]) >= 0) {
                    try {
                        String s = matrix[i].replace(" ", "");
                        s = s.replace("[","");
                        s = s.replace("]","");
                        c2d = Double.parseDouble( s );
                        c2OK = true;
		    } catch (Exception e) {
		    }
		}
	    }
        }

        // sides not matching a result may be plain numbers
        if( !c1OK ){
            try {
                String s = c1.replace(" ", "");
                s = s.replace("[","");
                s = s.replace("]","");
                c1d = Double.parseDouble( s );
                c1OK = true;
            } catch (Exception e) {
            }
        }
        if( !c2OK ){
            try {
                String s = c2.replace(" ", "");
                s = s.replace("[","");
                s = s.replace("]","");
                c2d = Double.parseDouble( s );
                c2OK = true;
            } catch (Exception e) {
            }
        }

	// Both sides must yield numbers; otherwise the method returns null, which evalCond reports as
	// an error.
	boolean evaluationPossible = false;
	boolean conditionSatisfied = false;

        if( c1OK && c2OK ){
            evaluationPossible = true;

	    if( type.indexOf(">=") >= 0 ) {
	        if(c1d >= c2d)
		    conditionSatisfied = true;
	    }
	    else if( type.indexOf("<=") >= 0 ) {
	        if(c1d <= c2d)
		    conditionSatisfied = true;
	    }
	    else if( type.indexOf("==") >= 0 ) {
	        if(c1d == c2d)
		    conditionSatisfied = true;
	    }
	    else if( type.indexOf(">") >= 0 ) {
	        if(c1d > c2d)
		    conditionSatisfied = true;
	    }
	    else if( type.indexOf("<") >= 0 ) {
	        if(c1d < c2d)
		    conditionSatisfied = true;
	    }
        }

	if( evaluationPossible ){
	    if( conditionSatisfied )
		return res;
	    else
		return "";
	}
	return null;
    }


} // public class AdvancedSupervisionProcedure
