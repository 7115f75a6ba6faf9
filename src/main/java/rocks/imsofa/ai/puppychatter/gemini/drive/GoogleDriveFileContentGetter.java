/*
 * Returns the plain text of a Drive file and caches it under .cache/.driveContent. A JSON index
 * maps each file ID to its recorded modification time and cached file name. A cache hit needs two
 * things: the recorded time must not be older than the file's modified time (or its created time
 * if that is missing), and the cached file must still exist. On a miss, Google-native files are
 * exported as text/plain and other files are downloaded and run through a text extractor. The text
 * cache and the whole index are then rewritten.
 */
package rocks.imsofa.ai.puppychatter.gemini.drive;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import rocks.imsofa.utils.text.extractors.TextExtractors;

/**
 * 從 google drive 中取回指定檔案的內容文字
 *
 */
public class GoogleDriveFileContentGetter {

    /**
     * Synchronized so that concurrent calls in this JVM do not interleave their read-modify-write
     * of the shared index file.
     */
    public static synchronized String getTextContent(Drive driveService, File file) throws Exception {
        var cacheRoot = new java.io.File(".cache");
        var contentCacheRoot = new java.io.File(cacheRoot, ".driveContent");
        var indexFile = new java.io.File(contentCacheRoot, ".index");

        contentCacheRoot.mkdirs();

        //讀取檔案索引
        Map<String, Map<String, Object>> indexMap = null;
        var gson = new Gson();
        if (indexFile.exists()) {
            // Gson reads into a raw Map, so stored numbers come back as Double, which is why a
            // cast is needed below.
            indexMap = gson.fromJson(FileUtils.readFileToString(indexFile, "utf-8"), Map.class);
        } else {
            indexMap = new HashMap<>();
        }
        Map<String, Object> fileInfo = indexMap.get(file.getId());
        //比對上次檢查時間是否比檔案更新時間早
        if (fileInfo != null) {
            // The value is written as a long and read back as a Double, then converted to long
            // again for comparison.
            Long lastModified = ((Double) fileInfo.get("lastModified")).longValue();
            long fileModified = file.getModifiedTime() != null ? file.getModifiedTime().getValue() : file.getCreatedTime().getValue();
            if (lastModified >= fileModified) {
                //檔案沒有更新，使用之前的快取
                var cachedFile = new java.io.File(contentCacheRoot, (String) fileInfo.get("cachedFileName"));
                // If the cached text file has been deleted, the code falls through and fetches the
                // file again.
                if (cachedFile.exists()) {
                    return FileUtils.readFileToString(cachedFile, "utf-8");
                }
            }
        }
        //檔案有更新或第一次取得，取出檔案內容並寫到快取中
        String textContent = null;
        // Google-native MIME types cannot be downloaded directly, so they must be exported.
        if (file.getMimeType().contains("google")) {
            try (InputStream inputStream = driveService.files().export(file.getId(), "text/plain").executeAsInputStream()) {
                textContent = IOUtils.toString(inputStream, "utf-8");
            }
        } else {
            try (InputStream inputStream = driveService.files().get(file.getId()).executeMediaAsInputStream()) {
                //先轉存為本地檔，然後使用該檔來進行文字取出
                var tempFile = java.io.File.createTempFile(".temp_", file.getName());
                FileUtils.copyToFile(inputStream, tempFile);
                textContent = TextExtractors.getDefaultInstance().extractText(tempFile);
                FileUtils.forceDelete(tempFile);
            }
        }
        // One cache file per ID, overwritten on each refresh.
        var cachedFile = new java.io.File(contentCacheRoot, file.getId() + ".txt");
        FileUtils.write(cachedFile, textContent, "utf-8");
        //更新快取表
        var lastModified = file.getModifiedTime() != null ? file.getModifiedTime().getValue() : file.getCreatedTime().getValue();
        // Records the time that was just checked, so an unchanged file is a cache hit on the next
        // call.
        Map<String, Object> newEntry = Map.of("lastModified", lastModified, "cachedFileName", cachedFile.getName());
        indexMap.put(file.getId(), newEntry);
        FileUtils.write(indexFile, gson.toJson(indexMap), "utf-8");
        return textContent;
    }
}
