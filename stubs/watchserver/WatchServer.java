// Stands in for the watch server: its web service, message upload, voice files and push socket.
// In-process on 127.0.0.1, state in memory from a seed file (seed.json); a seed time "@m" is m minutes from now, "@d HH:mm" a clock time d days from now.
// The web service speaks HTTPS only, with a self-signed test certificate for 127.0.0.1 (CN and IP SAN) in
// watchserver.p12 (PKCS12, password "watchserver", made once with keytool); the tests trust that file.
// The push socket is plain TCP.
package watchserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchServer {

	/** The server's key and certificate, also the trust store of its clients in the tests. */
	public static final String KEYSTORE = "stubs/watchserver/watchserver.p12", KEYSTORE_PASSWORD = "watchserver";

	private JSONObject state, users, watches;
	private final HttpsServer http;
	private final ServerSocket push;
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, List<JSONArray>> queues = new HashMap<String, List<JSONArray>>();
	private final Map<String, Socket> sockets = new HashMap<String, Socket>();
	private final Map<String, byte[]> voices = new HashMap<String, byte[]>();
	private final List<JSONObject> calls = new ArrayList<JSONObject>();

	public static WatchServer start(String seedPath) throws Exception {
		try (InputStream in = new FileInputStream(seedPath)) {
			return start(in);
		}
	}

	public static WatchServer start(InputStream seed) throws Exception {
		return new WatchServer(new JSONObject(new String(seed.readAllBytes(), StandardCharsets.UTF_8)));
	}

	private WatchServer(JSONObject seed) throws Exception {
		load(seed);
		InetAddress lo = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		push = new ServerSocket(0, 50, lo);
		// TLS's small records would otherwise wait on Nagle's algorithm, some 40 ms a request
		System.setProperty("sun.net.httpserver.nodelay", "true");
		http = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keys.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		http.setHttpsConfigurator(new HttpsConfigurator(tls));
		http.createContext("/Server/", this::handle);
		http.start();
		Thread t = new Thread(this::accept, "watchserver-push");
		t.setDaemon(true);
		t.start();
	}

	/** Forgets everything and starts again from the seed (each test's fresh server). */
	public synchronized void reset(InputStream seed) throws Exception {
		for (Socket s : sockets.values()) {
			s.close();
		}
		sessions.clear();
		queues.clear();
		sockets.clear();
		voices.clear();
		calls.clear();
		load(new JSONObject(new String(seed.readAllBytes(), StandardCharsets.UTF_8)));
	}

	private void load(JSONObject seed) throws Exception {
		state = (JSONObject) resolve(seed);
		users = state.getJSONObject("Users");
		watches = state.getJSONObject("Watches");
		Calendar month = day(System.currentTimeMillis());
		month.set(Calendar.DATE, 1);
		for (Iterator<String> i = watches.keys(); i.hasNext();) {
			JSONObject w = watches.getJSONObject(i.next()), loc = w.getJSONObject("Location");
			loc.put("GpsTime", format(ms(loc.getString("GpsTime"))));
			JSONArray cow = w.getJSONArray("Attendance");
			for (int j = 0; j < cow.length(); j++) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(ms(cow.getJSONObject(j).getString("Time")));
				if (c.before(month)) {
					c.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
					cow.getJSONObject(j).put("Time", date(c.getTimeInMillis()));
				}
			}
		}
	}

	/** host:port of the web service, the value for s520watch.domain. */
	public String getAddress() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() throws IOException {
		http.stop(0);
		push.close();
		synchronized (this) {
			for (Socket s : sockets.values()) {
				s.close();
			}
		}
	}

	/** Live state (Users, Watches, as in the seed); synchronize on this server to change it. */
	public JSONObject getState() {
		return state;
	}

	/** Every request received, in order: {"Op": name, "Params": body}. */
	public synchronized List<JSONObject> getCalls() {
		return new ArrayList<JSONObject>(calls);
	}

	/** Queues one MG_UserMsgM row for the user and sends it when the user's push socket is open. */
	public synchronized void push(String user, JSONObject row) throws Exception {
		if (!row.has("_id")) {
			row.put("_id", UUID.randomUUID().toString());
		}
		if (!row.has("To")) {
			row.put("To", user);
		}
		if (!row.has("CreateTime")) {
			row.put("CreateTime", date(System.currentTimeMillis()));
		}
		List<JSONArray> q = queues.get(user);
		if (q == null) {
			queues.put(user, q = new ArrayList<JSONArray>());
		}
		q.add(new JSONArray().put(row));
		flush(user);
	}

	/** Sends the user's open push socket a "Push" packet whose grid is this text as it stands (e.g. malformed). */
	public synchronized void pushRaw(String user, String grid) throws Exception {
		OutputStream o = sockets.get(user).getOutputStream();
		o.write(ascii(new JSONObject().put("CMD", "Push").put("Parameters", new JSONArray().put(grid)).toString() + "\n"));
		o.flush();
	}

	private void handle(HttpExchange x) throws IOException {
		byte[] body = x.getRequestBody().readAllBytes(), out;
		String path = x.getRequestURI().getPath(), type = "application/json; charset=utf-8";
		int code = 200;
		synchronized (this) {
			try {
				String cookie = x.getRequestHeaders().getFirst("Cookie");
				Matcher m = Pattern.compile("SessionId=([\\w-]+)").matcher(cookie == null ? "" : cookie);
				String user = m.find() ? sessions.get(m.group(1)) : null;
				if (path.endsWith("/Voice.ashx")) {
					out = voices.get(URLDecoder.decode(x.getRequestURI().getRawQuery().replaceFirst("^name=", ""), "UTF-8"));
					type = "audio/amr";
					if (out == null) {
						code = 404;
						out = new byte[] { ' ' };
					}
				} else if (path.endsWith("/PushMessage.ashx")) {
					JSONObject p = upload(x.getRequestHeaders().getFirst("Content-Type"), body);
					calls.add(new JSONObject().put("Op", "PushMessage").put("Params", p.put("From", user)));
					code = user == null ? 401 : 200;
					out = ascii(new JSONObject().put("State", user == null ? "Error" : "OK").put("httpCode", "" + code).toString());
				} else {
					String op = path.substring(path.lastIndexOf('/') + 1);
					JSONObject p = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
					calls.add(new JSONObject().put("Op", op).put("Params", p));
					if (user == null && !op.equals("Login") && !op.equals("SaveAndroidExceptionInfo")) {
						code = 401;
						out = ascii("{\"Message\":\"Session expired\"}");
					} else {
						out = ascii(new JSONObject().put("d", op(op, p, user, x)).toString());
					}
				}
			} catch (Exception e) {
				code = 500;
				out = ascii("{\"Message\":" + JSONObject.quote(e.toString()) + "}");
			}
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	/** The answer "d" of one web service operation; null leaves "d" out (no answer). */
	private Object op(String op, JSONObject p, String user, HttpExchange x) throws Exception {
		JSONObject q = p.has("opt") ? p.getJSONObject("opt") : p.has("entity") ? p.getJSONObject("entity") : p;
		JSONObject w = watches.optJSONObject(q.optString("Serialnumber", p.optString("SerialNumber", p.optString("Sreialnumber"))));
		JSONObject loc = w == null ? null : w.getJSONObject("Location"), cfg = w == null ? null : w.getJSONObject("Config");
		// Online state comes only from the seeded DeviceOnLineState (0 means online) and changes
		// only when a test edits the state; no watch is asked.
		boolean on = loc != null && loc.getInt("DeviceOnLineState") == 0;
		String ack = on ? "0" : "1";
		switch (op) {
		case "Login":
			JSONObject u = users.optJSONObject(p.optString("LoginName"));
			boolean ok = u != null && u.getString("PassWord").equals(p.optString("PassWord"));
			if (ok) {
				String sid = UUID.randomUUID().toString();
				sessions.put(sid, p.getString("LoginName"));
				x.getResponseHeaders().add("Set-Cookie", "SessionId=" + sid + "; path=/");
			}
			return ok;
		case "SaveAndroidToken":
			users.getJSONObject(user).put("Token", p.opt("Token"));
			return "True";
		case "SetTimeZone":
			users.getJSONObject(user).put("offsetTime", p.opt("offsetTime"));
			return "0";
		case "SaveAndroidExceptionInfo":
			return "0";
		case "UpdatePassword":
			u = users.getJSONObject(p.getString("LoginName"));
			if (!u.getString("PassWord").equals(p.optString("old_pwd"))) {
				return null;
			}
			u.put("PassWord", p.getString("new_pwd"));
			return "0";
		case "GetTCPPopMsgAddress":
			return "127.0.0.1:" + push.getLocalPort();
		case "GetDeviceList":
			JSONArray all = new JSONArray(), own = users.getJSONObject(user).getJSONArray("Watches");
			for (int i = 0; i < own.length(); i++) {
				all.put(watches.getJSONObject(own.getString(i)).get("Location"));
			}
			return page(all, p.getJSONObject("Opt"));
		case "GetMobileDevicAndLocation":
			return loc;
		case "GetDeviceDetial":
			return new JSONObject(w.getJSONObject("Device").toString()).put("SHX520Device_Config", cfg);
		case "GetSHX520_Config":
			return cfg;
		case "GetDeviceOnlineState":
		case "SHX520FindDevice":
		case "SHX520Factory":
			return ack;
		case "SHX520SigleAddressQuery":
			if (!on) {
				return null;
			}
			// Only the stored location's time is renewed; its coordinates stay as seeded, so a
			// query never moves the watch.
			loc.put("GpsTime", format(System.currentTimeMillis()));
			return ack;
		case "SHX520StartRecord":
			if (on) {
				String name = loc.getString("Serialnumber") + "_" + System.currentTimeMillis();
				byte[] amr = new byte[6 + 50 * 32];
				System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, amr, 0, 6);
				for (int i = 6; i < amr.length; i += 32) {
					amr[i] = 0x3C;
				}
				voices.put(name, amr);
				JSONObject voice = message(loc, 5, "[SHX520_434B_Voice]", name);
				// The watch records for a while: the voice comes after the answer (unless the server was reset).
				new Thread(() -> {
					try {
						Thread.sleep(500);
						synchronized (this) {
							if (voices.containsKey(name)) {
								push(user, voice);
							}
						}
					} catch (Exception e) {
					}
				}).start();
			}
			return ack;
		case "SHX520StartTemperatureTest":
			if (on) {
				// The reading is the seeded Config Temperature in hundredths of a degree, e.g.
				// 3650 gives 36.5 and counts as normal, being inside 3600 to 3730.
				JSONObject t = temperature(cfg);
				cfg.put("IsTemperatureTest", false);
				push(user, message(loc, 2, "[SHX520_0083_Temperature]",
						String.format(Locale.US, "%.1f\u2103 %s", t.getDouble("Value") / 100, t.getString("Desc"))));
			}
			return ack;
		case "SHX520GetTemperature":
			return temperature(cfg);
		case "SHX520BluetoothControl":
			return set(on, cfg, "BluetoothState", "" + p.optBoolean("Flag"));
		case "SHX520FireWallSetting":
			return set(on, cfg, "Fanghuoqiang", "" + p.optBoolean("Flag"));
		case "SHX520RFIDControl":
			return set(on, cfg, "FRIDState", "" + p.optBoolean("Flag"));
		case "SHX520CowNotiControl":
			return set(on, cfg, "CowNoti", p.optString("type"));
		case "SHX520SetListenNo":
		case "SHX520SetManyPhoneConfig":
			for (String k : new String[] { "ButtonNo1", "ButtonNo2", "SOSNo", "ListenNo" }) {
				if (p.has(k)) {
					cfg.put(k, p.get(k));
				}
			}
			return "0";
		case "SHX520UpdateEnterCampusTime":
			cfg.put("EnterCampusTime", date(clock(p.getString("EnterTime"))));
			return "0";
		case "SHX520UpdateLeaveCampusTime":
			cfg.put("LeaveCampusTime", date(clock(p.getString("LeaveTime"))));
			return "0";
		case "UpdateDeviceName":
			loc.put("DeviecName", p.optString("DeviceName"));
			return "0";
		case "SHX520Getalarmclock":
			return new JSONObject().put("_id", loc.get("Serialnumber")).put("SHX520AlarmClockEntity", w.get("Alarms"));
		case "SHX5200SetAlarmclock":
			JSONObject a = p.getJSONObject("SHX520AlarmClock");
			watches.getJSONObject(a.getString("_id")).put("Alarms", a.optJSONArray("SHX520AlarmClockEntity"));
			return "0";
		case "SHX520SearchCOW":
			JSONArray cow = w.getJSONArray("Attendance"), rows = new JSONArray();
			for (int i = 0; i < cow.length(); i++) {
				Calendar c = day(ms(cow.getJSONObject(i).getString("Time")));
				if (c.get(Calendar.MONTH) == q.optInt("Month") && c.get(Calendar.YEAR) - 1900 == q.optInt("DeptId")) {
					rows.put(new JSONObject(cow.getJSONObject(i).toString()).put("Serialnumber", loc.get("Serialnumber")));
				}
			}
			return page(rows, q).get("rows");
		case "SearchDevice_Geography":
			return page(w.getJSONArray("Fences"), q);
		case "SaveOrUpdateGeography":
			JSONArray fences = w.getJSONArray("Fences");
			int i = 0;
			while (i < fences.length() && !fences.getJSONObject(i).getString("_id").equals(q.getString("_id"))) {
				i++;
			}
			fences.put(i, q);
			return "0";
		case "DeleteGeography":
			for (Iterator<String> s = watches.keys(); s.hasNext();) {
				fences = watches.getJSONObject(s.next()).getJSONArray("Fences");
				for (i = 0; i < fences.length(); i++) {
					if (fences.getJSONObject(i).getString("_id").equals(p.optString("Id"))) {
						fences.remove(i);
						return "0";
					}
				}
			}
			return null;
		case "GetDeviceTraceDataStr":
			long from = ms(p.getString("StartTime")), to = ms(p.getString("EndTime"));
			StringBuilder trace = new StringBuilder();
			JSONArray points = w.getJSONArray("Trace");
			for (i = 0; i < points.length(); i++) {
				JSONArray pt = points.getJSONArray(i);
				long t = ms(pt.getString(0));
				if (t >= from && t <= to) {
					trace.append(format(t)).append(",1,").append(pt.get(1)).append(',').append(pt.get(2)).append(';');
				}
			}
			return trace.toString();
		case "GetSHX009PedometerCur":
			return w.getJSONObject("Steps").put("_id", loc.get("Serialnumber")).put("Serialnumber", loc.get("Serialnumber"));
		case "SHX520StartStep":
			return set(on, w.getJSONObject("Steps"), "IsOpen", p.optInt("value") == 1);
		case "SHX009Resetdometer":
			if (on) {
				String now = date(System.currentTimeMillis());
				w.getJSONObject("Steps").put("value", 0).put("K", "0").put("Mi", "0").put("StrLength", "0").put("StartTime", now)
						.put("UDate", now);
			}
			return ack;
		case "GetSHX009PedometerReport":
			return reports(w, q);
		case "SHX520ParentChildInteraction":
			if (on) {
				cfg.put("IsPerdometerRunning", true).put("TargetStepCount", p.optInt("Value")).put("FinishStepCount", 0)
						.put("Reward", p.optString("reward"));
			}
			return ack;
		case "SHX520CancelParentChildInteraction":
			if (on) {
				cfg.put("IsPerdometerRunning", false).put("TargetStepCount", 0).put("FinishStepCount", 0).put("Reward", "");
			}
			return ack;
		default:
			throw new IllegalArgumentException("Unknown operation " + op);
		}
	}

	/** A switch on the watch: stored and acknowledged when it is online, "1" when not. */
	private static String set(boolean on, JSONObject o, String key, Object value) throws Exception {
		if (on) {
			o.put(key, value);
		}
		return on ? "0" : "1";
	}

	private static JSONObject temperature(JSONObject cfg) throws Exception {
		double v = cfg.optDouble("Temperature", 0);
		boolean ok = v >= 3600 && v <= 3730;
		return new JSONObject().put("Value", v).put("Desc", ok ? "\u6b63\u5e38" : "\u5f02\u5e38").put("IsNormal", ok);
	}

	private static JSONObject message(JSONObject loc, int type, String desc, String text) throws Exception {
		return new JSONObject().put("From", loc.get("Serialnumber")).put("Title", loc.optString("DeviecName")).put("MsgType", type)
				.put("Desc", desc).put("Context", text).put("IsRead", 0).put("SendState", 3);
	}

	/** Step reports of HourCount/24 days each, newest first, from the day of StartTime back to the oldest stored day. */
	private static JSONArray reports(JSONObject w, JSONObject e) throws Exception {
		JSONArray days = w.getJSONArray("Reports"), out = new JSONArray();
		int n = Math.max(1, e.optInt("HourCount", 24) / 24);
		long oldest = Long.MAX_VALUE;
		for (int i = 0; i < days.length(); i++) {
			oldest = Math.min(oldest, ms(days.getJSONArray(i).getString(0)));
		}
		Calendar c = day(e.has("StartTime") ? ms(e.getString("StartTime")) : System.currentTimeMillis());
		c.add(Calendar.DATE, 1);
		while (c.getTimeInMillis() > oldest) {
			long end = c.getTimeInMillis();
			c.add(Calendar.DATE, -n);
			double[] sum = new double[4];
			for (int i = 0; i < days.length(); i++) {
				JSONArray d = days.getJSONArray(i);
				long t = ms(d.getString(0));
				for (int k = 0; k < 4 && t >= c.getTimeInMillis() && t < end; k++) {
					sum[k] += d.getDouble(k + 1);
				}
			}
			out.put(new JSONObject().put("Dt", date(c.getTimeInMillis())).put("value", (int) sum[0]).put("Count", (int) sum[0])
					.put("K", num(sum[1])).put("Mi", num(sum[2])).put("StrLength", num(sum[3])));
		}
		return out;
	}

	private static JSONObject page(JSONArray all, JSONObject opt) throws Exception {
		int size = opt.optInt("PageSize", 10), from = (Math.max(1, opt.optInt("PageIndex", 1)) - 1) * size;
		JSONArray rows = new JSONArray();
		for (int i = from; i < all.length() && i < from + size; i++) {
			rows.put(all.get(i));
		}
		return new JSONObject().put("total", all.length()).put("rows", rows);
	}

	/** Multipart form of PushMessage.ashx: text fields by name, a file part kept as a voice file. */
	private JSONObject upload(String contentType, byte[] body) throws Exception {
		String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]+).*", "$1");
		JSONObject m = new JSONObject();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(part), file = Pattern.compile(" filename=\"([^\"]*)\"").matcher(part);
			if (h < 0 || !name.find()) {
				continue;
			}
			byte[] v = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (file.find() && file.start() < h) {
				voices.put(file.group(1), v);
				m.put(name.group(1), file.group(1));
			} else {
				m.put(name.group(1), new String(v, StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private void accept() {
		while (!push.isClosed()) {
			try {
				final Socket s = push.accept();
				Thread t = new Thread(() -> read(s), "watchserver-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Reads the client's lines; {"CMD":"Login","Parameters":[name]} binds the socket to that user. */
	private void read(Socket s) {
		String user = null;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			for (String l = r.readLine(); l != null; l = r.readLine()) {
				JSONObject p = new JSONObject(l);
				if ("Login".equals(p.optString("CMD"))) {
					user = p.getJSONArray("Parameters").getString(0);
					synchronized (this) {
						calls.add(new JSONObject().put("Op", "PushLogin").put("Params", p));
						sockets.put(user, s);
						flush(user);
					}
				}
			}
		} catch (Exception e) {
		}
		synchronized (this) {
			if (user != null && sockets.get(user) == s) {
				sockets.remove(user);
			}
		}
	}

	private synchronized void flush(String user) throws Exception {
		Socket s = sockets.get(user);
		List<JSONArray> q = queues.get(user);
		while (s != null && q != null && !q.isEmpty()) {
			String grid = new JSONObject().put("total", q.get(0).length()).put("rows", q.get(0)).toString();
			try {
				OutputStream o = s.getOutputStream();
				o.write(ascii(new JSONObject().put("CMD", "Push").put("Parameters", new JSONArray().put(grid)).toString() + "\n"));
				o.flush();
				q.remove(0);
			} catch (IOException e) {
				sockets.remove(user);
				return;
			}
		}
	}

	/** JSON text with every non-ASCII character escaped, so any reader charset gets it right. */
	private static byte[] ascii(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return b.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** Seed values "@..." become "/Date(ms)/". */
	private static Object resolve(Object v) throws Exception {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			for (Iterator<String> i = o.keys(); i.hasNext();) {
				String k = i.next();
				o.put(k, resolve(o.get(k)));
			}
		} else if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++) {
				a.put(i, resolve(a.get(i)));
			}
		} else if (v instanceof String && ((String) v).startsWith("@")) {
			String[] s = ((String) v).substring(1).split(" ");
			Calendar c = Calendar.getInstance();
			if (s.length == 1) {
				c.add(Calendar.MINUTE, Integer.parseInt(s[0]));
				c.set(Calendar.MILLISECOND, 0);
			} else {
				c.setTimeInMillis(clock(s[1]));
				c.add(Calendar.DATE, Integer.parseInt(s[0]));
			}
			return date(c.getTimeInMillis());
		}
		return v;
	}

	private static String date(long ms) {
		return "/Date(" + ms + ")/";
	}

	private static String format(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(ms);
	}

	private static String num(double d) {
		return new BigDecimal(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/** "/Date(ms)/", or a local time "y-M-d H:m[:s]" as the time pickers write it. */
	private static long ms(String s) {
		Matcher m = Pattern.compile(s.contains("Date(") ? "-?\\d+" : "\\d+").matcher(s);
		if (s.contains("Date(") && m.find()) {
			return Long.parseLong(m.group());
		}
		int[] f = new int[6];
		for (int i = 0; i < 6 && m.find(); i++) {
			f[i] = Integer.parseInt(m.group());
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
		return c.getTimeInMillis();
	}

	/** Today at "HH:mm". */
	private static long clock(String hm) {
		String[] s = hm.split(":");
		Calendar c = day(System.currentTimeMillis());
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s[0].trim()));
		c.set(Calendar.MINUTE, Integer.parseInt(s[1].trim()));
		return c.getTimeInMillis();
	}

	private static Calendar day(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
