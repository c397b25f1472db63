/*
 * In this stub, fetched static files stay in an in-memory map with no size limit or expiry for the
 * life of the process, unlike the library, whose builder configures an on-disk cache path and
 * size.
 */
package ren.yale.android.cachewebviewlib;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the WebView cache interceptor library, which no registry serves:
 * static files (by the extension of the URL's path) are fetched once over HTTP(S),
 * kept in memory, and answered from there; everything else is left to the WebView.
 */
public class WebViewCacheInterceptorInst {
	private static final WebViewCacheInterceptorInst instance = new WebViewCacheInterceptorInst();
	private static final Set<String> STATIC = new HashSet<String>(Arrays.asList(
			"js", "css", "json", "png", "jpg", "jpeg", "gif", "webp", "svg", "ico", "bmp",
			"mp3", "ogg", "wav", "m4a", "mp4", "ttf", "otf", "woff", "woff2", "atlas", "plist", "bin"));

	private static class Entry {
		String mime;
		String encoding;
		byte[] data;
	}

	private final ConcurrentHashMap<String, Entry> cache = new ConcurrentHashMap<String, Entry>();

	public static WebViewCacheInterceptorInst getInstance() {
		return instance;
	}

	public void loadUrl(WebView webView, String url) {
		webView.loadUrl(url);
	}

	public WebResourceResponse interceptRequest(WebResourceRequest request) {
		if (!"GET".equalsIgnoreCase(request.getMethod())) {
			return null;
		}
		return interceptRequest(request.getUrl().toString());
	}

	public WebResourceResponse interceptRequest(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || path == null
				|| !STATIC.contains(path.substring(path.lastIndexOf('.') + 1).toLowerCase())) {
			return null;
		}
		Entry entry = cache.get(url);
		if (entry == null) {
			entry = fetch(url);
			if (entry == null) {
				return null;
			}
			cache.put(url, entry);
		}
		return new WebResourceResponse(entry.mime, entry.encoding, new ByteArrayInputStream(entry.data));
	}

	private static Entry fetch(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				Entry entry = new Entry();
				String type = conn.getContentType() == null ? "application/octet-stream" : conn.getContentType();
				String[] parts = type.split(";");
				entry.mime = parts[0].trim();
				for (int i = 1; i < parts.length; i++) {
					String part = parts[i].trim();
					if (part.toLowerCase().startsWith("charset=")) {
						entry.encoding = part.substring(8);
					}
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				InputStream in = conn.getInputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
				in.close();
				entry.data = out.toByteArray();
				return entry;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
