/*
 * Turns a conversation plus a source into extracted text; the source is a URL, a URL with a
 * character set, or content that has already been fetched.
 */
package rocks.imsofa.ai.puppychatter.rag;

import java.net.URL;
import java.util.List;

import rocks.imsofa.ai.puppychatter.Conversation;

public interface TextContentExtractor {

    public String extractTextContent(List<Conversation> messages, URL url, String character) throws Exception;

    public String extractTextContent(List<Conversation> messages, URL url) throws Exception;

    public String extractTextContent(List<Conversation> messages, String originalContent) throws Exception;

}
