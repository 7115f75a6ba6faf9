/*
 * Leaves the other RagHandler methods to subclasses and builds a new Conversation that keeps the
 * last message's role, without changing the messages list.
 */
package rocks.imsofa.ai.puppychatter.rag;

import java.util.List;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.PromptParameters;

/**
 * puts the text of the chunks before the last prompt
 */
public abstract class AbstractTextRagHandler implements RagHandler {

    @Override
    public Conversation transformLastPrompt(String sessionId, PromptParameters promptParameters, List<Conversation> messages, List<Chunk> chunks) {
        StringBuilder sb = new StringBuilder();
        for (Chunk chunk : chunks) {
            // Each chunk's text ends with CRLF, so chunks "a" and "b" with prompt "q" give
            // "a\r\nb\r\nq"; with no chunks the content stays as it was.
            sb.append(chunk.getTextContent()).append("\r\n");
        }
        // messages must not be empty, or get(-1) throws.
        Conversation lastConversation = messages.get(messages.size() - 1);
        return new Conversation(lastConversation.getRole(), sb.append(lastConversation.getContent()).toString());
    }

}
