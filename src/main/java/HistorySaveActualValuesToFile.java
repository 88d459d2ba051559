/*
 * Every reSaveTime milliseconds, builds a JSON text of the latest values and writes it to a file.
 * It takes each DCU's history listener (per variable: value, status and sample time) and each
 * real-time task of type 3 (per IO function value). While doing so it reads a Modbus state from
 * each variable's status and keeps warning and alarm timers on the HistoryRecordingRunnable
 * objects, which it reads and changes in place. The loop runs until stopFlag is set.
 * updateSavePath changes the target folder for the next save, and lastActualValues and mess expose
 * the last text written and the current status.
 */
import java.io.File;
import java.io.PrintWriter;

/**
 * This special infinit loop runnable periodically saves actual values
 * of DCUs and RTUDP IO functions into a JSON file
 */
public class HistorySaveActualValuesToFile implements Runnable {

    /**
     * Entries may be null; they are skipped. The list object of each entry supplies the values.
     */
    HistoryRecordingRunnable[] historyRun;
    RealTimeProcessRunnable[] rtRun;
    boolean stopFlag;
    /**
     * Save period in milliseconds.
     */
    long reSaveTime;
    String reSaveFile;
    /**
     * An empty path skips writing but still waits a full period.
     */
    String reSaveFilePath;
    String mess;
    /**
     * Copy of the most recently written text, updated only after a successful write.
     */
    String lastActualValues;
    long lastKill = -1;
    boolean longKillLogged = false;

    public HistorySaveActualValuesToFile(
            HistoryRecordingRunnable[] historyRun1,
            RealTimeProcessRunnable[] rtRun1,
            long reSaveTime1,            
            String reSaveFilePath1,
            String reSaveFile1
            ) {
        historyRun = historyRun1;
        rtRun=rtRun1;
        reSaveTime = reSaveTime1;
        reSaveFilePath = reSaveFilePath1;
        reSaveFile = reSaveFile1;
        stopFlag = false;
        mess="Saving initialization.";
        lastActualValues="";
    }
    
    /**
     * Takes effect at the next save, because the File is rebuilt every pass.
     */
    public void updateSavePath(String pth){
        reSaveFilePath=pth;
    }
    
