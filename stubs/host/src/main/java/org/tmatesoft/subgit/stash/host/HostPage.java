// Stand-in host service: one page of an in-memory list.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import com.atlassian.stash.util.PageRequestImpl;

import java.util.ArrayList;
import java.util.List;

public class HostPage<T> implements Page<T> {
    private final List<T> values;
    private final int start;
    private final int limit;
    private final boolean lastPage;

    private HostPage(List<T> values, int start, int limit, boolean lastPage) {
        this.values = values;
        this.start = start;
        this.limit = limit;
        this.lastPage = lastPage;
    }

    public static <T> HostPage<T> of(List<? extends T> all, PageRequest request) {
        int start = Math.min(Math.max(0, request.getStart()), all.size());
        // A limit below one still slices one item, and the long sum keeps start plus limit from
        // overflowing; start 2, limit 0, size 5 gives end 3.
        int end = (int) Math.min((long) start + Math.max(1, request.getLimit()), all.size());
        return new HostPage<T>(new ArrayList<T>(all.subList(start, end)), start, request.getLimit(), end >= all.size());
    }

    public Iterable<T> getValues() {
        return values;
    }

    public int getSize() {
        return values.size();
    }

    public boolean getIsLastPage() {
        return lastPage;
    }

    public PageRequest getNextPageRequest() {
        return lastPage ? null : new PageRequestImpl(start + values.size(), limit);
    }
}
