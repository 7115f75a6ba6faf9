/*
 * Adds the OpenAISpec settings to the prompt parameters: a class whose JSON schema the reply
 * should follow, and a list of tools the model may call. Both stay null until set.
 */
package rocks.imsofa.ai.puppychatter.openai;

import java.util.List;

import rocks.imsofa.ai.puppychatter.PromptParameters;

public class OpenAICompatiblePromptParameters extends PromptParameters implements OpenAISpec {
	protected Class jsonSchema = null;
	protected List<Tool> tools = null;

	public OpenAICompatiblePromptParameters(String role) {
		super(role);
	}

	@Override
	public Class getJsonSchema() {
		return jsonSchema;
	}

	@Override
	public void setJsonSchema(Class jsonSchema) {
		this.jsonSchema = jsonSchema;
	}

	@Override
	public List<Tool> getTools() {
		return tools;
	}

	@Override
	public void setTools(List<Tool> tools) {
		this.tools = tools;
	}

}
