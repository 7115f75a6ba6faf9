/*
 * Returns the one chunk list given at construction on every call, whatever the session, parameters
 * or messages; all other behaviour comes from AbstractTextRagHandler.
 */
package rocks.imsofa.ai.puppychatter.rag;

import java.util.List;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.PromptParameters;

public class SimpleRagHandler extends AbstractTextRagHandler{

    private List<Chunk> chunks = null;
    
    public SimpleRagHandler(List<Chunk> chunks) {
        this.chunks = chunks;
    }

    @Override
    public List<Chunk> getChunks(String sessionId, PromptParameters parameters, List<Conversation> messages) throws Exception {
        return chunks;
    }
    
    
}
