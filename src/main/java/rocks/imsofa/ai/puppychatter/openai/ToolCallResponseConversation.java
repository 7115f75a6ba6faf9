/*
 * A "tool" message that carries a tool's result, the id of the call it answers and the tool name.
 * It is appended right after the request message holding that call. tool_call_id keeps its
 * snake-case name because Gson writes fields as declared.
 */
package rocks.imsofa.ai.puppychatter.openai;

import rocks.imsofa.ai.puppychatter.Conversation;

public class ToolCallResponseConversation extends Conversation {
	protected String tool_call_id = null;
	protected String name = null;

	public ToolCallResponseConversation(String role, String content, String toolCallId, String name) {
		super(role, content);
		this.tool_call_id = toolCallId;
		this.name = name;
	}

	public String getTool_call_id() {
		return tool_call_id;
	}

	public void setTool_call_id(String toolCallId) {
		this.tool_call_id = toolCallId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public ToolCallResponseConversation clone() {
		// Copies role, content, call id and name into a new instance.
		ToolCallResponseConversation c = new ToolCallResponseConversation(this.role, this.content, this.tool_call_id,
				this.name);
		return c;
	}

}
