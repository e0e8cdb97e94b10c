package kd.ai.gai.core.domain.dto.agent.annotations;

import kd.ai.gai.core.enuz.agent.GaiTagEnum;

/**
 * A page shown inline in the chat ([gaiiframe]).
 */
public class IframeAnnotation extends BaseAnnotation {
    private String url;

    /**
     * Always reports gaiiframe, whatever was passed to setGaitag.
     */
    @Override
    public String getGaitag() {
        return GaiTagEnum.gaiiframe.name();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
