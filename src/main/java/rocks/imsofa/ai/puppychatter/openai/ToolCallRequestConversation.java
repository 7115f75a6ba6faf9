/*
 * An assistant message that asks for tool calls. processResponseStreamFromLLMProviders fills it
 * with role "assistant", empty content and the calls, then appends it just before the matching
 * tool result. Field names are snake case because Gson serializes fields under their declared
 * names, which here match the wire keys.
 */
package rocks.imsofa.ai.puppychatter.openai;

import java.util.List;

import rocks.imsofa.ai.puppychatter.Conversation;

public class ToolCallRequestConversation extends Conversation {
	protected String refusal;
	protected String reasoning;
	protected List<ToolCallRequest> tool_calls;

	public ToolCallRequestConversation(String role, String content, String refusal, String reasoning,
			List<ToolCallRequest> tool_calls) {
		super(role, content);
		this.refusal = refusal;
		this.reasoning = reasoning;
		this.tool_calls = tool_calls;
	}

	public ToolCallRequestConversation() {

	}

	public String getRefusal() {
		return refusal;
	}

	public void setRefusal(String refusal) {
		this.refusal = refusal;
	}

	public String getReasoning() {
		return reasoning;
	}

	public void setReasoning(String reasoning) {
		this.reasoning = reasoning;
	}

	public List<ToolCallRequest> getTool_calls() {
		return tool_calls;
	}

	public void setTool_calls(List<ToolCallRequest> tool_calls) {
		this.tool_calls = tool_calls;
	}

	@Override
	public ToolCallRequestConversation clone() {
		// Shallow copy: the clone shares the same tool_calls list and its ToolCallRequest objects.
		return new ToolCallRequestConversation(this.role, this.content, this.refusal, this.reasoning, this.tool_calls);
	}

}
