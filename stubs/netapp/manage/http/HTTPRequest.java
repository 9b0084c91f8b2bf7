/*
 * Stand-in: a small working replacement for the storage-system client library's request, with
 * only the members the servlets call. Method 1 is GET, 2 is POST.
 */
package netapp.manage.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPRequest {

    static final int POST = 2;

    final int method;
    final String url;
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    byte[] contents;

    public HTTPRequest(int method, String url, int httpVersion) {
        this.method = method;
        this.url = url;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBasicAuthorization(String user, String password) {
        String pair = user + ":" + password;
        setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.ISO_8859_1)));
    }

    public void setContents(byte[] contents) {
        this.contents = contents;
    }
}
