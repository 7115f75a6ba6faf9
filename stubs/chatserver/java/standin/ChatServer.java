/*
 * Stand-in for an OpenAI-compatible chat server such as Ollama or OpenRouter, for runs and tests on
 * this machine. It is no language model: every answer is computed from the request.
 * Start: java standin.ChatServer [port], port 11434 (Ollama's) by default, on 127.0.0.1.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {

    /** the number of chat requests taken */
    public static final AtomicInteger requests = new AtomicInteger();
    /** the body of the last chat request */
    public static volatile String lastRequest = null;

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 11434;
        start(port);
        System.out.println("chat server stand-in listening on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ChatServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // Only a POST whose path ends in /chat/completions is served, and anything else gets an
        // empty 404, whereas Ollama and OpenRouter also serve other endpoints such as the model
        // list.
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // No Authorization header is read here, unlike OpenRouter, which refuses a request without
        // a valid API key.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int number = requests.incrementAndGet();
        lastRequest = body;
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonArray messages = request.getAsJsonArray("messages");
        String lastContent = content(messages.get(messages.size() - 1));
        String text = "[" + request.get("model").getAsString() + "] " + lastContent + " (" + messages.size() + " messages)";
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("role", "assistant");

        JsonObject format = request.getAsJsonObject("response_format");
        if (format != null && format.has("json_schema")) {
            Map<String, Object> answer = new LinkedHashMap<>();
            JsonObject properties = format.getAsJsonObject("json_schema").getAsJsonObject("schema").getAsJsonObject("properties");
            for (Map.Entry<String, JsonElement> property : properties.entrySet()) {
                String type = property.getValue().getAsJsonObject().get("type").getAsString();
                answer.put(property.getKey(), switch (type) {
                    case "string" -> lastContent;
                    case "integer", "number" -> messages.size();
                    case "boolean" -> true;
                    case "array" -> List.of();
                    default -> null;
                });
            }
            text = new Gson().toJson(answer);
        }

        if (request.has("tools")) {
            // the tools named in the last user message, in the order of their names there
            int user = messages.size() - 1;
            while (user > 0 && !"user".equals(messages.get(user).getAsJsonObject().get("role").getAsString())) {
                user--;
            }
            String userText = content(messages.get(user));
            List<JsonObject> named = new ArrayList<>();
            for (JsonElement tool : request.getAsJsonArray("tools")) {
                JsonObject function = tool.getAsJsonObject().getAsJsonObject("function");
                if (userText.contains(function.get("name").getAsString())) {
                    named.add(function);
                }
            }
            named.sort((a, b) -> userText.indexOf(a.get("name").getAsString()) - userText.indexOf(b.get("name").getAsString()));
            Set<String> answered = new HashSet<>();
            String lastResult = null;
            for (int i = user + 1; i < messages.size(); i++) {
                JsonObject m = messages.get(i).getAsJsonObject();
                if ("tool".equals(m.get("role").getAsString())) {
                    // Tool results are tied to tools through the message's name field, whereas the
                    // OpenAI format links a tool message to its call through tool_call_id.
                    answered.add(m.get("name").getAsString());
                    lastResult = content(m);
                }
            }
            JsonObject pending = named.stream().filter(f -> !answered.contains(f.get("name").getAsString())).findFirst().orElse(null);
            if (pending != null) {
                Matcher numbers = NUMBER.matcher(lastResult == null ? userText : lastResult);
                Map<String, Object> arguments = new LinkedHashMap<>();
                JsonObject properties = pending.getAsJsonObject("parameters").getAsJsonObject("properties");
                for (Map.Entry<String, JsonElement> property : properties.entrySet()) {
                    if (numbers.find()) {
                        double value = Double.parseDouble(numbers.group());
                        boolean integer = "integer".equals(property.getValue().getAsJsonObject().get("type").getAsString());
                        arguments.put(property.getKey(), integer ? (Object) (long) value : value);
                    }
                }
                Map<String, Object> function = Map.of("name", pending.get("name").getAsString(), "arguments", new Gson().toJson(arguments));
                message.put("tool_calls", List.of(Map.of("id", "call_" + number, "type", "function", "function", function)));
                text = "";
            } else if (lastResult != null) {
                text = lastResult;
            }
        }

        StringBuilder answer = new StringBuilder();
        Gson gson = new Gson();
        if (request.has("stream") && request.get("stream").getAsBoolean()) {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            // The stream splits the text at spaces and sends one chunk per word with a space
            // appended. Its chunks carry only content, never tool_calls or a finish_reason as
            // OpenAI-compatible servers send.
            for (String word : text.split(" ")) {
                Map<String, Object> delta = Map.of("delta", Map.of("content", word + " "));
                answer.append("data: ").append(gson.toJson(Map.of("choices", List.of(delta)))).append("\n\n");
            }
            answer.append("data: [DONE]\n\n");
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            message.put("content", text);
            // The body holds only choices with index and message, without the id, model,
            // finish_reason and usage fields that an OpenAI-compatible server returns.
            answer.append(gson.toJson(Map.of("choices", List.of(Map.of("index", 0, "message", message)))));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String content(JsonElement message) {
        JsonElement content = message.getAsJsonObject().get("content");
        return content == null || content.isJsonNull() ? "" : content.getAsString();
    }
}
