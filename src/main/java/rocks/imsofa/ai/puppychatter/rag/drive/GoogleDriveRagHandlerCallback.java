/*
 * Callbacks for building chunks from Drive files: one supplies a text extractor, one builds a
 * search query from the conversation and prompt, one decides per file given the chunks so far, and
 * one decides whether to continue.
 */
package rocks.imsofa.ai.puppychatter.rag.drive;

import com.google.api.services.drive.model.File;

import java.util.List;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.rag.Chunk;
import rocks.imsofa.ai.puppychatter.rag.TextContentExtractor;

public interface GoogleDriveRagHandlerCallback {
    
    public TextContentExtractor getTextContentExtractor();

    public String getQuery(List<Conversation> messages, String prompt);

    public boolean accept(List<Chunk> chunks, File file);

    public boolean moveOn(List<Chunk> chunks);
}
