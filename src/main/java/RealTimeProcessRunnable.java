/*
 * Runs one of three background services on its own thread, chosen by the constructor that built
 * the object. The first is an alarm watch: it polls a unit's event history, from a database table
 * or a shared alarm buffer, and answers new alarm events with email and/or printed reports. The
 * second sends the current local time to a control unit every few hours. The third is a UDP link
 * that either stores values received from a unit in the database or reads values from the database
 * and transmits them at each group's sampling period. Each constructor sets tasktype, and run()
 * switches on it and loops until stopFlag is set, restarting after any setup failure. For the UDP
 * link, vio_addCvar registers variables before the thread starts, and a table-buffer sender reads
 * readMode, writeSignal, rtudpDBstatus and rtudpDBsize from the object held in DBwriteRunnable.
 */
import java.sql.Connection;
import java.sql.Statement;

/**
 * Instances are handed to a Thread; the fields are grouped by service, and only the group that
 * matches tasktype is filled in.
 */
public class RealTimeProcessRunnable implements Runnable
{
    /**
     * Selects the service run() performs: 1 alarm watch, 2 clock synchronization, 3 UDP
     * input/output; each constructor sets exactly one of these values.
     */
    public int tasktype;
    /**
     * Polled by every loop in run() and by the sliced sleeps, so setting it true from another
     * thread ends the service at its next check; run() clears it on entry.
     */
    public boolean stopFlag;
    /**
     * Latest human-readable status; each loop overwrites it with progress or errors, and with
     * SERVICE KILLED! when the service exits. The alarm constructor also stores an email settings
     * error here.
     */
    String mess;
    String tasklabel;
    String alarmVisual;
    //
    // RTUDP receiver/sender
    int rec0send1;
    /**
     * Local function id of each variable group; incoming records are matched against it by their
     * record id, and the sender looks values up in the value table by it.
     */
    int cfunid[];
    /**
     * Function id written into outgoing records for each group; the status text shows only the
     * entry of group 0.
     */
    int remotecfunid[];
    /**
     * Number of used groups in the per-group arrays; vio_addCvar adds one for each new pair of
     * function id and sampling period.
     */
    int ncfun;
    int cvarid[][]; // [array of functions for reading][array of variables]
    int ncvar[];    // [array of functions for reading]
    /**
     * Sampling period of each group in milliseconds; the sender uses it for timing and writes it
     * into every record in microseconds.
     */
    int samplingms[];
    int remudpport;
    int locudpport;
    java.net.InetAddress remip;
    /**
     * Value format per variable: 1 double (8 bytes), 2 single byte, 3 long (8 bytes); it picks
     * both the record layout and the size of the packet buffer.
     */
    int real1bin2int3[][];
    double initialValue[][];
    /**
     * Index of the variable within its function in the value table; -1 until vio_addCvar sets it,
     * and sent as one byte in each outgoing record.
     */
    int ioindex[][];
    String actvalue[][]; // actual values [array of functions for reading][array of variables]
    long lastSend[];
    java.net.DatagramSocket sct;
    String fcnName;
    int rtudpIOFunId; // IO function ID, used in the DB table name
    /**
     * Table-buffer state read by a linked sender: -1 before setup, 0 when the table exists or was
     * just created, 1 when it already had rows at start, 2 once the receiver has processed a
     * packet with the buffer on. The sender transmits it as its second value.
     */
    int rtudpDBstatus;
    /**
     * Last read selector received from the unit (group 0, variable 1); a linked sender reads it to
     * choose which buffer row to transmit.
     */
    double readMode;
    /**
     * Last write selector received (group 0, variable 0); a value from 1 to rtudpDBsize names the
     * buffer row the receiver overwrites.
     */
    double writeSignal;
    int rtudpDBsize;      // number of DB records
    RealTimeProcessRunnable DBwriteRunnable; // receiver related with this process in case of reading from db
    /**
     * Capacity of the per-group arrays: at most 64 groups with 32 variables each.
     */
    static int maxncfun=64;
    static int maxncvar=32;
    //
    // RTC sync
    java.net.InetAddress dcuip;
    int dcutcpport;
    /**
     * Encryption key bytes; a one-byte array marks that no key was given, and the UDP paths
     * encrypt or decrypt only when the length is above one.
     */
    byte dcuekey[];
    /**
     * Clock synchronization period in hours, forced to at least 1.
     */
    int synccyclehr;
    int dcuusrid;
    int dcuusrsec;
    String dcuusrpass;
    //
    // Alarm wath as process
    int notiftype; // 1-email, 2-printer, 3-printer+email
    String dburl;
    String dbadminUsername;
    String dbadminPassw;
    /**
     * Unit whose event history is watched; the database used is the history prefix followed by
     * this id.
     */
    int adcuid;
    String acvarname;
    /**
     * acvarid is the id of the watched variable found by name, -1 while not found; aeventid above
     * zero switches to watching a plain event type instead of a variable alarm.
     */
    int acvarid,aeventid;
    /**
     * Alarm number; the searched event types are this number plus 60 for the alarm check and plus
     * 80 for the alarm-off check.
     */
    int aalarmid;
    /**
     * amessage is the alarm text, in which "//" marks a line break; asettings holds the email
     * settings string that buildEmail parses; atype is the notification type text.
     */
    String amessage,atype,asettings;
    Connection conn;
    Statement stmt;
    /**
     * One-element array, so buildEmail can hand back the message it composes.
     */
    javax.mail.internet.MimeMessage[] emess;
    /**
     * Collects the lines of the printed report; getTimeString and the print step in run() both add
     * lines to it.
     */
    AlarmWatchPrinter awp;
    /**
     * Variable names per recorder slot, indexed by the id column of cvarIdTab; placeholders in
     * email text are resolved against them.
     */
    String cvarNames[][];
    /**
     * dcuIDs holds the unit id for each recorder slot, and ndcuIDs counts the occupied slots
     * found.
     */
    int dcuIDs[],ndcuIDs;
    /**
     * Ring of up to MAX_T resend workers and their threads; nawresend is the next slot and wraps
     * to 0, and a worker about to be replaced gets its stopFlag set.
     */
    AlarmWatchResendRunnable AWresend[];
    Thread awresend[];
    int nawresend;
    long lastKill=-1;
    boolean longKillLogged=false;
    static final int MAX_T=20;
    boolean alarmEnabled;
    /**
     * Filled by the alarm buffer's processAlarm; the count it returns says how many leading
     * entries are valid.
     */
    AlarmEvent alarmEvents[];
    /**
     * Pause in milliseconds between polls of the alarm buffer, moved between 1000 and
     * MAX_ALARM_PERIOD_CHECK according to what the buffer returns.
     */
    int alarmCheckTime;
    boolean alarmOffEmailSet;
    static final int MAX_ALARM_PERIOD_CHECK=8000;


