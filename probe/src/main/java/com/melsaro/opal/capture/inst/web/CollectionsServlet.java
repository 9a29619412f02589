/*
 * Serves HTML pages that list instrumented collection allocation points and the collection
 * instances tracked at each, and lets a user switch capture on or off per point. handle dispatches
 * on the action parameter. The list pages call getLocationCollections, which merges location
 * metadata from the location map with the capture agent's CollectionInfo array into a TreeMap
 * keyed by location id. Rows are sorted by a Comparator built from the sort parameter, and
 * getSortableColumnHeader writes header links that carry the next sort parameter back, so each
 * sort is a round trip through the URL. The capture agent is looked up once in the constructor and
 * shared by all requests.
 */
package com.melsaro.opal.capture.inst.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.opal.capture.LWMDCaptureAgent;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.api.ILocationMap;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.proxy.Location;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

public class CollectionsServlet extends AbstractInstrServlet {
    public static final String KEY = "collections";

    /**
     * Shared by every page this servlet renders; kk prints hours as 1-24 and SS prints
     * hundredths-width milliseconds.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("MM/dd/yy kk:mm:ss.SS");

    /**
     * The filter constants are bit flags combined with |, so HITLESS_FILTER|UNSAMPLED_FILTER is
     * 0x6; NO_FILTER (0) makes match accept every location.
     */
    private static final int NO_FILTER = 0x0;
    private static final int HITLESS_FILTER = 0x2;
    private static final int UNSAMPLED_FILTER = 0x4;

    /**
     * Set once in the constructor and used for both reading collection lists and removing
     * instances.
     */
    private LWMDCaptureAgent captureAgent;

    /**
     * A null action shows all points; show_unused_points narrows the list; disable_unused_points
     * lists everything but turns capture off for matching points; enable and disable change one
     * point and then redirect.
     */
    public void handle(final String pathInContext, final String pathParams, final HttpRequest request, final HttpResponse response) throws HttpException, IOException {
        final String action = request.getParameter("action");
        if (action == null) {
            AbstractWebServerModule.sendHTMLResponse(showCollectionPoints(request, NO_FILTER, NO_FILTER), response);
        }
        else if (action.equalsIgnoreCase("show_instances")) {
            int locationId;
            final String locationIdArg = request.getParameter("locid");
            try {
                // Integer.parseInt also throws NumberFormatException for a null string, so a
                // missing locid reaches the same error page as a non-numeric one.
                locationId = Integer.parseInt(locationIdArg);
                AbstractWebServerModule.sendHTMLResponse(showCollectionInstances(request, locationId), response);
            }
            catch (NumberFormatException nfe) {
                AbstractWebServerModule.sendHTMLResponse("<html><body>locid argument invalid</body></html>", response);
            }
        }
        else if (action.equalsIgnoreCase("show_unused_points")) {
            // Used as the display filter, so match drops every point with hitCount > 0 and only
            // never-hit points are listed.
            AbstractWebServerModule.sendHTMLResponse(showCollectionPoints(request, HITLESS_FILTER|UNSAMPLED_FILTER, NO_FILTER), response);
        }
        else if (action.equalsIgnoreCase("disable_unused_points")) {
            // The display filter is NO_FILTER, so every point is listed, but points matching the
            // second argument have captureActive cleared while the page is built.
            AbstractWebServerModule.sendHTMLResponse(showCollectionPoints(request, NO_FILTER, HITLESS_FILTER|UNSAMPLED_FILTER), response);
        }
        else if (action.equalsIgnoreCase("enable")) {
            setEnabled(true, request, response);
        }
        else if (action.equalsIgnoreCase("disable")) {
            setEnabled(false, request, response);
        }

    }

    /**
     * Scans every location for the id; if several share it, the last one found is changed. An
     * unknown id changes nothing but still redirects with the Enabled/Disabled message.
     */
    private void setEnabled(final boolean enable, final HttpRequest request, final HttpResponse response) throws IOException {
        int locationId;
        final String locationIdArg = request.getParameter("locid");
        try {
            locationId = Integer.parseInt(locationIdArg);

            final LocationData[] locations = getLocationMap().getLocationsArray();
            LocationData data = null;
            for (int i = 0; i < locations.length; i++) {
                if (locations[i].id == locationId) {
                    data = locations[i];
                }
            }

            if (data != null) {
                data.setEnabled(enable, LocationData.USER_DISABLED);
                // Runs on both enable and disable.
                captureAgent.removeInstances(data.id);
            }

            // Sends the browser back to the collections list, with a message naming the action and
            // id.
            AbstractWebServerModule.sendRedirect("collections", (enable ? "Enabled " : "Disabled ") + locationId, response);
        }
        catch (NumberFormatException nfe) {
            AbstractWebServerModule.sendHTMLResponse("<html><body>locid argument invalid</body></html>", response);
        }
    }

