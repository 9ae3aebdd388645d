/*
 * An immutable GET request that holds only its URL; it is created through HttpRequestBuilder.
 */
package app.remoteconfig;

/** A GET request to a URL. */
public final class HttpRequest {

    public final String url;

    HttpRequest(String url) {
        this.url = url;
    }
}
