import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Archiving service thread. It reads the archive configuration, then copies each DCU's actual
 * values into its archive database every samplingSec. It also polls the history listeners for
 * serious events and alarms, and while one is active it archives every cycle.
 */
public class ArchiveRunnable implements Runnable{
  String dbUrl;
  String dbUser;
  String dbPass;
  Connection conn;
  Statement  stmt, stmtArchive;
  int        Ndcu;
  int   []   dcuId;
  long[]     timeSpanSec;
  long[]     samplingSec;
  long[]     prePostTimeMSec;
  int   []   nEvent;
  int   [][] eventCvId;
  String[][] eventCvName;
  int   [][] eventType;
  int   []   nAlarms;
  int   []   nDcuEvents;
  boolean [] unitFound;
  String  unitIds;
  boolean someEvents;
  int     [] nCvar;
  double  [][] lastValue;
  int     [][] lastState;
  long     [] seriousEventSamplingStart;
  long     [] seriousEventSamplingLast;
  HistoryRecordingRunnable [] histRecRun;
  UserCommandCenter uc;
  
  boolean stopFlag;
  String  mess;
  boolean initDone;
  static final long MAX_DB_UNUSED_TIME = 3600000L; // 1h in msec
  long lastKill=-1;
  boolean longKillLogged=false;
  
  public ArchiveRunnable(String url, String user, String pass, UserCommandCenter uc1){
    dbUrl=url; dbUser=user; dbPass=pass;
    stopFlag=false;
    Ndcu=0;
    uc=uc1;
    someEvents=false;
    mess="Initializing...";
    unitIds="";
    initDone=false;
  }
  
