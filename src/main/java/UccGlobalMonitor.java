/*
 * Runs as a background thread that, after an initial 75-second delay, repeatedly builds a
 * form-encoded POST body from the system ID, password, timestamp, InitFrame message list and
 * UserCommandCenter history and log state, and sends it to urlstr. Each parameter value goes
 * through addParam, optionally encrypted byte by byte with a CryptMachine built from encryptKey.
 * After a successful send the next cycle starts period seconds after the previous one began.
 * Failures retry after 60 or 600 seconds and, on Unix-like systems, may cycle a network connection
 * with nmcli. updateParams and switchOnOffService change fields that run reads at the start of
 * each cycle, and setting stopFlag ends the thread.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextField;

public class UccGlobalMonitor implements Runnable {
    /**
     * period is the normal interval between sends in seconds; lastInitFrameCall is a millisecond
     * timestamp that the wait loop compares with the current time to detect a stalled interface.
     */
    long period,lastInitFrameCall;  // period in sec
    /**
     * Checked at the top of each cycle and in every pass of the wait loop, so setting it also cuts
     * a running wait short.
     */
    volatile boolean stopFlag;   
    /**
     * Keeps the 3-minute interface alarm from being logged more than once per outage; it is
     * cleared as soon as the gap drops below 3 minutes.
     */
    boolean initFrameKillLogged;    
    /**
     * Progress and status text; each send stage appends a marker, so the text shows how far the
     * last cycle got.
     */
    String mess;
    JTextField jtxt_encrypt, jtxt_sysid, jtxt_pass;  
    
    InitFrame iframe ;
    String urlstr,encryptKey,systemID,commpassword;
    /**
     * running pauses sending without ending the thread; sendingOK records whether the current
     * cycle got a 2xx reply.
     */
    boolean running,sendingOK;
    /**
     * Consecutive failed sends, reset to 0 on a 2xx reply; it selects the retry delay and the
     * cycles that try a connection restart.
     */
    int nRetry;  
    /**
     * Millisecond time of the last nmcli restart attempt; it keeps restarts at least 15 minutes
     * apart.
     */
    long lastEthernetOnOff; 

    
/**
 * Stores the settings without checking them; run checks URL length and system ID on every cycle,
 * so empty values only leave the thread idle.
 */
public  UccGlobalMonitor(String url1, long period_sec,InitFrame if1,String encryptKey1,String systemID1,String commpassword1){
    lastInitFrameCall=0;
    initFrameKillLogged=false;    
    mess="Initialization";
    urlstr = url1;
    period = period_sec;
    stopFlag=false;
    iframe = if1;
    encryptKey=encryptKey1;
    systemID=systemID1;
    commpassword=commpassword1;
    
    running=true;
    sendingOK=false;
    lastEthernetOnOff=0;
}

/**
 * Changes take effect when run reaches the start of its next cycle. A URL shorter than 5
 * characters, including an empty one, stores only the URL and keeps the old key, ID and password,
 * and the loop then idles. An empty system ID likewise stores only the ID. All four values are
 * replaced only when both checks pass.
 */
void updateParams(String newurl,String newekey,String newsid,String newpas){
    if(newurl.isEmpty()||newurl.length()<5){
        urlstr=newurl;
        mess="No URL, switching to idle.";
    }
    else if(newsid.isEmpty()) {
        systemID=newsid;
        mess="No system ID, switching to idle.";
    } 
    else {
        urlstr = newurl;
        encryptKey=newekey;
        systemID=newsid;
        commpassword=newpas;
        mess="Switching parameters in next update.";
    }
}


// Appends "id=value"; with a CryptMachine the value is sent as comma separated encrypted byte codes
public static String addParam(String urlParams,String newParamid, String newParam,CryptMachine cM){
    // A null value leaves the string unchanged. Otherwise spaces become %20, and an & separator is
    // added unless the string is empty: "id=7" plus p="a b" without a machine gives
    // "id=7&p=a%20b". With a machine, each byte of the platform-default encoding goes through
    // crypt1byte and is written as a decimal number followed by a comma, so a two-byte value
    // yields two numbers and a trailing comma.
    if(newParam==null) return urlParams;
    newParam=newParam.replaceAll(" ","%20"); // SPACE
    String newS=urlParams;
    if(! newS.isEmpty()) newS+="&";
    newS+=newParamid+"=";
    if(cM!=null){
        byte[] aB = newParam.getBytes();
        for(int i=0;i<aB.length;i++){
            int b=cM.crypt1byte(aB[i]);
            newS+=b+",";
        }
        return newS;
    }
    newS+=newParam;
    return newS;
}

