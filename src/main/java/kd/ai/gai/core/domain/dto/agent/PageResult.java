package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

/**
 * One page of rows, and whether more rows follow.
 */
public class PageResult<T> {
    private boolean hasMore;
    private List<T> list;

    public boolean getHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
