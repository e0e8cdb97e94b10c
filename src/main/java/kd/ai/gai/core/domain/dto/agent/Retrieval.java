/*
 * Describes a retrieval request exposed through the platform's open API: query text, a list of
 * repository ids and a top count, each marked with @ApiParam under its own field name.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class Retrieval {

    @ApiParam("text")
    private String text;

    @ApiParam("repoIdList")
    private List<Long> repoIdList;

    @ApiParam("top")
    private Integer top;

    public Retrieval(){}

    /**
     * Boxes the int top into the Integer field, so new Retrieval("q", ids, 5) gives getTop() == 5,
     * while the no-argument constructor leaves top null.
     */
    public Retrieval(String text,List<Long> repoIdList,int top){
        this.text = text;
        this.repoIdList = repoIdList;
        this.top = top;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }
}
