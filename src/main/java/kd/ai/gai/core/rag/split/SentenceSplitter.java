/*
 * Turns page text into sentences, then packs those sentences into chunks of limited length. split
 * cuts each three-newline paragraph after every sentence-final mark, and it glues an unfinished
 * trailing piece onto the start of the next paragraph. merge and mergeToDB run the same packing
 * loop: a buffer grows until adding a sentence would reach or pass maxChunkLen, and then a chunk
 * is cut, at a sentence end where possible. Each chunk is tagged with its page and an order number
 * that restarts at 1 on each new page. merge returns the chunks, while mergeToDB passes them to
 * ChunkService.
 */
package kd.ai.gai.core.rag.split;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.rag.Sentence;
import kd.ai.gai.core.rag.SplitConfig;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 句子切割实现
 */
public class SentenceSplitter extends AbstractSplitter {

    private static Log LOGGER = LogFactory.getLog(SentenceSplitter.class);

    public SentenceSplitter() {

    }

    @Override
    public ArrayList<Sentence> split(int page, String content) {
        // Every sentence built here gets the same page number that was passed in.
        ArrayList<Sentence> sentences = new ArrayList<>();

        // 对按换行符预处理后段落，做简单分割，分割内容再次判断，加入到句子内
        List<String> paragraphs = new LinkedList<>(Arrays.asList(paragraphSimpleSplit(content)));
        // 对段落进行分割

        for (String paragraph : paragraphs) {
            // If the previous paragraph ended without a sentence mark, its last piece is removed
            // and put in front of this paragraph with nothing between them. For example, "你好。再见"
            // followed by "朋友！" yields "你好。" and "再见朋友！". This runs before the empty check, so an
            // empty paragraph simply re-emits the carried piece.
            if (!sentences.isEmpty()) {
                // 非首个段落，需要判断最后一个句子是否完整
                Sentence perSentence = sentences.get(sentences.size() - 1);
                if (!perSentence.isComplete()) {
                    // 补上一句
                    sentences.remove(sentences.size() - 1);
                    paragraph = perSentence.getContent() + paragraph;
                }
            }

            if (StringUtils.isNotEmpty(paragraph)) {
                // 文本预处理
                paragraph = textDataPreprocess(paragraph);

                int perSplitIndex = 0;
                int paragraphLen = paragraph.length();
                // Each sentence cut here ends right after its mark, so it is always complete. Text
                // after the last mark becomes a trailing sentence that can never be complete, and
                // that is what triggers the carry-over into the next paragraph.
                for (int j = 0; j < paragraphLen; j++) {
                    // 处理遇到句号。？?！!的，进行添加到句子字段列表内
                    if (SPLIT_SENTENCE_CHARS.contains(paragraph.charAt(j) + "")) {
                        // 包括切割符号，加1
                        int splitIndex = j + 1;

                        String sentenceContent = paragraph.substring(perSplitIndex, splitIndex);
                        Sentence sentence = new Sentence(page, sentenceContent, isComplete(sentenceContent));
                        sentences.add(sentence);

                        perSplitIndex = splitIndex;
                    }
                }

                // 添加最后一个句子
                if (perSplitIndex < paragraphLen) {
                    String sentenceContent = paragraph.substring(perSplitIndex);
                    Sentence sentence = new Sentence(page, sentenceContent, isComplete(sentenceContent));
                    sentences.add(sentence);
                }

            }
        }

        return sentences;
    }

