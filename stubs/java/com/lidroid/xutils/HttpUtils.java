// Stand-in for xUtils' HttpUtils: requests through one httpclient (with a cookie store), callbacks on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * DefaultHttpClient is used rather than HttpClientBuilder: the latter's SSL setup clashes with the
 * older org.apache.http.conn.ssl classes inside android-all (NoSuchFieldError INSTANCE).
 */
@SuppressWarnings("deprecation")
public class HttpUtils {
	/**
	 * Threads here are unbounded, so every request starts at once. xUtils instead queues requests
	 * on a small fixed pool.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	private final DefaultHttpClient client;

	public HttpUtils() {
		PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
		cm.setDefaultMaxPerRoute(10);
		client = new DefaultHttpClient(cm);
		client.getParams().setIntParameter("http.connection.timeout", 15000);
		client.getParams().setIntParameter("http.socket.timeout", 30000);
	}

	/** The shared client; its cookie store keeps the server session. */
	public HttpClient getHttpClient() {
		return client;
	}

	/** Runs the request on a background thread; the reply text arrives in callBack on the main thread. */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Every call reaches the network and no reply text is cached. xUtils, by
					// default, keeps GET replies in a short-lived cache.
					HttpResponse response = execute(method, url, params);
					String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
					success(callBack, text);
				} catch (HttpException e) {
					failure(callBack, e);
				} catch (IOException e) {
					failure(callBack, new HttpException(e));
				}
			}
		});
	}

	public ResponseStream sendSync(HttpRequest.HttpMethod method, String url, RequestParams params) throws HttpException {
		return new ResponseStream(execute(method, url, params));
	}

	/** GETs url into the file target (parent folders made); the file arrives in callBack on the main thread. */
	public void download(final String url, final String target, final RequestCallBack<File> callBack) {
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				File file = new File(target);
				try {
					HttpResponse response = execute(HttpRequest.HttpMethod.GET, url, null);
					File dir = file.getParentFile();
					if (dir != null) {
						dir.mkdirs();
					}
					InputStream in = response.getEntity().getContent();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) != -1;) {
							out.write(buf, 0, n);
						}
					} finally {
						out.close();
						in.close();
					}
					success(callBack, file);
				} catch (HttpException e) {
					failure(callBack, e);
				} catch (IOException e) {
					file.delete();
					failure(callBack, new HttpException(e));
				}
			}
		});
	}

	/** Executes the request; a failure or a status of 300 or more throws. */
	private HttpResponse execute(HttpRequest.HttpMethod method, String url, RequestParams params) throws HttpException {
		if (params != null && !params.getQueryStringParams().isEmpty()) {
			url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params.getQueryStringParams(), "UTF-8");
		}
		try {
			HttpUriRequest request = method == HttpRequest.HttpMethod.POST ? new HttpPost(url) : new HttpGet(url);
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status >= 300) {
				EntityUtils.consumeQuietly(response.getEntity());
				// The status code and reason phrase share the message text, since this
				// HttpException has no code field. xUtils keeps the code apart, readable through
				// getExceptionCode.
				throw new HttpException(status + " " + response.getStatusLine().getReasonPhrase());
			}
			return response;
		} catch (IOException e) {
			throw new HttpException(e);
		} catch (RuntimeException e) {
			throw new HttpException(e);
		}
	}

	private static <T> void success(final RequestCallBack<T> callBack, final T result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(new ResponseInfo<T>(result));
			}
		});
	}

	private static void failure(final RequestCallBack<?> callBack, final HttpException e) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(e, e.getMessage());
			}
		});
	}
}
