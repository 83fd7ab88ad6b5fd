// Stand-in for Apache HttpCore's org.apache.http.entity.ContentType (create and the header text).
package entity;

import java.nio.charset.Charset;

public final class ContentType {
    private final String mimeType;
    private final Charset charset;

    private ContentType(String mimeType, Charset charset) {
        this.mimeType = mimeType;
        this.charset = charset;
    }

    public static ContentType create(String mimeType, Charset charset) {
        // Unlike HttpCore, the type is not lowercased and a blank type is not rejected.
        return new ContentType(mimeType, charset);
    }

    @Override
    public String toString() {
        return charset == null ? mimeType : mimeType + "; charset=" + charset.name();
    }
}
