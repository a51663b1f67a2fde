/*
 * Part of the stand-in for the app's own server (see StandInServer): one parsed request.
 */
package com.wellelor.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request: method, path, query, JSON body (a JSON body, the "json" part of a multipart body or
 * the fields of a form) and uploaded files, and the account of its session cookie.
 */
public final class Request {

    /** An uploaded file. */
    public static final class Part {
        public final String filename;
        public final String type;
        public final byte[] data;

        Part(String filename, String type, byte[] data) {
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    public final String method;
    public final String path;
    public final Map<String, String> query = new LinkedHashMap<>();
    /** Uploaded files by part name. */
    public final Map<String, Part> files = new LinkedHashMap<>();
    /** Address of this server as the client reached it, e.g. http://127.0.0.1:8080 */
    public final String baseUrl;
    public final String remoteAddress;
    public final byte[] body;
    private final String cookieHeader;
    private JSONObject json;

    Request(HttpExchange exchange) throws IOException, JSONException {
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath();
        parseFields(exchange.getRequestURI().getRawQuery(), query);
        String host = exchange.getRequestHeaders().getFirst("Host");
        baseUrl = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
        remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
        cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        body = readAll(exchange.getRequestBody());

        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            Map<String, String> fields = new LinkedHashMap<>();
            parseFields(new String(body, StandardCharsets.UTF_8), fields);
            json = new JSONObject(fields);
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                json = new JSONObject(text);
            }
        }
        if (json == null) {
            json = new JSONObject();
        }
    }

    /** The JSON body; empty when there is none. */
    public JSONObject json() {
        return json;
    }

    /** A value from the body, or else from the query. */
    public String param(String key) {
        String value = json.optString(key, null);
        return value != null ? value : query.get(key);
    }

    public String cookie(String name) {
        if (cookieHeader == null) return null;
        for (String pair : cookieHeader.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                // RFC 2965 clients quote the value
                return pair.substring(eq + 1).trim().replace("\"", "");
            }
        }
        return null;
    }

    /** The account of the session, or null. */
    public Store.Account account() {
        return Store.sessionAccount(cookie(Store.SESSION_COOKIE));
    }

    /** The account of the session; answers 401 when there is none. */
    public Store.Account requireAccount() {
        Store.Account account = account();
        if (account == null) {
            throw new Reply.Failure(Reply.fail(401, "Authentication credentials were not provided.", "not_authenticated"));
        }
        return account;
    }

    private static void parseFields(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(String header) throws JSONException {
        String boundary = header.substring(header.toLowerCase().indexOf("boundary=") + 9).replace("\"", "");
        int end = boundary.indexOf(';');
        if (end >= 0) boundary = boundary.substring(0, end);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the delimiter
            byte[] data = new byte[Math.max(0, dataEnd - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, data, 0, data.length);
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            if (filename == null) {
                if ("json".equals(name)) {
                    json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                } else if (name != null) {
                    if (json == null) json = new JSONObject();
                    json.put(name, new String(data, StandardCharsets.UTF_8));
                }
            } else {
                String type = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
                }
                files.put(name, new Part(filename, type, data));
            }
            position = next;
        }
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int at = headers.indexOf(key);
        if (at < 0) return null;
        int from = at + key.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
