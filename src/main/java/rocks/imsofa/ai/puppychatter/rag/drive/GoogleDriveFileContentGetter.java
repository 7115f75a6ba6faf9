/*
 * Fetches a Google Drive file's text and caches it on disk under .cache/.driveContent, relative to
 * the working directory, keyed by file id. A JSON index maps each id to its cached file name and
 * the timestamp it was fetched against. A hit needs that timestamp to be at least the file's
 * modified time (its created time when modified is absent) and the cached file to still exist.
 * Otherwise Google-native files are exported as plain text, and other files are downloaded to a
 * temporary file and run through the default text extractor; the text file and the index are then
 * rewritten.
 */
package rocks.imsofa.ai.puppychatter.rag.drive;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import rocks.imsofa.utils.text.extractors.TextExtractors;

public class GoogleDriveFileContentGetter {

    //should be invoked synchronized to avoid confliction
    public static synchronized String getTextContent(Drive drive, File file) throws Exception {
        java.io.File cacheRoot = new java.io.File(".cache");
        java.io.File contentCacheRoot = new java.io.File(cacheRoot, ".driveContent");
        java.io.File indexFile = new java.io.File(contentCacheRoot, ".index");
        contentCacheRoot.mkdirs();
        Map indexMap = null;
        Gson gson = new Gson();
        if (indexFile.exists()) {
            indexMap = gson.fromJson(FileUtils.readFileToString(indexFile, "utf-8"), Map.class);           
        } else {
            indexMap = new HashMap();
        }
        Map fileInfo = (Map) indexMap.get(file.getId());
        if (fileInfo != null) {
            // Gson reads JSON numbers back as Double, hence this cast. Epoch milliseconds fit
            // exactly in a double.
            Long lastModified = ((Double) fileInfo.get("lastModified")).longValue();
            long fileLastModified = file.getModifiedTime() != null ? file.getModifiedTime().getValue() : file.getCreatedTime().getValue();
            if (lastModified >= fileLastModified) {
                java.io.File cachedFile = new java.io.File(contentCacheRoot, (String) fileInfo.get("cachedFileName"));
                if (cachedFile.exists()) {
                    return FileUtils.readFileToString(cachedFile, "utf-8");
                }
            }
        }

        String textContent = null;
        // Google-native formats cannot be downloaded as raw media, so they are exported instead.
        if (file.getMimeType().contains("google")) {
            try (InputStream input = drive.files().export(file.getId(), "text/plain").executeAsInputStream()) {
                textContent = IOUtils.toString(input, "utf-8");
            }
        } else {
            try (InputStream input = drive.files().get(file.getId()).executeMediaAsInputStream()) {
                // Keeping the original name as the suffix keeps its extension for the extractor.
                java.io.File tempFile = java.io.File.createTempFile(".temp_", file.getName());
                FileUtils.copyToFile(input, tempFile);
                textContent = TextExtractors.getDefaultInstance().extractText(tempFile);
                FileUtils.forceDelete(tempFile);
            }
        }
        java.io.File cachedFile = new java.io.File(contentCacheRoot, file.getId() + ".txt");
        FileUtils.write(cachedFile, textContent, "utf-8");
        Map newEntry = Map.of("lastModified", file.getModifiedTime() != null ? file.getModifiedTime().getValue() : file.getCreatedTime().getValue(), "cachedFileName", cachedFile.getName());
        indexMap.put(file.getId(), newEntry);
        // The whole index is rewritten on each fetch; synchronized stops concurrent calls in this
        // JVM from dropping each other's entries.
        FileUtils.write(indexFile, gson.toJson(indexMap), "utf-8");
        return textContent;
    }
}
