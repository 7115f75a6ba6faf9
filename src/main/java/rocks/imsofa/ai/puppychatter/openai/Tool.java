package rocks.imsofa.ai.puppychatter.openai;

/**
 * a function the model may call, its parameters described by the JSON schema of parametersClass
 */
public class Tool {
	private String name;
	private String description;
	private Class parametersClass;

	public Tool(String name, String description, Class parametersClass) {
		this.name = name;
		this.description = description;
		this.parametersClass = parametersClass;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Class getParametersClass() {
		return parametersClass;
	}

}
