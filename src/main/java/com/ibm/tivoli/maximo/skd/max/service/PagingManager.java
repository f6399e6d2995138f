/*
 * Serves the activity rows of one schedule page by page, caching each loaded page by its number
 * and single items by id, and computing row and page counts lazily, with -1 meaning not yet
 * computed. getPage and getFlatPage first check the page count and move currentPage, then load
 * from ActivityMaxDataManager on a cache miss; getPage also loads task relations through
 * ConstraintMaxDataManager when constraints are enabled. The DataSpec holds the filters, sorts and
 * page size, and when it reports a change, dataSpecChanged drops the caches and counts so the next
 * request reloads. applyConfigurationChanges turns a client configuration object into new sorts
 * and filters on that spec.
 */
package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Column;
import com.ibm.tivoli.maximo.skd.max.model.Filter;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.model.Sort;
import com.ibm.tivoli.maximo.skd.max.model.SortOrder;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.util.GanttModelUtil;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.util.JSON;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import psdi.util.MXException;
import psdi.util.StringUtility;

public class PagingManager implements DataSpec.DataSpecListener {

    ActivityMaxDataManager dataManager;

    ConstraintMaxDataManager constraintDataManager;

    DataSpec dataSpec;

    Schedule schedule;

    /**
     * Page number to loaded page, filled on a miss by getPage(int) and getFlatPage, which share
     * this map, so for the same number a page cached by one is returned by the other until the
     * cache is cleared.
     */
    Map<Integer, Page> pages = new HashMap<Integer, Page>();

    /**
     * Items fetched one at a time by getItemById, under the id as given with its prefix, plus
     * anything added through addToCache; pages keep their own items.
     */
    Map<String, JSONObject> idCache = new HashMap<String, JSONObject>();

    /**
     * One-based; setPage clamps to at least 1, setCurrentPage does not.
     */
    int currentPage = 1;

    int pageCount = -1;

    int rowCount = -1;

    int childrenRowCount = -1;

    int compareRowCount = -1;

    int comparePageCount = -1;

    /**
     * Gates the task-relation load in getPage(int) and both getChildren overloads; getPage(List),
     * bulkLoadDataObjects and the second loader always load relations.
     */
    boolean contraintsEnabled = true;


    /**
     * Leaves every reference field null and registers no listener, so the managers and spec must
     * be supplied before a page or count is asked for.
     */
    public PagingManager() {}


    /**
     * Registers this manager as the spec's listener, so a later notifyChanged on that spec reaches
     * dataSpecChanged.
     */
    public PagingManager(Schedule schedule, ActivityMaxDataManager manager, ConstraintMaxDataManager constraintDataManager,
            DataSpec dataSpec) {
        this.dataManager = manager;
        this.constraintDataManager = constraintDataManager;
        this.dataSpec = dataSpec;
        this.schedule = schedule;
        dataSpec.setListener(this);

    }


    @Override
    public void dataSpecChanged(DataSpec spec) {
        // The new spec is adopted but this manager is not registered on it here.
        this.dataSpec = spec;
        invalidate();

    }


    /**
     * Leaves compareRowCount and comparePageCount as they are; only their setters reset them.
     */
    public void invalidate() {
        Log.debug("Clearing Cached Pages in Schedule {}", new Object[] {
            schedule.getProjectId()
        });
        clearCachedData();
        rowCount = -1;
        childrenRowCount = -1;
        pageCount = -1;
        currentPage = 1;
    }


    public void clearCachedData() {
        pages.clear();
        idCache.clear();
    }


    /**
     * Rounds up, for example 101 rows at page size 25 gives (101 + 24) / 25 = 5 pages; 0 rows
     * gives 0 pages, and then getPage(1) returns null.
     */
    public int getPageCount() {
        if (pageCount == -1) {
            int rowCount = getRowCount();
            // A failed count is not cached, so neither is a page count made from it.
            if (this.rowCount == -1) {
                return 0;
            }
            pageCount = (rowCount + dataSpec.getPageSize() - 1) / dataSpec.getPageSize();
        }
        return pageCount;

    }
    
