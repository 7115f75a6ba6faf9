/*
 * Grounds a conversation in a local Lucene index. On the first toJsonPayload call while no
 * passages are held, the shared chat model picks two keywords from the latest message. Those
 * keywords become an OR query over the title and text fields, and the top five hits are each
 * summarized by the model toward the user's question. The summaries go into the inherited passages
 * list, and the parent class builds the payload from them. getSummary works separately: it joins
 * the text of up to 100 indexed documents and summarizes it locally with HanLP.
 */
package rocks.imsofa.ai.puppychatter.gemini;

import com.google.gson.Gson;
import com.hankcs.lucene.HanLPAnalyzer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.LoggerFactory;

import rocks.imsofa.ai.puppychatter.Conversation;
import rocks.imsofa.ai.puppychatter.PuppyChatter;
import rocks.imsofa.ai.puppychatter.Response;
import rocks.imsofa.ai.puppychatter.openai.OpenAICompatiblePromptParameters;

public class LuceneFactSource extends InlinePassages {

    private File indexDirectory = null;
    private PuppyChatter puppyChatter = null;

    public LuceneFactSource(File indexDirectory) {
        this.indexDirectory = indexDirectory;
        // Ensures a local .cache folder exists before the shared chatter is obtained.
        var cacheFolder = new File(".cache");
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }
        this.puppyChatter = InternalPuppyChatterInitializer.getPuppyChatter();
    }

    @Override
    public Map toJsonPayload(List<Conversation> conversations) {
        // Retrieval runs only when no passages are held, so later calls reuse the first result
        // even if the conversation has changed.
        if (this.passages == null || this.passages.isEmpty()) {
            // One session serves both the keyword prompt and every per-hit summary prompt.
            String sessionId = puppyChatter.createSession();
            Gson gson = new Gson();
            try {
                // Only the last message is used. An empty list throws here, and the catch below
                // handles it.
                String conversation = conversations.get(conversations.size() - 1).getContent();
                // Asks the model for two keywords, each at least two characters long, returned as
                // a JSON array.
                String prompt = "請從以下的文字內容，擷取出兩個關鍵字，每個關鍵字至少包含兩個字,並以json陣列的方式回傳，格式爲 [關鍵字1,關鍵字2]：\r\n" + conversation;
                Response puppyResponse = puppyChatter.bark(sessionId, prompt, new OpenAICompatiblePromptParameters("user"));

                // If the reply is not a JSON array, parsing throws and control goes to the catch
                // block.
                List<String> keywords = (List<String>) gson.fromJson(puppyResponse.getMessage("application/json"), List.class);
                StringBuffer queryStringTitle = new StringBuffer();
                StringBuffer queryStringText = new StringBuffer();
                // For example, the keywords [經濟, 台灣] produce "((text:經濟) OR (text:台灣)) OR
                // ((title:經濟) OR (title:台灣))". A separator is added only before the second and
                // later terms.
                for (String keyword : keywords) {
                    if (queryStringTitle.length() != 0) {
                        queryStringTitle.append(" OR ");
                    }
                    if (queryStringText.length() != 0) {
                        queryStringText.append(" OR ");
                    }
                    // Escaping stops query-syntax characters in a keyword from changing the parsed
                    // query.
                    String escapedKeyword = MultiFieldQueryParser.escape(keyword);
                    queryStringTitle.append("(title:" + escapedKeyword + ")");
                    queryStringText.append("(text:" + escapedKeyword + ")");
                }
                String queryString = "(" + queryStringText.toString() + ") OR (" + queryStringTitle + ")";
                
                LoggerFactory.getLogger(this.getClass().getName()).info("use lucene query: "+queryString);

                // The directory is created if it is missing. With no index inside it,
                // DirectoryReader.open throws and the catch block handles it.
                Path indexPath = Files.createDirectories(indexDirectory.toPath());
                Directory directory = FSDirectory.open(indexPath);
                DirectoryReader ireader = DirectoryReader.open(directory);
                IndexSearcher isearcher = new IndexSearcher(ireader);

                Analyzer analyzer = new HanLPAnalyzer();
                // Every term already names its field, and HanLPAnalyzer tokenizes the Chinese
                // keywords at parse time.
                MultiFieldQueryParser multiFieldQueryParser = new MultiFieldQueryParser(new String[]{"title", "text"}, analyzer);
                Query query = multiFieldQueryParser.parse(queryString);
                LoggerFactory.getLogger(this.getClass().getName()).info("use lucene query: "+queryString);
                // Caps retrieval at five hits, which means at most five model calls for summaries.
                TopDocs topDocs = isearcher.search(query, 5);
                for (int i = 0; i < topDocs.scoreDocs.length; i++) {
                    Document hitDoc = isearcher.doc(topDocs.scoreDocs[i].doc);
                    String text = hitDoc.get("text");
                    // Asks for the key content that helps answer the user's message, kept within
                    // 1000 characters.
                    prompt = "請從以下的文字內容，摘要出最重要的內容，以能回答\"" + conversation + "\"爲目標，並以文字1000字以內表達：\r\n" + text;
                    puppyResponse = puppyChatter.bark(sessionId, prompt, new OpenAICompatiblePromptParameters("user"));
                    passages.add(puppyResponse.getMessage());
                }
                ireader.close();
                directory.close();
                return super.toJsonPayload(conversations);
            } catch (Exception ex) {
                // On any failure the error is logged and the session closed. Execution then falls
                // through, so the parent builds its payload from whatever passages were added
                // before the failure.
                Logger.getLogger(LuceneFactSource.class.getName()).log(Level.SEVERE, null, ex);
                puppyChatter.closeSession(sessionId);
            }
        }
        return super.toJsonPayload(conversations);
    }

    @Override
    public String getSummary() throws Exception {
        // Reads the whole index instead of running a keyword query, with no model calls involved.
        Path indexPath = Files.createDirectories(indexDirectory.toPath());
        Directory directory = FSDirectory.open(indexPath);
        DirectoryReader ireader = DirectoryReader.open(directory);
        IndexSearcher isearcher = new IndexSearcher(ireader);

        Analyzer analyzer = new HanLPAnalyzer();
        MultiFieldQueryParser multiFieldQueryParser = new MultiFieldQueryParser(new String[]{"title", "text"}, analyzer);
        // "*:*" matches every document, but search returns at most 100 of them.
        Query query = multiFieldQueryParser.parse("*:*");
        TopDocs topDocs = isearcher.search(query, 100);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < topDocs.scoreDocs.length; i++) {
            Document hitDoc = isearcher.doc(topDocs.scoreDocs[i].doc);
            String text = hitDoc.get("text");
            buffer.append(text).append("\r\n");
        }
        ireader.close();
        directory.close();

        String textContents = buffer.toString();
        // Summarizes the joined texts with HanLP, using a length limit of 20000.
        return Summarizer.getSummary(textContents, 20000);
    }

    /**
     * Manual run that queries one index with a single user message and prints the resulting
     * payload.
     */
    public static void main(String[] args) throws Exception {
        LuceneFactSource source = new LuceneFactSource(new File("/home/someuser/dev/projects/1112/AdvisoryCenterKeywords/lucene/index/"));
        System.out.println(source.toJsonPayload(List.of(new Conversation("user", "台灣經濟情況"))));
    }
}
