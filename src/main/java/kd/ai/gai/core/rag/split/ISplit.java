package kd.ai.gai.core.rag.split;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.rag.Sentence;
import kd.ai.gai.core.rag.SplitConfig;

/**
 * 切割服务修饰接口
 */
public interface ISplit {

    /**
     * 将话分割成非空语句
     */
    ArrayList<Sentence> split(int page, String content);

    /**
     * 合并语句，返回可用的chunk数据内存对象
     */
    LinkedList<Chunk> merge(SplitConfig splitConfig, List<Sentence> list);

    /**
     * 合并句子，并直接入库
     */
    boolean mergeToDB(SplitConfig splitConfig, List<Sentence> sentences);
}
