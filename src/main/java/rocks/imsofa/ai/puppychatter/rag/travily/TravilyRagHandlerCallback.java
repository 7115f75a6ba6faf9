/*
 * Hooks that pick a query from the conversation, filter each incoming item, and decide whether
 * gathering continues.
 */
package rocks.imsofa.ai.puppychatter.rag.travily;

import java.util.List;
import java.util.Map;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.rag.Chunk;

public interface TravilyRagHandlerCallback {
    public String getQuery(List<Conversation> messages);
    boolean accept(List<Chunk> currentChunks, Map nextItem);
    boolean moveOn(List<Chunk> chunks);
}
