/*
 * Holds one chat message as a role string and its content, both null when built with the
 * no-argument constructor and changeable through setters.
 */
package rocks.imsofa.ai.puppychatter;

/**
 * a message of a chat, sent as an OpenAI chat message: {"role", "content"}
 */
public class Conversation
{
    protected String role;
    protected String content;

    public Conversation()
    {
    }

    public Conversation(String role, String content)
    {
        this.role = role;
        this.content = content;
    }

    public String getRole()
    {
        return role;
    }

    public void setRole(String role)
    {
        this.role = role;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    @Override
    public Conversation clone()
    {
        // Copies through the constructor instead of super.clone(), so cloning a subclass instance
        // gives back a plain Conversation.
        return new Conversation(role, content);
    }
}
