/*
 * Sends a JSON body by HTTPS POST to an endpoint path under a fixed server root and parses the
 * reply as one JSON object. It throws IOException for a non-2xx status or a reply over 900,000
 * bytes.
 */
package ca.selnovan.gomarty;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Posts JSON to the Go Marty server and returns its JSON reply. */
final class ApiClient {
    private static final String SERVER = "https://gomarty.example/";
    private final String agent;

    ApiClient(Context context) {
        // Built once per client and sent with every call, so the server sees the app's package
        // name in each request.
        agent = "GoMarty/0.1 (" + context.getPackageName() + ")";
    }

    JSONObject call(String endpoint, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(SERVER + endpoint).openConnection();
        // A 10 s connect and 20 s read limit make a stalled server end as an exception instead of
        // blocking the caller's background thread.
        connection.setConnectTimeout(10_000); connection.setReadTimeout(20_000);
        // Enabling output makes HttpURLConnection send the body as a POST rather than a GET.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", agent);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 is refused: 404 / 100 is 4 and fails, 204 / 100 is 2 and
            // passes.
            if (code / 100 != 2) throw new IOException("The Go Marty server is unavailable (" + code + "). Please try again.");
            byte[] data;
            // A saved route is read back with a 900,000-byte cap, so no reply may be larger.
            try (InputStream in = connection.getInputStream()) { data = Streams.read(in, 900_001); }
            // Any reply longer than the limit fails here, before parsing.
            if (data.length > 900_000) throw new IOException("The Go Marty server reply is too large.");
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } finally {
            // Runs on success and on every throw, so the connection is released either way.
            connection.disconnect();
        }
    }
}
