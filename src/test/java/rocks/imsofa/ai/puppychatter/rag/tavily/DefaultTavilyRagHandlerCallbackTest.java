/*
 * Checks DefaultTavilyRagHandlerCallback: getQuery must take the content of the last conversation,
 * and moveOn decides by the total length of the chunks.
 */
package rocks.imsofa.ai.puppychatter.rag.tavily;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.rag.TextChunk;

public class DefaultTavilyRagHandlerCallbackTest {

    private final DefaultTavilyRagHandlerCallback callback = new DefaultTavilyRagHandlerCallback();

    @Test
    void queriesTheLastMessage() {
        assertEquals("second", callback.getQuery(List.of(new Conversation("user", "first"), new Conversation("user", "second"))));
    }

    @Test
    void movesOnUnderTenThousandCharacters() {
        // 4,999 plus 5,000 is 9,999 characters and moves on, while 5,000 plus 5,000 reaches 10,000
        // and does not, so moving on needs a total under 10,000.
        assertTrue(callback.moveOn(List.of(new TextChunk("a".repeat(4999)), new TextChunk("b".repeat(5000)))));
        assertFalse(callback.moveOn(List.of(new TextChunk("a".repeat(5000)), new TextChunk("b".repeat(5000)))));
    }
}
