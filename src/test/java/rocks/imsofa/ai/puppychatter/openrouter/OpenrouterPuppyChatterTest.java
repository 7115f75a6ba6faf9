/*
 * Exercises OpenrouterPuppyChatter, and in some tests OpenrouterPuppyChatterOld, against the
 * ChatServer that StandIn starts; the assertions expect its replies in the form "[model] prompt (N
 * messages)". Between them the tests cover session history and the model: prefix, streaming to a
 * BarkCallback, failures reaching the caller or the callback, JSON-schema replies, caching in
 * FileSystemCacheService, retries driven by a response verifier, and RAG chunks placed before the
 * prompt. Most checks read the last request the ChatServer recorded, through StandIn, or its
 * shared request counter, which is always compared before and after a call rather than as an
 * absolute value.
 */
package rocks.imsofa.ai.puppychatter.openrouter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rocks.imsofa.ai.puppychatter.BarkCallback;
import rocks.imsofa.ai.puppychatter.BarkException;
import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.PromptParameters;
import rocks.imsofa.ai.puppychatter.PuppyChatter;
import rocks.imsofa.ai.puppychatter.Response;
import rocks.imsofa.ai.puppychatter.StandIn;
import rocks.imsofa.ai.puppychatter.VerificationResult;
import rocks.imsofa.ai.puppychatter.cache.FileSystemCacheService;
import rocks.imsofa.ai.puppychatter.ollama.Test.FunctionParameters;
import rocks.imsofa.ai.puppychatter.ollama.Test.LanguageDescription;
import rocks.imsofa.ai.puppychatter.openai.OpenAICompatiblePromptParameters;
import rocks.imsofa.ai.puppychatter.openai.Tool;
import rocks.imsofa.ai.puppychatter.rag.Chunk;
import rocks.imsofa.ai.puppychatter.rag.SimpleRagHandler;
import rocks.imsofa.ai.puppychatter.rag.TextChunk;
import standin.ChatServer;

public class OpenrouterPuppyChatterTest {

    /**
     * JUnit makes a new test instance for each method by default, so the changes some tests make
     * to this chatter's url or RAG handler do not carry over to other tests.
     */
    private final OpenrouterPuppyChatter chatter = new OpenrouterPuppyChatter("key", "some/model", null);

    @BeforeAll
    static void startStandIn() throws Exception {
        // StandIn starts the server only once per JVM, so other test classes calling it too is
        // harmless.
        StandIn.start();
    }

    @Test
    void barksInASessionWithItsHistoryAndTheModelOfThePrefix() throws Exception {
        String session = chatter.createSession();
        // The second bark sends three messages (the first prompt, its reply and the new prompt),
        // which shows the session keeps its history; the "model:foo/bar " prefix picks the model
        // for this call and is stripped from the text sent.
        assertEquals("[some/model] hi (1 messages)", chatter.bark(session, "hi").getMessage());
        assertEquals("[foo/bar] hello (3 messages)", chatter.bark(session, "model:foo/bar hello").getMessage());
        JsonObject request = StandIn.lastRequest();
        assertEquals("foo/bar", request.get("model").getAsString());
        JsonArray messages = request.getAsJsonArray("messages");
        // Index 1 of the request's messages is the assistant's reply to the first bark.
        assertEquals("[some/model] hi (1 messages)", messages.get(1).getAsJsonObject().get("content").getAsString());
        assertEquals("hello", StandIn.lastMessageSent());
    }

    @Test
    void oldChatterIsAnswered() throws Exception {
        OpenrouterPuppyChatterOld old = new OpenrouterPuppyChatterOld("key", "old/model", null);
        assertEquals("[old/model] hi (1 messages)", old.bark(old.createSession(), "hi").getMessage());
    }

