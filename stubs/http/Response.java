// Stand-in for the HTTP client library's response, which can't be had under this name: only what the tracker calls.
package http;

public final class Response {

    private final int code;
    private final Body body;

    Response(int code, String text) {
        this.code = code;
        this.body = new Body(text);
    }

    public int code() {
        return code;
    }

    public Body body() {
        return body;
    }

    public static final class Body {
        private final String text;

        Body(String text) {
            this.text = text;
        }

        public String string() {
            return text;
        }
    }
}
