/*
 * Stand-in for the app's server: api/appcli.php on the hosts ApiClient.apiHost and
 * ApiClient.appServer, answering cmd=launch, cmd=getlist and cmd=checkver from what it is sent and
 * what it holds, and serving the promo icons it holds at /icons/<name>. Runs on this machine
 * (com.sun.net.httpserver, a free port each start).
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppServer
{
	/** The configs handed out on cmd=launch, dash-separated as the app parses them. */
	public volatile String adsCfg, shareCfg, appCfg;
	/** The newest version: its code, and the notes, link and force flag ("0"/"1") answered for it. */
	public volatile int newestCode;
	public volatile String notes, link, force = "0";
	/** Each launch it was sent: the decoded form fields. */
	public final List<Map<String, String>> launches = new CopyOnWriteArrayList<Map<String, String>>();
	/** The NEWS, FEED and POPUP entries it holds (see addEntry). */
	public final List<Map<String, Object>> entries = new CopyOnWriteArrayList<Map<String, Object>>();

	private final Map<String, byte[]> icons = new HashMap<String, byte[]>();
	private HttpServer http;
	private String base;

	/** Starts on a free port of this machine and returns its base URL, http://localhost:port. */
	public String start() throws IOException
	{
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://localhost:" + http.getAddress().getPort();
		http.createContext("/api/appcli.php", new com.sun.net.httpserver.HttpHandler() {
			public void handle(HttpExchange ex) throws IOException { api(ex); }
		});
		http.createContext("/icons/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] icon;
				synchronized (icons) { icon = icons.get(ex.getRequestURI().getPath().substring(7)); }
				reply(ex, icon == null ? 404 : 200, icon == null ? new byte[0] : icon);
			}
		});
		http.start();
		return base;
	}

	public void stop()
	{
		http.stop(0);
	}

	/**
	 * Holds a NEWS, FEED or POPUP entry whose icon it serves from the given bytes. The returned map
	 * holds the entry's fields by the names the app reads (AppDesc, Version, Package, ShowType and
	 * ShowRate too); the caller may change them.
	 */
	public Map<String, Object> addEntry(String type, String name, String appUrl, String iconName, byte[] icon)
	{
		synchronized (icons) { icons.put(iconName, icon); }
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("AppName", name);
		e.put("AppType", type);
		e.put("AppDesc", "");
		e.put("Version", "");
		e.put("Package", "");
		e.put("ShowType", "");
		e.put("ShowRate", 100);
		e.put("IconUrl", iconName);
		e.put("AppUrl", appUrl);
		entries.add(e);
		return e;
	}

	private void api(HttpExchange ex) throws IOException
	{
		Map<String, String> query = decode(ex.getRequestURI().getRawQuery());
		Map<String, String> form = decode(new String(readAll(ex.getRequestBody()), "UTF-8"));
		String cmd = String.valueOf(query.get("cmd"));
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				reply(ex, 405, new byte[0]);
			} else if (cmd.equals("launch")) {
				launches.add(form);
				JSONObject jo = new JSONObject();
				jo.put("AdsCfg", adsCfg);
				jo.put("ShareCfg", shareCfg);
				jo.put("AppCfg", appCfg);
				reply(ex, 200, jo.toString().getBytes("UTF-8"));
			} else if (cmd.equals("getlist")) {
				JSONArray ja = new JSONArray();
				for (Map<String, Object> e : entries) {
					JSONObject jo = new JSONObject(e);
					jo.put("IconUrl", base + "/icons/" + e.get("IconUrl"));
					ja.put(jo);
				}
				reply(ex, 200, ja.toString().getBytes("UTF-8"));
			} else if (cmd.equals("checkver")) {
				int sent;
				try {
					sent = Integer.parseInt(form.get("ver_code"));
				} catch (NumberFormatException e) {
					reply(ex, 400, new byte[0]);
					return;
				}
				// Nothing newer: an empty answer, on which the app shows nothing.
				String body = "";
				if (sent < newestCode)
					body = new JSONObject().put("Notes", notes).put("Link", link).put("Force", force).toString();
				reply(ex, 200, body.getBytes("UTF-8"));
			} else {
				reply(ex, 404, new byte[0]);
			}
		} catch (org.json.JSONException e) {
			reply(ex, 500, new byte[0]);
		}
	}

	private static Map<String, String> decode(String s) throws IOException
	{
		Map<String, String> out = new LinkedHashMap<String, String>();
		if (s == null || s.isEmpty())
			return out;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			out.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return out;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException
	{
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
