/*
 * Reads one gamepad or joystick and writes its latest input values into the RTUDP virtual output
 * values table of the configuration database. The constructor looks up the visualization path in
 * the database and loads gamepad_definition.xml from its "process" folder. It reads the debug
 * flag, the sampling period, the device name substrings, the target output function id and the
 * output names keyed by index, and checks them against that function's database row. The first
 * problem it finds is written to mess and sets stopFlag. run() then picks the first matching
 * controller and loops until stopFlag is set: it polls, maps component names to output indexes,
 * writes them with a prepared UPDATE and sleeps out the rest of the period.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.EventQueue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This special infinit loop runnable read gamepad/joistick values and store them
 * into the RTUDP virtual output values table
 * 
 */

public class GamepadRunnable implements Runnable {
    /**
     * Set when the first <debug> element's text, lowercased, contains "yes". It turns on console
     * listing of the defined outputs, the controllers found and every event read.
     */
    boolean debug_mode=false;
    static final String CONFIG_FILENAME = "gamepad_definition.xml";
    /**
     * The constructor sets this on any configuration error, so run() returns at once. The polling
     * loop checks it at the start of every pass, so another thread can set it to end polling.
     */
    public boolean stopFlag = false;
    /**
     * Poll period in milliseconds. It stays -1 when <sampling_msec> is absent or not an integer,
     * and any value of 0 or less is rejected.
     */
    int sampling_msec=-1;
    /**
     * Lowercased name substrings from every <id_string> element. A controller is chosen when its
     * lowercased name contains any one of them.
     */
    String[] id_string=null;
    /**
     * Text of the first <rtudp_local_cfunid_out> element, placed as written into the SELECT and
     * UPDATE queries as the function id.
     */
    String cfunid_out=null;
    /**
     * Parallel arrays: outName[k] is the component name to look for and outIndex[k] is the output
     * index it is written to. run() reorders them together, so each pair stays aligned.
     */
    String[] outName=null;
    int[] outIndex=null;
    /**
     * Status text for the current state. It holds the configuration error, the connection message
     * or the list of unknown events.
     */
    String mess="Reading config file";
    /**
     * Distinct component names that matched no output, reported in mess. nunknown counts every new
     * name, even past the 24 slots that run() allocates.
     */
    String[] unkownEvents;
    int nunknown;
    
    String url;
    String adminUsername;
    String adminPassw;
    String gamepadName;
    
