package rocks.imsofa.ai.puppychatter.ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;

import rocks.imsofa.ai.puppychatter.BarkException;
import rocks.imsofa.ai.puppychatter.StandIn;
import rocks.imsofa.ai.puppychatter.openai.OpenAICompatiblePromptParameters;
import rocks.imsofa.ai.puppychatter.openai.Tool;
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
        assertThrows(BarkException.class, () -> chatter.bark(chatter.createSession(), "use the adder on 1 and 3", parameters));
    }
}
