/*
 * A blocking GET built on HttpURLConnection that reads the whole body into memory. Other classes
 * call it directly on their own threads, and HttpClient calls it on its queue thread.
 */
package app.remoteconfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Performs a request on the calling thread; an answer other than 2xx is an IOException. */
public final class HttpCaller {

    private static final int TIMEOUT_MS = 15000;

    private HttpCaller() {
    }

    public static HttpResponse execute(HttpRequestBuilder builder) throws IOException {
        return execute(builder.build());
    }

    static HttpResponse execute(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        // 15 s for connecting and 15 s for each read, so a stalled server fails with an
        // IOException instead of hanging.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // getResponseCode sends the request; a status outside 200–299 throws before the body
            // is read, e.g. a 404 gives "HTTP 404 for " followed by the URL.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + request.url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KB chunks into memory until the stream reports its end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new HttpResponse(out.toByteArray());
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }
}