  public void run(){ 
    // connectionTimeStamp: time stamp counting connection time to DB
    // for closing before DB shut 
    long connectionTimeStamp = 0;
    
    while(!stopFlag){
      initDone=false;
      try {
        UserCommandCenter.updateLog("103_NOTE: Archive started.");
        { int cc=0;
         // Startup delay of 20 x 3 s = 60 s, checking stopFlag every 3 s so a stop request is
         // honoured during the delay.
         while(cc<20){ Thread.sleep(3000); cc++; if(stopFlag)break; }
        }
        if(stopFlag)break;
        long lastUseOfDB=System.currentTimeMillis();
        String errmess="", qry;
        mess="Opening connection to DB";
        conn = DriverManager.getConnection (dbUrl, dbUser, dbPass);
        stmt = conn.createStatement();
        stmtArchive = conn.createStatement();
        // prepare next closing of connection time
        connectionTimeStamp = System.currentTimeMillis();
        long waitTime[]=null;
        boolean[]dcuInSeriousEvent=null;
        boolean noSeriousEventHappend=true;
        unitIds="";
        
        try {      
          // ***************  Reading archiving configuration  *************
          // *          (each device defines a set of C-variables         *
          // *           evenly spaced with the same periodicity)         *
          mess="Reading archiving configuration";
          stmt.executeUpdate("USE "+UserCommandCenter.dcuConfigName);
          qry = "SELECT * FROM "+UserCommandCenter.dcuConfigName_archives;
          ResultSet   resultSet = stmt.executeQuery(qry);
          // The row count comes from last()/getRow(). beforeFirst() then rewinds so the next loop
          // starts at the first row.
          resultSet.last();
          Ndcu = resultSet.getRow();
          resultSet.beforeFirst();
          if(Ndcu==0){
            mess = "Stopped, no archive defined.";
            System.out.print("Archive service "+mess);
            conn.close();
            stmt.close(); stmtArchive.close(); 
            Thread.sleep(5000);
            // This return ends run() entirely, so the outer restart loop is not entered again.
            return; // *** DO NOT ARCHIVE - NO DATA  ***
          }
          dcuId   = new int[Ndcu];
          timeSpanSec=new long[Ndcu];
          samplingSec=new long[Ndcu];
          prePostTimeMSec=new long[Ndcu];
          nEvent=new int[Ndcu];
          eventCvId=new int[Ndcu][]; eventCvName=new String[Ndcu][]; eventType=new int[Ndcu][];
          lastValue=new double[Ndcu][]; lastState=new int[Ndcu][];
          seriousEventSamplingStart=new long[Ndcu];
          seriousEventSamplingLast=new long[Ndcu];
          nCvar=new int[Ndcu];
          int c = 0;
          while(resultSet.next()){
            dcuId[c] = resultSet.getInt(1);
            timeSpanSec[c]=resultSet.getLong(2);
            samplingSec[c]=resultSet.getLong(3);
            // The configuration holds seconds; this converts to milliseconds, e.g. 30 becomes
            // 30000.
            prePostTimeMSec[c]=resultSet.getLong(4)*1000L;
            nEvent[c]=0;
            c++;
          }
          // get events/alarms listening configuration:
          resultSet=stmt.executeQuery("SELECT * FROM "+UserCommandCenter.dcuConfigName_archivesEvents);
          resultSet.last(); int nevt=resultSet.getRow();
          resultSet.beforeFirst();
          int []cvid=new int[nevt];
          int []dcuid=new int[nevt];
          String []cvname=new String[nevt];
          int []eventtype=new int[nevt];
          c=0;
          if(Ndcu>0)System.out.print("\nArchive service activated for "+Ndcu+" controller(s) and "+nevt+" serious events.\n");
          while(resultSet.next()){
            dcuid[c]=resultSet.getInt(1);
            cvid[c]=resultSet.getInt(2);
            cvname[c]=resultSet.getString(3);
            eventtype[c]=resultSet.getInt(4);
            // examine if this dcu has an event to be listened
            for(int i=0; i < Ndcu; i++){
              // An event row whose DCU id is not in the archive list still counts in nevt but is
              // attached to no DCU.
              if(dcuId[i]==dcuid[c]){
                nEvent[i]++;
                someEvents=true;
              }
            }
            c++;
          }
          nAlarms=new int[Ndcu]; nDcuEvents=new int[Ndcu];
          unitFound=new boolean[Ndcu];
          for(int i=0; i<Ndcu; i++){
            unitFound[i]=false;
            eventCvId[i]=new int[nEvent[i]];
            eventCvName[i]=new String[nEvent[i]];
            eventType[i]=new int[nEvent[i]];
            c=0;
            for(int j=0; j<nevt; j++){
              if(dcuId[i]==dcuid[j]){
                eventCvId[i][c]=cvid[j];
                eventCvName[i][c]=cvname[j];
                eventType[i][c]=eventtype[j];
                // A non-negative cvid is an alarm on that C-variable; a negative one is a
                // DCU-level event. For each DCU, nAlarms + nDcuEvents equals nEvent.
                if(cvid[j]>=0)nAlarms[i]++; else nDcuEvents[i]++;
                c++;
              }
            }
          }

          // ***************  Building/updating archive DB   ***************
          mess="Building/updating archive DB";
          // Fills nCvar, lastValue and lastState; the reset loop below depends on them.
          buildUpdateArchiveDB(-1);
          
          // ***********  Link to history recording services   *************
          // ***********       Find proper threads   *************
          // ***********    Wait here if they are not loaded yet
          {
           mess="Searching for history recording services";
           histRecRun = new HistoryRecordingRunnable[Ndcu];
           boolean allUnitsFound=false;
           long tstamp=System.currentTimeMillis();
           // Retries with no pause until every DCU has a history recorder or 30 s pass. On timeout
           // it continues with the units found.
           while(!allUnitsFound){
            allUnitsFound = getPointersToHistRecRunnables();
            if(allUnitsFound)break;
            if(System.currentTimeMillis()-tstamp>30000L){
              errmess="Not all history recording services found!"; 
              System.out.print("Archive service: "+errmess);
              break;
            }
           }
           if(allUnitsFound)errmess="";
          }
          waitTime = new long[Ndcu];
          noSeriousEventHappend=true;
          dcuInSeriousEvent=new boolean[Ndcu];
          for(int i=0; i< Ndcu; i++){
            // first archive after the initial waiting period
            waitTime[i] = 60000L;
            for(int j=0; j<nCvar[i]; j++){
              lastValue[i][j]=-1; lastState[i][j]=-1;
            }
            dcuInSeriousEvent[i]=false;
            seriousEventSamplingStart[i]=-1L;
            seriousEventSamplingLast[i]=-1L;
          }   
        }catch(Exception e){
            // An initialisation failure goes to the outer catch, which keeps its cause in mess
            // and starts the service again after 10 s.
            mess=mess+" "+e;
            throw e;
        }
        
        //*************************************************
        // INITIALIZATION DONE !   SOME SERIOUS EVENTS
        //*************************************************
        //MAIN LOOP OF THE HISTORY ARCHIVING SERVICE
        long tstamp=System.currentTimeMillis();
        long counter=0;
        long archiveRate=-1;
        long archiveCycleNumber=0;
        String lastError="";
        mess="Archiving DCU "+unitIds+" at ???rec/hr "+errmess;
        initDone=true;
        while(!stopFlag){
          // sampling time is the shortest waiting time of all assigned DCUs
          long actualWaiting = Long.MAX_VALUE;
          // With no active serious event, the cycle length is the smallest remaining wait of all
          // DCUs. During an event it is fixed at 1 s.
          if(noSeriousEventHappend){
            for(int m=0; m< Ndcu; m++){
              if(actualWaiting>waitTime[m])actualWaiting=waitTime[m];
            }
          }else{
            // safe Pooling rate for events listening
            actualWaiting = 1000L;
          }
          // otherwise actualWaiting shows the minimum time of waiting
          if(!someEvents){
            String lastMess=mess;
            long aWait=actualWaiting, wait=1000L;
            boolean conClosed=false;
            // The connection is released only for waits longer than 5 s and is reopened before the
            // next archive. Sleeping in steps of at most 1 s keeps the reaction to stopFlag within
            // about a second.
            if(aWait>5000L){
              conn.close(); stmt.close(); stmtArchive.close();
              conClosed=true;
            }
            while(aWait>0L){
              wait=1000L;
              if(aWait<wait) wait=aWait;
              Thread.sleep(wait);
              aWait-=wait;
              mess=lastMess + " Waiting for next archive "+aWait+"msec.";
              if(stopFlag){
                if(conClosed){
                  conn = DriverManager.getConnection (dbUrl, dbUser, dbPass);
                  stmt = conn.createStatement();
                  stmtArchive = conn.createStatement();
                  // prepare next closing of connection time
                  connectionTimeStamp = System.currentTimeMillis();
                  conClosed=false;
                }
                break;
              }
            }
            mess=lastMess;
            if(conClosed){
              conn = DriverManager.getConnection (dbUrl, dbUser, dbPass);
              stmt = conn.createStatement();
              stmtArchive = conn.createStatement();
              // prepare next closing of connection time
              connectionTimeStamp = System.currentTimeMillis();
            }
          }else{
            // check periodically for the serious events to occur
            long waiting=actualWaiting, timePassed, tStamp1;
            boolean allUnitsOk;
            boolean newEvent=false;
            // Polls about once a second until less than 500 ms of the wait remains. A pass that
            // takes longer than 1 s subtracts its real duration instead of sleeping.
            while((!stopFlag) && (waiting>500L)){
              tStamp1=System.currentTimeMillis();
              allUnitsOk=true;
              for(int idcu=0; idcu< Ndcu; idcu++){
                if(histRecRun[idcu]!=null){
                  try{
                    if(histRecRun[idcu].list!=null){
                      if(histRecRun[idcu].list.seriousEventAlarm){
                        // get all current samples: -1000msec (data from cache are used)
                        histRecRun[idcu].list.seriousEventAlarm=false;
                        // The event time is moved 1 s back so the pre-event load covers the
                        // current cached samples.
                        long actualSeriousEventTime=System.currentTimeMillis()-1000L;
                        noSeriousEventHappend=false;
                        newEvent=true;
                        dcuInSeriousEvent[idcu]=true;
                        // first, get pre-event values...
                        getBeforeSeriousEventData(idcu, actualSeriousEventTime, prePostTimeMSec[idcu]);
                        // add the time of last loaded "past-event" record for this DCU:
                        seriousEventSamplingStart[idcu]=actualSeriousEventTime;
                      }
                    }
                  }catch(Exception e){}
                }
                // determine whether it is allowed to wait, check also the post-time
                boolean allFinished=true;
                // A DCU stays in serious-event mode until prePostTimeMSec has passed since the
                // event. Then the start time moves to seriousEventSamplingLast, which
                // getBeforeSeriousEventData uses to avoid reloading overlapping data.
                if(seriousEventSamplingStart[idcu]>0){
                  long actualLimit=seriousEventSamplingStart[idcu]+prePostTimeMSec[idcu];
                  if(System.currentTimeMillis()>actualLimit){
                    seriousEventSamplingLast[idcu]=seriousEventSamplingStart[idcu];
                    seriousEventSamplingStart[idcu]=-1L;
                  }
                  else{
                    allFinished=false;
                  }
                }
                if(allFinished){
                  dcuInSeriousEvent[idcu]=false;
                }else allUnitsOk=false;
              }
              if(allUnitsOk){noSeriousEventHappend=true;}
              // A new event ends the wait at once so the DCU is archived in this cycle.
              if(newEvent){actualWaiting-=waiting; waiting=0; break; }
              timePassed=System.currentTimeMillis()-tStamp1;
              if(timePassed<1000L){
                Thread.sleep(1000L-timePassed); waiting-=1000L;
              }else waiting-=timePassed;
            }
          }
          if(stopFlag)break;
          // *****************************************************
          // manipulate DB connection according to connection time
          // if too long, close and then make a new connection
          
          if(System.currentTimeMillis()-connectionTimeStamp > UserCommandCenter.maxDBconnectionTime){
            // close
            conn.close(); stmt.close(); stmtArchive.close();
            Thread.sleep(100); // allow closing to proceed
            // create again
            conn = DriverManager.getConnection (dbUrl, dbUser, dbPass);
            stmt = conn.createStatement();
            stmtArchive = conn.createStatement();
            // prepare next closing of connection time
            connectionTimeStamp = System.currentTimeMillis();
          } 
                       
          boolean allUnitsFound=false;
          long searchStart=System.currentTimeMillis();
          while(!allUnitsFound){
            allUnitsFound = getPointersToHistRecRunnables();
            if(allUnitsFound)break;
            if(System.currentTimeMillis()-searchStart>30000L){
              errmess="Not all history recording services found!"; 
              System.out.print("Archive service: "+errmess);
              break;
            }
          }
          if(allUnitsFound)errmess="";
          int archiveOK[] = new int[Ndcu];
          for(int i = 0; i< Ndcu; i++){
            if(stopFlag)break;
            archiveOK[i]=0;
            // A DCU in a serious event is archived on every cycle, about once a second.
            if(dcuInSeriousEvent[i]){
              waitTime[i]=0;
            }
            else waitTime[i]-=actualWaiting;
            // Anything due within the next second is archived now, so that short cycles do not
            // postpone it by a full sampling period.
            if(waitTime[i]<=1000L){
              int c=0;
              try{
                // Values are copied only when the recorder state is above 2. The wait is still
                // reset to the sampling period below.
                if(histRecRun[i].list.actualRecState>2){
                  stmt.executeUpdate("USE "+UserCommandCenter.histRecDbPrefix()+dcuId[i]);
                  ResultSet rs1 = stmt.executeQuery("SELECT * FROM "+UserCommandCenter.ActualValuesTab());
                  lastUseOfDB=System.currentTimeMillis();
                  stmtArchive.executeUpdate("USE "+UserCommandCenter.archiveDbPrefix()+dcuId[i]);
                  while((rs1.next()) && (stopFlag==false)){
                    // Columns used: 1 = C-variable id, 3 = sample time, 4 = value, 5 = state. The
                    // id also indexes lastValue/lastState, which have maxControlVar slots.
                    int actid=rs1.getInt(1);
                    long acttime=rs1.getLong(3);
                    double actvalue=rs1.getDouble(4);
                    int actstate=rs1.getInt(5);
                    try{
                      // write to DB
                      lastValue[i][actid]=actvalue;
                      lastState[i][actid]=actstate;
                      qry = "INSERT INTO cvarValTab_"+String.valueOf(actid)+
                            "(sampleTime, sampleValue, actState) VALUES("+
                            String.valueOf(acttime)+", "+String.valueOf(actvalue)+", "+
                            String.valueOf(actstate)+")";
                      stmtArchive.executeUpdate(qry);
                      // Each insert is followed by a 10 ms pause, so 100 variables take at least 1
                      // s per DCU.
                      Thread.sleep(10L);
                      counter++;
                    }catch(Exception e){
                      archiveOK[i]++;
                      lastError=e.toString();
                    }
                    c++;
                  }
                  // check if there was a device change
                  // and write this change too
                  if(histRecRun[i].list.archiveVarChangeActivate){
                    // Reads the change ring buffer from the last read index up to, but not
                    // including, the write index. It wraps from binVarChangeSizeM1 to 0. Example:
                    // SizeM1=99, read=95, write=3 gives indices 95..99 and 0..2, which is 8
                    // inserts. After an overflow it reads 0 up to SizeM1-1.
                    int idxStart=histRecRun[i].list.binVarChangeIdxRead;
                    int idxEnd=histRecRun[i].list.binVarChangeIdx;
                    if(histRecRun[i].list.binVarChangeOverflow){
                      idxStart=0;
                      idxEnd=histRecRun[i].list.binVarChangeSizeM1;
                    }
                    {
                    int i1=idxStart;
                    int ninsert=0;
                    while(true){
                      if(i1==idxEnd)break;
                      try{
                        qry=histRecRun[i].list.binVarChangeArray[i1];
                        stmtArchive.executeUpdate(qry);
                        Thread.sleep(10L);
                        ninsert++;
                      }catch(Exception e){
                        archiveOK[i]++; lastError=e.toString();
                      }
                      if(i1<histRecRun[i].list.binVarChangeSizeM1)i1++; else i1=0;
                    }
                    histRecRun[i].list.binVarChangeIdxRead=idxEnd;
                    if(ninsert >= histRecRun[i].list.binVarChangeSizeM1)
                      errmess+=", ERROR: Buffer for changes full ("+ninsert+") - reduce archive sampling! ";
                    }
                  }
                }
                // Reached only without an exception. If the block above fails, for example with no
                // recorder found, the wait stays at or below 1000 ms and the DCU is retried on the
                // next cycle.
                waitTime[i]=samplingSec[i]*1000L;
              }catch(Exception e){
                archiveOK[i]++;
              }
            }
          }
        /// Counters and visual output sections
          // determine the rate of the archiving in record/hour
          // (only after 1h from the startup)
          long dt=System.currentTimeMillis()-tstamp;
          // Before one hour the status shows the raw counter. After it, records per hour: e.g.
          // 7200 records in 2 h gives 3600.
          if(dt>=3600000L){
            double dtd = ((double)dt)/(60.*60.*1000.);
            archiveRate = (long)(((double)counter)/dtd);
          }
          if(archiveRate<0){
            mess = "Archiving ("+archiveCycleNumber+") DCU "+unitIds+" at "+counter+"rec/h "+errmess;
          }
          else{
            mess = "Archiving ("+archiveCycleNumber+") DCU "+unitIds+" at "+archiveRate+"rec/hr "+errmess;
          }
          archiveCycleNumber++;
          boolean err=false;
          String errMess="";
          for(int i=0; i < archiveOK.length; i++){
            if(archiveOK[i]>0){
              err=true;
              if(errMess.isEmpty())errMess="Error DB writing:";
              errMess+="DCU "+dcuId[i]+" "+archiveOK[i]+" vars not written to DB, "; 
            }
          }
          if(err){
            mess+= " - "+errMess+lastError;
          }
          // Reconnect if the DB was not used for longer than
          // MAX_DB_UNUSED_TIME (possible timeout of JDBC)
          if(System.currentTimeMillis()-lastUseOfDB > MAX_DB_UNUSED_TIME){
            try{
              if(conn!=null)conn.close();
              conn = DriverManager.getConnection (dbUrl, dbUser, dbPass);
              stmt = conn.createStatement();
              stmtArchive = conn.createStatement();
              lastUseOfDB = System.currentTimeMillis();
            }catch(Exception e){ // can happen that connections are lost due to - MySQL is down?
              continue; // continue main loop
            }
          } 
        }
        initDone=false;
        mess ="Archiving service was KILLED.";
      }catch(Exception e){
          initDone=false;
          mess="Error:"+mess;
      }
      try{ if(conn!=null)conn.close(); }catch(Exception e){}
      // Unless stopped, waits 10 s and runs the whole initialisation again.
      if(!stopFlag){
        // When service is killed, sleep 10s, restart and try again...
        try{ Thread.sleep(10000); }catch(Exception e){mess+="Error:"+mess+" SERVICE KILLED!"; return;}
      }
    }
    mess ="SERVICE KILLED!";
  }
   
