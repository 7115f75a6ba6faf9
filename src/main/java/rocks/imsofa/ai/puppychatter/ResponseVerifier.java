package rocks.imsofa.ai.puppychatter;

/**
 * verifier to verify whether the response provided by the backend server is good enough and remediation is needed
 * the Response might be normal success response or erroneous response
 */
public interface ResponseVerifier
{
    /**
     * Called on cached and fresh replies. TRY_AGAIN resends the identical request.
     */
    public VerificationResult verify(Response response);
}