/**
 * Flips running; while it is false, run idles in 6-second steps and leaves any current wait early.
 */
void switchOnOffService(){
    if(running)running=false;
    else running=true;
}

public void run() {
    String actualResponse="";
    nRetry=0;
    // Waits 75 seconds before the first send; stopFlag is not checked during this delay.
    try{Thread.sleep(75000);}catch(Exception e){;}
    
    while(stopFlag==false){
        sendingOK=false;
        mess="Building message ";
        
        // A new CryptMachine is built and initialized on every cycle when encryptKey has more than
        // one character; otherwise all values are sent as plain text.
        CryptMachine encryptM=null;
        if(encryptKey.length()>1){
            encryptM=new CryptMachine(encryptKey.getBytes());
            encryptM.initCrypt();
        }
        String urlParameters="";
        
        // timeStamp is used only in status and error text; the t parameter carries whole seconds
        // since the epoch.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String tStampLong = String.valueOf(System.currentTimeMillis() / 1000L);
        mess+=timeStamp;
        // The check repeats every 6 seconds until there is a usable URL and system ID and running
        // is true; the continue skips both the send and the wait loop, so nRetry does not change
        // while idle.
        if(urlstr.isEmpty()||urlstr.length()<5||systemID.isEmpty()||!running){
            if(running)mess="Idle no URL for update";
            else mess="Stopped by ON/OFF button";
            try{Thread.sleep(6000);}catch(Exception e){;}                
            continue;
        }
        mess+=" forming";        
        long tstart=System.currentTimeMillis();
        // The system ID is sent unencrypted as the first parameter; every later value goes through
        // addParam.
        urlParameters = "id="+systemID;
        urlParameters=addParam(urlParameters,"p",commpassword,encryptM);
        urlParameters=addParam(urlParameters,"t",tStampLong,encryptM);
        
        // ndcu counts the non-null slots of the UserCommandCenter history array, and is 0 when
        // there is no run object or no array.
        int nHistRec=0;
        if(iframe.uccRun!=null){
            UserCommandCenter uccRun=(UserCommandCenter)iframe.uccRun;
            if(uccRun.histRecRun!=null){
                for(int i=0;i<UserCommandCenter.maxHistRec;i++){
                    if( ((UserCommandCenter)iframe.uccRun).histRecRun[i]!=null) nHistRec++;
                }
            }
        }
        urlParameters=addParam(urlParameters,"ndcu",Integer.toString(nHistRec),encryptM);
        
        mess+=".";
        
        int nMsg=0;
        if( iframe.listModel!=null){
          nMsg= iframe.listModel.getSize();
        }
        // nmsg is one more than the list size because uccmsg0 carries UserCommandCenter.title and
        // the list entries follow as uccmsg1 to uccmsgN; for example, 2 list entries give nmsg=3.
        urlParameters=addParam(urlParameters,"nmsg",Integer.toString(nMsg+1),encryptM);
        urlParameters=addParam(urlParameters,"uccmsg0",UserCommandCenter.title,encryptM);
        if(nMsg>0){
            for(int i=1;i<nMsg+1;i++){
                String ix="uccmsg"+i;
                String st1=iframe.listModel.getElementAt(i-1).replace(":","-");  // : is used as separator
                urlParameters=addParam(urlParameters,ix,st1,encryptM);
            }
        } 
        mess+=".";
        // nLog starts as the number of log entries added since the last send. After an overflow
        // the whole actualLog array is sent as stored and the flag and index are reset. Otherwise
        // only the first nLog slots are sent, skipping null or out-of-range slots, with ':'
        // replaced by '_'.
        int nLog=UserCommandCenter.actualLogIndex;
        int idx=UserCommandCenter.actualLogIndex;
        if(UserCommandCenter.actualLogOverflow){
            nLog=UserCommandCenter.actualLog.length;
            urlParameters=addParam(urlParameters,"nlog",Integer.toString(nLog),encryptM);
            for(int i=0;i<nLog;i++){
                String ix="ucclog"+i;
                urlParameters=addParam(urlParameters,ix,UserCommandCenter.actualLog[i],encryptM);
            }
            UserCommandCenter.actualLogOverflow=false;
            UserCommandCenter.actualLogIndex=0;
        }
        else{
            urlParameters=addParam(urlParameters,"nlog",Integer.toString(nLog),encryptM);
            for(int i=0;i<nLog;i++){
                String ix="ucclog"+i;
                if( i<UserCommandCenter.actualLog.length && UserCommandCenter.actualLog[i]!=null){
                    String st1=UserCommandCenter.actualLog[i].replace(":","_");  // : is used as separator
                    urlParameters=addParam(urlParameters,ix,st1,encryptM);
                }
            }
            // Subtracting the number sent, instead of zeroing, keeps any increments made to
            // actualLogIndex while this message was being built.
            UserCommandCenter.actualLogIndex-=nLog;
        }
        
        mess+=".";
        // actval carries histSaveRun.lastActualValues when a UserCommandCenter run object is
        // present.
        if(iframe.uccRun!=null){
            urlParameters=addParam(urlParameters,"actval",((UserCommandCenter)iframe.uccRun).histSaveRun.lastActualValues,encryptM);
        }
        
        HttpURLConnection connection = null;
    
        mess+="Sending";
        try {
            //Create connection
            byte[] postData       = urlParameters.getBytes( StandardCharsets.UTF_8 );
            System.setProperty("http.keepAlive", "false");
                    
            URL url = new URL(urlstr);
            mess+=".";
            connection =(HttpURLConnection) url.openConnection();
            // Connecting and reading are each limited to 30 seconds; a timeout raises an
            // IOException and takes the 10-second error path.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", 
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty( "charset", "utf-8");
            connection.setRequestProperty("Content-Length",Integer.toString(postData.length));
            connection.setRequestProperty("Content-Language", "en-US");  
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            
            DataOutputStream wr = new DataOutputStream (
            connection.getOutputStream());
            mess+=".";
            wr.write(postData);
            wr.close();
            mess+=".";
            
            InputStream is = connection.getInputStream();
            mess+=".";
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            mess+=".";
            String line;
            StringBuilder response = new StringBuilder(); 
            // A successful status means the POST was delivered; the reply is then read to its end
            // (within the read timeout), however long the server takes to send it.
            Thread.sleep(300);
            // Only a status from 200 to 299 marks the send as good, stores the reply with its
            // lines joined by '\r' and resets nRetry. Any other status leaves sendingOK false, so
            // the retry handling below runs.
            if(connection.getResponseCode()/100==2){
                mess+="-";
                response = new StringBuilder();       
                while((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                mess+="-";
                actualResponse=response.toString();
                sendingOK=true;
                nRetry=0;
            }
            mess+=".";
            rd.close();
            
            connection.disconnect();
            mess+="Done";
        } catch (MalformedURLException e) {
            mess="Error forming URL: "+urlstr+" at "+timeStamp;
            e.printStackTrace();
            // A malformed URL waits 60 seconds here, in addition to the retry wait below.
            try{Thread.sleep(60000);}catch(Exception e2){;}            
        } catch (IOException e) {
            System.out.print("Error opening connection to "+urlstr+" at "+timeStamp);     
            mess="Error opening connection to "+urlstr+" at "+timeStamp;
            e.printStackTrace();
            // Connection, timeout and I/O errors wait 10 seconds before the retry wait.
            try{Thread.sleep(10000);}catch(Exception e2){;}
        }
        catch (Exception e) {
            // Any other exception, such as an interrupted sleep, records the message and goes
            // straight to the retry handling.
            mess="Error sending ";
            e.printStackTrace();
        }finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        
        long tstop=System.currentTimeMillis();
        // p is the remaining wait in milliseconds, recomputed on each pass of the loop below.
        long p=1000;
        long send_period = period;
        if(sendingOK==false){
            nRetry++;
            // Failed sends retry after 60 seconds while nRetry is below 10 and after 600 seconds
            // from then on; for example, nRetry 9 waits 60 s and nRetry 10 waits 600 s.
            if(nRetry<10)send_period=60L;
            else send_period=600L;
            mess+=" resending #"+nRetry+" in "+send_period+"sec";    
            actualResponse = "Error sending, resending #"+nRetry;
            System.out.print("Resending #"+nRetry+" in "+send_period+"sec\n");  
            // A connection restart is tried on the 3rd, 6th and 9th failure and on every failure
            // after the 10th. It runs only when os.name contains nix, nux or aix, and at most once
            // per 15 minutes.
            if(nRetry==3||nRetry==6||nRetry==9||nRetry>10){
                String OS = System.getProperty("os.name").toLowerCase();
                if (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0 ) {        
                    System.out.print("Trying on/off \n");
                    if((System.currentTimeMillis()-lastEthernetOnOff)>(15*60*1000)){
                        lastEthernetOnOff=System.currentTimeMillis();
                        try{
                            UserCommandCenter.updateLog("150_WARNING: No connection with GMS, trying restart 'Internet' connection.");
                            System.out.print("Connection switching on \n");
                            // Brings the connection named Internet up, takes it down after 2
                            // seconds and brings it up again after 10 seconds, printing each
                            // command's output and error streams, then waits 10 more seconds. Any
                            // failure is printed, and the normal retry wait follows.
                            Process p1 = Runtime.getRuntime().exec("nmcli con up id Internet");                             
                                   BufferedReader stdInput = new BufferedReader(new 
                                        InputStreamReader(p1.getInputStream()));

                                    BufferedReader stdError = new BufferedReader(new 
                                         InputStreamReader(p1.getErrorStream()));


                                    // Read the output from the command
                                    System.out.println("Here is the standard output of the command:\n");
                                    String s = null;
                                    while ((s = stdInput.readLine()) != null) {
                                        System.out.println(s);
                                    }

                                    // Read any errors from the attempted command
                                    System.out.println("Here is the standard error of the command (if any):\n");
                                    while ((s = stdError.readLine()) != null) {
                                        System.out.println(s);
                                    }
                            Thread.sleep(2000);
                            System.out.print("Connection switching off \n");
                            p1 = Runtime.getRuntime().exec("nmcli con down id Internet");    
                                   stdInput = new BufferedReader(new 
                                        InputStreamReader(p1.getInputStream()));  
                                   stdError = new BufferedReader(new 
                                         InputStreamReader(p1.getErrorStream()));

                                    s = null;
                                    while ((s = stdInput.readLine()) != null) {
                                        System.out.println(s);
                                    }

                                    while ((s = stdError.readLine()) != null) {
                                        System.out.println(s);
                                    }

                            Thread.sleep(10000);
                            System.out.print("Connection switching on \n");
                            p1 = Runtime.getRuntime().exec("nmcli con up id Internet");                             
                                   stdInput = new BufferedReader(new 
                                        InputStreamReader(p1.getInputStream()));

                                    stdError = new BufferedReader(new 
                                         InputStreamReader(p1.getErrorStream()));

                                    s = null;
                                    while ((s = stdInput.readLine()) != null) {
                                        System.out.println(s);
                                    }

                                    while ((s = stdError.readLine()) != null) {
                                        System.out.println(s);
                                    }

                            Thread.sleep(10000);
                        }catch(Exception e){
                          System.out.print("Error restarting connection named 'Internet'.");
                          e.printStackTrace();  
                        }                    
                    }
                }   
            }
           
            
            
            
        }else mess+=" wait";
        // Sleeps in steps of 5 s, 1 s or 100 ms depending on the time left, so changes to running
        // or stopFlag are noticed within about 5 seconds. The wait is measured from tstart, so
        // send time counts toward it: with period 300 and a 2-second send, p starts near 298000
        // ms. The loop ends once p is 100 ms or less.
        do{
            long t=System.currentTimeMillis()-lastInitFrameCall;
            // Logs the alarm once when more than 180000 ms have passed since lastInitFrameCall,
            // and rearms it when the gap is under 3 minutes again.
            if(t>(60000*3)){// interface not called for more than 3 min
                if(!initFrameKillLogged){
                    UserCommandCenter.updateLog("150_ALARM: UCC interface killed for more than 3min.");
                    initFrameKillLogged=true;
                }
            }else initFrameKillLogged=false;
            
            tstop=System.currentTimeMillis();
            p=send_period*1000L-(tstop-tstart);
            try{ if(p>5000) Thread.sleep(5000); else if(p>1000) Thread.sleep(1000);else Thread.sleep(100);}catch(Exception e){;}
            mess="Update at "+timeStamp+" - "+actualResponse+" - wait "+p+"msec.";
        }while(running && stopFlag==false && p>100);
        mess="Done";
    }//global monitor thread
    // Reached only after stopFlag has been set.
    mess="GLOBAL MONITOR SERVICE KILLED.";
  }

}