    /**
     * filter chooses which points appear; disableFilter, when not NO_FILTER, clears captureActive
     * on each listed point it matches as a side effect of rendering, so merely loading the page
     * changes capture state.
     */
    private String showCollectionPoints(final HttpRequest request, final int filter, final int disableFilter) {
        final StringBuffer html = new StringBuffer(16000);
        html.append(HtmlHelper.startHtml());
        html.append("<ul>");
        html.append("<li><a href='collections?'>Show All</a></li>");
        html.append("<li><a href='collections?action=show_unused_points'>Show unused points</a></li>");
        html.append("<li><a href='collections?action=disable_unused_points'>Disable unused points</a></li>");
        html.append("</ul><p/>");
        // Column order here must match the cell order in each row and the
        // LocationCollectionsSorter field numbers, because the number written into each header
        // link is what the sorter switches on.
        html.append(HtmlHelper.startTablePane("Instrumented Collections",
            new String[]{
                getSortableColumnHeader(request, "collections?", LocationCollectionsSorter.ID, "Id"),
                getSortableColumnHeader(request, "collections?", LocationCollectionsSorter.COLLECTION_POINT, "Collection Point"),
                getSortableColumnHeader(request, "collections?", LocationCollectionsSorter.COLLECTION_CLASS, "Collection Class"),
                getSortableColumnHeader(request, "collections?", LocationCollectionsSorter.TOTAL_ALLOC, "Total Allocations"),
                getSortableColumnHeader(request, "collections?", LocationCollectionsSorter.TRACKED_ALLOC, "# Tracked Allocations"),
                getSortableColumnHeader(request, "collections?", LocationCollectionsSorter.ALLOC_TIMESTAMP, "Last Known Allocation Timestamp"),
                getSortableColumnHeader(request, "collections?", LocationCollectionsSorter.ENABLE, "Enable/Disable"),
                getSortableColumnHeader(request, "collections?", LocationCollectionsSorter.DISABLE_REASON, "Disable Reason")
            }
        ));

        final Map locations = getLocationCollections(filter);
        // With no points, the page holds only the header row.
        if (locations.size() > 0) {
            final List list = new ArrayList(locations.values());
            // With no sort parameter the sorter keeps field 0 ascending, which orders rows by id.
            Collections.sort(list, new LocationCollectionsSorter(request.getParameter("sort")));

            LocationCollections locColl;
            final Iterator i = list.iterator();
            while (i.hasNext()) {
                locColl = (LocationCollections)i.next();
                // The disable step runs before the row is built, so getEnableLink already shows
                // Enable for a point switched off by this request.
                if (disableFilter != NO_FILTER) {
                    if (match(disableFilter, locColl.locationData)) {
                        locColl.locationData.captureActive = false;
                    }
                }

                // Long.MIN_VALUE is the sentinel for a point with no tracked instances, and such
                // points get a blank cell.
                final long lastAllocTimestamp = locColl.getLastAllocationTimestamp();
                html.append(HtmlHelper.addRow(new Object[]{
                    String.valueOf(locColl.locationData.id),
                    locColl.getCollectionPoint(),
                    locColl.getContainedClassName(),
                    String.valueOf(locColl.locationData.hitCount),
                    locColl.instances.size() > 0 ? getCollectionInstancesLink(locColl.instances.size(), locColl.locationData.id) : String.valueOf(0),
                    lastAllocTimestamp == Long.MIN_VALUE ? "" : TIMESTAMP_FORMAT.format(new Date(lastAllocTimestamp)),
                    getEnableLink(locColl.locationData),
                    locColl.locationData.disableReason == LocationData.NOT_DISABLED ? "" : LocationData.getDisableReasonString(locColl.locationData.disableReason)
                }));
            }
        }
        html.append(HtmlHelper.endTablePane());
        html.append(HtmlHelper.endHtml());
        return html.toString();
    }

