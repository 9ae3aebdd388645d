/*
 * Holds a successful answer's full body bytes as read by HttpCaller; status and headers are not
 * kept.
 */
package app.remoteconfig;

/** A server's answer: its whole body. */
public final class HttpResponse {

    public final byte[] body;

    HttpResponse(byte[] body) {
        this.body = body;
    }
}
