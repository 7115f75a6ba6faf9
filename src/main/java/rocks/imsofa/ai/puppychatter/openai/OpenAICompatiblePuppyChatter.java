/*
 * Serves as the base for chatters that speak the OpenAI chat format. It gives prompts the user
 * role by default and wraps each reply in a Response. It also holds per-session tool call
 * requests, keyed by session and then call id, and an optional ToolCallProcessor for subclasses.
 */
package rocks.imsofa.ai.puppychatter.openai;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rocks.imsofa.ai.puppychatter.AbstractPuppyChatter;
import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.Response;
import rocks.imsofa.ai.puppychatter.cache.CacheService;

public abstract class OpenAICompatiblePuppyChatter<S extends OpenAICompatiblePromptParameters, T extends Response>
		extends AbstractPuppyChatter<S, T> {
	// tool call requests of each session, by their ids
	protected Map<String, Map<String, ToolCallRequest>> toolCallRequests = new HashMap<>();
	protected ToolCallProcessor toolCallProcessor = null;

	public OpenAICompatiblePuppyChatter() {
	}

	public OpenAICompatiblePuppyChatter(CacheService cacheService, String replyRole) {
		super(cacheService, replyRole);
	}

	public void setToolCallProcessor(ToolCallProcessor toolCallProcessor) {
		this.toolCallProcessor = toolCallProcessor;
	}

	@Override
	protected S createDefaultPromptParameter() {
		return (S) new OpenAICompatiblePromptParameters("user");
	}

	@Override
	protected T createResponseFromConversation(List<Conversation> query, Conversation reply) {
		Response response = new Response();
		// List.copyOf takes a snapshot, so later changes to the session's messages leave the
		// recorded prompt as it was; it throws if query holds a null element.
		response.setLastPrompt(List.copyOf(query));
		response.setMessage(reply.getContent());
		// The response is a plain Response with error false, so the unchecked cast holds only
		// while T is Response itself.
		return (T) response;
	}

}