    /**
     * The link text is the instance count and its target is the show_instances page for this
     * location id.
     */
    private String getCollectionInstancesLink(final int numInstances, final int locationId) {
        return new StringBuffer()
                  .append("<a href='")
                  .append("collections")
                  .append("?action=show_instances&locid=")
                  .append(locationId)
                  .append("'>")
                  .append(numInstances)
                  .append("</a>")
                  .toString();
    }

    /**
     * Active points get a Disable link and inactive ones an Enable link; both lead back to
     * setEnabled through handle.
     */
    private String getEnableLink(final LocationData data) {
        if (data.captureActive) {
            return new StringBuffer()
                  .append("<a href='")
                  .append("collections")
                  .append("?action=disable&locid=")
                  .append(data.id)
                  .append("'>")
                  .append("Disable")
                  .append("</a>")
                  .toString();
        }
        else {
            return new StringBuffer()
                  .append("<a href='")
                  .append("collections")
                  .append("?action=enable&locid=")
                  .append(data.id)
                  .append("'>")
                  .append("Enable")
                  .append("</a>")
                  .toString();
        }
    }


    /**
     * Uses the unfiltered map so any point with this id is found. For an unknown id the title
     * shows the raw number and the table has no rows.
     */
    private String showCollectionInstances(final HttpRequest request, final int locationId) {
        final Map locations = getLocationCollections();
        LocationCollections locationCollections = null;
        if (locations.size() > 0) {
            // The Integer key compares by value against the Integer keys that
            // getLocationCollections put into the TreeMap.
            locationCollections = (LocationCollections)locations.get(new Integer(locationId));
        }

        final StringBuffer html= new StringBuffer(16000);
        html.append(HtmlHelper.startHtml());
        // Each header link repeats show_instances and locid, so clicking a column re-sorts this
        // page instead of going back to the list.
        html.append(HtmlHelper.startTablePane(
            new StringBuffer()
                .append("Collection Instances -> ")
                .append(locationCollections != null ? String.valueOf(locationCollections.locationData) : String.valueOf(locationId))
                .toString(),
            new String[]{
                getSortableColumnHeader(request, new StringBuffer().append("collections?action=show_instances&locid=").append(locationId).toString(), CollectionInstancesSorter.COLLECTION_CLASS, "Class"),
                getSortableColumnHeader(request, new StringBuffer().append("collections?action=show_instances&locid=").append(locationId).toString(), CollectionInstancesSorter.CONTAINED_CLASS, "Contained Class"),
                getSortableColumnHeader(request, new StringBuffer().append("collections?action=show_instances&locid=").append(locationId).toString(), CollectionInstancesSorter.ALLOC_TIMESTAMP, "Allocation Timestamp"),
                getSortableColumnHeader(request, new StringBuffer().append("collections?action=show_instances&locid=").append(locationId).toString(), CollectionInstancesSorter.SIZE_INCREASE_TIMESTAMP, "Last Size Increase Timestamp"),
                getSortableColumnHeader(request, new StringBuffer().append("collections?action=show_instances&locid=").append(locationId).toString(), CollectionInstancesSorter.SIZE, "Last Size"),
                getSortableColumnHeader(request, new StringBuffer().append("collections?action=show_instances&locid=").append(locationId).toString(), CollectionInstancesSorter.BASELINE_TIMESTAMP, "Baseline Timestamp"),
                getSortableColumnHeader(request, new StringBuffer().append("collections?action=show_instances&locid=").append(locationId).toString(), CollectionInstancesSorter.GROWTH, "Growth")
        }));

        if (locationCollections != null) {
            final List list = locationCollections.instances;
            // Sorts the list in place; the list is built fresh by getLocationCollections on every
            // request.
            Collections.sort(list, new CollectionInstancesSorter(request.getParameter("sort")));
            final Iterator collIter = list.iterator();
            LWMDCaptureAgent.CollectionInfo info;
            while (collIter.hasNext()) {
                info = (LWMDCaptureAgent.CollectionInfo)collIter.next();
                html.append(HtmlHelper.addRow(new Object[]{
                    info.collectionClass,
                    info.containedType,
                    TIMESTAMP_FORMAT.format(new Date(info.allocationTimestamp)),
                    info.lastIncreaseTimestamp == 0 ? "" : TIMESTAMP_FORMAT.format(new Date(info.lastIncreaseTimestamp)),
                    String.valueOf(info.lastSize),
                    TIMESTAMP_FORMAT.format(new Date(info.baselineTime)),
                    String.valueOf(info.growth)
                }));
            }
        }
        html.append(HtmlHelper.endTablePane());
        html.append(HtmlHelper.endHtml());
        return html.toString();
    }

