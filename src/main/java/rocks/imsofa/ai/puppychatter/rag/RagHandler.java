/*
 * Contract for retrieval: getChunks finds text pieces for a session's conversation, and
 * transformLastPrompt builds a replacement last message from a supplied chunk list.
 */
package rocks.imsofa.ai.puppychatter.rag;

import java.util.List;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.PromptParameters;

public interface RagHandler {

    public List<Chunk> getChunks(String sessionId, PromptParameters promptParameters, List<Conversation> messages) throws Exception;

    public Conversation transformLastPrompt(String sessionId, PromptParameters promptParameters, List<Conversation> messages, List<Chunk> chunks);
    
}
