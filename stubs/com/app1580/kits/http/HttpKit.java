/*
 * Stand-in for the com.app1580 kit's HttpKit (the kit is the maker's own and is not served): sends
 * one API request on a background thread and answers on the main thread. A relative path is
 * resolved against Apps.apiUrl(); an absolute URL is used as it is. An answer whose "status" is
 * 200 goes to success, any other answer or a failed connection to fail. A POST whose params hold
 * an HttpFile is sent as multipart/form-data, any other as a form.
 */
package com.app1580.kits.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.app1580.kits.Apps;
import com.app1580.util.PathMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpKit {
	public enum PLATFORM {
		OTHER
	}

	private static final String BOUNDARY = "----etravel-part";
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public static HttpKit create(PLATFORM platform) {
		return new HttpKit();
	}

	public void get(Context context, String path, PathMap params, HttpPathMapResp resp) {
		get(path, params, resp);
	}

	public void get(String path, PathMap params, HttpPathMapResp resp) {
		String query = form(params);
		String url = url(path);
		send(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, null, resp);
	}

	public void post(Context context, String path, PathMap params, HttpPathMapResp resp) {
		post(path, params, resp);
	}

	public void post(String path, PathMap params, HttpPathMapResp resp) {
		send(url(path), params == null ? new PathMap() : params, resp);
	}

	private static String url(String path) {
		return path.startsWith("http://") || path.startsWith("https://") ? path : Apps.apiUrl() + path;
	}

	private static String form(PathMap params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(encode(e.getKey())).append('=').append(encode(String.valueOf(e.getValue())));
			}
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void send(final String url, final PathMap post, final HttpPathMapResp resp) {
		new Thread() {
			public void run() {
				String text = null;
				String error = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					if (post != null) {
						conn.setDoOutput(true);
						byte[] body = body(post, conn);
						OutputStream out = conn.getOutputStream();
						out.write(body);
						out.close();
					}
					InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
					text = in == null ? "" : read(in);
				} catch (Exception e) {
					error = "网络连接失败";
				}
				final String answer = text;
				final String failure = error;
				MAIN.post(new Runnable() {
					public void run() {
						deliver(answer, failure, resp);
					}
				});
			}
		}.start();
	}

	private static void deliver(String answer, String failure, HttpPathMapResp resp) {
		if (failure != null) {
			resp.fail(new HttpError(failure, "0", "{}"));
			return;
		}
		PathMap result;
		try {
			result = new PathMap(answer);
		} catch (RuntimeException e) {
			resp.fail(new HttpError("数据解析失败", "0", "{}"));
			return;
		}
		if (result.getInt("status") == 200)
			resp.success(result);
		else
			resp.fail(new HttpError(result.getString("message"), result.getString("status"), answer));
	}

	private static byte[] body(PathMap params, HttpURLConnection conn) throws Exception {
		boolean multipart = false;
		for (Object v : params.values())
			multipart |= v instanceof HttpFile;
		if (!multipart) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			return form(params).getBytes("UTF-8");
		}
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"").getBytes("UTF-8"));
			if (e.getValue() instanceof HttpFile) {
				HttpFile file = (HttpFile) e.getValue();
				out.write(("; filename=\"" + file.getFileName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				out.write(file.getFileContent());
			} else {
				out.write(("\r\n\r\n" + e.getValue()).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
