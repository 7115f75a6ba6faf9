/*
 * Runs the same checks on both GoogleDriveFileContentGetter classes, the one in rag.drive and the
 * one in gemini.drive, through a Drive client whose MockHttpTransport records every URL and
 * answers by path. A Google Docs file must be exported as plain text, and an HTML file must be
 * fetched with alt=media and reduced to its text. Reading an unchanged file again must make no
 * request, while a later modified time must make one.
 */
package rocks.imsofa.ai.puppychatter.rag.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * both GoogleDriveFileContentGetter classes, against a Drive service on a mock transport
 */
public class GoogleDriveFileContentGetterTest {

    /**
     * Lets the two static getTextContent methods be passed as method references to the one check.
     */
    interface Getter {
        String getTextContent(Drive drive, File file) throws Exception;
    }

    /**
     * Holds URLs in request order; check relies on their indexes and count, and each test method
     * starts with an empty list on its own instance.
     */
    private final List<String> requests = new ArrayList<>();

    private final Drive drive = new Drive.Builder(new MockHttpTransport() {
        @Override
        public LowLevelHttpRequest buildRequest(String method, String url) {
            requests.add(url);
            return new MockLowLevelHttpRequest(url) {
                @Override
                public LowLevelHttpResponse execute() {
                    // Export URLs get plain text and every other URL gets HTML, so a request sent
                    // by the wrong route shows up as the wrong text.
                    return new MockLowLevelHttpResponse().setContent(url.contains("/export?")
                            ? "text of the document" : "<html><body><p>text of the <b>page</b></p></body></html>");
                }
            };
        }
    }, GsonFactory.getDefaultInstance(), null).setApplicationName("test").build();

    @Test
    void ragDriveGetter() throws Exception {
        check(GoogleDriveFileContentGetter::getTextContent);
    }

    @Test
    void geminiDriveGetter() throws Exception {
        check(rocks.imsofa.ai.puppychatter.gemini.drive.GoogleDriveFileContentGetter::getTextContent);
    }

    private void check(Getter getter) throws Exception {
        // A random id for each run means no earlier cached copy can answer the first read, which
        // the request indexes below assume.
        File document = new File().setId(UUID.randomUUID().toString()).setName("document")
                .setMimeType("application/vnd.google-apps.document").setModifiedTime(new DateTime(1000));
        assertEquals("text of the document", getter.getTextContent(drive, document));
        assertTrue(requests.get(0).contains("/export?mimeType=text/plain"), requests.get(0));

        File page = new File().setId(UUID.randomUUID().toString()).setName("page.html")
                .setMimeType("text/html").setModifiedTime(new DateTime(1000));
        assertEquals("text of the page", getter.getTextContent(drive, page).trim());
        assertTrue(requests.get(1).contains("alt=media"), requests.get(1));

        // The same id and modified time are answered without a request, so the count stays at 2.
        assertEquals("text of the page", getter.getTextContent(drive, page).trim());
        assertEquals(2, requests.size());

        // A later modified time makes the stored copy out of date, so this read makes a third
        // request.
        page.setModifiedTime(new DateTime(2000));
        getter.getTextContent(drive, page);
        assertEquals(3, requests.size());
    }
}
