package rocks.imsofa.ai.puppychatter.rag.googlesearch;

import java.util.List;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.rag.Chunk;
import rocks.imsofa.ai.puppychatter.rag.TextContentExtractor;

/**
 * Callbacks that steer a Google-search retrieval: which query to run, which result items to take
 * given the chunks already gathered, and when to stop.
 */
public interface GoogleSearchRagHandlerCallback {
    /**
     * send the conversation to allow the implementation to extract the last search query
     * @return search query
     */
    String getQuery(List<Conversation> messages);

    /**
     * get the html page content extractor to extract text content from html content
     */
    TextContentExtractor getHtmlPageContentExtractor();

    /**
     * allow the implementation to accept the next item in the search result
     */
    boolean accept(List<Chunk> currentChunks, String nextItem);

    /**
     * allow the implementation to decide whether to continue with more search results
     */
    boolean moveOn(List<Chunk> chunks);

}
