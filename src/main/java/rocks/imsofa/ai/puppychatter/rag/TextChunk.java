/*
 * Holds one string as a chunk and returns it unchanged, including null.
 */
package rocks.imsofa.ai.puppychatter.rag;

public class TextChunk implements Chunk {

    private String textContent = null;
    
    public TextChunk(String textContent) {
        this.textContent = textContent;
    }

    @Override
    public String getTextContent() {
        return textContent;
    }
    
}
