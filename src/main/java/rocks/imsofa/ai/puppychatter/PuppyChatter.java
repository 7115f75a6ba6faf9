/*
 * Contract for session-based chat: create a session, send prompts that either block for a response
 * or stream into a callback, optionally with explicit parameters, then close the session.
 */
package rocks.imsofa.ai.puppychatter;

public interface PuppyChatter<T extends PromptParameters, S extends Response> {

    String createSession();

    S bark(String sessionId, String prompt) throws BarkException;

    void bark(String sessionId, String prompt, BarkCallback<S> callback) throws BarkException;

    S bark(String sessionId, String prompt, T parameters) throws BarkException;

    void bark(String sessionId, String prompt, T parameters, BarkCallback<S> barkCallback) throws BarkException;

    void closeSession(String sessionId);
}
