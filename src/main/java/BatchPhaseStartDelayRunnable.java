/**
 * Delays the start of one batch phase on a given thread, then records in BatchServer's arrays that
 * the phase and its task are current. A negative startDelay means: poll interlocksSatisfied every
 * ioMinSampling ms until it holds, then use the phase's configured startDelayMsec.
 */
public class BatchPhaseStartDelayRunnable implements Runnable {
    BatchServer bServer;
    int phaseIndex;
    int batchIndex;
    int threadIndex;
    int taskGroupIndex;
    int taskIndex;
    long startDelay;
    public BatchPhaseStartDelayRunnable(BatchServer bServer1, int phaseIndex1, int batchIndex1, int threadIndex1, int taskGroupIndex1, int taskIndex1,long startDelay1){
        bServer = bServer1;
        phaseIndex = phaseIndex1;
        batchIndex = batchIndex1;
        threadIndex = threadIndex1;
        taskGroupIndex = taskGroupIndex1;
        taskIndex = taskIndex1;
        startDelay = startDelay1;
        
    }
    @Override
    public void run() {
            if (startDelay < 0){
                //calculate interlocks for this device to go further
                boolean iLockOk = false; //interlockable are not ok
                while (!iLockOk){
                    try{
                        Thread.sleep(bServer.ioMinSampling);
                    }catch(Exception e){}
                    iLockOk = bServer.interlocksSatisfied(batchIndex, phaseIndex);
                }
                //interlocks satisfied for this device
                startDelay = bServer.startDelayMsec[batchIndex][phaseIndex];
                if (startDelay>0){
                    // While the delay runs, the thread shows the phase id negated, marking the
                    // phase as waiting; a delay that is passed in as positive skips this marking.
                    bServer.actualPhase[threadIndex] = (-1) * bServer.phaseId[batchIndex][phaseIndex];
                }
            }
            if (startDelay>0){
                try{
                Thread.sleep(startDelay);
                }catch(Exception e){}
            }
            //move current phase pointer
            bServer.actualPhase[threadIndex] = bServer.phaseId[batchIndex][phaseIndex];
            //set pointer to actual task
            bServer.actualTask[threadIndex] = bServer.taskValue[taskGroupIndex][taskIndex];
            // The timestamp is taken after the delay, so it records when the phase actually
            // started.
            bServer.batchPhaseExecutingTimestamp[batchIndex][phaseIndex] = System.currentTimeMillis();
            
    }
    
}