    /**
     * 句子合并为chunk，尽量不将句子拆开，每段chunk尽可能以句子结尾
     */
    @Override
    public LinkedList<Chunk> merge(SplitConfig splitConfig, List<Sentence> sentences) {
        LinkedList<Chunk> chunks = new LinkedList<>();
        // Null or empty input returns an empty list before splitConfig is read.
        if (sentences == null || sentences.isEmpty()) {
            return chunks;
        }

        long repositoryId = splitConfig.getRepositoryId();
        long fileId = splitConfig.getFileId();
        int maxChunkLen = splitConfig.getMaxChunkLen();

        // 初始化chunk上下文属性值
        int perPage = sentences.get(0).getPage();
        // startCount is the chunk's order within its page. It starts from the configured value and
        // restarts at 1 whenever a chunk begins on a different page.
        int startCount = splitConfig.getStartChunkOrder();

        // 句子拼接的最后一段话的内容
        // 句子拼接的最后一段话的是否是句子完整
        String chunkContent = "";
        // chunkComplete is updated when a sentence is buffered without emitting a chunk, and
        // cleared when an exact fit empties the buffer.
        boolean chunkComplete = false;

        // 由段落内容拼接句子，如果未超过，则加入到句子内容内，达到最大值时，则作为一个chunk,剩余部分重置句子内容
        for (int i = 0; i < sentences.size(); i++) {
            Sentence sentence = sentences.get(i);
            String sentenceContent = sentence.getContent();

            // 当前句子所在页
            int sentencePage = sentence.getPage();

            // 合并之前的句子内容
            String mergeChunkContent = chunkContent + sentenceContent;
            boolean complete = sentence.isComplete();// 当前句子是否完整

            // 如果内容填满长度，生成一个chunk
            if (mergeChunkContent.length() == maxChunkLen) {
                // 生成一个chunk
                mergeChunkContent = chunkTextPreprocess(mergeChunkContent);
                Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, mergeChunkContent, complete);
                chunks.add(chunk);

                // 重置下一句拼接
                chunkContent = "";
                chunkComplete = false;

                // 若当前句子不是当分配的最后一个句子，更新perPage，startCount，为下一个句子切割使用
                if (i < sentences.size() - 1) {
                    int nextSentencePage = sentences.get(i + 1).getPage();
                    if (perPage != nextSentencePage) {
                        perPage = nextSentencePage;
                        startCount = 1;
                    } else {
                        startCount++;
                    }
                }
            } else if (mergeChunkContent.length() > maxChunkLen) {
                // 合并新句子内容后超出最大长度，需要断开
                // 在最大长度内往前找断开点，先找句末符号，若不存在，再找更小级别的断开点，分号、逗号

                String maxChunkContent;
                // 前面拼接的内容完整且未超长，则直接作为一个chunk
                if (chunkContent.length() <= maxChunkLen && chunkComplete) {
                    // If the buffered text already ends a sentence, it is emitted unchanged and
                    // the current sentence starts a fresh buffer. For example, with maxChunkLen
                    // 10, "今天天气好。" (6 characters) plus a 9-character sentence makes 15, so
                    // "今天天气好。" becomes a chunk.
                    maxChunkContent = chunkContent;
                    // 设置但前句子为待合并句子
                    chunkContent = sentenceContent;
                } else {
                    // Otherwise the merged text is cut at the last break within its first
                    // maxChunkLen characters: a sentence mark, else a semicolon, else a comma.
                    // With no break at all, it is cut hard at maxChunkLen. For example, with
                    // maxChunkLen 10 and "甲乙，丙丁戊己庚辛壬癸子" (12 characters), the comma at index 2
                    // gives a cut at 3, which emits "甲乙，" and keeps the rest. That rest may still
                    // exceed the limit; later sentences or the tail loop cut it again.
                    int lowerLastSplitMaxlenIndex = findLowerLastSplitMaxlenIndex(mergeChunkContent, maxChunkLen);
                    int splitLen = lowerLastSplitMaxlenIndex < 0 ? maxChunkLen : lowerLastSplitMaxlenIndex;

                    maxChunkContent = mergeChunkContent.substring(0, splitLen);
                    chunkContent = mergeChunkContent.substring(splitLen);
                }

                // Completeness is recomputed from the emitted text itself, because the cut may
                // fall mid-sentence.
                maxChunkContent = chunkTextPreprocess(maxChunkContent);
                // 生成一个chunk
                Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, maxChunkContent,
                        isComplete(maxChunkContent));
                // The leftover text belongs to the current sentence, so the next chunk takes this
                // sentence's page. startCount restarts at 1 if that page differs from perPage.
                chunks.add(chunk);

                // 设置下一个chunk的开头页及行
                if (perPage != sentencePage) {
                    // 换页时重置startCount从1开始
                    startCount = 1;
                    perPage = sentencePage;
                } else {
                    // 更新下一个拼接的chunk的开始索引
                    startCount++;
                }

            } else {
                // 不需要分割的情况下，当前内容未达到一个chunk的最大长度，刷新句子内容
                chunkContent = mergeChunkContent;
                chunkComplete = complete;
            }
        }

        // 处理剩余未生成chunk的内容
        if (StringUtils.isNotEmpty(chunkContent)) {
            // Leftover text longer than maxChunkLen is cut repeatedly with the same break rules.
            // These pieces all stay on perPage, and each takes the next order number.
            while (chunkContent.length() > maxChunkLen) {
                // 剩余内容超长时，按照最大长度分割为多个chunk
                int lowerLastSplitMaxlenIndex = findLowerLastSplitMaxlenIndex(chunkContent, maxChunkLen);
                int splitLen = lowerLastSplitMaxlenIndex < 0 ? maxChunkLen : lowerLastSplitMaxlenIndex;

                String maxChunkContent = chunkContent.substring(0, splitLen);
                chunkContent = chunkContent.substring(splitLen);
                maxChunkContent = chunkTextPreprocess(maxChunkContent);
                // 生成一个chunk
                Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, maxChunkContent,
                        isComplete(maxChunkContent));
                chunks.add(chunk);
                startCount++;
            }

            // 剩余内容生成最后一个chunk
            chunkContent = chunkTextPreprocess(chunkContent);
            // The last piece takes its completeness from the stored chunkComplete rather than
            // recomputing it from its text.
            Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, chunkContent, chunkComplete);
            chunks.add(chunk);
        }

        return chunks;
    }

    @Override
    public boolean mergeToDB(SplitConfig splitConfig, List<Sentence> sentences) {
        // Runs the same packing as merge, but sends chunks to ChunkService and returns true on
        // both return paths. Any exception from the loop or from ChunkService propagates.
        LinkedList<Chunk> chunks = new LinkedList<>();
        if (sentences == null || sentences.isEmpty()) {
            // Null or empty input returns true without calling ChunkService.
            return true;
        }

        long repositoryId = splitConfig.getRepositoryId();
        long fileId = splitConfig.getFileId();
        int maxChunkLen = splitConfig.getMaxChunkLen();

        // 初始化chunk上下文属性值
        int perPage = sentences.get(0).getPage();
        int startCount = splitConfig.getStartChunkOrder();

        // 句子拼接的最后一段话的内容
        // 句子拼接的最后一段话的是否是句子完整
        String chunkContent = "";
        boolean chunkComplete = false;

        // 由段落内容拼接句子，如果未超过，则加入到句子内容内，达到最大值时，则作为一个chunk,剩余部分重置句子内容
        for (int i = 0; i < sentences.size(); i++) {
            Sentence sentence = sentences.get(i);
            String sentenceContent = sentence.getContent();

            // 当前句子所在页
            int sentencePage = sentence.getPage();

            // 合并之前的句子内容
            String mergeChunkContent = chunkContent + sentenceContent;

            boolean complete = sentence.isComplete();// 当前句子是否完整

            // 如果内容填满长度，生成一个chunk
            if (mergeChunkContent.length() == maxChunkLen) {
                // 生成一个chunk
                mergeChunkContent = chunkTextPreprocess(mergeChunkContent);
                Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, mergeChunkContent, complete);
                chunks.add(chunk);

                // 重置下一句拼接
                chunkContent = "";

                // 若当前句子不是当分配的最后一个句子，更新perPage，startCount，为下一个句子切割使用
                if (i < sentences.size() - 1) {
                    int nextSentencePage = sentences.get(i + 1).getPage();
                    if (perPage != nextSentencePage) {
                        perPage = nextSentencePage;
                        startCount = 1;
                    } else {
                        startCount++;
                    }
                }
            } else if (mergeChunkContent.length() > maxChunkLen) {
                // 合并新句子内容后超出最大长度，需要断开
                // 在最大长度内往前找断开点，先找句末符号，若不存在，再找更小级别的断开点，分号、逗号

                String maxChunkContent;
                // 前面拼接的内容完整且未超长，则直接作为一个chunk
                if (chunkContent.length() <= maxChunkLen && chunkComplete) {
                    maxChunkContent = chunkContent;
                    // 设置但前句子为待合并句子
                    chunkContent = sentenceContent;
                } else {
                    int lowerLastSplitMaxlenIndex = findLowerLastSplitMaxlenIndex(mergeChunkContent, maxChunkLen);
                    int splitLen = lowerLastSplitMaxlenIndex < 0 ? maxChunkLen : lowerLastSplitMaxlenIndex;

                    maxChunkContent = mergeChunkContent.substring(0, splitLen);
                    chunkContent = mergeChunkContent.substring(splitLen);
                }

                maxChunkContent = chunkTextPreprocess(maxChunkContent);
                // 生成一个chunk
                Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, maxChunkContent,
                        isComplete(maxChunkContent));
                chunks.add(chunk);

                // 设置下一个chunk的开头页及行
                if (perPage != sentencePage) {
                    // 换页时重置startCount从1开始
                    startCount = 1;
                    perPage = sentencePage;
                } else {
                    // 更新下一个拼接的chunk的开始索引
                    startCount++;
                }

            } else {
                // 不需要分割的情况下，当前内容未达到一个chunk的最大长度，刷新句子内容
                chunkContent = mergeChunkContent;
                chunkComplete = complete;
            }
            // Called after every sentence with the whole list built so far. The list is never
            // cleared, and the call is made even on iterations that added no chunk.
            ChunkService.batchConditionInsert(chunks);
        }

        // 处理剩余未生成chunk的内容
        if (StringUtils.isNotEmpty(chunkContent)) {
            while (chunkContent.length() > maxChunkLen) {
                // 剩余内容超长时，按照最大长度分割为多个chunk
                int lowerLastSplitMaxlenIndex = findLowerLastSplitMaxlenIndex(chunkContent, maxChunkLen);
                int splitLen = lowerLastSplitMaxlenIndex < 0 ? maxChunkLen : lowerLastSplitMaxlenIndex;

                String maxChunkContent = chunkContent.substring(0, splitLen);
                chunkContent = chunkContent.substring(splitLen);
                maxChunkContent = chunkTextPreprocess(maxChunkContent);
                // 生成一个chunk
                Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, maxChunkContent,
                        isComplete(maxChunkContent));
                chunks.add(chunk);
                startCount++;
            }

            // 剩余内容生成最后一个chunk
            chunkContent = chunkTextPreprocess(chunkContent);
            Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, chunkContent, chunkComplete);
            chunks.add(chunk);
        }

        // Receives the complete list: chunks already passed to batchConditionInsert, plus those
        // produced by the tail loop.
        ChunkService.insert(chunks);

        return true;
    }

}
