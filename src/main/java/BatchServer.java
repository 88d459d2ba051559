import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Most fields are package-visible, and other BatchServer instances listed in
 * UserCommandCenter.actualBatchServers read this one's ID, batchId and batchFinished arrays and
 * call its resetBatch from their own loops; no method in this class synchronizes.
 */
public class BatchServer implements Runnable
{
    /**
     * Identifies this server as bsId in every batch server table, and is matched against
     * executorBatchServerId and phaseStartConditionBatchServerId in other servers' phases.
     */
    int ID;
    /**
     * Read from bsLabel and bsImage; addBatchServerToDB writes both back through String.valueOf,
     * so a null value is stored as the text null.
     */
    String label;
    String labelImage;
    // Batch server internal parameters
    private int Nmaxparam; // Maximum number of parameters for any task
    /**
     * Length of every per-slot array created in run; run refuses to start when more batches have a
     * positive numberOfCycles than this count.
     */
    private int Nparallel; // Maximum number of parallel threads
    /**
     * Read from bsDisableValue; it is the task command and parameter value written for idle,
     * delayed, interlocked and disabled slots.
     */
    double disableTaskValue;
    
    // Inputs:
    int batchServerEnabled; // Disable whole server
    int batchServerNextCycleEnabled; // Disable only start of next cycle
    /**
     * Both arrays are indexed by the task's flat position, counting tasks group by group in the
     * order they were read (tgId, then taskId); task k reads resources ready from flat input 2+2k
     * and done from 3+2k.
     */
    int taskResourcesReady[]; // State of task resources ready inputs
    int taskDone[]; // State of task done inputs
    
    // Inputs:
    // 1. Batch Server enabled signal.
    // 2. Batch next cycle enabled signal.
    // ... For each task
    //        * resources ready
    //        * task done signal.
    int threadBatchIndex[];
    /**
     * Phase code per slot: the phase ID while running, -ID while a start delay is pending,
     * -ID-1000 while interlocked, 1000+ID after a timeout with the task not done, and 0 when idle;
     * for phase 7 these are 7, -7, -1007, 1007 and 0.
     */
    int actualPhase[];
    /**
     * Index into phaseId[batch] of the slot's phase, or -1 for a free slot; threadBatchIndex holds
     * the slot's batch index, and a negative batch index is what marks a slot free for addThread.
     */
    int actualPhaseIndex[];
    /**
     * Task command value per slot: taskValue of the executing task, or disableTaskValue whenever
     * the phase is not actively running.
     */
    double actualTask[];
    /**
     * Parameter row per slot, Nmaxparam long: the phase's own parameters first, then the task's
     * disable parameter value.
     */
    double actualParameter[][];
    /**
     * Copies of the actual* arrays taken once per pass and written to every destination; when the
     * server switch is off they hold the stopped phase code and disableTaskValue instead.
     */
    int outputPhase[];
    double outputTask[];
    double outputParameter[][];
    // Inputs ID and size. Destinations ID and size.
    int cfunInputId[]; 
    /**
     * IO width of each input function, set from ioSize in inputsOk; a function missing from the
     * table keeps width 0.
     */
    int cfunInputSize[];
    /**
     * Newest lastUpdate time in ms seen for each input function; it only ever increases.
     */
    long cfunInputLastUpdateTime[];
    /**
     * Smallest of the per-function update times, lowered after each function is read and never
     * raised.
     */
    long cfunInputLastUpdateTimeOldest;
    /**
     * Output control function IDs per destination; every destination receives the full set of slot
     * values, spread across its functions in order.
     */
    int cfunOutputId[][];
    /**
     * IO width of each output function of each destination, set by outputsOk.
     */
    int cfunOutputSize[][];
    /**
     * Counts only the destinations that passed outputsOk; the write loop visits destination
     * indexes 0 to Ndestinations-1.
     */
    int Ndestinations; // Number of output destinations.
    /**
     * Target loop period in ms: starts at 1000, and inputsOk and outputsOk lower it to the
     * smallest samplingms of any function row they read; nothing raises it again.
     */
    long ioMinSampling;
    // Constants
    final static int ACTUAL_PHASE_BATCH_STOPPED = 0;
    // Batch configuration data:
    int taskGroupId[]; // task groups Id
    String taskGroupLabel[]; // task groups labels
    String taskGroupLabelImage[]; // task groups images
    /**
     * Total task count across all groups, accumulated by setNtask; it sizes the task input arrays
     * and feeds nRequiredInputs.
     */
    int Ntasktotal;
    int taskId[][]; // task ID
    String taskLabel[][]; // task labels
    String taskLabelImage[][]; // task images
    String taskConfigWeb[][]; // task configuration Web pages
    double taskValue[][]; // task command value
    double taskDisableParamValue[][]; // default parameter value when task disabled
    
    int paramId[][][]; // parameter IDs
    String paramLabel[][][]; // parameter labels
    String paramLabelImage[][][]; // parameter images
    String paramConfigWeb[][][]; // parameter configuration Web pages
    int paramFormat[][][]; // parameter format
    // Next items only for selector parameters:
    int selectorValueId[][][][]; // selector value IDs
    String selectorValueLabel[][][][]; // selector value labels
    String selectorValueLabelImage[][][][]; // selector value images
    double selectorValueValue[][][][]; // selector value command values
    
    int batchId[]; // batch IDs
    int initialPhaseId[][]; // initial phase IDs
    long numberOfCycles[]; // number of cycles requested
    String batchLabel[]; // batch labels
    String batchLabelImage[]; // batch images
    String batchDisplayProperties[]; // batch display properties
    
    boolean batchFinished[]; // Flag stating batch is finished
    boolean batchRunning[]; // Flag stating batch is running
    boolean endOfCycleReached[]; // Flag of reached last phase in a cycle
    boolean initStartDone[][]; // Flag of initial phase start
    long batchPhaseExecutingTimestamp[][]; // Time stamp phase start or actual phase or INF if delayed
    /**
     * checkSum is the sum taken when the configuration was loaded, newCheckSum the one last
     * recomputed by checkBatchesFromDB; run restarts when the two differ.
     */
    long checkSum, newCheckSum;

    int phaseId[][]; // phase IDs
    int executorTaskGroupId[][]; // ID of task group which executes batch phase, or -1 for sub-batch
    int executorTaskId[][]; // ID of task which executes batch phase, -1 for sub-batch
    int executorBatchServerId[][]; // ID of batch server which executes sub-batch, or -1
    int executorBatchId[][]; // ID of sub-batch which executes batch phase (after start from other batch phase)
    double interlocksTaskId[][][][]; // Task which must be done to start this task (list of AND interlocks, list of OR interlocks),
    // define ID as task group ID + task ID/100.
    long startDelayMsec[][]; // Time in msec which must elapse after starting batch phase until task is launched (0=undelayed)
    long maxExecutionTimeMsec[][]; // Maximum time which a phase may run before to be cancelled and failed.
    /**
     * True when both the executor task group ID and the task ID of the phase row are non-negative;
     * otherwise the phase runs a sub-batch.
     */
    boolean executorIsTask[][];
    double phaseParametersValues[][][]; // double parameters of phases
    int phaseStartConditionPhaseId[][][]; // Phase IDs which must be finished before next phase 
    // is executed
    int phaseStartConditionBatchServerId[][][]; // Batch servers which must be finished before next phase is executed. (several cycles)
    int phaseStartConditionBatchId[][][]; // Batches which must be finished before next phase is executed. (several cycles)
    String phaseLabel[][]; // Phase labels
    String phaseLabelImage[][]; // Phase images, empty when phase not executed directly
    boolean phaseFinished[][]; // Flag of finished phase
    boolean phaseBatchEnd[][]; // Flag of terminating end of batch for the phase
    String mess; // Message about batch or batch server status
    // Batch Server status flags
    boolean stopFlag;
    /**
     * True only from construction to the end of the first main-loop pass; on that pass the slots
     * skip the timeout, interlock and finish checks. Nothing sets it back to true, so later
     * restarts do not skip them again.
     */
    boolean init;

    static final long READ_BATCH_WAITING = 4000; // 4 sec wait when batch server read from DB configuration
    long lastKill = -1;
    boolean longKillLogged = false;

    /**
     * Sets defaults only; the configuration arrays stay unset until run calls
     * readBatchServerFromDB, and a null batchId makes run report that no batch is defined.
     */
    public BatchServer(int id)
    {
        ID = id;
        Nmaxparam = 0;
        mess = "Initialized";
        Ntasktotal=0;
        stopFlag = false;
        batchId=null;
        ioMinSampling = 1000; // Minimum sampling of inputs / outputs (in msec)
        init = true;
        Ndestinations=0;
        checkSum=0;
        newCheckSum=0;
    }
    