    /**
     * Reads and checks the whole configuration before any polling starts. It opens its own
     * connection and closes it after reading. Any exception is printed and its text replaces mess.
     */
    public GamepadRunnable(
            String url1, 
            String adminUsername1,
            String adminPassw1) {
        System.out.print(mess);
        url=url1;
        adminPassw=adminPassw1;
        adminUsername=adminUsername1;
        
        // Later holds the name of the last controller that run() examined, which is the chosen one
        // when a match is found.
        gamepadName="";
        
        try {
            Connection conn=DriverManager.
                    getConnection(url1,adminUsername1,adminPassw1);
            Statement stmt=conn.createStatement();
            // Selects the configuration schema, so the table names that follow need no qualifier.
            stmt.executeUpdate("USE "+UserCommandCenter.dcuConfigName);
            // Only the row with id=1 supplies the visualization path.
            String qry="SELECT * FROM "+UserCommandCenter.dcuConfigName_vispath+" WHERE id=1";
            ResultSet resultSet=stmt.executeQuery(qry);
            String alarm_err="";
            if(resultSet.next()){
                String visualPath=resultSet.getString("path");                
                // The separator defaults to a backslash and switches to "/" when os.name contains
                // "nix", "nux" or "aix". For example, "Linux" lowercases to "linux", which
                // contains "nux", so path "/opt/vis" becomes "/opt/vis/process".
                String filesep="\\";
                // Pick the file separator by platform
                String OS = System.getProperty("os.name").toLowerCase();                
                if(OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0 ){
                    filesep="/"; 
                }                
                visualPath+=filesep+"process";                
                File configFile=new File(visualPath,  CONFIG_FILENAME);
                if(configFile.exists()){
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(configFile);
                    String docEname=doc.getDocumentElement().getNodeName();
                    // The root element name only needs to contain "gamepad_def", so a root such as
                    // "my_gamepad_def" is also accepted.
                    if(docEname.indexOf("gamepad_def")>=0){
                        
                        NodeList nList = doc.getElementsByTagName("debug");
                        if(nList.getLength()>0){
                            Node nNode = nList.item(0);
                            Element eElement = (Element) nNode;
                            String yesno=eElement.getTextContent();
                            yesno=yesno.toLowerCase();
                            if(yesno.indexOf("yes")>=0)debug_mode=true;
                        }
                        
                        // Integer.parseInt rejects surrounding whitespace, so text such as " 50 "
                        // falls back to -1 and fails the check below.
                        nList = doc.getElementsByTagName("sampling_msec");
                        if(nList.getLength()>0){
                            Node nNode = nList.item(0);
                            Element eElement = (Element) nNode;
                            String msec=eElement.getTextContent();
                            try {
                                sampling_msec=Integer.parseInt(msec);
                            }
                            catch (Exception eee){
                                sampling_msec=-1;
                            }
                        }
                        // Each later step runs only if the earlier one succeeded. The first
                        // missing piece decides which error ends up in mess.
                        if(sampling_msec>0){
                            nList = doc.getElementsByTagName("id_string");                            
                            if(nList.getLength()>0){
                                id_string=new String[nList.getLength()];
                                for(int ie=0;ie<nList.getLength();ie++){
                                    Node nNode = nList.item(ie);
                                    Element eElement = (Element) nNode;
                                    id_string[ie]=eElement.getTextContent();
                                    id_string[ie]=id_string[ie].toLowerCase();                                    
                                }
                            }
                            if(id_string!=null){
                                nList = doc.getElementsByTagName("rtudp_local_cfunid_out");
                                if(nList.getLength()>0){
                                    Node nNode = nList.item(0);
                                    Element eElement = (Element) nNode;
                                    cfunid_out=eElement.getTextContent();
                                }
                                if(cfunid_out!=null){
                                    // The function's row must exist, be marked as output (in0out1
                                    // == 1) and offer more slots (ioSize) than there are <output>
                                    // elements.
                                    qry="SELECT * FROM "+UserCommandCenter.dcuConfigName_vio+" WHERE cFunId="+cfunid_out;
                                    resultSet=stmt.executeQuery(qry);
                                    if(resultSet.next()){
                                        int in0out1=resultSet.getInt("in0out1");
                                        int iosize=resultSet.getInt("ioSize");
                                        if(in0out1==1){
                                            NodeList nListE=doc.getElementsByTagName("output");                                            
                                            int nout=nListE.getLength();
                                            if(nout>0){
                                                // The comparison is strict. With ioSize 8, up to 7
                                                // outputs are accepted and 8 give the "less outputs"
                                                // error.
                                                if(nout<iosize){
                                                    // The arrays are sized by the number of <output>
                                                    // elements, so ids must fall in 0..nout-1. For
                                                    // example, three outputs need ids 0, 1 and 2, and id
                                                    // 3 is rejected. A duplicate id overwrites the
                                                    // earlier name and leaves another slot null.
                                                    outName=new String[nout];
                                                    outIndex=new int[nout];
                                                    String sId;
                                                    for(int ie=0;ie<nListE.getLength();ie++){
                                                        Node nNode = nListE.item(ie);
                                                        Element eElement = (Element) nNode;
                                                        sId=eElement.getAttribute("id");
                                                        int idx=-1;
                                                        try {
                                                            idx=Integer.parseInt(sId);
                                                        } catch(Exception ee){
                                                            mess="ERROR: Wrong id of server RTUDP virtual output :"+sId;                                                       
                                                            stopFlag = true;
                                                            break;                                                            
                                                        }                                                       
                                                        if( idx >=0 && idx < outName.length ){
                                                            outName[idx]=eElement.getTextContent();
                                                            outIndex[idx]=idx;
                                                        }
                                                        else{
                                                            mess="ERROR: Wrong id of server RTUDP virtual output :"+sId;                                                       
                                                            stopFlag = true;
                                                            break;                                                            
                                                        }
                                                    }
                                                } else {
                                                    mess="ERROR: Server RTUDP virtual output with id number:"+cfunid_out+" has less outputs then defined in" + CONFIG_FILENAME;                                                       
                                                    stopFlag = true;
                                                }
                                            } else {
                                                mess="ERROR: No output found in " + CONFIG_FILENAME + ".";                                                       
                                                stopFlag = true;
                                            }
                                        } else {
                                            mess="ERROR: Server RTUDP virtual with id number:"+cfunid_out+" is not server OUTPUT!";                                                       
                                            stopFlag = true;
                                        }
                                    } else {
                                        mess="ERROR: Server RTUDP virtual output with id number:"+cfunid_out+" not defined in config. DB";                                                       
                                        stopFlag = true;
                                    }
                                } else {
                                    mess="ERROR: No rtudp_local_cfunid_out found in " + CONFIG_FILENAME + ".";                                                       
                                    stopFlag = true;
                                }
                            } else {
                                mess="ERROR: No id_string found in " + CONFIG_FILENAME + ".";                                                       
                                stopFlag = true;
                            }
                        } else {
                            mess="ERROR: sampling_msec not defined properly in " + CONFIG_FILENAME + ".";                                                       
                            stopFlag = true;
                        }                            
                    } else {
                        mess="ERROR: No gamepad_def found in " + CONFIG_FILENAME + ".";                                                       
                        stopFlag = true;
                    }
                } else {
                    mess = "No config file " + CONFIG_FILENAME + " defined.";
                    stopFlag = true;
                }                
            } else {
                mess = "ERROR: No visualization path defined.";
                stopFlag = true;
            }
            // Only reached on the normal path; an exception skips this close.
            conn.close();            
        } catch (Exception ee) {
            ee.printStackTrace();
            mess = ee.toString();
        }
    }

