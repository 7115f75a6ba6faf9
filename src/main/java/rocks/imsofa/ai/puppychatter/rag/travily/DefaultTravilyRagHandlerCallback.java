/*
 * Default callback that accepts every candidate item, keeps gathering while the chunks' combined
 * text is under 10000 characters, and uses the newest message's content as the query.
 */
package rocks.imsofa.ai.puppychatter.rag.travily;

import java.util.List;
import java.util.Map;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.rag.Chunk;

public class DefaultTravilyRagHandlerCallback implements TravilyRagHandlerCallback {
    @Override
    public boolean accept(List<Chunk> currentChunks, Map nextItem) {
        return true;
    }

    @Override
    public boolean moveOn(List<Chunk> chunks) {
        // keep going while the combined text of the chunks is under 10000 characters
        long totalLength = 0L;
        for (Chunk chunk : chunks) {
            totalLength += chunk.getTextContent().length();
        }
        System.out.println("totalLength=" + totalLength);
        // Chunks of 6000 and 3999 characters total 9999, so this returns true; one more character
        // reaches 10000 and it returns false.
        if (totalLength < 10000) {
            return true;
        }
        return false;
    }

    @Override
    public String getQuery(List<Conversation> messages) {
        return messages.get(messages.size() - 1).getContent();
    }
}
