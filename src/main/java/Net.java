/*
 * Performs an HTTP GET on a URL taken from Preference on its own thread and keeps the response
 * lines in result, joined with ", ". The URL is the protocol plus address, passed through a shell
 * echo so environment variables are expanded. result is null until run starts, "MalformedURL" when
 * the URL cannot be parsed, and holds whatever was read when an IOException stops the read.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Net extends Thread {

	private Preference preference;
	private String result;

	public Net(Preference pref) {
		preference = pref;
	}

	public String getURL() {
		String protocol = preference.noticeNetProtocol();
		String address = preference.noticeNetAddr();
		return extractEnv(protocol + address);
	}

	public String getURL(String addr) {
		String protocol = preference.noticeNetProtocol();
		return extractEnv(protocol + addr);
	}

	/**
	 * シェルのechoで環境変数を展開する
	 */
	public String extractEnv(String st) {
		Runtime r = Runtime.getRuntime();
		try {
			Process p;

			// Unix uses sh -c with the text in double quotes; otherwise cmd /c echo is run as one
			// command string, with cmd's special characters escaped by ^ so that a URL's & stays in it.
			if (preference.isUnix())
				p = r.exec(new String[]{ "sh","-c", "echo \"" + st + "\"" });
			else
				p = r.exec("cmd /c echo " + st.replaceAll("[&|<>^]", "^$0"));

			InputStream in = p.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			// Only the first output line is used; if the command prints nothing, the unexpanded
			// text is returned.
			String ret = br.readLine();
			br.close();
			if (ret != null)
				st = ret;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return st;
	}

	public String getResult() {
		return result;
	}

	@Override
	public void run() {
	    URL url;
		try {
			url = new URL(getURL());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			result = "MalformedURL";
			return;
		}

		result = "";
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		    connection.setRequestMethod("GET");

		    connection.setInstanceFollowRedirects(false);
		    connection.setDoOutput(false);
		    connection.connect();

		    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
	        String line;
	        while ((line = reader.readLine()) != null) {
	        	if (0 < result.length())
	        		result += ", ";
	        	result += line;
	        	System.err.println(line);
	        }
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
