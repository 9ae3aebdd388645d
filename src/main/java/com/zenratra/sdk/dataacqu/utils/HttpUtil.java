/*
 * Turns an upload payload into gzip-compressed, Base64-encoded text.
 */
package com.zenratra.sdk.dataacqu.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class HttpUtil {

    /**
     * Encodes a payload for upload: gzip of its UTF-8 bytes, then Base64 without line breaks.
     */
    public static String encodeData(String data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The gzip stream is closed before the bytes are read, so its trailer is written and the
        // data is complete.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
