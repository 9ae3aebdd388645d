package app.remoteconfig;

/** A server's answer: the status code and the whole body. */
public final class HttpResponse {

    public final HttpRequest request;
    public final int code;
    public final byte[] body;

    HttpResponse(HttpRequest request, int code, byte[] body) {
        this.request = request;
        this.code = code;
        this.body = body;
    }
}
