/*
 * Yields every activity of a paging manager page by page, asking for the next page only once the
 * current one is used up.
 */
package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.tivoli.maximo.skd.model.IMXActivity;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the activities of every page of a paging manager, loading each page when reached.
 */
public class PagedChildrenIterator implements Iterator<IMXActivity> {

    private PagingManager pagingManager;

    /**
     * Number of the last page fetched; it starts at 0 and is incremented before getPage, so the
     * first page asked for is 1.
     */
    private int page = 0;

    private Iterator<?> items = Collections.emptyIterator();


    public PagedChildrenIterator(PagingManager pagingManager) {
        this.pagingManager = pagingManager;
    }


    @Override
    public boolean hasNext() {
        // Loops so that empty pages are passed over; the page count is read on each pass, and a
        // null page or running past the count ends the walk.
        while (!items.hasNext()) {
            Page p = page < pagingManager.getPageCount() ? pagingManager.getPage(++page) : null;
            if (p == null) {
                return false;
            }
            items = p.getItems().iterator();
        }
        return true;
    }


    @Override
    public IMXActivity next() {
        // Goes through hasNext, so next works even when the caller never called hasNext.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return (IMXActivity) items.next();
    }

}