    /**
     * Builds an alarm watch for one unit. It validates the arguments, opens the database
     * connection kept in conn, resolves the watched variable's id, loads the variable names of
     * every recorded unit for placeholders, and checks the notification settings. It prints a
     * reason and throws a plain Exception when dcuid is negative, when no name, variable id or
     * event id is given, or when the type is not email, printer or email+printer. It also throws
     * when the email settings fail to parse for type email, and on any database error.
     */
    public RealTimeProcessRunnable(String url,String adminUsername,String adminPassw,int dcuid, //alarm
                               String cvarname,int cvarid,int eventid,
                               int alarmid,String alarmMessage,String alarmType,String alarmSettings,
                               String  visual) throws Exception
    {
        super();
        tasklabel="Alarm watch by "+alarmType;
        tasktype=1;
        //
        // common initialization
        dburl=url;
        dbadminUsername=adminUsername;
        dbadminPassw=adminPassw;
        // Alarms start enabled; while this is false, run() only notes that sending was stopped
        // instead of mailing or printing.
        alarmEnabled=true;
        alarmVisual=visual;
        // Room for up to 16 events per alarm buffer query.
        alarmEvents=new AlarmEvent[16];
        alarmCheckTime=MAX_ALARM_PERIOD_CHECK;
        //
        cvarNames=new String[UserCommandCenter.maxHistRec()][UserCommandCenter.maxControlVar];
        dcuIDs=new int[UserCommandCenter.maxHistRec()];
        ndcuIDs=0;
        //
        if(dcuid<0)
        {
            System.out.print("Alarm watch Err0 dcuid<0: "+dcuid);
            throw new Exception();
        }
        adcuid=dcuid;
        tasklabel+=" DCU"+adcuid;
        // The watch needs at least one of a non-empty name, a non-negative variable id or a
        // non-negative event id; it throws only when all three are missing.
        if(cvarname.isEmpty() && cvarid<0 && eventid<0)
        {
            System.out.print("Alarm watch Err1 - "+cvarname+" - "+cvarid+" - "+eventid);
            throw new Exception();
        }
        conn=java.sql.DriverManager.getConnection(url,adminUsername,adminPassw);
        stmt=conn.createStatement();
        // For variable alarms (eventid zero or below), the id is resolved by name now; a -1 result
        // makes run() repeat the lookup on each round.
        if(eventid<=0)
        {
            acvarname=cvarname;
            String dbname=UserCommandCenter.histRecDbPrefix()+String.valueOf(dcuid);
            // USE switches the current database of the connection, so the later statements on stmt
            // run against this unit's history.
            stmt.executeUpdate("USE "+dbname);
            java.sql.PreparedStatement idStmt=conn.prepareStatement("SELECT * FROM cvarIdTab WHERE name=? LIMIT 1");
            idStmt.setString(1,acvarname);
            java.sql.ResultSet resSet=idStmt.executeQuery();
            if(resSet.next())
            {
                acvarid=resSet.getInt("id");
            }
            else
            {
                acvarid=-1;
            }
        }
        //
        // collect control variable names of all recorded units
        for(int i=0;i<UserCommandCenter.maxHistRec();++i)
        {
            // Only occupied recorder slots are counted; an empty slot leaves its dcuIDs entry at 0
            // and its names null.
            if(UserCommandCenter.histRecRun[i]!=null)
            {
                ++ndcuIDs;
                dcuIDs[i]=UserCommandCenter.histRecRun[i].unitId;
                // Entry 0 is set to empty before loading and is overwritten only if the table has
                // a row with id 0.
                cvarNames[i][0]="";
                String dbname=UserCommandCenter.histRecDbPrefix()+String.valueOf(dcuIDs[i]);
                stmt.executeUpdate("USE "+dbname);
                String req="SELECT * FROM cvarIdTab";
                java.sql.ResultSet resSet=stmt.executeQuery(req);
                while(resSet.next())
                {
                    int cvid=resSet.getInt("id");
                    String cvname=resSet.getString("name");
                    // The id is used directly as the column index, so ids in cvarIdTab must stay
                    // below maxControlVar.
                    cvarNames[i][cvid]=cvname;
                }
            }
        }
        aeventid=eventid;
        aalarmid=alarmid;
        amessage=alarmMessage;
        asettings=alarmSettings;
        AWresend=new AlarmWatchResendRunnable[MAX_T];
        awresend=new Thread[MAX_T];
        nawresend=0;
        atype=alarmType;
        boolean typeok=false;
        emess=new javax.mail.internet.MimeMessage[1];
        alarmOffEmailSet=false;
        // Checks the settings by composing the message without sending it; a null result means
        // they parsed.
        if(atype.equalsIgnoreCase("email") || atype.equalsIgnoreCase("email+printer"))
        {
            notiftype=1;
            String ms=buildEmail(asettings,emess,amessage,"",false,false);
            if(ms==null)
            {
                typeok=true;
                // When an alarm-off subject is configured, run() also performs the second check,
                // for alarm-off events, on each round.
                int istart=asettings.indexOf("awemail_aoff_subject:");
                if(istart>=0){alarmOffEmailSet=true;}
            }
            else
            {
                mess=ms;
            }
        } 
        // The three type checks run in order, so email+printer ends with notiftype 3 and has both
        // a composed message and a printer object. It also passes validation through this branch
        // even if its email settings failed.
        if(atype.equalsIgnoreCase("printer") || atype.equalsIgnoreCase("email+printer"))
        {
            notiftype=2;
            typeok=true;
            awp=new AlarmWatchPrinter();
        }
        if(atype.equalsIgnoreCase("email+printer"))
        {
            notiftype=3;
            typeok=true;
        }
        if(!typeok)
        {
            System.out.print("Alarm watch Err2 - typeok=false.");
            throw new Exception();
        }
    }
    
    
    /**
     * Parses the email settings, configures an authenticated SMTP session and composes the message
     * into emess[0], sending it when sendNow is set. It returns null on success, or an error text
     * when any step throws. Fields are read in a fixed order: awemailto, awemailfrom,
     * awemailsubject, awemailhost, awemaillogin, awemailpassword, then optionally
     * awemail_aoff_subject and awemail_aoff_message. Each field runs from its key to the next
     * "//", the message field to the end of the string.
     */
    public String buildEmail(String asettingsDB,javax.mail.internet.MimeMessage[] emess,String amessage,
                       String eventindic,boolean sendNow,boolean alarmOffEvent)
    {
        try
        {
            javax.mail.internet.InternetAddress eto[]=new javax.mail.internet.InternetAddress[32];
            int nto=0;
            String asettings_e=asettingsDB;
            // After each field, everything up to and including its closing "//" is cut off, so
            // each search only looks at what remains and keys must appear in the expected order.
            int istart=asettings_e.indexOf("awemailto:");
            int iend=asettings_e.indexOf("//");
            String sto=asettings_e.substring(istart+10,iend);
            asettings_e=asettings_e.substring(iend+2);
            //
            int iendto=sto.indexOf(",");
            // Recipients are separated by commas and have all spaces removed; two entries
            // separated by one comma give nto 2, and the eto array holds at most 32.
            while(iendto>=0)
            {
                String to1=sto.substring(0,iendto);
                to1=to1.replace(" ","");
                sto=sto.substring(iendto+1);
                eto[nto]=new javax.mail.internet.InternetAddress(to1);
                iendto=sto.indexOf(",");
                ++nto;
            }
            sto=sto.replace(" ","");
            eto[nto]=new javax.mail.internet.InternetAddress(sto);
            ++nto;
            //
            istart=asettings_e.indexOf("awemailfrom:");
            iend=asettings_e.indexOf("//");
            String sfrom=asettings_e.substring(istart+12,iend);
            asettings_e=asettings_e.substring(iend+2);
            javax.mail.internet.InternetAddress efrom=new javax.mail.internet.InternetAddress(sfrom);
            //
            istart=asettings_e.indexOf("awemailsubject:");
            iend=asettings_e.indexOf("//");
            String subjct=asettings_e.substring(istart+15,iend);
            asettings_e=asettings_e.substring(iend+2);
            //
            istart=asettings_e.indexOf("awemailhost:");
            iend=asettings_e.indexOf("//");
            String shost=asettings_e.substring(istart+12,iend);
            asettings_e=asettings_e.substring(iend+2);
            String smtpport="";
            String security="";
            // The host may carry a port after ":" and a security word after ",". Example:
            // "mailhost:465,ssl" gives host "mailhost", port "465" and security ",ssl"; the comma
            // stays in security, which is only searched for substrings.
            istart = shost.indexOf(":");
            iend = shost.indexOf(",");
            if((istart>=0)&&(iend>=0)){
                smtpport = shost.substring(istart+1,iend);
                security = shost.substring(iend);
                shost = shost.substring(0,istart);
            }else if((istart>=0)&&(iend<0)){
                smtpport = shost.substring(istart+1);
                shost = shost.substring(0,istart);
            }else if((istart<0)&&(iend>=0)){
                security = shost.substring(iend);
                shost = shost.substring(0,iend);
            }
            //
            istart=asettings_e.indexOf("awemaillogin:");
            iend=asettings_e.indexOf("//");
            String elogin=asettings_e.substring(istart+13,iend);
            asettings_e=asettings_e.substring(iend+2);
            //
            istart=asettings_e.indexOf("awemailpassword:");
            iend=asettings_e.indexOf("//");
            String epass=asettings_e.substring(istart+16,iend);
            asettings_e=asettings_e.substring(iend+2);
            //
            istart=asettings_e.indexOf("awemail_aoff_subject:");
            // The alarm-off pair is optional; when it is present, the message part takes
            // everything after its key to the end of the settings.
            iend=asettings_e.indexOf("//");
            String aoff_subjct="";
            String aoff_msg="";
            if(istart>=0)
            {
                aoff_subjct=asettings_e.substring(istart+21,iend);
                asettings_e=asettings_e.substring(iend+2);
                //
                istart=asettings_e.indexOf("awemail_aoff_message:");
                aoff_msg=asettings_e.substring(istart+21);
            }

            // 1. Get system properties 
            java.util.Properties eprops = System.getProperties(); 
            // 2. Setup mail server
            eprops.setProperty("mail.smtp.host", shost);
            // enable authentication
            eprops.put("mail.smtp.auth", "true");
            // Security matching ignores case, and ssl wins when both words appear. The keys are
            // put into the JVM-wide system properties returned above, so they stay set after this
            // call and are seen by later calls in the same process.
            if(!security.isEmpty()){
                if(security.toLowerCase().indexOf("ssl")>=0){
                    eprops.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
                    eprops.put("mail.smtp.ssl.enable", "true"); 
                    eprops.put("mail.smtp.ssl.checkserveridentity", "true"); 
                }else if(security.toLowerCase().indexOf("starttls")>=0){
                    eprops.put("mail.smtp.starttls.enable", "true");
                }
            }
            // Port 587 is used when the host field names none.
            if(smtpport.isEmpty())
                eprops.put("mail.smtp.port", "587");
            else{
                eprops.put("mail.smtp.port", smtpport);
                System.out.print("smtp port:"+smtpport);
            }
            // create the Session object
            final String username = elogin;
            final String password = epass;
            // username and password are final locals, so the anonymous Authenticator can return
            // them whenever the session asks for credentials.
            javax.mail.Session session = javax.mail.Session.getInstance(eprops,
              new javax.mail.Authenticator() {
                protected javax.mail.PasswordAuthentication getPasswordAuthentication() {
                    return new javax.mail.PasswordAuthentication(username, password);
                }
              });            
            // 3. Compose message
            emess[0] = new javax.mail.internet.MimeMessage(session);
            // 3.1 Set from
            emess[0].setFrom(efrom);
            // 3.2 Set to
            for(int i=0;i<nto;++i)
            {
                emess[0].addRecipient(javax.mail.Message.RecipientType.TO,eto[i]);
            }
            // 4. Adding subject and message
            if(!alarmOffEvent)
            {
                // The alarm text is prefixed with the event time lines collected by getTimeString;
                // each "//" becomes a line break before placeholders are filled.
                emess[0].setSubject(subjct);
                String emsg=eventindic+amessage;
                emsg=emsg.replaceAll("//","\n");
                //We will replace any string between # and ## with proper value
                emsg=placeProcessVariables(emsg);
                emess[0].setText(emsg);
            }
            else
            {
                // With no alarm-off subject configured, the message gets no subject or text, yet
                // it is still sent when sendNow is set.
                if(!aoff_subjct.isEmpty())
                {
                    emess[0].setSubject(aoff_subjct);
                    aoff_msg=aoff_msg.replaceAll("//","\n");
                    //We will replace any string between # and ## with proper value
                    aoff_msg=placeProcessVariables(aoff_msg);
                    emess[0].setText(aoff_msg);
                }
            }
            // The constructor passes sendNow false, so composing also serves as a check of the
            // settings.
            if(sendNow)
            {
                javax.mail.Transport.send(emess[0]);
            }
            return null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "Error reading email config:"+e.toString();
        }
    }
    
