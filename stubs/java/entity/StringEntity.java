// Stand-in for Apache HttpCore's org.apache.http.entity.StringEntity (a text body and its type).
package entity;

public class StringEntity {
    private final String content;
    private final ContentType contentType;

    public StringEntity(String content, ContentType contentType) {
        this.content = content;
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public ContentType getContentType() {
        return contentType;
    }
}
