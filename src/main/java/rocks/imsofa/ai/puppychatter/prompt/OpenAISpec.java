/*
 * Declares a paired setter and getter for a raw Class held as a JSON schema.
 */
package rocks.imsofa.ai.puppychatter.prompt;

public interface OpenAISpec {
    public void setJsonSchema(Class clazz);

    public Class getJsonSchema();
}
