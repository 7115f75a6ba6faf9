/*
 * Contract for a grounding source: it builds a request payload from the conversation messages and
 * can produce a text summary of its content.
 */
package rocks.imsofa.ai.puppychatter.gemini;

import java.util.List;
import java.util.Map;

import rocks.imsofa.ai.puppychatter.Conversation;

public interface FactSource {
    public Map toJsonPayload(List<Conversation> messages);

    public String getSummary() throws Exception;
}
