/*
 * Keeps a message history for each chat session and sends every new prompt, with that history, to
 * a backend that subclasses supply, with an optional reply cache in front. Every public bark
 * overload ends in the private _bark. It appends the prompt, tries the cache, and then calls one
 * of the two abstract _bark methods: the streaming one when a callback is given, the blocking one
 * otherwise. Blocking replies go to the parameters' verifier and are retried while it answers
 * TRY_AGAIN. On GOOD the reply is cached and appended to the history. Sessions must come from
 * createSession before bark, and closeSession forgets them.
 */
package rocks.imsofa.ai.puppychatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

import rocks.imsofa.ai.puppychatter.cache.CacheService;

public abstract class AbstractPuppyChatter<T extends PromptParameters, S extends Response> implements PuppyChatter<T, S>
{
    /**
     * Maps a session id to its messages; _bark may store a new, cache-bound list under the same
     * id, so callers should always read the list through this map.
     */
    protected Map<String, List<Conversation>> sessionHistory = new HashMap<>();
    /**
     * When null, as after the no-argument constructor, _bark skips every cache step.
     */
    protected CacheService cacheService = null;
    /**
     * Role given to backend replies when they are appended to the history.
     */
    protected String replyRole = "assistant";

    public AbstractPuppyChatter(CacheService cacheService, String replyRole)
    {
        this.cacheService = cacheService;
        this.replyRole = replyRole;
    }

    public AbstractPuppyChatter()
    {

    }

    @Override
    public String createSession()
    {
        String sessionId = UUID.randomUUID().toString();
        sessionHistory.put(sessionId, new ArrayList<>());
        return sessionId;
    }

    @Override
    public void bark(String sessionId, String prompt, T parameters, BarkCallback<S> barkCallback) throws BarkException
    {
        _bark(sessionId, prompt, parameters, barkCallback);
    }

    @Override
    public S bark(String sessionId, String prompt, T parameters) throws BarkException
    {
        return _bark(sessionId, prompt, parameters, null);
    }

    @Override
    public void bark(String sessionId, String prompt, BarkCallback<S> barkCallback) throws BarkException
    {
        bark(sessionId, prompt, createDefaultPromptParameter(), barkCallback);
    }

    @Override
    public S bark(String sessionId, String prompt) throws BarkException
    {

        return bark(sessionId, prompt, createDefaultPromptParameter());
    }

    /**
     * Streaming backend call; the base class does not verify, cache or store what it produces.
     */
    abstract protected void _bark(String sessionId, List<Conversation> messages, T parameters, BarkCallback<S> barkCallback) throws Exception;

    /**
     * Blocking backend call over the whole history, including the new prompt; it can be called
     * again with the same messages after each TRY_AGAIN.
     */
    abstract protected S _bark(String sessionId, List<Conversation> messages, T parameters) throws Exception;

    @Override
    public void closeSession(String sessionId)
    {
        sessionHistory.remove(sessionId);
    }

    abstract protected T createDefaultPromptParameter();

    /**
     * Used only on a cache hit, to wrap the cached reply as a response the verifier can judge.
     */
    abstract protected S createResponseFromConversation(List<Conversation> query, Conversation reply);

