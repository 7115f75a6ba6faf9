/*
 * Runs OllamaPuppyChatter against the ChatServer that StandIn starts on port 11434, the port of
 * the chatter's fixed URL. One test runs the ollama package's Test.main with standard output
 * captured and counts its requests. The others bark with tools: with no ToolCallProcessor set a
 * BarkException is expected, and with both a RAG handler and a processor the final request must
 * end with a tool message that answers the assistant's tool call.
 */
package rocks.imsofa.ai.puppychatter.ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;

import rocks.imsofa.ai.puppychatter.BarkException;
import rocks.imsofa.ai.puppychatter.StandIn;
import rocks.imsofa.ai.puppychatter.openai.OpenAICompatiblePromptParameters;
import rocks.imsofa.ai.puppychatter.openai.Tool;
import rocks.imsofa.ai.puppychatter.rag.SimpleRagHandler;
import rocks.imsofa.ai.puppychatter.rag.TextChunk;
import standin.ChatServer;

public class OllamaPuppyChatterTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    @org.junit.jupiter.api.Test
    void exampleCallsAdderThenNormalize() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The counter is static and grows with every test, so it is read before the run and
        // compared as a difference; Test.main is expected to make exactly three requests.
        int requests = ChatServer.requests.get();
        System.setOut(new PrintStream(printed, true));
        try {
            Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("message=16.0", printed.toString().trim());
        assertEquals(requests + 3, ChatServer.requests.get());
    }

    @org.junit.jupiter.api.Test
    void toolCallWithoutProcessorFails() {
        OllamaPuppyChatter chatter = new OllamaPuppyChatter("qwen3:0.6b", null);
        OpenAICompatiblePromptParameters parameters = new OpenAICompatiblePromptParameters("user");
        parameters.setTools(List.of(new Tool("adder", "add two numbers", Test.FunctionParameters.class)));
        // The cache service is null here, so every bark goes to the server; the model asks for the
        // adder and, with no processor to answer it, bark must throw.
        assertThrows(BarkException.class, () -> chatter.bark(chatter.createSession(), "use the adder on 1 and 3", parameters));
    }

    @org.junit.jupiter.api.Test
    void ragAndToolsTogetherKeepTheToolMessage() throws Exception {
        OllamaPuppyChatter chatter = new OllamaPuppyChatter("qwen3:0.6b", null);
        chatter.setRagHandler(new SimpleRagHandler(List.of(new TextChunk("Note: negate flips the sign."))));
        // The processor parses the call's JSON arguments and returns the negated integer of a, so
        // a = 5 gives "-5", which must come back as the final message.
        chatter.setToolCallProcessor(request -> {
            Map arguments = new Gson().fromJson(request.getFunction().getArguments(), Map.class);
            return String.valueOf(-((Number) arguments.get("a")).intValue());
        });
        OpenAICompatiblePromptParameters parameters = new OpenAICompatiblePromptParameters("user");
        parameters.setTools(List.of(new Tool("negate", "negate a number", Test.UnaryFunctionParameters.class)));
        assertEquals("-5", chatter.bark(chatter.createSession(), "negate 5", parameters).getMessage());
        JsonArray messages = StandIn.lastRequest().getAsJsonArray("messages");
        JsonObject tool = messages.get(messages.size() - 1).getAsJsonObject();
        assertEquals("negate", tool.get("name").getAsString());
        // The tool message must name the function and carry the id of the first tool call in the
        // assistant message just before it.
        assertEquals(messages.get(messages.size() - 2).getAsJsonObject().getAsJsonArray("tool_calls").get(0)
                .getAsJsonObject().get("id"), tool.get("tool_call_id"));
        // The RAG chunk is joined to the user's prompt with CRLF in the first message, and it
        // stays so in the request sent after the tool call.
        assertEquals("Note: negate flips the sign.\r\nnegate 5", messages.get(0).getAsJsonObject().get("content").getAsString());
    }
}
