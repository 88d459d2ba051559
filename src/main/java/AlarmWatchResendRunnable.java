/*
 * Retries delivery of an alarm in a background thread, either by e-mail through
 * RealTimeProcessRunnable.buildEmail or by printing a PrinterJob; the constructor used decides
 * which. Each failure is logged through UserCommandCenter and followed by a 60 s wait. Retrying
 * ends on success, when stopFlag is set, or at the first failure more than 10 minutes after run()
 * started.
 */
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.mail.internet.MimeMessage;

public class AlarmWatchResendRunnable implements Runnable {
    
    /**
     * True for the e-mail constructor and false for the printer one; it selects the branch in
     * run().
     */
    boolean email;
    /**
     * Single-element array handed to buildEmail on each attempt.
     */
    MimeMessage emess[];
     
    String timstr;
    PrinterJob job;
    String asettings;
    String amessage;
    String eventindic;
    /**
     * It is checked only after an attempt ends, so setting it does not cut a running 60 s wait
     * short.
     */
    public boolean stopFlag;
    RealTimeProcessRunnable rtProcess;
    String mess;
  
  public AlarmWatchResendRunnable(String asettingsDB, String eventTime,String amessage1, String eventindic1, RealTimeProcessRunnable rpr) {
    emess = new MimeMessage[1];
    asettings = asettingsDB;
    timstr = eventTime;
    email = true;
    amessage = amessage1;
    eventindic = eventindic1;
    stopFlag = false;
    rtProcess = rpr;
    //some feedback
    mess = "Starting resending alarm email thread.";
  }
  
  /**
   * Printer mode: the e-mail fields stay unset, and run() uses only job.
   */
  public AlarmWatchResendRunnable(PrinterJob job1) {
    job = job1;
    email = false;
    stopFlag = false;
  }
  
  public void run() {
    try { 
        System.out.print("\n Alarm watch: Starting resending alarm email thread.\n");
        
        long maxTimeTrying = 60000*10; //10min
        // Counts attempts; the log reports it as a delay in minutes, matching the 60 s wait
        // between retries.
        long nattempt = 1;
        // Start time for the 10-minute limit, which is checked only after a failure.
        long tsending = System.currentTimeMillis();
        boolean statusEmailOK;
        boolean statusPrintOK;
        if (email) {
            statusEmailOK = false;
            String ms = null;
            do {
                try {
                    // Each e-mail attempt is preceded by a 5 s pause, so a failing cycle lasts
                    // about 65 s.
                    Thread.sleep(5000); //wait 5s
                    mess = "Resending no." + nattempt + " of alarm " + timstr + ".";
                    
                    ms = rtProcess.buildEmail(asettings, emess, amessage, eventindic, true, false);
                    // A null result is taken as success; any other value is the error text that
                    // gets logged.
                    if (ms == null) {
                        statusEmailOK = true;
                        System.out.print("\n Email sent for Event captured at " +
                                timstr + "\n");
                        
                        String mss = emess.toString();
                        mss = mss.replace(":", "-");
                        UserCommandCenter.updateLog("108_NOTE:Alarm watch - Email sent successfully with " +
                                  nattempt + "min delay - " + mss);
                        Thread.sleep(2000);
                        
                    } else {
                        statusEmailOK = false;
                        nattempt++;
                        
                        String mss = ms.replace(":", "-");
                        UserCommandCenter.updateLog("108_ALARM:Alarm watch - " +
                                mss);
                        System.out.print("Error sending " +
                                "email no. " + nattempt + " for last occured event at " +
                                timstr + "!\n");
                        System.out.print("Retrying in 60sec.\n");
                        // Example: with failures about every 65 s, the elapsed time passes 600000
                        // ms after about ten attempts, and the thread returns without retrying.
                        if ((System.currentTimeMillis()-tsending) > maxTimeTrying)
                        {
                            //give up after the maximum trying time
                            UserCommandCenter.updateLog("108_ALARM:Alarm watch - SENDING FAILED!" +
                                 mss);
                            return;
                        }
                        Thread.sleep(60000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    nattempt++;
                    String mss = String.valueOf(ms != null ? ms : ex).replace(":", "-");
                    UserCommandCenter.updateLog("108_ALARM:Alarm watch - " +
                            mss);
                    System.out.print("Error sending " +
                            "email no. " + nattempt + " for last occured event at " +
                            timstr + "!\n");
                    System.out.print("Retrying in 60sec.\n");
                    if ((System.currentTimeMillis()-tsending) > maxTimeTrying)
                    {
                        //give up after the maximum trying time
                        UserCommandCenter.updateLog("108_ALARM:Alarm watch - SENDING FAILED!" +
                                mss);
                        return;
                    }
                    Thread.sleep(60000);
                }
            } while ((!statusEmailOK && !stopFlag));
        } else {
            statusPrintOK = false;
            
            do {
                try {
                    // Printing has no initial pause. A PrinterException is retried every 60 s
                    // under the same 10-minute limit, while any other exception reaches the outer
                    // catch and ends the thread.
                    job.print();
                    statusPrintOK = true;
                    String mss = job.toString().replace(":", "-");
                    UserCommandCenter.updateLog("109_NOTE:Alarm watch - " +
                            "Printing successful with " + 
                            nattempt + "min delay " + 
                            mss);
                } catch (PrinterException pex) {
                    nattempt++;
                  
                    statusPrintOK = false;
                    String mss = job.toString().replace(":", "-");
                    UserCommandCenter.updateLog("109_ALARM:Alarm watch - " +
                            "Error printing " + mss);
                    if ((System.currentTimeMillis()-tsending) > maxTimeTrying)
                    {
                        //give up after the maximum trying time
                        UserCommandCenter.updateLog("109_ALARM:Alarm watch - PRINTING FAILED! " +
                                mss);
                        return;
                    }
                    Thread.sleep(60000);
                }
                
            } while ((!statusPrintOK && !stopFlag));
            
        }
    } catch (Exception e) {
        System.out.print(
                "Error re-sending Alarm watch guard email/printing job.\n");
        e.printStackTrace();
    }
  }
}