    private Map getLocationCollections() {
        return getLocationCollections(NO_FILTER);
    }

    /**
     * In the first pass, every non-null location with the KEY_LWMD bit that passes filter gets an
     * empty entry. In the second pass, each CollectionInfo from the agent is appended to the entry
     * for its allocation point. The TreeMap over Integer ids keeps entries in ascending id order.
     */
    private Map getLocationCollections(final int filter) {
        final Map locationCollections = new TreeMap();
        final ILocationMap locationMap = getLocationMap();
        LocationCollections loc;

        final Iterator l = locationMap.getLocationsList().iterator();
        while (l.hasNext()) {
            LocationData ld = (LocationData)l.next();
            // 0x10: location is a collection access point
            if (ld != null && (ld.keywords & LocationData.KEY_LWMD) != 0) {
                filterAdd(filter, locationCollections, ld);
            }
        }

        final LWMDCaptureAgent.CollectionInfo[] collInfo = captureAgent.getCollectionList();
        if (collInfo.length > 0) {
            for (int i = 0; i < collInfo.length; i++) {
                loc = (LocationCollections)locationCollections.get(new Integer(collInfo[i].allocationPoint.id));
                // A point missing from the first pass gets a new holder here, but the holder is
                // put into the map only if it passes filter. With HITLESS_FILTER, a point with
                // hitCount 3 is not added and its instances are not shown.
                if (loc == null) {
                    loc = new LocationCollections(collInfo[i].allocationPoint);
                    if (match(filter, collInfo[i].allocationPoint)) {
                        locationCollections.put(new Integer(collInfo[i].allocationPoint.id), loc);
                    }
                }
                loc.instances.add(collInfo[i]);
            }
        }

        return locationCollections;
    }

