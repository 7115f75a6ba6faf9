/*
 * Response that also carries an answerability score next to the inherited message content.
 */
package rocks.imsofa.ai.puppychatter.gemini;

import rocks.imsofa.ai.puppychatter.Response;

public class GeminiAqaResponse extends Response {
    /**
     * Stays 0 until setAnswerability is called.
     */
    protected double answerability = 0;

    public double getAnswerability() {
        return answerability;
    }

    public void setAnswerability(double answerability) {
        this.answerability = answerability;
    }
}