    @Override
    public void run() {
        long lastSaveTime=0;
        String saveString="";
        long nError=0;
        UserCommandCenter.updateLog("106_NOTE: Saving Actual Values started.");
        while(!stopFlag){
            try{
                // The wait counts from the start of the previous pass. On the first pass
                // lastSaveTime is 0, so nothing is waited. With reSaveTime 1000 and 200 ms of
                // building, the next sleep is about 800 ms.
                long timeToNextSave = (reSaveTime - (System.currentTimeMillis() - lastSaveTime));                
                if(timeToNextSave>1)Thread.sleep(timeToNextSave);
                lastSaveTime=System.currentTimeMillis();
                
                saveString="{\n";
                long nVars=0;
                long tstamp=System.currentTimeMillis();
                
                saveString+="   \"dcus\": {\n";
                int nDcu=0;
                
                for (int idcu = 0; idcu < historyRun.length; idcu++) {
                if(historyRun[idcu]!=null){
                    try{
                    HistoryListeningRunnable listRun = historyRun[idcu].list;
                    if (listRun != null) {
                        try{
                            int modbusWorstState=0;
                            
                            // A comma goes before every DCU entry after the first, giving entries
                            // such as "DCU3": [[v,s,t], ...].
                            if (nDcu > 0)saveString += ",\n";
                            nDcu++;
                            saveString += "\"DCU" + historyRun[idcu].unitId + "\": [";
                            int nV = listRun.nVar;
                            for (int iv = 0; iv < nV; iv++) {
                                try {
                                    // Bits 7 to 9 of the status hold a state from 0 to 7. For
                                    // example, status 896 (0x380) gives (896>>7)&7 = 7. The worst
                                    // state over all variables is kept.
                                    int modbusStat=(listRun.actStat[iv] >> 7) & 0x07;
                                    if(modbusWorstState < modbusStat)modbusWorstState = modbusStat;
                                    saveString += "[" + listRun.actVal[iv] + "," + listRun.actStat[iv] + "," + listRun.actSampleTime[iv] + "]";
                                    nVars++;
                                    if (iv < nV - 1) {
                                        saveString += ",";
                                    }
                                    saveString += "\n";
                                } catch (Exception e) {
                                }
                            }
                            saveString += "]";
                            
                            // We will log modbus problems, if any:
                            if(modbusWorstState<7){
                                // Back to normal: a note is logged only if a warning had been
                                // logged, and every timer and flag is reset.
                                if(modbusWorstState==0){
                                    if(historyRun[idcu].modbusWarningLogged){
                                        UserCommandCenter.updateLog("180_NOTE: DCU "+historyRun[idcu].unitId
                                                +" Modbus devices connection back to normal.");
                                    }                                    
                                    historyRun[idcu].lastModbusWarning = -1;
                                    historyRun[idcu].modbusWarningLogged = false;
                                    historyRun[idcu].lastModbusError = -1;
                                    historyRun[idcu].modbusErrorLogged = false;
                                } else {
                                    // Partial state: only the alarm stage is reset, with a note if
                                    // an alarm had been logged.
                                    if(historyRun[idcu].modbusErrorLogged){
                                        UserCommandCenter.updateLog("180_NOTE: DCU "+historyRun[idcu].unitId
                                                +" Modbus devices connection established but with some problems, every "+modbusWorstState+" sample received.");
                                    }                                    
                                    historyRun[idcu].lastModbusError=-1;
                                    historyRun[idcu].modbusErrorLogged = false;
                                }
                            } else {
                                // Lost connection escalates in two stages. The first pass starts
                                // the warning timer, and a pass more than 10000 ms later logs the
                                // warning. Then the alarm timer starts, and after 170000 ms more
                                // the alarm is logged. Each stage's time is only checked once per
                                // save, so it can run late by up to one period.
                                if (!historyRun[idcu].modbusWarningLogged) {
                                    if (historyRun[idcu].lastModbusWarning < 0) {
                                        historyRun[idcu].lastModbusWarning = System.currentTimeMillis();
                                    } else {
                                        long t = System.currentTimeMillis() - historyRun[idcu].lastModbusWarning;
                                        if (t > 10000L) {
                                            UserCommandCenter.updateLog("180_WARNING: DCU " + historyRun[idcu].unitId
                                                    + " some Modbus device has problem with connection (data loss "+modbusWorstState+") for more than 10sec.");
                                            historyRun[idcu].modbusWarningLogged = true;
                                        }
                                    }
                                } else if(!historyRun[idcu].modbusErrorLogged){
                                    if (historyRun[idcu].lastModbusError <0) {
                                        historyRun[idcu].lastModbusError = System.currentTimeMillis();
                                    }else {
                                        long t = System.currentTimeMillis() - historyRun[idcu].lastModbusError;
                                        if(t > 170000L) {
                                            UserCommandCenter.updateLog("180_ALARM: DCU " + historyRun[idcu].unitId
                                                    + " some Modbus device lost connection for more than 3min.");
                                            historyRun[idcu].modbusErrorLogged = true;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    } catch (Exception e){}
                }
            }                    
                saveString+="\n   }, \n";
                saveString+="   \"rtudpios\": {\n";
                int nIO=0;    
                for(int irt=0;irt<rtRun.length;irt++){
                    if(rtRun[irt]!=null){     
                        try{
                            // Only tasks of type 3 are written, each function keyed "RTUDPIOFUN"
                            // plus its id, with values as one-element arrays.
                            if(rtRun[irt].tasktype==3){
                                for(int ifun=0;ifun<rtRun[irt].ncfun;ifun++){
                                    try{
                                        if(nIO>0)saveString+=",\n";
                                        nIO++;
                                        saveString+="\"RTUDPIOFUN"+rtRun[irt].cfunid[ifun]+"\": [";
                                        int nV=rtRun[irt].ncvar[ifun];
                                        for(int iv=0;iv<nV;iv++){
                                            try{
                                                saveString+="["+rtRun[irt].actvalue[ifun][iv]+"]";
                                                nVars++;
                                                if(iv<nV-1)saveString+=",";
                                                saveString+="\n";
                                            } catch(Exception e){}
                                        }
                                        saveString+="]";                    
                                    } catch(Exception e){}
                                }
                            }
                        } catch(Exception e){}
                    }
                }
                saveString+="\n   } \n";
                saveString+="} \n";
                
                File saveFile=new File(reSaveFilePath, reSaveFile);
                
                // continue returns to the wait with lastSaveTime already set, so the next attempt
                // comes a full period later.
                if(reSaveFilePath.isEmpty()){
                    mess="No data saved to "+reSaveFile+". No path defined.";
                    continue;
                }
                try {
                    // The file is rewritten in UTF-8 each pass.
                    PrintWriter writer = new PrintWriter(saveFile, "UTF-8");
                    writer.print(saveString);
                    writer.close();
                    lastActualValues=saveString;
                    long st=System.currentTimeMillis()-tstamp;
                    // The reported error count is the number of failures just before this success;
                    // it is then reset.
                    mess="Update "+nVars+" vals every "+reSaveTime+"ms (save t."+st+"ms, n.err."+nError+") in "+saveFile.toString();
                    nError=0;
                } catch (Exception e) {
                    nError++;
                    // mess switches to the error text only after more than 5 failures in a row, so
                    // earlier failures leave the previous status.
                    if(nError>5)mess="Error saving actual values into "+saveFile.toString();
                }
                
            } catch(Exception e){
                
            }
        }
    }

}