  // Search for the right History Recording Runnable
  // Returns true if all Units were found, otherwise False...
  // If not all units found, sometrimes this is OK
  //   Examples: 
  //            all attached dev_rh entries (ucc cvars in the hist.)
  //            because device might be Aux device without ucc / hist.rec.
  boolean getPointersToHistRecRunnables(){
      // unitIds and unitFound are rebuilt on every call, so each DCU id appears once per search.
      unitIds="";
  for(int i=0; i< Ndcu; i++) unitFound[i]=false;
  boolean allUnitsFound=true;
  for(int idcu=0; idcu< Ndcu; idcu++){
    if(unitFound[idcu])continue;
    for(int k=0; k<UserCommandCenter.maxHistRec(); k++){
      if(UserCommandCenter.histRecRun[k]==null)continue;
      if(UserCommandCenter.histRecRun[k].unitId==dcuId[idcu]){
        unitFound[idcu]=true;
        unitIds+=dcuId[idcu]+",";
        histRecRun[idcu]=UserCommandCenter.histRecRun[k];
        // Each time a recorder is matched, its listener receives the DCU's events again. Alarms
        // (cvid >= 0) carry type and C-variable id; DCU-level events carry only the type.
        if(nEvent[idcu]>0 && histRecRun[idcu].list!=null){
          int [] alarmCvarId=new int[nAlarms[idcu]];
          int [] alarmType=new int[nAlarms[idcu]];
          int [] dcuEventType=new int[nDcuEvents[idcu]];
          int nA=0, nE=0;
          for(int l=0; l<nEvent[idcu]; l++){
            if(eventCvId[idcu][l]>=0){alarmCvarId[nA]=eventCvId[idcu][l]; alarmType[nA]=eventType[idcu][l]; nA++;}
            else{dcuEventType[nE]=eventType[idcu][l]; nE++;}
          }
          if(nDcuEvents[idcu]>0)histRecRun[idcu].list.setSeriousEvents(dcuEventType);
          if(nAlarms[idcu]>0)histRecRun[idcu].list.setSeriousAlarms(alarmType, alarmCvarId);
        }
        break;
      }
    }
    if(unitFound[idcu]==false)allUnitsFound=false;
  }
    return allUnitsFound;
  }
  
