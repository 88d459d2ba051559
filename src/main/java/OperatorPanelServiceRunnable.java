/*
 * Streams DCU control-variable values over UDP between the server and an operator panel, in one of
 * two directions chosen by activePanel. In sender mode it wakes every opSamplingMsec, gathers the
 * current values and states from the history-recording runnables whose recording mode matches
 * opMode, packs them into checksummed and optionally encrypted packets of at most one DCU each,
 * and sends them to the panel. In receiver mode it opens one MySQL database per DCU, listens on
 * udpPort, validates and decodes each packet, updates the shared arrays newData, actualValues,
 * sampleTime, varState and dcuNewData, and upserts the values into the actual-values table. It
 * also starts an OperatorPanelHistoryRecordingRunnable that is handed this object. Status text for
 * callers is kept in mess, and the loops run until stopFlag is set or the thread is interrupted
 * while sleeping.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

//******************************************************************************************************************
//*
//* Class for UDP streaming service to operator panel
//*
public class OperatorPanelServiceRunnable  implements Runnable
  {

  /**
   * Resolved into opIPAdd by the constructor; it is used only to build status text.
   */
  String opIP;          // operator panel IP address as dot separated string
  /**
   * Null when the constructor could not resolve opIP; sender mode then stops at once with an error
   * message.
   */
  InetAddress opIPAdd;  // operator panel IP Address
  String opName;        // operator panel name, used for reference
  /**
   * Sender mode sends only the variables whose recordingMode equals this value.
   */
  int    opMode;        // operator panel recording mode
  long   opSamplingMsec;// operator panel streaming sampling rate supplied in milliseconds
  /**
   * When above zero, receiver mode starts a history-recording thread and stores this span plus one
   * into recordingSettings.
   */
  long   opTspanMSec;   // operator panel console history length in milliseconds
  /**
   * The index of a DCU in this array is the first index of every per-DCU array below.
   */
  int[]  opDcus;        // array of DCU IDs to use for streaming
  int    encryption;    // encryption code
  String encryptionKey; // encryption key
  /**
   * A length of 1 marks "no encryption"; every encrypt and decrypt step checks for a length above
   * 1.
   */
  byte[] encryptionKeyB;// encryption key converted to bytes
  int    udpPort;       // UDP port number
  /**
   * Selects which half of run() executes; it is fixed at construction.
   */
  boolean activePanel;  // true: the operator panel reads data, false: The operator panel service sends data.
  /**
   * In receiver mode there is one status line per DCU; sender mode writes only mess[0].
   */
  public String[] mess;// execution result/message
  /**
   * Every loop in run() polls this flag; run() clears it on entry, so it must be set after the
   * thread has started.
   */
  boolean stopFlag;

  String dbUrl;        // URL = "jdbc:mysql:localhost:3306"
  String dbLogin;      // Login user id
  String dbPassword;   // Login user password

  /**
   * Holds, per DCU, the matching runnable from UserCommandCenter.histRecRun, or null when none was
   * running at construction; sender mode reads live values from it.
   */
  HistoryRecordingRunnable[] histRec;

  UserCommandCenter uc;

  /**
   * Reset to -1 on each database (re)connection and set to the wall-clock time of the last packet
   * that carried at least one record.
   */
  public long newDataPacketTime;
  /**
   * Set to true by the receiver when a value for [DCU index][variable ID] arrives; nothing in this
   * class clears it after construction.
   */
  public boolean[][] newData;
  public double[][]  actualValues;  // actual values of DCU control variables
  public long[][] sampleTime;       // actual sample time of DCU control variables
  /**
   * Set to true only after an insert query for that DCU has succeeded.
   */
  public boolean[] dcuNewData;
  public int[][] varState;

  OperatorPanelHistoryRecordingRunnable opHistRec;
  Thread opHistRecThread;

  // Constructor
  public OperatorPanelServiceRunnable(     UserCommandCenter commandCenter, // user command center
                                           boolean activeOP,           // true: the operator panel reads data, false: The operator panel service sends data.
                                           String ipString,            // operator panel IP address
                                           String name,                // operator panel name, used for reference
                                           int mode,                   // operator panel recording mode
                                           long samplingMsec,          // operator panel streaming sampling rate supplied in milliseconds
                                           long tspanMSec,             // operator panel console history length in milliseconds
                                           int encryptionMode,         // encryption code
                                           String key,                 // encryption key
                                           int udpport,                // UDP port number
                                           String dcusString,          // string of comma separated DCU IDs to use for streaming
                                           String url,                      // URL = "jdbc:mysql:localhost:3306"
                                           String login,                    // Login user id
                                           String password                 // Login user password
                                      )
      {
      // Stores the arguments; nothing here opens a socket or database, all I/O happens in run().
      uc = commandCenter;
      activePanel = activeOP;
      opIP = ipString;
      // A name that cannot be resolved leaves opIPAdd null instead of throwing, so the object can
      // still be built.
      try { opIPAdd = InetAddress.getByName(opIP); }
      catch (Exception e) {opIPAdd = null;}
      opName = name;
      opMode = mode;
      opSamplingMsec = samplingMsec;
      opTspanMSec = tspanMSec;
      // Counts commas to find the expected number of IDs, e.g. "3,7,12" has 2 commas, giving 3 IDs
      // after the next line.
      int count = dcusString.length()-dcusString.replace(",","").length();// count number of DCU IDs
      count+=1;
      double[] opDcusD = UserCommand.getValuesFromString(dcusString, count);
      opDcus = new int[opDcusD.length];
      // All per-variable arrays are sized DCU count by DcuControlApp.maxControlVar(), so the
      // variable ID is used directly as the second index.
      newData = new boolean[opDcusD.length][DcuControlApp.maxControlVar()];
      actualValues = new double[opDcusD.length][DcuControlApp.maxControlVar()];
      sampleTime = new long[opDcusD.length][DcuControlApp.maxControlVar()];
      varState = new int[opDcusD.length][DcuControlApp.maxControlVar()];
      dcuNewData = new boolean[opDcusD.length];
      histRec = new HistoryRecordingRunnable[opDcusD.length];
      mess = new String[opDcusD.length];
      for (int i = 0; i < opDcusD.length; i++)
          {
          mess[i] = "Initializing for DCU "+((int)opDcusD[i]);
          dcuNewData[i] = false;
          for (int j = 0; j < DcuControlApp.maxControlVar(); j++)
              {
              newData[i][j] = false;
              // -1 marks a value that has not been received yet; sampleTime and varState keep
              // Java's zero default.
              actualValues[i][j] = -1;
              }
          opDcus[i] = (int)opDcusD[i];
          histRec[i] = null;
          // Takes the first running history recorder whose unitId equals this DCU ID; a DCU
          // without one keeps null and is skipped by the sender.
          for (int ih = 0; ih < UserCommandCenter.maxHistRec(); ih++) if (
          ((UserCommandCenter.histRecRun[ih] != null) && (UserCommandCenter.histRecRun[ih].unitId == opDcus[i])))
              {
              histRec[i] = UserCommandCenter.histRecRun[ih];
              break;
              }
          }
      // In sender mode mess[0] is the only status line, so the per-DCU text in it is replaced.
      if (!activePanel)
          {
          mess[0] = "Initializing server for "+opDcusD.length+" operator panel(s)...";
          }

      encryption = encryptionMode;
      encryptionKey = key;
      // A null key, a key of one character or less, or an encryption code below 1 all give a
      // one-byte array, which disables encryption.
      if (encryptionKey == null) encryptionKeyB = new byte[1];
      else if (encryptionKey.length()<=1) encryptionKeyB = new byte[1];
           else if (encryption < 1) encryptionKeyB = new byte[1];
           else
               {
               // Otherwise the key is copied into a fixed array of UserCommand.passwordSize()
               // bytes.
               encryptionKeyB = new byte[UserCommand.passwordSize()];
               UserCommand.stringNbytes(encryptionKeyB,encryptionKey,0,UserCommand.passwordSize());
               }

      udpPort = udpport;
      stopFlag = false;

      dbUrl = url;
      dbLogin = login;
      dbPassword = password;
      }

  /**
   * Runs until stopped. Each outer pass opens its resources, runs the inner loop and closes them
   * again, so a failure during set-up leads to a new attempt.
   */
  public void run()
      {
      stopFlag = false;
      if (activePanel)
      //===================================================================================================
      //*
      //* Active operator panel. The operator panel receives data via UDP and writes it into
      //* the database tables.
      //*
      //===================================================================================================
          {
          // Each pass of the outer loop opens a new connection and closes it at the bottom, so
          // database failures lead to reconnecting.
          Connection conn = null;
          while (!stopFlag)
              {
              try {
                  String qryActualValues;// query for inserting data into actualValues table
                  String actval_str = "";
                  // Per-DCU rate counters: records counted in the current 10-second window, the
                  // rate computed for the last window, and the start of the window.
                  long[] dataspeed = new long[opDcus.length];
                  long dataspeedcounter[] = new long[opDcus.length];
                  long dataspeedtstamp[] = new long[opDcus.length];
                  int nVars=0;

                  newDataPacketTime = -1;
                  conn = DriverManager.getConnection(dbUrl,dbLogin,dbPassword);
                  Statement stmt = conn.createStatement();
                  // The database of each DCU is created with one placeholder control variable and
                  // one placeholder function; the arrays serve as in/out holders and dbName[0]
                  // receives the database name.
                  int[] Nvar = new int[]{1};
                  int[] Nfun = new int[]{1};
                  String[] cvarnames = new String[]{"CVar_0"};
                  String[] cfunnames = new String[]{"CFun_0"};
                  int[] cvarids = new int[1];
                  int[] cfunids = new int[1];
                  String[] dbName = new String[]{""};
                  String[] cvarnotes = new String[DcuControlApp.maxControlVar()];
                  String[] cfunnotes = new String[DcuControlApp.maxControlVar()];
                  for (int idcu=0; idcu<opDcus.length; idcu++)
                      {
                      dataspeed[idcu]=0;
                      dataspeedcounter[idcu]=0;
                      dataspeedtstamp[idcu]=System.currentTimeMillis();
                      mess[idcu] = "DCU "+opDcus[idcu]+": Receiving at average rate ? samp/min";
                      uc.createDcuDB(opDcus[idcu], dbName, UserCommandCenter.histRecDbPrefix(), Nvar[0], Nfun[0], cvarids, cvarnames, cfunids, cfunnames, cvarnotes, cfunnotes, null, null);
                      String dcuDB = "USE " + dbName[0];
                      // Switches the shared statement to that DCU's database so the table check,
                      // the truncate and the insert below act on it.
                      stmt.executeUpdate(dcuDB);
                      DatabaseMetaData dbm = conn.getMetaData();
                      ResultSet resultSet = dbm.getTables(dbName[0], null, UserCommandCenter.ActualValuesTab(), null);// Check if table exists
                      // The actual-values table is created only when the metadata lookup does not
                      // find it.
                      if (!resultSet.next())
                          HistoryRecordingRunnable.createActualValues(stmt);
                      // Replaces any earlier settings row, so each DCU database holds one row with
                      // the time span plus one for all three span columns.
                      stmt.executeUpdate("TRUNCATE recordingSettings");
                      stmt.executeUpdate("INSERT INTO recordingSettings(eventTimeSpan, dcuStateTimeSpan, cvarGeneralTimeSpan) VALUES("+(opTspanMSec+1)+", "+(opTspanMSec+1)+", "+(opTspanMSec+1)+")");
                      }
                  byte[] buff = new byte[UserCommandCenter.opSizBuff];

                  System.out.print("***** Starting Operator Panel Receiver. \n");

                  CryptMachine cryptMachine = new CryptMachine(encryptionKeyB);//create encryptionMachine and set key
                  long actRecTim = 0;
                  long lastRecTim = System.currentTimeMillis();
                  long Ts_rec = 0;
                  DatagramPacket pckt = new DatagramPacket(buff, UserCommandCenter.opSizBuff);
                  DatagramSocket sct;
                  sct = new DatagramSocket(udpPort);
                  // The one-second timeout makes receive() return regularly, so stopFlag is
                  // checked at least once per second while no packets arrive.
                  sct.setSoTimeout(1000);

                  // if history recording should accompany console recording (which is basicly true), create history recording service for operator panel and start its thread
                  if (opTspanMSec > 0)
                      {
                      // An earlier recorder from a previous pass is told to stop before a new one
                      // is started, so only one is started per pass; the new one is handed this
                      // object and its shared arrays.
                      if (opHistRec != null)
                          {
                          opHistRec.stopFlag = true;
                          opHistRec = null;
                          opHistRecThread = null;
                          }
                      opHistRec = new OperatorPanelHistoryRecordingRunnable(this);
                      opHistRecThread = new Thread(opHistRec);
                      opHistRecThread.start();
                      }

                  while((!stopFlag))// Java UDP server executing an infinite loop and receiving UDP messages from the client
                      {
                      try {
                          boolean nodata = true;
                          while ((nodata)&&(!stopFlag))// wait for a UDP packet until one arrives or the service is stopped
                              {
                              try {
                                  // receive() overwrites buff in place; pckt.getLength() then
                                  // holds the byte count of this datagram.
                                  sct.receive(pckt);
                                  nodata = false;
                                  }

                              catch (Exception eee) // receive time out
                              {}
                              }
                          // A stop during the wait closes the socket and ends the receive loop.
                          if (stopFlag)
                              {
                              if (sct != null)
                                  {
                                  sct.close();
                                  sct = null;
                                  }
                              break;
                              }
                          // Start time in nanoseconds, used later to report the insert cost per
                          // record.
                          long recTime = System.nanoTime();
                          // This text stays in the status line unless at least one record is
                          // parsed and inserted.
                          String tWrite = "Bad packet received!";

                          actRecTim = System.currentTimeMillis();
                          // Ts_rec holds the milliseconds between this packet and the previous
                          // one.
                          Ts_rec = (actRecTim-lastRecTim);
                          lastRecTim = actRecTim;

                          // Decryption is done in place over the received bytes and must happen
                          // before any header field is read.
                          if (encryptionKeyB.length>1)
                              {
                              cryptMachine.initDecrypt();
                              cryptMachine.decryptEntireDataSet(buff, 0, pckt.getLength()-1);
                              }

                          // Header layout: bytes 0-1 checksum, 2-3 packet size, 4-5 variable
                          // count, 6-7 DCU ID, 8-15 sample time; records start at byte 16.
                          int i_pckt = 2;
                          int pcktSize = UserCommand.bytes2int(buff, i_pckt);
                          i_pckt += 2;
                          // A result of zero means the checksum over pcktSize bytes did not match;
                          // every later check marks the packet as rejected by setting chckSum to
                          // 0.
                          int chckSum = UserCommand.checkSumDataCheckSWAP(buff, pcktSize, 0);
                          if (chckSum == 0)
                              {
                              for (int idcu=0; idcu<opDcus.length; idcu++)
                                  mess[idcu] = "DCU "+opDcus[idcu]+": Receiving data failed - wrong checksum.";
                              }
                          else {
                              // Rejects a declared size below 12 or larger than the bytes actually
                              // received, so parsing never reads past the datagram.
                              if ((pcktSize<12)||(pcktSize>pckt.getLength()))
                                   {
                                   chckSum = 0;
                                   for (int idcu=0; idcu<opDcus.length; idcu++)
                                       mess[idcu] = "DCU "+opDcus[idcu]+": Receiving data failed - wrong packet size.";
                                   }
                              nVars = UserCommand.bytes2int(buff, i_pckt);
                              i_pckt += 2;
                              // More than 1024 declared variables is treated as a corrupt header.
                              if (nVars > 1024)
                                   {
                                   chckSum = 0;
                                   for (int idcu=0; idcu<opDcus.length; idcu++)
                                       mess[idcu] = "DCU "+opDcus[idcu]+": Receiving data failed - indicated number of variables > 1024.";
                                   }
                              // The ID is only peeked here (i_pckt is not advanced) to check that
                              // it is one of the configured DCUs.
                              int pcktDcuID = UserCommand.bytes2int(buff, i_pckt);
                              boolean knownDcu = false;
                              for (int ii=0; ii<opDcus.length; ii++)
                                  if (opDcus[ii] == pcktDcuID) {knownDcu = true; break;}
                              if (!knownDcu)
                                   {
                                   chckSum = 0;
                                   for (int idcu=0; idcu<opDcus.length; idcu++)
                                       mess[idcu] = "DCU "+opDcus[idcu]+": Receiving data failed - unknown DCU ID.";
                                   }
                              }

                          if (chckSum != 0) // data packet with check sum OK
                              {
                              qryActualValues = "INSERT INTO " + UserCommandCenter.ActualValuesTab() +
                                                " (id, sampleTime, sampleValue, actState) VALUES ";
                              // Reads the same DCU ID again, now advancing to the sample time at
                              // byte 8.
                              int dcuID = UserCommand.bytes2int(buff, i_pckt);
                              i_pckt += 2;
                              int dcuInx=0;
                              for (int ii=0; ii<opDcus.length; ii++)
                                  if (opDcus[ii] == dcuID) {dcuInx = ii; break;}
                              long dcuSampleTime = UserCommand.bytesToLong(buff, i_pckt);
                              i_pckt += 8;
                              // Switches to the database named by the history prefix followed by
                              // the DCU ID before inserting.
                              String dcuDB = "USE " + UserCommandCenter.histRecDbPrefix() + dcuID;
                              stmt.executeUpdate(dcuDB);
                              int ncvar = 0;
                              // Each record needs 2 bytes ID, 1 byte format and 4 bytes state,
                              // with 8 more for real or long values. The loop continues while at
                              // least 7 bytes remain before pcktSize.
                              for (int iv = 0; (iv<nVars)&&(i_pckt+7<=pcktSize); iv++)
                                  {
                                  int varID = UserCommand.bytes2int(buff, i_pckt);
                                  if (varID == 0) varID+=1-1;
                                  // An ID outside 0 to maxControlVar()-1 stops reading the packet;
                                  // records already parsed are still inserted.
                                  if ((varID < 0) || (varID >= DcuControlApp.maxControlVar())) break;
                                  i_pckt += 2;
                                  // The low four bits hold the format code and bit 7 holds the
                                  // value of a binary record.
                                  int format = buff[i_pckt] & 0x0F;
                                  int binval = buff[i_pckt];
                                  // Turns the signed byte into 0..255 before taking bit 7, e.g.
                                  // byte 0x82 (-126) gives 130, so binval is 1 and format is 2.
                                  if (buff[i_pckt] < 0) binval+=256;
                                  binval = (binval >> 7) & 0x01;
                                  i_pckt++;
                                  varState[dcuInx][varID] = UserCommand.bytes4int(buff, i_pckt);
                                  i_pckt += 4;
                                  // Every record in the packet gets the packet's single sample
                                  // time.
                                  sampleTime[dcuInx][varID] = dcuSampleTime;
                                  // Format 1 is an 8-byte double, 2 is binary with its value in
                                  // the format byte and no payload, and 3 is an 8-byte long; other
                                  // codes consume no payload and repeat the previous record's
                                  // value text.
                                  if (format == 1)
                                      {
                                      double varValue = UserCommand.bytesToDouble(buff, i_pckt);
                                      if (dcuInx >= 0)
                                          {
                                          actualValues[dcuInx][varID] = varValue;
                                          newData[dcuInx][varID] = true;
                                          }
                                      actval_str = String.valueOf(varValue);
                                      i_pckt += 8;
                                      }
                                  else if (format == 2)
                                      {
                                      if (dcuInx >= 0)
                                          {
                                          actualValues[dcuInx][varID] = binval;
                                          newData[dcuInx][varID] = true;
                                          }
                                      actval_str = String.valueOf(binval);
                                      }
                                  else if (format == 3)
                                      {
                                      long varValueL = UserCommand.bytesToLong(buff, i_pckt);
                                      if (dcuInx >= 0)
                                          {
                                          actualValues[dcuInx][varID] = varValueL;
                                          newData[dcuInx][varID] = true;
                                          }
                                      actval_str = String.valueOf(varValueL);
                                      i_pckt += 8;
                                      }
                                  // Builds one multi-row insert, e.g. two records give
                                  // "(3,t,1.5,0), (7,t,1,0)" after VALUES.
                                  if (ncvar > 0) qryActualValues += ", ";
                                  qryActualValues += "(" + varID + "," + dcuSampleTime + ","+ actval_str +"," + varState[dcuInx][varID] + ")";
                                  ncvar++;
                                  if (i_pckt+7>pcktSize) break;
                                  }

                              if (ncvar > 0)
                                  {
                                  newDataPacketTime = System.currentTimeMillis();
                                  dataspeedcounter[dcuInx]+=ncvar;
                                  // Rows whose key already exists are updated in place, so the
                                  // table keeps the latest sample per variable instead of growing.
                                  qryActualValues += " ON DUPLICATE KEY UPDATE sampleTime=VALUES(sampleTime),sampleValue=VALUES(sampleValue), actState=VALUES(actState)";
                                  if (dcuInx >= 0)
                                      {
                                      try {
                                          // A failed insert is ignored; the packet is then simply
                                          // not marked in dcuNewData.
                                          stmt.executeUpdate(qryActualValues);
                                          dcuNewData[dcuInx] = true;
                                          }
                                      catch (Exception e) {
                                          }
                                      }
                                  // Average microseconds per record from receive to insert, e.g. 3
                                  // records taking 600,000 ns give 600000/3000 = 200.
                                  tWrite = String.valueOf((System.nanoTime()-recTime)/(ncvar*1000));
                                  }
                              }
                          for (int idcu=0; idcu<opDcus.length; idcu++)
                              {
                              // Every 10 seconds the count of the ending window is scaled by 6 to
                              // a per-minute rate, e.g. 250 records give 1500 rec/min.
                              if ((System.currentTimeMillis()-dataspeedtstamp[idcu])>=10000)
                                  {
                                  dataspeedtstamp[idcu]=System.currentTimeMillis();
                                  dataspeed[idcu] = dataspeedcounter[idcu]*6;
                                  dataspeedcounter[idcu]=0;
                                  }
                              mess[idcu] = "DCU "+opDcus[idcu]+": Receiving at "+dataspeed[idcu]+" rec/min, Var.insert: "+tWrite+"us/rec";
                              }
                          }
                      catch (Exception e)
                          {
                          // A failure while handling one packet pauses one second and then
                          // receives again; an interrupt during that pause closes the socket and
                          // the connection, stops the recorder thread and ends the thread.
                          for (int idcu=0; idcu<opDcus.length; idcu++)
                              mess[idcu] = "DCU "+opDcus[idcu]+": Error receiving Server -> Operator Panel data stream.";
                          try { Thread.sleep(1000); }
                          catch(Exception eee){
                              if (sct != null)
                                  {
                                  sct.close();
                                  sct = null;
                                  }
                              for (int idcu=0; idcu<opDcus.length; idcu++)
                                  mess[idcu] = "DCU "+opDcus[idcu]+": Service KILLED!";
                              try { if (conn != null) conn.close(); }
                              catch (Exception e1) {}
                              if (opHistRec != null) opHistRec.stopFlag = true;
                              return;
                              }
                          }
                      }
                  // Reached only after stopFlag ends the inner loop; the socket is closed so the
                  // port is free for the next pass.
                  if (sct != null)
                      {
                      sct.close();
                      sct = null;
                      }
                  }
              catch (Exception e)
                  {
                  // Covers connection and set-up failures; the connection is closed below and the
                  // outer loop tries again.
                  for (int idcu=0; idcu<opDcus.length; idcu++)
                      mess[idcu] = "DCU "+opDcus[idcu]+": Error database connection";
                  }
              try { if (conn != null) conn.close(); }
              catch (Exception e) {}
              }
          // After a stop the history-recording thread is told to end as well.
          if (opHistRec != null)
              {
              opHistRec.stopFlag = true;
              opHistRec = null;
              opHistRecThread = null;
              }
          for (int idcu=0; idcu<opDcus.length; idcu++)
              mess[idcu] = "DCU "+opDcus[idcu]+": Service KILLED!";
          return;
          }
      //****************************************************************************************************************

      //***************************************************************************************************************
      //*
      //* Passive operator panel. The server sends data to the operator panel via UDP protocol.
      //*
      //*
  //****************************************************************************************************************
      else
          {
          // Sender state that lasts across restarts of the inner loop: the largest send lateness
          // and the 10-second rate counters.
          double dvalue = 0;
          long maxerr = 0;
          long dataspeed = 0;
          long dataspeedcounter=0;
          long dataspeedtstamp=System.currentTimeMillis();
          long executionTime = 0;
          while(!stopFlag)
              {
              try {
                  // Without a resolved address there is nothing to send to, so the thread ends
                  // here.
                  if (opIPAdd == null)
                      {
                      mess[0] = "Error: IP address of Operator panel undefined!";
                      return;
                      }
                  // Starting at 0 makes the first sampling instant due at once.
                  long lastSending = 0;
                  byte[] buff = new byte[UserCommandCenter.opSizBuff];

                  System.out.print("***** Starting Operator Panel Streaming Service Sender. \n");

                  CryptMachine cryptMachine = new CryptMachine(encryptionKeyB);//create encryptionMachine and set key

                  InetAddress IPAddress = opIPAdd;
                  DatagramPacket pckt = new DatagramPacket(buff, UserCommandCenter.opSizBuff, IPAddress, udpPort);
                  // The local socket is bound to the same port number the panel is sent to.
                  DatagramSocket sct = new DatagramSocket(udpPort);

                  String qryActualValues = "SELECT * FROM " + UserCommandCenter.ActualValuesTab();

                  mess[0] = "Transmitting to "+opIPAdd+":"+udpPort+" at average rate ? samp/min";

                  while(!stopFlag)// loop executing infinitely
                      {
                      try {
                          boolean sendnow = false;
                          // Sleeps until one millisecond before the next instant and then loops,
                          // e.g. with 100 ms sampling and dt 30 it sleeps 69, and the next pass
                          // finds 1 ms left, which drops to 0 and sends.
                          while(!sendnow)// wait until the next sampling instant
                              {
                              long maxdt =0;
                              long dt = System.currentTimeMillis() - lastSending;
                              if ( dt >= opSamplingMsec)
                                  {
                                  sendnow = true;
                                  long err = dt-opSamplingMsec;
                                  // The bound of 1,000,000 ms leaves out the first pass, where
                                  // lastSending 0 makes dt the full clock value.
                                  if ((err<1000000)&&(err>maxerr)) maxerr = err;
                                  break;
                                  }
                              else
                                  {
                                  dt = (opSamplingMsec)-dt;
                                  if ( dt > maxdt) maxdt = dt;
                                  if (!sendnow)
                                      {
                                      maxdt = maxdt-1;
                                      if (maxdt <= 0) sendnow = true;
                                      else {try { Thread.sleep(maxdt); }
                                          catch(Exception eee){
                                              if (sct != null)
                                                  {
                                                  sct.close();
                                                  sct = null;
                                                  }
                                              return;
                                              }
                                          }
                                      }
                                  }
                              }

                          long actTim = System.currentTimeMillis();
                          // Sampling instants are measured from the start of each send, so the
                          // time spent sending is part of the interval.
                          lastSending = actTim;
                          long startSendTime = System.nanoTime();

                          int i_pckt = 0;
                          int nvals = 0;
                          long actSampleTime = 0;

                          boolean newDcu = false;
                          // Zero means the first packet of this instant is not delayed by the
                          // packet spacing below.
                          long lastPacket = 0;

                          for (int idcu = 0; idcu<opDcus.length; idcu++)
                              {
                              // newDcu marks that a new DCU has begun, so the buffered values of
                              // the previous one are sent before this DCU's values are added.
                              if (idcu>0) newDcu = true;
                              for (int iv=0; iv<DcuControlApp.maxControlVar(); iv++)
                                  {
                                  // Only variables of DCUs with a history recorder and list whose
                                  // recording mode equals opMode are sent.
                                  if (   (histRec[idcu] != null)
                                      && (histRec[idcu].list != null)
                                      && (histRec[idcu].list.recordingMode[iv] == opMode)
                                      )
                                      {
                                      dvalue = histRec[idcu].list.actVal[iv];
                                      int dstate = histRec[idcu].list.actStat[iv];
                                      int dformat;
                                      int varSize ;

                                      // A value of exactly 0 or 1 is sent as a 7-byte binary
                                      // record, and any other value as a 15-byte real record.
                                      if ( (dvalue == 0)||(dvalue == 1))
                                          {dformat = DcuControlVar.BIN_FORMAT; varSize = 7;}
                                      else {dformat = DcuControlVar.REAL_FORMAT; varSize = 15;}

                                      // Sends the buffer first when the next record would reach
                                      // opSizBuff or when the buffer holds values of the previous
                                      // DCU.
                                      if ((i_pckt+varSize >= UserCommandCenter.opSizBuff)||((newDcu)&&(nvals>0)))// if buffer overflows or packet contains data from more DCUs.
                                          {
                                          // Completes the header (size at 2, count at 4, sample
                                          // time at 8) and writes the checksum at 0, calculated
                                          // while bytes 0-1 are still zero from the header step.
                                          UserCommand.int2bytes(buff, i_pckt, 2);
                                          UserCommand.int2bytes(buff, nvals, 4);
                                          UserCommand.long8bytes(buff, actSampleTime, 8);
                                          int chckSum = UserCommand.checkSumCalc(buff, i_pckt);
                                          UserCommand.int2bytes(buff, chckSum, 0);

                                          if (encryptionKeyB.length>1)// If encryption Key defined - encrypt
                                              {
                                              cryptMachine.initCrypt();
                                              // Encryption is done in place after the checksum,
                                              // the reverse of the receiver's order.
                                              cryptMachine.cryptEntireDataSet(buff, 0, i_pckt-1);
                                              }
                                          long dtw = System.currentTimeMillis()-lastPacket;
                                          // Keeps at least UserCommandCenter.opDtPacket ms between
                                          // packets of one sampling instant.
                                          if (dtw<UserCommandCenter.opDtPacket) Thread.sleep(UserCommandCenter.opDtPacket-dtw);
                                          lastPacket = System.currentTimeMillis();
                                          pckt.setData(buff);
                                          sct.send(pckt);// send by socket
                                          mess[0] = "Transmitting at average rate "+String.valueOf(dataspeed)+" samp/min";
                                          dataspeedcounter+=nvals;
                                          newDcu = false;

                                          nvals = 0;
                                          actSampleTime = 0;
                                          }

                                      // The first value of a buffer starts a header: bytes 0-1
                                      // cleared, DCU ID at 6, and records from byte 16; size,
                                      // count and time are filled in when the buffer is sent.
                                      if (nvals == 0)// if this is first data in a buffer, add header
                                          {
                                          buff[0] = (byte)0;
                                          buff[1] = (byte)0;
                                          i_pckt = 6;
                                          int i_var = 0;
                                          UserCommand.int2bytes(buff, opDcus[idcu], i_pckt);
                                          i_pckt += 2;
                                          i_pckt += 8;
                                          }
                                      // The packet carries the newest sample time among its
                                      // variables, since the format has room for only one.
                                      if( actSampleTime < histRec[idcu].list.actSampleTime[iv])
                                          actSampleTime = histRec[idcu].list.actSampleTime[iv];

                                      UserCommand.int2bytes(buff, iv, i_pckt);
                                      i_pckt += 2;
                                      int fr = dformat;
                                      if (dformat == DcuControlVar.BIN_FORMAT)
                                          {
                                          // Puts the binary value into bit 7 of the format byte,
                                          // e.g. value 1 gives BIN_FORMAT | 0x80.
                                          fr |= (((int)dvalue)<<7);
                                          }
                                      UserCommand.int2bytes(buff, fr, i_pckt);
                                      i_pckt++;
                                      UserCommand.int4bytes(buff, dstate, i_pckt);
                                      i_pckt += 4;
                                      if (dformat == DcuControlVar.REAL_FORMAT)
                                          {
                                          UserCommand.double8bytes(buff, dvalue, i_pckt);
                                          i_pckt += 8;
                                          }
                                      if (dformat == DcuControlVar.INT_FORMAT)
                                          {
                                          UserCommand.long8bytes(buff, (long)dvalue, i_pckt);
                                          i_pckt += 8;
                                          }
                                      nvals++;
                                      }
                                  }
                              }
                          // Sends whatever is left after the last DCU, with the same header,
                          // checksum and encryption steps but without the packet spacing.
                          if (nvals > 0)
                              {
                              UserCommand.int2bytes(buff, i_pckt, 2);
                              UserCommand.int2bytes(buff, nvals, 4);
                              UserCommand.long8bytes(buff, actSampleTime, 8);
                              int chckSum = UserCommand.checkSumCalc(buff, i_pckt);
                              UserCommand.int2bytes(buff, chckSum, 0);

                              if (encryptionKeyB.length>1)// If encryption Key defined - encrypt
                                  {
                                  cryptMachine.initCrypt();
                                  cryptMachine.cryptEntireDataSet(buff, 0, i_pckt-1);
                                  }
                              pckt.setData(buff);
                              sct.send(pckt);// send by socket
                              dataspeedcounter+=nvals;
                              newDcu = false;
                              nvals = 0;
                              actSampleTime = 0;
                              }

                          executionTime = System.currentTimeMillis() - lastSending;
                          // Same 10-second window as the receiver, scaled by 6 to samples per
                          // minute.
                          if ((System.currentTimeMillis()-dataspeedtstamp)>=10000)
                              {
                              dataspeedtstamp=System.currentTimeMillis();
                              dataspeed = dataspeedcounter*6;
                              dataspeedcounter=0;
                              }
                          // Transmit time for this instant in microseconds.
                          long dtSend = (System.nanoTime()-startSendTime)/1000;
                          mess[0] = "Transmitting to "+opIPAdd+":"+udpPort+" at average rate "+String.valueOf(dataspeed)+" samp/min, transmit time:"+dtSend+"usec";
                          }
                      catch (Exception e)
                          {
                          // A failed send cycle waits one second and tries again; an interrupt
                          // during that pause closes the socket and ends the thread.
                          e.printStackTrace();
                          mess[0] = "Error transmitting data";
                          try { Thread.sleep(1000); }
                          catch(Exception eee){
                              if (sct != null)
                                  {
                                  sct.close();
                                  sct = null;
                                  }
                              mess[0] = "Service KILLED!";
                              return;
                              }
                          }
                      }
                  // After a stop the socket is closed, and the outer loop ends because stopFlag is
                  // still set.
                  if (sct != null)
                      {
                      sct.close();
                      sct = null;
                      }
                  }
              catch (Exception e)
                  {
                  e.printStackTrace();
                  // Failures while setting up, such as the port being in use, are reported and
                  // retried after the 3-second pause below.
                  mess[0] = "Error initialization of server streaming service";
                  }
              // An interrupt during this pause ends the thread instead of retrying.
              try { Thread.sleep(3000); }
              catch(Exception e)
                      {
                      mess[0] = "Service KILLED!";
                      return;
                      }
              }
          // Final status once stopFlag has ended the outer loop.
          mess[0] = "Service KILLED!";
          }
      }

  }
