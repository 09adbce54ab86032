/*
 * Keeps a single CookieManager whose store is refilled from a saved text string before each
 * request and rewritten from each response. put replaces the whole in-memory store with the
 * response's cookies, and saveCookies serializes them as bracketed fields. get first re-adds the
 * saved cookies under the base API URI. previousSession, currentSession and sessionSetTime are
 * shared by saveCookies and clearCookies and limit how often a known session is saved again.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zendavex.app.LPApplication;

/**
 * JAVA CookieManager (в Android) хранит куки в памяти, а не в файле, и при
 * перезапуске приложения они теряются. Поэтому куки сохраняются в
 * SharedPreferences (файл "Cookie") и при каждом обращении (метод get)
 * восстанавливаются в хранилище. Сохранение происходит только если есть
 * сессионная кука ext_session или dev_session.
 */
public class SessionCookieManager extends CookieManager {
	/**
	 * Предыдущее и текущее значения сессионной куки и время смены сессии.
	 */
	public String previousSession = null;
	public String currentSession = null;
	public long sessionSetTime;

	private SessionCookieManager() {

	}

	private static SessionCookieManager instance;

	/**
	 * Lazily creates the one instance; synchronized so that concurrent first calls get the same
	 * object.
	 */
	public static synchronized SessionCookieManager getInstance() {
		if (instance == null) {
			instance = new SessionCookieManager();
		}
		return instance;
	}

	public synchronized void restoreCookies() {
		String value = LPApplication.getInstance().getSharedPreferences("Cookie", Context.MODE_PRIVATE)
				.getString("Cookie", null);
		Log.v("COOKIE", "setupCookieFromPersistStorage:" + value);
		if (value == null) {
			Log.i("COOKIE", "no cookie to set");
			return;
		}
		try {
			URI uri = new URI(LPApplication.baseServerApiUrl);
			// A stored cookie that matches a restored one is replaced by it. Any exception, such
			// as an unparsable version, stops the loop and is swallowed.
			for (HttpCookie cookie : parseCookies(value)) {
				getCookieStore().add(uri, cookie);
			}
		} catch (Exception e) {

		}
	}

