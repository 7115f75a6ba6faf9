/*
 * Thin wrapper that sends text to HanLP's extractive summarizer, with the given length limit.
 */
package rocks.imsofa.ai.puppychatter.gemini;

import com.hankcs.hanlp.HanLP;

import rocks.imsofa.ai.puppychatter.BarkException;

public class Summarizer {
    public static String getSummary(String original, int words) throws BarkException{
        String summary = HanLP.getSummary(original, words);
        return summary;
    }
}
