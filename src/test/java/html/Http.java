package html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import palio.WebappServer;

/** A request to the test server with headers of its own, and its answer with headers (redirects are not followed). */
class Http {

    int status;
    byte[] bytes;
    private HttpURLConnection connection;

    /** a path of the webapp, or from "/" an absolute path of the server; then header names and values */
    static Http request(WebappServer server, String path, String... headers) throws Exception {
        String url = path.startsWith("/") ? server.url("").replaceFirst("/palio/$", "") + path : server.url(path);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        for (int i = 0; i < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        Http response = new Http();
        response.status = c.getResponseCode();
        response.connection = c;
        InputStream in = response.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null)
            for (int n; (n = in.read()) >= 0;)
                body.write(n);
        response.bytes = body.toByteArray();
        return response;
    }

    String body() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    String header(String name) {
        return connection.getHeaderField(name);
    }

    /** the cookies set and not removed, as a Cookie header */
    String cookies() {
        List<String> set = connection.getHeaderFields().get("Set-Cookie");
        List<String> kept = new ArrayList<String>();
        if (set != null)
            for (String cookie : set)
                if (!cookie.contains("Max-Age=0"))
                    kept.add(cookie.substring(0, cookie.indexOf(';')));
        return String.join("; ", kept);
    }
}
