package rocks.imsofa.ai.puppychatter;

/**
 * this interface defines the behavior of a callback used with bark API.
 *
 * @param <T> should extends Response as well
 */
public interface BarkCallback<T extends Response>
{

    /**
     * done is true on the last chunk for this reply.
     */
    void responseChunkReceived(T response, boolean done);

    void finalVerificationResult(VerificationResult result);
}
