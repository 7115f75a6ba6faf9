/*
 * Declares a piece of retrievable text that exposes its content as one string.
 */
package rocks.imsofa.ai.puppychatter.rag;

public interface Chunk {

    public String getTextContent();
    
}
