/*
 * Prompt parameters for the AQA chatter. They carry a role, the FactSource that supplies grounding
 * content, and the handler used to query that source. Both the source and the handler can be
 * replaced after construction through their setters.
 */
package rocks.imsofa.ai.puppychatter.gemini;

import rocks.imsofa.ai.puppychatter.PromptParameters;

public class GeminiAqaPromptParameters extends PromptParameters {

    /**
     * Grounding source for the prompt, taken from the constructor, and left null if the caller
     * passes null.
     */
    protected FactSource source = null;
    private GeminiAqaPuppyChatter.FactSourceQueryHandler factSourceQueryHandler = null;

    public GeminiAqaPromptParameters(String role, FactSource source) {
        // Two-argument form that supplies a new DefaultFactSourceQueryHandler, so each instance
        // gets its own handler.
        this(role, source, new GeminiAqaPuppyChatter.DefaultFactSourceQueryHandler());
    }

    public GeminiAqaPromptParameters(String role, FactSource source, GeminiAqaPuppyChatter.FactSourceQueryHandler factSourceQueryHandler) {
        super(role);
        this.source = source;
        this.factSourceQueryHandler = factSourceQueryHandler;
    }

    public FactSource getSource() {
        return source;
    }

    public void setSource(FactSource source) {
        this.source = source;
    }

    public GeminiAqaPuppyChatter.FactSourceQueryHandler getFactSourceQueryHandler() {
        return factSourceQueryHandler;
    }

    public void setFactSourceQueryHandler(GeminiAqaPuppyChatter.FactSourceQueryHandler factSourceQueryHandler) {
        this.factSourceQueryHandler = factSourceQueryHandler;
    }
}
