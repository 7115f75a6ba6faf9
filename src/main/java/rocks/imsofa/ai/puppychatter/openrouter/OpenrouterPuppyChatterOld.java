/*
 * Sends chat conversations to an OpenRouter chat-completions endpoint over HTTP and turns the
 * replies into Response objects, either streamed chunk by chunk to a callback or returned whole.
 * Both _bark variants call constructHttpRequest, which picks the model from a "model:" prefix on
 * the last message, strips such prefixes from copies of the messages, optionally adds a
 * JSON-schema response format and tool definitions, then posts the JSON body. getSchemaMap turns a
 * Java class into a JSON Schema map for both the response format and the tool parameters. Replies
 * are parsed by Gson into maps and read with JXPath paths, whose list indexes start at 1.
 */
package rocks.imsofa.ai.puppychatter.openrouter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.kevinsawicki.http.HttpRequest;
import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfig;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaVersion;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.jxpath.JXPathContext;
import org.slf4j.LoggerFactory;

import rocks.imsofa.ai.puppychatter.BarkCallback;
import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.Response;
import rocks.imsofa.ai.puppychatter.cache.CacheService;
import rocks.imsofa.ai.puppychatter.openai.OpenAICompatiblePromptParameters;
import rocks.imsofa.ai.puppychatter.openai.OpenAICompatiblePuppyChatter;
import rocks.imsofa.ai.puppychatter.openai.Tool;
import rocks.imsofa.ai.puppychatter.openai.ToolCallRequest;

public class OpenrouterPuppyChatterOld extends OpenAICompatiblePuppyChatter<OpenAICompatiblePromptParameters, Response> {

    /**
     * Sent as a Bearer token in the Authorization header of every request.
     */
    private String apiKey = null;

    /**
     * Used when the last message carries no "model:" prefix; every constructor overwrites this
     * initial value.
     */
    private String defaultModel = "meta-llama/llama-3.3-70b-instruct:free";

    /**
     * The cache service is stored in the inherited field and may be null, as the one-argument
     * constructor passes.
     */
    public OpenrouterPuppyChatterOld(String apiKey, String defaultModel, CacheService cacheService) {
        this.apiKey = apiKey;
        this.defaultModel = defaultModel;
        this.cacheService = cacheService;
    }

    public OpenrouterPuppyChatterOld(String apiKey) {
        this(apiKey, "meta-llama/llama-3.3-70b-instruct:free", null);
    }

    public OpenrouterPuppyChatterOld(String apiKey, CacheService cacheService) {
        this(apiKey, "meta-llama/llama-3.3-70b-instruct:free", cacheService);
    }

