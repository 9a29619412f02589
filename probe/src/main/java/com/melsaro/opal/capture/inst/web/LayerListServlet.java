/*
 * Lists instrumentation points grouped by the layer of their sink and lets the user enable,
 * disable or reset the hit counts of a layer. Each request rebuilds the grouping from the location
 * map through getLayersWithName, which wraps each LocationData in a LayerData keyed by layer name.
 * handle dispatches on the name and action parameters. With no name it lists all layers; with a
 * name alone it shows each point of that layer; enable, disable and clear change the LocationData
 * objects in place and then redirect back to the list. Displayed hits are hitCount minus
 * lastClearedHitCount, so "clear" records a baseline rather than zeroing the counters.
 */
package com.melsaro.opal.capture.inst.web;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.opal.capture.api.ILocationMap;
import com.melsaro.opal.capture.inst.Detail;
import com.melsaro.opal.capture.inst.LocationData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * This class lists all of the layers that have sinks defined against them.
 */
public class LayerListServlet extends AbstractInstrServlet
{
  /** URL path key for this servlet */
  public static final String KEY="layer";

  /**
   * Called to process a request
   * @param pathInContext the path for which this servlet was mapped
   * @param pathParams path parameters, if specified
   * @param request the user's HTTP request
   * @param response the response the servlet should populate
   * @throws HttpException on any exception the servlet wishes to propagate up
   */
  public void handle(String pathInContext, String pathParams,
                     HttpRequest request, HttpResponse response) throws HttpException, IOException
  {
    // The name parameter must match the layer key exactly, including the italic markup used for
    // points without a sink layer.
    final String name = request.getParameter("name");
    if (name == null)
    {
      listLayers(response);
    }
    else
    {
      final String action=request.getParameter("action");
      if (action == null)
      {
        showLayer(name, response);
      }
      else if ("enable".equalsIgnoreCase(action))
      {
        // count is the number of points whose active flag actually changed. Points already in the
        // requested state are not counted.
        final int count=setLayerActive(name, true);
        AbstractWebServerModule.sendRedirect(KEY, "Enabled " + count + " layers", response);
      }
      else if ("disable".equalsIgnoreCase(action))
      {
        final int count=setLayerActive(name, false);
        AbstractWebServerModule.sendRedirect(KEY, "Disabled " + count + " layers", response);
      }
      else if ("clear".equalsIgnoreCase(action))
      {
        clearHitCount(name);
        AbstractWebServerModule.sendRedirect(KEY, "Cleared", response);
      }
      else
      {
        AbstractWebServerModule.sendHTMLResponse(HttpResponse.__400_Bad_Request,
                                    "Unknown action '" + CodeSnippetKeyServlet.escapeHtml(action) + "'", response);
      }
    }
  }

  /**
   * Clears the span hit count
   * @param name the name of the layer
   */
  private void clearHitCount(String name)
  {
    // Copies each point's current hitCount into its baseline. Example: hitCount 120 with baseline
    // 20 shows 100; after clear the baseline is 120 and shows 0; five more hits then show 5.
    final Iterator it=getLayersWithName(name).values().iterator();
    LoggerManager.info(getClass(), "Clearing hit count for layer " + name);
    while (it.hasNext())
    {
      final LayerData ld = (LayerData) it.next();
      for (int i = 0; i < ld.points.size(); i++)
      {
        final LocationData loc = (LocationData) ld.points.get(i);
        loc.lastClearedHitCount = loc.hitCount;
      }
    }
  }

  /**
   * Sets whether the specified layer is active
   * @param name the name of the layer
   * @param active flag indicating whether the layer should be active
   * @return the number of instrumentation points updated
   */
  private int setLayerActive(String name, boolean active)
  {
    final Iterator it=getLayersWithName(name).values().iterator();
    int num=0;
    LoggerManager.info(getClass(), "Changing state to " + (active ? "enabled" : "disabled") + " for layer " + name);
    while (it.hasNext())
    {
      final LayerData ld = (LayerData) it.next();
      for (int i = 0; i < ld.points.size(); i++)
      {
        final LocationData loc=(LocationData) ld.points.get(i);
        // The change is counted before the flag is overwritten, because afterwards the comparison
        // would always be false.
        num +=  loc.captureActive != active ? 1 : 0;
        loc.captureActive = active;
        if (active)
        {
          // The DISABLED detail flag is kept in step with captureActive. Enabling removes the flag
          // but leaves disableReason unchanged.
          loc.detail.remove(Detail.DISABLED);
        }
        else
        {
          loc.detail.add(Detail.DISABLED);
          // Disabling from this page records USER_DISABLED as the reason.
          loc.disableReason = LocationData.USER_DISABLED;
        }
      }
    }
    LoggerManager.info(getClass(), " ... " + num + (active ? "enabled" : "disabled"));
    return num;
  }

