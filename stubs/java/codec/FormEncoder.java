// Stand-in for Apache HttpClient's URLEncodedUtils.format: name=value pairs (Map.Entry) URL-encoded, joined by '&'.
package codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

public final class FormEncoder {
    private FormEncoder() {}

    public static String format(Iterable params, Charset charset) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Object o : params) {
                // Each element must be a Map.Entry here, whereas the library formats NameValuePair
                // objects.
                Map.Entry pair = (Map.Entry) o;
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(String.valueOf(pair.getKey()), charset.name()));
                if (pair.getValue() != null) {
                    sb.append('=').append(URLEncoder.encode(String.valueOf(pair.getValue()), charset.name()));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        return sb.toString();
    }
}
