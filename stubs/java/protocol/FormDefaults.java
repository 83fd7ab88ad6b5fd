// Stand-in for Apache HttpCore's org.apache.http.protocol.HTTP.DEF_CONTENT_CHARSET (ISO-8859-1).
package protocol;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class FormDefaults {
    public static final Charset charset = StandardCharsets.ISO_8859_1;

    private FormDefaults() {}
}
