/*
 * Sends chat requests to an OpenAI-compatible endpoint and turns the replies into Response
 * objects, with support for tool calls and structured output. Each _bark asks the subclass for
 * RequestParameters and lets an optional RagHandler rewrite the user's prompt. It then serializes
 * model, messages, tools and schema into one payload and reads the reply through the subclass's
 * StreamResultIterator. processResponseStreamFromLLMProviders either forwards streamed deltas to a
 * callback or parses one full reply. When that reply requests a tool, it runs one call, appends
 * the request and its result to messages and calls _bark again, until no unanswered call remains.
 * Calls that already have an answer are remembered per session in toolCallRequests.
 */
package rocks.imsofa.ai.puppychatter.openai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.kevinsawicki.http.HttpRequest;
import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfig;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaVersion;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;
import org.slf4j.LoggerFactory;

import rocks.imsofa.ai.puppychatter.BarkCallback;
import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.Response;
import rocks.imsofa.ai.puppychatter.cache.CacheService;
import rocks.imsofa.ai.puppychatter.rag.Chunk;
import rocks.imsofa.ai.puppychatter.rag.RagHandler;
import rocks.imsofa.ai.puppychatter.rag.RagPuppyChatter;

public abstract class OpenAICompatibleInputStreamPuppyChatter<S extends OpenAICompatiblePromptParameters, T extends Response>
		extends OpenAICompatiblePuppyChatter<S, T> implements RagPuppyChatter<S, T> {

	/**
	 * When null, preprocessMessages leaves the outgoing messages as they are.
	 */
	protected RagHandler ragHandler = null;

	/**
	 * Subclasses split the HTTP reply into strings. The non-streaming path joins them all and
	 * parses the result as one JSON document, while the streaming path parses each string as its
	 * own chunk.
	 */
	public static abstract class StreamResultIterator {
		protected InputStream inputStream;

		public StreamResultIterator(InputStream inputStream) {
			this.inputStream = inputStream;
		}

		abstract public String next();

		abstract public boolean hasNext();
	}

	/**
	 * Per-request bundle built by getRequestParameters. effectiveMessages is the list that is
	 * actually sent and may be rewritten by RAG. httpRequest is the prepared request that
	 * constructPayloadAndSend writes the body to.
	 */
	public static class RequestParameters {
		private String sessionId;
		private String model;
		private List<Conversation> effectiveMessages;
		private List<Conversation> originalMessages;
		private OpenAICompatiblePromptParameters parameters;
		private boolean stream;
		private HttpRequest httpRequest;

		/**
		 * hashCode and equals cover all seven fields, including the HttpRequest, so two bundles
		 * match only if their requests are equal too.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
			result = prime * result + ((model == null) ? 0 : model.hashCode());
			result = prime * result + ((effectiveMessages == null) ? 0 : effectiveMessages.hashCode());
			result = prime * result + ((originalMessages == null) ? 0 : originalMessages.hashCode());
			result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
			// 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
			result = prime * result + (stream ? 1231 : 1237);
			result = prime * result + ((httpRequest == null) ? 0 : httpRequest.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RequestParameters other = (RequestParameters) obj;
			if (sessionId == null) {
				if (other.sessionId != null)
					return false;
			} else if (!sessionId.equals(other.sessionId))
				return false;
			if (model == null) {
				if (other.model != null)
					return false;
			} else if (!model.equals(other.model))
				return false;
			if (effectiveMessages == null) {
				if (other.effectiveMessages != null)
					return false;
			} else if (!effectiveMessages.equals(other.effectiveMessages))
				return false;
			if (originalMessages == null) {
				if (other.originalMessages != null)
					return false;
			} else if (!originalMessages.equals(other.originalMessages))
				return false;
			if (parameters == null) {
				if (other.parameters != null)
					return false;
			} else if (!parameters.equals(other.parameters))
				return false;
			if (stream != other.stream)
				return false;
			if (httpRequest == null) {
				if (other.httpRequest != null)
					return false;
			} else if (!httpRequest.equals(other.httpRequest))
				return false;
			return true;
		}

		public String getModel() {
			return model;
		}

		public void setModel(String model) {
			this.model = model;
		}

		public List<Conversation> getEffectiveMessages() {
			return effectiveMessages;
		}

		public void setEffectiveMessages(List<Conversation> effectiveMessages) {
			this.effectiveMessages = effectiveMessages;
		}

		public List<Conversation> getOriginalMessages() {
			return originalMessages;
		}

		public void setOriginalMessages(List<Conversation> originalMessages) {
			this.originalMessages = originalMessages;
		}

		public OpenAICompatiblePromptParameters getParameters() {
			return parameters;
		}

		public void setParameters(OpenAICompatiblePromptParameters parameters) {
			this.parameters = parameters;
		}

		public boolean isStream() {
			return stream;
		}

		public void setStream(boolean stream) {
			this.stream = stream;
		}

		public HttpRequest getHttpRequest() {
			return httpRequest;
		}

		public void setHttpRequest(HttpRequest httpRequest) {
			this.httpRequest = httpRequest;
		}

		public String getSessionId() {
			return sessionId;
		}

		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}

	}

	/**
	 * Blocking form. It always sends with stream false and returns the parsed Response. Each
	 * tool-call round re-enters this method from processResponseStreamFromLLMProviders.
	 */
	@Override
	protected T _bark(String sessionId, List<Conversation> messages,
			S parameters) throws Exception {
		RequestParameters requestParameters = getRequestParameters(sessionId, messages, parameters, false);
		preprocessMessages(requestParameters);
		constructPayloadAndSend(requestParameters);

		StreamResultIterator it = getStreamResultIterator(requestParameters);

		// With no callback and streamed false, the whole body is parsed and returned.
		return processResponseStreamFromLLMProviders(sessionId, it, messages, parameters, null, false);

	}

	/**
	 * Callback form. It streams only when neither a JSON schema nor a tool is set, because the
	 * streamed branch reads nothing but delta content and never looks for tool calls or
	 * whole-message JSON.
	 */
	@Override
	protected void _bark(String sessionId, List<Conversation> messages, S parameters,
			BarkCallback<T> callback) throws Exception {
		RequestParameters requestParameters = getRequestParameters(sessionId, messages, parameters, false);
		preprocessMessages(requestParameters);

		// An empty tools list counts as "no tools" here. constructPayloadAndSend still sends
		// "tools": [] for a non-null empty list.
		if (parameters.getJsonSchema() != null
				|| (parameters.getTools() != null && parameters.getTools().size() > 0)) {
			constructPayloadAndSend(requestParameters);
			StreamResultIterator it = getStreamResultIterator(requestParameters);
			processResponseStreamFromLLMProviders(sessionId, it, messages, parameters, callback, false);
		} else {
			// Must be set before sending, because constructPayloadAndSend copies this flag into
			// the payload's "stream" key.
			requestParameters.setStream(true);
			constructPayloadAndSend(requestParameters);
			StreamResultIterator it = getStreamResultIterator(requestParameters);
			processResponseStreamFromLLMProviders(sessionId, it, messages, parameters, callback, true);
		}

	}

	/**
	 * Walks back from the end past trailing tool-call request and response messages to find the
	 * user's prompt. For [system, user, toolRequest, toolResponse] the prompt index is 1. The
	 * handler sees the messages up to and including that index, and its result replaces that one
	 * element. An empty list, or one holding only tool messages, drives the index below zero, and
	 * get throws IndexOutOfBoundsException.
	 */
	protected void preprocessMessages(RequestParameters requestParameters) throws Exception {
		if (ragHandler != null) {
			List<Conversation> effectiveMessages = requestParameters.getEffectiveMessages();
			// the user's prompt is the last message before the tool call messages, which go out unchanged
			int prompt = effectiveMessages.size() - 1;
			while (effectiveMessages.get(prompt) instanceof ToolCallRequestConversation
					|| effectiveMessages.get(prompt) instanceof ToolCallResponseConversation) {
				prompt--;
			}
			// subList is a view backed by effectiveMessages, not a copy.
			List<Conversation> promptMessages = effectiveMessages.subList(0, prompt + 1);
			List<Chunk> chunks = ragHandler.getChunks(requestParameters.getSessionId(), requestParameters.getParameters(),
					promptMessages);
			// Only the prompt slot changes; the tool messages after it keep their positions and
			// content.
			effectiveMessages.set(prompt, ragHandler.transformLastPrompt(
					requestParameters.getSessionId(), requestParameters.getParameters(), promptMessages, chunks));
		}
	}

	@Override
	public void setRagHandler(RagHandler ragHandler) {
		this.ragHandler = ragHandler;
	}

	@Override
	public RagHandler getRagHandler() {
		return ragHandler;
	}

	/**
	 * Called after constructPayloadAndSend, so it reads the reply to the request already sent.
	 */
	protected abstract StreamResultIterator getStreamResultIterator(RequestParameters requestParameters)
			throws Exception;

	public OpenAICompatibleInputStreamPuppyChatter() {
	}

	public OpenAICompatibleInputStreamPuppyChatter(String replyRole) {
		super(null, replyRole);
	}

	public OpenAICompatibleInputStreamPuppyChatter(CacheService cacheService, String replyRole) {
		super(cacheService, replyRole);
	}

	/**
	 * Must return a bundle with sessionId, model, effectiveMessages, parameters and a ready
	 * HttpRequest, since the steps above read all of these. Both callers pass stream false; the
	 * callback path turns streaming on afterwards.
	 */
	protected abstract RequestParameters getRequestParameters(String sessionName, List<Conversation> messages,
			OpenAICompatiblePromptParameters parameters, boolean stream)
			throws Exception;

	/**
	 * Builds a JSON body with model, messages and stream. It adds response_format when a schema
	 * class is set and tools when a tool list is set, then sends the body through p's HttpRequest
	 * and returns that request. The effective message list must not be empty, or get(size - 1)
	 * throws.
	 */
	protected HttpRequest constructPayloadAndSend(RequestParameters p) throws Exception {
		Gson gson = new Gson();

		Conversation lastConversation = p.getEffectiveMessages().get(p.getEffectiveMessages().size() - 1);
		lastConversation.getContent().trim();

		String model = p.getModel();
		LoggerFactory.getLogger(getClass()).info("using model: " + model);

		// Copied into a HashMap because Map.of is immutable and optional keys are added below.
		// Map.of also rejects null values, so model must not be null.
		Map input = new HashMap(
				Map.of("model", model, "messages", p.getEffectiveMessages(), "stream", p.isStream()));

		// for structured output:
		if (p.getParameters().getJsonSchema() != null) {
			SchemaGeneratorConfigBuilder configBuilder = new SchemaGeneratorConfigBuilder(SchemaVersion.DRAFT_2020_12,
					OptionPreset.PLAIN_JSON);
			configBuilder.forFields().withRequiredCheck(field -> {
				JsonProperty jsonProperty = field.getAnnotationConsideringFieldAndGetter(JsonProperty.class);
				if (jsonProperty != null && jsonProperty.required()) {
					return true;
				}
				return false;
			});
			// additionalProperties false together with strict true asks the server to return
			// exactly the declared fields. The schema name is the class's simple name, for example
			// "LanguageDescription".
			Map schemaMap = getSchemaMap(p.getParameters().getJsonSchema());
			schemaMap.put("additionalProperties", false);
			input.put("response_format", Map.of("type", "json_schema", "json_schema", Map.of("strict", true, "name",
					p.getParameters().getJsonSchema().getSimpleName(), "schema", schemaMap)));
		}

		// for tool call
		if (p.getParameters().getTools() != null) {
			// Each tool becomes
			// {"type":"function","function":{"name","description","parameters"}}, with parameters
			// generated from the tool's class. Unlike response_format, these schemas get no
			// additionalProperties entry.
			List<Map> tools = new ArrayList<>();
			for (Tool tool : p.getParameters().getTools()) {
				Map map = new HashMap();
				map.put("type", "function");
				Map function = new HashMap();
				function.put("name", tool.getName());
				function.put("description", tool.getDescription());
				function.put("parameters", getSchemaMap(tool.getParametersClass()));
				map.put("function", function);

				tools.add(map);
			}
			input.put("tools", tools);
		}

		HttpRequest request = p.getHttpRequest();
		String payload = gson.toJson(input);
		request.send(payload);
		return request;
	}

	/**
	 * Generates a draft 2020-12 schema with the plain-JSON preset, marking a field required
	 * exactly when a JsonProperty on the field or its getter says required = true.
	 * FunctionParameters yields integer properties a and b with "required": ["a","b"]. The
	 * JsonNode is converted through its text and Gson into a mutable HashMap so callers can add
	 * keys.
	 */
	private Map getSchemaMap(Class jsonSchema) {
		SchemaGeneratorConfigBuilder configBuilder = new SchemaGeneratorConfigBuilder(SchemaVersion.DRAFT_2020_12,
				OptionPreset.PLAIN_JSON);
		configBuilder.forFields().withRequiredCheck(field -> {
			JsonProperty jsonProperty = field.getAnnotationConsideringFieldAndGetter(JsonProperty.class);
			if (jsonProperty != null && jsonProperty.required()) {
				return true;
			}
			return false;
		});
		SchemaGeneratorConfig config = configBuilder.build();

		Gson gson = new Gson();
		SchemaGenerator generator = new SchemaGenerator(config);
		JsonNode schemaNode = generator.generateSchema(jsonSchema);
		Map schemaMap = new HashMap(gson.fromJson(schemaNode.toString(), Map.class));
		return schemaMap;
	}

	/**
	 * This method assumes llm has streaming api.
	 * 
	 * @param sessionId
	 * @param it
	 * @param messages
	 * @param parameters
	 * @param callback
	 * @param streamed
	 * @return the response, or null when the result was streamed to the callback
	 * @throws Exception
	 */
	protected T processResponseStreamFromLLMProviders(String sessionId, StreamResultIterator it, List<Conversation> messages,
			S parameters, BarkCallback<T> callback, boolean streamed)
			throws Exception {
		// lastPrompt copies messages before any tool round appends to that list. The message
		// starts empty so streamed deltas can be concatenated onto it.
		Response response = new Response();
		response.setLastPrompt(List.copyOf(messages));
		response.setMessage("");
		String ret = null;
		Gson gson = new Gson();
		StringBuilder sb = new StringBuilder();
		try {
			while (it.hasNext()) {
				String line = it.next();
				// In streaming mode each line is one JSON chunk. JXPath indexes from 1, so
				// choices[1] is the first choice. Each delta goes to the callback as a non-final
				// chunk and is also appended to the full message.
				if (callback != null && streamed) {
					Response chunk = new Response();
					Map result = gson.fromJson(line, Map.class);
					JXPathContext context = JXPathContext.newContext(result);
					String output = (String) context.getValue("choices[1]/delta/content");
					chunk.setMessage(output);
					response.setMessage(response.getMessage() + output);
					((BarkCallback) callback).responseChunkReceived(chunk, false);
				}
				// Lines are collected in both modes, but only the non-streamed branch reads sb.
				sb.append(line).append("\r\n");

			}
			// Ends the stream with a final chunk whose message is null, then verifies the
			// accumulated text. The method returns null, as the javadoc states.
			if (callback != null && streamed) {
				Response chunk = new Response();
				chunk.setMessage(null);
				((BarkCallback) callback).responseChunkReceived(chunk, true);
				callback.finalVerificationResult(parameters.getResponseVerifier().verify(response));
				return null;
			} else {
				// The whole body is parsed as one JSON document. The CRLF separators between lines
				// are plain whitespace to Gson.
				response.setMessage(sb.toString());
				ret = sb.toString();
				LoggerFactory.getLogger(getClass()).debug("original returned message: " + ret);
				Map result = gson.fromJson(ret, Map.class);
				JXPathContext context = JXPathContext.newContext(result);
				String output = (String) context.getValue("choices[1]/message/content");
				if (parameters.getTools() != null) {
					// Per-session map from tool call id to request, created on first use. It lets
					// later rounds recognize calls that already have results.
					Map<String, ToolCallRequest> tcrm = toolCallRequests.get(sessionId);
					if (tcrm == null) {
						tcrm = new HashMap<>();
						toolCallRequests.put(sessionId, tcrm);
					}
					// assume always choose the first choice
					List<Map> toolCalls = (List<Map>) context.getValue("choices[1]/message/tool_calls");
					if (toolCalls != null && toolCalls.size() > 0) {
						ToolCallRequestConversation toolCallRequestConversation = new ToolCallRequestConversation();
						toolCallRequestConversation.setRole("assistant");
						toolCallRequestConversation.setContent("");
						List<ToolCallRequest> tcrs = new ArrayList<>();
						toolCallRequestConversation.setTool_calls(tcrs);
						ToolCallRequest processingTcr = null;
						// Walks the reply's tool calls in order. Known ids are reused, new ones
						// are built, and the walk stops at the first call without a response, so
						// each round answers exactly one call. If A is already answered and B is
						// new, tcrs becomes [A, B] and B is processed.
						for (int i = 0; i < toolCalls.size(); i++) {
							Map toolCall = toolCalls.get(i);
							ToolCallRequest tcr = null;
							if (!tcrm.containsKey(toolCall.get("id"))) {
								// the tool call selected by LLM hasn't been processed yet
								tcr = new ToolCallRequest();
								// i is the call's position in this reply's tool_calls array.
								tcr.setIndex(i);
								tcr.setId((String) toolCall.get("id"));
								Map functionMap = (Map) toolCall.get("function");
								ToolCallRequest.Function function = new ToolCallRequest.Function();
								function.setName((String) functionMap.get("name"));
								function.setArguments((String) functionMap.get("arguments"));
								tcr.setFunction(function);
								tcrm.put(tcr.getId(), tcr);
							} else {
								// tool call request has been processed, simply fetch it from map
								tcr = tcrm.get(toolCall.get("id"));
							}
							tcrs.add(tcr);
							// check if the processing tcr is found which means only one tcr will be
							// processed at a time
							if (tcr.getResponse() == null) {
								processingTcr = tcr;
								break;
							}

						}
						// If every listed call already has a response, no tool runs and output
						// stays the reply's message content.
						if (processingTcr != null) {
							if (toolCallProcessor == null) {
								LoggerFactory.getLogger(getClass()).warn("tool call processor is not set");
								// Caught below and turned into an error Response.
								throw new Exception("tool call exists but tool call processor is not set");
							}
							String toolCallResponse = toolCallProcessor.processToolCallRequest(processingTcr);
							processingTcr.setResponse(toolCallResponse);
							ToolCallResponseConversation tcrc = new ToolCallResponseConversation("tool",
									processingTcr.getResponse(), processingTcr.getId(),
									processingTcr.getFunction().getName());
							// messages must be mutable: the request and its result are appended to
							// the caller's list, and a new non-streaming _bark sends the longer
							// history. The nested round's message becomes output, so the caller
							// gets the text of the last round.
							messages.add(toolCallRequestConversation);
							messages.add(tcrc);

							Response newOne = _bark(sessionId, messages, parameters);
							// An error in a nested round is rethrown so this response becomes an
							// error too.
							if (newOne.isError()) {
								throw new Exception(newOne.getErrorMessage());
							}
							output = newOne.getMessage();
						}
					}
				}
				response.setError(false);
				response.setErrorMessage(null);
				response.setMessage(output);
				// Without streaming, the callback receives the whole response as a single final
				// chunk.
				if (callback != null && !streamed) {
					((BarkCallback) callback).responseChunkReceived(response, true);
					callback.finalVerificationResult(parameters.getResponseVerifier().verify(response));
				}
				return (T) response;
			}
		} catch (Exception e) {
			// Any failure marks the response as an error carrying the exception's message, and a
			// callback, if present, gets it as the final chunk plus verification. ret is still
			// null when the failure happens before the body is joined.
			e.printStackTrace();
			LoggerFactory.getLogger(getClass()).error(e.getMessage() + "\r\n" + ret);
			response.setError(true);
			response.setErrorMessage(e.getMessage());
			if (callback != null) {
				((BarkCallback) callback).responseChunkReceived(response, true);
				callback.finalVerificationResult(parameters.getResponseVerifier().verify(response));
			}
		}
		// Reached only through the catch block, so a failed streamed call returns the error
		// Response rather than null.
		return (T) response;
	}

}
