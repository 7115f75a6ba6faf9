/*
 * Carries the per-prompt settings: the role the prompt is sent under, fixed at construction, and a
 * ResponseVerifier that judges each reply, which a setter can swap for another verifier.
 */
package rocks.imsofa.ai.puppychatter;

public class PromptParameters
{
    protected String role;
    // by default, give up on an erroneous response and accept any other
    protected ResponseVerifier responseVerifier = response -> response.isError() ? VerificationResult.GIVE_UP : VerificationResult.GOOD;

    public PromptParameters(String role)
    {
        this.role = role;
    }

    public String getRole()
    {
        return role;
    }

    public ResponseVerifier getResponseVerifier()
    {
        return responseVerifier;
    }

    public void setResponseVerifier(ResponseVerifier responseVerifier)
    {
        this.responseVerifier = responseVerifier;
    }
}
