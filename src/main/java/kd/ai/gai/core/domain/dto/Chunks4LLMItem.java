/*
 * Carries one knowledge chunk for a model prompt; the empty constructor and setters serve JSON
 * binding, the two-argument constructor direct building.
 */
package kd.ai.gai.core.domain.dto;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 送给大模型的一条知识，序列化为 {"doc_id": id, "content": 内容}。
 */
public class Chunks4LLMItem {

    /**
     * fastjson uses the key doc_id here, so renaming the Java field leaves the wire format
     * unchanged.
     */
    @JSONField(name = "doc_id")
    private long id;

    private String content;

    public Chunks4LLMItem() {
    }

    public Chunks4LLMItem(long id, String content) {
        this.id = id;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
