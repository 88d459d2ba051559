import java.io.File;
import java.net.Socket;

public class ProcessCommandRunnable implements Runnable {

	Socket socket;
	UserCommandCenter ucc;

	public ProcessCommandRunnable(Socket socket, UserCommandCenter ucc) {
		this.socket=socket;
		this.ucc=ucc;
	}

	public void run() {
	}

	static int switchUnitMode(int mode, long userId, String passw, String unitIp, byte[] cryptKey,
			int tcpPort, String[] messOut) {
		messOut[0]="Not implemented.";
		return 1;
	}

	static int callRemoteUcc(String ruccIp, String ruccLogin, String ruccPassw, int ruccTcpPort,
			long userId, int unitId, String unitIp, String unitPassw, String command, int paramCode,
			String cryptKey, int[] dataSize, byte[] data) {
		return 1;
	}

	static String setVisualizationServer(byte[] fileBytes, UserCommandCenter ucc, File configFile) {
		return "Not implemented.";
	}
}
