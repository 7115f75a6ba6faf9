/*
 * Caches replies on disk as a tree of folders. Each message in a history maps to a subfolder of
 * the previous message's folder, named from that message's content, so a folder path stands for a
 * conversation prefix. sync2BoundConversations builds that path and wraps the messages as
 * FileCachedConversation. cacheReply and getCachedReply then write or read a JSON .index map in
 * the last message's folder, keyed by the JSON list of every message's text. removeCache deletes
 * the whole subtree under the first message's folder.
 */
package rocks.imsofa.ai.puppychatter.cache;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.LoggerFactory;

import rocks.imsofa.ai.puppychatter.Conversation;

public class FileSystemCacheService implements CacheService {

    /**
     * Without an explicit root, folders are created under the working directory.
     */
    private File rootFolder = new File(".");

    public FileSystemCacheService(File rootFolder) {
        this.rootFolder = rootFolder;
    }

    public FileSystemCacheService() {

    }

    @Override
    public Conversation getCachedReply(List<Conversation> conversations) throws Exception {
        // sync2BoundConversations again to protect from not calling the method first
        List<Conversation> bound = sync2BoundConversations(conversations);
        // The last bound message's folder holds the index for this exact history; the list must
        // hold at least one message.
        FileCachedConversation fc = (FileCachedConversation) bound.get(bound.size() - 1);
        File targetDir = fc.getContainerFolderFile();

        if (targetDir == null) {
            return null;
        }

        synchronized (this) {
            File indexFile = new File(targetDir, ".index");
            if (!indexFile.exists()) {
                return null;
            }
            Gson gson = new Gson();
            // The index maps a realKey string to a serialized Conversation.
            Map<String, String> map = gson.fromJson(FileUtils.readFileToString(indexFile, "utf-8"), Map.class);
            String realKey = getRealKey(bound);
            String text = map.get(realKey);
            // Gson returns null for null input, so a key that is not in the map gives a null
            // reply, which counts as a cache miss.
            Conversation ret = gson.fromJson(text, Conversation.class);
            LoggerFactory.getLogger(getClass().getName()).info("check cache with realKey=" + realKey + "\r\n\tand ret=" + text);
            return ret;
        }
    }

    @Override
    public List<Conversation> sync2BoundConversations(List<Conversation> conversations) throws Exception {
        File currentFolder = rootFolder;
        List<Conversation> ret = new ArrayList<>();
        // Returns the list unchanged when every message is already bound; a single plain message
        // makes the method rebuild the whole list.
        boolean synced = true;

        for (Conversation c : conversations) {
            if (!(c instanceof FileCachedConversation)) {
                synced = false;
                break;
            }
        }

        if (synced) {
            return conversations;
        }

        // Each message's folder becomes the parent of the next, so prompts A then B give
        // root/key(A)/key(B); messages that are already bound keep their own folder.
        for (Conversation c : conversations) {
            if (c instanceof FileCachedConversation) {
                FileCachedConversation fc = (FileCachedConversation) c;
                ret.add(fc);
                currentFolder = fc.getContainerFolderFile();
            } else {
                FileCachedConversation fc = save2Folder(c, currentFolder);
                ret.add(fc);
                currentFolder = fc.getContainerFolderFile();
            }
        }

        return ret;
    }

    private synchronized FileCachedConversation save2Folder(Conversation originalConversation, File parentContainerFolder) throws IOException {
        String key = getPartialKey(originalConversation.getContent());
        File containerFolder = new File(parentContainerFolder, key);

        if (!containerFolder.exists() || !containerFolder.isDirectory()) {
            containerFolder.mkdirs();
        }

        FileCachedConversation fc = new FileCachedConversation(containerFolder.getAbsolutePath());
        fc.setContainerFolder(new File(parentContainerFolder, key).getAbsolutePath());
        fc.setRole(originalConversation.getRole());
        fc.setContent(originalConversation.getContent());
        return fc;
    }

    /**
     * Builds a folder name from the text and from its reverse, each Base64-encoded and cut to 50
     * characters, then replaces non-word characters with underscores. For example, "hi" gives aGk=
     * and aWg=, so the name is aGk_aWg_.
     */
    private String getPartialKey(String text) {
        if (text.startsWith("model:")) {
            // With no space after the model prefix, indexOf returns -1 and substring(0) keeps the
            // whole text.
            int index = text.indexOf(" ");
            // drop everything up to the first space
            text = text.substring(index + 1);
        }

        String reverse = new StringBuilder(text).reverse().toString();
        // getBytes uses the platform default charset.
        String base64 = Base64.getEncoder().encodeToString(text.getBytes());
        String reverseBase64 = Base64.getEncoder().encodeToString(reverse.getBytes());
        String key = base64.length() > 50 ? base64.substring(0, 50) : base64;
        String reverseKey = reverseBase64.length() > 50 ? reverseBase64.substring(0, 50) : reverseBase64;
        return (key + reverseKey).replaceAll("\\W", "_");
    }

    @Override
    public void cacheReply(List<Conversation> query, Conversation reply) throws Exception {
        List<Conversation> boundQuery = sync2BoundConversations(query);
        FileCachedConversation fileCachedConversation = (FileCachedConversation) boundQuery.get(boundQuery.size() - 1);
        File folder = fileCachedConversation.getContainerFolderFile();

        File indexFile = new File(folder, ".index");
        Map<String, String> map = null;
        Gson gson = new Gson();
        // The key depends only on the message texts, so the raw query and the bound list give the
        // same key.
        String realKey = getRealKey(query);
        String serialized = gson.toJson(reply);
        LoggerFactory.getLogger(getClass().getName()).info("save to cache inside folder: " + folder + " with realKey=" + realKey);
        // Creates the index with the first reply stored in this folder; otherwise it reads the
        // map, adds or replaces the realKey entry, and rewrites the whole file.
        if (!indexFile.exists()) {
            map = new HashMap<>();
            map.put(realKey, serialized);
            FileUtils.write(indexFile, gson.toJson(map), "utf-8");
        } else {
            String str = FileUtils.readFileToString(indexFile, "utf-8");
            map = gson.fromJson(str, Map.class);
            map.put(realKey, serialized);
            FileUtils.write(indexFile, gson.toJson(map), "utf-8");
        }
    }

    /**
     * Ignores roles. For example, the messages "hi" and "model:x there" give ["hi","there"], with
     * the model prefix stripped as in getPartialKey.
     */
    public String getRealKey(List<Conversation> query) {
        Gson gson = new Gson();
        List<String> allMessages = new ArrayList<>();
        for (Conversation c : query) {
            String text = c.getContent();

            if (text.startsWith("model:")) {
                int index = text.indexOf(" ");
                // drop everything up to the first space
                text = text.substring(index + 1);
            }

            allMessages.add(text);
        }

        String realKey = gson.toJson(allMessages);

        return realKey;
    }

    @Override
    public void removeCache(List<Conversation> conversations) throws Exception {
        List<Conversation> synced = sync2BoundConversations(conversations);

        // The first message's folder is the root of every cached branch that starts with that
        // message.
        FileCachedConversation fc = (FileCachedConversation) synced.get(0);

        // remove the whole tree
        FileUtils.deleteDirectory(fc.getContainerFolderFile());
    }

}
