/*
 * Checks that Summarizer.getSummary, given five sentences and 30 as its second argument, returns a
 * non-empty text shorter than the input in which every piece between 。 or ， occurs word for word
 * in the input, so the summary is picked from the text rather than rewritten.
 */
package rocks.imsofa.ai.puppychatter.gemini;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class SummarizerTest {

    @Test
    void summaryIsMadeOfSentencesOfTheText() throws Exception {
        String text = "台灣的經濟在去年持續成長。半導體產業是台灣經濟成長的主要動力。出口金額創下歷史新高。"
                + "政府也推動新的產業政策來支持經濟發展。專家認為明年的經濟成長會趨緩。";
        String summary = Summarizer.getSummary(text, 30);
        assertFalse(summary.isEmpty());
        assertTrue(summary.length() < text.length());
        for (String sentence : summary.split("[。，]")) {
            assertTrue(text.contains(sentence), sentence);
        }
    }
}