    @Test
    void streamsChunksToTheCallback() throws Exception {
        // Both chatter classes must stream the same way, so one loop runs the same checks on each.
        for (PuppyChatter<OpenAICompatiblePromptParameters, Response> streaming : List.of(chatter,
                new OpenrouterPuppyChatterOld("key", "some/model", null))) {
            List<String> chunks = new ArrayList<>();
            List<VerificationResult> results = new ArrayList<>();
            List<String> verified = new ArrayList<>();
            OpenAICompatiblePromptParameters parameters = new OpenAICompatiblePromptParameters("user");
            parameters.setResponseVerifier(response -> {
                verified.add(response.getMessage());
                return VerificationResult.GOOD;
            });
            streaming.bark(streaming.createSession(), "stream me", parameters, new BarkCallback<Response>() {
                @Override
                public void responseChunkReceived(Response response, boolean done) {
                    // The call with done true is recorded as a marker so the test can check it
                    // comes last and only once.
                    chunks.add(done ? "<done>" : response.getMessage());
                }

                @Override
                public void finalVerificationResult(VerificationResult result) {
                    results.add(result);
                }
            });
            assertTrue(StandIn.lastRequest().get("stream").getAsBoolean());
            assertEquals("<done>", chunks.remove(chunks.size() - 1));
            // The chunks joined and trimmed must equal the whole reply, and untrimmed they must
            // equal the one text the verifier saw, so verification runs once on the full message.
            assertEquals("[some/model] stream me (1 messages)", String.join("", chunks).trim());
            assertEquals(List.of(VerificationResult.GOOD), results);
            assertEquals(List.of(String.join("", chunks)), verified);
        }
    }

    @Test
    void failuresReachTheCallerOrTheCallback() throws Exception {
        List<String> told = new ArrayList<>();
        BarkCallback<Response> callback = new BarkCallback<Response>() {
            @Override
            public void responseChunkReceived(Response response, boolean done) {
                told.add(done + " " + response.isError());
            }

            @Override
            public void finalVerificationResult(VerificationResult result) {
                told.add(result.toString());
            }
        };
        // Nothing is expected to answer on port 1, so the connection fails and, even with a
        // callback given, the BarkException must reach the caller.
        chatter.url = "http://127.0.0.1:1/api/v1/chat/completions";
        assertThrows(BarkException.class, () -> chatter.bark(chatter.createSession(), "hi", callback));

        // the stand-in answers an unknown path with 404 and no body, which does not parse
        chatter.url = "http://127.0.0.1:11434/nowhere";
        OpenAICompatiblePromptParameters parameters = new OpenAICompatiblePromptParameters("user");
        parameters.setJsonSchema(LanguageDescription.class);
        // With a JSON schema and a callback, an unparsable reply is expected to arrive as one done
        // error chunk followed by GIVE_UP, with no exception thrown.
        chatter.bark(chatter.createSession(), "java", parameters, callback);
        assertEquals(List.of("true true", "GIVE_UP"), told);

        // the request after the tool call fails
        OpenrouterPuppyChatter tooled = new OpenrouterPuppyChatter("key", "some/model", null);
        // The processor moves the url to the unknown path, so the first request, which brings the
        // tool call, succeeds and only the follow-up request fails, which must throw.
        tooled.setToolCallProcessor(request -> {
            tooled.url = "http://127.0.0.1:11434/nowhere";
            return "4.0";
        });
        OpenAICompatiblePromptParameters tools = new OpenAICompatiblePromptParameters("user");
        tools.setTools(List.of(new Tool("adder", "add two numbers", FunctionParameters.class)));
        assertThrows(BarkException.class, () -> tooled.bark(tooled.createSession(), "use the adder on 1 and 3", tools));
    }

