/*
 * Base annotation bean holding one tag string that subclasses may override through getGaitag.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import java.io.Serializable;

public class BaseAnnotation implements Serializable {
    private String gaitag;

    public String getGaitag() {
        return gaitag;
    }

    public void setGaitag(String gaitag) {
        this.gaitag = gaitag;
    }
}
