package apps.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Plain HTTP requests to the app's server. The status is returned; the body of the last answer
 * is left in httpResponseResult.
 */
public class HttpUtil {
	private static final String TAG = "HttpUtil";
	private static final int TIMEOUT = 15000;

	private Context context;
	/** The body of the last answer, "" when there was none. */
	public String httpResponseResult = "";

	public HttpUtil() {
	}

	public HttpUtil(Context context) {
		this.context = context;
	}

	/**
	 * Sends params (a=b&c=d) as a form body for "post", in any case, or as the query for "get".
	 * Returns the HTTP status, -2 for a bad URL or protocol, -4 for any other I/O failure.
	 */
	public int httpReq(String method, String url, String params) {
		httpResponseResult = "";
		boolean post = "post".equalsIgnoreCase(method);
		HttpURLConnection conn = null;
		try {
			String target = url;
			if (!post && params != null && params.length() > 0) {
				target = url + (url.contains("?") ? "&" : "?") + params;
			}
			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				byte[] body = (params == null ? "" : params).getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			httpResponseResult = read(in);
			return status;
		} catch (MalformedURLException | ProtocolException | IllegalArgumentException e) {
			Log.e(TAG, "bad url or protocol: " + url + " " + e);
			return -2;
		} catch (IOException e) {
			Log.e(TAG, "io error: " + e);
			return -4;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public int httpGetReq(String url) {
		return httpReq("get", url, null);
	}

	/** Whether the device has a connected network. */
	public boolean isNetworkConnected() {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buf.write(chunk, 0, n);
		}
		in.close();
		return buf.toString("UTF-8");
	}
}
