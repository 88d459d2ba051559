import java.io.IOException;
import java.net.InetAddress;

/** Class used at experimental and override signals
*     stored on the server for experiment: <p>
*  Class contains functions for control 
*     variable parameters reading and modification
*  and functions for override start and stop. <p>
*  Every class instance is used for handling
*    one signal. <p>
*  Defines also temporary data used by experiment
*    during execution like internal tstamp,
*    values ids and proceeded indexes in the 
*    experiment signals field and identificating
*    numbers of server TCP connections used for
*    dynamic override and history recording at 
*    every experimental signal. 

*/
public class ExperimentSignal {
    /**
     * Read from the plan as a 2-byte field; also used in every error message.
     */
    int unitid;  ///< identification number of control unit
    long userid; ///< user identification number
    String passw; ///< user password
    String unitip;     ///< IP address of the control unit stored as string
    /**
     * Resolved from unitip in defineSignal; the override commands send to this address, while the
     * parameter-reading commands resolve unitip again.
     */
    InetAddress unitIP; 
               ///< IP address of the control unit as Java InetAddress
    int tcpport; ///< TCP connection port number of the control unit
    int cvid;   ///< identification number control variable of the control unit
    /**
     * Only 1 to 3 pass defineSignal. sendOverride packs it into bits 4..7 of the option word.
     */
    int cvoper;  ///< operation used at override defined by experimant
    /**
     * sendOverride encodes the constant as follows: 1 is an 8-byte double, 2 is one byte holding
     * the lowest bit, 3 is an 8-byte long. Any other format sends no value bytes.
     */
    int cvformat; ///< format of the control variable 
    /**
     * Holds ovrtim entries for a dynamic override and exactly one for a constant override. It is
     * not assigned for non-override signals.
     */
    double[] dval; ///< value of every signal
    double[] samp; ///< last read signal value
    /**
     * For a dynamic override this is both the sample count in the plan and the length of dval.
     */
    long ovrtim; ///< time of constant or number of samples of dynamic override
    boolean isoverride;  ///< is TRUE if signal is defined as override
    boolean isdynamic;   
            ///< is TRUE if signal is defined as dynamic override
    int dynOvrdTcpPort;
           ///< every dynamic override has link with TCP port
           ///<   of server TCPListerThread where it obtains
           ///<   values for override signals during experiment
    int histRecTcpPort;    ///< TCP port of the callback connection with
                                 ///<    history recording UCC
    byte[] histRecCkey;
                                 ///< key for unit history recording 
                                 ///< UserCommandCenter connection
    InetAddress pcIP;    ///< if override is created for dynamic control
                                 ///<    then here is stored client PC IP address
    String rucc_login;            ///<  login on remote host UserCommandCenter 
    String rucc_passw;            ///<  password on remote host UserCommandCenter
    String rucc_ip;      ///<  IP address of remote host UserCommandCenter
    InetAddress    ruccIP;            ///<  IP address of remote host UserCommandCenter
    int rucc_tcpport;        ///< TCP port at which remote UserCommandCenter
                             ///<   is listening
    byte[] ckey;             ///< key for the TCP connection       
    long ovrdStartDelay;     ///< delay for override start after experimen start
    /**
     * Written as 4 bytes by sendOverride; no method in this class assigns it.
     */
    long startTime;          ///< start time of the override
    /**
     * Written as 4 bytes by sendOverride; no method in this class assigns it.
     */
    long stopTime;           ///< stop time of the override
    /**
     * Starts empty rather than null, so it can be read before any method has set it.
     */
    String mess = "";       ///< message produced as result of excecution of some
                            ///<  process in the class
    byte[] actVarPar;       ///< variable paramaters actually obrained from unit
                            ///<   with getVarParameters function - 
                            ///< used for turning override off and modifying
                            ///<    recording
    long Ts;
                   ///< internal temporary field may be used as
                                 ///< dynamic override data frame size, can be cycle time 
    int dynOvrdServId;  ///< identification number of the dynamic override TCP 
                        ///<   connection opened to obtain dynamic override values                 
   int histRecServId;      ///<  identification number of the sever TCP callback
                              ///<  connection with history recording UCC        
   public ExperimentSignal(){
      dynOvrdTcpPort = 0;
      // Stays -1 until a connection id is assigned.
      dynOvrdServId = -1;
      histRecServId = -1; 
   }
   /**
    * Returns true when n bytes starting at inx lie inside buff. On false it sets mess, so callers
    * only need to return -1. inx + n is computed as long, so a large length cannot wrap round.
    */
   private boolean checkPlanSize(byte[] buff, int inx, long n) {
      if (buff != null && inx >= 0 && n >= 0 && inx + n <= buff.length) {
         return true;
      }
      mess = "ERROR: Incomplete experiment plan for control unit no."+String.valueOf(unitid);
      return false;
   }
   /**
   *  Defines signal at creation of the experiment:
   *    recieves experiment plan in binary format and
   *    processes data stored there
   *   in:
   *     buff - binary array containing experiment plan
   *     offset - position in the buffer from which
   *               the signal description starts
   *   out:
   *    none
   *  return:         
   *     index in the buffer where the signal description ends
   *     on error returns -1  
   */
   public int defineSignal(byte[] buff,int offset,boolean isOvrd,
                        boolean isDynOvrd,int dynovrdtcpport,String pcIp){
      // The plan is a chain of 2-byte integers, 4-byte integers and 2-byte length-prefixed
      // strings. Each checkPlanSize covers every byte up to the next length prefix.
      dynOvrdTcpPort = dynovrdtcpport;
      // start of extracting data from buffer
      int inx = offset, nval;
      String val;
      if (!checkPlanSize(buff, inx, 2)) {
         return -1;
      }
      // A zero-length remote UCC address means a local experiment. The local branch sets rucc_ip
      // to "", and every command method tests rucc_ip.isEmpty() to choose the direct unit path.
      int nuccip = UserCommand.bytes2int(buff, inx);
      inx += 2;
      if( nuccip != 0){
        // if experiment is remote
        if (!checkPlanSize(buff, inx, nuccip)) {
           return -1;
        }
        byte[] ruccipb = new byte[nuccip];
        for(int i = 0; i < ruccipb.length; i++){
            ruccipb[i] = buff[i+inx];
         }
         rucc_ip = new String(ruccipb);
         inx += nuccip;
        try{  
          ruccIP = InetAddress.getByName(rucc_ip);
          pcIP = InetAddress.getByName(pcIp);
        }catch(IOException ioe){
           mess = "ERROR: Bad IP of remote connection for control unit no."+
                               String.valueOf(unitid);
           return -1;
        }
        // Covers 4 bytes: the remote port (2) and the login length (2).
        if (!checkPlanSize(buff, inx, 4)) {
           return -1;
        }
        rucc_tcpport = UserCommand.bytes2int(buff, inx);
        inx += 2;
        int nlog  = UserCommand.bytes2int(buff, inx);
        inx += 2;
        if (!checkPlanSize(buff, inx, nlog)) {
           return -1;
        }
        byte[] logb = new byte[nlog];
        for(int i = 0; i < logb.length; i++){
            logb[i] = buff[i+inx];
        }
        rucc_login = new String(logb);
        inx += nlog;
        if (!checkPlanSize(buff, inx, 2)) {
           return -1;
        }
        int ruccnpass = UserCommand.bytes2int(buff, inx);
        inx += 2;
        if (!checkPlanSize(buff, inx, ruccnpass)) {
           return -1;
        }
        byte[] ruccpassb = new byte[ruccnpass];
        for(int i = 0; i < ruccpassb.length; i++){
            ruccpassb[i] = buff[i+inx];
        }
        rucc_passw = new String(ruccpassb);
        inx += ruccnpass;
      }else{
         // if control unit experiment is local
         rucc_login = "";
         rucc_passw = "";
         rucc_ip = "";
         rucc_tcpport = 0;
         try{  
           // sendOverride needs pcIP for dynamic overrides.
           pcIP = InetAddress.getByName(pcIp);
         }catch(IOException ioe){
           mess = "ERROR: Bad IP of local PC for control unit no."+String.valueOf(unitid);
           return -1;
       }
      }
      // Covers 8 bytes: unitid (2), userid (4) and password length (2).
      if (!checkPlanSize(buff, inx, 8)) {
         return -1;
      }
      unitid = UserCommand.bytes2int(buff, inx);
      inx += 2;
      userid = UserCommand.bytes4int(buff, inx);
      inx += 4;
      int npass  = UserCommand.bytes2int(buff, inx);
      inx += 2;
      if (!checkPlanSize(buff, inx, npass)) {
         return -1;
      }
      byte[] passb = new byte[npass];
      for(int i = 0; i < passb.length; i++){
            passb[i] = buff[i+inx];
      }
      passw = new String(passb);
      inx += npass;
      if (!checkPlanSize(buff, inx, 2)) {
         return -1;
      }
      int nuip  = UserCommand.bytes2int(buff, inx);
      inx += 2;
      if (!checkPlanSize(buff, inx, nuip)) {
         return -1;
      }
      byte[] uipb = new byte[nuip];
      for(int i = 0; i < uipb.length; i++){
            uipb[i] = buff[i+inx];
      }
      unitip = new String(uipb);
      inx += nuip;
      try{  
          unitIP = InetAddress.getByName(unitip);
      }catch(IOException ioe){
          mess = "ERROR: Bad IP of control unit no."+String.valueOf(unitid);
          return -1;
      }
      // Covers 4 bytes: the unit port (2) and the key length (2).
      if (!checkPlanSize(buff, inx, 4)) {
         return -1;
      }
      tcpport = UserCommand.bytes2int(buff, inx);
      inx += 2;
      int nckey = UserCommand.bytes2int(buff, inx);
      inx += 2;
      if (!checkPlanSize(buff, inx, nckey)) {
         return -1;
      }
      // A zero-length key is replaced by a one-byte array, so later new String(ckey) calls always
      // get an array.
      if( nckey > 0 ){
        ckey = new byte[nckey];
        for(int i = 0; i < ckey.length; i++){
            ckey[i] = buff[i+inx];
        } 
      }else{
          ckey = new byte[1];
      }
      inx += nckey;
      // Covers 7 bytes: cvid (2), Ts (4) and cvformat (1).
      if (!checkPlanSize(buff, inx, 7)) {
         return -1;
      }
      cvid = UserCommand.bytes2int(buff, inx);
      inx += 2;
      Ts = UserCommand.bytes4long(buff, inx);
      inx += 4;
      cvformat = (int)buff[inx];
      inx++;
      if(isOvrd){
        isoverride = true;
        // Covers 9 bytes: cvoper (1), ovrtim (4) and the start delay (4).
        if (!checkPlanSize(buff, inx, 9)) {
           return -1;
        }
        cvoper = (int)buff[inx];
        // The byte is signed, so stored values above 127 arrive negative and are rejected as well.
        if((cvoper > 3) || (cvoper < 1) ){
          mess = "ERROR: Unknown override operation for control variable no."+String.valueOf(cvid)+
                                        " of control unit no."+String.valueOf(unitid);
          return -1;
        }
        inx ++;
        ovrtim = UserCommand.bytes4long(buff, inx);
        inx += 4;
        ovrdStartDelay = UserCommand.bytes4long(buff, inx);
        inx += 4;
        if (isDynOvrd) {
           isdynamic = true;
           // Each sample needs at least its 2-byte length prefix, so 2 * ovrtim is a lower bound.
           // For example, ovrtim 100 needs 200 bytes or more. The check also rejects negative
           // counts and keeps the (int) cast below the buffer length.
           if (!checkPlanSize(buff, inx, 2 * ovrtim)) {
              return -1;
           }
           dval = new double [(int)ovrtim];
           int i = 0;
           while ( i <  ovrtim) {
              if (!checkPlanSize(buff, inx, 2)) {
                 return -1;
              }
              nval  = UserCommand.bytes2int(buff, inx);
              inx += 2;
              if (!checkPlanSize(buff, inx, nval)) {
                 return -1;
              }
              byte[] valb = new byte[nval];
              for(int ii = 0; ii < valb.length; ii++){
                 valb[ii] = buff[ii+inx];
              }
              val = new String(valb);
              try{
                 dval[i] =  Double.valueOf(val);
                 inx += nval;
              }catch(NumberFormatException e){
                 mess = "ERROR: Wrong sample value for dynamic override of control variable no."+
                                             String.valueOf(cvid)+" of control unit no."+String.valueOf(unitid);
                 return -1;
              }
           i ++;
           }
           // Override signals end here; the history recording fields are read only for
           // non-override signals.
           return inx;
        }
        if (!checkPlanSize(buff, inx, 2)) {
           return -1;
        }
        nval  = UserCommand.bytes2int(buff, inx);
        inx += 2;
        if (!checkPlanSize(buff, inx, nval)) {
           return -1;
        }
        byte[] valb = new byte[nval];
        for(int i = 0; i < valb.length; i++){
            valb[i] = buff[i+inx];
        }
        val = new String(valb);
        isdynamic = false;
        dval = new double [1]; 
        try{
           dval[0] =  Double.valueOf(val);
           inx += nval;
        }catch(NumberFormatException e){
           mess = "ERROR: Wrong constant value for constant override of control variable no."+
                                 String.valueOf(cvid)+" of control unit no."+String.valueOf(unitid);
           return -1;
        }
        return inx;
      } // if(isOvrd)
      // The non-override tail is the history port (2), the key length (2) and the key.
      isoverride = false;
      if (!checkPlanSize(buff, inx, 4)) {
         return -1;
      }
      histRecTcpPort = UserCommand.bytes2int(buff, inx);
      inx += 2;
      int nhsck  = UserCommand.bytes2int(buff, inx);
      inx += 2;
      if (!checkPlanSize(buff, inx, nhsck)) {
         return -1;
      }
      histRecCkey = new byte[nhsck];
      for(int ii = 0; ii < nhsck; ii++){
         histRecCkey[ii] = buff[ii+inx];
      }
      inx += nhsck;
      // A zero-length history key becomes a one-byte array, as ckey does.
      if (nhsck == 0) {
         histRecCkey = new byte[1];
      }
      return inx;
   }
   /**
   *  Reads actual control variable parameters
   *    of the signal
   *   in:
   *        none (uses data from the object)
   *   out:
   *        none
   *  return:         
   *        returns 0 if OK, 1 on invalid unit IP,
   *        2 on reading error
   */
   public int getVarParameters(){
     // creates IP address of unit
     InetAddress ia = null;
     try {
         ia = InetAddress.getByName(unitip);
     } catch (IOException e) {
         mess = "ERROR: Invalid IP address of control unit.";
         return 1;
     }
     // prepares array for reading result of set command
     byte[] rData = new byte[512];
     int[] resultDataSize = new int[1];
     // The command code goes in the low 16 bits and cvid in the upper bits. For example, cvid 3
     // gives 196608 | 10000 = 206608.
     int pcode = 10000 | (cvid << 16);
     resultDataSize[0] = 0;
     String ucccommand = "read control variable";
     long commandTstamp = System.currentTimeMillis();
     int err = 1;
     // Retries until a send returns 0 or the maximum wait has passed. err starts at 1, so a zero
     // wait reports failure.
     while (System.currentTimeMillis() - commandTstamp <
                      UserCommandCenter.maxWaitGetSetCommand()) {
        // rucc_ip is null until defineSignal has set it, so defineSignal must run first.
        if (rucc_ip.isEmpty()) {
           UserCommand uc1 = new UserCommand();
           err = uc1.sendUserCommand(ucccommand, userid, passw, ia,
                                  rData, resultDataSize, ckey, pcode, tcpport);
        }else {
           err = ProcessCommandRunnable.callRemoteUcc(rucc_ip, rucc_login,
                       rucc_passw, rucc_tcpport, userid, unitid, unitip, 
                       passw, ucccommand, pcode, new String(ckey), resultDataSize, rData);
        }
        if (err == 0) {
           break;
        }
     }
     System.out.print( "Execution time:"+
                           String.valueOf(System.currentTimeMillis() - commandTstamp)+"\n");
     if (err > 0) {
        mess = "ERROR: Control variable parameters reading";
        return 2;
     }
     // Only the reported size is copied. turnOffOverride later reads indexes 12..35, so the unit
     // must return at least 36 bytes.
     actVarPar = new byte[resultDataSize[0]];
     for(int i = 0; i < resultDataSize[0]; i++) {
        actVarPar[i] = rData[i];
     }
     return 0;
   }
   /**
   *  sets recording of variable samples
   *   in:
   *        recValue - if 0 recording is off otherwise on
   *   out:
   *        none
   *  return:         
   *        returns 0 if OK otherwise error code 1 - 4
   */
   public int setVarRecording(int recValue){
      if (recValue > 65535) {
         return 1;
      }
      // Returns 2 until getVarParameters has filled actVarPar.
      if (actVarPar == null) {
         return 2;
      }
      // creates IP address of unit
      InetAddress ia = null;
      try {
         ia = InetAddress.getByName(unitip);
      } catch (IOException e) {
         mess = "ERROR: Invalid IP address of control unit.";
         return 3;
      }
      // prepares array for reading result of set command
      byte[] rData = new byte[512];
      int[] resultDataSize = new int[1];
      // 10002 selects parameter modification; reading and override use 10000.
      int pcode = 10002 | (cvid << 16);
      // Only the first 8 bytes of rData are sent: the recording value at offset 4, with bytes 0..3
      // left zero. restoreRecording sends the same frame with actVarPar[4..7] in that slot.
      resultDataSize[0] = 8;
      // appends recording value to old values
      UserCommand.int2bytes(rData, recValue, 4);
      String ucccommand = "modify control variable parameters";
      long commandTstamp = System.currentTimeMillis();
      int err = 1;
      while (System.currentTimeMillis() - commandTstamp < UserCommandCenter.maxWaitGetSetCommand()) {
         if (rucc_ip.isEmpty()) {
            UserCommand uc1 = new UserCommand();
            err = uc1.sendUserCommand(ucccommand, userid, passw, ia,
                                      rData, resultDataSize, ckey, pcode, tcpport);
            mess = UserCommand.getUserCommandMessage(err);
         }else {
            err = ProcessCommandRunnable.callRemoteUcc(rucc_ip, rucc_login,
                       rucc_passw, rucc_tcpport, userid, unitid, unitip, 
                       passw, ucccommand, pcode, new String(ckey), resultDataSize, rData);
         }
         if (err == 0) {
            break;
         }
      }
      System.out.print( "Execution time to set:"+
                                 String.valueOf(System.currentTimeMillis() - commandTstamp)+"\n");
      if (err > 0) {
         mess = "ERROR: Control variable set recording";
         return 4;
      }
      return 0;
   }
   /**
   *  Send override command in "override mode" to 
   *       start override mechanism  on the unit
   *   in:
   *        none
   *   out:
   *        none
   *  return:         
   *        returns 0 if OK, otherwise 1
   */
   public int sendOverride(){
      if(!isoverride){
        mess = "ERROR: Experimental signal is not override.";
        return 1;
      }
      // The 24-byte frame holds bytes 0..3 zero, 4..7 option word, 8..15 value or PC IP, 16..19
      // start time and 20..23 stop time.
      byte[] sendBuff = new byte[24];
      int ovrdType = 0;
      if (isdynamic) {
         ovrdType = 2;
      }else{
         ovrdType = 1;
      }
      // actVarPar must have been filled by getVarParameters; there is no null check here.
      long actOpt = UserCommand.bytes4long(actVarPar, 16);
      actOpt &= 0xf00;  // cancels old dynamic override and history recording
      // Swaps the two port bytes. For example, 8080 (0x1F90) becomes 0x901F.
      int pctcpport=(dynOvrdTcpPort >> 8)|((dynOvrdTcpPort & 0xFF) << 8);  
      // Bits 0..3 hold the type (1 constant, 2 dynamic), bits 4..7 cvoper, bits 8..11 are kept
      // from the unit, and bits 16..31 hold the swapped port.
      long newOpt = ovrdType | (cvoper << 4) | actOpt | (pctcpport << 16);
      int inx = 4;
      UserCommand.long4bytes(sendBuff, newOpt, inx);
      inx += 4;
      if (isdynamic) {
        byte[] ipb = pcIP.getAddress();
        long ipl = (ipb[0] & 0xFF) | ((ipb[1] & 0xFF) << 8) | ((ipb[2] & 0xFF) << 16) | ((ipb[3] & 0xFF) << 24);
        UserCommand.long4bytes(sendBuff,ipl, inx);
      }else{
        // appends constant overriding value
        switch (cvformat) {
          case 1: UserCommand.double8bytes(sendBuff, dval[0], inx);
            break;
          // Only the parity of the rounded value is sent. For example, 2.6 rounds to 3 and sends
          // 1.
          case 2: sendBuff[inx] = (byte) (Math.round(dval[0]) & 0x1);
            break;
          case 3: UserCommand.long8bytes(sendBuff, Math.round(dval[0]), inx);
            break;
          default: break;
        }
      }
      // The slot is always 8 bytes wide, even when only 4 IP bytes were written, so the start time
      // lands at offset 16.
      inx += 8;
      // appends start time
      UserCommand.long4bytes(sendBuff, startTime, inx);
      inx += 4;
      // appends stop time
      UserCommand.long4bytes(sendBuff, stopTime, inx);
      inx += 4;
      int[] resultDataSize = new int[1];
      int pcode = 10000 | (cvid << 16);
      resultDataSize[0] = sendBuff.length;
      String ucccommand = "control variable override";
      long commandTstamp = System.currentTimeMillis();
      int err = 1;
      while (System.currentTimeMillis() - commandTstamp < UserCommandCenter.maxWaitGetSetCommand()) {
         if (rucc_ip.isEmpty()) {
            UserCommand uc1 = new UserCommand();
            err = uc1.sendUserCommand(ucccommand, userid, passw, unitIP,
                             sendBuff, resultDataSize, ckey, pcode, tcpport);
            mess = UserCommand.getUserCommandMessage(err);
         }else {
            err = ProcessCommandRunnable.callRemoteUcc(rucc_ip, rucc_login,
                       rucc_passw, rucc_tcpport, userid, unitid, unitip, 
                       passw, ucccommand, pcode, new String(ckey), resultDataSize, sendBuff);
            // sets message according to the command result
            mess = UserCommand.getUserCommandMessage(err);
         }
         if (err == 0) {
            break;
         }
      }
      System.out.print( "Execution time hist rec turn on:"+
                                 String.valueOf(System.currentTimeMillis() - commandTstamp)+"\n");
      if (err > 0) {
         mess = "ERROR: Control variable override setting.";
         return 1;
      }
      return 0;
   }
   /**
   *  turn off override on the control unit 
   *   in:
   *        none
   *   out:
   *        none
   *  return:         
   *        returns 0 if OK otherwise 1
   */
   public int turnOffOverride() {
      if(!isoverride) {
         mess = "ERROR: Experimental signal is not override.";
         return 1;
      }
      byte[] sendBuff = new byte[24];
      // restores override parameters read before by getVarParameters
      for(int i = 0; i < 24; i++) {
         sendBuff[i] = actVarPar[12+i];
      } 
      int[] resultDataSize = new int[1];
      int pcode = 10000 | (cvid << 16);
      resultDataSize[0] = sendBuff.length;
      String ucccommand = "control variable override";
      long commandTstamp = System.currentTimeMillis();
      int err = 1;
      while (System.currentTimeMillis() - commandTstamp < UserCommandCenter.maxWaitGetSetCommand()){
         if (rucc_ip.isEmpty()) {
            UserCommand uc1 = new UserCommand();
            err = uc1.sendUserCommand(ucccommand, userid, passw, unitIP,
                               sendBuff, resultDataSize, ckey, pcode, tcpport);
         }else {
            err = ProcessCommandRunnable.callRemoteUcc(rucc_ip, rucc_login,
                       rucc_passw, rucc_tcpport, userid, unitid, unitip, 
                       passw, ucccommand, pcode, new String(ckey), resultDataSize, sendBuff);
         }
         if (err == 0) {
            break;
         }
      }
      System.out.print( "Execution time for set:"+
                                 String.valueOf(System.currentTimeMillis() - commandTstamp)+"\n");
      if (err > 0) {
         mess = "ERROR: Control variable override setting.";
         return 1;
      }
      return 0;
   }
   /**
   *  function supposes that 
   *    getVarParameters was called before
   *    and array actVarPar is filled by
   *    variable parameters data 
   *   in:
   *        none (uses global array actVarPar
   *   out:
   *        none
   *  return:         
   *        returns 0 if OK, 2 if parameters were not read,
   *        4 on setting error
   */
   public int restoreRecording() {
      if (actVarPar == null) {
         return 2;
      }
      // prepares array for reading result of set command
      byte[] rData = new byte[512];
      int[] resultDataSize = new int[1];
      int pcode = 10002 | (cvid << 16);
      resultDataSize[0] = 8;
      // appends recording value to old values
      rData[4] = actVarPar[4]; 
      rData[5] = actVarPar[5]; 
      rData[6] = actVarPar[6]; 
      rData[7] = actVarPar[7]; 
      String ucccommand = "modify control variable parameters";
      long commandTstamp = System.currentTimeMillis();
      int err = 1;
      while (System.currentTimeMillis() - commandTstamp < UserCommandCenter.maxWaitGetSetCommand()) {
         if (rucc_ip.isEmpty()) {
            UserCommand uc1 = new UserCommand();
            err = uc1.sendUserCommand(ucccommand, userid, passw, unitIP,
                                   rData, resultDataSize, ckey, pcode, tcpport);
         }else {
            err = ProcessCommandRunnable.callRemoteUcc(rucc_ip, rucc_login,
                       rucc_passw, rucc_tcpport, userid, unitid, unitip, 
                       passw, ucccommand, pcode, new String(ckey), resultDataSize, rData);
         }
         if (err == 0) {
            break;
         }
      }
      System.out.print( "Execution time for set:"+
                                 String.valueOf(System.currentTimeMillis() - commandTstamp)+"\n");
      if (err > 0) {
         mess = "ERROR: Control variable reset recording";
         return 4;
      }
      return 0;
   }
   /**
   *  Sends command to control unit or to remote UCC 
   *     turning it in unit history recording mode
   *   in:
   *        none (uses global variables)
   *   out:
   *        none
   *  return:         
   *        returns 0 if OK, otherwise 4
   */
   public int turnOnUnitHistRecording() {
      // Mode code 1 turns recording on; turnOffUnitHistRecording sends 2.
      int paramCode = 1;
      long commandTstamp = System.currentTimeMillis();
      int err = 1;
      while (System.currentTimeMillis() - commandTstamp < UserCommandCenter.maxWaitGetSetCommand()) {
         if (rucc_ip.isEmpty()) {
           String[] rmess = new String[1];
           err = ProcessCommandRunnable.switchUnitMode(paramCode, 
                         userid, passw, unitip, ckey, tcpport, rmess);
           // On the local path mess is replaced by the text switchUnitMode returns.
           mess = rmess[0];
         }else {
           byte[] rData = new byte[16];
           int[] resultDataSize = new int[1];
           // Remote frame is only the 2-byte unit port at offset 0.
           resultDataSize[0] = 2;
           UserCommand.int2bytes(rData, tcpport, 0);
           String ucccommand = "switch control unit mode";
           err = ProcessCommandRunnable.callRemoteUcc(rucc_ip, rucc_login, rucc_passw, rucc_tcpport, 
                                   userid, unitid, unitip, passw, ucccommand, paramCode, 
                                   new String(ckey), resultDataSize,  rData);
         }
         if (err == 0) {
            break;
         }
      }
      System.out.print( "Execution time hist rec turn on:"+
                                 String.valueOf(System.currentTimeMillis() - commandTstamp)+"\n");
      if (err > 0) {
        mess = "ERROR: Unit history recording turning on.";
        return 4;
      }
      return 0;
   }
   /**
   *  Sends command to control unit or to remote UCC 
   *      turning it off from unit history recording mode
   *   in:
   *        none (uses global variables)
   *   out:
   *        none
   *  return:         
   *        returns 0 if OK, otherwise 4
   */
   public int turnOffUnitHistRecording() {
      // Mode code 2 turns recording off; otherwise this mirrors turnOnUnitHistRecording.
      int paramCode = 2;
      long commandTstamp = System.currentTimeMillis();
      int err = 1;
      while (System.currentTimeMillis() - commandTstamp < 
                            UserCommandCenter.maxWaitGetSetCommand()) {
         if (rucc_ip.isEmpty()) {
            String[] rmess = new String[1];
            err = ProcessCommandRunnable.switchUnitMode(paramCode, 
                                 userid, passw, unitip, ckey, tcpport, rmess);
            mess = rmess[0];
         }else {
            byte[] rData = new byte[16];
            int[] resultDataSize = new int[1];
            resultDataSize[0] = 2;
            UserCommand.int2bytes(rData, tcpport, 0);
            String ucccommand = "switch control unit mode";
            err = ProcessCommandRunnable.callRemoteUcc(rucc_ip, rucc_login, 
                            rucc_passw, rucc_tcpport, userid, unitid, unitip, 
                             passw, ucccommand, paramCode, new String(ckey), 
                                        resultDataSize,  rData);
         }
         if (err == 0) {
            break;
         }
      }
      System.out.print( "Execution time hist rec turn off:"+
                                 String.valueOf(System.currentTimeMillis() - commandTstamp)+"\n");
      if (err > 0) {
         mess = "ERROR: Unit history recording turning on.";
         return 4;
      }
      return 0;
   }
}
