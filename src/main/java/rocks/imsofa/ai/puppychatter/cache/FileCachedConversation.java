package rocks.imsofa.ai.puppychatter.cache;

import java.io.File;

import rocks.imsofa.ai.puppychatter.Conversation;

/**
 * Represents a conversation message that is currently being cached, it is
 * implemented and bound by the Cache Mechanism, then able to exist in a list
 * and its reply could be quickly examined
 */
public class FileCachedConversation extends Conversation {

    /**
     * Absolute path of the folder for this message's position in the conversation tree.
     */
    private String containerFolder = null;

    public FileCachedConversation(String containerFolder, String role, String content) {
        super(role, content);
        this.containerFolder = containerFolder;
    }

    /**
     * Role and content are left unset until setters are called.
     */
    public FileCachedConversation(String containerFolder) {
        this.containerFolder = containerFolder;
    }

    public String getContainerFolder() {
        return containerFolder;
    }

    public void setContainerFolder(String containerFolder) {
        this.containerFolder = containerFolder;
    }

    /**
     * A new File is built on every call. A null path makes the File constructor throw.
     */
    public File getContainerFolderFile() {
        return new File(containerFolder);
    }
}
