/*
 * Runs a UDP exchange with one remote unit. Each datagram received on localPort is decrypted if a
 * key is set, checksum-checked and parsed into the analog and digital input arrays, then answered
 * with a reply that carries the current output values. Another thread calls placeGetIO to hand
 * over new outputs and take the latest inputs. The volatile flags io_processing, io_placeget and
 * io_turn form a busy-wait handshake so the two threads don't use the arrays at the same time.
 * stopService sets stopFlag, which the receive and wait loops check.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class OnPcControlRunnable implements Runnable{

	InetAddress dcuIp;
	byte[] cryptkey;
	int localPort;
	long userId;
	public int unitId;
	String mess;
	volatile boolean stopFlag;
	boolean temporary;
	
	int recFunId;
	long Ts_microsecTX;
	volatile boolean io_processing;
	volatile boolean io_placeget;
	// Which side waits when both want the I/O arrays at once: 1 the caller of placeGetIO, 0 the receiver.
	volatile int io_turn;
	int[] AI_levels;
	int[] AO_levels;
	int[] DIO_states;
	int[] AO_levelsRX;
	int[] DIO_statesRX;
	boolean[] rxsample_lost;
	int read_write_period;
	int nRxSampleLost;
	long actRecTim;
	
	long  dieTime;
	
	public OnPcControlRunnable(InetAddress dcuIp_, byte[] cryptkey_, int localPort_, int unitId_, long userId_, 
			int recFunId_, long Ts_microsecTX_, boolean temp_){
		this.dcuIp = dcuIp_;
		// The key is copied into a new array, so later changes to the caller's array have no
		// effect here.
		this.cryptkey = new byte[cryptkey_.length];
		for(int i = 0; i < cryptkey_.length; i++) this.cryptkey[i] = cryptkey_[i];
		this.localPort = localPort_;
		this.userId = userId_;
		this.unitId = unitId_;
		mess = "";
		stopFlag = false;
		this.temporary = temp_;
		
		this.recFunId = recFunId_;
		this.Ts_microsecTX = Ts_microsecTX_; 
		io_processing = false;
		io_placeget= false;
		this.AI_levels = new int[DcuControlApp.maxAI()];
		this.AO_levels = new int[DcuControlApp.maxAO()];
		this.DIO_states = new int[DcuControlApp.maxDIOModules()];
		this.AO_levelsRX = new int[DcuControlApp.maxAO()];
		this.DIO_statesRX = new int[DcuControlApp.maxDIOModules()];
		for(int i = 0; i < DcuControlApp.maxDIOModules(); i++) DIO_states[i] = 0;
		for(int i = 0; i < DcuControlApp.maxAO(); i++) AO_levels[i] = 0;
		// Size of the ring of received-sample flags, so nLostSamplesIn100 returns a count out of
		// 100.
		nRxSampleLost = 100;
		rxsample_lost = new boolean[nRxSampleLost];
		for(int i = 0; i < nRxSampleLost; i++) rxsample_lost[i] = false;
		// *** DIAGNOSTICS
		read_write_period = 0;
		actRecTim = System.currentTimeMillis();
		dieTime = -1;
		
	}
	
	/**
	 * The caller's arrays are used both ways: their contents become the outputs, then they are
	 * overwritten with the latest inputs. ai_ao must hold at least maxAO and maxAI entries, and
	 * di_do at least maxDIOModules. Returns the number of replies sent since the previous call and
	 * resets that count. Setting io_turn to 1 after raising io_placeget means that whichever side
	 * wrote io_turn last is the one that waits.
	 */
	int placeGetIO(int[] ai_ao, int[] di_do){
		
		io_placeget = true;
		io_turn = 1;
		while(io_processing && io_turn == 1 && !stopFlag) ;
		for(int i = 0; i < DcuControlApp.maxAO(); i++) this.AO_levels[i] = ai_ao[i];
		for(int i = 0; i < DcuControlApp.maxDIOModules(); i++) this.DIO_states[i] = di_do[i];
		// The outputs must be copied out of ai_ao before this line overwrites it with inputs.
		for(int i = 0; i < DcuControlApp.maxAI(); i++) ai_ao[i] = this.AI_levels[i];
		for(int i = 0; i < DcuControlApp.maxDIOModules(); i++) di_do[i] = this.DIO_statesRX[i];
		io_placeget = false;
		int iper = this.read_write_period;
		this.read_write_period = 0;
		return iper;
	}
	
	public void stopService(){
		this.stopFlag = true;
	}
	
	public int nLostSamplesIn100(){
		// If no packet has arrived for Ts_microsecTX/10 milliseconds, every sample counts as lost.
		// For example, Ts_microsecTX of 10000 gives 1000 ms, which is 100 transmit periods.
		if(System.currentTimeMillis() - actRecTim> Ts_microsecTX/10){
			return 100;
		}
		int c = 0;
		for(int i = 0; i < nRxSampleLost; i++) if(rxsample_lost[i]) c++;
		return c;
	}
	
	
	@Override
	public void run() {
		
		this.onPcControlDataStreaming(dcuIp, cryptkey, localPort, userId, recFunId, Ts_microsecTX);
		// dieTime stays -1 while streaming runs and gets a timestamp once it returns.
		dieTime = System.currentTimeMillis();
		return;
	}
	
	
	public int onPcControlDataStreaming(InetAddress dcuIp, byte[] cryptkey, int localPort, long userId, int recFunId, long Ts_microsecTX){
		// ****************************   RX ***************************************************
		int i_pckt = 0;
		int rxsample_lost_inx = 0;
		long act_rec_counter = -1;
		long act_tx_counter = 0;
		
		// * AI
		int sizBuffRX = 128;
		byte[] buffRX = new byte[sizBuffRX];
		
		// *********************************   TX ***************************************************
		int sizBuffTX = 128;
		byte[] buffTX = new byte[sizBuffTX];
		
		
		System.out.print("***** Starting RTUDP Receiver. \n");
		
		CryptMachine cryptMachine = new CryptMachine(cryptkey);
		
		// *** DIAGNOSTICS
		actRecTim = 0;
		long lastRecTim = System.currentTimeMillis();
		long Ts_rec = 0;
		long maxTs_rec = 0;
		
		
		// After an IOException the socket is closed and a new one is bound to the same port.
		while(!this.stopFlag){
			DatagramSocket sct = null;
			try {
					DatagramPacket pcktRX = new DatagramPacket(buffRX, sizBuffRX, dcuIp, UserCommand.rtudpCunitPort());
					DatagramPacket pcktTX = new DatagramPacket(buffTX, sizBuffTX, dcuIp, UserCommand.rtudpCunitPort());
					sct = new DatagramSocket(localPort);
					// The one-second timeout lets the receive loop check stopFlag at least once a
					// second.
					sct.setSoTimeout(1000);
					
					while(!this.stopFlag){
						
						boolean rec = false;
						while(!rec){
							try {
									sct.receive(pcktRX);
									rec = true;
							} catch (SocketTimeoutException e) {
									if(stopFlag) return 0;
							} 
						}
						
						if(this.stopFlag) return 0;
						// *** DIAGNOSTICS
						actRecTim = System.currentTimeMillis();
						Ts_rec = actRecTim - lastRecTim;
						lastRecTim = actRecTim;
						if(Ts_rec > maxTs_rec) maxTs_rec = Ts_rec;
						
						// The receiver claims the arrays, then waits only while a placeGetIO call
						// is active and io_turn is still 0.
						io_processing = true;
						io_turn = 0;
						while(io_placeget && io_turn == 0) if(this.stopFlag) return 0;
						
						// ************** DECRYPTION **********
						if(cryptkey.length > 1){
							cryptMachine.initDecrypt();
							cryptMachine.decryptEntireDataSet(buffRX, 0, pcktRX.getLength() - 1);
						}
						
						// The packet is parsed only when the checker returns nonzero. Header: byte
						// 2 is the format, byte 3 the input index, bytes 4-5 the function id, 6-9
						// a time, 10-13 a counter, and the payload starts at 14.
						int chckSum = UserCommand.checkSumDataCheckSWAP(buffRX, 14, 0);
						
						
						
						if(chckSum != 0){
							i_pckt = 2;
							
							int format = (int) buffRX[i_pckt];
							i_pckt++;
							int input_inx = (int) buffRX[i_pckt];
							i_pckt++;
							
							int recId = UserCommand.bytes2int(buffRX, i_pckt);
							i_pckt += 2;
							
							long rec_time = UserCommand.bytes4long(buffRX, i_pckt);
							i_pckt += 4;
							
							long rec_counter = UserCommand.bytes4long(buffRX, i_pckt);
							
							// The first counter only sets the baseline. A jump beyond the expected
							// value marks one lost slot for each skipped number: if 5 is expected
							// and 8 arrives, three slots become true. An exact match marks one
							// slot as received.
							if(act_rec_counter < 0){
								act_rec_counter = rec_counter;
							} else {
									if(rec_counter > act_rec_counter){
										for(int ii = 0; ii < (rec_counter - act_rec_counter); ii++){
											this.rxsample_lost[rxsample_lost_inx] = true;
											rxsample_lost_inx++;
											if(rxsample_lost_inx >= nRxSampleLost) rxsample_lost_inx = 0;
										}
									}
									if(rec_counter == act_rec_counter){
										this.rxsample_lost[rxsample_lost_inx] = false;
										rxsample_lost_inx++;
										if(rxsample_lost_inx >= nRxSampleLost) rxsample_lost_inx = 0;
									}
									
							}
							
							
							i_pckt += 4;
							// kontrola verze rx paketu, spravnosti zvoleneho recFunctionId 
							// a verze paketu
							if((format == 12)&&( recId == recFunId)&&(rec_counter >= act_rec_counter)){
								// data 
								int i;
								for(i = 0; i < 16; i++){
									AI_levels[i] = UserCommand.bytes2int(buffRX, i_pckt + i*4);
								}
								for(i = 0; i < 4; i++){
									DIO_statesRX[i] = UserCommand.bytes2int(buffRX, i_pckt + 64 + i*4);
								}
								for(i = 0; i < 8; i++){
									AO_levelsRX[i] = UserCommand.bytes2int(buffRX, i_pckt + 80 + i*4);
								}
								
								act_rec_counter = rec_counter + 1;
							} 
						}
						
						//*** TX paket
						buffTX[0] = 0;
						buffTX[1] = 0;
						i_pckt = 2;
						buffTX[i_pckt] = 12;
						i_pckt++;
						buffTX[i_pckt] = 0;
						i_pckt++;
						
						
						//recFunctionId
						UserCommand.int2bytes(buffTX, recFunId, i_pckt);
						i_pckt += 2;
						
						//tx values
						UserCommand.long4bytes(buffTX, Ts_microsecTX, i_pckt);
						i_pckt += 4;
						
						UserCommand.long4bytes(buffTX, act_tx_counter, i_pckt);
						act_tx_counter++;
						// The counter wraps after the largest 4-byte unsigned value, because it is
						// sent in 4 bytes.
						if(act_tx_counter > 4294967295L) act_tx_counter = 0;
						i_pckt += 4;
						
						i_pckt += 64; 
						for(int i = 0; i < 4; i++){
							UserCommand.int2bytes(buffTX, this.DIO_states[i], i_pckt);
							i_pckt += 4;
						}
						for(int i = 0; i < 8; i++){
							UserCommand.int2bytes(buffTX, this.AO_levels[i], i_pckt);
							i_pckt += 4;
						}
						
						//checkSum
						chckSum = UserCommand.checkSumCalc(buffTX, 12);
						UserCommand.int2bytes(buffTX, chckSum, 0);
						
						//******** ENCRYPTION***************
						if(cryptkey.length > 1){
							cryptMachine.initCrypt();
							cryptMachine.cryptEntireDataSet(buffTX, 0, sizBuffTX - 1);
						}
						
						pcktTX.setData(buffTX);
						sct.send(pcktTX);
						
						// *** DIAGNOSTICS
						if(this.read_write_period < 16777215) this.read_write_period++;
						
						// Releases the arrays, so a waiting placeGetIO can continue.
						io_processing = false;
						
					}
					
			}
			catch (IOException e) {
				// mess keeps the error text, and the outer loop tries again with a new socket.
				mess = "ERROR: RTUDP Receiver init failed.";
			}
			finally {
				// release the local port so a new receiver can bind it
				if(sct != null) sct.close();
			}
		}
		
		return 0;
	}


}