    /**
     * The outer loop opens a connection, loads and validates the configuration, then runs the main
     * loop until stopFlag is set, the configuration changes or an exception occurs; every exit
     * closes the connection and the outer loop starts over. Each main-loop pass reads inputs,
     * starts initial phases, advances every slot, checks the configuration sum, writes outputs and
     * sleeps so that a pass takes ioMinSampling.
     */
    public void run()
    {
        // Prefix for status text; the validation messages below are appended to it, and mess is
        // rebuilt from it on each main-loop pass.
        String bsmess = "B.S." + ID + ":";
        String qry;
        Statement stmt;
        ResultSet resultSet;
        long tstamp;
        long lastConfigCheck=0;
        int iphase=0;
        int nlaunches, iphase2, ioindex, inx, totalInIndex;
        double actval;
        Timestamp lastupdate;
        boolean restartNeeded;
        boolean allInitPhasesPossible;
        boolean threadKilled;
        // Parameters:
        boolean resetBatchNow;
        // Delay variable:
        long delay;
        Connection conn = null;
        long Ncycles;
        long connectionTimeStamp;

        try
        {
            Thread.sleep(6000); // Initial startup wait
        }
        catch(Exception e)
        {
            // Do nothing!
        }

        // stopFlag is read only at the top of this loop and of the main loop, so a stop request
        // takes effect at the end of the current pass or wait.
        while(stopFlag == false)
        {
            try
            {
                UserCommandCenter.updateLog("104_NOTE: Batch Server started.");
                bsmess = "B.S." + ID + ":";
                // Open connection to DB!
                mess = bsmess + "Openning connection with DB.";
                // A fresh connection is opened on every outer-loop pass, so a restart after a
                // configuration change or an error always rereads the configuration over a new
                // connection.
                conn = DriverManager.getConnection(UserCommandCenter.url, 
                    UserCommandCenter.adminUsername, 
                    UserCommandCenter.adminPassw);
                mess = bsmess + "Reading configurations";
                connectionTimeStamp = System.currentTimeMillis();
                // Read it from the configuration DB tables
                readBatchServerFromDB(ID, conn);
                // lastConfigCheck starts the two-second interval after which checkBatchesFromDB
                // compares the configuration again.
                lastConfigCheck=System.currentTimeMillis();
                // readBatchServerFromDB left the sum of the configuration it just loaded in
                // newCheckSum; taking it as the baseline means only later changes trigger a
                // restart.
                checkSum = newCheckSum;
                
                boolean batchServerOk=false;
                // Default reason, kept when the configuration produced no batch.
                mess = "No batch is defined";
                // The checks run in order and stop at the first failure, so inputsOk has already
                // set cfunInputSize and may have lowered ioMinSampling before outputsOk runs; mess
                // keeps the text of the last check that ran.
                if(batchId != null && batchId.length > 0 && inputsOk(conn) && outputsOk(conn)) batchServerOk=true;
                bsmess += " " + mess;
                mess = "";
                
                if(batchServerOk)
                {
                    // Check (in error message) all referred executors:
                    boolean allExecutorsOk=true;
                    // Every phase's executor must exist: a task must be found among the loaded
                    // task groups, and a sub-batch must be a batch of a server in
                    // UserCommandCenter.actualBatchServers; each missing one is listed in mess and
                    // blocks the start.
                    for(int ibatch = 0;ibatch < batchId.length;ibatch++)
                    {
                        for(iphase = 0;iphase < phaseId[ibatch].length;iphase++)
                        {
                            boolean executorFound=false;
                            // A non-negative executor task group requires both the group and a
                            // non-negative executor task inside it; a group with a negative task
                            // ID is reported as missing.
                            if(executorTaskGroupId[ibatch][iphase] >= 0)
                            {
                                int  itgact=0;
                                for(int itg = 0;itg < taskGroupId.length;itg++)
                                {
                                    if(taskGroupId[itg] == executorTaskGroupId[ibatch][iphase])
                                    {
                                        itgact = itg;
                                        executorFound = true;
                                        break;
                                    }
                                }
                                if(executorFound == false)
                                {
                                    allExecutorsOk=false;
                                    mess += " Missing task group " + executorTaskGroupId[ibatch][iphase];
                                }
                                else
                                {
                                    executorFound = false;
                                    if(executorTaskId[ibatch][iphase] >= 0)
                                    {
                                        for(int itask = 0;itask < taskId[itgact].length;itask++)
                                        {
                                            if(taskId[itgact][itask] == executorTaskId[ibatch][iphase])
                                            { 
                                                executorFound = true;
                                                break;
                                            }
                                        }
                                    }
                                    if(executorFound == false)
                                    {
                                        allExecutorsOk=false;
                                        mess += " Missing task group " + executorTaskGroupId[ibatch][iphase] + " task " + executorTaskId[ibatch][iphase];
                                    }
                                }
                            }
                            // Only a positive executor server ID is looked up here, so sub-batch
                            // executors with server ID 0 or below pass without a check.
                            if(executorBatchServerId[ibatch][iphase] > 0)
                            {
                                executorFound = false;
                                int  ibsact=0;
                                // There is no break, so when several servers share the ID the last
                                // one found is used.
                                for(int ibs = 0;ibs < UserCommandCenter.actualBatchServers.length;ibs++)
                                {
                                    if(UserCommandCenter.actualBatchServers[ibs].ID == executorBatchServerId[ibatch][iphase])
                                    {
                                        ibsact = ibs;
                                        executorFound = true;
                                    }
                                }
                                if(executorFound == false)
                                {
                                    allExecutorsOk=false;
                                    mess += " Missing batch server " + executorBatchServerId[ibatch][iphase];
                                }
                                else
                                {
                                    executorFound = false;
                                    if(executorBatchId[ibatch][iphase] >= 0)
                                    {
                                        int[] indxArr = UserCommandCenter.actualBatchServers[ibsact].batchId;
                                        for(int ibatch2 = 0;ibatch2 < indxArr.length;ibatch2++)
                                        {
                                            if(indxArr[ibatch2] == executorBatchId[ibatch][iphase])
                                            {
                                                executorFound = true;
                                            }
                                        }
                                    }
                                    if(executorFound == false)
                                    {
                                        allExecutorsOk=false;
                                        mess += " Missing batch server " + executorBatchServerId[ibatch][iphase] + " batch " + executorBatchId[ibatch][iphase];
                                    }
                                }
                            }
                        }
                    }
                    if(allExecutorsOk == false) batchServerOk=false;
                }
                bsmess += " " + mess;
                mess = "";
                if(batchServerOk)
                {
                    // Counts batches with a positive numberOfCycles; each of them needs its own
                    // slot when the run starts, so the count must be at least 1 and at most
                    // Nparallel. Batches with a negative count are started later by the restart
                    // loop.
                    int nbstart=0;
                    for(int i = 0;i < batchId.length;i++)
                    {
                        if(numberOfCycles[i] > 0) nbstart++;
                    }
                    if(nbstart <= 0)
                    {
                        mess += "No active batch set to start at initialization.";
                        batchServerOk=false;
                    }
                    else if(nbstart > Nparallel)
                    {
                        mess += "Error - number of parallel threads (" + Nparallel + 
                            ") is less than number of batches to start at initialization (" + 
                            nbstart + ")";
                        batchServerOk=false;
                    }
                    else batchServerOk = true;
                }
                bsmess += mess;
                // mess now holds the full status text, which becomes the idle reason when
                // validation failed.
                mess = bsmess;
                
                if(batchServerOk)
                {
                    mess = bsmess;
                    // Runtime state is rebuilt on every start, so phase, cycle and slot state
                    // never survive a restart.
                    int Nbatch = batchId.length;
                    tstamp=0;
                    iphase=0;
                    nlaunches=0;
                    stmt = conn.createStatement();
                    resultSet = null;
                    qry="";
                    inx=0;
                    phaseFinished = new boolean[Nbatch][];
                    phaseBatchEnd = new boolean[Nbatch][];
                    batchFinished = new boolean[Nbatch];
                    batchRunning = new boolean[Nbatch];
                    endOfCycleReached = new boolean[Nbatch];
                    initStartDone = new boolean[Nbatch][];
                    // Per batch: true once every initial phase has been placed in a slot; cleared
                    // again when one could not be, so a later pass retries.
                    boolean[] initStartAllDone = new boolean[Nbatch];
                    batchPhaseExecutingTimestamp = new long[Nbatch][];
                    // Number of cycles each batch has completed since this start.
                    long[] batchCycle = new long[Nbatch];
                    for(int i = 0;i < Nbatch;i++)
                    {
                        initStartDone[i] = new boolean[initialPhaseId[i].length];
                        for(int iini2=0;iini2 < initialPhaseId[i].length;iini2++)
                            initStartDone[i][iini2]=false;
                        initStartAllDone[i]=false;
                        batchRunning[i]=false;
                        endOfCycleReached[i]=false;
                        batchFinished[i]=false;
                        batchCycle[i] = 0;
                        
                        int Nphase = phaseId[i].length;
                        batchPhaseExecutingTimestamp[i] = new long[Nphase];
                        phaseFinished[i] = new boolean[Nphase];
                        phaseBatchEnd[i] = new boolean[Nphase];
                        // phaseBatchEnd is fixed here from the start conditions through
                        // isEndOfBatch and is not recomputed while running.
                        for(iphase=0;iphase < Nphase;iphase++)
                        {
                            batchPhaseExecutingTimestamp[i][iphase] = 0L;
                            phaseFinished[i][iphase]=false;
                            // Set batch end flag for the phase.
                            phaseBatchEnd[i][iphase] = isEndOfBatch(i, iphase);
                        }
                    }
                
                    // Both switches start off until the first input read sets them, so nothing
                    // starts and the outputs show stopped values unless those inputs are read.
                    batchServerEnabled=0;
                    batchServerNextCycleEnabled=0;
                    // Sized by the configured task total; index k is the k-th task counting groups
                    // in tgId order and tasks in taskId order.
                    taskResourcesReady = new int[Ntasktotal];    
                    taskDone = new int[Ntasktotal];    
                    cfunInputLastUpdateTime = new long[Ntasktotal];
                    for(int i = 0;i < Ntasktotal;i++)
                    {
                        taskResourcesReady[i]=0;
                        taskDone[i]=0;
                        cfunInputLastUpdateTime[i]=0;
                    }
                    // Starts at the largest long so that the first function read sets it.
                    cfunInputLastUpdateTimeOldest=Long.MAX_VALUE;

                    // Slot arrays: each slot carries one batch phase to the outputs.
                    threadBatchIndex = new int[Nparallel];
                    actualPhase = new int[Nparallel];
                    actualPhaseIndex = new int[Nparallel];
                    actualTask = new double[Nparallel];
                    actualParameter = new double[Nparallel][Nmaxparam];
                    outputPhase = new int[Nparallel];
                    outputTask = new double[Nparallel];
                    outputParameter = new double[Nparallel][Nmaxparam];
                    for(int i = 0;i < Nparallel;i++)
                    {
                        // Clearing every slot needs all the arrays above, because updateThread
                        // with a negative phase writes each of them and marks the slot free.
                        updateThread(i, -1, -1);
                    }
                    
                    //
                    // Repeat until we find illegal condition!
                    //
                    restartNeeded=false;

                    // One pass per sampling period; leaving this loop by break leads to a new
                    // connection and a full reload in the outer loop.
                    while(stopFlag == false) // Main loop
                    {
                        // Close and reopen connection to MySQL from time to time!
                        if(System.currentTimeMillis() - connectionTimeStamp > UserCommandCenter.maxDBconnectionTime)
                        {
                            // The connection is recycled after
                            // UserCommandCenter.maxDBconnectionTime ms, and the new connection
                            // selects the configuration database with USE before any further
                            // query.
                            conn.close();
                            stmt.close();
                            conn = DriverManager.getConnection(UserCommandCenter.url, 
                                    UserCommandCenter.adminUsername, 
                                    UserCommandCenter.adminPassw);
                            stmt = conn.createStatement();
                            // Make sure we use correct configuration database!
                            stmt.executeUpdate("USE " + UserCommandCenter.dcuConfigName);
                            connectionTimeStamp = System.currentTimeMillis();
                        }
                        
                        mess = bsmess;
                        // Start time of this pass, used at the end to size the sleep.
                        tstamp = System.currentTimeMillis();
                        // Print out which batch(es) and which phase(s) are running
                        mess += "Running ";
                        // Status text lists each batch with its phase count.
                        for(int i = 0;i < batchId.length;i++)
                        {
                            mess += "batch " + batchId[i] + "(" + String.valueOf(phaseId[i].length) + 
                                "phases), ";
                        }
                        
                        // Read from all inputs
                        boolean[] allInRead = new boolean[2*Ntasktotal+2];
                        for(int i = 0;i < Ntasktotal + 2;i++) allInRead[i]=false;
                        // Reads every row of each input function from the value table and maps
                        // each (function, iocFunIOIndex) pair to one flat index across all
                        // functions.
                        for(int i = 0;i < cfunInputId.length;i++)
                        {
                            qry = "SELECT * FROM " + UserCommandCenter.dcuConfigName_viovalue +
                                " WHERE iocFunId=" + cfunInputId[i];
                            try
                            {
                                resultSet = stmt.executeQuery(qry);
                                totalInIndex=0;
                                while(resultSet.next())
                                {
                                    if(totalInIndex >= 2*Ntasktotal+1) break;
                                    resultSet.getInt("iocFunId");
                                    ioindex = resultSet.getInt("iocFunIOIndex");
                                    actval = resultSet.getDouble("actualValue");
                                    lastupdate = resultSet.getTimestamp("lastUpdate");
                                    if(cfunInputLastUpdateTime[i] < lastupdate.getTime())
                                        cfunInputLastUpdateTime[i] = lastupdate.getTime();
                                    // Decode index into the single list of input parameters
                                    totalInIndex=0;
                                    // Flat index = widths of all earlier functions + ioindex. With
                                    // widths [2, 6], index 0 of the first function is 0 (server
                                    // switch), index 1 is 1 (next-cycle switch), and index 3 of
                                    // the second function is 2+3 = 5.
                                    for(int ii = 0;ii < i;ii++)
                                        totalInIndex += cfunInputSize[ii];
                                    totalInIndex += ioindex;
                                    if(totalInIndex == 0)
                                        batchServerEnabled = (int)actval;
                                    else if(totalInIndex == 1)
                                        batchServerNextCycleEnabled=(int)actval;
                                    else
                                    {
                                        // Task inputs
                                        inx=totalInIndex-2;
                                        // Task inputs come in pairs after the two switches: flat 5
                                        // gives inx 3, task 1, odd so done; flat 4 gives inx 2,
                                        // task 1, even so resources ready.
                                        int taskinx = inx/2;
                                        if((inx & 1) > 0) // odd: task_done
                                            taskDone[taskinx] = (int)actval;
                                        else // even: task_resources_ready
                                            taskResourcesReady[taskinx] = (int)actval;
                                    }
                                    // Marks this flat index as read for the unread-input count
                                    // below.
                                    allInRead[totalInIndex]=true;
                                }
                                // The oldest update time is lowered once per function, after all
                                // its rows are read.
                                if(cfunInputLastUpdateTimeOldest > cfunInputLastUpdateTime[i])
                                    cfunInputLastUpdateTimeOldest=cfunInputLastUpdateTime[i];
                            }
                            catch(Exception e)
                            {
                                // Do nothing
                            }
                        }
                        // A query that throws is ignored, leaving its flags false and the values
                        // from earlier passes in effect; such inputs are counted into mess.
                        int noread=0;
                        for(int i = 0;i < Ntasktotal + 2;i++) if(allInRead[i] == false) noread++;
                        if(noread > 0) 
                            mess += "Unable to read " + noread + " inputs!";                

                        // Check how old are inputs...
                        delay = System.currentTimeMillis() - cfunInputLastUpdateTimeOldest;
                        
                        // Initial start is gated by the next-cycle switch; once all initial phases
                        // of a batch are placed, this block does nothing more for it.
                        if(batchServerNextCycleEnabled >= 1)
                        {
                            // Set up next phase which must be executed:
                            for(int ibatch = 0;ibatch < Nbatch;ibatch++)
                            {
                                // Only batches with a positive numberOfCycles are started here;
                                // negative ones wait for the restart loop further down.
                                if(numberOfCycles[ibatch] > 0 && initStartAllDone[ibatch]==false)
                                {
                                    int Nphase = phaseId[ibatch].length;
                                    // Assumed done, and cleared below when any initial phase fails
                                    // to start.
                                    initStartAllDone[ibatch]=true;
                                    // Attempt to start only initial phases:
                                    for(int ii = 0;ii < Nphase;ii++)
                                    {
                                        // Matches phase index ii against each listed initial phase
                                        // ID; a phase listed twice in initialPhaseId is tried for
                                        // each entry.
                                        for(int iini = 0;iini < initialPhaseId[ibatch].length;iini++)
                                        {
                                            // Attempt start of this phase
                                            if(phaseId[ibatch][ii] == initialPhaseId[ibatch][iini] &&
                                                    initStartDone[ibatch][iini]==false)
                                            {
                                                // Picks the lowest free slot, where threadBatchIndex
                                                // is negative.
                                                int ithread=0;
                                                for(int ith = 0;ith < Nparallel;ith++)
                                                {
                                                    int ib = threadBatchIndex[ith];
                                                    if(ib < 0)
                                                    {
                                                        ithread=ith;
                                                        break;
                                                    }
                                                }
                                                // Update i_th thread with batch number and phase number
                                                // (ignoring possible new task start already in execution)
                                                initStartDone[ibatch][iini] = updateThread(ithread, ibatch, ii);
                                                // updateThread returns false when the task's
                                                // resources are not ready or the phase has no task
                                                // executor, so such an initial phase is tried again
                                                // on later passes.
                                                if(initStartDone[ibatch][iini])
                                                {
                                                    ithread++;
                                                }
                                                else initStartAllDone[ibatch]=false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else mess += " Batch Next Cycle Disabled.";

                        // Slots are advanced only while the server switch is on; otherwise only
                        // the configuration is watched.
                        if(batchServerEnabled >= 1)
                        {
                            // Status text before the per-slot additions; each slot iteration
                            // starts from it again.
                            String general_message = mess;
                            for(int ithread = 0;ithread < Nparallel;ithread++)
                            {
                                threadKilled=false;
                                // Print for each single actually executing phase the interlock
                                // condition which blocks it!
                                // First, update all threads
                                mess = general_message;
                                // Lists every slot that runs a task phase and marks those whose
                                // interlocks are not satisfied.
                                for(int ithread2=0;ithread2 < Nparallel;ithread2++)
                                {
                                    int ib = threadBatchIndex[ithread2];
                                    int iph = actualPhaseIndex[ithread2];
                                    if(ib >= 0 && executorIsTask[ib][iph])
                                    {
                                        mess += ", batch_" + batchId[ib] + ">run.phase:" + phaseId[ib][actualPhaseIndex[ithread2]]
                                            + ":" + phaseLabel[ib][actualPhaseIndex[ithread2]];
                                        boolean iLockOk = interlocksSatisfied(ib, iph);
                                        if(iLockOk == false)
                                            mess += "(blocked by interlock)";
                                    }
                                }

                                // Check if current phase is checked for end!
                                int ibatch = threadBatchIndex[ithread];
                                // Free slots are skipped entirely, including the restart loop at
                                // the end of this block.
                                if(ibatch >= 0)
                                {
                                    int Nphase = phaseId[ibatch].length;
                                    // Check if the current phase just started is long time executing...
                                    iphase = actualPhaseIndex[ithread];
                                    // Skipped on the first pass after construction.
                                    if(init == false) // never check first read
                                    {
                                        // ...Test the max time it was executing:
                                        if(actualPhase[ithread] < 1000)
                                        {
                                            // While a start delay is pending the stamp is
                                            // Long.MAX_VALUE, so the difference is negative and
                                            // cannot exceed the limit, and setNphase defaults the
                                            // limit to Long.MAX_VALUE. Example: with limit 60000
                                            // and the task not done 60001 ms after the start,
                                            // phase 7 gets code 1007 and is not tested again,
                                            // because this test needs a code below 1000.
                                            long tExecuting = System.currentTimeMillis() - batchPhaseExecutingTimestamp[ibatch][iphase];
                                            if(maxExecutionTimeMsec[ibatch][iphase] < tExecuting)
                                            {
                                                // ... if yes, then set phase result to failed:
                                                // get to the original executing task.
                                                boolean taskIsDone=true;
                                                // Finds the executor task's flat index by counting
                                                // tasks in group order, the same order as the input
                                                // pairs.
                                                int itask=0;
                                                for(int itg = 0;itg < taskGroupId.length;itg++)
                                                {
                                                    for(int itask2 = 0;itask2 < taskId[itg].length;itask2++)
                                                    {
                                                        if(taskGroupId[itg] == executorTaskGroupId[ibatch][iphase] &&
                                                            taskId[itg][itask2] == executorTaskId[ibatch][iphase])
                                                        {
                                                            // A task that is already done keeps its phase code;
                                                            // its finishing is handled below.
                                                            if(taskDone[itask] < 1)
                                                            {
                                                                taskIsDone=false;
                                                            }
                                                            break;
                                                        }
                                                        itask++;
                                                    }
                                                }
                                                if(taskIsDone == false)
                                                {
                                                    // Update phase to 1000 + phase -> execution failed
                                                    actualPhase[ithread] = 1000+phaseId[ibatch][iphase];
                                                }
                                            }
                                        }
                                        // Update interlocked phase (display interlocked phases as negative):
                                        if(executorIsTask[ibatch][iphase])
                                        {
                                            // Interlocks are evaluated again on each pass: a
                                            // running phase whose interlock drops is shown as
                                            // -ID-1000 with its task disabled, and a phase shown
                                            // that way is switched back on once the interlock
                                            // clears.
                                            boolean iLockOk = interlocksSatisfied(ibatch, iphase);
                                            if(iLockOk == false)
                                            {
                                                actualPhase[ithread] = -phaseId[ibatch][iphase]-1000;
                                                actualTask[ithread] = disableTaskValue;
                                            }
                                            else if(actualPhase[ithread] == -phaseId[ibatch][iphase]-1000)
                                            {
                                                // Phase was interlocked but now not interlocked - reswitch
                                                // it on!
                                                int taskGroupIndex=0, taskIndex=0;
                                                // Finds the executor's group and task indexes; the
                                                // last match wins, and no match leaves both at 0.
                                                for(int itg = 0;itg < taskGroupId.length;itg++)
                                                {
                                                    for(int itask = 0;itask < taskId[itg].length;itask++)
                                                    {
                                                        if(taskGroupId[itg] == executorTaskGroupId[ibatch][iphase] &&
                                                            taskId[itg][itask] == executorTaskId[ibatch][iphase])
                                                        {
                                                            taskGroupIndex=itg;
                                                            taskIndex=itask;
                                                        }
                                                    }
                                                }
                                                actualPhase[ithread] = phaseId[ibatch][iphase];
                                                actualTask[ithread] = taskValue[taskGroupIndex][taskIndex];
                                            }
                                        }
                                        // Phase finished isPhaseFinished = false only when was not finished in
                                        // the cycle!!!
                                        if(phaseFinished[ibatch][iphase] == false)
                                        {
                                            // Latched: once true it stays true until resetBatch
                                            // clears the batch's flags.
                                            phaseFinished[ibatch][iphase] = isPhaseFinished(ibatch, iphase);
                                            if(phaseFinished[ibatch][iphase] == true)
                                            {
                                                // Check if this is terminating end of batch for current phase. If yes, then
                                                // set batch to finished.
                                                if(phaseBatchEnd[ibatch][iphase] == true)
                                                {
                                                    // An end-of-batch phase, as marked at startup,
                                                    // finishes the batch and frees this slot at once.
                                                    batchFinished[ibatch] = true;
                                                    batchRunning[ibatch]=false;
                                                    // Clean up thread for next batch run
                                                    updateThread(ithread, -1, -1);
                                                }
                                                // Check if the cycle finished i.e. if all inital phases may run:
                                                // First check if this phase is possible to be repeated.
                                                if(isEndOfCycle(ibatch, iphase) == true)
                                                {
                                                    // this is end of cycle for current finished phase!
                                                    endOfCycleReached[ibatch]=true;
                                                    // The cycle limit is the absolute value of
                                                    // numberOfCycles, and 0xFFFFFFFF or more means no
                                                    // limit. Example: numberOfCycles -3 finishes the
                                                    // batch after its third completed cycle and frees
                                                    // the slot; 4294967295 never finishes by count.
                                                    batchCycle[ibatch]++;
                                                    if(numberOfCycles[ibatch] < 0)
                                                    {
                                                        Ncycles = -numberOfCycles[ibatch];
                                                    }
                                                    else Ncycles = numberOfCycles[ibatch];
                                                    if(Ncycles < 0xFFFFFFFFL && batchCycle[ibatch] >= Ncycles)
                                                    {
                                                        // finished all required cycles!
                                                        batchFinished[ibatch] = true;
                                                        batchRunning[ibatch]=false;
                                                        // Clean up thread for next batch run
                                                        updateThread(ithread, -1, -1);
                                                    }
                                                    // Check if the batch server configuration changed.
                                                    if(System.currentTimeMillis() - lastConfigCheck > 2000)
                                                    {
                                                        // Here the configuration is checked only at the end
                                                        // of a cycle, at most once every two seconds.
                                                        checkBatchesFromDB(ID, conn);
                                                        lastConfigCheck=System.currentTimeMillis();
                                                        if(checkSum != newCheckSum) 
                                                        {
                                                            // Configuration changed, exit batch server loop but check
                                                            // again after a wait!
                                                            try
                                                            {
                                                                // Waits READ_BATCH_WAITING and then breaks out of
                                                                // the slot loop only; the restartNeeded test after
                                                                // the regular configuration check waits again and
                                                                // leaves the main loop.
                                                                Thread.sleep(READ_BATCH_WAITING);
                                                            }
                                                            catch(Exception e)
                                                            {
                                                                // do nothing
                                                            }
                                                            restartNeeded=true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // A finished phase in an unfinished batch hands its slot
                                        // on: the first phase launched reuses this slot, and
                                        // further ones go through addThread.
                                        if(phaseFinished[ibatch][iphase] == true && batchFinished[ibatch] == false)
                                        {
                                            // Loop for next possible starting phase, set up negative of phase number
                                            // Mark reset batch to run from start, this force to scan all
                                            // phases again.
                                            nlaunches=0;
                                            resetBatchNow=false;
                                            for(iphase2=0;iphase2 < Nphase;iphase2++)
                                            {
                                                // At an end of cycle each initial phase that
                                                // isPhasePossible is launched again; the test uses
                                                // the finished flags of the old cycle, which
                                                // resetBatch clears only after the launches.
                                                if(endOfCycleReached[ibatch] == true)
                                                {
                                                    // Create new cycle, set possible new threads, one per possible ending phase from all
                                                    // initial phases!
                                                    if(isInitialPhase(ibatch, iphase2) == true && isPhasePossible(ibatch, iphase2))
                                                    {
                                                        // When next cycle is disabled, do not launch!
                                                        boolean launchPossible = true;
                                                        // The next-cycle switch blocks the launch of a new
                                                        // cycle, but not of phases within the current one.
                                                        if(batchServerNextCycleEnabled < 1)
                                                        {
                                                            launchPossible=false;
                                                        }
                                                        if(launchPossible)
                                                        {
                                                            resetBatchNow=true;
                                                            if(nlaunches == 0)
                                                            {
                                                                updateThread(ithread, ibatch, iphase2);
                                                                nlaunches++;
                                                            }
                                                            else
                                                            {
                                                                mess += addThread(ibatch, iphase2);
                                                            }
                                                        }
                                                    }
                                                }
                                                // Otherwise in the same single cycle, try other possible phases when they were
                                                // not already started previously
                                                else if(iphase != iphase2 && phaseFinished[ibatch][iphase2] == false &&
                                                        isPhasePossible(ibatch, iphase2) == true)
                                                {
                                                    // Try next phase & batch. May be it is already in execution -> bypass
                                                    boolean launchPossible = true;
                                                    // Skips a phase whose ID already appears as a code
                                                    // in some slot; the test compares phase codes, so it
                                                    // matches a slot running that phase undelayed and
                                                    // uninterlocked.
                                                    for(int ithread2 = 0;ithread2 < Nparallel;ithread2++)
                                                    {
                                                        if(actualPhase[ithread2] == phaseId[ibatch][iphase2])
                                                        {
                                                            launchPossible=false;
                                                            break;
                                                        }
                                                    }
                                                    if(launchPossible)
                                                    {
                                                        if(nlaunches == 0)
                                                        {
                                                            updateThread(ithread, ibatch, iphase2); // start new thread with new IO update
                                                            nlaunches++;
                                                        }
                                                        else
                                                        {
                                                            mess += addThread(ibatch, iphase2);
                                                        }
                                                    }
                                                }
                                            }
                                            // With nothing launched, the slot is freed only when
                                            // another slot still holds the same batch, so each
                                            // active batch keeps at least one slot that is checked
                                            // on later passes.
                                            if(nlaunches == 0)
                                            {
                                                // Nothing to launch, delete this thread if another thread
                                                // already runs the same batch.
                                                for(int ithread2 = 0;ithread2 < Nparallel;ithread2++)
                                                {
                                                    if(ithread2 != ithread && threadBatchIndex[ithread2] == threadBatchIndex[ithread])
                                                    { 
                                                        updateThread(ithread, -1, -1);
                                                        threadKilled=true;
                                                    }
                                                }
                                            }
                                            // A new cycle was launched, so the batch's finished
                                            // flags are cleared for its phases to run again, and
                                            // finished sub-batches are reset too; this is skipped
                                            // when this slot was freed.
                                            if(resetBatchNow && threadKilled==false)
                                                resetBatch(ibatch, true);
                                        }
                                        else if(batchFinished[ibatch] == false) // Just continue some other possible sub-phase:
                                        {
                                            // Loop for next possible starting phase, set up negative of phase number
                                            for(iphase2=0;iphase2 < Nphase;iphase2++)
                                            {
                                                // Reached while this slot's phase is unfinished:
                                                // other unfinished phases whose start conditions now
                                                // hold, and that no slot shows yet, get free slots,
                                                // so branches of the batch run in parallel.
                                                if(iphase != iphase2 && phaseFinished[ibatch][iphase2] == false && isPhasePossible(ibatch, iphase2))
                                                {
                                                    // Try next phase & batch. May be it is already in execution -> bypass
                                                    boolean launchPossible = true;
                                                    for(int ithread2 = 0;ithread2 < Nparallel;ithread2++)
                                                    {
                                                        if(actualPhase[ithread2] == phaseId[ibatch][iphase2])
                                                        {
                                                            launchPossible=false;
                                                            break;
                                                        }
                                                    }
                                                    if(launchPossible)
                                                    {
                                                        mess += addThread(ibatch, iphase2);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Next loop make sure initial phases are started
                                    // even if they are just unfinished from previous cycle run
                                    // And restart only unfinished batches, even if phase was already finished!
                                    for(ibatch = 0;ibatch < Nbatch;ibatch++)
                                    {
                                        // Batches with a negative numberOfCycles restart whenever
                                        // they are not running and all their initial phases are
                                        // possible; this loop runs once per occupied slot in every
                                        // pass.
                                        if(batchRunning[ibatch] == false && numberOfCycles[ibatch] < 0)
                                        {
                                            allInitPhasesPossible=true;
                                            for(int iini = 0;iini < initialPhaseId[ibatch].length;iini++)
                                            {
                                                // Searches the index of each initial phase ID. The
                                                // ID must exist in the batch's phase list; otherwise
                                                // the search runs past the array, and the exception
                                                // ends the current connection through the outer
                                                // catch.
                                                for(iphase = 0;phaseId[ibatch][iphase] != initialPhaseId[ibatch][iini];iphase++);
                                                if(isPhasePossible(ibatch, iphase) == false) allInitPhasesPossible=false;
                                            }
                                            if(allInitPhasesPossible == true)
                                            {
                                                // Marking the batch running keeps this loop from
                                                // starting it again until it finishes.
                                                batchFinished[ibatch]=false;
                                                batchRunning[ibatch]=true;
                                                for(int iini = 0;iini < initialPhaseId[ibatch].length;iini++)
                                                {
                                                    for(iphase = 0;phaseId[ibatch][iphase] != initialPhaseId[ibatch][iini];iphase++);
                                                    if(isPhasePossible(ibatch, iphase) == true)
                                                    {
                                                        mess += addThread(ibatch, iphase);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // With the server switch off the slots are not advanced; the
                            // configuration is still checked every two seconds, and a change
                            // leaves the main loop directly after one wait.
                            mess += " Batch Disabled.";
                            // If batch disabled, read just configuration!!!
                            if(System.currentTimeMillis() - lastConfigCheck > 2000)
                            {
                                checkBatchesFromDB(ID, conn);
                                lastConfigCheck=System.currentTimeMillis();
                                if(checkSum != newCheckSum) 
                                {
                                    // Configuration changed, exit batch server loop but check
                                    // again after a wait!
                                    try
                                    {
                                        Thread.sleep(READ_BATCH_WAITING);
                                    }
                                    catch(Exception e)
                                    {
                                        // do nothing
                                    }
                                    restartNeeded=true;
                                    break;
                                }
                            }
                        }
                        // Check configuration:
                        if(System.currentTimeMillis() - lastConfigCheck > 2000)
                        {
                            // Regular configuration check in both switch states; a change waits
                            // once and leaves the main loop.
                            checkBatchesFromDB(ID, conn);
                            lastConfigCheck=System.currentTimeMillis();
                            if(checkSum != newCheckSum) 
                            {
                                // Configuration changed, exit batch server loop but check
                                // again after a wait!
                                try
                                {
                                    Thread.sleep(READ_BATCH_WAITING);
                                }
                                catch(Exception e)
                                {
                                    // do nothing
                                }
                                restartNeeded=true;
                                break;
                            }
                        }

                        // Set only by the end-of-cycle check inside the slot loop, whose break
                        // left only that loop; this waits a second time and then leaves the main
                        // loop.
                        if(restartNeeded)
                        {
                            try
                            {
                                Thread.sleep(READ_BATCH_WAITING);
                            }
                            catch(Exception e)
                            {
                                // do nothing
                            }
                            break;
                        }
                        

                        // Outputs are taken from slot state only while the server switch is on;
                        // otherwise every slot is written as stopped, with disableTaskValue for
                        // the task and all parameters.
                        if(batchServerEnabled >= 1)
                        {
                            for(int ithread = 0;ithread < Nparallel;ithread++)
                            {
                                outputPhase[ithread] = actualPhase[ithread];
                                outputTask[ithread] = actualTask[ithread];
                                for(int iparam = 0;iparam < Nmaxparam;iparam++)
                                {
                                    outputParameter[ithread][iparam] = actualParameter[ithread][iparam];
                                }
                            }
                        }
                        else // not enabled
                        {
                            for(int ithread = 0;ithread < Nparallel;ithread++)
                            {
                                outputPhase[ithread] = ACTUAL_PHASE_BATCH_STOPPED;
                                outputTask[ithread] = disableTaskValue;
                                for(int iparam = 0;iparam < Nmaxparam;iparam++)
                                {
                                    outputParameter[ithread][iparam] = disableTaskValue;
                                }
                            }
                        }
                        // Update all destinations here
                        for(int idest = 0;idest < Ndestinations;idest++)
                        {
                            // Each destination gets the same sequence: for every slot its phase
                            // code, task value and Nmaxparam parameters, written to consecutive IO
                            // indexes that roll into the destination's next output function when
                            // one is full. Example: widths [3, 4] with Nmaxparam 1: slot 0 fills
                            // 0:0 to 0:2, slot 1 fills 1:0 to 1:2, slot 2's phase goes to 1:3, and
                            // then the loop ends.
                            int ioutfun = 0;
                            int ifunio=0; // always start from 0
                            for(int ithread = 0;ithread < Nparallel;ithread++)
                            {
                                if(ioutfun >= cfunOutputSize[idest].length) break;
                                // The value and the IDs are numbers formatted into the UPDATE
                                // text; a failed update only adds a message, and writing
                                // continues.
                                qry = "UPDATE " + UserCommandCenter.dcuConfigName_viovalue +
                                    " SET actualValue=" + outputPhase[ithread] + 
                                    " WHERE iocFunId=" + cfunOutputId[idest][ioutfun] + 
                                    " AND iocFunIOIndex=" + ifunio;
                                try
                                {
                                    stmt.executeUpdate(qry);
                                }
                                catch(Exception e)
                                {
                                    mess += "Error writing output " + cfunOutputId[idest][ioutfun] +
                                        ":" + ifunio + "!";
                                }
                                // Advances the IO index and rolls over to the next function at its
                                // width; leaving the slot loop when the destination has no more
                                // functions drops the remaining values.
                                ifunio++;
                                if(ifunio >= cfunOutputSize[idest][ioutfun])
                                {
                                    ioutfun++;
                                    ifunio=0;
                                    if(ioutfun >= cfunOutputSize[idest].length) break;
                                }

                                qry = "UPDATE " + UserCommandCenter.dcuConfigName_viovalue +
                                    " SET actualValue=" + outputTask[ithread] + 
                                    " WHERE iocFunId=" + cfunOutputId[idest][ioutfun] + 
                                    " AND iocFunIOIndex=" + ifunio;
                                try
                                {
                                    stmt.executeUpdate(qry);
                                }
                                catch(Exception e)
                                {
                                    mess += "Error writing output " + cfunOutputId[idest][ioutfun] +
                                        ":" + ifunio + "!";
                                }
                                ifunio++;
                                if(ifunio >= cfunOutputSize[idest][ioutfun])
                                {
                                    ioutfun++;
                                    ifunio=0;
                                    if(ioutfun >= cfunOutputSize[idest].length) break;
                                }

                                // Every slot writes all Nmaxparam parameter positions, padded as
                                // set up in updateThread.
                                for(int iparam = 0;iparam < Nmaxparam;iparam++)
                                {
                                    qry = "UPDATE " + UserCommandCenter.dcuConfigName_viovalue +
                                        " SET actualValue=" + outputParameter[ithread][iparam] +
                                        " WHERE iocFunId=" + cfunOutputId[idest][ioutfun] + 
                                        " AND iocFunIOIndex=" + ifunio;
                                    try
                                    {
                                        stmt.executeUpdate(qry);
                                    }
                                    catch(Exception e)
                                    {
                                        mess += "Error writing output " + cfunOutputId[idest][ioutfun] +
                                            ":" + ifunio + "!";
                                    }
                                    ifunio++;
                                    if(ifunio >= cfunOutputSize[idest][ioutfun])
                                    {
                                        ioutfun++;
                                        ifunio=0;
                                        if(ioutfun >= cfunOutputSize[idest].length) break;
                                    }
                                }
                            }
                        }
                        // Keep the loop at the minimum sampling period
                        init=false;
                        // delay is this pass's duration; with ioMinSampling 1000 and a 300 ms pass
                        // the thread sleeps 699 ms.
                        delay=System.currentTimeMillis()-tstamp;
                        
                        if(delay+1 < ioMinSampling)
                        {
                            Thread.sleep(ioMinSampling-delay-1);
                        }

                        // A pass longer than the period leaves a positive excess, for example 1200
                        // ms gives 200, which is reported as a warning; no sleep happens then.
                        delay-=ioMinSampling;
                        if(delay > 0)
                        {
                            mess += " Warning: loop at " + ioMinSampling + "msec has" +
                                String.valueOf(delay) + "msec delay!";                        
                        }
                    }
                }
                else
                {
                    // Validation failed: wait READ_BATCH_WAITING, then the outer loop reconnects
                    // and reads the configuration again.
                    mess = "Idle: " + mess;
                    Thread.sleep(READ_BATCH_WAITING);
                }
            }
            catch(Exception e)
            {
                // Any exception in setup or in the main loop lands here, and the outer loop
                // retries at once without a wait.
                e.printStackTrace();
                mess = "Error " + mess;
            }
            try
            {
                // The connection is closed on every exit from the main loop or the idle wait,
                // before the outer loop opens a new one.
                if(conn != null) conn.close();
            }
            catch(Exception e)
            {
                // Do nothing
            }
        }
    }
    
    /**
     * True when the phase's ID appears in the batch's initialPhaseId list.
     */
    public boolean isInitialPhase(int ibatch, int iphase)
    {
        boolean res=false;
        
        for(int iini = 0;iini < initialPhaseId[ibatch].length;iini++)
        {
            if(initialPhaseId[ibatch][iini] == phaseId[ibatch][iphase])
            {
                res=true;
                break;
            }
        }

        return res;
    }

    // This will set all phases to unfinished and prepare batch for run
    public void resetBatch(int ibatch, boolean batchRunn)
    {
        // Clears every finished flag of the batch and sets its running flag as given; for each
        // sub-batch phase, a finished sub-batch on its executor server is reset as well with
        // running false, and that reset recurses into its own sub-batches.
        batchFinished[ibatch]=false;
        batchRunning[ibatch]=batchRunn;
        endOfCycleReached[ibatch]=false;
        int Nphase = phaseFinished[ibatch].length;
        for(int iphase3 = 0;iphase3 < Nphase;iphase3++)
        {
            phaseFinished[ibatch][iphase3]=false;
            // Only sub-batch phases reach into other servers; task phases need nothing beyond
            // their cleared flag.
            if(executorIsTask[ibatch][iphase3] == false)
            {
                for(int ibs = 0;ibs < UserCommandCenter.actualBatchServers.length;ibs++)
                {
                    // Matches the executor server by ID and its batch by executorBatchId; only a
                    // sub-batch already marked finished is reset.
                    if(UserCommandCenter.actualBatchServers[ibs].ID == executorBatchServerId[ibatch][iphase3])
                    {
                        for(int ibatch2 = 0;ibatch2 < UserCommandCenter.actualBatchServers[ibs].batchId.length;ibatch2++)
                        {
                            if(UserCommandCenter.actualBatchServers[ibs].batchId[ibatch2] ==
                               executorBatchId[ibatch][iphase3])
                            {
                                // Also pass to sub-batch mark that batch is not running any more to reset
                                // sub-batch!
                                if(UserCommandCenter.actualBatchServers[ibs].batchFinished[ibatch2] == true)
                                    UserCommandCenter.actualBatchServers[ibs].resetBatch(ibatch2, false);
                            }
                        }
                    }
                }
            }
        }
    }
    
    // Update thread with the requested batch phase.
    // Returns true when the phase task was ready and set up, or when the
    // same batch phase already runs in another thread.
    public boolean updateThread(int ithread, int ibatch, int iphase)
    {
        // Three paths: a negative phase clears the slot; a task phase is placed only when no other
        // slot holds the same batch phase and the task's resources are ready; a sub-batch phase
        // clears the slot and returns false. A placed task phase either starts running or waits
        // for its start delay or its interlocks, the last two through a
        // BatchPhaseStartDelayRunnable started on a new Thread.
        boolean res = false;
        BatchPhaseStartDelayRunnable delayPhaseStart=null;

        // clear thread request
        if(iphase < 0) 
        {
            // Stores the given batch index, which callers pass as -1, so the slot becomes free for
            // addThread and for the initial-start search.
            threadBatchIndex[ithread] = ibatch;
            actualPhaseIndex[ithread]= iphase;
            actualPhase[ithread]=ACTUAL_PHASE_BATCH_STOPPED;
            actualTask[ithread]=disableTaskValue;
            for(int iparam = 0;iparam < Nmaxparam;iparam++)
            {
                actualParameter[ithread][iparam] = disableTaskValue;
            }
            return res;
        }

        // Scan all threads, if the thread with the same task already exists, 
        if(executorIsTask[ibatch][iphase])
        {
            // bypass thread request
            for(int ithread2 = 0;ithread2 < Nparallel;ithread2++)
            {
                // The slot being updated is left out of the duplicate search.
                if(ithread != ithread2)
                {
                    // Don't touch own thread
                    int ibatch2 = threadBatchIndex[ithread2];
                    if(ibatch2 >= 0 && actualPhaseIndex[ithread2] >= 0)
                    {
                        int iphase2 = actualPhaseIndex[ithread2];
                        // The same batch phase is already held by another slot: this slot is freed
                        // and true is returned, so callers count the phase as started.
                        if(ibatch2 == ibatch && iphase2 == iphase)
                        {
                            // Already existing and scheduled batch-phase - stop this thread!
                            threadBatchIndex[ithread] = -1;
                            actualPhaseIndex[ithread]=-1;
                            actualPhase[ithread]=ACTUAL_PHASE_BATCH_STOPPED;
                            actualTask[ithread]=disableTaskValue;
                            for(int iparam = 0;iparam < Nmaxparam;iparam++)
                            {
                                actualParameter[ithread][iparam] = disableTaskValue;
                            }
                            return true; // It was probably not needed to update thread
                        }
                    }
                }
            }
                
            int idtg = executorTaskGroupId[ibatch][iphase];
            int idtask = executorTaskId[ibatch][iphase];
            // Flat task index into taskResourcesReady, counted in the same group-then-task order
            // as the input pairs.
            int itasktotal=0;
            double unusedParam=-1;
            boolean taskFound=false;
            boolean taskReady=false;
            for(int itg = 0;itg < taskGroupId.length;itg++)
            {
                for(int itask = 0;itask < taskId[itg].length;itask++)
                {
                    if(taskId[itg][itask] == idtask && taskGroupId[itg] == idtg)
                    {
                        taskFound = true;
                        // When the resources are not ready the slot keeps what it held and false
                        // is returned. Example: task 1 of group 0, with that group holding 2
                        // tasks, is flat index 1, read from flat input 4.
                        if(taskResourcesReady[itasktotal] >= 1)
                        {
                            threadBatchIndex[ithread] = ibatch;
                            actualPhaseIndex[ithread]=iphase;
                            // Interlocks are checked before the start delay: an interlocked phase
                            // waits with code -ID-1000 and a delay argument of -1, whatever
                            // startDelayMsec holds.
                            boolean iLockOk = interlocksSatisfied(ibatch, iphase);
                            // when interlocked, make sure to disable real task
                            if(iLockOk == false)
                            {
                                actualPhase[ithread] = -phaseId[ibatch][iphase]-1000;
                                actualTask[ithread]=disableTaskValue;
                                // Always delay phase start when interlocked!!!
                                delayPhaseStart = new BatchPhaseStartDelayRunnable(this, iphase, ibatch, ithread, itg, itask, -1);
                            }
                            else if(startDelayMsec[ibatch][iphase] > 0) // Phase start second delay!
                            {
                                // Example: phase 7 with startDelayMsec 5000 shows -7 and
                                // disableTaskValue; the stamp Long.MAX_VALUE keeps the timeout
                                // check in run from firing while the delay runs.
                                actualPhase[ithread] = -phaseId[ibatch][iphase];
                                actualTask[ithread]=disableTaskValue;
                                // start delayed batch phase task later, after startDelayMsec from now.
                                // create new runnable and re-do startup later after delay.
                                delayPhaseStart = new BatchPhaseStartDelayRunnable(this, iphase, ibatch, ithread, itg, itask, startDelayMsec[ibatch][iphase]);
                                batchPhaseExecutingTimestamp[ibatch][iphase]=Long.MAX_VALUE; // used for detecting start delay.
                            }
                            else
                            {
                                // Immediate start: the stamp set here is what the
                                // maxExecutionTimeMsec check in run measures from.
                                actualPhase[ithread] = phaseId[ibatch][iphase];
                                actualTask[ithread]=taskValue[itg][itask];
                                batchPhaseExecutingTimestamp[ibatch][iphase]=System.currentTimeMillis();
                            }
                            // Padding value for parameter positions the phase does not define.
                            unusedParam = taskDisableParamValue[itg][itask];
                            taskReady=true;
                            res=true;
                        }
                        // Stops at the first matching task, whether it is ready or not.
                        break;
                    }
                    itasktotal++;
                }
                if(taskFound) break;
            }
            if(taskFound && taskReady)
            {
                for(int iparam = 0;iparam < Nmaxparam;iparam++)
                {
                    // Example: Nmaxparam 4 and phase parameters [2.5, 7] give [2.5, 7, d, d],
                    // where d is the task's taskDisableValue; phase parameters beyond Nmaxparam
                    // are not sent.
                    int nparam = phaseParametersValues[ibatch][iphase].length;
                    if(iparam < nparam)
                        actualParameter[ithread][iparam] = phaseParametersValues[ibatch][iphase][iparam];
                    else
                        actualParameter[ithread][iparam] = unusedParam;
                }
                if(delayPhaseStart != null) // If delay was request, start thread and continue
                {
                    // The Thread object is not stored, so nothing in this class can stop or join
                    // it.
                    Thread delayThread = new Thread(delayPhaseStart);
                    delayThread.start();
                }
            }
        }
        else // not a task, just reset this thread:
        {
            // Sub-batch phases never occupy a slot; their progress is followed through
            // isPhaseFinished on the other server.
            threadBatchIndex[ithread] = -1;
            actualPhaseIndex[ithread]= -1;
            actualPhase[ithread]=ACTUAL_PHASE_BATCH_STOPPED;
            actualTask[ithread]=disableTaskValue;
            for(int iparam = 0;iparam < Nmaxparam;iparam++)
            {
                actualParameter[ithread][iparam] = disableTaskValue;
            }
        }
        return res;
    }
    
    // Add new thread to run phase.
    // If no free thread, will not run.
    public String addThread(int ibatch, int iphase)
    {
        // Returns an empty string on success, otherwise a message for mess. When no slot is free,
        // ok stays false, so the second message replaces the first and the caller sees the start
        // error text.
        String messR="";
        boolean threadFound = false;
        boolean ok=false;

        for(int ithread2 = 0;ithread2 < Nparallel;ithread2++)
        {
            // Only the lowest free slot is tried; if updateThread refuses the phase there, no
            // other slot is tried.
            if(threadBatchIndex[ithread2] < 0)
            {
                // Update i_th thread with batch number and phase number
                // (ignoring possible new task start already in execution)
                ok = updateThread(ithread2, ibatch, iphase);
                // Marking the batch running keeps the restart loop in run from starting it again.
                if(ok == true) batchRunning[ibatch]=true;
                threadFound=true;
                break;
            }
        }
        if(threadFound == false)
            messR = "Unable to run phase not enough parallel threads!";
        if(ok == false)
            messR = "Error starting new thread!";
        return messR;
    }

    // Method return true when END OF CYCLE reached, I.e. all initial phases
    // are POSSIBLE to be started after requested phase finish.
    // This has nothing to do with batch finish, all before is indipendent on batch
    // completion!
    // Let's concentrate to the initial phases: They either may run or can not run.
    // When one of them can not run, we are inside the cycle. There is nothing to do
    // with batch finished or not.
    public boolean isEndOfCycle(int ibatch, int iphase)
    {
        // Test all initial phases and return true when all initial phases may start!
        int Nphase = phaseId[ibatch].length;
        // Starts true; each phase listed as initial is tested with isPhasePossible, and one
        // failure makes the result false. The result depends only on the batch's initial phases.
        boolean allInitialPhasesMayStart=true;
        
        for(int iphase2=0;iphase2 < Nphase;iphase2++)
        {
            for(int iini = 0;iini < initialPhaseId[ibatch].length;iini++)
            {
                if(initialPhaseId[ibatch][iini] == phaseId[ibatch][iphase2])
                {
                    if(isPhasePossible(ibatch, iphase2) == false)
                    {
                        allInitialPhasesMayStart = false;
                        break;
                    }
                }
            }
        }
        
        return allInitialPhasesMayStart;
    }
    
    // Method return true when no other phase of the batch waits for this phase, independently
    // on cycle count
    public boolean isEndOfBatch(int ibatch, int iphase)
    {
        // A phase without start conditions (null or empty) is never an end of batch; otherwise it
        // is one when no other phase lists its ID as a start condition. Example: phases 10, 20, 30
        // where 20 needs 10 and 30 needs 20: 30 is an end, 20 is not, and 10 is not because it has
        // no conditions.
        boolean isEnd=false;
        
        if(phaseStartConditionPhaseId[ibatch][iphase] == null) return false;
        if(phaseStartConditionPhaseId[ibatch][iphase].length <= 0) return false;
        
        isEnd=true;
        int Nphase = phaseId[ibatch].length;
        for(int iphase2=0;iphase2 < Nphase;iphase2++)
        {
            if(iphase2 == iphase) continue;
            for(int i = 0;i < phaseStartConditionPhaseId[ibatch][iphase2].length;i++)
            {
                if(phaseStartConditionPhaseId[ibatch][iphase2][i] == phaseId[ibatch][iphase])
                {
                    isEnd = false;
                    break;
                }
            }
            if(isEnd == false) break;
        }
        return isEnd;
    }
    
    // Return true when the phase start condition is satisfied!
    public boolean isPhasePossible(int ibatch, int iphase)
    {
        // Three gates in order, each tested only if the previous one passed: prerequisite phases
        // finished, prerequisite sub-batches finished on live servers, and the executor task's
        // resources ready. Missing references add text to mess and make the result false. The
        // phase's own finished flag is not tested here.
        boolean startConditionsIsSatisfied=true;

        // Check that phase to run is not finished and that start conditions are satisfied
        int Nphase = phaseId[ibatch].length;
        //
        // Start conditions: Phases must be finished when list present
        //
        boolean phaseFound=false;
        outer_loop:
        for(int i = 0;i < phaseStartConditionPhaseId[ibatch][iphase].length;i++)
        {
            phaseFound=false;
            // Every phase carrying the listed ID must be finished, so when an ID appears more than
            // once, all of its phases count.
            for(int iphase2=0;iphase2 < Nphase;iphase2++)
            {
                // first finish all instances of phase which must be finished before
                if(phaseStartConditionPhaseId[ibatch][iphase][i] == phaseId[ibatch][iphase2])
                {
                    phaseFound=true;
                    if(phaseFinished[ibatch][iphase2] == false)
                    {
                        startConditionsIsSatisfied=false;
                        break outer_loop;
                    }
                }
            }
            // A condition naming a phase ID that does not exist in the batch blocks the phase for
            // good and is reported in mess.
            if(phaseFound == false)
            {
                mess += "can not find phase defined in start conditions for phase " +
                    phaseId[ibatch][iphase];
                startConditionsIsSatisfied = false;
                break outer_loop;
            }
        }
        
        //
        // Start conditions: Sub-batches must be finished when list present
        //
        if(startConditionsIsSatisfied == true)
        {
            boolean batchServerFound=false;
            // Each condition pairs phaseStartConditionBatchServerId[icond] with
            // phaseStartConditionBatchId at the same position, so the batch list must be at least
            // as long as the server list.
            for(int icond = 0;icond < phaseStartConditionBatchServerId[ibatch][iphase].length;icond++)
            {
                batchServerFound=false;
                for(int ibs2 = 0;ibs2 < UserCommandCenter.actualBatchServers.length;ibs2++)
                {
                    if(phaseStartConditionBatchServerId[ibatch][iphase][icond] ==
                            UserCommandCenter.actualBatchServers[ibs2].ID)
                    {
                        batchServerFound=true;
                        // Batch server thread must be alive and controlling batch
                        if(UserCommandCenter.actualBatchServersThreads[ibs2].isAlive() == false)
                        {
                            startConditionsIsSatisfied=false;
                            break;
                        }
                        boolean batchFound=false;
                        for(int ibatch2 = 0;
                               ibatch2 < UserCommandCenter.actualBatchServers[ibs2].batchId.length;
                               ibatch2++)
                        {
                            if(phaseStartConditionBatchId[ibatch][iphase][icond] ==
                               UserCommandCenter.actualBatchServers[ibs2].batchId[ibatch2])
                            {
                                batchFound=true;
                                if(UserCommandCenter.actualBatchServers[ibs2].batchFinished[ibatch2] == false)
                                {
                                    startConditionsIsSatisfied=false;
                                }
                                break;
                            }
                        }
                        if(batchFound == false)
                        {
                            mess += "can not find phase defined in start conditions for phase " +
                                phaseId[ibatch][iphase];
                            startConditionsIsSatisfied = false;
                        }
                        // The first server with the matching ID decides, and the scan over servers
                        // stops here.
                        break;
                    }
                    if(startConditionsIsSatisfied == false) break;
                }
                if(batchServerFound == false)
                {
                    mess += "can not find batch server defined in start conditions for phase " +
                        phaseId[ibatch][iphase];
                    startConditionsIsSatisfied = false;
                }
                if(startConditionsIsSatisfied == false) break;
            }
        }

        if(startConditionsIsSatisfied)
        {
            // Start conditions satisfied: check task resource ready
            if(executorIsTask[ibatch][iphase])
            {
                int itask=0;
                for(int itg = 0;itg < taskGroupId.length;itg++)
                {
                    // Find the task
                    for(int itask2 = 0;itask2 < taskId[itg].length;itask2++)
                    {
                        if(taskGroupId[itg] == executorTaskGroupId[ibatch][iphase] && 
                                taskId[itg][itask2] == executorTaskId[ibatch][iphase])
                        {
                            // If all resources are not ready, do not start this task
                            if(taskResourcesReady[itask] < 1)
                                startConditionsIsSatisfied = false;
                            break;
                        }
                        itask++;
                    }
                    if(startConditionsIsSatisfied == false) break;
                }
            }
        }
        
        return startConditionsIsSatisfied;
    }
    
    // Return true when running phase finished
    public boolean isPhaseFinished(int ibatch, int iphase)
    {
        // For a task phase, finished means the task's done input is 1 or more; for a sub-batch
        // phase, it means the executor server's batch with executorBatchId has batchFinished set.
        // An executor that cannot be found gives false.
        boolean isFinished = false;
        // Is a Task executing? If yes, return Task is done:
        boolean executorFound=false;
        if(executorIsTask[ibatch][iphase])
        {
            int itask=0;
            for(int itg = 0;itg < taskGroupId.length;itg++)
            {
                for(int itask2 = 0;itask2 < taskId[itg].length;itask2++)
                {
                    if(taskGroupId[itg] == executorTaskGroupId[ibatch][iphase] && 
                            taskId[itg][itask2] == executorTaskId[ibatch][iphase])
                    {
                        if(taskDone[itask] >= 1)
                        {
                            isFinished=true;
                        }
                        executorFound=true;
                        break;
                    }
                    itask++;
                }
                if(executorFound) break;
            }
        }
        else
        {
            // Find batch server and check it the batch is finished:
            for(int ibs = 0;ibs < UserCommandCenter.actualBatchServers.length;ibs++)
            {
                if(UserCommandCenter.actualBatchServers[ibs].ID == executorBatchServerId[ibatch][iphase])
                {
                    for(int ibatch2 = 0;ibatch2 < UserCommandCenter.actualBatchServers[ibs].batchId.length;ibatch2++)
                    {
                        if(UserCommandCenter.actualBatchServers[ibs].batchId[ibatch2] ==
                           executorBatchId[ibatch][iphase])
                        {
                            executorFound=true;
                            if(UserCommandCenter.actualBatchServers[ibs].batchFinished[ibatch2] == true)
                            {
                                isFinished = true;
                            }
                            break;
                        }
                    }
                }
                if(executorFound) break;
            }
        }
        return isFinished;
    }

    // Number of required inputs value/done:

    public int nRequiredInputs()
    {
        // Two switches plus a resources-ready and done pair per task; with 3 tasks that is 8 input
        // indexes.
        return 2 + Ntasktotal*2;
    }
    
    // Number of required outputs value/done, destination, parameters
    public int nRequiredOutputs()
    {
        // Per slot a phase code, a task value and Nmaxparam parameters; Nparallel 2 and Nmaxparam
        // 3 need 10 output indexes per destination.
        return Nparallel*(2+Nmaxparam);
    }
    
    // Get list of batch server input functions and read in information
    // about input width and input sampling.
    // 
    public boolean inputsOk(Connection conn)
    {
        // Looks up all input function IDs in one query on the control function table, records each
        // width, lowers ioMinSampling and rejects the set when any row is marked as an output;
        // mess holds the diagnosis in every case.
        mess="No virtual inputs defined";
        if(cfunInputId != null && cfunInputId.length > 0)
        {
            String qry1 = "SELECT * FROM " + UserCommandCenter.dcuConfigName_vio + " WHERE ";
            String ins="";
            for(int i = 0;i < cfunInputId.length;i++)
            {
                // Widths are reset to 0, so a function absent from the result keeps width 0.
                cfunInputSize[i]=0;
                ins += cfunInputId[i] + ", ";
                qry1 += "cFunId=" + cfunInputId[i];
                if(i < cfunInputId.length-1)
                    qry1 += " OR ";
            }
            try
            {
                mess="Not all specified virtual input control functions (virtual input function " + 
                    ins + ") defined in configuration table '" + UserCommandCenter.dcuConfigName_vio + "'";
                Statement stmt = conn.createStatement();
                ResultSet resultSet = stmt.executeQuery(qry1);
                int nIn;
                // Counts the rows by moving to the last one and reading its row number, then
                // rewinds; an empty result counts as 0.
                resultSet.last();
                nIn = resultSet.getRow();
                resultSet.beforeFirst();
                // Fewer rows than IDs means some ID is missing; a list naming one ID twice also
                // falls short, unless the table holds several rows for it.
                if(nIn >= cfunInputId.length)
                {
                    int iosiz;
                    int onlyInputs=-1, cfunid, io;
                    long sampling;
                    int iosize=0;
                    // Rows arrive in database order, so widths are matched to list positions by
                    // ID.
                    while(resultSet.next())
                    {
                        iosiz = resultSet.getInt("ioSize");
                        iosize += iosiz;
                        io = resultSet.getInt("in0out1");
                        cfunid = resultSet.getInt("cFunId");
                        for(int i = 0;i < cfunInputId.length;i++)
                        {
                            if(cfunInputId[i] == cfunid)
                                cfunInputSize[i]=iosiz;
                        }
                        sampling = resultSet.getLong("samplingms");
                        if(ioMinSampling > sampling)
                            ioMinSampling = sampling;
                        // in0out1 above 0 marks an output function; the first one found stops the
                        // scan and is named in the error.
                        if(io > 0) // must be input!
                        {
                            onlyInputs = resultSet.getInt("cFunId");
                            break;
                        }
                    }
                    mess = "Error: Virtual I/O control function ID:" + 
                        onlyInputs + 
                        " was defined as batch server input, but it is server virtual output!";
                    // No output function was found: mess reports the required versus summed
                    // widths, and true is returned whatever those numbers are.
                    if(onlyInputs < 0)
                    {
                        int Ninputs = nRequiredInputs();
                        mess = 
                            "Not enough inputs in specified batch server virtual input functions (required " + 
                            Ninputs + ", defined is only " + iosize+ ")";
                        return true;
                    }
                }
            }
            catch(Exception e)
            {
                // Error reading specified virtual input control functions in  configuration table
                mess = "Error reading specified virtual input control functions in  configuration table '" + 
                    UserCommandCenter.dcuConfigName_vio + "'";
            }
        }
        return false;
    }
    
    // Get list of batch server outputs and read in information
    // about output widths and sampling
    public boolean outputsOk(Connection conn)
    {
        // Validates destinations in order and stops at the first null or empty one. A destination
        // counts when all its IDs are found and none has in0out1 below 1; too few IO indexes in
        // total only leave a warning in mess. Returns true when at least one destination counted.
        Ndestinations = 0; // Reset as several destinations are possible
        String wrongDestinations = "";
        mess="No virtual outputs destinations defined";
        if(cfunOutputId != null && cfunOutputId.length > 0)
        {
            mess="No virtual outputs control functions defined in first destination";
            if(cfunOutputId[0] != null && cfunOutputId[0].length > 0)
            {
                for(int idest = 0;idest < cfunOutputId.length;idest++)
                {
                    if(cfunOutputId[idest] == null || cfunOutputId[idest].length <= 0) break;
                    String qry1 = "SELECT * FROM " + UserCommandCenter.dcuConfigName_vio + " WHERE ";
                    String ins="";
                    for(int i = 0;i < cfunOutputId[idest].length;i++)
                    {
                        ins += cfunOutputId[idest][i] + ", ";
                        qry1 += "cFunId=" + cfunOutputId[idest][i];
                        if(i < cfunOutputId[idest].length-1)
                            qry1 += " OR ";
                    }
                    try
                    {
                        wrongDestinations="Problem with destination no. " + idest + " Not all specified virtual output control functions (virtual output function " + 
                            ins + ") defined in configuration table '" + UserCommandCenter.dcuConfigName_vio + "'";
                        Statement stmt = conn.createStatement();
                        ResultSet resultSet = stmt.executeQuery(qry1);
                        int nIn;
                        resultSet.last();
                        nIn = resultSet.getRow();
                        resultSet.beforeFirst();
                        if(nIn >= cfunOutputId[idest].length) 
                        {
                            int iosiz;
                            int onlyOutputs=-1, cfunid, io;
                            long sampling;
                            int iosize=0;
                            while(resultSet.next())
                            {
                                cfunid = resultSet.getInt("cFunId");
                                iosiz = resultSet.getInt("ioSize");
                                iosize += iosiz;
                                for(int i = 0;i < cfunOutputId[idest].length;i++)
                                {
                                    if(cfunOutputId[idest][i] == cfunid)
                                        cfunOutputSize[idest][i]=iosiz;
                                }
                                io = resultSet.getInt("in0out1");
                                sampling = resultSet.getLong("samplingms");
                                if(ioMinSampling > sampling)
                                    ioMinSampling = sampling;
                                if(io < 1) // must be output!
                                {
                                    onlyOutputs = resultSet.getInt("cFunId");
                                    break;
                                }
                            }
                            wrongDestinations = "Error: Virtual I/O control function ID:" + 
                                onlyOutputs + 
                                " was defined as batch server output, but it is server virtual input!";
                            // All IDs were found and none is an input, so the destination counts
                            // even if its widths fall short.
                            if(onlyOutputs < 0)
                            {
                                // Increment number of destinations
                                Ndestinations++;
                                // Do not fail for insufficient outputs here: 
                                // Use as much as possible!
                                int Noutputs = nRequiredOutputs();
                                // Example: Nparallel 4 and Nmaxparam 2 need 16 indexes; with 10
                                // available the warning stays in mess, and the write loop in run
                                // stops after the 10th index of that destination.
                                wrongDestinations = "Warning req.outputs " + Noutputs + ", only " + iosize + " available!";
                                if(iosize < Noutputs)
                                {
                                    mess = wrongDestinations;
                                }
                                else mess = "";
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // Error reading specified virtual output control functions in  configuration table
                        mess = "Error reading specified virtual output control functions in  configuration table '" + 
                            UserCommandCenter.dcuConfigName_vio + "'";
                    }
                }
                if(Ndestinations > 0)
                    return true;
            }
        }
        return false;
    }    
    
    // Method to read batch server from DB, returns null
    public String readBatchServerFromDB(int bsid, Connection conn)
    {
        // Loads the whole configuration: the server row, then task groups by tgId with their tasks
        // by taskId, parameters and selector values, then batches and their phases by phaseId,
        // summing batch and phase fields into newCheckSum. The set* calls must keep their order,
        // because each sizes arrays that the next steps fill. Errors are printed, null is returned
        // either way, and the arrays may be left partly filled.
        String mess=null;
        String stout;
        String stin;
        
        ID = bsid;
        // Reset here and in setNtaskgroups so that the setNtask calls add up only the new task
        // count.
        Ntasktotal=0;
        
        try
        {
            Statement stmt = conn.createStatement();
            int N, Ntg, Ntask, idtg, idtask, itask, itg, Nselval, iparam, 
                iselval, idparam, idselval;
            // Make sure we always use the last-started configuration name.
            stmt.executeUpdate("USE " + UserCommandCenter.dcuConfigName);
            String qry = "SELECT * FROM " + UserCommandCenter.dcuConfigName_BatchServer +
                " WHERE bsId=" + bsid;
            ResultSet resultSet = stmt.executeQuery(qry);
            // Without a row for this ID nothing is loaded, and arrays from any earlier read stay
            // in place.
            if(resultSet.next())
            {
                label = resultSet.getString("bsLabel");
                labelImage = resultSet.getString("bsImage");
                
                N = resultSet.getInt("bsNmaxparam");
                // Nmaxparam must be set before setNtask, which sizes each task's parameter arrays
                // from it.
                setNmaxparam(N);
                N = resultSet.getInt("bsNparallel");
                setNparallel(N);
                stin = resultSet.getString("bsInputFun"); // inputs specified as [0, 1, 2, 3]
                double[] inputs = new double[1024];
                // At most 1024 input IDs are taken, and the returned count sizes cfunInputId and
                // cfunInputSize.
                int nin = UserCommand.getValuesFromString(stin, 1024, inputs);
                setNinputs(nin);
                for(int i = 0;i < nin;i++) cfunInputId[i] = (int)inputs[i];
                stout = resultSet.getString("bsOutputFun"); // outputs specified as [[0, 1, 2, 3];[4, 5]];
                // Extract destinations -> number of outputs for each destination
                double[][] outputs = new double[128][128];
                // Filled with -1 so that the length of each row can be found by scanning to its
                // first negative value; an output ID below 0 would therefore end its row.
                for(int i = 0;i < 128;i++)
                    for(int j = 0;j < 128;j++)
                        outputs[i][j] =-1;
                int siz = DcuControlFcn.getMatValues(outputs, 0, Integer.MAX_VALUE, stout, (byte)0);
                // Limit for 128 destinations, 128 IDs
                int ncol = siz >> 16;
                // siz packs the columns in its upper 16 bits and the rows in its lower 16:
                // 0x00030002 means 3 columns and 2 rows.
                int nlin = siz & 0xffff;
                // Without a matrix, the output arrays keep their earlier contents (none on a first
                // read) and outputsOk then fails.
                if(siz > 0 && ncol*nlin>0)
                {
                    int c;
                    setNdestinations(nlin);
                    for(int i = 0;i < nlin;i++)
                    {
                        // Counts the row's leading non-negative entries, so a row may be shorter
                        // than ncol.
                        for(c=0; outputs[i][c] >= 0;c++);
                        setNoutputs(i, c);
                        for(int j = 0;j < c;j++)
                            cfunOutputId[i][j] = (int)outputs[i][j];
                    }
                }
                
                Ntg = resultSet.getInt("bsNtaskGroups");
                setNtaskgroups(Ntg);
                disableTaskValue = resultSet.getDouble("bsDisableValue");
                
                // Group order by tgId and task order by taskId fix the flat task index used by the
                // inputs, interlocks and timeouts.
                qry = "SELECT * FROM " + UserCommandCenter.dcuConfigName_BatchServerTaskGroups +
                    " WHERE bsId=" + bsid + " ORDER BY tgId";
                resultSet = stmt.executeQuery(qry);
                Ntask=0;
                itg=0;
                while(resultSet.next())
                {
                    idtg = resultSet.getInt("tgId");
                    taskGroupId[itg]=idtg;
                    if(itg < Ntg)
                    {                
                        taskGroupLabel[itg] = resultSet.getString("tgLabel");
                        taskGroupLabelImage[itg] = resultSet.getString("tgImage");
                        Ntask = resultSet.getInt("tgNtasks");
                        // Sizes this group's task arrays from tgNtasks and adds that count to
                        // Ntasktotal, even if fewer task rows exist.
                        setNtask(itg, Ntask);

                        qry = "SELECT * FROM " + UserCommandCenter.dcuConfigName_BatchServerTasks +
                            " WHERE bsId=" + bsid +
                            " AND tgId=" + idtg +                            
                            " ORDER BY taskId";
                        // A separate Statement is needed because running a new query on stmt would
                        // close the group result set still being iterated; stmt3 and stmt4 below
                        // exist for the same reason.
                        Statement stmt2 = conn.createStatement();
                        ResultSet resultSet2 = stmt2.executeQuery(qry);

                        itask=0;
                        while(resultSet2.next())
                        {
                            idtask = resultSet2.getInt("taskId");
                            taskId[itg][itask] = idtask;
                            if(itask < Ntask)
                            {
                                taskLabel[itg][itask] = resultSet2.getString("taskLabel");
                                taskLabelImage[itg][itask] = resultSet2.getString("taskImage");
                                taskConfigWeb[itg][itask] = resultSet2.getString("taskConfigWeb");
                                taskValue[itg][itask] = resultSet2.getDouble("taskValue");
                                taskDisableParamValue[itg][itask] = resultSet2.getDouble("taskDisableValue");
                                
                                qry = "SELECT * FROM " + UserCommandCenter.dcuConfigName_BatchServerParameters +
                                    " WHERE bsId=" + bsid +
                                    " AND tgId=" + idtg +                               
                                    " AND taskId=" + idtask;
                                Statement stmt3 = conn.createStatement();
                                ResultSet resultSet3 = stmt3.executeQuery(qry);
                                iparam=0;
                                while(resultSet3.next())
                                {
                                    idparam = resultSet3.getInt("paramId");
                                    paramId[itg][itask][iparam] = idparam;
                                    if(iparam < Nmaxparam)
                                    {
                                        paramLabel[itg][itask][iparam] = resultSet3.getString("paramLabel");
                                        paramLabelImage[itg][itask][iparam] = resultSet3.getString("paramImage");
                                        paramConfigWeb[itg][itask][iparam] = resultSet3.getString("paramConfigWeb");
                                        paramFormat[itg][itask][iparam] = resultSet3.getInt("paramFormat");
                                        // Format 2 marks a selector parameter; only those load
                                        // selector values.
                                        if(paramFormat[itg][itask][iparam] == 2) // selector parameter
                                        {
                                            qry = "SELECT * FROM " + UserCommandCenter.dcuConfigName_BatchServerSelectorValues + 
                                                " WHERE bsId=" + bsid +
                                                " AND tgId=" + idtg +
                                                " AND taskId=" + idtask +  
                                                " AND paramId=" + idparam;
                                            Statement stmt4 = conn.createStatement();
                                            ResultSet resultSet4 = stmt4.executeQuery(qry);
                                            // Counts the selector rows to size the arrays, then
                                            // rewinds.
                                            resultSet4.last();
                                            Nselval = resultSet4.getRow();
                                            setNselval(itg, itask, iparam, Nselval);
                                            resultSet4.beforeFirst();
                                            iselval=0;
                                            while(resultSet4.next())
                                            {
                                                idselval = resultSet4.getInt("selvalId");
                                                selectorValueId[itg][itask][iparam][iselval]=idselval;
                                                selectorValueLabel[itg][itask][iparam][iselval] = resultSet4.getString("selvalLabel");
                                                selectorValueLabelImage[itg][itask][iparam][iselval] = resultSet4.getString("selvalImage");
                                                selectorValueValue[itg][itask][iparam][iselval] = resultSet4.getDouble("selvalValue");
                                                iselval++;
                                            }
                                        }                                
                                    }
                                    iparam++;
                                }                            
                            }
                            itask++;
                        }
                    }
                    itg++;
                }
                // Read batch from DB
                qry = "SELECT * FROM " + UserCommandCenter.dcuConfigName_BatchServerBatch +
                    " WHERE bsId=" + bsid;
                resultSet = stmt.executeQuery(qry);
                resultSet.last();
                // The batch count sizes all batch-level arrays through setNbatch.
                int Nbatch = resultSet.getRow();
                newCheckSum += Nbatch;
                setNbatch(Nbatch);

                resultSet.beforeFirst();
                int Nphase=0;
                int idbatch=0;
                int ibatch=0;
                // The sum starts here and covers initial phase IDs, batch IDs, cycle counts, phase
                // counts, executor IDs, phase parameters, interlock text bytes and start-condition
                // lists. checkBatchesFromDB must add exactly the same fields, or the two sums
                // differ and run restarts at every check.
                newCheckSum=0;
                double val[] = new double[1024];
                byte[] bv;
                while(resultSet.next())
                {
                    idbatch = resultSet.getInt("batchId");
                    batchId[ibatch] = idbatch;
                    String initPhases = resultSet.getString("initialPhaseId");
                    double[] inival = new double[128];
                    // At most 128 initial phase IDs are taken per batch.
                    int nv = UserCommand.getValuesFromString(initPhases, 128, inival);
                    initialPhaseId[ibatch] = new int[nv];
                    for(int iini = 0;iini < nv;iini++)
                    {
                        initialPhaseId[ibatch][iini] = (int)inival[iini];
                        newCheckSum += initialPhaseId[ibatch][iini];
                    }

                    // A positive value makes run start the batch at startup; a negative one makes
                    // it restart whenever it is idle and its initial phases are possible. The
                    // magnitude is the number of cycles per run, and 0xFFFFFFFF or more means no
                    // limit.
                    numberOfCycles[ibatch] = resultSet.getLong("numberOfCycles");
                    batchLabel[ibatch] = resultSet.getString("batchLabel");
                    batchLabelImage[ibatch] = resultSet.getString("batchImage");
                    newCheckSum += batchId[ibatch] + numberOfCycles[ibatch];
                    
                    qry = "SELECT * FROM " + UserCommandCenter.dcuConfigName_BatchServerBatchPhase +
                        " WHERE bsId=" + bsid +
                        " AND batchId=" + idbatch +
                        " ORDER BY phaseId";
                    // Own Statement, so that the batch result set on stmt stays open.
                    Statement stmt2 = conn.createStatement();
                    ResultSet resultSet2 = stmt2.executeQuery(qry);
                    resultSet2.last();
                    Nphase = resultSet2.getRow();
                    newCheckSum += Nphase;
                    // Allocates this batch's phase arrays with defaults of no start delay and no
                    // time limit.
                    setNphase(ibatch, Nphase);

                    resultSet2.beforeFirst();
                    int iphase=0;
                    while(resultSet2.next())
                    {
                        phaseId[ibatch][iphase] = resultSet2.getInt("phaseId");
                        executorTaskGroupId[ibatch][iphase] = resultSet2.getInt("executorTaskGroupId");
                        executorTaskId[ibatch][iphase] = resultSet2.getInt("executorTaskId");
                        executorBatchServerId[ibatch][iphase] = resultSet2.getInt("executorBatchServerId");
                        executorBatchId[ibatch][iphase] = resultSet2.getInt("executorBatchId");
                        // Both IDs must be non-negative for a task executor; anything else is
                        // treated as a sub-batch.
                        if(executorTaskGroupId[ibatch][iphase] >= 0 && executorTaskId[ibatch][iphase] >= 0)
                        {
                            executorIsTask[ibatch][iphase]=true;
                        }
                        else executorIsTask[ibatch][iphase]=false;
                        newCheckSum += phaseId[ibatch][iphase] +
                            executorTaskGroupId[ibatch][iphase] +
                            executorTaskId[ibatch][iphase];
                        newCheckSum += executorBatchServerId[ibatch][iphase] +
                            executorBatchId[ibatch][iphase];
                        String phparam = resultSet2.getString("phaseParameters");
                        double[] val2 = new double[1024];
                        // Up to 1024 phase parameters are read, but updateThread sends only the
                        // first Nmaxparam of them.
                        int Nparams = UserCommand.getValuesFromString(phparam, 1024, val2);
                        phaseParametersValues[ibatch][iphase] = new double[Nparams];
                        for(int i = 0;i < Nparams;i++) 
                        {
                            phaseParametersValues[ibatch][iphase][i]=val2[i];
                            newCheckSum += phaseParametersValues[ibatch][iphase][i];
                        }
                        String ilocks = resultSet2.getString("interlocksTaskId");
                        setInterlocks(ibatch, iphase, ilocks);
                        if(ilocks != null)
                        {
                            // The interlock text enters the sum as the sum of its bytes.
                            bv = ilocks.getBytes();
                            for(int ib=0;ib < bv.length;ib++)
                                newCheckSum += bv[ib];
                        }
                        // The start delay and time limit overwrite the defaults; they are not part
                        // of the sum, so changing only them does not restart the server.
                        startDelayMsec[ibatch][iphase] = resultSet2.getLong("startDelayMsec");
                        maxExecutionTimeMsec[ibatch][iphase] = resultSet2.getLong("maxExecutionTimeMsec");
                        
                        String phcond = resultSet2.getString("phaseStartConditionPhaseId");
                        Nparams = UserCommand.getValuesFromString(phcond, 1024, val);
                        // A negative first value empties the list, even when more values follow.
                        if(Nparams > 0 && val[0] < 0) Nparams=0;
                        phaseStartConditionPhaseId[ibatch][iphase] = new int[Nparams];
                        for(int i = 0;i < Nparams;i++)
                        {
                            phaseStartConditionPhaseId[ibatch][iphase][i] = (int)val[i];
                            newCheckSum += phaseStartConditionPhaseId[ibatch][iphase][i];
                        }

                        phcond = resultSet2.getString("phaseStartConditionBatchServerId");
                        Nparams = UserCommand.getValuesFromString(phcond, 1024, val);
                        if(Nparams > 0 && val[0] < 0) Nparams=0;
                        phaseStartConditionBatchServerId[ibatch][iphase] = new int[Nparams];
                        for(int i = 0;i < Nparams;i++)
                        {
                            phaseStartConditionBatchServerId[ibatch][iphase][i] = (int)val[i];
                            newCheckSum += phaseStartConditionBatchServerId[ibatch][iphase][i];
                        }

                        phcond = resultSet2.getString("phaseStartConditionBatchId");
                        Nparams = UserCommand.getValuesFromString(phcond, 1024, val);
                        if(Nparams > 0 && val[0] < 0) Nparams=0;
                        phaseStartConditionBatchId[ibatch][iphase] = new int[Nparams];
                        for(int i = 0;i < Nparams;i++)
                        {
                            phaseStartConditionBatchId[ibatch][iphase][i] = (int)val[i];
                            newCheckSum += phaseStartConditionBatchId[ibatch][iphase][i];
                        }

                        // Labels and images are not summed either.
                        phaseLabel[ibatch][iphase] = resultSet2.getString("phaseLabel");
                        phaseLabelImage[ibatch][iphase] = resultSet2.getString("phaseImage");
                        iphase++;
                    }
                    ibatch++;
                }
            }
            mess = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return mess;
    }
    
    /**
     * Parses an interlock text such as "3.01 AND 3.02 OR 4.01" into OR groups of AND lists. Each
     * group's text, with AND turned into commas, goes to UserCommand.getValuesFromString, and the
     * count it returns sets the group's length; the text after OR is parsed in the next round.
     */
    public void setInterlocks(int batchIndex, int phaseIndex, String ilocks)
    {
        if(ilocks == null)
        {
            // Without interlock text there is one null group, which interlocksSatisfied skips, so
            // the phase is never interlocked.
            interlocksTaskId[batchIndex][phaseIndex] = new double[1][];
            return;
        }
        double[] val = new double[1024];
        int ntask=0;
        // Find how many OR there are:
        int nOr = (ilocks.length()-ilocks.replace("OR", "").length())/2 + 1;
        // OR is counted by the drop in length when it is removed: "a OR b OR c" loses 4
        // characters, giving 4/2+1 = 3 groups; only uppercase OR counts.
        interlocksTaskId[batchIndex][phaseIndex] = new double[nOr][];
        for(int ior = 0;ior < nOr;ior++)
        {
            int orinx = ilocks.indexOf("OR");
            // No OR left, or one at the very start: the group runs to the end of the text.
            if(orinx < 1) orinx=ilocks.length();
            String oneCond = ilocks.substring(0, orinx);
            oneCond = oneCond.replace("AND", ",");
            ntask = UserCommand.getValuesFromString(oneCond, 1024, val);
            if(ntask > 0)
            {
                interlocksTaskId[batchIndex][phaseIndex][ior] = new double[ntask];
                for(int itask = 0;itask < ntask;itask++)
                {
                    interlocksTaskId[batchIndex][phaseIndex][ior][itask] = val[itask];
                }
                // Drops the parsed group and its OR before the next round; for the last group the
                // text is left as it is.
                if(orinx < ilocks.length()-3)
                    ilocks = ilocks.substring(orinx+2);
            }
            else
            {
                // An empty group is stored as null and skipped when interlocks are checked.
                interlocksTaskId[batchIndex][phaseIndex][ior] = null;
            }
        }
    }

    // Check for changes in batches, just re-read needed information from them!
    public String checkBatchesFromDB(int bsid, Connection conn)
    {
        // Recomputes newCheckSum from the batch and phase tables using the same fields as
        // readBatchServerFromDB, in local variables that shadow the fields, so the loaded
        // configuration is left untouched. Phases are read without ordering, which does not change
        // a sum. On an exception the sum keeps the partial value it reached, and null is returned
        // in all cases.
        String mess=null;
        
        try
        {
            Statement stmt = conn.createStatement();
            // Make sure we always use the last-started configuration name.
            stmt.executeUpdate("USE " + UserCommandCenter.dcuConfigName);
            String qry = "SELECT * FROM " + UserCommandCenter.dcuConfigName_BatchServerBatch +
                " WHERE bsId=" + bsid;
            ResultSet resultSet = stmt.executeQuery(qry);
            resultSet.last();
            int Nbatch = resultSet.getRow();
            newCheckSum += Nbatch;
            resultSet.beforeFirst();
            int Nphase=0;
            int idbatch=0;
            int ibatch=0;
            // The sum starts here, as in readBatchServerFromDB.
            newCheckSum=0;
            double val[] = new double[1024];
            byte[] bv;
            
            while(resultSet.next())
            {
                idbatch = resultSet.getInt("batchId");
                int batchId = idbatch;
                String initPhases = resultSet.getString("initialPhaseId");
                double[] inival = new double[128];
                int nv = UserCommand.getValuesFromString(initPhases, 128, inival);
                int[] initialPhaseId = new int[nv];
                for(int iini = 0;iini < nv;iini++)
                {
                    initialPhaseId[iini] = (int)inival[iini];
                    newCheckSum += initialPhaseId[iini];
                }

                long numberOfCycles = resultSet.getLong("numberOfCycles");
                newCheckSum += batchId + numberOfCycles;
                
                qry = "SELECT * FROM " + UserCommandCenter.dcuConfigName_BatchServerBatchPhase +
                    " WHERE bsId=" + bsid +
                    " AND batchId=" + idbatch;
                Statement stmt2 = conn.createStatement();
                ResultSet resultSet2 = stmt2.executeQuery(qry);
                resultSet2.last();
                Nphase = resultSet2.getRow();
                newCheckSum += Nphase;

                resultSet2.beforeFirst();
                int iphase=0;
                while(resultSet2.next())
                {
                    int phaseId = resultSet2.getInt("phaseId");
                    int executorTaskGroupId = resultSet2.getInt("executorTaskGroupId");
                    int executorTaskId = resultSet2.getInt("executorTaskId");
                    int executorBatchServerId = resultSet2.getInt("executorBatchServerId");
                    int executorBatchId = resultSet2.getInt("executorBatchId");
                    newCheckSum += phaseId +
                                   executorTaskGroupId +
                                   executorTaskId;
                    newCheckSum += executorBatchServerId +
                                   executorBatchId;

                    String phparam = resultSet2.getString("phaseParameters");
                    double[] val2 = new double[1024];
                    int Nparams = UserCommand.getValuesFromString(phparam, 1024, val2);
                    double[] phaseParametersValues = new double[Nparams];
                    for(int i = 0;i < Nparams;i++) 
                    {
                        phaseParametersValues[i]=val2[i];
                        newCheckSum += phaseParametersValues[i];
                    }

                    String ilocks = resultSet2.getString("interlocksTaskId");
                    if(ilocks != null)
                    {
                        bv = ilocks.getBytes();
                        for(int ib=0;ib < bv.length;ib++)
                            newCheckSum += bv[ib];
                    }
                    
                    String phcond = resultSet2.getString("phaseStartConditionPhaseId");
                    Nparams = UserCommand.getValuesFromString(phcond, 1024, val);
                    if(Nparams > 0 && val[0] < 0) Nparams=0;
                    int[] phaseStartConditionPhaseId = new int[Nparams];
                    for(int i = 0;i < Nparams;i++) 
                    {
                        phaseStartConditionPhaseId[i] = (int)val[i];
                        newCheckSum += phaseStartConditionPhaseId[i];
                    }

                    phcond = resultSet2.getString("phaseStartConditionBatchServerId");
                    Nparams = UserCommand.getValuesFromString(phcond, 1024, val);
                    if(Nparams > 0 && val[0] < 0) Nparams=0;
                    int[] phaseStartConditionBatchServerId = new int[Nparams];
                    for(int i = 0;i < Nparams;i++)
                    {
                        phaseStartConditionBatchServerId[i] = (int)val[i];
                        newCheckSum += phaseStartConditionBatchServerId[i];
                    }

                    phcond = resultSet2.getString("phaseStartConditionBatchId");
                    Nparams = UserCommand.getValuesFromString(phcond, 1024, val);
                    if(Nparams > 0 && val[0] < 0) Nparams=0;
                    int[] phaseStartConditionBatchId = new int[Nparams];
                    for(int i = 0;i < Nparams;i++)
                    {
                        phaseStartConditionBatchId[i] = (int)val[i];
                        newCheckSum += phaseStartConditionBatchId[i];
                    }

                    iphase++;
                }
                ibatch++;
            }
            mess = null;
        }
        catch(Exception e)
        {
            // ignore
        }
        return mess;
    }
    
    
    //
    // Method to add batch server into configuration DB
    //
    public String addBatchServerToDB(Connection conn)
    {
        // Writes this server's configuration into five tables (server row, task groups, tasks,
        // parameters, selector values); batches and phases are not written. Each table gets one
        // INSERT with one placeholder group per row, bound by executeInsert. Returns null when all
        // succeed, otherwise the preset error text.
        String mess=null;
        int bsid = ID;
        
        try
        {
            mess = "Error inserting batch server " + bsid + "into configuration DB";
            
            // Input IDs as a plain comma list, for example 10,11,12.
            String stin = "";
            for(int i = 0;i < cfunInputId.length;i++)
            {
                stin += String.valueOf(cfunInputId[i]);
                if(i < cfunInputId.length-1)
                    stin += ",";
            }
            String stout, stdest="";
            for(int i = 0;i < cfunOutputId.length;i++)
            {
                stout = "";
                for(int j = 0;j < cfunOutputId[i].length;j++)
                {
                    stout += String.valueOf(cfunOutputId[i][j]);
                    if(j < cfunOutputId[i].length-1)
                        stout += ",";
                }
                // Each nonempty destination adds "[ids];", so destinations [5,6] and [7] give
                // "[5,6];[7];", which the next steps trim and wrap into "[[5,6];[7]]"; with no
                // nonempty destination, trimming the empty string throws and the method returns
                // its error text.
                if(!stout.isEmpty())
                    stdest += "[" + stout + "];";
            }
            // remove last ;
            stdest = stdest.substring(0, stdest.length()-1);
            if(!stdest.isEmpty()) stdest = "[" + stdest + "]";
            
            // USE selects the configuration database before the inserts, as the readers do.
            Statement stmt = conn.createStatement();
            // Make sure we always use the last-started configuration name.
            stmt.executeUpdate("USE " + UserCommandCenter.dcuConfigName);
            List<Object> values = new ArrayList<Object>();
            String req = "INSERT INTO " + UserCommandCenter.dcuConfigName_BatchServer + 
                " (bsId, bsLabel, bsImage, bsNmaxparam, bsNparallel, bsInputFun, bsOutputFun," + 
                "bsNtaskGroups, bsDisableValue) VALUES " +
                "(?, ?, ?, ?, ?, ?, ?, ?, ?)";
            values.add(bsid);
            // String.valueOf turns a null label into the text null.
            values.add(String.valueOf(label));
            values.add(String.valueOf(labelImage));
            values.add(Nmaxparam);
            values.add(Nparallel);
            values.add(stin);
            values.add(stdest);
            // The group count is taken from the length of taskGroupLabel.
            values.add(taskGroupLabel.length);
            values.add(disableTaskValue);
            // The server row is inserted first; a failure here skips every following table.
            executeInsert(conn, req, values);

            values.clear();
            req = "INSERT INTO " + UserCommandCenter.dcuConfigName_BatchServerTaskGroups +
                " (bsId, tgId, tgNtasks, tgLabel, tgImage) VALUES ";
            for(int itg = 0;itg < taskGroupLabel.length;itg++)
            {
                int tgid = taskGroupId[itg];
                int Ntask=taskLabel[itg].length;                    
                req += "(?, ?, ?, ?, ?) ";
                values.add(bsid);
                values.add(tgid);
                values.add(Ntask);
                values.add(String.valueOf(taskGroupLabel[itg]));
                values.add(String.valueOf(taskGroupLabelImage[itg]));
                req += ",";
            }
            // Drops the trailing comma after the last row group.
            req = req.substring(0, req.length()-1);
            executeInsert(conn, req, values);
            
            values.clear();
            req = "INSERT INTO " + UserCommandCenter.dcuConfigName_BatchServerTasks +
                "(bsId, tgId, taskId, taskLabel, taskImage, taskConfigWeb, taskValue, taskDisableValue) VALUES";
            for(int itg = 0;itg < taskGroupLabel.length;itg++)
            {
                int tgid = taskGroupId[itg];
                int Ntask=taskLabel[itg].length;
                for(int itask = 0;itask < Ntask;itask++)
                {
                    int taskid = taskId[itg][itask];
                    req += "(?, ?, ?, ?, ?, ?, ?, ?) ";
                    values.add(bsid);
                    values.add(tgid);
                    values.add(taskid);
                    values.add(String.valueOf(taskLabel[itg][itask]));
                    values.add(String.valueOf(taskLabelImage[itg][itask]));
                    values.add(String.valueOf(taskConfigWeb[itg][itask]));
                    values.add(taskValue[itg][itask]);
                    values.add(taskDisableParamValue[itg][itask]);
                    req += ",";
                }
            }
            req = req.substring(0, req.length()-1);
            executeInsert(conn, req, values);

            values.clear();
            req = "INSERT INTO " + UserCommandCenter.dcuConfigName_BatchServerParameters +
                "(bsId,tgId,taskId,paramId,paramNselectorValues,paramLabel,paramImage,paramConfigWeb,paramFormat) VALUES";
            for(int itg = 0;itg < taskGroupLabel.length;itg++)
            {
                int tgid = taskGroupId[itg];
                int Ntask=taskLabel[itg].length;
                for(int itask = 0;itask < Ntask;itask++)
                {
                    int taskid = taskId[itg][itask];
                    int Nparam=paramLabel[itg][itask].length;                    
                    for(int iparam = 0;iparam < Nparam;iparam++)
                    {
                        int paramid = paramId[itg][itask][iparam];
                        int Nselval=0;
                        // Parameters without selector arrays are stored with 0 selector values.
                        if(selectorValueLabel[itg][itask][iparam] != null)
                            Nselval = selectorValueLabel[itg][itask][iparam].length;
                        req += "(?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                        values.add(bsid);
                        values.add(tgid);
                        values.add(taskid);
                        values.add(paramid);
                        values.add(Nselval);
                        values.add(String.valueOf(paramLabel[itg][itask][iparam]));
                        values.add(String.valueOf(paramLabelImage[itg][itask][iparam]));
                        values.add(String.valueOf(paramConfigWeb[itg][itask][iparam]));
                        values.add(paramFormat[itg][itask][iparam]);
                        req += ",";
                    }
                }
            }
            req = req.substring(0, req.length()-1);
            executeInsert(conn, req, values);

            values.clear();
            req = "INSERT INTO " + UserCommandCenter.dcuConfigName_BatchServerSelectorValues +
                "(bsId, tgId, taskId, paramId, selvalId, selvalLabel, selvalImage, selvalValue) VALUES";
            for(int itg = 0;itg < taskGroupLabel.length;itg++)
            {
                int tgid = taskGroupId[itg];
                int Ntask=taskLabel[itg].length;
                for(int itask = 0;itask < Ntask;itask++)
                {
                    int taskid = taskId[itg][itask];
                    int Nparam=paramLabel[itg][itask].length;                    
                    for(int iparam = 0;iparam < Nparam;iparam++)
                    {
                        int paramid = paramId[itg][itask][iparam];
                        int Nselval=0;
                        if(selectorValueLabel[itg][itask][iparam] != null)
                            Nselval = selectorValueLabel[itg][itask][iparam].length;
                        for(int iselval = 0;iselval < Nselval;iselval++)
                        {
                            int selvalid = selectorValueId[itg][itask][iparam][iselval];
                            req += "(?, ?, ?, ?, ?, ?, ?, ?)";
                            values.add(bsid);
                            values.add(tgid);
                            values.add(taskid);
                            values.add(paramid);
                            values.add(selvalid);
                            values.add(String.valueOf(selectorValueLabel[itg][itask][iparam][iselval]));
                            values.add(String.valueOf(selectorValueLabelImage[itg][itask][iparam][iselval]));
                            values.add(selectorValueValue[itg][itask][iparam][iselval]);
                            req += ",";
                        }
                    }
                }
            }
            // Without selector parameters there is no row to insert.
            if(!values.isEmpty())
            {
                req = req.substring(0, req.length()-1);
                executeInsert(conn, req, values);
            }
            mess=null;
        }
        catch(Exception e)
        {
            
        }
        return mess;
    }
    
    
    // Execute an insert statement binding the given values in order
    private static void executeInsert(Connection conn, String req, List<Object> values) throws SQLException
    {
        // Binds values 1-based in list order, so the list must follow the placeholders of the
        // statement text; the statement is closed in finally, and any SQLException reaches the
        // caller.
        PreparedStatement pstmt = conn.prepareStatement(req);
        try
        {
            for(int i = 0;i < values.size();i++)
                pstmt.setObject(i+1, values.get(i));
            pstmt.executeUpdate();
        }
        finally
        {
            pstmt.close();
        }
    }
    
    // Static method to reset configuration: Drops and recreates all
    // batch server-related tables.
    static public String resetConfig(Connection conn, Statement stmt, boolean eraseOldBatches)
    {
        // Drops and recreates all seven batch server tables (server, task groups, tasks,
        // parameters, selector values, batches, phases) as MyISAM tables, so existing rows are
        // lost. mess names the table being handled, so on failure it tells which step broke, and
        // it is null after full success.
        String mess=null;

        /* Erase tables belonging to 'batch server' */
        try
        {
            mess = "Error creating/erasing " + UserCommandCenter.dcuConfigName_BatchServer + 
                "database table";
            // Check if table on corect position exists. If yes, replace it
            stmt.executeUpdate("USE " + UserCommandCenter.dcuConfigName);
            // Table existence is checked through JDBC metadata in the configuration catalog, so
            // DROP runs only for tables that exist.
            DatabaseMetaData dbm = conn.getMetaData();
            ResultSet resultSet = dbm.getTables(UserCommandCenter.dcuConfigName, null, 
                UserCommandCenter.dcuConfigName_BatchServer, null); 
            if(resultSet.next()) 
            {
                String s_del = "DROP TABLE " + UserCommandCenter.dcuConfigName_BatchServer;
                stmt.executeUpdate(s_del);
            }
            
            // Create server table
            String s_tab_archive = "CREATE TABLE " + UserCommandCenter.dcuConfigName_BatchServer +
                "(" +
                "bsId INT," + // batch server id
                "bsLabel VARCHAR(256)," + // server label
                "bsImage VARCHAR(256)," + // server image
                "bsNmaxparam INT," + // maximum parameters in tasks
                "bsNparallel INT," + // maximum parallel threads
                "bsInputFun VARCHAR(1024)," + // input functions Id string separated by ","
                // string format: "[2,3,4]"
                "bsOutputFun VARCHAR(1024)," + // output functions Id string separated by ","
                // string format: "[[2,3];[6,4]]"
                "bsNtaskGroups INT," + // number of task groups below
                "bsDisableValue DOUBLE, " + // value which must be set for all outputs (for task, parameter and phase Id)
                "PRIMARY KEY (bsId)) ENGINE = MYISAM";
            stmt.executeUpdate(s_tab_archive);

            // Create task group list for Batch server
            mess = "Error creating/erasing " + UserCommandCenter.dcuConfigName_BatchServerTaskGroups + 
                "database table";
            resultSet = dbm.getTables(UserCommandCenter.dcuConfigName, null, 
                UserCommandCenter.dcuConfigName_BatchServerTaskGroups, null); 
            if(resultSet.next()) 
            {
                String s_del = "DROP TABLE " + UserCommandCenter.dcuConfigName_BatchServerTaskGroups;
                stmt.executeUpdate(s_del);
            }
            s_tab_archive = "CREATE TABLE " + UserCommandCenter.dcuConfigName_BatchServerTaskGroups +
                "(" +
                "bsId INT," + // batch server id
                "tgId INT," + // task group id
                "tgNtasks INT," + // number of tasks in the group
                "tgLabel VARCHAR(256)," + // task group label
                "tgImage VARCHAR(256)) ENGINE = MYISAM";
            stmt.executeUpdate(s_tab_archive);
            
            // Create task list for Batch server
            mess = "Error creating/erasing " + UserCommandCenter.dcuConfigName_BatchServerTasks + "database table";
            resultSet = dbm.getTables(UserCommandCenter.dcuConfigName, null, 
                UserCommandCenter.dcuConfigName_BatchServerTasks, null); 
            if(resultSet.next()) 
            {
                String s_del = "DROP TABLE " + UserCommandCenter.dcuConfigName_BatchServerTasks;
                stmt.executeUpdate(s_del);
            }
            s_tab_archive = "CREATE TABLE " + UserCommandCenter.dcuConfigName_BatchServerTasks + "(" +
                "bsId INT," + // batch server id
                "tgId INT," + // task group id
                "taskId INT," + // task id
                "taskLabel VARCHAR(256)," + // task label
                "taskImage VARCHAR(256)," + // task image
                "taskConfigWeb VARCHAR(256)," + // task configuration page address
                "taskValue DOUBLE," + // task standard command value (to be sent out)
                "taskDisableValue DOUBLE " + // task disable parameter value
                ") ENGINE = MYISAM";
            stmt.executeUpdate(s_tab_archive);

            // Create task parameter list for Batch server
            mess = "Error creating/erasing " + UserCommandCenter.dcuConfigName_BatchServerParameters + "database table";
            resultSet = dbm.getTables(UserCommandCenter.dcuConfigName, null, 
                UserCommandCenter.dcuConfigName_BatchServerParameters, null); 
            if(resultSet.next()) 
            {
                String s_del = "DROP TABLE " + UserCommandCenter.dcuConfigName_BatchServerParameters;
                stmt.executeUpdate(s_del);
            }
            s_tab_archive = "CREATE TABLE " + UserCommandCenter.dcuConfigName_BatchServerParameters + "(" +
                "bsId INT," + // batch server id
                "tgId INT," + // task group id
                "taskId INT," + // task id
                "paramId INT," + // parameter id
                "paramNselectorValues INT," + // Number of selector values when format is selector
                "paramLabel VARCHAR(256)," + // parameter label
                "paramImage VARCHAR(256)," + // parameter image
                "paramConfigWeb VARCHAR(256)," + // parameter configuration page address
                "paramFormat INT " + // parameter format
                ") ENGINE = MYISAM";
            stmt.executeUpdate(s_tab_archive);

            // Create selector value list for Batch server
            mess = "Error creating/erasing " + UserCommandCenter.dcuConfigName_BatchServerSelectorValues + "database table";
            resultSet = dbm.getTables(UserCommandCenter.dcuConfigName, null, 
                UserCommandCenter.dcuConfigName_BatchServerSelectorValues, null); 
            if(resultSet.next()) 
            {
                String s_del = "DROP TABLE " + UserCommandCenter.dcuConfigName_BatchServerSelectorValues;
                stmt.executeUpdate(s_del);
            }
            s_tab_archive = "CREATE TABLE " + UserCommandCenter.dcuConfigName_BatchServerSelectorValues + "(" +
                "bsId INT," + // batch server id
                "tgId INT," + // task group id
                "taskId INT," + // task id
                "paramId INT," + // parameter id
                "selvalId INT," + // selector value id
                "selvalLabel VARCHAR(256)," + // Selector label
                "selvalImage VARCHAR(256)," + // Selector image
                "selvalValue DOUBLE" + // Selector command value for automatic control
                ") ENGINE = MYISAM";
            stmt.executeUpdate(s_tab_archive);

            // Create batch list for Batch server
            mess = "Error creating/erasing " + UserCommandCenter.dcuConfigName_BatchServerBatch + "database table";
            resultSet = dbm.getTables(UserCommandCenter.dcuConfigName, null, 
                UserCommandCenter.dcuConfigName_BatchServerBatch, null); 
            if(resultSet.next()) 
            {
                String s_del = "DROP TABLE " + UserCommandCenter.dcuConfigName_BatchServerBatch;
                stmt.executeUpdate(s_del);
            }      
            String s_tab_batch = "CREATE TABLE " + UserCommandCenter.dcuConfigName_BatchServerBatch + "(" +
                "bsId INT," + // batch server id
                "batchId INT," + // batch id
                "initialPhaseId VARCHAR(512)," + // initial phases for this batch, format "[0, 1, 2, 3]".
                "numberOfCycles BIGINT," + // number of cycles. When positive, the batch is started at initialization.
                // When negative, the batch is restarted whenever all its initial phases are possible.
                "batchDisplayProperties VARCHAR(4096)," + 
                "batchLabel VARCHAR(512)," + // batch label
                "batchImage VARCHAR(512)) " + // batch image
                "ENGINE = MYISAM";
            stmt.executeUpdate(s_tab_batch);
            
            // Create Batch Phase list for batch server
            mess = "Error creating/erasing " + UserCommandCenter.dcuConfigName_BatchServerBatchPhase + "database table";
            resultSet = dbm.getTables(UserCommandCenter.dcuConfigName, null, 
                UserCommandCenter.dcuConfigName_BatchServerBatchPhase, null); 
            if(resultSet.next()) 
            {
                String s_del = "DROP TABLE " + UserCommandCenter.dcuConfigName_BatchServerBatchPhase;
                stmt.executeUpdate(s_del);
            }      

            String s_tab_phase = "CREATE TABLE " + UserCommandCenter.dcuConfigName_BatchServerBatchPhase + "(" +
                "bsId INT," + // batch server id
                "batchId INT," + // batch id
                "phaseId INT," + // phase id
                "executorTaskGroupId INT," + // task group id executing this batch phase, or -1 for sub-batch
                "executorTaskId INT," + // task id executing this batch phase, -1 for sub-batch
                "executorBatchServerId INT," + // batch server id executing the sub-batch (could be other batch server)
                "executorBatchId INT," + // ID of batch which executes this sub-phase, or -1 for real task
                "phaseParameters VARCHAR(4096)," + // Real-valued parameters sent to task. Format "[1, 2, 3, 4]"
                "interlocksTaskId VARCHAR(1024)," + // Tasks which must be done to start this task.
                // Define ID as task groupId + taskId/100, conditions joined with AND / OR.
                "startDelayMsec BIGINT," + // Time in msec which must elapse after starting batch phase until task is launched (0=undelayed).
                "maxExecutionTimeMsec BIGINT," + // Maximum time which a phase may run before to be cancelled and failed.
                // When exceeded, then the phase result is set to 1000 + phase Id.
                "phaseStartConditionPhaseId VARCHAR(1024)," + // Phase IDs which must be finished before this phase can be executed.
                // Format "[0, 1, 2, 3]". When using -1 at first position, then no condition is defined.
                "phaseStartConditionBatchServerId VARCHAR(1024)," + // Batch server IDs which must be finished before this phase can be executed.
                // Format "[30, 31, 32, 33]". When using -1 at first position, then no condition is defined.
                "phaseStartConditionBatchId VARCHAR(1024)," + // Batch IDs which must be finished before this phase can be executed.
                // Format "[0, 1, 2, 3]". When using -1 at first position, then no condition is defined.
                "phaseLabel VARCHAR(256)," + // Phase label
                "phaseImage VARCHAR(256)) " + // Phase image
                "ENGINE = MYISAM";
            stmt.executeUpdate(s_tab_phase);

            mess=null;
        }
        catch(Exception e)
        {
            
        }

        return mess;
    }

    //
    // Set number of parallel tasks in this server
    //
    public void setNparallel(int N)
    {
        // Stores the slot count only; run sizes the slot arrays from it when it next starts its
        // main loop.
        Nparallel = N;
    }
    
    //
    // Set maximum number of parameters per task
    //
    public void setNmaxparam(int N)
    {
        // Read by setNtask to size each task's parameter arrays, so it is set before task groups
        // are read.
        Nmaxparam=N;
    }
    
    //
    // Set number of batch server input functions
    //
    public void setNinputs(int N)
    {
        // Fresh arrays replace any previous IDs and widths.
        cfunInputId = new int[N];
        cfunInputSize = new int[N];
    }
    
    //
    // Set number of destinations
    //
    public void setNdestinations(int N)
    {
        // The inner arrays stay null until setNoutputs sizes each destination.
        cfunOutputId = new int[N][];
        cfunOutputSize = new int[N][];
    }
    
    //
    // Set number of output functions for one destination
    //
    public void setNoutputs(int idest, int N)
    {
        // Sizes the ID and width rows of one destination.
        cfunOutputId[idest] = new int[N];
        cfunOutputSize[idest] = new int[N];
    }
    
    //
    // Set number of task groups into which we use tasks
    // Automatically initialize task arrays
    //
    public void setNtaskgroups(int N)
    {
        // Resets Ntasktotal because setNtask adds to it per group; every task-level array is
        // replaced, and the inner arrays stay null until setNtask.
        Ntasktotal=0;
        
        taskGroupId = new int[N];
        taskGroupLabel = new String[N];
        taskGroupLabelImage = new String[N];
        taskId = new int[N][];
        taskLabel = new String[N][];        
        taskLabelImage = new String[N][];
        taskConfigWeb = new String[N][];
        taskValue = new double[N][];
        taskDisableParamValue = new double[N][];
        paramId = new int[N][][];
        paramLabel = new String[N][][];
        paramLabelImage = new String[N][][];
        paramConfigWeb = new String[N][][];
        paramFormat = new int[N][][];
        selectorValueId = new int[N][][][];
        selectorValueLabel = new String[N][][][];
        selectorValueLabelImage = new String[N][][][];
        selectorValueValue = new double[N][][][];
    }    

    //
    // Set number of tasks in one group
    // Automatically initialize param arrays
    //
    public void setNtask(int itg, int N)
    {
        // Adds N to Ntasktotal, so calling it twice for one group counts that group twice.
        Ntasktotal += N;
        
        taskId[itg] = new int[N];
        taskLabel[itg] = new String[N];
        taskLabelImage[itg] = new String[N];        
        taskConfigWeb[itg] = new String[N];
        taskValue[itg] = new double[N];
        taskDisableParamValue[itg] = new double[N];
        paramId[itg] = new int[N][];
        paramLabel[itg] = new String[N][];
        paramLabelImage[itg] = new String[N][];
        paramConfigWeb[itg] = new String[N][];
        paramFormat[itg] = new int[N][];
        selectorValueId[itg] = new int[N][][];
        selectorValueLabel[itg] = new String[N][][];
        selectorValueLabelImage[itg] = new String[N][][];
        selectorValueValue[itg] = new double[N][][];
        for(int itask = 0;itask < N;itask++)
        {
            // With Nmaxparam 0 the parameter arrays stay null, and a parameter row for the task
            // makes readBatchServerFromDB fail on the store, caught by its handler.
            if(Nmaxparam > 0)
            {
                paramId[itg][itask] = new int[Nmaxparam];
                paramLabel[itg][itask] = new String[Nmaxparam];
                paramLabelImage[itg][itask] = new String[Nmaxparam];
                paramConfigWeb[itg][itask] = new String[Nmaxparam];
                paramFormat[itg][itask] = new int[Nmaxparam];
                selectorValueId[itg][itask] = new int[Nmaxparam][];
                selectorValueLabel[itg][itask] = new String[Nmaxparam][];
                selectorValueLabelImage[itg][itask] = new String[Nmaxparam][];
                selectorValueValue[itg][itask] = new double[Nmaxparam][];
            }
        }
    } 

    //
    // Set number of selector values of one parameter
    //
    public void setNselval(int itg, int itask, int iparam, int N)
    {
        // Sizes the four selector arrays of one parameter; readBatchServerFromDB fills them in row
        // order.
        selectorValueId[itg][itask][iparam] = new int[N];
        selectorValueLabel[itg][itask][iparam] = new String[N];
        selectorValueLabelImage[itg][itask][iparam] = new String[N];        
        selectorValueValue[itg][itask][iparam] = new double[N];
    }
    
    //
    // Set number of batches
    //
    public void setNbatch(int N)
    {
        // Prepare all arrays for N batches
        batchId = new int[N];
        // Replaces all batch-level arrays; the phase-level rows stay null until setNphase, and
        // runtime flags such as phaseFinished are allocated separately in run.
        initialPhaseId = new int[N][];
        numberOfCycles = new long[N];
        batchLabel = new String[N];
        batchLabelImage = new String[N];
        batchDisplayProperties = new String[N];
        phaseId = new int[N][];
        executorIsTask = new boolean[N][];
        executorTaskGroupId = new int[N][];
        executorTaskId = new int[N][];
        executorBatchServerId = new int[N][];
        executorBatchId = new int[N][];
        interlocksTaskId = new double[N][][][];
        startDelayMsec = new long[N][];
        maxExecutionTimeMsec = new long[N][];
        phaseParametersValues = new double[N][][];
        phaseStartConditionPhaseId = new int[N][][];
        phaseStartConditionBatchServerId = new int[N][][];
        phaseStartConditionBatchId = new int[N][][];
        phaseLabel = new String[N][];
        phaseLabelImage = new String[N][];
    }

    //
    // Set number of phases in one batch
    //
    public void setNphase(int ibatch, int N)
    {
        // Prepare all arrays for N phases
        phaseId[ibatch] = new int[N];
        // Allocates every phase-level array of one batch.
        executorIsTask[ibatch] = new boolean[N];
        executorTaskGroupId[ibatch] = new int[N];
        executorTaskId[ibatch] = new int[N];
        executorBatchServerId[ibatch] = new int[N];
        executorBatchId[ibatch] = new int[N];
        interlocksTaskId[ibatch] = new double[N][][];
        startDelayMsec[ibatch] = new long[N];
        maxExecutionTimeMsec[ibatch] = new long[N];
        for(int i = 0;i < N;i++)
        {
            startDelayMsec[ibatch][i]=0;
            // Long.MAX_VALUE disables the timeout in run until the database value replaces it.
            maxExecutionTimeMsec[ibatch][i]=Long.MAX_VALUE;
        }
        phaseParametersValues[ibatch] = new double[N][];
        phaseStartConditionPhaseId[ibatch] = new int[N][];
        phaseStartConditionBatchServerId[ibatch] = new int[N][];
        phaseStartConditionBatchId[ibatch] = new int[N][];
        phaseLabel[ibatch] = new String[N];
        phaseLabelImage[ibatch] = new String[N];
    }
    
    // Static method to extract label and image URL from string with 
    // single double // separator
    public static void getLabelAndImage(String labelAndImage, String[] label, 
        String[] image)
    {
        // Splits at the first "//": "Mix//ab" gives label Mix and image ab. Without "//", or with
        // fewer than two characters after it, the whole text is the label and the image is empty,
        // so "Mix//a" stays one label. Results go into element 0 of the arrays passed in.
        int iimg = labelAndImage.indexOf("//");
        if(iimg < 0) 
        {
            label[0]=labelAndImage;
            image[0]="";
        }
        else if(iimg+3 >= labelAndImage.length())
        {
            label[0]=labelAndImage;
            image[0]="";
        }
        else 
        {
            label[0]=labelAndImage.substring(0, iimg);
            image[0]=labelAndImage.substring(iimg+2);
        }
    }
    
    // Check interlocks for batch phase: true when any OR condition has all its tasks done
    boolean interlocksSatisfied(int ibatch, int iphase)
    {
        // OR of AND groups: the first group whose tasks are all done gives true. Example: groups
        // [3.01, 3.02] and [4.01] with task 3.02 not done and 4.01 done: the first group fails,
        // the second passes, and the result is true. When every group is null, the initial true is
        // returned.
        boolean iLockOk=true;
        int itg2, ior;
        int nOr = interlocksTaskId[ibatch][iphase].length;
        for(ior = 0;ior < nOr;ior++)
        {
            if(interlocksTaskId[ibatch][iphase][ior] == null) continue;
            iLockOk=true;
            for(int itsk = 0;itsk < interlocksTaskId[ibatch][iphase][ior].length;itsk++)
            {
                // Decodes group + task/100: 3.02 gives group ID 3 and task ID round(0.02*100) = 2,
                // so only task IDs 0 to 99 fit this encoding.
                int tskgId = (int)Math.floor(interlocksTaskId[ibatch][iphase][ior][itsk]);
                int tskId = (int)Math.round((interlocksTaskId[ibatch][iphase][ior][itsk] - tskgId)*100);
                // First, only check tasks:
                int itask=0;
                // Walks all tasks in flat order to find the decoded IDs; an interlock naming a
                // task absent from the configuration matches nothing and does not block its group.
                for(itg2 = 0;itg2 < taskGroupId.length;itg2++)
                {
                    for(int itask2 = 0;itask2 < taskId[itg2].length;itask2++)
                    {
                        if(taskGroupId[itg2] == tskgId &&
                            taskId[itg2][itask2] == tskId)
                        {
                            // If all interlocks are not done, do not start this task
                            if(taskDone[itask] < 1)
                            {
                                iLockOk = false;
                            }
                            break;
                        }
                        itask++;
                    }
                }
            }
            // Stops at the first satisfied group; if the last group tested fails, the result is
            // false.
            if(iLockOk) break;
        }
        return iLockOk;
    }
}