    /**
     * Once computed, the stored count is returned whatever models are passed; a failed row count
     * returns 0 and leaves both counts at -1 so the next call tries again.
     */
    public int getComparePageCount(Schedule leftModel, long rightModelId) {
        if (comparePageCount == -1) {
            int compareRowCount = getCompareRowCount(leftModel, rightModelId);
            if (this.compareRowCount == -1) {
                return 0;
            }
            comparePageCount = (compareRowCount + dataSpec.getPageSize() - 1) / dataSpec.getPageSize();
        }
        return comparePageCount;
    }


    /**
     * On failure the error is logged and 0 is returned without storing it, so the count is retried
     * on the next call.
     */
    public int getCompareRowCount(Schedule leftModel, long rightModelId) {
        if (compareRowCount == -1) {
            try {
                this.compareRowCount = dataManager.getCompareRowCount(leftModel, rightModelId, dataSpec);
            } catch (RemoteException | MXException e) {
                Log.error("Failed to calculate the page count for " + dataSpec, e);
                return 0;
            }
        }
        return compareRowCount;
    }
    
    public void setCompareRowCount(int compareRowCount) {
        this.compareRowCount = compareRowCount;
    }
    
    public void setComparePageCount(int comparePageCount) {
        this.comparePageCount = comparePageCount;
    }


    public int getRowCount() {
        if (rowCount == -1) {
            try {
                // Counted by the rule of loadDataObjects: top-level rows only when there is no filter.
                this.rowCount = dataManager.getRowCount(schedule, dataSpec, dataSpec.getFilters().isEmpty());
            } catch (RemoteException | MXException e) {
                Log.error("Failed to calculate the page count for " + dataSpec, e);
                return 0;
            }
        }
        return rowCount;
    }


    /**
     * Counts every row with parentOnly false, so it can exceed getRowCount when there is no
     * filter; invalidate resets it.
     */
    public int getChildrenRowCount() {
        if (childrenRowCount == -1) {
            try {
                this.childrenRowCount = dataManager.getRowCount(schedule, dataSpec, false);
            } catch (RemoteException | MXException e) {
                Log.error("Failed to calculate the page count for " + dataSpec, e);
                return 0;
            }
        }
        return childrenRowCount;
    }


    /**
     * Values of zero or below land on page 1.
     */
    public void setPage(int page) {
        this.currentPage = page > 0 ? page : 1;
    }


    public Page getPage() {
        return getPage(currentPage);
    }


    public Page getNextPage() {

        // getPage moves currentPage only onto a page that exists, so past the last page it stays.
        return getPage(currentPage + 1);
    }


    /**
     * At page 1 or below, page 1 is returned again; otherwise currentPage is decremented before
     * the load, so it moves even if the load returns null.
     */
    public Page getPreviousPage() {
        if (currentPage <= 1) {
            return getPage(currentPage);
        }

        currentPage--;
        return getPage(currentPage);
    }


    /**
     * The range check comes before setPage, so a page past the end returns null without moving
     * currentPage.
     */
    public Page getPage(int page) {

        try {
            if (page > getPageCount()) {
                return null;
            }

            setPage(page);

            Page p = pages.get(page);

            if (p != null) {
                return p;
            }

            // The offset is the first row of the page, for example page 3 at size 50 gives (3 - 1)
            // * 50 = 100.
            JSONArray arr = loadDataObjects(schedule, dataSpec, (page - 1) * dataSpec.getPageSize());
            p = new Page(page, arr, dataSpec.getPageSize());

            // Cached before the relation load, so if that load throws, the page stays cached and
            // the next call returns it without loading relations again.
            pages.put(page, p);


            if (contraintsEnabled) {
                DataSpec spec = new DataSpec("WOTASKRELATION", new ArrayList<Filter>(), null, null, 50);
                // Relations load only on a cache miss, with a fixed page size of 50 from offset 0.
                constraintDataManager.loadDataObjects(schedule, spec, 0L, true);
            }

            return p;
        } catch (RemoteException | MXException e) {
            e.printStackTrace();
        }
        return null;

    }