    /**
     * Streaming variant: each parsed chunk is forwarded to the callback as it arrives, and the
     * full text is accumulated in one Response that is verified at the end.
     */
    @Override
    protected void _bark(String sessionId, List<Conversation> messages, OpenAICompatiblePromptParameters parameters,
            BarkCallback<Response> callback) throws Exception {

        Gson gson = new Gson();
        HttpRequest request = constructHttpRequest(parameters, messages, true);

        Response response = new Response();
        // Snapshot of the prompt; List.copyOf also rejects null elements with a
        // NullPointerException.
        response.setLastPrompt(List.copyOf(messages));
        // Starts from an empty string so the chunk concatenation below does not begin with "null".
        response.setMessage("");

        String ret = null;
        try (InputStream inputStream = request
                .stream()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            for (var line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.isEmpty())
                    continue;
                // Drops everything up to the first space, turning a server-sent line such as
                // "data: {...}" into "{...}"; a line with no space yields index 0 and is kept
                // whole.
                line = line.substring(line.indexOf(" ") + 1);
                if ("[DONE]".equals(line))
                    continue;
                // Keep-alive comment lines become "OPENROUTER PROCESSING" after the prefix is cut
                // and carry no JSON, so they are skipped.
                if ("OPENROUTER PROCESSING".equals(line))
                    continue;
                Response chunk = new Response();
                Map<String, Object> result = gson.fromJson(line, Map.class);
                JXPathContext context = JXPathContext.newContext(result);
                // JXPath indexes are 1-based, so choices[1] is the first choice; in a stream its
                // text arrives under delta rather than message.
                String output = (String) context.getValue("choices[1]/delta/content");
                chunk.setMessage(output);
                response.setMessage(response.getMessage() + output);
                callback.responseChunkReceived(chunk, false);
            }
            // An empty chunk flagged true tells the callback the stream has ended; it is only sent
            // when the loop finishes without an exception.
            Response chunk = new Response();
            chunk.setMessage(null);
            callback.responseChunkReceived(chunk, true);
        } catch (Exception e) {
            // In this variant ret is never assigned, so only the exception message carries
            // information.
            LoggerFactory.getLogger(getClass()).error(e.getMessage() + "\r\n" + ret);
            response.setError(true);
            response.setErrorMessage(e.getMessage());
        }
        // Runs on both success and failure, so the callback always receives a verification result
        // for the accumulated response.
        callback.finalVerificationResult(parameters.getResponseVerifier().verify(response));
    }

    /**
     * Blocking variant: reads the whole reply body at once and returns a Response carrying either
     * the content or the error.
     */
    @Override
    protected Response _bark(String sessionId, List<Conversation> messages, OpenAICompatiblePromptParameters parameters)
            throws Exception {

        Gson gson = new Gson();
        HttpRequest request = constructHttpRequest(parameters, messages, false);

        Response response = new Response();
        response.setLastPrompt(List.copyOf(messages));

        String ret = null;
        try {

            // body() reads the entire reply; the request was already sent by constructHttpRequest.
            ret = request.body();
            System.out.println("ret="+ret);
            LoggerFactory.getLogger(getClass()).debug("original returned message: " + ret);
            Map<String, Object> result = gson.fromJson(ret, Map.class);
            JXPathContext context = JXPathContext.newContext(result);

            // Check if there are tool calls
            List<Map> toolCalls = (List) context.getValue("choices[1]/message/tool_calls");
            if (toolCalls != null && toolCalls.size() > 0) {
                List<ToolCallRequest> toolCallsObjs = new ArrayList<>();
                for (int i = 0; i < toolCalls.size(); i++) {
                    Map toolCall = toolCalls.get(i);
                    ToolCallRequest toolCallObj = new ToolCallRequest();
                    toolCallObj.setIndex(i);
                    toolCallObj.setId((String) toolCall.get("id"));
                    Map functionMap = (Map) toolCall.get("function");
                    toolCallsObjs.add(toolCallObj);
                }

            }
            // For a non-streamed reply the text sits under message/content of the first choice; it
            // may be null, for example when the model answers only with tool calls.
            String output = (String) context.getValue("choices[1]/message/content");
            response.setError(false);
            response.setErrorMessage(null);
            response.setMessage(output);

        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error(e.getMessage() + "\r\n" + ret);
            response.setError(true);
            response.setErrorMessage(e.getMessage());
        }
        return response;
    }

    private HttpRequest constructHttpRequest(OpenAICompatiblePromptParameters parameters, List<Conversation> messages,
            boolean stream) throws Exception {
        Gson gson = new Gson();
        // The message list must not be empty. With a last message such as "model:foo/bar hello",
        // the model becomes "foo/bar".
        Conversation lastConversation = messages.get(messages.size() - 1);
        String prompt = lastConversation.getContent().trim();
        String model = defaultModel;
        if (prompt.startsWith("model:")) {
            // get the model name
            int index = prompt.indexOf(" ");
            // The prefix must be followed by a space; otherwise indexOf returns -1 and substring
            // throws.
            model = prompt.substring("model:".length(), index);
        }
        LoggerFactory.getLogger(getClass()).info("using model: " + model);
        // copy messages list
        messages = messages.stream().map(Conversation::clone).collect(Collectors.toList());
        // remove all the "model:xxxxx" parts of "content" in messages
        for (Conversation c : messages) {
            String content = c.getContent().trim();
            if (content.startsWith("model:")) {
                int index = content.indexOf(" ");
                // Keeps the text after the first space, so "model:foo/bar hello" is sent as
                // "hello"; messages without the prefix keep their untrimmed content.
                content = content.substring(index + 1);
                c.setContent(content);
            }
        }
        // Map.of is immutable, so it is wrapped in a HashMap to allow the optional response_format
        // and tools entries added below.
        Map<String, Object> input = new HashMap<>(Map.of(//
                "model", model, //
                "messages", messages, //
                "stream", stream //
        ));
        if (parameters.getJsonSchema() != null) {

            SchemaGeneratorConfigBuilder configBuilder = new SchemaGeneratorConfigBuilder(
                    SchemaVersion.DRAFT_2020_12, OptionPreset.PLAIN_JSON);
            configBuilder.forFields().withRequiredCheck(field -> {
                JsonProperty annotation = field.getAnnotationConsideringFieldAndGetter(JsonProperty.class);
                return annotation != null && annotation.required();
            });
            Map schemaMap = getSchemaMap(parameters.getJsonSchema());
            // Strict JSON-schema mode requires that objects forbid extra properties; the put works
            // because getSchemaMap returns a mutable HashMap.
            schemaMap.put("additionalProperties", false);
            input.put("response_format", Map.of("type", "json_schema", "json_schema", Map.of(//
                    "strict", true, //
                    "name", parameters.getJsonSchema().getSimpleName(), //
                    "schema", schemaMap//
            )));
        }

        // Each tool becomes an OpenAI-style function entry whose parameters schema is generated
        // from the tool's parameters class.
        if (parameters.getTools() != null) {
            List<Map> tools = new ArrayList<>();
            for (Tool tool : parameters.getTools()) {
                Map toolMap = new HashMap();
                toolMap.put("type", "function");
                Map functionMap = new HashMap();
                functionMap.put("name", tool.getName());
                functionMap.put("description", tool.getDescription());
                functionMap.put("parameters", getSchemaMap(tool.getParametersClass()));
                toolMap.put("function", functionMap);
                tools.add(toolMap);
            }
            input.put("tools", tools);
        }
        System.out.println("input=" + gson.toJson(input));
        // The endpoint can be overridden through the openrouter.url system property.
        HttpRequest request = HttpRequest.post(System.getProperty("openrouter.url", "https://openrouter.ai/api/v1/chat/completions"))
                .header("Authorization", "Bearer " + apiKey)
                .contentType("application/json;charset=utf-8");

        String body = gson.toJson(input);
        // Sending writes the body; the returned request is then read either as a stream or as a
        // whole body by the caller.
        request.send(body);
        return request;
    }

    private Map getSchemaMap(Class schemaClass) {
        SchemaGeneratorConfigBuilder configBuilder = new SchemaGeneratorConfigBuilder(SchemaVersion.DRAFT_2020_12,
                OptionPreset.PLAIN_JSON);
        configBuilder.forFields().withRequiredCheck(field -> {
            JsonProperty annotation = field.getAnnotationConsideringFieldAndGetter(JsonProperty.class);
            return (annotation != null && annotation.required());
        });
        SchemaGeneratorConfig config = configBuilder.build();
        Gson gson = new Gson();
        SchemaGenerator generator = new SchemaGenerator(config);
        JsonNode jsonSchema = generator.generateSchema(schemaClass);
        String jsonString = jsonSchema.toString();

        // transfer to map
        Map schemaMap = new HashMap<>(gson.fromJson(jsonString, Map.class));
        return schemaMap;
    }

    public static void main(String[] args) throws Exception {

    }
}
