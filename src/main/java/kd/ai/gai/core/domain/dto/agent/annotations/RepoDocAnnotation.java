package kd.ai.gai.core.domain.dto.agent.annotations;

import kd.ai.gai.core.enuz.agent.GaiTagEnum;

/**
 * A knowledge base document cited in an answer ([gairepodoc]). type is an AttType name,
 * content the preview or source URL, order the position of first mention (from 1).
 */
public class RepoDocAnnotation extends BaseAnnotation {
    private String id;
    private String name;
    private int order;
    private String type;
    private String content;

    /**
     * Always reports gairepodoc, whatever was passed to setGaitag.
     */
    @Override
    public String getGaitag() {
        return GaiTagEnum.gairepodoc.name();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
