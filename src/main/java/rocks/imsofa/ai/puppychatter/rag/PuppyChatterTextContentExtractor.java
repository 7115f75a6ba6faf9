/*
 * Condenses a document against the user's latest message by sending it to the wrapped
 * PuppyChatter. Both URL overloads read the whole resource into one string, with UTF-8 as the
 * default charset, and hand it to the String overload.
 */
package rocks.imsofa.ai.puppychatter.rag;

import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.PuppyChatter;
import rocks.imsofa.ai.puppychatter.Response;

/**
 * asks a PuppyChatter to extract from a text what answers the last message
 */
public class PuppyChatterTextContentExtractor implements TextContentExtractor {

    protected PuppyChatter puppyChatter = null;

    public PuppyChatterTextContentExtractor(PuppyChatter puppyChatter) {
        this.puppyChatter = puppyChatter;
    }

    @Override
    public String extractTextContent(List<Conversation> messages, URL url, String charset) throws Exception {
        return extractTextContent(messages, IOUtils.toString(url, charset));
    }

    @Override
    public String extractTextContent(List<Conversation> messages, URL url) throws Exception {
        return extractTextContent(messages, url, "utf-8");
    }

    @Override
    public String extractTextContent(List<Conversation> messages, String originalContent) throws Exception {
        // Each call opens its own session and closes it in finally, even when bark throws, so no
        // chat history carries from one extraction to the next.
        String sessionId = puppyChatter.createSession();
        try {
            String conversation = messages.get(messages.size() - 1).getContent();
            // The last message's content is quoted inside the instruction, followed by CRLF and
            // the full original text; earlier messages are not sent.
            String prompt = "請從以下的文字內容，擷取出能回答\"" + conversation + "\"的內容，並以文字1000字以內表達：\r\n" + originalContent;
            Response response = puppyChatter.bark(sessionId, prompt);
            return response.getMessage();
        } finally {
            puppyChatter.closeSession(sessionId);
        }
    }

}
