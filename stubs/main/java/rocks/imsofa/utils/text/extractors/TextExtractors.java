/*
 * Replacement for TextExtractors of the rocks.imsofa utility library, which is not served:
 * only getDefaultInstance() and extractText(File), which hands on to Apache Tika.
 */
package rocks.imsofa.utils.text.extractors;

import java.io.File;

import org.apache.tika.Tika;

public class TextExtractors {

    private static final TextExtractors DEFAULT_INSTANCE = new TextExtractors();

    private final Tika tika = new Tika();

    private TextExtractors() {
        // no limit on the length of the text
        tika.setMaxStringLength(-1);
    }

    public static TextExtractors getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public String extractText(File file) throws Exception {
        return tika.parseToString(file);
    }
}