  private void showLayer(String name, HttpResponse response) throws IOException
  {
    final StringBuffer sb=new StringBuffer(1600);
    sb.append(HtmlHelper.startHtml());

    // The filtered map holds at most the one layer equal to name, so this produces at most one
    // table. An unknown name yields a page with no tables.
    final Iterator it=getLayersWithName(name).values().iterator();
    while (it.hasNext())
    {
      final LayerData ld=(LayerData) it.next();
      sb.append(HtmlHelper.startTablePane(
        getAllLayersLink("Instrumented layers")
        + " -> " + ld.name,
        new String[]{"Id", "# Hits", "Keywords", "Detail", "Location"}
        ));

      for (int i = 0; i < ld.points.size(); i++)
      {
        final LocationData loc = (LocationData) ld.points.get(i);
        // Columns are the id (with a suffix when inactive), hits since the last clear, the keyword
        // bitmask and its names only when it is non-zero, the detail only when its mask is
        // non-zero, and the location description.
        sb.append(HtmlHelper.addRow(new Object[]{
                                    String.valueOf(loc.id) + (!loc.captureActive ? " (disabled)" : ""),
                                    String.valueOf(loc.hitCount - loc.lastClearedHitCount),
                                    loc.keywords != 0 ? "(" + loc.keywords + ") " + loc.getKeywords() : "",
                                    loc.detail != null && loc.detail.getDetailMask() != 0 ?
                                    loc.detail.toString() : "",
                                    getLocationDataDesc(loc)
                                  }));
      }
      sb.append(HtmlHelper.endTable());
      sb.append("<p>\n");
    }

    sb.append(HtmlHelper.endHtml());

    AbstractWebServerModule.sendHTMLResponse(HttpResponse.__200_OK, sb.toString(), response);
  }

  /**
   * Builds a location description in two parts. When the point's callee differs from its
   * containing method, a "Caller-To:" line names the callee class and, unless the keywords include
   * any ANY_ALLOCATION bit, the callee signature. Then "@ class.method" follows, with ":line"
   * appended only for non-negative line numbers, for example "@ Foo.run:42".
   */
  public String getLocationDataDesc(final LocationData ld)
  {
    final StringBuffer update = new StringBuffer();
    if (ld.calleeMethodData != null && ld.calleeMethodData != ld.containingMethodData)
    {
      update.append("Caller-To: ");
      appendClassName(update, ld.calleeMethodData.classData.className);
      boolean shouldReportMethod=true;
      if ((ld.keywords & LocationData.ANY_ALLOCATION) != 0)
      {
        shouldReportMethod=false;
      }
      if (shouldReportMethod)
      {
        update.append(".");
        update.append(ld.calleeMethodData.methodSignature);
      }
      update.append("<br>");
    }
    if (ld.containingMethodData != null)
    {
      update.append("@ ");
      appendClassName(update, ld.containingMethodData.classData.className);
      update.append('.');
      update.append(ld.containingMethodData.methodName);
      update.append(ld.lineNumber >= 0 ? new StringBuffer(":").append(ld.lineNumber).toString() : "");
    }
    return update.toString();
  }

  private void listLayers(HttpResponse response) throws IOException
  {
    final StringBuffer html = new StringBuffer(16000);

    html.append(HtmlHelper.startHtml());

    html.append(HtmlHelper.startTablePane("Instrumented layers", 
                        new String[]{"Layer", "# Hits", "Active Points", "Actions"}));

    // The layer map is copied into a TreeMap so that rows appear in natural String order of layer
    // name rather than HashMap order.
    final TreeMap tm=new TreeMap(getAllLayers());

    final Iterator it=tm.values().iterator();
    while (it.hasNext())
    {
      final LayerData ld=(LayerData) it.next();
      appendLayerRow(html, ld);
      html.append("<p>\n");
    }

    html.append(HtmlHelper.endTablePane());
    html.append(HtmlHelper.endHtml());

    AbstractWebServerModule.sendHTMLResponse(HttpResponse.__200_OK, html.toString(), response);
  }

