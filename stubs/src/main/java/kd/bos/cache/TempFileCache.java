/*
 * Stand-in for the host platform: a temporary file store. Files are kept in memory for the given
 * number of seconds under a URL /tempfile/{id}/{name}; the gateway stand-in serves them there.
 */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private static final Map<String, Object[]> FILES = new ConcurrentHashMap<>();

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            String url = "/tempfile/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
            FILES.put(url, new Object[]{in.readAllBytes(), System.currentTimeMillis() + timeoutSeconds * 1000L});
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file saved under the URL (or a full address ending in it), or null once it has expired. */
    public InputStream getInputStream(String url) {
        int at = url == null ? -1 : url.indexOf("/tempfile/");
        Object[] file = at < 0 ? null : FILES.get(url.substring(at));
        if (file == null || (Long) file[1] < System.currentTimeMillis()) {
            return null;
        }
        return new ByteArrayInputStream((byte[]) file[0]);
    }
}
