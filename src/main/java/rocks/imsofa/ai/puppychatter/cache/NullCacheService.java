/*
 * Cache that keeps nothing: lookups always return null, conversations come back unbound and
 * unchanged, and storing and removal do nothing, so AbstractPuppyChatter always calls the backend.
 */
package rocks.imsofa.ai.puppychatter.cache;

import java.util.List;

import rocks.imsofa.ai.puppychatter.Conversation;

public class NullCacheService implements CacheService
{

    @Override
    public Conversation getCachedReply(List<Conversation> query)
    {
        return null;
    }

    @Override
    public List<Conversation> sync2BoundConversations(List<Conversation> conversations)
    {
        return conversations;
    }

    @Override
    public void cacheReply(List<Conversation> query, Conversation reply) throws Exception
    {
    }

    @Override
    public void removeCache(List<Conversation> query) throws Exception
    {
        // do nothing;
    }

}
