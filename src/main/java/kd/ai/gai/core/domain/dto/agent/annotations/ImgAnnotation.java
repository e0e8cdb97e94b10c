/*
 * Image annotation whose tag is always the gaiimg enum name, whatever setGaitag stored.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import kd.ai.gai.core.enuz.agent.GaiTagEnum;

public class ImgAnnotation extends FileAnnotation {

    public ImgAnnotation() {
        super();
    }

    @Override
    public String getGaitag() {
        return GaiTagEnum.gaiimg.name();
    }
}
