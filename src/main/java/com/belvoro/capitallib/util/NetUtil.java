/*
 * Every request goes through open, which installs the shared cookie store as the process default,
 * sets the timeouts and the user agent, and rejects any status but 200. The public methods then
 * copy the body into memory or into a file and turn any exception into their failure value.
 * getStringAndCookie also copies the shared store into the WebView cookie store.
 */
package com.belvoro.capitallib.util;

import com.elnoren.other.util.ConstantModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP GETs of the app's web services. Failures give null (or a negative length), never an
 * exception.
 */
public class NetUtil {

	/**
	 * An in-memory store that accepts all cookies; once it is the default handler,
	 * HttpURLConnection stores and sends cookies with this store on every request in the process.
	 */
	private static final CookieManager COOKIES = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	private static final Pattern CHARSET = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE);

	private static HttpURLConnection open(String url) throws IOException {
		// Installed only if no default handler exists yet, so a handler set elsewhere is left in
		// place.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(COOKIES);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Both values are milliseconds: 8 s to connect and 12 s for each read, after which an
		// exception ends the request as a failure.
		conn.setConnectTimeout(8000);
		conn.setReadTimeout(12000);
		if (ConstantModule.USER_AGENT != null) {
			conn.setRequestProperty("User-Agent", ConstantModule.USER_AGENT);
		}
		// getResponseCode sends the request; any code but 200, 204 and unfollowed redirects
		// included, becomes an IOException, which the public methods catch.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
		}
		return conn;
	}

	private static long copy(InputStream in, OutputStream out) throws IOException {
		try {
			// The input is closed even when the copy fails; the output is left for the caller to
			// close.
			return in.transferTo(out);
		} finally {
			in.close();
		}
	}

	/**
	 * The body of url, decoded by the charset of its Content-Type (UTF-8 when none), or null.
	 */
	public static String getString(String url) {
		try {
			HttpURLConnection conn = open(url);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(conn.getInputStream(), body);
			String type = conn.getContentType();
			// For example, "text/html; charset=GBK" decodes as GBK, while no Content-Type or no
			// charset gives UTF-8; an unknown charset name throws, and the method returns null.
			Matcher m = CHARSET.matcher(type == null ? "" : type);
			return new String(body.toByteArray(), m.find() ? Charset.forName(m.group(1)) : Charset.forName("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * As getString, keeping the cookies that the answer and its redirects set, and handing them
	 * on to the WebViews.
	 */
	public static String getStringAndCookie(String url) {
		String body = getString(url);
		android.webkit.CookieManager webCookies = android.webkit.CookieManager.getInstance();
		// Runs even when the request failed, and copies every cookie in the shared store, not only
		// those for this url, each under the URI it was stored for.
		for (URI uri : COOKIES.getCookieStore().getURIs()) {
			for (HttpCookie cookie : COOKIES.getCookieStore().get(uri)) {
				webCookies.setCookie(uri.toString(), cookie.toString());
			}
		}
		return body;
	}

	public static byte[] getByte(String url) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(open(url).getInputStream(), body);
			return body.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Saves url to dest; the bytes written, or -1 on failure.
	 */
	public static long downloadFile(String url, File dest) {
		try {
			InputStream in = open(url).getInputStream();
			OutputStream out = new FileOutputStream(dest);
			// The file is closed whether or not the copy succeeds, before the catch below deletes
			// it.
			try {
				return copy(in, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A partial file is removed, so a failed download leaves nothing at dest.
			dest.delete();
			return -1;
		}
	}

	/**
	 * "host[:port]" of url.
	 */
	public static String getDomain(String url) {
		try {
			URL u = new URL(url);
			return u.getPort() == -1 ? u.getHost() : u.getHost() + ":" + u.getPort();
		} catch (Exception e) {
			return url;
		}
	}
}
