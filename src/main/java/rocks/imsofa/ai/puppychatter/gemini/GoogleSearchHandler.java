/*
 * Contract for Google search support: turn a prompt chain, with or without conversation history,
 * into a query string, then run that query.
 */
package rocks.imsofa.ai.puppychatter.gemini;

import java.util.List;

import rocks.imsofa.ai.puppychatter.Conversation;

/**
 * handle google search
 *
 */
public interface GoogleSearchHandler {

    public String constructQueryForConversation(String promptChain, List<Conversation> conversations) throws Exception;

    public String constructQueryForSummary(String promptChain) throws Exception;

    /**
     * Runs the query for the given project and location and returns the results as strings.
     */
    public List<String> search(String query, String projectId, String locationId) throws Exception;
}