    private S _bark(String sessionId, String prompt, T parameters, BarkCallback<S> barkCallback) throws BarkException
    {
        // Null for an id that createSession never returned or that is already closed, so the add
        // below fails for such an id.
        List<Conversation> messages = sessionHistory.get(sessionId);
        Conversation newMessage = createConversationFromPrompt(prompt, parameters);

        messages.add(newMessage);

        // Checked once, so the same decision covers both the lookup and the storing of the reply.
        boolean cacheable = isCacheable(sessionId, messages, parameters);

        if (cacheService != null && cacheable)
        {
            try
            {
                // Replaces plain messages with cache-bound ones; with FileSystemCacheService this
                // also creates the folder chain for the history.
                messages = cacheService.sync2BoundConversations(messages);
            }
            catch (Exception ex)
            {
                throw new BarkException(ex);
            }
        }

        // Stores the possibly new list so that later turns build on the bound messages.
        sessionHistory.put(sessionId, messages);

        if (cacheService != null && cacheable)
        {
            // now check if there is existing conversation that can be used as reply
            try
            {
                Conversation c = cacheService.getCachedReply(messages);

                if (c != null)
                {
                    S response = createResponseFromConversation(messages, c);

                    // A cached reply is used only when the verifier rates it GOOD; otherwise the
                    // code goes on to a live backend call.
                    if (parameters.getResponseVerifier().verify(response).equals(VerificationResult.GOOD))
                    {
                        LoggerFactory.getLogger(getClass()).info("reply obtained from cache");
                        messages.add(c);
                        if (barkCallback == null)
                            return response;

                        // On a cache hit the callback gets the whole reply as one final chunk,
                        // with done set to true.
                        barkCallback.responseChunkReceived(response, true);

                        return null;
                    }
                }
            }
            catch (Exception ex)
            {
                throw new BarkException(ex);
            }

        }

        LoggerFactory.getLogger(getClass()).info("cache not available, bark at the underlying service");

        // The streaming path returns null here without verifying the reply or adding it to the
        // history.
        if (barkCallback != null)
        {
            try
            {
                _bark(sessionId, messages, parameters, barkCallback);
            }
            catch (Exception ex)
            {
                Logger.getLogger(AbstractPuppyChatter.class.getName()).log(Level.SEVERE, null, ex);
                throw new BarkException(ex);
            }

            return null;
        }

        S response = null;

        try
        {
            response = _bark(sessionId, messages, parameters);
        }
        catch (Exception ex)
        {
            System.out.println("something wrong " + ex);
            throw new BarkException(ex);
        }

        VerificationResult responseQuality = parameters.getResponseVerifier().verify(response);
        LoggerFactory.getLogger(getClass()).info("verification result: " + responseQuality);

        // Calls the backend again as long as the verifier keeps answering TRY_AGAIN; any exception
        // ends the loop.
        while (responseQuality.equals(VerificationResult.TRY_AGAIN))
        {
            // try again
            try
            {
                response = _bark(sessionId, messages, parameters);
                responseQuality = parameters.getResponseVerifier().verify(response);
                LoggerFactory.getLogger(getClass()).info("verification result: " + responseQuality);
            }
            catch (Exception ex)
            {
                throw new BarkException(ex);
            }

        }

        if (responseQuality.equals(VerificationResult.GOOD))
        {
            // Only the response's message text is kept in the history, under replyRole.
            Conversation replyMessage = new Conversation(replyRole, response.getMessage());

            // bound the reply
            if (cacheService != null && cacheable)
            {
                try
                {
                    // Binding returns the same list when every message is already bound; the reply
                    // is then filed under that exact history.
                    messages = cacheService.sync2BoundConversations(messages);
                    cacheService.cacheReply(messages, replyMessage);
                }
                catch (Exception ex)
                {
                    throw new BarkException(ex);
                }
            }

            messages.add(replyMessage);

            sessionHistory.put(sessionId, messages);
            return response;
        }

        // Reached for GIVE_UP: the prompt stays in the history but no reply is added, and the
        // response, flagged as an error, travels inside the exception.
        response.setError(true);
        throw new BarkException(response);
    }

    /**
     * create a conversation from a given prompt
     *
     * @param prompt
     * @param parameters
     * @return
     */
    protected Conversation createConversationFromPrompt(String prompt, T parameters)
    {
        return new Conversation(parameters.getRole(), prompt);
    }

    protected boolean isCacheable(String sessionId, List<Conversation> messages, T parameters)
    {
        // By default every request is cacheable; subclasses can return false to skip both the
        // lookup and the storing for a call.
        return true;
    }
}
