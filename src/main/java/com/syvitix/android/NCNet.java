/*
 * Builds server URLs, sends GET and form POST requests through one shared HTTP client, and turns
 * JSON replies into objects for the rest of the app. Every request goes through get/post, which
 * call rawGet/rawPost and then readAll. readAll records the session cookie that addSession
 * attaches to the next request. A connection failure against the HTTPS host sets the shared legacy
 * flag, so base() and every URL built after it point at the HTTP port. The API helpers build URLs
 * from base(), add an encoded access token from NCAuth where needed, and turn a "not logged in"
 * error into SessionExpired.
 */
package com.syvitix.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * HTTP-клиент сервера: один общий DefaultHttpClient, ручная передача куки PHPSESSID
 * и откат с HTTPS-хоста на plain HTTP :8080, когда соединение с HTTPS-хостом не установилось.
 */
public class NCNet {

    /**
     * Created on first use by get() and shared by all threads. rawGet and rawPost lock on it, so
     * only one request runs at a time.
     */
    private static DefaultHttpClient client;

    /** PHPSESSID из последнего Set-Cookie; передаётся вручную в заголовке Cookie. */
    private static volatile String phpSession;

    /** Единый клиент на все запросы, создаётся лениво. */
    private static synchronized DefaultHttpClient get() {
        // Synchronized so that two threads racing on first use cannot each build a client.
        if (client == null) {
            client = new DefaultHttpClient();
            // Expect-continue is off, so a POST body goes out with its headers. Connecting may
            // take up to 15000 ms and waiting for data up to 20000 ms before a timeout exception.
            HttpProtocolParams.setUseExpectContinue(client.getParams(), false);
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 20000);
            HttpConnectionParams.setSocketBufferSize(client.getParams(), 8192);
        }
        return client;
    }

    public static final String HOST_HTTPS = "https://api.example";
    public static final String HOST_HTTP  = "http://api.example:8080";

    // true -> работаем через HOST_HTTP (выставляется, когда HTTPS-соединение не установилось)
    public static volatile boolean legacy = false;

    /**
     * Read on every URL build, so once a fallback sets legacy, all later requests use the HTTP
     * host. Nothing in this class sets it back to false.
     */
    public static String base() {
        return legacy ? HOST_HTTP : HOST_HTTPS;
    }

    public static String avatarUrl(String u) {
        // Null or empty names give the default avatar and absolute http/https URLs pass unchanged.
        // Anything else is treated as a file name under /dashboard/avatars/ of the current base.
        if (u == null || u.length() == 0) return base() + "/dashboard/avatars/default.jpg";
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        return base() + "/dashboard/avatars/" + u;
    }

    /** Нормализовать путь до полного URL (URL как есть; относительный — к /dashboard/uploads/). */
    public static String uploadUrl(String u) {
        // Unlike avatarUrl, an empty value yields null rather than a default, so callers must
        // handle null.
        if (u == null || u.length() == 0) return null;
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        return base() + "/dashboard/uploads/" + u;
    }

    // ---- сырой HTTP ----

    /**
     * GET с авто-фолбэком на legacy HTTP: если соединение с HTTPS-базой не установилось
     * (запрос не ушёл), переключаемся на HTTP и повторяем; прочие ошибки не повторяются.
     */
    public static byte[] get(String url) throws IOException {
        // Only connection-level failures trigger the retry; a read timeout or the HTTP 5xx error
        // thrown by readAll propagates as is. Once legacy is set, URLs built from base() no longer
        // start with HOST_HTTPS, so toLegacy returns null and a second failure is rethrown.
        try {
            return rawGet(url);
        } catch (ConnectException | ConnectTimeoutException e) {
            String alt = toLegacy(url);
            if (alt == null) throw e;
            legacy = true;
            return rawGet(alt);
        }
    }

    public static byte[] post(String url, Hashtable params) throws IOException {
        // Same fallback as get(String); the same form parameters are sent again on the retried
        // request.
        try {
            return rawPost(url, params);
        } catch (ConnectException | ConnectTimeoutException e) {
            String alt = toLegacy(url);
            if (alt == null) throw e;
            legacy = true;
            return rawPost(alt, params);
        }
    }

    private static String toLegacy(String url) {
        // Only the scheme-and-host prefix is swapped and the path and query are kept: HOST_HTTPS +
        // "/api/counters.php" becomes HOST_HTTP + "/api/counters.php". URLs on any other host give
        // null, which makes the caller rethrow.
        if (url != null && url.startsWith(HOST_HTTPS)) {
            return HOST_HTTP + url.substring(HOST_HTTPS.length());
        }
        return null;
    }

    private static byte[] rawGet(String url) throws IOException {
        DefaultHttpClient c = get();
        // Holding the client's lock serialises every request made through this class, so one slow
        // request delays all other callers.
        synchronized (c) {
            HttpGet req = new HttpGet(url);
            // закрываем соединение после ответа
            req.addHeader("Connection", "Close");
            addSession(req);
            return readAll(c.execute(req));
        }
    }

    private static void addSession(HttpRequestBase req) {
        // Reads the volatile field once, so a concurrent captureSession cannot change it between
        // the null check and the header.
        String s = phpSession;
        if (s != null) req.addHeader("Cookie", "PHPSESSID=" + s);
    }

    /** Запоминаем PHPSESSID из ответа (даже при HTTP 500), чтоб передавать вручную. */
    private static void captureSession(HttpResponse resp) {
        // Scans every Set-Cookie header; for "PHPSESSID=abc; path=/" it keeps "abc". A later
        // matching header overrides an earlier one, and an empty value leaves the old session in
        // place. Errors are swallowed so a malformed header never fails the request.
        try {
            Header[] hs = resp.getHeaders("Set-Cookie");
            if (hs == null) return;
            for (int i = 0; i < hs.length; i++) {
                String v = hs[i].getValue();
                if (v == null) continue;
                int p = v.indexOf("PHPSESSID=");
                if (p < 0) continue;
                String s = v.substring(p + "PHPSESSID=".length());
                int sc = s.indexOf(';');
                if (sc >= 0) s = s.substring(0, sc);
                s = s.trim();
                if (s.length() > 0) phpSession = s;
            }
        } catch (Exception ignored) {}
    }

    private static byte[] rawPost(String url, Hashtable params) throws IOException {
        DefaultHttpClient c = get();
        synchronized (c) {
            HttpPost req = new HttpPost(url);
            if (params != null) {
                try {
                    // Keys must be Strings, and values become text through String.valueOf, so
                    // Integer 5 is sent as "5". Hashtable enumeration order is not fixed, so field
                    // order in the body is unspecified.
                    ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>(params.size());
                    for (Enumeration e = params.keys(); e.hasMoreElements();) {
                        String k = (String) e.nextElement();
                        pairs.add(new BasicNameValuePair(k, String.valueOf(params.get(k))));
                    }
                    // UTF-8 is a standard charset, so the empty catch only satisfies the checked
                    // exception; if it did fire, the request would be sent without a body.
                    req.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                } catch (UnsupportedEncodingException ignored) {}
            }
            addSession(req);
            return readAll(c.execute(req));
        }
    }

    private static byte[] readAll(HttpResponse resp) throws IOException {
        // The status is read first but acted on only after the body is drained and the stream
        // closed. A 5xx reply therefore still updates the session cookie and releases the
        // connection before the IOException. Statuses below 500, including 4xx, return the body so
        // the caller can parse any error JSON.
        int status = resp.getStatusLine().getStatusCode();
        captureSession(resp);
        HttpEntity entity = resp.getEntity();
        InputStream is = entity.getContent();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int r;
        while ((r = is.read(buf)) > 0) bos.write(buf, 0, r);
        is.close();
        if (status >= 500) throw new IOException("HTTP " + status);
        return bos.toByteArray();
    }

    private static String enc(String s) {
        // If encoding fails, the raw string is used unencoded.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    // ---- API ядра ----

    public static class SessionExpired extends Exception {}

    /**
     * POST -> параметры в теле, GET -> в query. Возвращает корень ответа;
     * строковая ошибка "not logged in" -> SessionExpired.
     */
    public static JSONObject ajax(String action, Hashtable params, boolean isPost) throws IOException, SessionExpired {
        // The action always goes in the query string. For GET every parameter is appended after
        // it; for POST the parameters travel only in the form body.
        StringBuffer sb = new StringBuffer(base());
        sb.append("/api/index.php?action=").append(enc(action));
        if (!isPost && params != null) {
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                sb.append('&').append(enc(k)).append('=').append(enc(String.valueOf(params.get(k))));
            }
        }
        JSONObject root = parse(isPost ? post(sb.toString(), params) : get(sb.toString()));
        // Only a string error equal to "not logged in" becomes SessionExpired. Any other error,
        // including an error object, is returned to the caller inside root, and an unparseable
        // reply comes back as null.
        if (root != null && root.has("error")) {
            Object err = root.opt("error");
            if (err instanceof String && "not logged in".equals(err)) throw new SessionExpired();
        }
        return root;
    }

    public static JSONObject counters() throws IOException, SessionExpired {
        // Same session check as ajax, applied to a fixed endpoint that takes no parameters.
        JSONObject root = parse(get(base() + "/api/counters.php"));
        if (root != null && root.has("error")) {
            Object err = root.opt("error");
            if (err instanceof String && "not logged in".equals(err)) throw new SessionExpired();
        }
        return root;
    }

    /** GET с access_token. params -> query. */
    public static JSONObject tokenGet(String path, Hashtable params) throws IOException {
        StringBuffer sb = new StringBuffer(base());
        sb.append(path);
        // The separator depends on whether path already has a query: "/a.php" gets
        // "?access_token=" and "/a.php?x=1" gets "&access_token=". The token is read from NCAuth
        // at call time, and nothing here retries on a token error.
        sb.append(path.indexOf('?') >= 0 ? '&' : '?');
        sb.append("access_token=").append(enc(NCAuth.token()));
        if (params != null) {
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                sb.append('&').append(enc(k)).append('=').append(enc(String.valueOf(params.get(k))));
            }
        }
        return parse(get(sb.toString()));
    }

    /**
     * Вызов router.php с access_token. Если в ответе ошибка code 5, обновляем токен
     * и, если он изменился, повторяем запрос один раз.
     */
    public static JSONObject router(String method, Hashtable params, boolean isPost) throws IOException {
        // A new table is built so the caller's params stay unchanged. The method name goes in
        // under "method", and a caller parameter with the same key replaces it.
        Hashtable body = new Hashtable();
        body.put("method", method);
        if (params != null) {
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                body.put(k, params.get(k));
            }
        }
        JSONObject root = routerOnce(body, isPost);
        // Retries at most once, and only when refreshToken produced a new non-null token;
        // otherwise the error reply is returned as is. routerOnce reads the token again, so the
        // retry carries the new one.
        if (invalidToken(root)) {
            String prev = NCAuth.token();
            NCAuth.refreshToken();
            String now = NCAuth.token();
            if (now != null && !now.equals(prev)) {
                root = routerOnce(body, isPost);
            }
        }
        return root;
    }

    /** Ошибка-объект с error_code 5 — сигнал рефреша токена. */
    private static boolean invalidToken(JSONObject root) {
        // Only an error object whose error_code is 5 returns true. String errors, a missing code
        // (default 0) and other codes return false.
        if (root == null || !root.has("error")) return false;
        Object err = root.opt("error");
        return err instanceof JSONObject && ((JSONObject) err).optInt("error_code", 0) == 5;
    }

    /** Один вызов router.php. token берётся из NCAuth на момент вызова. */
    private static JSONObject routerOnce(Hashtable params, boolean isPost) throws IOException {
        StringBuffer sb = new StringBuffer(base());
        // Every parameter, including method, goes in the query string. For POST the same table is
        // also sent as the form body, so the server receives it in both places.
        sb.append("/api/router.php?access_token=").append(enc(NCAuth.token()));
        for (Enumeration e = params.keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            sb.append('&').append(enc(k)).append('=').append(enc(String.valueOf(params.get(k))));
        }
        return parse(isPost ? post(sb.toString(), params) : get(sb.toString()));
    }

    // ---- разбор ----

    public static JSONObject parse(byte[] data) {
        try {
            // Bad bytes, invalid JSON, or a top-level array or scalar all end in null, so callers
            // must null-check. The byte-order mark survives trim because trim only strips
            // characters up to space, which is why it gets its own check.
            String s = new String(data, "UTF-8").trim();
            if (s.startsWith("\ufeff")) s = s.substring(1); // BOM
            Object o = new JSONTokener(s).nextValue();
            if (o instanceof JSONObject) return (JSONObject) o;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Cached on first use by parseDate. The write is unsynchronized, but every thread would store
     * an equal UTC zone.
     */
    private static TimeZone utcZone;

    /**
     * Дата как UTC -> unix seconds. При ошибке разбора — текущее время.
     */
    public static long parseDate(String s) {
        // A dash after the first character selects the first branch. There, in "yyyy-MM-dd
        // HH:mm:ss", fields sit at offsets 0, 5, 8, 11, 14, and seconds at 17 only when the string
        // has at least 19 chars, else 0. The other branch reads day, month, year, hour, minute at
        // offsets 0, 3, 6, 11, 14, whatever the separators, with seconds 0. Null, short or
        // non-numeric input falls into the catch and yields the current time.
        try {
            s = s.trim();
            int y, mo, d, h, mi, se = 0;
            if (s.indexOf('-') > 0) {                        // ISO: Y-m-d H:i[:s]
                y = Integer.parseInt(s.substring(0, 4));
                mo = Integer.parseInt(s.substring(5, 7));
                d = Integer.parseInt(s.substring(8, 10));
                h = Integer.parseInt(s.substring(11, 13));
                mi = Integer.parseInt(s.substring(14, 16));
                if (s.length() >= 19) se = Integer.parseInt(s.substring(17, 19));
            } else {                                         // legacy: день, месяц, год, H:i
                d = Integer.parseInt(s.substring(0, 2));
                mo = Integer.parseInt(s.substring(3, 5));
                y = Integer.parseInt(s.substring(6, 10));
                h = Integer.parseInt(s.substring(11, 13));
                mi = Integer.parseInt(s.substring(14, 16));
            }
            if (utcZone == null) utcZone = TimeZone.getTimeZone("UTC");
            Calendar c = Calendar.getInstance(utcZone);
            // clear() drops the current time's fields and milliseconds, so only the parsed values
            // count. Calendar months are zero-based, hence mo - 1.
            c.clear();
            c.set(y, mo - 1, d, h, mi, se);
            return c.getTimeInMillis() / 1000L;
        } catch (Exception e) {
            return System.currentTimeMillis() / 1000L;
        }
    }

    /** UTC-строка + tzOffset -> unix seconds. */
    public static int unix(String s) {
        // Fewer than 10 chars gives the current time with no offset. Otherwise the offset is
        // added: with tzOffset -10800, a parsed 100000 becomes 89200. The sum is narrowed to int.
        if (s == null || s.length() < 10) return (int) (System.currentTimeMillis() / 1000L);
        return (int) (parseDate(s) + tzOffset);
    }

    /**
     * Public and volatile so other code can change it at runtime; unix() reads it on every call.
     */
    public static volatile long tzOffset = -10800L; // сдвиг в секундах, добавляемый к разобранной дате
}
