// Stand-in for the HTTP client library's request, which can't be had under this name: only what the tracker calls.
package http;

public final class Request {

    final String url;
    final String body;

    /** A GET of the url when body is null, else a POST of the JSON body. */
    public Request(String url, String body) {
        this.url = url;
        this.body = body;
    }
}
