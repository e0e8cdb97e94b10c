package kd.ai.gai.core.domain.dto.agent.annotations;

import kd.ai.gai.core.enuz.agent.GaiTagEnum;

/**
 * An image given by its URL ([gaiimgurl]).
 */
public class ImgUrlAnnotation extends BaseAnnotation {
    private String url;

    /**
     * Always reports gaiimgurl, whatever was passed to setGaitag.
     */
    @Override
    public String getGaitag() {
        return GaiTagEnum.gaiimgurl.name();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
