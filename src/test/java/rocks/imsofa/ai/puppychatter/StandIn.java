package rocks.imsofa.ai.puppychatter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.ChatServer;

/**
 * starts the chat server stand-in once in the test JVM, on Ollama's port, and points OpenRouter at it
 */
public class StandIn {

    private static boolean started = false;

    public static synchronized void start() throws Exception {
        // Test classes share one JVM, so a second start would try to bind port 11434 again.
        if (!started) {
            ChatServer.start(11434);
            System.setProperty("openrouter.url", "http://127.0.0.1:11434/api/v1/chat/completions");
            started = true;
        }
    }

    public static JsonObject lastRequest() {
        return JsonParser.parseString(ChatServer.lastRequest).getAsJsonObject();
    }

    public static String lastMessageSent() {
        JsonArray messages = lastRequest().getAsJsonArray("messages");
        // The newest message is always last in the array.
        return messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
    }
}
