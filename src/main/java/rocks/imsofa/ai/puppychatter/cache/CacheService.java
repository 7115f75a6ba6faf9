package rocks.imsofa.ai.puppychatter.cache;

import java.util.List;

import rocks.imsofa.ai.puppychatter.Conversation;

/**
 * A bound list's entries carry their cache location. Callers keep the returned list as session
 * history, so an implementation may return the input itself.
 */
public interface CacheService
{
    /**
     * get a reply from current cache, whether part of the query has got a relative reply or not
     *
     * @param query
     * @return
     */
    Conversation getCachedReply(List<Conversation> query) throws Exception;

    /**
     * cache the reply for future queries
     *
     * @param query
     * @param reply
     */
    void cacheReply(List<Conversation> query, Conversation reply) throws Exception;

    /**
     * migrate the query to a bound query if not so to get it ready for cache
     *
     * @param query
     * @return
     */
    List<Conversation> sync2BoundConversations(List<Conversation> query) throws Exception;

    /**
     * clean up whole branch of cache start from this query
     *
     * @param query
     * @throws java.lang.Exception
     */
    void removeCache(List<Conversation> query) throws Exception;
}
