/*
 * A runnable example of tool calling through OllamaPuppyChatter. It registers an "adder" tool and
 * a "normalize" tool, each described by a parameter class whose required fields carry
 * JsonProperty(required = true). It installs a ToolCallProcessor that computes the results
 * locally, sends one prompt in a new session, prints the final message and closes the session.
 */
package rocks.imsofa.ai.puppychatter.ollama;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import rocks.imsofa.ai.puppychatter.Response;
import rocks.imsofa.ai.puppychatter.openai.OpenAICompatiblePromptParameters;
import rocks.imsofa.ai.puppychatter.openai.Tool;
import rocks.imsofa.ai.puppychatter.openai.ToolCallProcessor;
import rocks.imsofa.ai.puppychatter.openai.ToolCallRequest;

public class Test {
	/**
	 * Parameter schema for "adder". Because a and b are marked required, the schema built from
	 * this class lists both under "required".
	 */
	public static class FunctionParameters {
		@JsonProperty(required = true)
		private int a;
		@JsonProperty(required = true)
		private int b;

		public FunctionParameters(int a, int b) {
			this.a = a;
			this.b = b;
		}

		public int getA() {
			return a;
		}

		public void setA(int a) {
			this.a = a;
		}

		public int getB() {
			return b;
		}

		public void setB(int b) {
			this.b = b;
		}

	}

	/**
	 * Parameter schema for "normalize". Only field a goes into the generated schema, and the
	 * constructor keeps only its first argument.
	 */
	public static class UnaryFunctionParameters {
		@JsonProperty(required = true)
		private int a;

		public UnaryFunctionParameters(int a, int b) {
			this.a = a;
		}

		public int getA() {
			return a;
		}

		public void setA(int a) {
			this.a = a;
		}

	}

	/**
	 * A structured-output shape: name and description are marked required, while versions is
	 * optional in the generated schema.
	 */
	public static class LanguageDescription {
		@JsonProperty(required = true)
		private String name;
		@JsonProperty(required = true)
		private String description;
		private List<String> versions;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public List<String> getVersions() {
			return versions;
		}

		public void setVersions(List<String> versions) {
			this.versions = versions;
		}
	}

	public static void main(String args[]) throws Exception {
		OllamaPuppyChatter modelPuppyChatter = new OllamaPuppyChatter("qwen3:0.6b", null);
		String sessionName = modelPuppyChatter.createSession();
		OpenAICompatiblePromptParameters parameters = new OpenAICompatiblePromptParameters("user");
		// These tool names must match the strings compared in processToolCallRequest, since the
		// model answers with the name of the tool it picked.
		parameters.setTools(List.of(new Tool("adder", "add two numbers", FunctionParameters.class),
				new Tool("normalize", "get the normalized number of the given argument", UnaryFunctionParameters.class)));
		modelPuppyChatter.setToolCallProcessor(new ToolCallProcessor() {
			@Override
			public String processToolCallRequest(ToolCallRequest t) {
				Gson gson = new Gson();
				// Arguments arrive as a JSON string. Gson reads JSON numbers into a Map as Double,
				// so each value is turned back into text and parsed again, which accepts both
				// numbers and numeric strings: {"a":1,"b":3} gives 1.0 + 3.0 = "4.0".
				Map arguments = gson.fromJson(t.getFunction().getArguments(), Map.class);
				if ("adder".equals(t.getFunction().getName())) {
					Double a = Double.parseDouble(arguments.get("a") + "");
					Double b = Double.parseDouble(arguments.get("b") + "");
					return (a + b) + "";
				} else if ("normalize".equals(t.getFunction().getName())) {
					Double a = Double.parseDouble(arguments.get("a") + "");
					// Squares the integer part of a: 4.0 gives "16.0", and 2.7 gives 2 squared,
					// "4.0".
					return Math.pow(a.intValue(), 2) + "";
				} else {
					// Any other tool name yields null as the tool result.
					return null;
				}
			}
		});
		// The prompt asks for two chained calls: adder(1, 3) returns "4.0", then normalize(4)
		// returns "16.0". The model's reply after those calls is what gets printed.
		Response response = modelPuppyChatter.bark(sessionName,
				"use the adder tool to calculate the added number of 1, 3, and then use the normalize tool to calculate the square of the number",
				parameters);
		System.out.println("message=" + response.getMessage());
		modelPuppyChatter.closeSession(sessionName);

	}
}