    /**
     * Works like getPage(int) but counts and loads through the compare queries against the other
     * project.
     */
    public Page getFlatPage(int page, long otherProjectID) {

        try {
            if (page > getComparePageCount(schedule, otherProjectID)) {
                return null;
            }

            setPage(page);

            Page p = pages.get(page);

            if (p != null) {
                return p;
            }

            // The offset is computed in int and only then widened to long.
            JSONArray arr = dataManager.loadDiffDataObjects(schedule, otherProjectID, dataSpec, (long) ((page - 1) * dataSpec.getPageSize()));
            p = new Page(page, arr, dataSpec.getPageSize());

            pages.put(page, p);

            return p;
        } catch (RemoteException | MXException e) {
            e.printStackTrace();
        }
        return null;

    }


    /**
     * Builds a page numbered 1 from exactly the given activities; it is not stored in pages and
     * does not change currentPage.
     */
    public Page getPage(List<String> activityIDs) {

        try {
            JSONArray arr = loadDataObjects(schedule, dataSpec, activityIDs);
            Page p = new Page(1, arr, dataSpec.getPageSize());

            DataSpec spec = new DataSpec("WOTASKRELATION", new ArrayList<Filter>(), null, null, 50);
            constraintDataManager.loadDataObjects(schedule, arr, schedule.getProjectMbo(), spec, 0L);

            return p;
        } catch (RemoteException | MXException e) {
            e.printStackTrace();
        }
        return null;

    }


    /**
     * With no filter only top-level rows are asked for; with any filter parentOnly stays false.
     */
    public JSONArray loadDataObjects(Schedule schedule, DataSpec dataSpec, long offsetRecord) throws RemoteException, MXException {
        boolean parentOnly = false;
        if (dataSpec.getFilters().isEmpty()) {
            parentOnly = true;
        }
        return dataManager.loadDataObjects(schedule, dataSpec, offsetRecord, parentOnly);
    }


    public JSONArray loadDataObjects(Schedule schedule, DataSpec dataSpec, List<String> activityIDs) throws RemoteException, MXException {
        return dataManager.loadDataObjects(schedule, dataSpec, activityIDs);
    }


    /**
     * The relation spec takes its page size from the caller's spec instead of the fixed 50 used
     * elsewhere.
     */
    public JSONArray bulkLoadDataObjects(Schedule schedule, DataSpec dataSpec, long offsetRecord) throws RemoteException, MXException {

        JSONArray activities = dataManager.bulkLoadDataObjects(schedule, dataSpec, offsetRecord);

        DataSpec spec = new DataSpec("WOTASKRELATION", new ArrayList<Filter>(), null, null, dataSpec.getPageSize());
        constraintDataManager.loadDataObjects(schedule, activities, schedule.getProjectMbo(), spec, 0L);
        return activities;
    }


    public JSONArray loadMissingDataObjects(Schedule leftModel, long rightModelId) throws RemoteException, MXException {
        return dataManager.loadMissingDataObjects(leftModel, rightModelId, dataSpec);
    }


    /**
     * Asks for rows whose STARTTIME is null, 100 at a time from the given offset, with parentOnly
     * false.
     */
    public JSONArray initializeDataObjects(long offsetRecord) throws RemoteException, MXException {
        // A clone is used so the filter and page size set below do not replace those on the
        // manager's own spec.
        DataSpec nonInitializedDataSpec = dataSpec.clone();
        List<Filter> filters = new ArrayList<Filter>();
        nonInitializedDataSpec.setFilters(filters);
        filters.add(new Filter("STARTTIME", Filter.Operation.IsNull, ""));
        nonInitializedDataSpec.setPageSize(100);

        return dataManager.loadDataObjects(schedule, nonInitializedDataSpec, offsetRecord, false);
    }


