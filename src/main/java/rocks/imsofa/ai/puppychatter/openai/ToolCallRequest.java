package rocks.imsofa.ai.puppychatter.openai;

/**
 * a tool call asked for by the model, sent back in the assistant message's tool_calls
 */
public class ToolCallRequest {
	public static class Function {
		private String name;
		private String arguments;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getArguments() {
			return arguments;
		}

		public void setArguments(String arguments) {
			this.arguments = arguments;
		}
	}

	private int index;
	private String id;
	private String type = "function";
	private Function function;
	// the answer of the ToolCallProcessor, not part of the message
	private transient String response;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Function getFunction() {
		return function;
	}

	public void setFunction(Function function) {
		this.function = function;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

}
