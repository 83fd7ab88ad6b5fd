/*
 * A form request body: parameters are URL-encoded as text under the x-www-form-urlencoded content
 * type.
 */
package http.form;

import entity.ContentType;
import entity.StringEntity;

import java.nio.charset.Charset;
import java.util.List;

import codec.FormEncoder;
import protocol.FormDefaults;

public class FormBody extends StringEntity {
    public FormBody(List params) {
        this(params, (Charset) null);
    }

    public FormBody(Iterable params, Charset contentCharset) {
        // Encoding falls back to the FormDefaults charset when none is given, but the content type
        // receives the argument as passed, even null.
        super(FormEncoder.format(params, contentCharset != null ? contentCharset : FormDefaults.charset), ContentType.create("application/x-www-form-urlencoded", contentCharset));
    }
}
