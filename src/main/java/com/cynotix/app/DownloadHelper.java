package com.cynotix.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Reads data URLs of the form data:[<mime>][;params][;base64],<payload>. */
final class DownloadHelper {

    private static final String SCHEME = "data:";

    private DownloadHelper() {}

    static String mimeFromDataUrl(String dataUrl, String fallbackMime) {
        String mime = header(dataUrl).split(";", -1)[0].trim();
        return mime.isEmpty() ? fallbackMime : mime;
    }

    static byte[] decodeDataUrl(String dataUrl) {
        String header = header(dataUrl);
        String payload = dataUrl.substring(dataUrl.indexOf(',') + 1);
        if (header.toLowerCase(Locale.ROOT).endsWith(";base64")) {
            return Base64.decode(payload, Base64.DEFAULT);
        }
        return percentDecode(payload);
    }

    // The part between "data:" and the first comma; anything else is no data URL and throws.
    private static String header(String dataUrl) {
        if (dataUrl == null || !dataUrl.regionMatches(true, 0, SCHEME, 0, SCHEME.length())) {
            throw new IllegalArgumentException("not a data URL");
        }
        int comma = dataUrl.indexOf(',');
        if (comma < 0) throw new IllegalArgumentException("data URL without a comma");
        return dataUrl.substring(SCHEME.length(), comma);
    }

    // Bytes are decoded one by one, so percent escapes of binary data survive unchanged.
    private static byte[] percentDecode(String payload) {
        byte[] raw = payload.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '%' && i + 2 < raw.length) {
                out.write(Integer.parseInt(new String(raw, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else {
                out.write(raw[i]);
            }
        }
        return out.toByteArray();
    }
}
