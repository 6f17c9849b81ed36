/*
 * Builds one HTTP request through chained calls to url, field and file, then execute runs send on
 * a shared thread pool and posts the outcome back to the main looper. send picks the body. A POST
 * with no files uses formEncoded, a POST with files uses multipart, and a GET writes no body, so
 * its fields and files are not sent. Any exception, or a status of 400 or more, becomes an error
 * string for onError; otherwise the body, read as UTF-8, goes to onResponse. Fields and files keep
 * the order they were added, and reusing a name replaces the earlier value.
 */
package com.elvarel.cupid;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP request builder. POST sends the fields form-encoded, or as multipart when a file is
 * added; GET sends the url as given. The request runs off the main thread and every Response is
 * called back on the main thread.
 */
public class $Http {

    public enum RequesMethod {GET, POST}

    public interface Response {
        void onResponse(String response);

        void onError(String error);
    }

    /**
     * Static, so every instance shares the pool. A cached pool starts new threads as needed, so
     * one slow request does not hold back another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private final RequesMethod method;
    /**
     * Set only by url(). If execute runs without it, new URL(null) throws, and that error reaches
     * onError.
     */
    private String url;
    private final Map<String, String> fields = new LinkedHashMap<>();
    /**
     * Maps part names to file paths on disk. If it holds any entry, a POST switches from form
     * encoding to multipart.
     */
    private final Map<String, String> files = new LinkedHashMap<>();

    public $Http(RequesMethod method) {
        this.method = method;
    }

    public $Http url(String url) {
        this.url = url;
        return this;
    }

    // A null value (a spinner not chosen yet) goes as "".
    public $Http field(String name, String value) {
        fields.put(name, value == null ? "" : value);
        return this;
    }

    public $Http file(String name, String path) {
        files.put(name, path);
        return this;
    }

    /**
     * The Handler is bound to the main looper whichever thread calls execute, so callbacks always
     * run on the main thread. Every response receives the same outcome, in the order given, and
     * the request still runs if none are passed.
     */
    public void execute(Response... responses) {
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            String body = null, error = null;
            try {
                body = send();
            } catch (Exception e) {
                error = e.toString();
            }
            // The results are copied into final locals so the posted lambda can capture them. A
            // non-null failure selects onError for all responses.
            final String result = body, failure = error;
            main.post(() -> {
                for (Response response : responses) {
                    if (failure == null) response.onResponse(result);
                    else response.onError(failure);
                }
            });
        });
    }

    private String send() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (method == RequesMethod.POST) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            byte[] data;
            if (files.isEmpty()) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                data = formEncoded().getBytes(StandardCharsets.UTF_8);
            } else {
                // A random UUID in the boundary makes it unlikely that the boundary appears inside
                // a field value or file content.
                String boundary = "----" + UUID.randomUUID();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                data = multipart(boundary);
            }
            // Closing the stream finishes the request body before getResponseCode waits for the
            // reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
        }
        int code = connection.getResponseCode();
        // For a status of 400 or more the body is not read, and the error text is only the status,
        // for example "HTTP 404".
        if (code >= 400) throw new Exception("HTTP " + code);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Joins URL-encoded name=value pairs with '&'. For example, fields a="x y" and b="1&2" give
     * "a=x+y&b=1%262".
     */
    private String formEncoded() throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    /**
     * Writes every field first, each as a boundary line, a Content-Disposition header, a blank
     * line, the value and CRLF. Then each file follows with the file's own name as filename and
     * octet-stream type. Each file is read whole into memory, so a missing path throws and reaches
     * onError.
     */
    private byte[] multipart(String boundary) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                    + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, String> file : files.entrySet()) {
            File f = new File(file.getValue());
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(f.toPath()));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary ends in "--", which marks the last part.
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
