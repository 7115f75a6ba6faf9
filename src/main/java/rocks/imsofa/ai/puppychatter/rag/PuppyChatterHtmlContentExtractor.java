/*
 * Fetches a web page with Jsoup, flattens it to its visible text and passes that text, with the
 * conversation, to the inherited two-argument extractTextContent. Both URL overloads take the
 * body's text when a body exists and the whole document's text otherwise.
 */
package rocks.imsofa.ai.puppychatter.rag;

import java.net.URL;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.PuppyChatter;

public class PuppyChatterHtmlContentExtractor extends PuppyChatterTextContentExtractor {

    public PuppyChatterHtmlContentExtractor(PuppyChatter puppyChatter) {
        super(puppyChatter);
    }

    @Override
    public String extractTextContent(List<Conversation> messages, URL url, String charset) throws Exception {
        String content = null;
        // A timeout of 0 turns off Jsoup's limit, so a slow server can block this call
        // indefinitely.
        Document doc = Jsoup.parse(url, 0);
        if (doc.body() != null) {
            content = doc.body().text();
        } else {
            content = doc.text();
        }

        return extractTextContent(messages, content);
    }

    @Override
    public String extractTextContent(List<Conversation> messages, URL url) throws Exception {
        String content = null;
        Document doc = Jsoup.parse(url, 0);
        if (doc.body() != null) {
            content = doc.body().text();
        } else {
            content = doc.text();
        }

        return extractTextContent(messages, content);
    }
}
