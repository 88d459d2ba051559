import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Commands of the user command center that go beyond one plain DCU user command.
 * <ul>
 * <li>{@link #switchUnitMode}: unit history recording on (1) or off (2), sent to the unit as
 * "modify control unit parameters" with parameter code 1000001 and data [length=8][mode u32].</li>
 * <li>{@link #callRemoteUcc} (client) and {@link #run} (server, one instance per connection accepted
 * on UserCommandCenter.cmdTcpPort): a command performed on a unit by a remote UCC.</li>
 * <li>{@link #setVisualizationServer}: RE-SET SERVER from a visualconfig.bin.</li>
 * </ul>
 * <p>UCC command service, one request and one answer per TCP connection, all integers
 * little-endian, "str" = u16 length + bytes:</p>
 * <pre>
 * request: u32 total length (these 4 bytes included) | str login | str password | u32 user id
 *          (security level in bits 28..31) | u16 unit id | str unit IP | str unit password |
 *          str command | u32 parameter code | str unit key (length 0 or 1 = no encryption) |
 *          u32 data length | data
 * answer:  u32 total length | u32 result code | u32 data length | data (what a read returned)
 * </pre>
 * <p>The login and password must equal the UCC's adminUsername and adminPassw, else the answer is
 * 7|9&lt;&lt;8 (access denied) and nothing is sent to the unit. Commands: "read control variable",
 * "modify control variable parameters", "control variable override" (UserCommand.sendUserCommand)
 * and "switch control unit mode" (switchUnitMode, mode = parameter code); others are answered
 * 7|5&lt;&lt;8. The unit's TCP port is its cUnitTcpPort in histRec; a unit not in histRec is answered
 * 2. The result code is the one of sendUserCommand / switchUnitMode.</p>
 */
public class ProcessCommandRunnable implements Runnable {

	/** Maximum waiting time in ms for the answer of a remote UCC. */
	static int remoteTimeoutMs=30000;
	/** Maximum size of a command request. */
	static int maxRequestSize=65536;
	/** Size of the buffer for data read from a unit. */
	static int readBuffSize=512;

	Socket socket;
	UserCommandCenter ucc;

	public ProcessCommandRunnable(Socket socket, UserCommandCenter ucc) {
		this.socket=socket;
		this.ucc=ucc;
	}

	/** Serves one request of a remote caller (see the class comment) and closes the connection. */
	public void run() {
		int err;
		byte[] ansData=new byte[0];
		int nAns=0;
		try {
			socket.setSoTimeout(10000);
			DataInputStream in=new DataInputStream(socket.getInputStream());
			byte[] req=new byte[4];
			in.readFully(req);
			int n=UserCommand.bytes4int(req, 0);
			if (n<4 || n>maxRequestSize) {
				err=7|(4<<8);
			}
			else {
				byte[] b=new byte[n];
				in.readFully(b, 4, n-4);
				Reader r=new Reader(b, 4);
				String login=r.str();
				String passw=r.str();
				long userId=r.u32();
				int unitId=r.u16();
				String unitIp=r.str();
				String unitPassw=r.str();
				String command=r.str();
				int paramCode=(int)r.u32();
				byte[] key=r.bytes(r.u16());
				byte[] data=r.bytes((int)r.u32());
				if (key.length==0) key=new byte[1];
				if (!login.equals(UserCommandCenter.adminUsername) || !passw.equals(UserCommandCenter.adminPassw)) {
					err=7|(9<<8);
				}
				else if (!command.equals("read control variable") && !command.equals("modify control variable parameters")
						&& !command.equals("control variable override") && !command.equals("switch control unit mode")) {
					err=7|(5<<8);
				}
				else {
					int port=unitTcpPort(unitId);
					if (port<0) {
						err=2;
					}
					else if (command.equals("switch control unit mode")) {
						String[] mess=new String[1];
						err=switchUnitMode(paramCode, userId, unitPassw, unitIp, key, port, mess);
					}
					else {
						int[] lenData=new int[1];
						byte[] dat;
						if (command.equals("read control variable")) {
							dat=new byte[readBuffSize];
						}
						else {
							dat=data;
							lenData[0]=data.length;
						}
						err=new UserCommand().sendUserCommand(command, userId, unitPassw,
								InetAddress.getByName(unitIp), dat, lenData, key, paramCode, port);
						if (err==0 && command.equals("read control variable")) {
							ansData=dat;
							nAns=Math.min(lenData[0], dat.length);
						}
					}
				}
			}
		}
		catch (Exception e) {
			err=7|(4<<8);
		}
		try {
			ByteArrayOutputStream bo=new ByteArrayOutputStream();
			put32(bo, 12+nAns);
			put32(bo, err);
			put32(bo, nAns);
			bo.write(ansData, 0, nAns);
			OutputStream out=socket.getOutputStream();
			out.write(bo.toByteArray());
			out.flush();
		}
		catch (Exception e) {
		}
		try {
			socket.close();
		}
		catch (Exception e) {
		}
	}

	/** Returns cUnitTcpPort of the unit in histRec, -1 if the unit is not there. */
	static int unitTcpPort(int unitId) throws Exception {
		Connection conn=DriverManager.getConnection(UserCommandCenter.url, UserCommandCenter.adminUsername,
				UserCommandCenter.adminPassw);
		try {
			PreparedStatement ps=conn.prepareStatement("SELECT cUnitTcpPort FROM "+UserCommandCenter.dcuConfigName
					+"."+UserCommandCenter.dcuConfigName_HistRec+" WHERE cUnitId=?");
			ps.setInt(1, unitId);
			ResultSet rs=ps.executeQuery();
			if (rs.next()) return rs.getInt(1);
			return -1;
		}
		finally {
			conn.close();
		}
	}

	/**
	 * Turns the unit history recording on (mode 1) or off (mode 2) with one DCU command.
	 * @return 0 when done, else the sendUserCommand error code (30 for a bad IP); messOut[0] always
	 *         holds the message.
	 */
	static int switchUnitMode(int mode, long userId, String passw, String unitIp, byte[] cryptKey,
			int tcpPort, String[] messOut) {
		InetAddress ia;
		try {
			ia=InetAddress.getByName(unitIp);
		}
		catch (Exception e) {
			messOut[0]="Error: wrong IP address of the unit.";
			return 30;
		}
		if (cryptKey==null || cryptKey.length==0) cryptKey=new byte[1];
		byte[] dat=new byte[8];
		UserCommand.int4bytes(dat, 8, 0);
		UserCommand.int4bytes(dat, mode, 4);
		int[] lenData=new int[1];
		lenData[0]=8;
		int err;
		try {
			err=new UserCommand().sendUserCommand("modify control unit parameters", userId, passw, ia,
					dat, lenData, cryptKey, 1000001, tcpPort);
		}
		catch (Exception e) {
			err=3;
		}
		messOut[0]=UserCommand.getUserCommandMessage(err);
		return err;
	}

	/**
	 * Has the remote UCC at ruccIp:ruccTcpPort perform a command on one of its units (class
	 * comment). For a read the data read are returned in data and their length in dataSize[0].
	 * @return the remote result code; 2 connection failed, 3 sending failed, 5 no (complete) answer
	 *         within remoteTimeoutMs.
	 */
	static int callRemoteUcc(String ruccIp, String ruccLogin, String ruccPassw, int ruccTcpPort,
			long userId, int unitId, String unitIp, String unitPassw, String command, int paramCode,
			String cryptKey, int[] dataSize, byte[] data) {
		byte[] req;
		try {
			int nData=Math.max(0, Math.min(dataSize[0], data.length));
			ByteArrayOutputStream bo=new ByteArrayOutputStream();
			put32(bo, 0);
			putStr(bo, ruccLogin.getBytes());
			putStr(bo, ruccPassw.getBytes());
			put32(bo, (int)(userId&0xFFFFFFFFL));
			put16(bo, unitId);
			putStr(bo, unitIp.getBytes());
			putStr(bo, unitPassw.getBytes());
			putStr(bo, command.getBytes());
			put32(bo, paramCode);
			putStr(bo, cryptKey.getBytes());
			put32(bo, nData);
			bo.write(data, 0, nData);
			req=bo.toByteArray();
			UserCommand.int4bytes(req, req.length, 0);
		}
		catch (Exception e) {
			return 3;
		}
		Socket s=new Socket();
		try {
			try {
				s.connect(new InetSocketAddress(ruccIp, ruccTcpPort), 5000);
				s.setSoTimeout(remoteTimeoutMs);
			}
			catch (Exception e) {
				return 2;
			}
			try {
				s.getOutputStream().write(req);
				s.getOutputStream().flush();
			}
			catch (Exception e) {
				return 3;
			}
			try {
				DataInputStream in=new DataInputStream(s.getInputStream());
				byte[] ans=new byte[12];
				in.readFully(ans);
				int err=UserCommand.bytes4int(ans, 4);
				int n=UserCommand.bytes4int(ans, 8);
				if (n<0 || n>maxRequestSize || UserCommand.bytes4int(ans, 0)!=12+n) return 5;
				byte[] ansData=new byte[n];
				in.readFully(ansData);
				if (err==0 && n>0) {
					int nc=Math.min(n, data.length);
					System.arraycopy(ansData, 0, data, 0, nc);
					dataSize[0]=nc;
				}
				return err;
			}
			catch (Exception e) {
				return 5;
			}
		}
		finally {
			try {
				s.close();
			}
			catch (Exception e) {
			}
		}
	}

	static void put16(ByteArrayOutputStream bo, int v) {
		bo.write(v&0xFF);
		bo.write((v>>8)&0xFF);
	}

	static void put32(ByteArrayOutputStream bo, int v) {
		put16(bo, v);
		put16(bo, v>>16);
	}

	static void putStr(ByteArrayOutputStream bo, byte[] s) {
		put16(bo, s.length);
		bo.write(s, 0, s.length);
	}

	/** Little-endian reader that throws when it runs past the end of its buffer. */
	static class Reader {
		byte[] b;
		int pos;

		Reader(byte[] b, int pos) {
			this.b=b;
			this.pos=pos;
		}

		void need(int n) throws Exception {
			if (n<0 || pos+n>b.length) throw new Exception("End of data");
		}

		int u8() throws Exception {
			need(1);
			return b[pos++]&0xFF;
		}

		int u16() throws Exception {
			need(2);
			int v=UserCommand.bytes2int(b, pos);
			pos+=2;
			return v;
		}

		long u32() throws Exception {
			need(4);
			long v=UserCommand.bytes4long(b, pos);
			pos+=4;
			return v;
		}

		double f64() throws Exception {
			need(8);
			double v=UserCommand.bytesToDouble(b, pos);
			pos+=8;
			return v;
		}

		byte[] bytes(int n) throws Exception {
			need(n);
			byte[] v=new byte[n];
			System.arraycopy(b, pos, v, 0, n);
			pos+=n;
			return v;
		}

		String str() throws Exception {
			return new String(bytes(u16()));
		}
	}

	/** One unit of a visualconfig.bin. */
	static class VisUnit {
		int id;
		long userId, busType;
		String ip, key, passw, name;
		int histRecTcpPort;
		int nFun, nVar;
		int[] funIds, varIds;
		long[] funTs;
		String[] funNames, funNotes, varNames, varNotes;
	}

	/** One virtual RTUDP function of this server (vio row) with its values. */
	static class VisVio {
		int fid, unit, fun, localPort, remotePort, in0out1;
		String name;
		int[] formats;
		double[] initVals;
	}

	/**
	 * RE-SET SERVER: configures the running service from a visualconfig.bin, the bytes that
	 * UserCommandTranslator2.getTranslationResultData returns. The whole layout is checked first; a
	 * file not in that layout changes nothing. Then histRec, vio, viovalue and operatorPanel are
	 * replaced (unit command port 1033, no clock sync; the unit's key serves commands, history and
	 * RTUDP where UserBusType bit 10, 9 and 8 asks for encryption, '' elsewhere; virtual RTUDP
	 * inputs of a unit from this server become server outputs, in0out1 1, and its
	 * outputs server inputs, in0out1 0, with cFunId and remoteCfunId = the file's fid and the
	 * sampling of the unit's function; each operator panel becomes a passive panel, mode 1, sampling
	 * 1000 ms, no encryption, on the panel port of its first element, for the units it shows), each
	 * unit's history DB is made with its variables and functions, and the services are restarted.
	 * @return the message for the user.
	 */
	static String setVisualizationServer(byte[] fileBytes, UserCommandCenter ucc, File configFile) {
		String fname=(configFile==null ? "The file" : configFile.getName());
		VisUnit[] units;
		VisVio[] vios;
		int nVio=0;
		String[] opNames, opIps, opDcus;
		int[] opPorts;
		try {
			Reader r=new Reader(fileBytes, 0);
			int terr=r.u8();
			r.str();
			if (terr!=0) {
				return fname+" holds a failed translation (error "+terr+"). Nothing was changed.";
			}
			r.str();
			long afterUnits=r.u32();
			int nCapp=r.u16();
			if (nCapp==0) throw new Exception("No unit");
			long[] unitPtr=new long[nCapp];
			for (int i=0;i<nCapp;i++) unitPtr[i]=r.u32();
			units=new VisUnit[nCapp];
			for (int iu=0;iu<nCapp;iu++) {
				if (unitPtr[iu]!=r.pos) throw new Exception("Unit pointer");
				VisUnit u=new VisUnit();
				units[iu]=u;
				u.id=r.u16();
				for (int j=0;j<iu;j++) if (units[j].id==u.id) throw new Exception("Unit twice");
				u.userId=r.u32();
				u.ip=r.str();
				r.str();
				u.busType=r.u32();
				r.u32();
				u.key=r.str();
				u.histRecTcpPort=r.u16();
				r.u16();
				r.str();
				r.u16();
				r.u32();
				r.u16();
				r.u16();
				r.u32();
				u.passw=r.str();
				u.name=r.str();
				u.nFun=r.u16();
				long[] funPtr=new long[u.nFun];
				for (int i=0;i<u.nFun;i++) funPtr[i]=r.u32();
				u.nVar=r.u16();
				long[] varPtr=new long[u.nVar];
				for (int i=0;i<u.nVar;i++) varPtr[i]=r.u32();
				u.funIds=new int[u.nFun];
				u.funTs=new long[u.nFun];
				u.funNames=new String[u.nFun];
				u.funNotes=new String[u.nFun];
				u.varIds=new int[u.nVar];
				u.varNames=new String[u.nVar];
				u.varNotes=new String[u.nVar];
				int iv=0;
				for (int ifn=0;ifn<u.nFun;ifn++) {
					if (funPtr[ifn]!=r.pos) throw new Exception("Function pointer");
					u.funIds[ifn]=(int)r.u32();
					u.funTs[ifn]=r.u32();
					String ftype=r.str();
					u.funNames[ifn]=r.str();
					String outs="";
					int nOut=r.u16();
					for (int i=0;i<nOut;i++) outs+=(i>0 ? ", " : "")+r.u16();
					String ins="";
					int nIn=r.u16();
					for (int i=0;i<nIn;i++) ins+=(i>0 ? ", " : "")+r.u16();
					u.funNotes[ifn]="Type: "+ftype+"; Inputs: "+ins+"; Outputs: "+outs+"; Sampling_Time: "
							+(u.funTs[ifn]/1.0e6)+";";
					for (int i=0;i<nOut;i++,iv++) {
						if (iv>=u.nVar || varPtr[iv]!=r.pos) throw new Exception("Variable pointer");
						u.varIds[iv]=(int)r.u32();
						u.varNotes[iv]="Type: "+r.str()+";";
						u.varNames[iv]=r.str();
					}
				}
				if (iv!=u.nVar) throw new Exception("Variable count");
			}
			if (afterUnits!=r.pos+1) throw new Exception("Units end pointer");
			vios=new VisVio[1024];
			for (int iu=0;iu<nCapp;iu++) {
				for (int io=1;io>=0;io--) {
					int n=r.u16();
					for (int k=0;k<n;k++) {
						VisVio v=new VisVio();
						v.in0out1=io;
						v.fid=r.u16();
						v.unit=r.u16();
						v.fun=r.u16();
						v.name=r.str();
						v.remotePort=r.u16();
						v.localPort=r.u16();
						if (io==0) r.u16();
						int nv=r.u16();
						v.formats=new int[nv];
						v.initVals=new double[nv];
						for (int i=0;i<nv;i++) {
							v.formats[i]=r.u8();
							v.initVals[i]=r.f64();
						}
						if (v.unit>=nCapp || v.fun>=units[v.unit].nFun) throw new Exception("Virtual IO unit");
						for (int j=0;j<nVio;j++) if (vios[j].fid==v.fid && vios[j].in0out1==v.in0out1) throw new Exception("Virtual IO twice");
						if (nVio>=vios.length) throw new Exception("Virtual IO count");
						vios[nVio++]=v;
					}
				}
			}
			int nOP=r.u16();
			opNames=new String[nOP];
			opIps=new String[nOP];
			opDcus=new String[nOP];
			opPorts=new int[nOP];
			for (int iop=0;iop<nOP;iop++) {
				opNames[iop]=r.str();
				opIps[iop]=r.str();
				opDcus[iop]="";
				opPorts[iop]=-1;
				for (int io=0;io<2;io++) {
					int n=r.u16();
					for (int k=0;k<n;k++) {
						String dcuIp=r.str();
						r.u16();
						r.u16();
						int rudp=r.u16();
						if (io==1) r.u16();
						int nv=r.u16();
						r.bytes(9*nv);
						if (opPorts[iop]<0) opPorts[iop]=rudp;
						for (int iu=0;iu<nCapp;iu++) {
							String sid=String.valueOf(units[iu].id);
							if (units[iu].ip.equals(dcuIp) && !(","+opDcus[iop]+",").contains(","+sid+",")) {
								opDcus[iop]+=(opDcus[iop].isEmpty() ? "" : ",")+sid;
							}
						}
					}
				}
			}
			if (r.pos!=fileBytes.length) throw new Exception("Trailing data");
		}
		catch (Exception e) {
			return fname+" is not a DCU visualization server configuration file ("+e.getMessage()
					+"). Nothing was changed.";
		}

		// write the configuration tables in one transaction
		String cfg=UserCommandCenter.dcuConfigName+".";
		try {
			Connection conn=DriverManager.getConnection(UserCommandCenter.url, UserCommandCenter.adminUsername,
					UserCommandCenter.adminPassw);
			try {
				conn.setAutoCommit(false);
				Statement stmt=conn.createStatement();
				stmt.executeUpdate("DELETE FROM "+cfg+UserCommandCenter.dcuConfigName_HistRec);
				stmt.executeUpdate("DELETE FROM "+cfg+UserCommandCenter.dcuConfigName_vio);
				stmt.executeUpdate("DELETE FROM "+cfg+UserCommandCenter.dcuConfigName_viovalue);
				stmt.executeUpdate("DELETE FROM "+cfg+UserCommandCenter.dcuConfigName_operatorPanel);
				PreparedStatement ps=conn.prepareStatement("INSERT INTO "+cfg+UserCommandCenter.dcuConfigName_HistRec
						+"(cUnitId, cUnitIP, cUnitTcpPort, cUnitKey, userId, userSecurity, userPassword,"
						+" histRecTcpPort, histRecKey, timeSyncHours) VALUES(?, ?, 1033, ?, ?, ?, ?, ?, ?, 0)");
				for (VisUnit u : units) {
					ps.setInt(1, u.id);
					ps.setString(2, u.ip);
					ps.setString(3, (u.busType&0x400)!=0 ? u.key : "");
					ps.setLong(4, u.userId&0x0FFFFFFFL);
					ps.setInt(5, (int)(u.userId>>28));
					ps.setString(6, u.passw);
					ps.setInt(7, u.histRecTcpPort);
					ps.setString(8, (u.busType&0x200)!=0 ? u.key : "");
					ps.executeUpdate();
				}
				ps=conn.prepareStatement("INSERT INTO "+cfg+UserCommandCenter.dcuConfigName_vio
						+"(cFunId, functionName, in0out1, ioSize, samplingms, remoteIP, remotePort, localPort,"
						+" cryptKey, remoteCfunId) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				PreparedStatement psv=conn.prepareStatement("INSERT IGNORE INTO "+cfg+UserCommandCenter.dcuConfigName_viovalue
						+"(iocFunId, iocFunIOIndex, format, initValue, actualValue) VALUES(?, ?, ?, ?, ?)");
				for (int k=0;k<nVio;k++) {
					VisVio v=vios[k];
					VisUnit u=units[v.unit];
					ps.setInt(1, v.fid);
					ps.setString(2, v.name);
					ps.setInt(3, v.in0out1);
					ps.setInt(4, v.formats.length);
					ps.setLong(5, Math.max(1L, u.funTs[v.fun]/1000L));
					ps.setString(6, u.ip);
					ps.setInt(7, v.remotePort);
					ps.setInt(8, v.localPort);
					ps.setString(9, (u.busType&0x100)!=0 ? u.key : "");
					ps.setInt(10, v.fid);
					ps.executeUpdate();
					for (int i=0;i<v.formats.length;i++) {
						psv.setInt(1, v.fid);
						psv.setInt(2, i);
						psv.setInt(3, v.formats[i]);
						psv.setDouble(4, v.initVals[i]);
						psv.setDouble(5, v.initVals[i]);
						psv.executeUpdate();
					}
				}
				ps=conn.prepareStatement("INSERT INTO "+cfg+UserCommandCenter.dcuConfigName_operatorPanel
						+"(id, activeOP, ip, name, mode, samplingMsec, tspanMSec, encryptionMode, cryptKey, udpPort,"
						+" dcus) VALUES(?, 0, ?, ?, 1, 1000, 0, 0, '', ?, ?)");
				for (int iop=0;iop<opNames.length;iop++) {
					ps.setInt(1, iop+1);
					ps.setString(2, opIps[iop]);
					ps.setString(3, opNames[iop]);
					ps.setInt(4, opPorts[iop]);
					ps.setString(5, opDcus[iop]);
					ps.executeUpdate();
				}
				conn.commit();
			}
			catch (Exception e) {
				conn.rollback();
				throw e;
			}
			finally {
				conn.close();
			}
		}
		catch (Exception e) {
			return "Writing the server configuration failed, nothing was changed: "+e.getMessage();
		}

		// history DBs of the units
		String mess="Server configured from "+fname+": "+units.length+" unit(s)";
		String dbErr="";
		for (VisUnit u : units) {
			mess+=(u==units[0] ? " (" : ", ")+u.id+" "+u.name+" at "+u.ip;
			String[] rmess=new String[1];
			int err;
			try {
				Connection conn=DriverManager.getConnection(UserCommandCenter.url,
						UserCommandCenter.adminUsername, UserCommandCenter.adminPassw);
				err=UserCommandCenter.updateDcuDBConfig(conn, UserCommandCenter.histRecDbPrefix()+u.id, u.nVar, u.nFun,
						u.varIds, u.varNames, u.funIds, u.funNames, rmess, u.varNotes, u.funNotes, null, null);
				conn.close();
			}
			catch (Exception e) {
				err=1;
				rmess[0]=e.getMessage();
			}
			if (err!=0) dbErr+="\nHistory DB of unit "+u.id+" failed"+(rmess[0]==null ? "." : ": "+rmess[0]);
		}
		mess+="), "+nVio+" virtual RTUDP function(s), "+opNames.length+" operator panel(s)."+dbErr;
		ucc.restartServices();
		return mess+"\nServices restarted.";
	}
}