  private void appendLayerRow(StringBuffer sb, LayerData ld)
  {
    // An Enable link appears only when some points are inactive and a Disable link only when at
    // least one is active; Clear always appears. For example, with 3 of 5 points active all three
    // links appear, and with 5 of 5 active Enable is omitted.
    sb.append(HtmlHelper.addRow(new Object[]{
                                getLayerNameLink(ld),
                                String.valueOf(ld.hits),
                                ld.getNumberOfActivePoints() + " / " + ld.getNumberOfPoints(),
                                (ld.getNumberOfActivePoints() < ld.getNumberOfPoints() ?
                                "  [<a href='" + KEY + "?name=" + ld.name + "&action=enable" +
                                "'>Enable</a>]" : "") +
                                (ld.getNumberOfActivePoints() > 0 ?
                                "  [<a href='" + KEY + "?name=" + ld.name + "&action=disable" +
                                "'>Disable</a>]" : "") +
                                "  [<a href='" + KEY + "?name=" + ld.name + "&action=clear" +
                              "'>Clear # Hits</a>]"
                              }));
  }

  private String getLayerNameLink(final LayerData ld)
  {
    return "<a href='" + KEY + "?name=" + ld.name + "'>" + ld.name + "</a>";
  }

  private String getAllLayersLink(final String text)
  {
    return "<a href='" + KEY + "'>" + text + "</a>";
  }

  /**
   * Collects the points that share a layer name, along with their total hits since the last clear.
   */
  static class LayerData
  {
    private final ArrayList points=new ArrayList();
    final String name;
    /**
     * A value of -1 means "not yet counted". The first call to getNumberOfActivePoints counts and
     * caches the result, and addPoint does not reset it. This servlet reads the count only after
     * the map is fully built.
     */
    int numberOfActivePoints=-1; // not yet calculated
    long hits;

    void addPoint(final LocationData ld)
    {
      points.add(ld);
      // Each point contributes only its hits since its last clear to the layer total.
      hits += ld.hitCount - ld.lastClearedHitCount;
    }

    int getNumberOfPoints()
    {
      return points.size();
    }

    int getNumberOfActivePoints()
    {
      if (numberOfActivePoints < 0)
      {
        numberOfActivePoints = 0;
        for (int i=0; i<points.size(); i++)
        {
          if (((LocationData) points.get(i)).captureActive)
          {
            numberOfActivePoints++;
          }
        }
      }
      return numberOfActivePoints;
    }

    public LayerData(String name)
    {
      this.name = name;
    }
  }

  /**
   * Collects all groups of layers sharing the same name
   * @return a map from layer name to a LayerData holding
   * information about all spans with the same name
   */
  public Map getAllLayers()
  {
    // A null name disables the name filter, so every layer is collected.
    return getLayersWithName(null);
  }

  /**
   * Collects all groups of layers sharing the specified name
   * @param name the name of the layer for which we want information
   * @return a map from layer name to a LayerData holding
   * information about all spans with the same name
   */
  public Map getLayersWithName(String name)
  {
    // Returns null instead of a map when no location map is available.
    final HashMap layerMap=new HashMap();
    ILocationMap lm = getLocationMap();
    if (lm == null)
    {
      return null;
    }

    final Iterator i = lm.getLocationsList().iterator();
    while (i.hasNext())
    {
      final LocationData ld=(LocationData) i.next();
      // Null entries in the locations list are skipped.
      if (ld != null)
      {
        String layerName= ld.sinkData != null ? ld.sinkData.layer : null;
        if (layerName == null)
        {
          // Points with no sink, or whose sink has no layer, are grouped under this literal
          // HTML-marked key.
          layerName = "<i>(Other)</i>";
        }

        LayerData layer = (LayerData) layerMap.get(layerName);
        if (layer == null)
        {
          // A LayerData is created only for a matching layer. Points of other layers never get an
          // entry, so a lookup miss falls through to continue for each of them.
          if (name == null || layerName.equals(name))
          {
            layer = new LayerData(layerName);
            layerMap.put(layerName, layer);
          }
          else
          {
            continue;
          }
        }
        
        layer.addPoint(ld);
      }
    }

    return layerMap;
  }

  /**
   * Collects all the classes that have been instrumented so far.
   * Not implemented here; always returns an empty map.
   *
   * @return an empty map.
   */
  public TreeMap collectAllInstrumentedClasses()
  {
    return new TreeMap();
  }
}
