package kd.ai.gai.core.enuz.repo;

/**
 * 拆分策略
 */
public enum SpliteType {


    /**
     * 按句子拆分
     */
    SENTENCE



}
