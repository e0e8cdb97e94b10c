package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * Cursor paging request. lastId is the id of the last row the caller already has; a pageSize of
 * -1 means no limit.
 */
public class PageQuery {
    private String searchKey;
    private Integer pageSize;
    private Long lastId;
    private List<Long> idList;

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * The getter name is what the services call; the JSON key stays "lastId" (AgentConstants.LAST_ID).
     */
    @JSONField(name = "lastId")
    public Long getLasId() {
        return lastId;
    }

    public void setLastId(Long lastId) {
        this.lastId = lastId;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }
}
