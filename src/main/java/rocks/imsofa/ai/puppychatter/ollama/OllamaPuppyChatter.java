package rocks.imsofa.ai.puppychatter.ollama;

import rocks.imsofa.ai.puppychatter.cache.CacheService;
import rocks.imsofa.ai.puppychatter.openrouter.OpenrouterPuppyChatter;

/**
 * chats through the OpenAI-compatible endpoint of a local Ollama, whose wire format is OpenRouter's
 */
public class OllamaPuppyChatter extends OpenrouterPuppyChatter {

    public OllamaPuppyChatter(String model, CacheService cacheService) {
        super(null, model, cacheService);
        this.url = "http://localhost:11434/v1/chat/completions";
    }

}
