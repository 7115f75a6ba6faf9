package rocks.imsofa.ai.puppychatter;

/**
 * verification result of the returned response, and an action is expected to be performed
 */
public enum VerificationResult
{
    GOOD,// great, just return the response back to the caller, the Chatter will cache it if a cache service is provided
    /**
     * AbstractPuppyChatter keeps retrying for as long as this is returned.
     */
    TRY_AGAIN,// just try again, this means there should be possible errors occurred
    GIVE_UP// give up with error message in Response
}