    @Test
    void asksForTheJsonSchemaOfTheClassAndParsesTheReply() throws Exception {
        OpenAICompatiblePromptParameters parameters = new OpenAICompatiblePromptParameters("user");
        parameters.setJsonSchema(LanguageDescription.class);
        for (PuppyChatter<OpenAICompatiblePromptParameters, Response> structured : List.of(chatter,
                new OpenrouterPuppyChatterOld("key", "some/model", null))) {
            Response response = structured.bark(structured.createSession(), "java", parameters);
            // The schema is named after the class's simple name, and its versions list field must
            // become an array property.
            JsonObject schema = StandIn.lastRequest().getAsJsonObject("response_format").getAsJsonObject("json_schema");
            assertEquals("LanguageDescription", schema.get("name").getAsString());
            assertEquals("array", schema.getAsJsonObject("schema").getAsJsonObject("properties")
                    .getAsJsonObject("versions").get("type").getAsString());
            // The reply must parse back into the class, with the prompt "java" as its name and an
            // empty versions list.
            LanguageDescription description = new Gson().fromJson(response.getMessage(), LanguageDescription.class);
            assertEquals("java", description.getName());
            assertEquals(List.of(), description.getVersions());
        }
    }

    @Test
    void answersFromTheCacheUntilItIsRemoved(@TempDir File folder) throws Exception {
        // The cache lives in a fresh @TempDir folder, so no entry from another run can answer the
        // first bark.
        OpenrouterPuppyChatter cached = new OpenrouterPuppyChatter("key", "some/model", new FileSystemCacheService(folder));
        Response first = cached.bark(cached.createSession(), "cache me");
        int requests = ChatServer.requests.get();
        // A second session with the same prompt is answered from the cache without a request, so
        // the cache is keyed by the prompt and not by the session.
        assertEquals(first.getMessage(), cached.bark(cached.createSession(), "cache me").getMessage());
        assertEquals(requests, ChatServer.requests.get());
        // A new FileSystemCacheService over the same folder removes the entry, which shows the
        // cache is kept in the folder; the key is the last prompt of the first response.
        new FileSystemCacheService(folder).removeCache(first.getLastPrompt());
        cached.bark(cached.createSession(), "cache me");
        assertEquals(requests + 1, ChatServer.requests.get());
    }

    @Test
    void triesAgainOrGivesUpAsTheVerifierSays() throws Exception {
        OpenAICompatiblePromptParameters parameters = new OpenAICompatiblePromptParameters("user");
        // The verifier answers TRY_AGAIN and then GOOD, so the bark takes two requests; a third
        // call would make the iterator throw NoSuchElementException.
        Iterator<VerificationResult> results = List.of(VerificationResult.TRY_AGAIN, VerificationResult.GOOD).iterator();
        parameters.setResponseVerifier(response -> results.next());
        int requests = ChatServer.requests.get();
        chatter.bark(chatter.createSession(), "again", parameters);
        assertEquals(requests + 2, ChatServer.requests.get());

        List<Response> verified = new ArrayList<>();
        parameters.setResponseVerifier(response -> {
            verified.add(response);
            return VerificationResult.GIVE_UP;
        });
        // GIVE_UP makes bark throw, and the exception must carry the very response the verifier
        // was given.
        BarkException e = assertThrows(BarkException.class, () -> chatter.bark(chatter.createSession(), "give up", parameters));
        assertSame(verified.get(0), e.getErrorResponse());
    }

    @Test
    void putsTheChunksOfTheRagHandlerBeforeThePrompt() throws Exception {
        List<String> sessions = new ArrayList<>();
        // The subclass records the session id of each call and then returns the chunks as
        // SimpleRagHandler does.
        chatter.setRagHandler(new SimpleRagHandler(List.of(new TextChunk("Puppies bark."), new TextChunk("Cats meow."))) {
            @Override
            public List<Chunk> getChunks(String sessionId, PromptParameters parameters, List<Conversation> messages) throws Exception {
                sessions.add(sessionId);
                return super.getChunks(sessionId, parameters, messages);
            }
        });
        String session = chatter.createSession();
        Response response = chatter.bark(session, "who barks?");
        // Chunks are joined with CRLF in their order and put before the prompt in the message
        // sent, while the response's last prompt keeps the bare text.
        assertEquals("Puppies bark.\r\nCats meow.\r\nwho barks?", StandIn.lastMessageSent());
        assertEquals("who barks?", response.getLastPrompt().get(0).getContent());
        // The handler must be asked exactly once, with the session id of the bark.
        assertEquals(List.of(session), sessions);
    }
}
