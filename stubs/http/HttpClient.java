// Stand-in for the HTTP client library's client, which can't be had under this name:
// only what the tracker calls, with java.net.HttpURLConnection doing the requests.
package http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClient {

    public Call newCall(Request request) {
        return new Call(request);
    }

    public static final class Call {
        private final Request request;

        Call(Request request) {
            this.request = request;
        }

        /** Runs the request; an I/O failure comes out as UncheckedIOException. */
        public Response execute() {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
                if (request.body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                try {
                    return new Response(code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
