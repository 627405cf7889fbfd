/*
 * Opens a new HTTPS connection on each call and sends the body as UTF-8 JSON when there is one. It
 * then reads the reply line by line into a single string. Connect and read failures reach the
 * caller as IOException. If SSLContext.getDefault fails, the NoSuchAlgorithmException is passed on
 * the same way.
 */
package network;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The request of the mobile API tasks, as LoginThread makes it: JSON to
 * https://backend.example/application/api/mobile/&lt;name&gt; over the default SSL context with a
 * 3 s connect timeout. A null body makes a GET. Returns the answer's text.
 */
public final class MobileApi {

    private MobileApi() {
    }

    public static String call(String name, String body) throws IOException, NoSuchAlgorithmException {
        URL url = new URL("https://backend.example/application/api/mobile/" + name);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        SSLContext sslContext = SSLContext.getDefault();
        conn.setSSLSocketFactory(sslContext.getSocketFactory());
        // The method follows the body: null gives GET, and anything else, even an empty string,
        // gives POST.
        conn.setRequestMethod(body == null ? "GET" : "POST");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setConnectTimeout(3000);
        conn.setDoInput(true);

        if (body != null) {
            // setDoOutput must be set before getOutputStream is requested. Closing the writer
            // finishes the request body.
            conn.setDoOutput(true);
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));
            writer.write(body);
            writer.flush();
            writer.close();
        }

        StringBuilder response = new StringBuilder();
        InputStream is = new BufferedInputStream(conn.getInputStream());
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        String line;
        while ((line = br.readLine()) != null) {
            // readLine drops line breaks, so a multi-line reply comes back joined into one line.
            // For JSON this parses the same.
            response.append(line);
        }
        br.close();
        is.close();
        conn.disconnect();
        return response.toString();
    }
}