  // Loads the data before a serious event and stores them to DB,
  // just start the independent threads
  void getBeforeSeriousEventData(int idcu, long seriousEventTime, long prePostTimeMSec) {
    // get the time at the first sample and history size:
    long firstInstant = seriousEventTime-prePostTimeMSec;
    long lastInstant = seriousEventTime+1000L;
    // While a window is still open, a later event loads nothing new. An earlier one ends its load
    // at the open window's start + 1 s.
    if(seriousEventSamplingStart[idcu]>0){
      if(firstInstant>seriousEventSamplingStart[idcu]-prePostTimeMSec)return; //end here, do not duplicate
      lastInstant = seriousEventSamplingStart[idcu]+1000L;
    }else if(seriousEventSamplingLast[idcu]>0 && seriousEventSamplingLast[idcu]+prePostTimeMSec > firstInstant){
      firstInstant = seriousEventSamplingLast[idcu]+prePostTimeMSec;
      if(firstInstant >= seriousEventTime)return; //end here, do not duplicate
    }
    // start the independent loading of data to DB
    ArchiveGetBeforeDataRunnable  ar;
    // Loading runs in its own thread with its own DB connection, so the polling loop is not held
    // up.
    ar = new ArchiveGetBeforeDataRunnable(
                                     dcuId[idcu], nCvar[idcu],
                                     dbUrl,dbUser,dbPass,  
                                     firstInstant,lastInstant);
    Thread t;
    t=new Thread(ar);
    t.start();
  }
  
  
  /**
   * This method builds/updates the archive DB.
   * Arguments: DCU id.
   * If unitId>=0, building applies to one data base of the given ID.
   * Otherwise, iterate over the list of all archived units.
   * 
   */
  public boolean buildUpdateArchiveDB(int unitId){
    String dbName="", s_tab;
    ResultSet resultSet;
    boolean dbOk, archFound;
    
    // A negative unitId processes all DCUs. For a given id, the last matching index is used.
    int beginB=0, endB=Ndcu;
    if(unitId>=0){
      archFound=false;
      for(int j=0; j<Ndcu; j++){
        if(dcuId[j]==unitId){
          beginB=j; endB=j+1;
          archFound=true;
        }
      }
      if(!archFound)return false;
    }
    
    try{
      for(int i=beginB; i< endB; i++){
        resultSet = conn.getMetaData().getCatalogs();
        dbName=UserCommandCenter.archiveDbPrefix()+dcuId[i];
        dbOk=false;
        //iterate each catalog in the ResultSet to check for the data base
        while (resultSet.next()) {
          // Get the database name, which is at position 1
          String databaseName = resultSet.getString(1);
          // Database names are compared without regard to case.
          if(databaseName.equalsIgnoreCase(dbName)){
            dbOk=true; break; // found
          }
        }    
        if(!dbOk)stmt.executeUpdate("CREATE DATABASE "+dbName);
        stmt.executeUpdate("USE "+UserCommandCenter.histRecDbPrefix()+dcuId[i]);
        resultSet=stmt.executeQuery("SELECT * FROM "+UserCommandCenter.ActualValuesTab());
        resultSet.last(); nCvar[i] = resultSet.getRow();
        // The row count read above is replaced. Tables and lastValue/lastState slots are always
        // created for every index up to maxControlVar.
        nCvar[i]= DcuControlApp.maxControlVar();
        resultSet.beforeFirst();
        lastValue[i]=new double[DcuControlApp.maxControlVar()];
        lastState[i]=new int[DcuControlApp.maxControlVar()];
        // check if each of the tables exists:
        stmt.executeUpdate("USE "+dbName);
        for(int k=0; k<nCvar[i]; k++){
          String tabname=UserCommandCenter.createCvarTabName(k);
          DatabaseMetaData dbm = conn.getMetaData();
          resultSet = dbm.getTables(dbName, null, tabname, null);
          // Only missing tables are created; existing tables and their data are kept.
          if(!resultSet.next()){
            s_tab="CREATE TABLE "+tabname+"("+
                        "sampleTime BIGINT,"+
                        "sampleValue DOUBLE,"+
                        "actState INT,"+
                        "valueUccRegisterTime TIMESTAMP) ENGINE = MYISAM";
            stmt.executeUpdate(s_tab);
          }
        }        
      }
    }
    catch(Exception e){
      // Any failure stops the build for the remaining units and returns false.
      mess="Error while creating archive DB: "+dbName;
        return false;
    }
    return true;
  }
  
}
