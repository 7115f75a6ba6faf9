/*
 * Base class for bark callbacks that can hold a ResponseVerifier; the no-argument constructor
 * leaves the verifier null.
 */
package rocks.imsofa.ai.puppychatter;

public abstract class AbstractBarkCallback<T extends Response> implements BarkCallback<T>
{

    private ResponseVerifier responseVerifier = null;

    public AbstractBarkCallback(ResponseVerifier responseVerifier)
    {
        this.responseVerifier = responseVerifier;
    }

    public AbstractBarkCallback()
    {
    }

}
