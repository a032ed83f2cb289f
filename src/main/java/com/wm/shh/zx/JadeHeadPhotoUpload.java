/*
 * Uploads a local photo file with an HTTP PUT on a background daemon thread and hands the outcome
 * to Unity by reflection. start spawns the thread, run calls upload with the hosted origin and the
 * request JSON, and send delivers the returned callback name and JSON payload. upload reads its
 * inputs with the regex helpers stringField and numberField and validates them. It then streams
 * the file and maps each failure to a failed() pair whose code is -1 for bad fields, -2 for a bad
 * file, -3 for an exception, or the HTTP status.
 */
package com.wm.shh.zx;

import jade.hosted.HostedRoute;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uploads a head or circle photo to the hosted origin on a daemon thread and
 * reports the outcome to Unity as OnCosUploadSuccess or OnCosUploadFailed.
 */
public final class JadeHeadPhotoUpload implements Runnable {

    /**
     * The only accepted functionType values; any other value, including 0 for a missing field, is
     * rejected as "unsupported function".
     */
    static final int HEAD_PICTURE = 8;
    static final int CIRCLE_PICTURE = 9;

    /**
     * 1 MiB, 1048576 bytes; bounding the size here also keeps the (int) cast for fixed-length
     * streaming in range.
     */
    static final int MAX_BYTES = 1024 * 1024;

    static final String ORIGIN = "https://hosted-origin.example";

    private final String json;

    private JadeHeadPhotoUpload(String json) {
        this.json = json;
    }

    /**
     * Returns at once; as a daemon thread the upload does not keep the JVM alive, so process exit
     * can cut it short.
     */
    public static void start(String json) {
        Thread thread = new Thread(new JadeHeadPhotoUpload(json), "jade-head-photo");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        // upload returns a two-element {callback, json} array on every path, so both indexes
        // exist.
        String[] outcome = upload(HostedRoute.origin(), json);
        send(outcome[0], outcome[1]);
    }

    // Runs the PUT and returns the {callback, json} pair to deliver.
    static String[] upload(String origin, String json) {
        int functionType = numberField(json, "functionType");
        String path = stringField(json, "cosPath");
        String file = stringField(json, "srcPath");
        String sign = stringField(json, "sign");
        if (functionType != HEAD_PICTURE && functionType != CIRCLE_PICTURE) {
            return failed(functionType, -1, "unsupported function");
        }
        // cosPath must be exactly 32 and sign exactly 48 lowercase hex characters, so neither can
        // add slashes, query text or header breaks to the URL or the Authorization value;
        // uppercase hex fails.
        if (path == null || !path.matches("[0-9a-f]{32}")
                || sign == null || !sign.matches("[0-9a-f]{48}") || file == null) {
            return failed(functionType, -1, "invalid request");
        }
        File source = new File(file);
        // length() is 0 for a missing file, so the size test also rejects absent paths, while
        // isFile rules out directories.
        long size = source.length();
        if (!source.isFile() || size <= 0 || size > MAX_BYTES) {
            return failed(functionType, -2, "invalid file");
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(origin + "/headpic/up/" + path).openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            // Content-Length is fixed to the checked size and exactly that many bytes must be
            // written; if the file changes size before it is read, the write or close throws and
            // the result is code -3.
            conn.setFixedLengthStreamingMode((int) size);
            conn.setRequestProperty("Authorization", "Jade-Photo " + sign);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The file is sent byte for byte.
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = conn.getOutputStream();
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                // Closing the output stream finishes the request body before the status is read.
                out.close();
            } finally {
                in.close();
            }
            // Only 200 counts as success; any other status, even 201 or 204, is reported with that
            // status as the code.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return failed(functionType, code, "http " + code);
            }
            // resource_path is "/" plus the hex-validated path, so it needs no JSON escaping.
            return new String[]{"OnCosUploadSuccess", "{\"code\":0,\"msg\":\"SUCCESS\""
                + ",\"access_url\":\"\",\"resource_path\":\"/" + path
                + "\",\"url\":\"\",\"functionType\":" + functionType + "}"};
        } catch (Exception e) {
            // The exception's simple class name, such as SocketTimeoutException, becomes msg.
            return failed(functionType, -3, e.getClass().getSimpleName());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Strips every character except letters, digits, space, dot, underscore and hyphen, so reason
     * can sit in a JSON string unescaped; "http 404" passes unchanged.
     */
    private static String[] failed(int functionType, int code, String reason) {
        String safe = reason.replaceAll("[^A-Za-z0-9 ._-]", "");
        return new String[]{"OnCosUploadFailed", "{\"code\":" + code
            + ",\"msg\":\"" + safe + "\",\"functionType\":" + functionType + "}"};
    }

    /**
     * Reflection avoids a compile-time dependency on Unity; the message goes to the AndroidHelper
     * object, and a delivery failure is only printed to stderr.
     */
    static void send(String method, String json) {
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
                .getMethod("UnitySendMessage", String.class, String.class, String.class)
                .invoke(null, "AndroidHelper", method, json);
        } catch (Exception e) {
            System.err.println("JadeHeadPhotoUpload: " + method + " not delivered: " + e);
        }
    }

    // Extracts one JSON string field and de-escapes it; an unrecognized
    // escape yields the escaped character without its backslash.
    static String stringField(String json, String key) {
        if (json == null) {
            return null;
        }
        // key is placed into the pattern unquoted, and find() takes the first match anywhere in
        // the text, nested objects included.
        Matcher m = Pattern.compile(
            "\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        String raw = m.group(1);
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                char n = raw.charAt(i + 1);
                switch (n) {
                    case '"': sb.append('"'); i++; break;
                    case '\\': sb.append('\\'); i++; break;
                    case '/': sb.append('/'); i++; break;
                    case 'b': sb.append('\b'); i++; break;
                    case 'f': sb.append('\f'); i++; break;
                    case 'n': sb.append('\n'); i++; break;
                    case 'r': sb.append('\r'); i++; break;
                    case 't': sb.append('\t'); i++; break;
                    case 'u':
                        if (i + 5 >= raw.length()) {
                            return null;
                        }
                        sb.append((char) Integer.parseInt(raw.substring(i + 2, i + 6), 16));
                        i += 5;
                        break;
                    default:
                        sb.append(n);
                        i++;
                        break;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Accepts a quoted or unquoted integer and returns 0 when absent; at most nine digits are
     * taken so parseInt cannot overflow, which means a value like 1234567890 is read as 123456789.
     */
    static int numberField(String json, String key) {
        if (json == null) {
            return 0;
        }
        Matcher m = Pattern.compile(
            "\"" + key + "\"\\s*:\\s*\"?(-?[0-9]{1,9})\"?").matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }
}
