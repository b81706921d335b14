// Stand-in backend for the app (stubs/server): a replacement written from what the app sends and reads.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoWSD;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in backend for the app, written from what the app sends and reads: POST /mumbaby/<action>
 * with content = Base64(AES(JSON)) (see Wire), the replies {returnCode, returnMsg, body} sealed with
 * the same key; the websockets general.ws and echo.ws (Hub); uploaded files under /files/; and
 * /app/service_agreement.html. Data lives in memory while it runs.
 */
public class StubServer {
	/** One action: reads the call's params and returns the reply body. */
	interface Action {
		JsonElement run(Call c) throws Wire.Fail;
	}

	/** One request: its params, its caller (null before login) and its uploaded parts. */
	final class Call {
		final JsonObject p;
		final String key, base;
		private final Store.Person caller;
		private final Map<String, String> files, parms;

		Call(JsonObject p, String key, String base, Map<String, String> files, Map<String, String> parms) {
			this.p = p;
			this.key = key;
			this.base = base;
			this.files = files;
			this.parms = parms;
			String id = store.sessions.get(key);
			this.caller = id == null ? null : store.users.get(id);
		}

		/** The logged-in caller, known by the session key that opened the request. */
		Store.Person me() throws Wire.Fail {
			if (caller == null) {
				throw new Wire.Fail("请先登录");
			}
			return caller;
		}

		/** Stores the uploaded part and answers its absolute URL, or null when there is none. */
		String upload(String part) throws Wire.Fail {
			String tmp = files.get(part);
			if (tmp == null) {
				return null;
			}
			String original = String.valueOf(parms.get(part));
			int dot = original.lastIndexOf('.');
			String ext = dot < 0 ? "" : original.substring(dot).toLowerCase(Locale.ROOT);
			String name = Wire.random(16);
			try {
				File saved = new File(uploadDir, name + ext);
				Files.copy(new File(tmp).toPath(), saved.toPath());
				if (ext.matches("\\.(jpg|jpeg|png)")) {
					thumbnail(saved, new File(uploadDir, name + "_mini" + ext), ext.equals(".png") ? "png" : "jpg");
				}
			} catch (IOException e) {
				throw new Wire.Fail("文件保存失败");
			}
			return base + "/files/" + name + ext;
		}
	}

	final Store store = new Store();
	final Hub hub = new Hub(store);
	final Map<String, Action> actions = new HashMap<String, Action>();
	private final File uploadDir;
	private Http http;
	private volatile int updateVersion = Integer.getInteger("stubserver.update.version", 0);
	private volatile String updateDescription = System.getProperty("stubserver.update.description", "新版本");
	private volatile boolean updateForced = Boolean.getBoolean("stubserver.update.forced");
	private volatile String updateUrl = System.getProperty("stubserver.update.url");

	public StubServer() throws IOException {
		uploadDir = Files.createTempDirectory("stubserver").toFile();
		AccountActions.register(this);
		FriendActions.register(this);
		ChatActions.register(this);
		RecordActions.register(this);
	}

	/** Serves on 127.0.0.1:port (0 picks a free port, see port()). */
	public StubServer start(int port) throws IOException {
		http = new Http(port);
		http.start(0, true);
		return this;
	}

	public void stop() {
		if (http != null) {
			http.stop();
		}
	}

	public int port() {
		return http.getListeningPort();
	}

	/** The last verification code sent to mobile (the SMS gateway prints it instead). */
	public String lastCode(String mobile) {
		synchronized (store) {
			return store.codes.get(mobile);
		}
	}

	/** Names a newer app version for getAppVersion; versionCode 0 means none. url may be null. */
	public void setUpdate(int versionCode, String description, boolean forced, String url) {
		updateVersion = versionCode;
		updateDescription = description;
		updateForced = forced;
		updateUrl = url;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("stubserver.port", 8080);
		new StubServer().start(port);
		System.out.println("stub server on http://127.0.0.1:" + port + "/mumbaby/");
		Thread.currentThread().join();
	}

	private final class Http extends NanoWSD {
		Http(int port) {
			super("127.0.0.1", port);
		}

		@Override
		protected WebSocket openWebSocket(IHTTPSession s) {
			return hub.new Sock(s);
		}

		@Override
		protected boolean useGzipWhenAccepted(Response r) {
			return false;
		}