    /**
     * Replaces each placeholder of the form #decimals@unitId@name## with the current value of that
     * variable, formatted with that many decimals, and copies the text around it unchanged. The
     * unit id is looked up in dcuIDs, and the name is matched as a substring of the names in
     * cvarNames. At the first malformed placeholder it appends an error text, stops replacing and
     * appends the rest of the text unparsed. Example: "T=#1@5@temp## C" with unit 5 found and
     * value 21.456 gives "T=21.5 C".
     */
    public String placeProcessVariables(String text)
    {
        String txt=text;
        String txtNew="";
        int actDcuIdx=-1;
        // Each round consumes everything up to and including one placeholder from txt and appends
        // the result to txtNew; any "#" starts a placeholder.
        int pos=txt.indexOf("#");
        while(pos>=0){
            if(pos>0) // text before replacement
                txtNew+=txt.substring(0, pos);
            txt=txt.substring(pos+1);
            pos=txt.indexOf("@");
            // pos must be above 0: both an empty decimals field and a missing "@" end with the
            // wrong-number-of-decimals error.
            if(pos>0){ // number of decimals detected
                //Detect number of decimal places
                String ndecs=txt.substring(0, pos);
                int ndec=0;
                try{
                    ndec=Integer.valueOf(ndecs);
                    // From 0 to 16 decimals are accepted; the count goes straight into the format
                    // string below.
                    if(ndec<0 || ndec>16){
                        txtNew+="ERROR READING VALUE - NUMBER OF DECIMALS "+ndec+" MUST BE BETWEEN 0 AND 16";
                        break;
                    }
                }catch(Exception ex){
                    txtNew+="ERROR READING VALUE - BAD UNIT ID - FORMAT MUST BE #<num.of decimals>@<unit ID>@<variable name>##";
                    break;
                }
                txt=txt.substring(pos+1);
                pos=txt.indexOf("@"); 
                if(pos>0){ // unit ID detected
                    //Detect unit ID
                    String uids=txt.substring(0, pos);
                    int uid=0;
                    try{
                        uid=Integer.valueOf(uids);
                        // Searches the first ndcuIDs entries of dcuIDs; the index found then
                        // selects both the name table and the recorder in histRecRun.
                        for(int k=0;k<ndcuIDs;++k)
                        {
                            if(uid==dcuIDs[k])
                            {
                                actDcuIdx=k;
                                break;
                            }
                        }
                        if(actDcuIdx<0)
                        {
                            txtNew+="ERROR READING VALUE - UNIT ID "+uid+" NOT FOUUND - FORMAT MUST BE #<num.of decimals>@<unit ID>@<variable name>##";
                            break;
                        }
                    }catch(Exception ex){
                        txtNew+="ERROR READING VALUE - BAD UNIT ID - FORMAT MUST BE #<num.of decimals>@<unit ID>@<variable name>##";
                        break;
                    }
                    txt=txt.substring(pos+1);
                    pos=txt.indexOf("##"); 
                    if(pos>0){ // variable name detected
                        String cvarnam=txt.substring(0, pos);
                        int varID=-1;
                        for(int k=0;k<UserCommandCenter.maxControlVar;++k)
                        {
                            if(cvarNames[actDcuIdx][k]!=null)
                            {
                                // Substring match, so "temp" also matches any longer name that
                                // contains it, and the lowest such id wins.
                                if(cvarNames[actDcuIdx][k].indexOf(cvarnam)>=0)
                                {
                                    varID=k;
                                    break;
                                }
                            }
                        }
                        if(varID<0)
                        {
                            txtNew+="ERROR READING VALUE - VARIABLE "+cvarnam+" not found - FORMAT MUST BE #<num.of decimals>@<unit ID>@<variable name>##";
                            break;
                        }
                        else
                        {
                            // Takes the current value straight from the running recorder's actVal
                            // array, not from the database.
                            double val=UserCommandCenter.histRecRun[actDcuIdx].list.actVal[varID];
                            // Example: ndec 2 gives "%.2f", so 3.14159 becomes "3.14";
                            // String.format uses the default locale for the decimal separator.
                            String formatString="%."+ndec+"f";
                            txtNew+=String.format(formatString, val);
                            // Skips the closing "##" so the next search starts after this
                            // placeholder.
                            txt=txt.substring(pos+2);
                        }
                    }
                    else{
                        txtNew+="ERROR READING VALUE - NO ## found - FORMAT MUST BE #<num.of decimals>@<unit ID>@<variable name>##";
                        break;
                    }
                }
                else{
                    txtNew+="ERROR READING VALUE - NO UNIT ID - FORMAT MUST BE #<num.of decimals>@<unit ID>@<variable name>##";
                    break;
                }
            }
            else{
                txtNew+="ERROR READING VALUE - WRONG NUMBER OF DECIMALS - FORMAT MUST BE #<num.of decimals>@<unit ID>@<variable name>##";
                break;
            }
            pos=txt.indexOf("#");
        }
        // Appends the text after the last placeholder, or the unparsed rest after an error.
        txtNew+=txt;
        return txtNew;
    }

    //----- RTC synchronization as process
    public RealTimeProcessRunnable(java.net.InetAddress remoteIp,int remport,String dcukey,
                               int usrid,int usrsec,String usrpass,int syncycle)
    {
        // Clock synchronization setup: it stores the unit's address, port and login data for the
        // commands that run() sends every synccyclehr hours.
        super();
        tasklabel="RT Clock synchro for "+remoteIp.getHostAddress()+":"+String.valueOf(remport);
        tasktype=2;
        dcuip=remoteIp;
        dcutcpport=remport;
        // A missing or one-character key becomes a one-byte array, the no-key marker; a longer key
        // is converted into passwordSize bytes.
        if(dcukey==null)
        {
            dcuekey=new byte[1];
        }
        else if(dcukey.length()<=1)
        {
            dcuekey=new byte[1];
        }
        else
        {
            dcuekey=new byte[UserCommand.passwordSize()];
            UserCommand.stringNbytes(dcuekey,dcukey,0,UserCommand.passwordSize());
        }
        dcuusrid=usrid;
        dcuusrsec=usrsec;
        dcuusrpass=usrpass;
        synccyclehr=syncycle;
        // A zero or negative period falls back to one hour.
        if(synccyclehr<=0) synccyclehr=1;
    }


    //----- RTUDP IO Receiver/Sender
    public RealTimeProcessRunnable(final int inOrOut, //0-Receiver from dcu, 1-Sender to dcu
                               final java.net.InetAddress  remoteIp,final int remport,
                               final int locport,String ckey,String functionName,int ioFunId,
                               String dbUrl,String dbAdminUsername,String dbAdminPassw)
    {
        // UDP input/output setup: it stores the endpoints, key and database login, and allocates
        // empty per-group tables that vio_addCvar fills before the thread starts. No socket or
        // database connection is opened until run().
        super();
        if(inOrOut==0)
            tasklabel="Virtual inputs RT UDP receiver";
        else
            tasklabel="Virtual outputs RT UDP sender";
        tasktype=3;
        // While this stays null, a DBREAD sender has no buffer row and transmits -1 for every
        // value.
        DBwriteRunnable=null;
        fcnName=functionName;
        rtudpIOFunId=ioFunId;
        // The table-buffer state and the two selectors start at neutral values until the receiver
        // processes data.
        rtudpDBstatus=-1;
        readMode=0.0;
        writeSignal=-1.0;
        //
        rec0send1=inOrOut;
        remip=remoteIp;
        remudpport=remport;
        locudpport=locport;
        cfunid=new int[maxncfun];
        remotecfunid=new int[maxncfun];
        ncfun=0;
        samplingms=new int[maxncfun];
        cvarid=new int[maxncfun][maxncvar];
        real1bin2int3=new int[maxncfun][maxncvar];
        initialValue=new double[maxncfun][maxncvar];
        ioindex=new int[maxncfun][maxncvar];
        for(int i=0;i<maxncfun;++i)
        {
            for(int j=0;j<maxncvar;++j)
            {
                // -1 marks variable slots that are not in use.
                ioindex[i][j]=-1;
                initialValue[i][j]=0.0;
            }
        }
        //
        ncvar=new int[maxncfun];
        for(int i=0;i<maxncfun;++i)
        {
            ncvar[i]=0;
        }
        actvalue=new String[maxncfun][maxncvar];
        for(int ifun=0;ifun<maxncfun;++ifun)
        {
            for(int iv=0;iv<maxncvar;++iv)
            {
                // Every slot starts as the text "-1", so the table-buffer logic can parse group 0
                // entries before any data arrives.
                actvalue[ifun][iv]="-1";
            }
        }
        // Same key rule as the clock service: only keys longer than one character enable
        // encryption.
        if(ckey==null)
        {
            dcuekey=new byte[1];
        }
        else if(ckey.length()<=1)
        {
            dcuekey=new byte[1];
        }
        else
        {
            dcuekey=new byte[UserCommand.passwordSize()];
            UserCommand.stringNbytes(dcuekey,ckey,0,UserCommand.passwordSize());
        }
        dbadminUsername=dbAdminUsername;
        dbadminPassw=dbAdminPassw;
        dburl=dbUrl;
    }

    /**
     * Registers one variable with the UDP service, grouping variables by the pair of local
     * function id and sampling period. A known pair gets the variable appended; a new pair opens a
     * new group, which also records remoteCfunId. Example: adding (7,100), (7,100), (7,200) gives
     * group 0 with two variables and group 1 with one. For later variables of an existing group
     * the remote id is not stored. Callers must stay within maxncfun groups and maxncvar variables
     * per group.
     */
    public void vio_addCvar(int cfunId,int sampleMs,int iocVarId,
                        int realBinInt,double initValue,int ioIndex,int remoteCfunId)
    {
        int i=0;
        for(i=0;i<ncfun;++i)
        {
            if(cfunid[i]==cfunId && samplingms[i]==sampleMs)
            {
                cvarid[i][ncvar[i]]=iocVarId;
                real1bin2int3[i][ncvar[i]]=realBinInt;
                initialValue[i][ncvar[i]]=initValue;
                ioindex[i][ncvar[i]]=ioIndex;
                ++ncvar[i];
                break;
            }
        }
        //
        if(i>=ncfun)
        {
            // Reached only when the loop found no matching group, which includes the first call
            // with ncfun 0.
            cfunid[ncfun]=cfunId;
            remotecfunid[ncfun]=remoteCfunId;
            samplingms[ncfun]=sampleMs;
            //
            cvarid[ncfun][0]=iocVarId;
            real1bin2int3[ncfun][0]=realBinInt;
            initialValue[ncfun][0]=initValue;
            ioindex[ncfun][0]=ioIndex;
            ++ncvar[ncfun];
            //
            ++ncfun;
        }
    }