	@Override
	public synchronized void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		// Clearing first means cookies that are absent from this response are dropped from the
		// store.
		getCookieStore().removeAll();
		super.put(uri, responseHeaders);
		saveCookies(false);
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		restoreCookies();
		return super.get(uri, requestHeaders);
	}

	public synchronized void saveCookies(boolean forced) {
		boolean sessionExists = false;

		String cv = "";
		for (HttpCookie cookie : getCookieStore().getCookies()) {
			// A domain with a dot after its first character gains a leading dot, so a.b becomes
			// .a.b, while .a.b already starts with its dot and is left alone.
			if (cookie.getDomain().indexOf(".") > 0) {
				cookie.setDomain("." + cookie.getDomain());
			}
			if (cookie.getName().equals("ext_session") || cookie.getName().equals("dev_session")) {
				sessionExists = true;
				// Unless forced, a session value equal to the previous or current one within
				// 600000 ms (ten minutes) of the last change returns at once, saving nothing for
				// any cookie.
				if (!forced)
					if (sessionSetTime != 0 && (cookie.getValue().equals(previousSession) || cookie.getValue().equals(currentSession)))
						if (sessionSetTime + 10 * 60 * 1000 > System.currentTimeMillis()) {
							Log.v("COOKIE", "Ignore session save for " + ((sessionSetTime + 10 * 60 * 1000 - System.currentTimeMillis()) / 1000) + " sec.");
							return;
						}
				// A changed value moves currentSession into previousSession and restarts the
				// ten-minute window.
				if (!cookie.getValue().equals(currentSession)) {
					previousSession = currentSession;
					sessionSetTime = System.currentTimeMillis();
					currentSession = cookie.getValue();
					Log.v("COOKIE", "Set new session value");
				}


			}

			// Each cookie becomes a run such as [version: 0][name: ext_session][value: v][domain:
			// d][path: /][max-age: 3600]; which parseCookies reads back.
			cv += "[version: " + cookie.getVersion() + "]";
			cv += "[name: " + cookie.getName() + "]";
			cv += "[value: " + cookie.getValue() + "]";
			cv += "[domain: " + cookie.getDomain() + "]";
			cv += "[path: " + cookie.getPath() + "]";
			cv += "[max-age: " + cookie.getMaxAge() + "];";
		}
		if (sessionExists) {
			LPApplication.getInstance().getSharedPreferences("Cookie", Context.MODE_PRIVATE).edit().putString("Cookie", cv).commit();
			Log.v("COOKIE", "NEW COOKIES:" + cv);
		} else {
			Log.v("COOKIE", "SESSION COOKIE IS ABSENT:" + cv);
		}

	}

	/**
	 * Also cancels every call on the shared HTTP client; previousSession is left unchanged.
	 */
	public synchronized void clearCookies() {
		Log.v("COOKIE", "COOKIE IS CLEARED!!");
		LPApplication.getHttpClient().dispatcher().cancelAll();
		LPApplication.getInstance().getSharedPreferences("Cookie", Context.MODE_PRIVATE).edit().clear().commit();
		getCookieStore().removeAll();
		sessionSetTime = 0;
		currentSession = null;
	}

	public ArrayList<HttpCookie> parseCookies(String cookies) {
		ArrayList<HttpCookie> returnedCookies = new ArrayList<HttpCookie>();
		if (cookies == null) {
			return returnedCookies;
		}
		// Splits on semicolons, then reads each [key: value] group of a segment into a map; a
		// segment without a name yields no cookie.
		String[] cookiesVals = TextUtils.split(cookies, ";");
		for (int i = 0; i < cookiesVals.length; i++) {
			Pattern p = Pattern.compile("\\[(.*?)\\]");
			Matcher m = p.matcher(cookiesVals[i]);
			HashMap<String, String> args = new HashMap<String, String>(6);
			while (m.find()) {
				String[] prop = m.group(1).split(": ", -1);
				args.put(prop[0], prop[1]);
			}
			if (args.get("name") != null) {
				HttpCookie temp = new HttpCookie(args.get("name"),
						args.get("value"));
				if (args.get("version") != null) {
					temp.setVersion(Integer.parseInt(args.get("version")));
				}
				if (args.get("domain") != null) {
					temp.setDomain(args.get("domain"));
				}
				if (args.get("path") != null) {
					temp.setPath(args.get("path"));
				}
				if (args.get("max-age") != null) {
					// A max-age of null is skipped, and one that fails to parse becomes 518400
					// seconds, six days.
					if (!args.get("max-age").equals("null")) {
						long maxAge;
						try {
							maxAge = Long.parseLong(args.get("max-age"));
						} catch (NumberFormatException e) {
							maxAge = 86400 * 6;
						}
						temp.setMaxAge(maxAge);
					}
				}
				returnedCookies.add(temp);
			}
		}
		return returnedCookies;
	}

	public HttpCookie getSavedCookie(String name) {
		// Reads the persisted string rather than the in-memory store, returning the first cookie
		// with that name, or null.
		for (HttpCookie cookie : this.parseCookies(LPApplication.getInstance().getSharedPreferences("Cookie", Context.MODE_PRIVATE)
				.getString("Cookie", null))) {
			if (cookie.getName().equals(name)) {
				return cookie;
			}
		}
		return null;
	}

	public HttpCookie findCookie(String key) {
		try {
			// Searches the in-memory store; any exception, including one from a null key, is
			// logged and gives null.
			for (HttpCookie cookie : getCookieStore().getCookies()) {
				if (key.equals(cookie.getName())) {
					return cookie;
				}
			}
		} catch (Exception ex) {
			Log.v("COOKIE", ex.toString());
		}
		return null;

	}
}
