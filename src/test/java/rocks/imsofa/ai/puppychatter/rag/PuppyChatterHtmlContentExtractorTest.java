/*
 * Serves a small HTML page from a JDK HttpServer on a free port and has
 * PuppyChatterHtmlContentExtractor extract from it, through an OpenrouterPuppyChatter pointed at
 * the ChatServer that StandIn starts. The message sent must hold the question and end with the
 * page's text with its tags removed, and the extractor's result must be the chatter's reply to
 * that message.
 */
package rocks.imsofa.ai.puppychatter.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.StandIn;
import rocks.imsofa.ai.puppychatter.openrouter.OpenrouterPuppyChatter;

public class PuppyChatterHtmlContentExtractorTest {

    @Test
    void asksTheChatterAboutTheTextOfThePage() throws Exception {
        StandIn.start();
        // Port 0 lets the system pick any free port, which is read back through getAddress when
        // the URL is built.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] html = "<html><body><p>Puppies <b>bark</b> loudly</p></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The length given here must match the bytes written; closing the exchange then ends
            // the response.
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        page.start();
        try {
            PuppyChatterHtmlContentExtractor extractor = new PuppyChatterHtmlContentExtractor(new OpenrouterPuppyChatter("key", "m", null));
            String reply = extractor.extractTextContent(List.of(new Conversation("user", "who barks?")),
                    new URL("http://127.0.0.1:" + page.getAddress().getPort() + "/"));
            String sent = StandIn.lastMessageSent();
            assertTrue(sent.contains("who barks?") && sent.endsWith("Puppies bark loudly"), sent);
            assertEquals("[m] " + sent + " (1 messages)", reply);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            page.stop(0);
        }
    }
}
