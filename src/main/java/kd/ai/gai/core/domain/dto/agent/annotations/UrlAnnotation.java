/*
 * Link annotation holding a display name and an href, with the tag fixed to the gaiurl enum name.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import kd.ai.gai.core.enuz.agent.GaiTagEnum;

public class UrlAnnotation extends BaseAnnotation {

    private String urlname;
    private String urlhref;

    public String getUrlname() {
        return urlname;
    }

    public void setUrlname(String urlname) {
        this.urlname = urlname;
    }

    public String getUrlhref() {
        return urlhref;
    }

    public void setUrlhref(String urlhref) {
        this.urlhref = urlhref;
    }

    /**
     * Overrides the inherited getter, so a value passed to setGaitag is stored but never returned.
     */
    @Override
    public String getGaitag() {
        return GaiTagEnum.gaiurl.name();
    }
}
