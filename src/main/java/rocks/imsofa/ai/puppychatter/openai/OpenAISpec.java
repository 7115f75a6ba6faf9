/*
 * Declares getters and setters for a structured-output schema class and a tool list.
 */
package rocks.imsofa.ai.puppychatter.openai;

import java.util.List;

public interface OpenAISpec {
	Class getJsonSchema();

	void setJsonSchema(Class jsonSchema);
	
	List<Tool> getTools();

	void setTools(List<Tool> tools);
}
