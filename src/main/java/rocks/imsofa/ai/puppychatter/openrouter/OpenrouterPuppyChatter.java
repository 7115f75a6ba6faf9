/*
 * Sends chat requests to OpenRouter's OpenAI-compatible chat completions endpoint and reads
 * streamed replies. getRequestParameters builds an authenticated JSON POST and picks the model:
 * the configured default, or one named by a leading "model:" prefix on the last message. It also
 * strips such prefixes from cloned copies of the messages. getStreamResultIterator then reads the
 * response of the HttpRequest stored in those parameters, so the parameters must be built first;
 * it unwraps each event line into its JSON payload.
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
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.Response;
import rocks.imsofa.ai.puppychatter.cache.CacheService;
import rocks.imsofa.ai.puppychatter.openai.OpenAICompatibleInputStreamPuppyChatter;
import rocks.imsofa.ai.puppychatter.openai.OpenAICompatiblePromptParameters;

public class OpenrouterPuppyChatter extends OpenAICompatibleInputStreamPuppyChatter<OpenAICompatiblePromptParameters, Response> {

    /**
     * Sent as the Bearer token on every request built by getRequestParameters.
     */
    private String apiKey = null;
    /**
     * Used unless the last message names a model; every constructor overwrites this initial value.
     */
    private String defaultModel = "meta-llama/llama-3.3-70b-instruct:free";
    // the chat completions endpoint, set by the system property openrouter.url
    protected String url = System.getProperty("openrouter.url", "https://openrouter.ai/api/v1/chat/completions");

    /**
     * Stores the cache in the inherited cacheService field; the two shorter constructors pass null
     * here.
     */
    public OpenrouterPuppyChatter(String apiKey, String defaultModel, CacheService cacheService) {
        this.apiKey = apiKey;
        this.defaultModel = defaultModel;
        this.cacheService = cacheService;
    }

    public OpenrouterPuppyChatter(String apiKey) {
        this(apiKey, "meta-llama/llama-3.3-70b-instruct:free", null);
    }

    public OpenrouterPuppyChatter(String apiKey, CacheService cacheService) {
        this(apiKey, "meta-llama/llama-3.3-70b-instruct:free", cacheService);
    }

    /**
     * 從指定的類別生成 JSON Schema，並轉換成 Map
     *
     * @param schemaClass 要產生 Schema 的類別
     * @return 一個代表完整 JSON Schema 的 Map
     */
    private Map getSchemaMap(Class schemaClass) {
        SchemaGeneratorConfigBuilder configBuilder = new SchemaGeneratorConfigBuilder(SchemaVersion.DRAFT_2020_12, OptionPreset.PLAIN_JSON);
        configBuilder.forFields().withRequiredCheck((field) -> {
            JsonProperty annotation = field.getAnnotationConsideringFieldAndGetter(JsonProperty.class);
            if (annotation != null && annotation.required()) {
                return true;
            }
            return false;
        });

        SchemaGeneratorConfig config = configBuilder.build();

        Gson gson = new Gson();

        // 產生 Schema 物件
        SchemaGenerator generator = new SchemaGenerator(config);
        JsonNode jsonSchema = generator.generateSchema(schemaClass);

        String jsonString = jsonSchema.toString();
        Map schemaMap = new HashMap(gson.fromJson(jsonString, Map.class));
        return schemaMap;
    }

    public static void main(String[] args) throws Exception {

    }

    @Override
    protected StreamResultIterator getStreamResultIterator(RequestParameters requestParameters) throws Exception {
        HttpRequest request = requestParameters.getHttpRequest();
        return new StreamResultIterator(request.stream()) {
            // Opened lazily on the first hasNext and set back to null by closeReader.
            private BufferedReader reader = null;
            private String nextLine = null;

            @Override
            public String next() {
                return nextLine;
            }

            // Closes quietly and clears the field, so a repeated call does nothing.
            private void closeReader() {
                if (reader != null) {
                    IOUtils.closeQuietly(reader);
                    reader = null;
                }
            }

            @Override
            public boolean hasNext() {
                try {
                    if (reader == null) {
                        // The body is always decoded as UTF-8, whatever charset the response
                        // declares.
                        reader = new BufferedReader(new InputStreamReader(request.stream(), "utf-8"));
                    }
                    // skip blankline
                    String line = reader.readLine();
                    // An empty stream, or one already read to its end, ends the iteration and
                    // releases the reader.
                    if (line == null) {
                        closeReader();
                        return false;
                    }

                    while (line != null) {
                        line = line.trim();
                        // Blank lines only separate server-sent events and carry no data.
                        if (line.isEmpty()) {
                            line = reader.readLine();
                            continue;
                        }
                        // line must be 'data: xxxxx'
                        line = line.startsWith("{") ? line : line.substring(line.indexOf(" ") + 1);
                        // These marker lines have no JSON payload, so the loop skips them and
                        // keeps reading.
                        if ("[DONE]".equals(line) || "OPENROUTER PROCESSING".equals(line)) {
                            line = reader.readLine();
                            continue;
                        }
                        break;
                    }

                    // Reached when only blanks or markers remained before the end of the stream.
                    if (line == null) {
                        closeReader();
                        return false;
                    }
                    nextLine = line;
                    return true;
                } catch (Exception e) {
                    closeReader();
                    return false;
                }
            }
        };
    }

    @Override
    protected RequestParameters getRequestParameters(String sessionId, List<Conversation> messages, OpenAICompatiblePromptParameters parameters, boolean streamed) throws Exception {

        RequestParameters requestParameters = new RequestParameters();
        requestParameters.setSessionId(sessionId);
        requestParameters.setOriginalMessages(messages);
        requestParameters.setStream(streamed);
        requestParameters.setParameters(parameters);
        // The default is set first and replaced below only when the last message carries a prefix.
        requestParameters.setModel(defaultModel);

        // The request is only prepared here with headers; no body is written in this method.
        HttpRequest request = HttpRequest.post(url)
                .header("Authorization", "Bearer " + apiKey)
                .contentType("application/json;charset=utf-8");

        requestParameters.setHttpRequest(request);

        Conversation lastConversation = messages.get(messages.size() - 1);
        String prompt = lastConversation.getContent().trim();
        String model = defaultModel;
        // Only the last message decides the model. "model:abc/xyz hello" has its first space at
        // index 13, so substring(6, 13) gives "abc/xyz".
        if (prompt.startsWith("model:")) {
            int index = prompt.indexOf(" ");
            // a prompt with only the model prefix has no trailing space
            if (index < 0) {
                index = prompt.length();
            }
            // A bare "model:" gives substring(6, 6), an empty model name.
            model = prompt.substring("model:".length(), index);
            requestParameters.setModel(model);
        }

        // setContent below is called on the results of clone, not on the elements of messages,
        // which are kept as the original messages.
        List<Conversation> effectiveMessages = messages.stream().map(Conversation::clone).collect(Collectors.toList());
        for (Conversation c : effectiveMessages) {
            String content = c.getContent().trim();
            // Every message is stripped, not just the last. "model:abc/xyz hello" becomes "hello",
            // while "model:abc/xyz" has no space, so indexOf returns -1 and substring(0) leaves it
            // unchanged.
            if (content.startsWith("model:")) {
                int index = content.indexOf(" ");
                content = content.substring(index + 1);
                c.setContent(content);
            }
        }
        requestParameters.setEffectiveMessages(effectiveMessages);
        return requestParameters;
    }

}
