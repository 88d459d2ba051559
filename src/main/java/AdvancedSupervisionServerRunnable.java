/*
 * Runs a supervision service that reads a configuration file, builds an
 * AdvancedSupervisionProcedure for each RUN_PROCEDURE block in it, and starts their threads in
 * priority order. run() loops until stopFlag is set. While initOK is false, it stops any earlier
 * procedures and parses the file again. Once a parse reports no errors, each pass copies the
 * enableRun switch into every procedure and starts threads that are not alive. updateInitFile and
 * switchOnOffService only change fields that the loop reads on its next pass, and mess holds the
 * current status text.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class AdvancedSupervisionServerRunnable implements Runnable {
    
    /**
     * Database URL, login and password, handed unchanged to every procedure built from the file.
     */
    String dburl;
    String dblog;
    String dbpass;
    
    //initialization file
    String sinitFile;
    File initFile;
    //advanced supervision number of procedures
    AdvancedSupervisionProcedure asProcedures[];
    Thread asThreads[];
    /**
     * Starts as the count of lines containing RUN_PROCEDURE and is cut down to the number of
     * blocks actually parsed; it bounds every loop over asProcedures and asThreads.
     */
    int Nprocedures;
    String mess;
    /**
     * Both flags are read by the loop in run() and are written by other callers, so they are
     * volatile; stopFlag ends the loop, enableRun decides whether procedures may run.
     */
    volatile boolean stopFlag;
    volatile boolean enableRun;
    long lastKill;
    boolean longKillLogged;
    
    /**
     * While false, each pass of run() re-reads the file; it becomes true only after a parse whose
     * procedures report zero init errors.
     */
    boolean initOK;
    
    public AdvancedSupervisionServerRunnable(String iniFile, String dburl1, String dblog1, String dbpass1) {
        sinitFile = iniFile;
        dburl = dburl1;
        dblog = dblog1;
        dbpass = dbpass1;
        stopFlag = false;
        enableRun = true;
        initFile = null;
        Nprocedures = 0;
        lastKill = -1;
        longKillLogged = false;
        initOK = false;
        mess = "Initialization and waiting 5min.";
    }
    
    /**
     * A name shorter than two characters leaves the current file and state untouched and only
     * changes the message. Any other name is stored and clears initOK, so the next pass of run()
     * stops the running procedures and parses the new file.
     */
    void updateInitFile(String newfile){
        if (newfile.isEmpty() || (newfile.length()<2)) {
            mess = "No File, switching to idle.";
        } else {
            sinitFile = newfile;
            initOK = false;
            mess = "Updating according to initialization file : " + newfile;

        }
    }
    
    /**
     * The toggled value reaches the procedures on the next initialized pass of run(), which copies
     * it into each procedure's enableRunning.
     */
    void switchOnOffService(){
        if (enableRun) {
            enableRun = false;
        } else {
            enableRun = true;
        }
    }
    
    public void run() {
        try {
            UserCommandCenter.updateLog("115_NOTE: Advanced Supervision Service started.");
            // wait up to 5 x 5s before starting, unless stopped
            int c=0;
            while (c<5){
                Thread.sleep(5000);
                c++;
                // The check after each sleep lets a stop request cut the start-up wait short, at
                // most 5 s late.
                if (stopFlag) break;
            }
        } catch (Exception ex) {
        }
        
        while (!stopFlag) {
            try {
                //----------------------------------
                //search for advSup tasks stored in initialization file
                if (!initOK) {
                    //the procedures of an earlier reading stop, those read now replace them
                    for (int i=0; asProcedures!=null && i<asProcedures.length; i++){
                        if (asProcedures[i]!=null) asProcedures[i].stopFlag = true;
                    }
                    Thread.sleep(3000);
                    mess = "Reading initial configuration file - " + sinitFile;
                    initFile = new File(sinitFile);
                    // A missing path or a directory leaves initOK false, so after the 10 s pause
                    // the loop tries the same path again.
                    if (!initFile.exists() || initFile.isDirectory()) {
                        mess = "Stopped. Initialization file does not exist: " + sinitFile;
                        initFile = null;
                        Thread.sleep(10000);
                    } 
                    //init file exists
                    else {
                        String completeInitFile = "";
                        boolean fileKO = true;
                        BufferedReader br = new BufferedReader(new FileReader(initFile));
                        try {
                            StringBuilder sb = new StringBuilder();
                            String line = br.readLine();
                            //read the whole file and count RUN_PROCEDURE           
                            while (line != null) {
                                //strip comments
                                line = removeComments(line);
                                //Search the advSup procedures
                                int inx = line.indexOf("RUN_PROCEDURE");
                                // Lines are counted, not occurrences: two markers on one line add
                                // one. Comments are stripped first, so a commented-out marker is
                                // not counted.
                                if (inx >= 0) {
                                    Nprocedures++;
                                }
                                sb.append(line);
                                sb.append(System.lineSeparator());
                                line = br.readLine();
                            }
                            completeInitFile = sb.toString();
                            fileKO = false;
                        } finally {
                            br.close();
                        }
                        if (fileKO) {
                            //file access error
                            mess = "ERROR: Reading initialization file " +sinitFile;
                            initFile = null;
                            Thread.sleep(5000);
                        }
                        //read the whole file, searching for advSup procedures
                        asProcedures = new AdvancedSupervisionProcedure[Nprocedures];
                        asThreads = new Thread[Nprocedures];
                        int inx = completeInitFile.indexOf("RUN_PROCEDURE");
                        int c = 0;
                        int nerrors = 0;
                        while (inx >= 0) {
                            //advSup procedure found at inx, continue after RUN_PROCEDURE string
                            completeInitFile = completeInitFile.substring(inx + 13);
                            //take advSup procedure definition (contents after { and before })
                            int inxstart = completeInitFile.indexOf("{");
                            completeInitFile = completeInitFile.substring(inxstart + 1);
                            int inxend = completeInitFile.indexOf("}");
                            // The definition is the text between the first { after the marker and
                            // the next }, so it is cut at its first closing brace. Example:
                            // "RUN_PROCEDURE p {a=1; b=2}" yields "a=1; b=2".
                            String oneProcedureDefinition = completeInitFile.substring(0, inxend);
                            asProcedures[c] = new AdvancedSupervisionProcedure(c,oneProcedureDefinition, 
                                    dburl, dblog, dbpass);
                            // The init errors of all procedures are summed; any nonzero total
                            // keeps initOK false, and the file is parsed again on a later pass.
                            nerrors += asProcedures[c].initerrors;
                            //continue to search for another procedure
                            c++;
                            inx = completeInitFile.indexOf("RUN_PROCEDURE");
                            if (c>=Nprocedures) {
                                //prevent another procedure to be added
                                //if size of the array becomes changed
                                break;
                            }
                        }
                        // If fewer blocks were found than lines were counted, the bound shrinks so
                        // that later loops skip the unfilled null slots.
                        if (c<Nprocedures) {
                            //decrease the Nprocedures
                            Nprocedures = c;
                        }
                        if (nerrors==0){
                            initOK = true;
                            //define new threads
                            for (int i=0; i<Nprocedures; i++){
                                // The threads are only created here; the initialized branch starts
                                // them, in priority order.
                                asThreads[i] = new Thread(asProcedures[i]);
                            }
                        }else{
                            mess = "";
                            // On errors, the status lists each procedure's label with its init
                            // message.
                            for (int i=0; i<Nprocedures; i++){
                                mess += asProcedures[i].label + ":" +asProcedures[i].initMess + " ";
                            }
                            Thread.sleep(10000);
                        }
                    }

                }
                //----------------------------------
                //procedures/threads been initialized
                if (initOK) {
                    Thread.sleep(3000);
                    // enableRun is copied into every procedure on each pass, so toggling the
                    // service takes effect within one cycle without restarting threads.
                    if (enableRun) {
                        for (int i=0; i<Nprocedures; i++){
                            asProcedures[i].enableRunning = true;
                        }
                    } else {
                        for (int i=0; i<Nprocedures; i++){
                            asProcedures[i].enableRunning = false;
                        }
                        mess = "Idle - running stopped";
                        Thread.sleep(5000);
                    } 
                    //sort tasks by priority
                    int[] sortedASP = new int[Nprocedures];
                    //initialize
                    for (int i=0; i<Nprocedures; i++) sortedASP[i]=i;
                    //run simple double bubble sorting
                    for (int i=0; i<Nprocedures; i++){
                        // Each pass swaps adjacent indices when the first has the lower priority,
                        // so after Nprocedures passes sortedASP lists indices by descending
                        // priority. Example: priorities 1, 5, 3 at indices 0, 1, 2 give the order
                        // 1, 2, 0.
                        for (int j=1; j<Nprocedures; j++){
                            if (asProcedures[sortedASP[j-1]].priority < asProcedures[sortedASP[j]].priority){
                                int ii = sortedASP[j-1];
                                sortedASP[j-1]=sortedASP[j];
                                sortedASP[j]=ii;
                            }
                        }
                    }
                    //now tasks are sorted according to priority
                    //take them one by one and run if corresponding thread is not active
                    mess = "";
                    for (int i=0; i<Nprocedures; i++){
                        // The status text follows file order, while thread starts follow the
                        // sorted order.
                        mess += " | " + asProcedures[i].label + " : " + asProcedures[i].mess + "\n";
                        if (!asThreads[sortedASP[i]].isAlive()){
                            // Each start is followed by a 60 s wait, so procedures start one per
                            // minute, highest priority first.
                            asThreads[sortedASP[i]].start();
                            Thread.sleep(60000);
                        }
                    }   
                }else {
                    //not initialized
                    for (int i=0; i<Nprocedures; i++){
                        // mess is not cleared in this branch, so these entries are appended to the
                        // text set earlier in the pass.
                        mess += " " + asProcedures[i].label + " : " + asProcedures[i].mess;
                    }
                }//end else initOK
            } catch (Exception e) {
                e.printStackTrace();
                // An exception in any step of the pass is printed and prefixed to the status, and
                // the loop continues after the usual pause.
                mess = "ERROR: Catched at " + mess;
                System.out.print(mess);
            }   
            try {
                // The 10 s pause between passes is also taken after a failed pass.
                Thread.sleep(10000);
            } catch (Exception e) {
            }
        }//end while !stop
        //service is stopped, stop running tasks
        if (asProcedures != null){
            for (int i=0; i<asProcedures.length; i++){
                if (asProcedures[i]!=null){
                    asProcedures[i].stopFlag = true;
                }
            }
        }
    }//end run();
     
    String removeComments(String s){
        String res = "";
        int inx;
        //keep URL part (://) untouched
        inx = s.indexOf("://");
        if (inx>0){
            res = s.substring(0, inx+4);
            s = s.substring(inx+4, s.length());
        }
 
        inx = s.indexOf("//");
        if (inx>0){
            res += s.substring(0, inx);
        }else if (inx==0){
            //whole remaining line is a comment
        } else {
            res += s;
        }
        return res;
    
    }
    
}