    /**
     * Only the HITLESS_FILTER bit is tested. For example, filter 0x6 returns true for hitCount 0
     * and false for hitCount 5, while filter 0x4 alone returns true for every location.
     */
    private boolean match(final int filter, final LocationData ld) {
        if (filter == NO_FILTER) {
            return true;
        }
        if ((filter & HITLESS_FILTER) != 0) {
            if ((ld.hitCount > 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A later location with an id already in the map replaces the earlier entry.
     */
    private void filterAdd(final int filter, final Map locationCollections, final LocationData ld) {
        if (match(filter, ld)) {
            locationCollections.put(new Integer(ld.id), new LocationCollections(ld));
        }
    }

    /**
     * Works out where this column's link points next. With sort=a3 and field 3, newOrder becomes
     * d, the label gets " &gt;", and the link is &sort=d3. Every other column links to a plus its
     * own field number.
     */
    private String getSortableColumnHeader(final HttpRequest request, final String uri, final int field, final String label) {
        String lastSort;
        String newOrder = "d";
        String lastField;
        if ((lastSort = request.getParameter("sort")) != null) {
            if (lastSort.startsWith("a")) {
                newOrder = "d";
                lastField = lastSort.substring(1);
            }
            else if (lastSort.startsWith("d")) {
                newOrder = "a";
                lastField = lastSort.substring(1);
            }
            else {
                // With no a/d prefix the whole value is taken as the field, and newOrder stays d.
                lastField = lastSort;
            }
        }
        else {
            // Having no sort parameter is treated as field 0, which matches the sorter's default,
            // so the Id column starts marked and offers descending.
            lastField = "0";
        }

        String direction = "";
        if (lastField.equals(String.valueOf(field))) {
            direction = newOrder.equals("d") ? " &gt;" : " &lt;";
        }
        else {
            // Columns that are not the current sort always start ascending.
            newOrder = "a";
        }

        return new StringBuffer()
            .append("<a href=\"")
            .append(uri)
            .append("&sort=")
            .append(newOrder)
            .append(field)
            .append("\">")
            .append(label)
            .append(direction)
            .append("</a>")
            .toString();
    }

    /**
     * Pairs one LocationData with the CollectionInfo objects tracked at it. A new instance is
     * built for each request by getLocationCollections.
     */
    private static class LocationCollections {
        private LocationData locationData;
        private ArrayList instances;
        /**
         * Caches the newest allocation time; Long.MIN_VALUE means it has not been computed or
         * there are no instances.
         */
        long lastAllocTimestamp = Long.MIN_VALUE;

        /**
         * Produces class.method, with :line appended only when lineNumber > 0 (for example,
         * Foo.bar:42).
         */
        private String getCollectionPoint() {
            return new StringBuffer().append(this.locationData.containingMethodData.classData.className)
                .append(".")
                .append(this.locationData.containingMethodData.methodName)
                .append(locationData.lineNumber > 0 ? new StringBuffer(":").append(locationData.lineNumber).toString() : "")
                .toString();
        }

        /**
         * Shown under the Collection Class header and used by the COLLECTION_CLASS sort.
         */
        private String getContainedClassName() {
            return this.locationData.calleeMethodData.classData.className;
        }

        /**
         * Takes the largest allocationTimestamp over instances and caches it. Instances are all
         * added before rendering, so the cache matches the list. An empty list stays at MIN_VALUE
         * and sorts as oldest.
         */
        private long getLastAllocationTimestamp() {
            if (lastAllocTimestamp == Long.MIN_VALUE) {
                LWMDCaptureAgent.CollectionInfo info;
                final Iterator collIter = instances.iterator();
                while (collIter.hasNext()) {
                    info = (LWMDCaptureAgent.CollectionInfo)collIter.next();
                    if (info.allocationTimestamp > lastAllocTimestamp) {
                        lastAllocTimestamp = info.allocationTimestamp;
                    }
                }
            }
            return lastAllocTimestamp;
        }
        
        private int getTrackedAllocations() {
            return instances.size();
        }

        private LocationCollections(final LocationData locationData) {
            this.locationData = locationData;
            instances = new ArrayList();
        }
    }

    /**
     * Parses a sort value made of an optional a or d prefix and a field number. Byte defaults
     * leave field 0 and ASCENDING when sort is null, so "d5" means descending on field 5.
     */
    private static abstract class AbstractTableSorter implements Comparator {
        static final byte ASCENDING = 0;
        static final byte DESCENDING = 1;
        protected byte field;
        protected byte sortOrder;

        private AbstractTableSorter(String sort) {
            if (sort != null) {
                if (sort.startsWith("a")) {
                    sortOrder = ASCENDING;
                    sort = sort.substring(1);
                }
                else if (sort.startsWith("d")) {
                    sortOrder = DESCENDING;
                    sort = sort.substring(1);
                }
                // If the remainder does not parse as a byte (for example "d300" or "dx"), field
                // stays 0 and the parsed order is kept.
                try {
                    field = Byte.parseByte(sort);
                } catch (final NumberFormatException nfe) {
                }
            }
        }

        public abstract int compare(Object o1, Object o2);
    }

    /**
     * Field numbers 0-7 match the column positions on the list page.
     */
    static class LocationCollectionsSorter extends AbstractTableSorter {
        private static final byte ID = 0;
        private static final byte COLLECTION_POINT = 1;
        private static final byte COLLECTION_CLASS = 2;
        private static final byte TOTAL_ALLOC = 3;
        private static final byte TRACKED_ALLOC = 4;
        private static final byte ALLOC_TIMESTAMP = 5;
        private static final byte ENABLE = 6;
        private static final byte DISABLE_REASON = 7;

        /**
         * Uses explicit three-way comparisons rather than subtraction, so large long values cannot
         * overflow. An unknown field leaves ret at 0, and Collections.sort is stable, so the order
         * is left unchanged.
         */
        public int compare(Object o1, Object o2) {
            if (o1 == o2) {
                return 0;
            }

            LocationCollections lc1 = (LocationCollections)o1;
            LocationCollections lc2 = (LocationCollections)o2;
            int ret = 0;
            switch (field) {
                case ID:
                    ret = lc1.locationData.id < lc2.locationData.id ? -1 : (lc1.locationData.id == lc2.locationData.id ? 0 : 1);
                    break;                            
                case COLLECTION_POINT:
                    ret = lc1.getCollectionPoint().compareTo(lc2.getCollectionPoint());
                    break;
                case COLLECTION_CLASS:
                    ret = lc1.getContainedClassName().compareTo(lc2.getContainedClassName());
                    break;
                case TOTAL_ALLOC:
                    ret = lc1.locationData.hitCount < lc2.locationData.hitCount ? -1 : (lc1.locationData.hitCount == lc2.locationData.hitCount ? 0 : 1);
                    break;
                case TRACKED_ALLOC:
                    ret = lc1.getTrackedAllocations() < lc2.getTrackedAllocations() ? -1 : (lc1.getTrackedAllocations() == lc2.getTrackedAllocations() ? 0 : 1);
                    break;
                case ALLOC_TIMESTAMP:
                    ret = lc1.getLastAllocationTimestamp() < lc2.getLastAllocationTimestamp() ? -1 : (lc1.getLastAllocationTimestamp() == lc2.getLastAllocationTimestamp() ? 0 : 1);
                    break;
                case ENABLE:
                    // In ascending order, active points come before inactive ones.
                    ret = lc1.locationData.captureActive ? (lc2.locationData.captureActive ? 0 : -1) : (lc2.locationData.captureActive ? 1 : 0);
                    break;
                case DISABLE_REASON:
                    ret = lc1.locationData.disableReason < lc2.locationData.disableReason ? -1 : (lc1.locationData.disableReason == lc2.locationData.disableReason ? 0 : 1);
                    break;
            }
            // Descending order is produced by negating the ascending result.
            return sortOrder == ASCENDING ? ret : ret *-1;
        }

        private LocationCollectionsSorter(String sort) {
            super(sort);
        }

    }

    /**
     * Field numbers 0-6 match the column order of the instance page header.
     */
    private static class CollectionInstancesSorter extends AbstractTableSorter {
        private static final byte COLLECTION_CLASS = 0;
        private static final byte CONTAINED_CLASS = 1;
        private static final byte ALLOC_TIMESTAMP = 2;
        private static final byte SIZE_INCREASE_TIMESTAMP = 3;
        private static final byte SIZE = 4;
        private static final byte BASELINE_TIMESTAMP = 5;
        private static final byte GROWTH = 6;

        /**
         * Follows the same scheme as the location sorter: identity short-cut, three-way compares,
         * 0 for an unknown field, and negation for descending.
         */
        public int compare(Object o1, Object o2) {
            if (o1 == o2) {
                return 0;
            }

            LWMDCaptureAgent.CollectionInfo ci1 = (LWMDCaptureAgent.CollectionInfo)o1;
            LWMDCaptureAgent.CollectionInfo ci2 = (LWMDCaptureAgent.CollectionInfo)o2;
            int ret = 0;
            switch (field) {
                case COLLECTION_CLASS:
                    ret = ci1.collectionClass.compareTo(ci2.collectionClass);
                    break;
                case CONTAINED_CLASS:
                    ret = ci1.containedType.compareTo(ci2.containedType);
                    break;
                case ALLOC_TIMESTAMP:
                    ret = ci1.allocationTimestamp < ci2.allocationTimestamp ? -1 : (ci1.allocationTimestamp == ci2.allocationTimestamp ? 0 : 1);
                    break;
                case SIZE_INCREASE_TIMESTAMP:
                    ret = ci1.lastIncreaseTimestamp < ci2.lastIncreaseTimestamp ? -1 : (ci1.lastIncreaseTimestamp == ci2.lastIncreaseTimestamp ? 0 : 1);
                    break;
                case SIZE:
                    ret = ci1.lastSize < ci2.lastSize ? -1 : (ci1.lastSize == ci2.lastSize ? 0 : 1);
                    break;
                case BASELINE_TIMESTAMP:
                    ret = ci1.baselineTime < ci2.baselineTime ? -1 : (ci1.baselineTime == ci2.baselineTime ? 0 : 1);
                    break;
                case GROWTH:
                    ret = ci1.growth < ci2.growth ? -1 : (ci1.growth == ci2.growth ? 0 : 1);
                    break;
            }
            return sortOrder == ASCENDING ? ret : ret *-1;
        }

        private CollectionInstancesSorter(String sort) {
            super(sort);
        }

    }

    /**
     * Depends on super.mainModule already being usable while this constructor runs. The agent
     * found here is used by every later request.
     */
    public CollectionsServlet() {
          ICaptureModule captureModule = (ICaptureModule)super.mainModule.getObjectByType(ICaptureModule.class);
          captureAgent = (LWMDCaptureAgent)captureModule.getObjectByType(LWMDCaptureAgent.class);
      }
}