		@Override
		protected Response serveHttp(IHTTPSession s) {
			Map<String, String> files = new HashMap<String, String>();
			try {
				if (s.getMethod() == Method.POST) {
					s.parseBody(files);
				}
			} catch (Exception e) {
				return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "bad request");
			}
			String uri = s.getUri();
			String host = s.getHeaders().get("host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + getListeningPort());
			if (uri.equals("/app/service_agreement.html")) {
				return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", AGREEMENT);
			}
			if (uri.startsWith("/files/") && !uri.contains("..")) {
				return file(new File(uploadDir, uri.substring(7)));
			}
			if (!uri.startsWith("/mumbaby/")) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
			}
			String name = uri.substring(9).replaceFirst("\\.action$", "");
			if (name.equals("getAppVersion")) {
				return text(appVersion(s.getParms(), base));
			}
			Map<String, String> parms = s.getParms();
			if (parms.get("content") == null && files.containsKey("content")) {
				// NanoHTTPD keeps a multipart part that has a Content-Type as a file
				try {
					parms.put("content", new String(Files.readAllBytes(new File(files.get("content")).toPath()), "UTF-8"));
				} catch (IOException e) {
					return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "bad request");
				}
			}
			return text(call(name, parms, files, base));
		}

		private Response text(String body) {
			return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", body);
		}

		private Response file(File f) {
			if (!f.isFile()) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
			}
			try {
				String mime = f.getName().endsWith(".aac") ? "audio/aac" : getMimeTypeForFile(f.getName());
				return newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(f), f.length());
			} catch (IOException e) {
				return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "error");
			}
		}
	}

	/** Opens the request with the first key that works and answers sealed with that key. */
	private String call(String name, Map<String, String> parms, Map<String, String> files, String base) {
		String content = parms.get("content");
		synchronized (store) {
			String key = null;
			JsonObject p = null;
			for (String k : content == null ? java.util.Collections.<String>emptyList() : store.keys()) {
				if ((p = Wire.open(content, k)) != null) {
					key = k;
					break;
				}
			}
			if (p == null) {
				return envelope(Wire.PRE_LOGIN_KEYS.get(0), "9999", "无法解析请求", null);
			}
			Action action = actions.get(name);
			if (action == null) {
				return envelope(key, "9999", "未知请求：" + name, null);
			}
			try {
				return envelope(key, "0000", "成功", action.run(new Call(p, key, base, files, parms)));
			} catch (Wire.Fail f) {
				return envelope(key, "9999", f.getMessage(), null);
			} catch (RuntimeException e) {
				e.printStackTrace();
				return envelope(key, "9999", "服务器异常", null);
			}
		}
	}

	private static String envelope(String key, String code, String msg, JsonElement body) {
		JsonObject o = Wire.of("returnCode", code, "returnMsg", msg);
		if (body != null) {
			o.add("body", body);
		}
		return Wire.encrypt(o.toString(), key);
	}

	/** Plain text: "" when there is no newer version, else {updateDescription, forcedUpdate, remark}. */
	private String appVersion(Map<String, String> parms, String base) {
		int version;
		try {
			version = Integer.parseInt(String.valueOf(parms.get("version")).trim());
		} catch (NumberFormatException e) {
			version = 0;
		}
		if (updateVersion <= version) {
			return "";
		}
		String url = updateUrl != null ? updateUrl : base + "/app/update.apk";
		return Wire.of("updateDescription", updateDescription, "forcedUpdate", updateForced ? "1" : "0", "remark", url)
				.toString();
	}

	/** A smaller copy of a picture (the app shows <name>_mini before the full one); a plain copy if it cannot be read. */
	private static void thumbnail(File from, File to, String format) throws IOException {
		BufferedImage img = ImageIO.read(from);
		if (img == null) {
			Files.copy(from.toPath(), to.toPath());
			return;
		}
		double scale = Math.min(1.0, 200.0 / Math.max(img.getWidth(), img.getHeight()));
		int w = Math.max(1, (int) (img.getWidth() * scale)), h = Math.max(1, (int) (img.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, format.equals("png") ? BufferedImage.TYPE_INT_ARGB
				: BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		ImageIO.write(small, format, to);
	}

	private static final String AGREEMENT = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
			+ "<meta name=\"viewport\" content=\"width=device-width\"><title>服务协议</title></head><body>"
			+ "<h3>服务协议</h3><p>欢迎使用本应用。注册即表示您同意：如实填写个人信息；妥善保管帐号和密码；"
			+ "仅将本应用用于与医生、患者和好友之间的健康交流；您的健康档案只向您授权的医生开放。</p>"
			+ "<p>本应用提供的信息不能代替医生的当面诊断。</p></body></html>";
}