    @Override
    public void run() {
        // Polling can only start after the constructor has filled id_string, outName, outIndex and
        // cfunid_out without error.
        int i;

        long startTime=0, execTime=0;
        int actualWait=0;  
        
        // Room for 24 distinct unknown names, reset on every start of run().
        unkownEvents = new String[24];
        nunknown=0;
        
        String cname="";
        float cpolldata=0;
        int dbIdx=-1;
        
        long connectionTimeStamp = 0;
        Connection conn=null;
        Statement stmt=null;
        
        PreparedStatement pstmt=null;        
        
        // Per-pass buffer of distinct output indexes with their newest values, filled from the
        // queue and flushed to the database at the end of the pass.
        int[] ioIndexes = new int[128];
        float[] pollValues = new float[128];
        int nValues = 0;
        
        try {
            
            // A configuration error ends run() here, before any controller or database access,
            // with "Stopped. " prefixed to the reason.
            if (stopFlag) {
                mess = "Stopped. " + mess;
                System.out.print(mess);
                return;
            }
            
            // first sort event names by length, longest first (simple sorting):
            for(i=0;i<outName.length;i++){
                for(int j=0;j<outName.length-1;j++){
                    if(outName[j].length()<outName[j+1].length()){
                        String ss=outName[j];
                        outName[j]=outName[j+1];
                        outName[j+1]=ss;
                        int idx=outIndex[j];
                        outIndex[j]=outIndex[j+1];
                        outIndex[j+1]=idx;
                    }
                }
            }

            if (debug_mode) {
                System.out.print("\n Defined events to read: \n ");
                for (i = 0; i < outName.length; i++) {
                    System.out.print("\n" + outIndex[i] + " - " + outName[i] + " \n ");
                }
            }

            mess = "Checking available controller devices.";
            Event gamepadEvent = new Event();
            // The controller list is taken once here and reused in every pass of the loop.
            Controller[] controllers = 
                    ControllerEnvironment.getDefaultEnvironment().getControllers();
            // Position of the chosen controller in controllers, or -1 when none matches.
            int xboxIndex = -1;
            if (debug_mode) {
                System.out.print( "\nAvailable controller devices:\n");
            }
            for(i=0;i<controllers.length;i++){
                gamepadName = controllers[i].getName();
                String gpnameLC = gamepadName.toLowerCase();
                if (debug_mode) {
                    System.out.print(gamepadName + "\n");
                }
                // The inner break keeps the first id string that matches, and the outer break
                // keeps the first controller. For example, id "xbox" matches "controller (xbox one
                // for windows)".
                for(int ie=0;ie<id_string.length;ie++){
                    if(gpnameLC.indexOf(id_string[ie])>=0){
                        xboxIndex = i;
                        mess = "Connected " + gamepadName + ", polled every " + sampling_msec + "msec";
                        System.out.print(mess);
                        break;
                    }
                }
                if(xboxIndex >=0 )break;
            }

            if(xboxIndex>=0){

                // Runs until stopFlag is set. An exception while reconnecting is outside the inner
                // try, so it ends run() through the outer catch.
                for(;;){
                    
                    if (stopFlag)
                        return;

                    // connectionTimeStamp starts at 0, so the first pass always connects. After
                    // that the connection is renewed once it is older than maxDBconnectionTime.
                    // The prepared UPDATE is rebuilt each time because it belongs to the
                    // connection.
                    if (System.currentTimeMillis() - connectionTimeStamp > UserCommandCenter.maxDBconnectionTime) {
                        if (conn != null) conn.close();
                        if (stmt != null) stmt.close();
                        conn = DriverManager.getConnection(url, adminUsername, adminPassw);
                        stmt = conn.createStatement();                        
                        stmt.executeUpdate("USE "+UserCommandCenter.dcuConfigName);
                        connectionTimeStamp = System.currentTimeMillis();
                        String qry1="UPDATE "+UserCommandCenter.dcuConfigName_viovalue+
                                " SET actualValue=? WHERE iocFunId="+cfunid_out+" AND iocFunIOIndex=?";
                        pstmt=conn.prepareStatement(qry1);
                    }
                    // Builds a new connection and UPDATE when the current statement has been
                    // closed.
                    if (stmt.isClosed()){
                        conn = DriverManager.getConnection(url, adminUsername, adminPassw);
                        stmt = conn.createStatement();
                        stmt.executeUpdate("USE "+UserCommandCenter.dcuConfigName);
                        connectionTimeStamp = System.currentTimeMillis();
                        String qry1="UPDATE "+UserCommandCenter.dcuConfigName_viovalue+
                                " SET actualValue=? WHERE iocFunId="+cfunid_out+" AND iocFunIOIndex=?";
                        pstmt=conn.prepareStatement(qry1);
                    }
                    
                    // Rebuilt every pass, so the list of unknown names in it stays current, up to
                    // the 24 stored.
                    mess = "Connected " + gamepadName + ", polled every " + sampling_msec + "msec";
                    if(nunknown>0){
                        mess+=" Unknown events:";
                        for(int k=0;k<nunknown&&k<unkownEvents.length;k++) mess+=unkownEvents[k]+", "; 
                    }
                    
                    try {
                        startTime=System.currentTimeMillis();
                        // Every controller is polled, but only the chosen one's event queue is
                        // read.
                        for(i=0;i<controllers.length;i++){
                            controllers[i].poll();
                            if(i==xboxIndex){
                                EventQueue queue = controllers[i].getEventQueue();
                                // Reset per pass, so only indexes that changed in this pass are
                                // written.
                                nValues = 0;
                                while(queue.getNextEvent(gamepadEvent)){
                                    Component comp = gamepadEvent.getComponent();
                                    cname=comp.getName();
                                    cpolldata=comp.getPollData();
                                    dbIdx=-1;
                                    for(int ie=0;ie<outName.length;ie++){
                                        // Substring match in longest-first order; the first hit
                                        // gives the output index.
                                        if(cname.indexOf(outName[ie])>=0){
                                            dbIdx=outIndex[ie];
                                            break;
                                        }
                                    }
                                    if(dbIdx>=0){
                                        // we want to store only last value
                                        // since we write all at once linked to thread clock time
                                        boolean registerNew = true;
                                        // An index already seen in this pass only has its value
                                        // replaced. For example, three events on one axis give one
                                        // UPDATE carrying the last value.
                                        for (int k = 0; k < nValues; k++) {
                                            if (ioIndexes[k] == dbIdx) {
                                                pollValues[k] = cpolldata;
                                                registerNew = false;
                                                break;                                                
                                            }
                                        }
                                        if(registerNew){
                                            ioIndexes[nValues]=dbIdx;
                                            pollValues[nValues]=cpolldata;
                                            nValues++;
                                        }
                                    } else {
                                        // dbIdx is reused here as a "found" marker. A stored name
                                        // that contains cname counts as already known.
                                        for(int ie=0;ie<nunknown&&ie<unkownEvents.length;ie++){
                                            if(unkownEvents[ie].indexOf(cname)>=0){
                                                dbIdx=ie;
                                                break;
                                            }
                                        }
                                        if(dbIdx<0){
                                            // Past 24 names the count still grows, but nothing
                                            // more is stored.
                                            if(nunknown<unkownEvents.length){
                                                unkownEvents[nunknown]=cname;
                                            }
                                            nunknown++;
                                        }
                                    }
                                    
                                    if (debug_mode) {
                                        System.out.print("\n Gamepad " + cname + " - " + " : " + cpolldata + "\n");
                                    }
                                }
                                
                                // now save results:
                                for (int k = 0; k < nValues; k++) {
                                    // The float is stored as its string form, such as 0.5 becoming
                                    // "0.5", in the row for this function and output index.
                                    pstmt.setString(1, String.valueOf(pollValues[k]));
                                    pstmt.setInt(2, ioIndexes[k]);
                                    pstmt.executeUpdate();
                                }                                
                                
                            }
                        }
                        // Sleeps only for what is left of the period. For example, a 50 ms period
                        // with 12 ms of work sleeps 38 ms. If the work takes longer, the wait is
                        // negative, Thread.sleep throws, the catch below prints it and the next
                        // pass starts at once.
                        execTime=System.currentTimeMillis()-startTime;
                        actualWait=sampling_msec-(int)execTime;
                        Thread.sleep(actualWait);
                    } catch (Exception eee) {
                        // Errors in a single pass are printed and polling goes on.
                        eee.printStackTrace();
                    }
                }
            }
            else {
                // No matching controller: mess lists the id strings joined by "/" and run() ends.
                String ss="";
                for(int ie=0;ie<id_string.length;ie++) ss+=id_string[ie]+"/";
                mess="Defined gamepad "+ss+" not connected;";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
}