    /**
     * Looks in four places in order: the id cache, the current page (which getPage may load from
     * the server), every other cached page, and finally a server query by the id with its prefix
     * removed.
     */
    public JSONObject getItemById(String id) {

        if (id == null) {
            return null;
        }
        
        JSONObject o = idCache.get(id);

        if (o == null) {
            // A null current page (nothing matches) finds nothing here.
            Page page = getPage();
            o = page == null ? null : page.getItemById(id);
        }

        if (o == null) {
            for (Integer i : pages.keySet()) {
                if (i.equals(Integer.valueOf(currentPage))) {
                    // ignore current page
                    continue;
                }
                o = pages.get(i).getItemById(id);

                if (o != null) {
                    break;
                }
            }
        }
        if (o == null) {
            List<String> activityIDs = new ArrayList<String>();
            activityIDs.add(GanttModelUtil.removeIDPrefix(id));
            try {
                JSONArray objects = loadDataObjects(schedule, dataSpec, activityIDs);
                if (objects.size() > 0) {
                    o = (JSONObject) objects.get(0);
                    // Only results from the server query are cached, under the id as passed in,
                    // with its prefix.
                    idCache.put(id, o);
                }
            } catch (RemoteException | MXException e) {
                e.printStackTrace();
            }

        }
        return o;
    }


    /**
     * The parent is matched on its _idx value, from offset 0 and with no level limit.
     */
    public JSONArray getChildren(Activity parentActivity, boolean applyFilters) {
        try {
            String internalID = parentActivity.getString("_idx");
            Long offset = 0L;

            DataSpec childDataSpec = dataSpec.clone();

            if (applyFilters) {
                childDataSpec.setFilters(dataSpec.getFilters());
            }

            JSONArray arr = fetchChildren(schedule, childDataSpec, internalID, offset, null);

            if (contraintsEnabled) {
                DataSpec spec = new DataSpec("WOTASKRELATION", new ArrayList<Filter>(), null, null, 50);
                constraintDataManager.loadDataObjects(schedule, arr, schedule.getProjectMbo(), spec, 0L);
            }

            return arr;
        } catch (RemoteException | MXException e) {
            e.printStackTrace();

        }
        return null;
    }


    /**
     * Unlike the other overload, the parent is matched on its WONUM value and the level is passed
     * through to the data manager.
     */
    public JSONArray getChildren(Activity parentActivity, boolean applyFilters, Integer level) {
        try {
            String internalID = parentActivity.getString("WONUM");
            Long offset = 0L;

            DataSpec childDataSpec = dataSpec.clone();

            if (applyFilters) {
                childDataSpec.setFilters(dataSpec.getFilters());
            }

            JSONArray arr = fetchChildren(schedule, childDataSpec, internalID, offset, level);

            if (contraintsEnabled) {
                DataSpec spec = new DataSpec("WOTASKRELATION", new ArrayList<Filter>(), null, null, 50);
                constraintDataManager.loadDataObjects(schedule, arr, schedule.getProjectMbo(), spec, 0L);
            }

            return arr;
        } catch (RemoteException | MXException e) {
            e.printStackTrace();

        }
        return null;
    }


    public JSONArray fetchChildren(Schedule schedule, DataSpec dataSpec, String internalID, Long offset, Integer level)
            throws RemoteException, MXException {

        return dataManager.fetchChildren(schedule, dataSpec, internalID, offset, level);
    }


    /**
     * The raw Map lets an Activity go into the JSONObject-typed cache, where getItemById finds it
     * by the same id before any page is searched.
     */
    public void addToCache(Activity activity) {
        ((Map) idCache).put(activity.getId(), activity);
    }


