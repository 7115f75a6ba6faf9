/*
 * Supplies default Tavily retrieval decisions: every result item is accepted, more results are
 * requested while the collected chunk text totals under 10000 characters, and the query is the
 * content of the last conversation message.
 */
package rocks.imsofa.ai.puppychatter.rag.tavily;

import java.util.List;
import java.util.Map;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.rag.Chunk;

public class DefaultTavilyRagHandlerCallback implements TavilyRagHandlerCallback {
    @Override
    public boolean accept(List<Chunk> currentChunks, Map nextItem) {
        return true;
    }

    @Override
    public boolean moveOn(List<Chunk> chunks) {
        long totalLength = 0;
        for (Chunk chunk : chunks) {
            totalLength += chunk.getTextContent().length();
        }
        System.out.println("totalLength=" + totalLength);
        // For example, chunks of 6000 and 5000 characters total 11000, so this returns false and
        // stops further results.
        if (totalLength < 10000) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getQuery(List<Conversation> messages) {
        // Expects a non-empty list; with no messages the index is -1.
        return messages.get(messages.size() - 1).getContent();
    }
}
