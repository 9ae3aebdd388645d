/*
 * The callback pair for HttpClient.send: each request ends in exactly one call, onFailure with the
 * request and its IOException or onResponse with the body.
 */
package app.remoteconfig;

import java.io.IOException;

/** Receives the outcome of an HttpClient request, on HttpClient's thread. */
public interface ResponseCallback {

    void onFailure(HttpRequest request, IOException exception);

    void onResponse(HttpResponse response);
}
