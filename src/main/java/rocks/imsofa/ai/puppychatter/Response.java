/*
 * Collects the outcome of one chat call: the reply text, an error flag with its message, and the
 * list of messages that made up the prompt. Every field starts unset (null, or false for error)
 * until a setter fills it, and lastPrompt keeps whatever list the caller passes.
 */
package rocks.imsofa.ai.puppychatter;

import java.util.List;

public class Response
{
    protected String message;
    protected boolean error;
    protected String errorMessage;
    protected List<Conversation> lastPrompt;

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public boolean isError()
    {
        return error;
    }

    public void setError(boolean error)
    {
        this.error = error;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public List<Conversation> getLastPrompt()
    {
        return lastPrompt;
    }

    public void setLastPrompt(List<Conversation> lastPrompt)
    {
        this.lastPrompt = lastPrompt;
    }
}
