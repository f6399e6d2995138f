package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.tivoli.maximo.skd.max.model.Filter;
import com.ibm.tivoli.maximo.skd.max.model.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * What to read of an object: its filters, its sorts, an extra where clause and the page size. A
 * change is told to the listener only through notifyChanged.
 */
public class DataSpec implements Cloneable {

    public interface DataSpecListener {
        void dataSpecChanged(DataSpec spec);
    }

    private List<Filter> filters;

    private List<Sort> sorts;

    private String where;

    private int pageSize;

    private DataSpecListener listener;


    /**
     * objectName is not kept, and the lists are stored as given.
     */
    public DataSpec(String objectName, List<Filter> filters, List<Sort> sorts, String where, int pageSize) {
        this.filters = filters;
        this.sorts = sorts;
        this.where = where;
        this.pageSize = pageSize;
    }


    /**
     * There is only one listener; a new one replaces the old.
     */
    public void setListener(DataSpecListener listener) {
        this.listener = listener;
    }


    /**
     * The setters do not call this, so whoever changes the spec must.
     */
    public void notifyChanged() {
        if (listener != null) {
            listener.dataSpecChanged(this);
        }
    }


    /** A copy keeping the sorts, where clause and page size, with a new empty filter list. */
    @Override
    public DataSpec clone() {
        // The sorts list and the listener are shared with the original; only the filters start
        // over.
        try {
            DataSpec copy = (DataSpec) super.clone();
            copy.filters = new ArrayList<Filter>();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }


    public List<Filter> getFilters() {
        return filters;
    }


    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }


    public List<Sort> getSorts() {
        return sorts;
    }


    public void setSorts(List<Sort> sorts) {
        this.sorts = sorts;
    }


    public String getWhere() {
        return where;
    }


    public int getPageSize() {
        return pageSize;
    }


    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

}
