/*
 * Holds a URL and turns it into an HttpRequest, adding no headers or method, so every request is a
 * plain GET.
 */
package app.remoteconfig;

/** Builds an HttpRequest for a URL. */
public final class HttpRequestBuilder {

    private final String url;

    public HttpRequestBuilder(String url) {
        this.url = url;
    }

    public HttpRequest build() {
        return new HttpRequest(url);
    }
}