    /**
     * Nothing is read unless changes holds a Cfg object; Filters is read from changes itself, not
     * from Cfg.
     */
    public void applyConfigurationChanges(JSONObject changes) {

        if (changes == null) {
            return;
        }

        JSONObject cfg = (JSONObject) changes.get("Cfg");
        if (cfg != null) {

            String sort = (String) cfg.get("Sort");
            if (!StringUtility.isEmpty(sort)) {
                // Each comma-separated name is one sort key, and a leading minus makes it
                // descending, for example "START,-DURATION" gives START ascending then DURATION
                // descending.
                String[] sorts = sort.split(",");

                List<Sort> sortList = new ArrayList<Sort>(sorts.length);
                for (String s : sorts) {
                    if (s.startsWith("-")) {
                        sortList.add(new Sort(s.substring(1), SortOrder.DESCENDING));
                    } else {
                        sortList.add(new Sort(s, SortOrder.ASCENDING));
                    }
                }

                // The sorts are replaced only when they differ, so an unchanged order is not
                // logged again.
                if (dataSpec.getSorts() == null || !dataSpec.getSorts().equals(sortList)) {
                    Log.debug("Applying New Sort", new Object[] {
                            dataSpec.getSorts()
                    });
                    dataSpec.setSorts(sortList);
                }

            }

            JSONArray filters = (JSONArray) changes.get("Filters");
            // An absent or empty Filters array keeps the current filters; only the first object in
            // it is read.
            if (filters != null && filters.size() > 0) {
                List<Filter> filterList = new ArrayList<Filter>();
                JSONObject filter = (JSONObject) filters.get(0);
                // Each value key pairs with a key of the same name plus "Filter" holding the
                // operation's ordinal, for example STATUS with "APPR" and STATUSFilter with 1
                // gives Filter("STATUS", values()[1], "APPR").
                for (Object s : filter.keySet()) {
                    String name = String.valueOf(s);
                    if ("id".equals(name)) {
                        continue;
                    }
                    if (name.endsWith("Filter")) {
                        continue;
                    }
                    Number operation = JSON.getNumber(filter, name + "Filter");
                    if (operation == null) {
                        continue;
                    }
                    // Ordinals past the end of Filter.Operation are logged and skipped, and
                    // ordinal 0 is skipped without logging.
                    if (operation.intValue() >= Filter.Operation.values().length) {
                        Log.debug("Invalid Filter Operation", new Object[] {
                            filter
                        });
                        continue;
                    }

                    if (operation.intValue() == 0) {
                        continue;
                    }

                    // Only names that are columns in the schedule's table configuration become
                    // filters.
                    Column col = this.schedule.getTableConfig().getColumn(name);
                    if (col == null) {
                        Log.debug("Invalid Column in Filter Config", new Object[] {
                            filter
                        });
                        continue;
                    }

                    Filter f = new Filter(name, Filter.Operation.values()[operation.intValue()], String.valueOf(filter.get(name)));
                    filterList.add(f);
                }

                // With no current filters, an empty result sets nothing; with current filters, any
                // difference replaces them, so an object with no valid entries clears every
                // filter.
                if (dataSpec.getFilters() == null || dataSpec.getFilters().size() == 0) {
                    if (filterList.size() > 0) {
                        Log.debug("Setting Filter", new Object[] {
                            filterList
                        });
                        dataSpec.setFilters(filterList);
                    }
                } else if (!dataSpec.getFilters().equals(filterList)) {
                    Log.debug("Changing Filter", new Object[] {
                        filterList
                    });
                    dataSpec.setFilters(filterList);
                }

            }
            // Called whenever Cfg is present, whether or not the sorts or filters changed.
            dataSpec.notifyChanged();
        }
    }


    public ActivityMaxDataManager getDataManager() {
        return this.dataManager;
    }


    public void setDataManager(ActivityMaxDataManager dataManager) {
        this.dataManager = dataManager;
    }


    public ConstraintMaxDataManager getConstraintDataManager() {
        return this.constraintDataManager;
    }


    public void setConstraintDataManager(ConstraintMaxDataManager constraintDataManager) {
        this.constraintDataManager = constraintDataManager;
    }


    public DataSpec getDataSpec() {
        return this.dataSpec;
    }


    /**
     * Unlike dataSpecChanged, clears no cache or count and registers no listener.
     */
    public void setDataSpec(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
    }


    public int getCurrentPage() {
        return this.currentPage;
    }


    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }


    /**
     * Each call returns a new iterator bound to this manager.
     */
    public Iterator<IMXActivity> rootChildenActivityIterator() {
        return new PagedChildrenIterator(this);
    }


    public boolean isContraintsEnabled() {
        return contraintsEnabled;
    }


    public void setContraintsEnabled(boolean contraintsEnabled) {
        this.contraintsEnabled = contraintsEnabled;
    }

}
