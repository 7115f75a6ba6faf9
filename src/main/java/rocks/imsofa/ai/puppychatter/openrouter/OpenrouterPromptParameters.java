/*
 * Parameter type for OpenRouter requests that keeps every behaviour of the OpenAI-compatible
 * parameters.
 */
package rocks.imsofa.ai.puppychatter.openrouter;

import rocks.imsofa.ai.puppychatter.openai.OpenAICompatiblePromptParameters;

public class OpenrouterPromptParameters extends OpenAICompatiblePromptParameters {

    public OpenrouterPromptParameters(String role) {
        super(role);
    }
    
}
