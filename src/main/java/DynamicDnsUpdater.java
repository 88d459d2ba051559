/*
 * Runs as a background thread that keeps posting this machine's local IP address to a configured
 * URL as a form field, pausing between posts. After one 15 s start-up pause and a single lookup of
 * the outbound address, the loop repeats until another thread sets stopFlag. updateURL may swap
 * the target at any time, and run picks it up at the start of its next pass. Progress and errors
 * are published only through the mess text, never thrown.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextField;

//dynamic DNS - IP update runnable
public class DynamicDnsUpdater implements Runnable {
	String url;
	long period;
	/**
	 * Only read at loop tops and in the countdown, so a stop waits for the current sleep or HTTP
	 * call to finish.
	 */
	volatile boolean stopFlag;
	/**
	 * Status text for readers of this object; run rebuilds it each pass and appends '.' and '-'
	 * marks as a post progresses.
	 */
	String mess;
	JTextField jtxt;
	long lastKill = -1;
	boolean longKillLogged = false;

	public DynamicDnsUpdater(String initialUrl, long periodSec) {
		mess = "Initialization";
		url = initialUrl;
		period = periodSec;
		stopFlag = false;
	}

	/**
	 * A URL shorter than 5 characters switches the updater to idle.
	 */
	void updateURL(String newurl) {
		// Both branches store newurl. run re-checks the length at the top of every pass, so a
		// short value makes it idle there rather than here.
		if (newurl.isEmpty() || newurl.length() < 5) {
			url = newurl;
			mess = "No URL, switching to idle.";
		}
		else {
			url = newurl;
			mess = "Switching to new url : " + url;
		}
	}
	public void run() {

		int count;
		String IPaddress = new String();

		IPaddress =""; 
		try {
			UserCommandCenter.updateLog("107_NOTE: Dynamic DNS Updater started.");
			Thread.sleep(15000); //wait for booting system to find network.
			// Connecting a UDP socket sends no packet. It only makes the OS pick the outbound
			// interface, whose address is then read. The address is read once per run. On failure
			// it stays empty and "locipadd=" is posted with no value. The system property
			// ucc.dyndns.probe replaces the outside address 8.8.8.8, e.g. by 127.0.0.1.
			try(final DatagramSocket socket = new DatagramSocket()){
				socket.connect(InetAddress.getByName(System.getProperty("ucc.dyndns.probe", "8.8.8.8")), 10002);
				IPaddress = socket.getLocalAddress().getHostAddress();
			}
		}catch(Exception ee) { }



		while (stopFlag == false) {                                                                            
			String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());  
			// Same 5-character threshold as updateURL; shorter values go to the idle branch, which
			// polls every 5 s.
			if (!url.isEmpty() && url.length() >= 5) {

				try {
					String urlParameters = "";
					urlParameters = "locipadd="+IPaddress; 

					byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);         


					// Turns off persistent HTTP connections for the whole JVM, so each post opens
					// a fresh connection.
					System.setProperty("http.keepAlive", "false");
					URL myURL = new URL(url);		 			      
					mess=mess+".";
					HttpURLConnection connection = (HttpURLConnection) myURL.openConnection();
					connection.setConnectTimeout(30000);//max 30 seconds
					connection.setReadTimeout(30000);
					connection.setRequestMethod("POST");             

					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("charset", "utf-8");
					connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
					connection.setRequestProperty("Content-Language", "en-US");

					connection.setUseCaches(false);
					connection.setDoOutput(true);

					//Send request
					DataOutputStream wr = new DataOutputStream (connection.getOutputStream() );
					wr.write( postData );
					wr.close();

					//Get Response
					InputStream is = connection.getInputStream();
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					String line;
					StringBuilder response = new StringBuilder(); 
					// The body is read only if some of it is already buffered after 300 ms;
					// otherwise it is skipped and the post still counts as successful.
					Thread.sleep(300); 
					if(rd.ready()) { 
						while ((line = rd.readLine()) != null) {
							response.append(line); 
							response.append('\r'); 
						}       
						mess=mess+"-";                                  	        	  
						String ans = response.toString();  
					}
					mess=mess+".";
					rd.close();
					connection.disconnect();

					// With the 5 s sleep here, count starts at 5 and the loop adds 5 s per step
					// until it reaches period. E.g. period 60 gives 11 more steps, about 60 s in
					// all, showing 55 down to 5 seconds left. A period of 5 or less gives only
					// this first 5 s wait.
					Thread.sleep(5000);                                                                                 
					count = 5;;                                                                                             
					while (stopFlag == false && count < period){                                                                                                                               
						long t = period-count;                                                                          
						mess = "Successful update of "+url+" at "+timeStamp+", next update "+t+"sec.";   
						Thread.sleep(5000); 
						count += 5;                                                                                     
					}                                                                              

				} catch (MalformedURLException e) {
					// URL and connection errors both pause 60 s and then retry, regardless of
					// period.
					mess = "Error forming URL: "+url+" at "+timeStamp;
					try{	  
						Thread.sleep(60000);                                                                                                                                                
					}catch(Exception ee) { }                   

				} catch (IOException e) {

					mess = "Error opening connection to "+url+" at "+timeStamp;
					try{	  
						Thread.sleep(60000);                                                                                                                                               
					}catch(Exception ee) { }                   


				} catch (InterruptedException e) {
				}
			}
			// ELSE for   if (!url.isEmpty())
			else {
				mess = "Idle no URL for update";  
				try{	  
					Thread.sleep(5000);                                                                                                                                              
				}catch(Exception ee) { }             
			}
		}
		// Set only after the loop sees stopFlag, marking the thread as finished for readers of
		// mess.
		mess = "SERVICE KILLED."; 
	}
}
