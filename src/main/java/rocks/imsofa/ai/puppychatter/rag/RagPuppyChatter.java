/*
 * Adds a get/set pair for a RagHandler to a PuppyChatter, keeping its prompt-parameter and
 * response types.
 */
package rocks.imsofa.ai.puppychatter.rag;

import rocks.imsofa.ai.puppychatter.PromptParameters;
import rocks.imsofa.ai.puppychatter.PuppyChatter;
import rocks.imsofa.ai.puppychatter.Response;

public interface RagPuppyChatter<T extends PromptParameters, S extends Response> extends PuppyChatter<T, S>{

    public void setRagHandler(RagHandler textRagHandler);
     public RagHandler getRagHandler();
    
}
