/*
 * Runs one requested tool and returns its result as text.
 */
package rocks.imsofa.ai.puppychatter.openai;

public interface ToolCallProcessor {
	public String processToolCallRequest(ToolCallRequest tcr);
}
