package rocks.imsofa.ai.puppychatter.rag.tavily;

import java.util.List;
import java.util.Map;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.rag.Chunk;

/**
 * Same hooks as the Google-search callback, except each result item reaches accept as a raw Map
 * rather than a String.
 */
public interface TavilyRagHandlerCallback {
    /**
     * send the conversation to allow the implementation to extract the last search query
     */
    String getQuery(List<Conversation> messages);

    /**
     * allow the implementation to accept the next item in the search result
     */
    boolean accept(List<Chunk> currentChunks, Map nextItem);

    /**
     * allow the implementation to decide whether to continue with more search results
     */
    boolean moveOn(List<Chunk> chunks);
}
