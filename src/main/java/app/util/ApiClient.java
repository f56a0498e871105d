/*
 * Talks to the app's HTTP API: logLaunch posts a launch report on a background thread and applies
 * the JSON config it returns, downloadFile saves a URL's body to a file, and openPostConnection
 * plus postAndRead form the POST helper pair that other classes reuse. openPostConnection only
 * configures the connection; postAndRead then writes the form body, connects and reads the reply,
 * so the two are called in that order, once per connection. Server addresses and the app name are
 * static fields read each time a URL is built.
 */
package app.util;

import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class ApiClient
{
	/**
	 * Sent as the app parameter in every API URL built here and in NewsManager, so set it before
	 * the first request.
	 */
	public static String appName = "noname";
	/** Server hosts; the system properties bestiecam.api_host and bestiecam.app_server override them. */
	public static String apiHost = System.getProperty("bestiecam.api_host", "https://www.api-host.example");
	public static String appServer = System.getProperty("bestiecam.app_server", "https://www.appserver.example");

	public static void logLaunch(final int offCount, final boolean sendDevice)
	{
		// The command goes in the URL query, while the report fields go in the POST body built
		// below.
		String url = String.format("%s/%s?cmd=launch&type=tracking&app=%s", apiHost, "api/appcli.php", appName);
		// Runs on its own thread so network I/O does not block the caller; the method returns as
		// soon as the thread starts.
		Thread th = new Thread()
		{
			public void run()
			{
				try {
					Uri.Builder postParams = new Uri.Builder();
					postParams.appendQueryParameter("lauch_time", String.valueOf(AppUtils.getTimestamp()));
					postParams.appendQueryParameter("off_count", String.valueOf(offCount));
					// Three share counters joined by dashes, e.g. counts 3, 0 and 1 give "3-0-1".
					postParams.appendQueryParameter("share_info", String
							.format("%d-%d-%d", ShareConfig.getShareCount(ShareConfig.shareIndex), ShareConfig.getShareCount(1), ShareConfig.getShareCount(2)));
					postParams.appendQueryParameter("dev_uid", AppUtils.getOrCreateInstallId());
					postParams.appendQueryParameter("dev_lang", AppUtils.getLocaleTag());
					postParams.appendQueryParameter("ver_code", String.valueOf(AppUtils.versionCode));
					postParams.appendQueryParameter("ver_name", String.valueOf(AppUtils.versionName));
					
					// Device model, OS release and locale country are added only when the caller
					// asks for them.
					if (sendDevice) {
						String devName = Build.MANUFACTURER + "_" + Build.MODEL;
						String devFw = Build.VERSION.RELEASE;
						String localeCountry = Locale.getDefault().getCountry();
						postParams.appendQueryParameter("dev_name", devName);
						postParams.appendQueryParameter("dev_fw", devFw);
						postParams.appendQueryParameter("country", localeCountry);
					}
					
					String query = postParams.build().getEncodedQuery();
					HttpURLConnection conn = openPostConnection(url, null);
					String jsonStr = postAndRead(conn, query);
					// An empty reply, from a non-200 status or a failed request, leaves the stored
					// configs untouched.
					if (!jsonStr.equals("")) {
						JSONObject jo = new JSONObject(jsonStr);
						// getString throws if a key is missing, which lands in the catch below;
						// configs saved before the missing key keep their new values.
						AdsConfig.saveAdsConfig(jo.getString("AdsCfg"));
						ShareConfig.setShareConfig(jo.getString("ShareCfg"));
						AppUtils.setAppConfig(jo.getString("AppCfg"), true);
					}
				} catch (Exception e) {
					// Any failure, including a missing JSON key, turns AppUtils.enabled off.
					AppUtils.enabled = false;
					e.printStackTrace();
				}
			}
		};
		th.start();
	}
	
	/**
	 * Streams the body of a GET to save_file_path and returns true only for HTTP 200; another
	 * status creates no file, and any exception returns false.
	 */
	public static boolean downloadFile(String download_file_path, String save_file_path)
	{
		try {
			int BUFFER_SIZE = 4096;
			URL url = new URL(download_file_path);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			int responseCode = httpConn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String fileName = "";
				String disposition = httpConn.getHeaderField("Content-Disposition");
				String contentType = httpConn.getContentType();
				int contentLength = httpConn.getContentLength();
				if (disposition != null) {
					// extracts file name from header field
					int index = disposition.indexOf("filename=");
					if (index > 0) {
						fileName = disposition.substring(index + 10, disposition.length() - 1);
					}
				} else {
					// extracts file name from URL
					fileName = download_file_path.substring(download_file_path.lastIndexOf("/") + 1, download_file_path.length());
				}
				InputStream inputStream = httpConn.getInputStream();
				FileOutputStream outputStream = new FileOutputStream(save_file_path);
				int bytesRead = -1;
				byte[] buffer = new byte[BUFFER_SIZE];
				// Copies in 4096-byte chunks until read reports end of stream.
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.close();
				inputStream.close();
			}
			httpConn.disconnect();
			return responseCode == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Builds a POST connection with a 10 s read and 15 s connect timeout and a form or multipart
	 * content type, without connecting. If the URL cannot be parsed, conn stays null and null is
	 * returned.
	 */
	public static HttpURLConnection openPostConnection(String url_str, String boundary)
	{
		HttpURLConnection conn = null;
		try {
			URL url = new URL(url_str);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setRequestProperty("User-Agent", "Apache-HttpClient");
			conn.setRequestProperty("Authorization", "basic " + Base64Util.encode(String.format("%s:%s", "API_USER", "API_PASSWORD").getBytes()));
			conn.setRequestProperty("HTTP_EXPEC", "100-Continue");
			// A non-null boundary selects multipart/form-data with that boundary; null selects
			// URL-encoded form text, which is what logLaunch and NewsManager pass.
			if (boundary != null) {
				// multipart file form data
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			} else {
				//text
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
		}
		return conn;
	}
	
	/**
	 * Writes query as the UTF-8 body, then reads the reply line by line and joins the lines
	 * without newlines. Returns an empty string for any status other than 200 or on any exception,
	 * including a null conn, so callers test for "".
	 */
	public static String postAndRead(HttpURLConnection conn, String query)
	{
		String result = "";
		try {
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();
			
			// Output has already been sent, which opens the connection, so connect has nothing
			// left to do; getResponseCode waits for the server's reply.
			conn.connect();
			int retCode = conn.getResponseCode();
			if (retCode == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while (true) {
					String response = in.readLine();
					if (response == null)
						break;
					result += response;
				}
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
