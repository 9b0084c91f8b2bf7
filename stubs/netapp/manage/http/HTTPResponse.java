/*
 * Stand-in: a small working replacement for the storage-system client library's response, with
 * only the members the servlets call.
 */
package netapp.manage.http;

import java.util.List;
import java.util.Map;

public class HTTPResponse {

    private final int statusCode;
    private final String reasonPhrase;
    private final Map<String, List<String>> headers;
    private final byte[] contents;

    HTTPResponse(int statusCode, String reasonPhrase, Map<String, List<String>> headers, byte[] contents) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.headers = headers;
        this.contents = contents;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public byte[] getContents() {
        return contents;
    }

    /** The first value of the header, its name taken in any case; null when absent. */
    public String getHeader(String name) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }
}