    /**
     * Thread body: runs the service chosen by tasktype until stopFlag is set. Any exception that
     * escapes a service's setup or loop is caught at the bottom of the outer loop. That catch
     * closes the connection and socket, waits 10 seconds and starts the same service again,
     * logging the start note each time. An interrupted sleep returns at once with mess set to
     * SERVICE KILLED!, while a normal stop falls out of the loops and closes the connection.
     */
    public void run()
    {
        stopFlag=false;
        mess="initialization";
        while(!stopFlag)
        {
            try{
                // log 
                if(tasktype==1){
                    UserCommandCenter.updateLog("101_NOTE: Real time service Alarm Watch Guard started.");
                }else if(tasktype==2){
                    UserCommandCenter.updateLog("101_NOTE: Real time service RTC synchronization started.");
                }else if(tasktype==3){
                    UserCommandCenter.updateLog("101_NOTE: Real time service RTUDP IO started.");
                } 
                if(tasktype==1) // Alarm check & response
                {
                    // Start time of the current connection's lifetime; the connection is replaced
                    // after maxDBconnectionTime.
                    long connectionTimeStamp = System.currentTimeMillis(); 
                    // One last-seen event time per check, index 0 for the alarm check and index 1
                    // for the alarm-off check; searches only return events newer than these.
                    long lasttime[]=new long[2];
                    boolean alarmoccured=false;
                    String eventindic="";
                    java.util.Calendar cld=java.util.Calendar.getInstance();
                    // a connection closed after a failed round is opened again
                    if(conn.isClosed())
                    {
                        conn=java.sql.DriverManager.getConnection(dburl,dbadminUsername,dbadminPassw);
                        stmt=conn.createStatement();
                    }
                    // 1. initial state
                    stmt.executeUpdate("USE "+UserCommandCenter.histRecDbPrefix()+String.valueOf(adcuid));
                    // Both checks start at the newest event already stored, so events from before
                    // the service started are not reported; an empty table starts them at 0.
                    String reqNewest="SELECT * FROM eventTab ORDER BY eventUnitTime DESC LIMIT 1";
                    java.sql.ResultSet resSet=stmt.executeQuery(reqNewest);
                    if(resSet.next())
                    {
                        lasttime[0]=resSet.getLong("eventUnitTime");
                        // A newest event stamped more than 15 minutes (900000 ms) after the
                        // current clock is not used as the starting point; the current time is
                        // used instead.
                        if(System.currentTimeMillis()-lasttime[0]<-900000)
                        {
                            lasttime[0]=System.currentTimeMillis();
                        }
                    }
                    else{lasttime[0]=0;}
                    lasttime[1]=lasttime[0];
                    boolean statusEmailOK=true;
                    boolean statusPrintOK=true;
                    long tlh200=System.currentTimeMillis();
                    while(!stopFlag)
                    {
                        // if the connection time limit is reached, create a new connection
                        long tim=System.currentTimeMillis();
                        // Connections are renewed after maxDBconnectionTime; USE is repeated
                        // because the current database belongs to the connection.
                        if(tim-connectionTimeStamp>UserCommandCenter.maxDBconnectionTime){
                            conn.close();
                            stmt.close();
                            conn=java.sql.DriverManager.getConnection(dburl,dbadminUsername,dbadminPassw);
                            stmt=conn.createStatement();
                            String dbname=UserCommandCenter.histRecDbPrefix()+String.valueOf(adcuid);
                            stmt.executeUpdate("USE "+dbname);
                            connectionTimeStamp=System.currentTimeMillis();
                        }
                        // One check per round, or two when an alarm-off subject exists; the second
                        // check uses alarm number plus 80 and its own last time.
                        int Nalcheck=1;
                        if(alarmOffEmailSet){Nalcheck=2;}
                        for(int ialcheck=0;ialcheck<Nalcheck;++ialcheck) // for each check type (stand. email and alarm off
                        {
                            String actSearch="";
                            String reqSearch="";
                            if(aeventid<=0)
                            {
                                // With a known variable id the SQL search is built directly;
                                // otherwise the id is looked up again by name on each round, and
                                // the search stays null until it is found.
                                if(acvarid>=0)
                                {
                                    if(ialcheck==0)
                                    {
                                        reqSearch="SELECT * FROM eventTab WHERE eventUnitTime>"+
                                                lasttime[ialcheck]+
                                                " AND eventType="+
                                                (String.valueOf(aalarmid+60))+
                                                " AND eventParameter="+acvarid;
                                    }
                                    else
                                    {
                                        reqSearch="SELECT * FROM eventTab WHERE eventUnitTime>"+
                                                lasttime[ialcheck]+
                                                " AND eventType="+
                                                (String.valueOf(aalarmid+80))+
                                                " AND eventParameter="+acvarid;
                                    }
                                    actSearch="Watching control variable no."+acvarid+
                                            ", alarm no."+aalarmid+"("+System.currentTimeMillis()+")";
                                }
                                else
                                {
                                    reqSearch=null;
                                    try{
                                        String dbname=UserCommandCenter.histRecDbPrefix()+String.valueOf(adcuid);
                                        stmt.executeUpdate("USE "+dbname);
                                        java.sql.PreparedStatement idStmt=conn.prepareStatement(
                                                    "SELECT * FROM cvarIdTab WHERE name=? LIMIT 1");
                                        idStmt.setString(1,acvarname);
                                        java.sql.ResultSet idResSet=idStmt.executeQuery();
                                        if(idResSet.next())
                                        {
                                            acvarid=idResSet.getInt("id");
                                            if(acvarid>=0)
                                            {
                                                if(ialcheck==0)
                                                {
                                                    reqSearch="SELECT * FROM eventTab WHERE eventUnitTime>"+
                                                            lasttime[ialcheck]+
                                                            " AND eventType="+
                                                            (String.valueOf(aalarmid+60))+
                                                            " AND eventParameter="+acvarid;
                                                }
                                                else
                                                {
                                                    reqSearch="SELECT * FROM eventTab WHERE eventUnitTime>"+
                                                            lasttime[ialcheck]+
                                                            " AND eventType="+
                                                            (String.valueOf(aalarmid+80))+
                                                            " AND eventParameter="+acvarid;
                                                }
                                                actSearch="Watching control variable no."+acvarid+
                                                        ", alarm no."+aalarmid+"("+System.currentTimeMillis()+")";
                                            }
                                        }
                                    }
                                    catch(Exception e){}
                                }
                                // When the shared alarm buffer exists, it replaces the SQL search
                                // for variable alarms, even if the name lookup failed; the marker
                                // string routes the code below to processAlarm.
                                if(UserCommandCenter.alarmBuff!=null)
                                {
                                    reqSearch="bufferSearch";
                                }
                            }
                            else
                            {
                                // Event watches search by event type alone, with no variable
                                // filter.
                                reqSearch="SELECT * FROM eventTab WHERE eventUnitTime>"+
                                        lasttime[ialcheck]+
                                        " AND eventType="+(String.valueOf(aeventid));
                                actSearch="Watching event no."+aeventid+
                                        "("+System.currentTimeMillis()+")";
                            }
                            if(reqSearch!=null)
                            {
                                // The status line is rebuilt only while no email or print action
                                // is pending, and it appends the status of every resend thread
                                // that is still alive.
                                if(statusEmailOK && statusPrintOK) // no waiting actions
                                {
                                    String Smess=actSearch;
                                    for(int ii=0;ii<MAX_T;++ii)
                                    {
                                        if(AWresend[ii]!=null)
                                        {
                                            if(awresend[ii].isAlive())
                                                Smess+="|"+AWresend[ii].mess;
                                        }
                                    }
                                    mess=alarmVisual+" "+Smess;
                                }
                                int nA=0;
                                if(reqSearch.indexOf("bufferSearch")>=0)
                                {
                                    // newLastTime is a one-element out parameter: processAlarm may
                                    // move it forward, and lasttime is only replaced when the new
                                    // value is later.
                                    long newLastTime[]=new long[1];
                                    newLastTime[0]=lasttime[ialcheck];
                                    if(ialcheck==0){
                                        nA=UserCommandCenter.alarmBuff.processAlarm(alarmEvents,adcuid,aalarmid+60,acvarid,newLastTime);
                                    }else{
                                        nA=UserCommandCenter.alarmBuff.processAlarm(alarmEvents,adcuid,aalarmid+80,acvarid,newLastTime);
                                    }                 
                                    if(lasttime[ialcheck]<newLastTime[0])
                                        lasttime[ialcheck]=newLastTime[0];
                                }
                                else
                                {
                                    // resSet is reused here and read below only on this SQL path.
                                    resSet=stmt.executeQuery(reqSearch);
                                }
                                if(reqSearch.indexOf("bufferSearch")<0)
                                {
                                    // process found records
                                    while(resSet.next())
                                    {
                                        // Each returned event adds its time to the event text, and
                                        // lasttime advances to the newest one, so the next search
                                        // skips these rows.
                                        long etime=resSet.getLong("eventUnitTime");
                                        eventindic=getTimeString( etime,eventindic);
                                        alarmoccured=true;
                                        if(lasttime[ialcheck]<etime)
                                            lasttime[ialcheck]=etime;
                                    }
                                }
                                else
                                {
                                    // process found records
                                    // a non-negative number of results increases the delay
                                    // to the next check by 100 ms, a negative number
                                    // reduces it by 300 ms to read new records faster
                                    if(nA<0)
                                    {
                                        // Example: alarmCheckTime 8000 and a negative result give
                                        // 7700; the floor is 1000 ms, and the count is made
                                        // positive before use.
                                        alarmCheckTime-=300;
                                        if(alarmCheckTime<1000) alarmCheckTime=1000;
                                        nA*=-1;
                                    }
                                    else
                                    {
                                        alarmCheckTime+=100;
                                        if(alarmCheckTime>MAX_ALARM_PERIOD_CHECK) alarmCheckTime=MAX_ALARM_PERIOD_CHECK;
                                    }
                                    // Only the first nA entries of alarmEvents are read.
                                    if(nA>0)
                                    {
                                        for(int ia=0;ia<nA;++ia)
                                        {
                                            long etime=alarmEvents[ia].alarmTime;
                                            eventindic=getTimeString( etime,eventindic);
                                            alarmoccured=true;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                mess="Error getting control variable "+acvarname;
                            }
                            if(alarmoccured) // alarm occurred, report event & perform alarm event defined action
                            {
                                // send email
                                if((notiftype==1)||(notiftype==3))
                                {
                                    // Send time in local calendar fields, used in the status text
                                    // and passed to a resend worker.
                                    long tsending=System.currentTimeMillis();
                                    cld.setTimeInMillis(tsending);
                                    // Formats as hour, "h", minute, ":", second, " - ", then
                                    // day.month.year, with no zero padding; for example 09:05:03
                                    // becomes 9h5:3 before the date.
                                    String timstr=String.valueOf(cld.get(java.util.Calendar.HOUR_OF_DAY))+"h"+	
                                            String.valueOf(cld.get(java.util.Calendar.MINUTE))+":"+
                                            String.valueOf(cld.get(java.util.Calendar.SECOND))+" - "+
                                            String.valueOf(cld.get(java.util.Calendar.DAY_OF_MONTH))+"."+
                                            String.valueOf(cld.get(java.util.Calendar.MONTH)+1)+"."+
                                            String.valueOf(cld.get(java.util.Calendar.YEAR));
                                    String ms;
                                    int nattempt=1;
                                    // While alarms are disabled, the event is only noted in the
                                    // status and on the console, followed by a 5 second pause.
                                    if(alarmEnabled)
                                    {
                                        do
                                        {
                                            mess="Sending email for Event at "+timstr;
                                            ms="";
                                            if(ialcheck==0)
                                            {
                                                // With ialcheck 0 the alarm message is sent, with 1
                                                // the alarm-off message; both use the same settings
                                                // and event times.
                                                ms=buildEmail(asettings,emess,amessage,eventindic,true,false);
                                            }
                                            else
                                            {
                                                ms=buildEmail(asettings,emess,amessage,eventindic,true,true);
                                            }
                                            // On failure it logs with ":" replaced by "-", waits
                                            // 10 seconds, stops the worker in the next ring slot
                                            // if there is one, and starts a resend worker there.
                                            // It then marks the email as handled, so the do-while
                                            // ends after one pass.
                                            if(ms!=null)
                                            {
                                                mess=ms+" waiting 60sec.\n";
                                                String mss=mess.replace(":","-");
                                                UserCommandCenter.updateLog("108_ALARM:Alarm watch - "+mss);
                                                System.out.print("\n Alarm Watch: Error sending email for last occured event at "+timstr+"!\n");
                                                // Gives up without a resend worker when more than 15
                                                // minutes have passed since this send started.
                                                if(System.currentTimeMillis()-tsending>900000)
                                                {
                                                    break;
                                                }
                                                // Wraps the ring index, so at most MAX_T workers
                                                // exist and the oldest slot is reused.
                                                if(nawresend>=MAX_T){nawresend=0;}
                                                if(AWresend[nawresend]!=null){AWresend[nawresend].stopFlag=true;}
                                                Thread.sleep(10000);
                                                AWresend[nawresend]=new AlarmWatchResendRunnable(asettings,timstr,
                                                            amessage,eventindic,this);
                                                awresend[nawresend]=new Thread(AWresend[nawresend]);
                                                awresend[nawresend].start();
                                                ++nawresend;
                                                //Send email again
                                                mess="Thread created for Email resending for Event captured at "+timstr;
                                                statusEmailOK=true;
                                            }
                                            else
                                            {
                                                try
                                                {
                                                    statusEmailOK=true;
                                                    mess=alarmVisual+" Email sent successfully for Event captured at "+timstr;
                                                    System.out.print("\n Email sent for Event captured at "+timstr+"\n");
                                                    String mss="";
                                                    UserCommandCenter.updateLog("108_NOTE:Alarm watch - Email sent successfully "+mss);
                                                    // Short pause after a successful send before the
                                                    // next check.
                                                    Thread.sleep(2000);
                                                }
                                                catch(Exception ex)
                                                {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }while(!statusEmailOK);
                                    }
                                    else
                                    {
                                        mess="Sending email for Event at "+timstr+" NOT EXECUTED - SENDING STOPPED.";
                                        System.out.print("\n Email NOT sent for Event captured at "+timstr+" - SENDING STOPPED.\n");
                                        Thread.sleep(5000);
                                    }
                                }
                                // print report
                                if((notiftype==2)||(notiftype==3))
                                {
                                    // Splits the alarm text at each "//" into printer lines, added
                                    // after the time line that getTimeString wrote in this round.
                                    String pmsg=amessage;
                                    int iend=pmsg.indexOf("//");
                                    while(iend>=0)
                                    {
                                        String nln=pmsg.substring(0,iend);
                                        awp.addMessageLine(nln);
                                        pmsg=pmsg.substring(iend+2);
                                        iend=pmsg.indexOf("//");
                                    }
                                    awp.addMessageLine(pmsg);
                                    // The print job uses the shared AlarmWatchPrinter as its
                                    // Printable.
                                    java.awt.print.PrinterJob job=java.awt.print.PrinterJob.getPrinterJob();
                                    job.setPrintable(awp);
                                    long tsending=System.currentTimeMillis();
                                    if(alarmEnabled)
                                    {
                                        do
                                        {
                                            try
                                            {
                                                job.print();
                                                mess="Printing for event at "+cld.toString();
                                                statusPrintOK=true;
                                                String mss=pmsg.replace(":","-");
                                                UserCommandCenter.updateLog("109_NOTE:Alarm watch - Printing successfully "+mss);
                                            }
                                            catch(java.awt.print.PrinterException ex)
                                            {
                                                // A print failure logs, waits 60 seconds and hands
                                                // the job to a resend worker in the ring, then ends
                                                // the do-while like the email path; after 15 minutes
                                                // since tsending it gives up instead.
                                                mess="Error printing occured event at "+cld.toString()+"!";
                                                statusPrintOK=false;
                                                String mss=pmsg.replace(":","-");
                                                UserCommandCenter.updateLog("109_ALARM:Alarm watch - Error printing "+mss);
                                                if(System.currentTimeMillis()-tsending>900000){break;}
                                                if(nawresend>=MAX_T){nawresend=0;}
                                                if(AWresend[nawresend]!=null){AWresend[nawresend].stopFlag=true;}
                                                Thread.sleep(60000);
                                                AWresend[nawresend]=new AlarmWatchResendRunnable(job);
                                                awresend[nawresend]=new Thread(AWresend[nawresend]);
                                                awresend[nawresend].start();
                                                ++nawresend;
                                                statusPrintOK=true;
                                            }
                                        }while(!statusPrintOK);
                                    }
                                }
                            }
                            else
                            {
                                // Without an alarm, each check waits one more second; an interrupt
                                // ends the service.
                                try{ Thread.sleep(1000);}catch(Exception eee){mess="SERVICE KILLED!";return;}
                            }
                            // Both are reset, so the next check starts with no events.
                            alarmoccured=false;
                            eventindic="";
                        }
                        // Wait between rounds; the buffer results shorten or lengthen it.
                        try{ Thread.sleep(alarmCheckTime);}catch(Exception eee){mess="SERVICE KILLED!";return;}
                    }
                }
                //
                // RTC sync
                if(tasktype==2) // set RTC in dcu
                {
                    long timS=0;
                    // Period in milliseconds; example: 2 hours gives 2*3600*1000 = 7200000.
                    long dt=synccyclehr*3600*1000;
                    // 0 makes the first synchronization happen right after the 3 second start
                    // delay.
                    long lasttime=0;
                    mess="Synchronization every "+String.valueOf(synccyclehr)+" hour(s).";
                    Thread.sleep(3000);
                    while(!stopFlag)
                    {
                        long actdt=System.currentTimeMillis()-lasttime;
                        //
                        if(actdt>=dt)
                        {
                            java.util.Calendar cld=java.util.Calendar.getInstance();
                            // The time sent is half a second ahead of now.
                            timS=System.currentTimeMillis()+500;
                            cld.setTimeInMillis(timS);
                            //
                            int pcode=2000500;
                            int[] resultDataSize=new int[1];
                            resultDataSize[0]=36;
                            // Fields start at byte 4 and take 4 bytes each: second, minute, hour,
                            // day, month, year minus 2000 and day of week, filling bytes 4 to 31
                            // of the 64-byte buffer.
                            int inx=4;
                            byte[] rData=new byte[64];
                            int tim1=cld.get(java.util.Calendar.SECOND);
                            int timsec=tim1;
                            // Packs two decimal digits as binary-coded decimal: 47 gives (4<<4)|7
                            // = 0x47 = 71.
                            tim1=(tim1/10)<<4|(tim1%10);
                            UserCommand.int4bytes(rData,tim1,inx);
                            inx+=4;
                            tim1=cld.get(java.util.Calendar.MINUTE);
                            int timmin=tim1;
                            tim1=(tim1/10)<<4|(tim1%10);
                            UserCommand.int4bytes(rData,tim1,inx);
                            inx+=4;
                            tim1=cld.get(java.util.Calendar.HOUR_OF_DAY);
                            int timhr=tim1;
                            tim1=(tim1/10)<<4|(tim1%10);
                            UserCommand.int4bytes(rData,tim1,inx);
                            inx+=4;
                            tim1=cld.get(java.util.Calendar.DAY_OF_MONTH);
                            tim1=(tim1/10)<<4|(tim1%10);
                            UserCommand.int4bytes(rData,tim1,inx);
                            inx+=4;
                            tim1=cld.get(java.util.Calendar.MONTH)+1;//observed, that at this time value is 0-11
                            tim1=(tim1/10)<<4|(tim1%10);
                            UserCommand.int4bytes(rData,tim1,inx);
                            inx+=4;
                            // The year goes out as two BCD digits, so only offsets from 2000 of
                            // two digits or fewer fit.
                            tim1=cld.get(java.util.Calendar.YEAR)-2000;
                            tim1=(tim1/10)<<4|(tim1%10);
                            UserCommand.int4bytes(rData,tim1,inx);
                            inx+=4;
                            tim1=cld.get(java.util.Calendar.DAY_OF_WEEK);
                            --tim1;//observed, that at this time value is 1-7, but 0-6 must be send to DCU
                            UserCommand.int4bytes(rData,tim1,inx);
                            inx+=4;
                            //
                            long userId=dcuusrid+dcuusrsec*268435456;
                            UserCommand uc1=new UserCommand();
                            // Sends the time through the unit command channel; an error code of
                            // zero counts as success and restarts the period.
                            int err=uc1.sendUserCommand("modify control unit parameters",userId,dcuusrpass,dcuip,rData,resultDataSize,
                                            dcuekey,pcode,dcutcpport);
                            //
                            if(err==0)
                            {
                                mess="Synchronization every "+String.valueOf(synccyclehr)+" hour(s).";
                                lasttime=System.currentTimeMillis();
                            }
                            else
                            {
                                mess="Synchronization unsuccesful "+
                                                    UserCommand.getUserCommandMessage(err);
                                // After a failure, it retries after 600 one-second sleeps, about
                                // ten minutes, and leaves early when stopFlag is set.
                                int n=600;
                                while(n>0)
                                {
                                    try{ Thread.sleep(1000);--n;}catch(Exception eee){mess="SERVICE KILLED!"+mess;return;}
                                    if(stopFlag)break;
                                }
                            }
                        }
                        else
                        {
                            // sleep 90%
                            actdt=(dt-actdt)*90/100;
                            if(actdt<1000) actdt=1000; // minimum 1 sec
                            try{
                                // Example: period 3600000 ms with 1000000 elapsed waits
                                // 2600000*90/100 = 2340000 ms, in one-second slices so stopFlag is
                                // seen within a second; the loop then checks the period again.
                                long aWait=actdt;
                                long wait=1000;
                                while(aWait>0)
                                {
                                    wait=1000;
                                    if(aWait<wait){wait=aWait;}
                                    Thread.sleep(wait);
                                    aWait-=wait;
                                    if(stopFlag)break;
                                }
                            }catch(Exception eee){mess="SERVICE KILLED!";return;}
                        }
                    }
                }
                //
                // RTUDP IO Receiver/Sender
                if(tasktype==3)
                {
                    if(rec0send1==0) // receiver
                    {
                        // The rate shows "?" until the first 10 second statistics period ends.
                        mess="Receiving from "+remip+":"+remudpport+" -"+
                                remotecfunid[0]+
                                    " at average rate ? samp/min";
                        String actval_str="";
                        int ncVarD=0,ncVarL=0,ncVarB=0;
                        // Counts variables by format to size the receive buffer the same way the
                        // sender sizes its packet.
                        for(int ifun=0;ifun<ncfun;++ifun)
                        {
                            for(int ivar=0;ivar<ncvar[ifun];++ivar)
                            {
                                if(real1bin2int3[ifun][ivar]==1)
                                    ++ncVarD;
                                if(real1bin2int3[ifun][ivar]==2)
                                    ++ncVarB;
                                if(real1bin2int3[ifun][ivar]==3)
                                    ++ncVarL;
                            }
                        }
                        long i_dv=0,i_lv=0,i_bv=0,dataspeed=0,dataspeedcounter=0;
                        long dataspeedtstamp=System.currentTimeMillis();
                        long connectionTimeStamp = System.currentTimeMillis();
                        // The receiver opens its own connection; the prepared UPDATE stores each
                        // received value as text, keyed by function id and variable index.
                        conn=java.sql.DriverManager.getConnection(dburl,dbadminUsername,dbadminPassw);
                        stmt=conn.createStatement();
                        stmt.executeUpdate("USE "+UserCommandCenter.dcuConfigName);
                        String qry="UPDATE "+UserCommandCenter.dcuConfigName_viovalue+
                                    " SET actualValue=? WHERE iocFunId=? AND iocFunIOIndex=?";
                        java.sql.PreparedStatement pstmt=conn.prepareStatement(qry);
                        // db connection
                        boolean rtudpDB=false;
                        rtudpDBsize=0;
                        String rtudpDBname=UserCommandCenter.dcuConfigName_vio+"DB"+rtudpIOFunId;
                        String q="";
                        java.sql.PreparedStatement pstmt_db=null;
                        long lastWriteTime=0;
                        // A function name containing DBWRITE turns on the table buffer. DBSIZE
                        // followed by digits and an underscore sets its row count:
                        // "..._DBSIZE10_..." gives 10, and a bad number leaves 1.
                        if(fcnName.indexOf("DBWRITE")>=0)
                        {
                            rtudpDB=true;
                            rtudpDBsize=1;
                            int dbsizeidx=fcnName.indexOf("DBSIZE");
                            if(dbsizeidx>=0)
                            {
                                String str=fcnName.substring(dbsizeidx+6);
                                int idxend=str.indexOf("_");
                                str=str.substring(0,idxend);
                                try{
                                    rtudpDBsize=Integer.valueOf(str);
                                }
                                catch(Exception e){}
                            }
                            if(rtudpDBsize<1) rtudpDBsize=1;
                            // The table is looked up through database metadata in the
                            // configuration database.
                            java.sql.DatabaseMetaData dbm=conn.getMetaData();
                            java.sql.ResultSet resultSet=dbm.getTables(UserCommandCenter.dcuConfigName,null,rtudpDBname,null);
                            boolean dbOK=false;
                            String s1,s2;
                            if(resultSet.next())
                            {
                                // Group 0 is laid out as write selector, read selector, then data,
                                // so with ncvar[0] equal to N the table has columns value1 to
                                // value(N-2). An existing table without column value(N-2) is
                                // dropped and rebuilt.
                                String lastColumn="value"+(ncvar[0]-2);
                                resultSet=dbm.getColumns(UserCommandCenter.dcuConfigName,null,rtudpDBname,lastColumn);
                                if(resultSet.next())
                                {
                                    // DB OK
                                    dbOK=true;
                                    rtudpDBstatus=0;
                                    String qry2="SELECT * FROM "+rtudpDBname+" LIMIT 1";
                                    java.sql.ResultSet resultSet2=stmt.executeQuery(qry2);
                                    if(resultSet2.next())
                                    {
                                        // A table that already has rows reports status 1 to a
                                        // linked sender.
                                        rtudpDBstatus=1;
                                    }
                                }
                                else
                                {
                                    // The table is rebuilt by the create step just below.
                                    stmt.executeUpdate("DROP TABLE "+rtudpDBname);
                                }
                            }
                            if(!dbOK) // create new table
                            {
                                //Create table with last datetime column updateTime
                                s1="CREATE TABLE "+rtudpDBname+"(";
                                s1+="id INT NOT NULL PRIMARY KEY,";
                                for(int ii=1;ii<ncvar[0]-1;++ii)
                                {
                                    s1+="value"+ii+" DOUBLE,";
                                }
                                // updateTime refreshes on every change; a DBREAD sender in read
                                // mode 0 uses it to find the newest row.
                                s2="updateTime  TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP )";
                                s1+=s2;
                                s1+=" ENGINE = MYISAM";
                                stmt.executeUpdate(s1);
                                rtudpDBstatus=0;
                            }
                            //////////////////////////
                            // prepare db query
                            q="INSERT INTO "+rtudpDBname+" (id";
                            for(int ii=1;ii<ncvar[0]-1;++ii)
                            {
                                q+=",value"+ii;
                            }
                            q+=") VALUES (?";
                            for(int ii=1;ii<ncvar[0]-1;++ii)
                            {
                                q+=",?";
                            }
                            q+=") ON DUPLICATE KEY UPDATE ";
                            for(int ii=1;ii<ncvar[0]-1;++ii)
                            {
                                q+="value"+ii+" = VALUES(value"+ii+"),";
                            }
                            q+="id = LAST_INSERT_ID(id)";
                            pstmt_db=conn.prepareStatement(q);
                        }
                        
                        // Each record takes 12 header bytes plus 8 for a double or long and 1 for
                        // a byte, after a 2-byte checksum; example: two doubles and one byte give
                        // 2+40+13 = 55 bytes.
                        int sizBuff=2+ncVarD*20+ncVarL*20+ncVarB*13;
                        byte[] buff=new byte[sizBuff];
                        System.out.print("***** Starting RTUDP Receiver. \n");
                        CryptMachine cryptMachine1 = new CryptMachine(dcuekey);
                        long actRecTim=0;
                        long lastRecTim=System.currentTimeMillis();
                        long Ts_rec=0;
                        java.net.DatagramPacket pckt=new java.net.DatagramPacket(buff,sizBuff,remip,remudpport);
                        java.net.DatagramSocket sct=new java.net.DatagramSocket(locudpport);
                        // The one-second receive timeout lets the loop see stopFlag while no data
                        // arrives.
                        sct.setSoTimeout(1000);
                        while(!stopFlag)
                        {
                            try
                            {
                                // check connection
                                if(System.currentTimeMillis()-connectionTimeStamp>UserCommandCenter.maxDBconnectionTime)
                                {
                                    // Renewing the connection also means preparing both statements
                                    // again, because prepared statements belong to the old
                                    // connection.
                                    conn.close();
                                    stmt.close();
                                    conn=java.sql.DriverManager.getConnection(dburl,dbadminUsername,dbadminPassw);
                                    stmt=conn.createStatement();
                                    stmt.executeUpdate("USE "+UserCommandCenter.dcuConfigName);
                                    connectionTimeStamp=System.currentTimeMillis();
                                    //Reinit prepared statements
                                    pstmt=conn.prepareStatement(qry);
                                    if(rtudpDB)
                                    {
                                        pstmt_db=conn.prepareStatement(q);
                                    }
                                }
                                boolean nodata=true;
                                // Waits for a datagram and swallows timeouts; a stop request
                                // closes the socket and returns from run().
                                do
                                {
                                    if(!nodata) break;
                                    try{
                                        sct.receive(pckt);
                                        nodata=false;
                                    }
                                    catch(Exception e){}
                                    if(stopFlag) 
                                    {
                                        if(sct!=null){sct.close();sct=null;}
                                        mess="SERVICE KILLED!";
                                        return;
                                    }
                                }while(true);
                                actRecTim=System.currentTimeMillis();
                                Ts_rec=actRecTim-lastRecTim;
                                lastRecTim=actRecTim;
                                // decrypt
                                if(dcuekey.length>1)
                                {
                                    // Decryption runs in place over the received length, and only
                                    // when a real key is present.
                                    cryptMachine1.initDecrypt();
                                    cryptMachine1.decryptEntireDataSet(buff,0,pckt.getLength()-1);
                                }
                                // checksum analysis
                                int chckSum=UserCommand.checkSumDataCheckSWAP(buff,14,0);
                                // A nonzero result from the checksum check is taken as a valid
                                // packet; zero only updates the status.
                                if(chckSum!=0)
                                {
                                    // read data into database
                                    int i_pckt=2;
                                    // Records start after the 2-byte checksum; each needs at least
                                    // 13 bytes to be parsed, so a shorter tail is ignored.
                                    int pcktLength=pckt.getLength();
                                    while(true)
                                    {
                                        if(i_pckt+13>pcktLength) break;
                                        //
                                        int format=buff[i_pckt];
                                        ++i_pckt;
                                        int input_inx=buff[i_pckt];
                                        ++i_pckt;
                                        int recId=UserCommand.bytes2int(buff,i_pckt);
                                        i_pckt+=2;
                                        UserCommand.bytes4long(buff,i_pckt);
                                        i_pckt+=4;
                                        UserCommand.bytes4long(buff,i_pckt);
                                        i_pckt+=4;
                                        // Format 15 carries no value bytes; unknown formats are
                                        // assumed to carry 8.
                                        switch(format)
                                        {
                                            case 1: // double
                                                double dv=UserCommand.bytesToDouble(buff,i_pckt);
                                                actval_str=String.valueOf(dv);
                                                i_pckt+=8;
                                                ++i_dv;
                                                ++dataspeedcounter;
                                                break;
                                            case 2: // byte
                                                int bv=UserCommand.byte2int(buff[i_pckt]);
                                                actval_str=String.valueOf(bv);
                                                ++i_pckt;
                                                ++i_bv;
                                                ++dataspeedcounter;
                                                break;
                                            case 3: // long
                                                long lv=UserCommand.bytesToLong(buff,i_pckt);
                                                actval_str=String.valueOf(lv);
                                                i_pckt+=8;
                                                ++i_lv;
                                                ++dataspeedcounter;
                                                break;
                                            case 15:
                                                break;
                                            default:
                                                i_pckt+=8;
                                        }
                                        //
                                        for(int ifun=0;ifun<ncfun;++ifun)
                                        {
                                            // The value goes to every group with that function id,
                                            // into the slot named by the record's index, and into
                                            // the value table.
                                            if(cfunid[ifun]==recId)
                                            {
                                                try{
                                                    actvalue[ifun][input_inx]=actval_str;
                                                    pstmt.setString(1,actval_str);
                                                    pstmt.setInt(2,recId);
                                                    pstmt.setInt(3,input_inx);
                                                    pstmt.executeUpdate();
                                                    mess="Receiving from "+remip+":"+remudpport+" -"+
                                                    remotecfunid[0]+
                                                        " at average rate "+String.valueOf(dataspeed)+" samp/min";
                                                    }
                                                catch(Exception e){}
                                            }
                                        }
                                    }
                                    ////////////////////////////////////////////////////////////////////////////////
                                    //write data to DB buffer if available
                                    if(rtudpDB)
                                    {
                                        // Writes at most one buffer row per 100 ms, and only when
                                        // the write selector lies between 1 and rtudpDBsize; with
                                        // size 10, selector 3 overwrites row 3 and selector 0
                                        // writes nothing.
                                        long lastWrite=System.currentTimeMillis()-lastWriteTime;
                                        rtudpDBstatus=2;
                                        // Both selectors are parsed on every valid packet, even
                                        // when no row is written, so a linked sender sees the
                                        // latest read mode.
                                        writeSignal=Double.valueOf(actvalue[0][0]);
                                        this.readMode=Double.valueOf(actvalue[0][1]);
                                        if(lastWrite>100 && writeSignal>=1 && writeSignal<=rtudpDBsize)
                                        {
                                            pstmt_db.setInt(1, (int)writeSignal);
                                            // Parameters 2 to N-1 take variables 2 to N-1 of group
                                            // 0, matching columns value1 to value(N-2).
                                            for(int ii=2;ii<ncvar[0];++ii)
                                            {
                                                pstmt_db.setDouble(ii, Double.valueOf(actvalue[0][ii]));
                                            }
                                            pstmt_db.executeUpdate();
                                            lastWriteTime=System.currentTimeMillis();
                                        }
                                    }
                                }
                                else
                                {
                                    mess="Receiving data failed from "+remip+":"+remudpport+" -"+remotecfunid[0]+
                                            " - wrong checksum.";
                                }
                                ///////////////////////////////////
                                if(System.currentTimeMillis()-dataspeedtstamp>=10000) // 10 sec statistics
                                {
                                    dataspeedtstamp=System.currentTimeMillis();
                                    // Values counted over 10 seconds times 6 give a rate per
                                    // minute: 50 values give 300 samp/min.
                                    dataspeed=dataspeedcounter*6;
                                    dataspeedcounter=0;
                                }
                            }
                            catch(Exception e){
                                mess="Error receiving RT UDP data.";
                                try{ Thread.sleep(1000);}catch(Exception eee){if(sct!=null){sct.close();sct=null;}mess="SERVICE KILLED!"+mess;return;}
                            }
                        }
                        if(sct!=null){sct.close();sct=null;}
                        try{
                            if(conn!=null) conn.close();
                        }
                        catch(Exception e){}
                    }
                    
                    else // sender
                    {
                        java.sql.ResultSet resultSet=null;
                        // Per-group time of the last packet; 0 makes every group due at once on
                        // the first round.
                        long[] lastSending=new long[ncfun];
                        // Per-variable sequence number sent in each record.
                        long[][] val_counter=new long[ncfun][maxncvar];
                        double dv=0;long lv=0;byte bv=0;
                        long maxerr=0;
                        long dataspeed=0,dataspeedcounter=0;
                        long dataspeedtstamp=System.currentTimeMillis();
                        long connectionTimeStamp=System.currentTimeMillis();
                        conn=java.sql.DriverManager.getConnection(dburl,dbadminUsername,dbadminPassw);
                        stmt=conn.createStatement();
                        stmt.executeUpdate("USE "+UserCommandCenter.dcuConfigName);
                        String qry="SELECT * FROM "+UserCommandCenter.dcuConfigName_viovalue+
                                    " WHERE iocFunId=? AND iocFunIOIndex=?";
                        java.sql.PreparedStatement pstmt=conn.prepareStatement(qry);
                        // db connection
                        boolean dbRead=false;
                        String rtudpDBname=UserCommandCenter.dcuConfigName_vio+"DB"+rtudpIOFunId;
                        String q="";
                        java.sql.PreparedStatement pstmt_db=null;
                        long lastReadTime=0;
                        // A function name containing DBREAD makes the sender take its values from
                        // the table buffer filled by the linked receiver instead of from the value
                        // table.
                        if(fcnName.indexOf("DBREAD")>=0)
                        {
                            dbRead=true;
                            q="SELECT * FROM "+rtudpDBname+" WHERE id=?";
                            pstmt_db=conn.prepareStatement(q);
                        }
                        int ncVarD=0,ncVarL=0,ncVarB=0;
                        for(int ifun=0;ifun<ncfun;++ifun)
                        {
                            for(int ivar=0;ivar<ncvar[ifun];++ivar)
                            {
                                if(real1bin2int3[ifun][ivar]==1)
                                    ++ncVarD;
                                if(real1bin2int3[ifun][ivar]==2)
                                    ++ncVarB;
                                if(real1bin2int3[ifun][ivar]==3)
                                    ++ncVarL;
                                val_counter[ifun][ivar]=0;
                            }
                        }
                        for(int ifun=0;ifun<ncfun;++ifun)
                        {
                            lastSending[ifun]=0;
                        }
                        
                        // Same layout size as the receiver's buffer; example: three doubles give
                        // 2+60 = 62 bytes.
                        int sizBuff=2+ncVarD*20+ncVarL*20+ncVarB*13;
                        byte[] buff=new byte[sizBuff];
                        System.out.print("***** Starting RTUDP Sender. \n");
                        CryptMachine cryptMachine1 = new CryptMachine(dcuekey);
                        java.net.DatagramPacket pckt=new java.net.DatagramPacket(buff,sizBuff,remip,remudpport);
                        // Bound to the local port; the packet is addressed to the unit at
                        // remip:remudpport.
                        sct=new java.net.DatagramSocket(locudpport);
                        mess="Transmitting to "+remip+":"+remudpport+" -"+
                                remotecfunid[0]+" at average rate ? samp/min";
                        while(!stopFlag)
                        {
                            try
                            {
                                if(System.currentTimeMillis()-connectionTimeStamp>UserCommandCenter.maxDBconnectionTime)
                                {
                                    conn.close();
                                    stmt.close();
                                    conn=java.sql.DriverManager.getConnection(dburl,dbadminUsername,dbadminPassw);
                                    stmt=conn.createStatement();
                                    stmt.executeUpdate("USE "+UserCommandCenter.dcuConfigName);
                                    pstmt=conn.prepareStatement(qry);
                                    connectionTimeStamp=System.currentTimeMillis();
                                    if(dbRead)
                                        pstmt_db=conn.prepareStatement(q);
                                }
                                boolean sendnow=false;
                                long maxdt=0,dt=0;
                                long err=0;
                                long actTim=0;
                                double readMode=-1,writeMode=-1;
                                int readModeI=-1;
                                // Waits until a group is due: a group whose period has passed
                                // triggers a send at once; otherwise it sleeps the largest
                                // remaining wait less 1 ms and checks again. Example: period 200,
                                // last send at 1000, now 1050: 150 remain, so it sleeps 149.
                                while(true)
                                {
                                    maxdt=0;
                                    actTim=System.currentTimeMillis();
                                    for(int ifun=0;ifun<ncfun;++ifun)
                                    {
                                        dt=actTim-lastSending[ifun];
                                        if(dt<samplingms[ifun])
                                        {
                                            dt=samplingms[ifun]-dt;
                                            if(dt>maxdt) maxdt=dt;
                                        }
                                        else
                                        {
                                            sendnow=true;
                                            err=dt-samplingms[ifun];
                                            if(err<1000000 && err>maxerr)
                                            {
                                                maxerr=err;
                                            }
                                            break;
                                        }
                                    }
                                    if(!sendnow)
                                    {
                                        --maxdt; // allow 1 millisec time for processing
                                        if(maxdt<=0)
                                        {
                                            sendnow=true;
                                            break;
                                        }
                                        else
                                        {
                                            try{ Thread.sleep(maxdt);}catch(Exception eee){if(sct!=null){sct.close();sct=null;}mess="SERVICE KILLED!";return;}
                                        }
                                    }
                                    if(sendnow || stopFlag) break;
                                }
                                //
                                if(stopFlag) break;
                                //
                                // making message
                                actTim=System.currentTimeMillis();
                                // All groups are marked as sent at the same moment, so each packet
                                // carries every group.
                                for(int sfun=0;sfun<ncfun;++sfun)
                                {
                                    lastSending[sfun]=actTim;
                                }
                                //
                                buff[0]=0;
                                // The checksum bytes are zeroed before the records are written and
                                // filled in afterwards.
                                buff[1]=0;
                                //
                                int i_pckt=2;
                                int i_var=0;
                                int nvals=0,nproblem=0;
                                String problemS="";
                                if(dbRead)
                                {
                                    // Picks the buffer row by the linked receiver's read mode: 0
                                    // selects the most recently updated row, 1 to its rtudpDBsize
                                    // selects that row id, and anything else selects no row.
                                    if(DBwriteRunnable==null)
                                    {
                                        resultSet=null;
                                    }
                                    else
                                    {
                                            readMode=DBwriteRunnable.readMode;
                                            writeMode=DBwriteRunnable.writeSignal;
                                            readModeI=(int)readMode;
                                            if(readModeI==0) // read very last one
                                            {
                                                try
                                                {
                                                    resultSet=stmt.executeQuery("SELECT * FROM "+
                                                                rtudpDBname+" ORDER BY updateTime DESC LIMIT 1");
                                                    if(resultSet.next()==false)
                                                    {
                                                        resultSet=null;
                                                    }
                                                    else
                                                    {
                                                        readModeI=0;
                                                    }
                                                }
                                                catch(Exception e)
                                                {
                                                    resultSet=null;
                                                }
                                            }
                                            else if(readModeI>0 && readModeI<=DBwriteRunnable.rtudpDBsize)
                                            {
                                                pstmt_db.setInt(1, readModeI);
                                                resultSet=pstmt_db.executeQuery();
                                                if(resultSet.next()==false)
                                                    resultSet=null;
                                            }
                                            else
                                                resultSet=null;
                                    }
                                }
                                for(int sfun=0;sfun<ncfun;++sfun)
                                {
                                    if(stopFlag) break;
                                    //
                                    for(int ivar=0;ivar<ncvar[sfun];++ivar)
                                    {
                                        boolean valok=true;
                                        if(dbRead)
                                        {
                                            // With a buffer row, variable 0 sends the receiver's
                                            // write selector, variable 1 its buffer status, and
                                            // variable k from 2 up the column value(k-1); without
                                            // a row every value is -1. This applies to every
                                            // group, not only group 0.
                                            if(resultSet==null)
                                            {
                                                dv=-1;
                                            }
                                            else
                                            {
                                                if(ivar==0)
                                                {
                                                    dv=writeMode;
                                                }
                                                else if(ivar==1)
                                                {
                                                    dv=DBwriteRunnable.rtudpDBstatus;
                                                }
                                                else
                                                {
                                                    int inx=ivar-1;
                                                    dv=resultSet.getDouble("value"+inx);
                                                }
                                            }
                                            if(real1bin2int3[sfun][ivar]==2)
                                                bv=(byte)dv;
                                            if(real1bin2int3[sfun][ivar]==3)
                                                lv=(long)dv;
                                            actvalue[sfun][ivar]=String.valueOf(dv);
                                        }
                                        else
                                        {
                                            // Otherwise each value is read as text from the value
                                            // table by function id and index; a missing row or an
                                            // error leaves the variable out of the packet and
                                            // counts it as a problem.
                                            try {
                                                pstmt.setInt(1, cfunid[sfun]);
                                                pstmt.setInt(2, ioindex[sfun][ivar]);
                                                resultSet=pstmt.executeQuery();
                                                if(resultSet.next()==true)
                                                {
                                                    String sval=resultSet.getString("actualValue");
                                                    dv=Double.valueOf(sval);
                                                    if(real1bin2int3[sfun][ivar]==2)
                                                        bv=(byte)dv;
                                                    if(real1bin2int3[sfun][ivar]==3)
                                                        lv=(long)dv;
                                                    actvalue[sfun][ivar]=sval;
                                                }
                                                else
                                                    valok=false;
                                            }
                                            catch(Exception e){
                                                e.printStackTrace();
                                                valok=false;
                                                problemS="Error reading database";
                                            }
                                        }
                                        if(valok) // take from database queried rows above
                                        {
                                            // The record appended below matches what the receiver
                                            // parses: format, index, remote function id, period in
                                            // microseconds (100 ms gives 100000), a 4-byte
                                            // counter, then the value.
                                            problemS="No data in database";
                                            ++nvals;
                                            //
                                            buff[i_pckt]=(byte)real1bin2int3[sfun][ivar];
                                            ++i_pckt;
                                            buff[i_pckt]=(byte)ioindex[sfun][ivar];
                                            ++i_pckt;
                                            //
                                            UserCommand.int2bytes(buff,remotecfunid[sfun],i_pckt);
                                            i_pckt+=2;
                                            //
                                            long Ts_microsec=samplingms[sfun]*1000;
                                            UserCommand.long4bytes(buff,Ts_microsec,i_pckt);
                                            i_pckt+=4;
                                            //
                                            UserCommand.long4bytes(buff,val_counter[sfun][ivar],i_pckt);
                                            ++val_counter[sfun][ivar];
                                            // 4294967295 is the largest value 4 bytes hold
                                            // unsigned, so the counter restarts at 0 beyond it.
                                            if(val_counter[sfun][ivar]>4294967295L) val_counter[sfun][ivar]=0; // rollover
                                            i_pckt+=4;
                                            //
                                            if(real1bin2int3[sfun][ivar]==1)
                                            {
                                                UserCommand.double8bytes(buff,dv,i_pckt);
                                                i_pckt+=8;
                                            }
                                            if(real1bin2int3[sfun][ivar]==2)
                                            {
                                                buff[i_pckt]=bv;
                                                ++i_pckt;
                                            }
                                            if(real1bin2int3[sfun][ivar]==3)
                                            {
                                                UserCommand.long8bytes(buff,lv,i_pckt);
                                                i_pckt+=8;
                                            }
                                            //
                                            ++dataspeedcounter;
                                        }
                                        else
                                        {
                                            ++nproblem;
                                        }
                                    }
                                }
                                // A packet is sent only if at least one value was read.
                                if(nvals>0)
                                {
                                    // checksum
                                    int chckSum=UserCommand.checkSumCalc(buff,14);
                                    // The checksum goes into bytes 0 and 1; encryption then runs
                                    // in place over bytes 0 to i_pckt-1.
                                    UserCommand.int2bytes(buff,chckSum,0);
                                    // send code
                                    if(dcuekey.length>1)
                                    {
                                        cryptMachine1.initCrypt();
                                        cryptMachine1.cryptEntireDataSet(buff,0,i_pckt-1);
                                    }
                                    // setData resets the packet length to the whole buffer, so the
                                    // datagram always carries sizBuff bytes, even when some values
                                    // were left out.
                                    pckt.setData(buff);
                                    sct.send(pckt);
                                    mess="Transmitting to "+remip+":"+remudpport+" -"+
                                            remotecfunid[0]+
                                                " at average rate "+String.valueOf(dataspeed)+" samp/min";
                                    if(nproblem>0)
                                    {
                                        mess+=", problem with reading "+String.valueOf(nproblem)+" values";
                                    }
                                }
                                else
                                {
                                    // When nothing could be read, no datagram goes out, and the
                                    // status shows the last problem text and the current time.
                                    mess="No transmition executed, problem with reading all values "+
                                            problemS+System.currentTimeMillis();
                                }
                                if(System.currentTimeMillis()-dataspeedtstamp>=10000) // 10 sec statistics
                                {
                                    dataspeedtstamp=System.currentTimeMillis();
                                    dataspeed=dataspeedcounter*6;
                                    dataspeedcounter=0;
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                                mess="Error transmitting data";
                                try{ Thread.sleep(1000);}catch(Exception eee){if(sct!=null){sct.close();sct=null;}mess="SERVICE KILLED!"+mess;return;}
                            }
                        }
                        if(sct!=null){sct.close();sct=null;}
                        try{
                            if(conn!=null) conn.close();
                        }
                        catch(Exception e){}
                    }
                }
            }
            catch(Exception ee){
                // Setup or loop failures of any service end here; the service restarts after 10
                // seconds unless that wait is interrupted.
                mess="Error initializing receiver/sender.";ee.printStackTrace();
                try{if(conn!=null) conn.close();}catch(Exception e){}
                try{if(sct!=null){sct.close();sct=null;} Thread.sleep(10000);}
                catch(Exception eee){mess="SERVICE KILLED!"+mess;return;}
            }
        }
        // Reached after a normal stop; the connection is closed once more.
        try{
            if(conn!=null) conn.close();
        }
        catch(Exception e){}
        mess="SERVICE KILLED!";
    }
    
    /**
     * Formats etime in local time as hour h minute:second - day.month.year, with no zero padding.
     * When printing, it adds the result as a Time line to the printed report. When emailing, it
     * returns eventIndicator followed by a Time line and a line break. Without email it returns an
     * empty string, so the indicator the caller collects starts over.
     */
    String getTimeString(long etime,String eventIndicator)
    {
            String eventindic="";
            java.util.Calendar cld=java.util.Calendar.getInstance();
            cld.setTimeInMillis(etime);
            String timstr=String.valueOf(cld.get(java.util.Calendar.HOUR_OF_DAY))+"h"+	
                                        String.valueOf(cld.get(java.util.Calendar.MINUTE))+":"+
                                        String.valueOf(cld.get(java.util.Calendar.SECOND))+" - "+
                                        String.valueOf(cld.get(java.util.Calendar.DAY_OF_MONTH))+"."+
                                        String.valueOf(cld.get(java.util.Calendar.MONTH)+1)+"."+
                                        String.valueOf(cld.get(java.util.Calendar.YEAR));
            //
            // print
            if((notiftype==2)||(notiftype==3))
            {
                String eindic="Time:"+timstr;
                awp.addMessageLine(eindic);
            }
            // email
            if((notiftype==1)||(notiftype==3))
            {
                eventindic=eventIndicator+"Time: "+timstr+"\n"; 
            }
            System.out.print("\n Alarm watchguard - Event captured at "+timstr+"\n");
        return eventindic;
    }
    
}
