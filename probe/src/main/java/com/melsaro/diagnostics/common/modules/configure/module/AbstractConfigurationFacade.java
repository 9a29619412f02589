/*
 * Serves the web pages for viewing and editing configuration. ConfigurationHandler receives each
 * request and sends the root path to handleRoot, which lists the base configuration modules, and
 * any other path to handleConfigurationModule, which shows one module's items as a form.
 * Submitting that form runs either changeConfigModule, which proposes, validates and verifies the
 * new values and then commits or aborts them, or resetConfigModule, which restores the defaults.
 * The base modules come from ConfigurationModule in postInitialize, and getHandlers builds the URL
 * names that handleConfigurationModule later matches by index. The requiresRestart flag is shared
 * across requests and decides whether a restart button is offered; that button carries a random
 * value, and subclasses supply the actual shutdown.
 */
package com.melsaro.diagnostics.common.modules.configure.module;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModule;
import com.melsaro.diagnostics.common.modules.configure.api.Result;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.exceptions.ConfigurationException;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * Subclasses supply shutdownHandler and may override showLoggerFacadeLink to add content to the
 * root page's table.
 */
public abstract class AbstractConfigurationFacade extends AbstractWebServerModule {
    private static final String LEVEL_PARAMETER = "level";

    /**
     * Expert level that the switch-to-advanced link requests. Pages show only the modules and
     * items whose expert level is at or below the requested level, and the requested level is 0
     * when none is given.
     */
    private static final int ADVANCED_USER_LEVEL = 60;

    private static final String RESET = "reset";

    private static final String RESTART = "restart";

    /**
     * Name of the hidden form field that must echo shutdownMagic for a restart request to be acted
     * on.
     */
    private static final String SHUTDOWNMAGIC = "sdmagic";
    /**
     * No-wrap flags for the four columns of the current-values table; only the short-description
     * column is kept on one line.
     */
    private static final boolean[] NOWRAP_FIRST_COLUMN = {
        true, false, false, false
    };

    private ConfigurationModule configurationModule;

    private IConfigurationModule[] baseConfigurationModules;

    /**
     * URL names that run parallel to baseConfigurationModules by index. The array is sized in
     * postInitialize but filled only when getHandlers runs, so lookups in
     * handleConfigurationModule depend on the handlers having been built.
     */
    private String[] baseConfigurationNames;

    private Logger logger;

    /**
     * Random number generated once per initialization and embedded in the restart form. A restart
     * request carrying any other value falls through to the normal form page.
     */
    private String shutdownMagic;

    /**
     * Shared by all requests to this facade. It is cleared at the start of a reset, before a
     * verified change is committed, and after a successful shutdownHandler call. It is set when a
     * committed or reset item needs a restart, and it decides whether the restart button is shown.
     */
    private boolean requiresRestart;

    /**
     * Resolves ConfigurationModule through the module loader. A missing store leaves its base
     * modules null, which becomes an empty name array here. These fields are assigned before
     * super.postInitialize runs.
     */
    public void postInitialize(IModule module) {
        shutdownMagic = Long.toString(new SecureRandom().nextLong());
        logger = LoggerManager.getLogger("Configuration");
        ModuleLoader loader = getModuleLoader();
        this.configurationModule = (ConfigurationModule)loader.getModule(ConfigurationModule.class);
        baseConfigurationModules = configurationModule.getBaseModules();
        if (baseConfigurationModules == null) {
            baseConfigurationNames = new String[0];
        } else {
            baseConfigurationNames = new String[baseConfigurationModules.length];
        }
        super.postInitialize(module);
    }

    private IResourceManager createResourceManager(String language) {
        return ResourceManager.createAllResourceManagers(AbstractConfigurationFacade.class, this.getClass(), language);
    }

    public String getComponentName() {
        return "configuration";
    }

    public String getComponentDescription(String language) {
        IResourceManager resourceManager = ResourceManager.createAllResourceManagers(AbstractConfigurationFacade.class, this.getClass(), language);
        return resourceManager.getString("configuration.description");
    }

    public boolean isCustomerFacing() {
        return true;
    }

    /**
     * Registers the same ConfigurationHandler for the root and for one path per base module, each
     * path being "/" followed by the StringHelper.encodeUtf8 form of the module's short
     * description. Each encoded name is stored at the module's index so that
     * handleConfigurationModule can map the path back to the module.
     */
    protected Map getHandlers() {
        HashMap handlers = new HashMap();
        ConfigurationHandler handler = new ConfigurationHandler(this);
        handlers.put("/", handler);
        for (int index = 0; index < baseConfigurationModules.length; index++) {
            String name = baseConfigurationModules[index].getShortDescription();
            name = StringHelper.encodeUtf8(name);
            handlers.put(new StringBuffer("/").append(name).toString(), handler);
            baseConfigurationNames[index] = name;
        }
        return handlers;
    }

    /**
     * Builds one row per item whose expert level does not exceed level, so an item of level 60 is
     * skipped at level 0 and shown at level 60. The current-value cell is a text input named by
     * the encoded short description, which changeConfigModule URL-decodes and matches back to the
     * item.
     */
    private String buildCurrentValuesTable(IConfigurationModule configModule, int level, IResourceManager resourceManager) throws IOException {
        StringBuffer output = new StringBuffer();
        String[] headers = {resourceManager.getString("configuration.item.short_description.title"), resourceManager.getString("configuration.item.current_value.title"), resourceManager.getString("configuration.item.description.title"), resourceManager.getString("configuration.item.default_value.title")};
        output.append(HtmlHelper.startTable(headers));
        IConfigurationItem[] items = configModule.getItems();
        for (int index = 0; index < items.length; index++) {
            IConfigurationItem curItem = items[index];
            // Set before the item's descriptions and values are read for this row.
            curItem.setResourceManager(resourceManager);
            int itemLevel = curItem.getExpertLevel();
            if (itemLevel > level) continue;
            Object[] rowData = {curItem.getShortDescription(), new StringBuffer().append("<input type=\"text\" name=\"").append(StringHelper.encodeUtf8(curItem.getShortDescription())).append("\" value=\"").append(escapeHtml(String.valueOf(curItem.getValue()))).append("\"/>").toString(), curItem.getDescription(), curItem.getDefaultValue()};
            output.append(HtmlHelper.addRow(rowData, (String[])null, (String[])null, NOWRAP_FIRST_COLUMN));
        }
        output.append(HtmlHelper.endTable());
        return output.toString();
    }

    /**
     * Replaces &, <, > and double quotes with entities, so a<"b" becomes a&lt;&quot;b&quot;; null
     * comes back as null.
     */
    private static String escapeHtml(String text) {
        if (text == null) return null;
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Builds the toggle link. Below level 60 it points to the same page with ?level=60; at 60 or
     * above it drops the parameter, so the page reloads at level 0. On the root page pathInContext
     * is null and the link is ../configuration; on a module page the module path is appended.
     */
    private String buildOptionsList(int level, String pathInContext, IResourceManager resourceManager) {
        StringBuffer output = new StringBuffer();
        output.append("<br>");
        output.append("<a href=\"../");
        output.append(getComponentName());
        if (pathInContext != null && pathInContext.length() > 0) {
            output.append(pathInContext);
        }
        if (level < ADVANCED_USER_LEVEL) {
            output.append("?" + LEVEL_PARAMETER + "=");
            output.append(ADVANCED_USER_LEVEL);
            output.append("\">");
            output.append(resourceManager.getString("configuration.switch_to_advanced"));
        } else {
            output.append("\">");
            output.append(resourceManager.getString("configuration.switch_to_basic"));
        }
        output.append("</a>");
        output.append("<br>");
        return output.toString();
    }

    /**
     * URL-decodes each submitted parameter name and matches it to an item's short description. A
     * value is proposed only when the item's current value is non-null and differs from the
     * submitted string. Each proposal is validated on its own; if none fails and at least one
     * changed, the whole module is verified and then every item is committed. Any error at either
     * stage aborts all pending proposals and shows the collected messages in red. With no changes,
     * as on a plain page view, the result is an empty string.
     */
    private String changeConfigModule(IConfigurationModule configModule, HttpRequest request, IResourceManager resourceManager) throws IOException {
        StringBuffer output = new StringBuffer();
        StringBuffer errors = new StringBuffer("<ul>");
        boolean foundChanges = false;
        boolean foundError = false;
        IConfigurationItem[] items = configModule.getItems();
        Object[] paramNames = request.getParameterNames().toArray();
        for (int paramIndex = 0; paramIndex < paramNames.length; paramIndex++) {
            String paramName = (String)paramNames[paramIndex];
            paramName = URLDecoder.decode(paramName, "UTF-8");
            for (int index = 0; index < items.length; index++) {
                IConfigurationItem curItem = items[index];
                if (curItem.getShortDescription().equals(paramName)) {
                    String newValue = request.getParameter((String)paramNames[paramIndex]);
                    Object oldValue = null;
                    oldValue = curItem.getValue();
                    if (oldValue != null) {
                        if (!oldValue.equals(newValue)) {
                            curItem.setProposedNewValue(newValue);
                            Result result = curItem.validateAndVerify();
                            if (result.getResult()) {
                                foundChanges = true;
                            } else {
                                // The old value, new value and reason are escaped because they are
                                // placed inside the HTML message.
                                String[] messageParams = {paramName, escapeHtml(oldValue.toString()), escapeHtml(newValue), escapeHtml(result.getReason())};
                                String message = resourceManager.getFormattedString("configuration.value_changed.single_detail", messageParams);
                                errors.append("<li>");
                                errors.append(message);
                                errors.append("</li>\n");
                                foundError = true;
                            }
                        }
                    }
                    // Stops at the first item with a matching short description, so if two items
                    // share one, only the first receives the value.
                    break;
                }
            }
        }
        if ((!foundError) && foundChanges) {
            // Cleared here so that only the items committed in this request decide whether a
            // restart is offered.
            requiresRestart = false;
            Result result = configModule.verify();
            if (!result.getResult()) {
                String[] reasons = result.getAllReasons();
                int numReasons = reasons.length;
                for (int index = 0; index < numReasons; index++) {
                    errors.append("<li>");
                    errors.append(reasons[index]);
                    errors.append("</li>\n");
                }
                foundError = true;
            } else {
                // Commits run over all items, not only the changed ones. A failure on one item is
                // recorded, and the loop goes on with the rest.
                for (int index = 0; index < items.length; index++) {
                    IConfigurationItem curItem = items[index];
                    try {
                        curItem.commitProposedNewValue();
                        if (curItem.getRequiresRestart()) {
                            requiresRestart = true;
                        }
                    } catch (ConfigurationException configException) {
                        String message = new StringBuffer().append("Unable to change new value for").append(curItem.getShortDescription()).append(" from \"").append(curItem.getValue().toString()).append("\" to \"").append(curItem.getProposedNewValue().toString()).append("\"").toString();
                        errors.append("<li>");
                        errors.append(message);
                        errors.append("</li>\n");
                        logger.warning(message, configException);
                        foundError = true;
                    }
                }
            }
        }
        if (foundError) {
            errors.append("</ul>");
            String[] messageParams = {errors.toString()};
            output.append("<b><font color=\"red\">");
            output.append(resourceManager.getFormattedString("configuration.value_changed.failure", messageParams));
            output.append("</font></b><br><br>");
            // Any failure rolls back the pending proposals of every item in the module.
            for (int index = 0; index < items.length; index++) {
                IConfigurationItem curItem = items[index];
                curItem.abortProposedNewValue();
            }
        } else if (foundChanges) {
            output.append("<b>");
            output.append(resourceManager.getString("configuration.value_changed.success"));
            output.append("</b>");
            output.append("<br><br>");
        }
        return output.toString();
    }

    /**
     * Strips the leading slash and looks up the module by its encoded name. An unknown name
     * redirects to the component root and marks the request handled, so the handler does not also
     * send this page.
     */
    private String handleConfigurationModule(String pathInContext, String pathParams, HttpRequest request,
                                             HttpResponse response, IResourceManager resourceManager) throws IOException {
        StringBuffer output = new StringBuffer(HtmlHelper.startHtml());
        String configModuleName = pathInContext.substring(1);
        IConfigurationModule configModule = null;
        for (int index = 0; index < baseConfigurationNames.length; index++) {
            if (configModuleName.equals(baseConfigurationNames[index])) {
                configModule = baseConfigurationModules[index];
                break;
            }
        }
        if (configModule == null) {
            response.sendRedirect(getComponentName());
            request.setHandled(true);
        } else {
            // Only a restart request whose sdmagic parameter equals shutdownMagic reaches
            // shutdownHandler; a missing or different value shows the normal form instead. If the
            // shutdown fails, the exception message is shown and requiresRestart stays set.
            boolean restartRequested = request.getParameter(RESTART) != null;
            if (restartRequested &&
                shutdownMagic.equals(request.getParameter(SHUTDOWNMAGIC))) {
                try {
                    String result = shutdownHandler(response, resourceManager);
                    output.append(result);
                    requiresRestart = false;
                } catch (Exception cantShutDown) {
                    logger.severe(cantShutDown, cantShutDown);
                    output.append(cantShutDown.getMessage());
                }
            } else {
                // Integer.parseInt throws NumberFormatException for a missing (null) or
                // non-numeric parameter, so level=60 gives 60, while no parameter or level=abc
                // gives 0.
                String expertLevelParam = request.getParameter(LEVEL_PARAMETER);
                int level = 0;
                try {
                    level = Integer.parseInt(expertLevelParam);
                } catch (NumberFormatException notANumber) {
                    // level keeps its default of 0
                }
                // The form posts back to this same module page and carries the level forward only
                // when it is above 0.
                output.append("<form action=\"../");
                output.append(getComponentName());
                output.append(pathInContext);
                if (level > 0) {
                    output.append("?" + LEVEL_PARAMETER + "=");
                    output.append(level);
                }
                output.append("\" method=\"post\">");
                String result;
                // The reset button is submitted under the name reset. Every other request,
                // including a plain view with no parameters, goes through changeConfigModule.
                if (request.getParameter(RESET) != null) {
                    result = resetConfigModule(configModule, request, resourceManager);
                } else {
                    result = changeConfigModule(configModule, request, resourceManager);
                }
                output.append(result);
                // Shown whenever requiresRestart is set, including on later page views after the
                // change that set it; the hidden field carries shutdownMagic for the check above.
                if (requiresRestart) {
                    output.append(resourceManager.getString("configuration.restart"));
                    output.append("<input type=\"submit\" name=\"");
                    output.append(RESTART).append("\" value=\"");
                    output.append(resourceManager.getString("restart.text"));
                    output.append("\">" + "<input type=\"hidden\" name=\"");
                    output.append(SHUTDOWNMAGIC).append("\" value=\"");
                    output.append(shutdownMagic).append("\">");
                    output.append("<br><br>");
                }
                output.append(HtmlHelper.startTablePane(configModule.getShortDescription()));
                output.append(buildCurrentValuesTable(configModule, level, resourceManager));
                output.append("<br><br><input type=\"submit\" name=\"submit\" value=\"");
                output.append(resourceManager.getString("submit.text"));
                output.append("\">");
                output.append("<input type=\"submit\" name=\"reset\" value=\"");
                output.append(resourceManager.getString("reset.text"));
                output.append("\">");
                output.append(HtmlHelper.endTable());
                output.append("</form>");
                output.append(buildOptionsList(level, pathInContext, resourceManager));
            }
            output.append(HtmlHelper.endHtml(resourceManager.getLocale()));
        }
        return output.toString();
    }

    /**
     * Lists each module whose expert level is at or below the requested level and links it by its
     * encoded name; with level 60, a module named Name links to Name?level=60.
     */
    private String handleRoot(String pathParams, HttpRequest request, HttpResponse response, IResourceManager resourceManager) throws IOException {
        StringBuffer output = new StringBuffer(HtmlHelper.startHtml());
        String expertLevelParam = request.getParameter(LEVEL_PARAMETER);
        int level = 0;
        try {
            level = Integer.parseInt(expertLevelParam);
        } catch (NumberFormatException notANumber) {
            // level keeps its default of 0
        }
        String[] headers = {resourceManager.getString("configuration.item.short_description.title"), resourceManager.getString("configuration.item.description.title")};
        String tableHeader = resourceManager.getString("configuration.title");
        output.append(HtmlHelper.startTablePane(tableHeader, headers));
        for (int index = 0; index < baseConfigurationModules.length; index++) {
            if (baseConfigurationModules[index].getExpertLevel() <= level) {
                baseConfigurationModules[index].setResourceManager(resourceManager);
                String moduleUrl = baseConfigurationNames[index];
                if (level > 0) {
                    moduleUrl = new StringBuffer().append(moduleUrl).append("?" + LEVEL_PARAMETER + "=").append(level).toString();
                }
                Object[] rowData = {new StringBuffer().append("<a href=\"").append(moduleUrl).append("\">").append(baseConfigurationModules[index].getShortDescription()).append("</a>").toString(), baseConfigurationModules[index].getDescription()};
                output.append(HtmlHelper.addRow(rowData));
            }
        }
        // Hook for subclasses; by default it adds nothing to the table.
        output.append(showLoggerFacadeLink(getDefaultLanguageFromRequest(request)));
        output.append(HtmlHelper.endTablePane());
        output.append(buildOptionsList(level, null, resourceManager));
        output.append(HtmlHelper.endHtml(resourceManager.getLocale()));
        return output.toString();
    }

    /**
     * Resets every item to its default even if an earlier one fails, and each failure appends a
     * localized message. requiresRestart ends up true if any item that was reset successfully
     * needs a restart.
     */
    private String resetConfigModule(IConfigurationModule configModule, HttpRequest request, IResourceManager resourceManager) {
        requiresRestart = false;
        StringBuffer output = new StringBuffer();
        IConfigurationItem[] items = configModule.getItems();
        int numItems = items.length;
        for (int curItem = 0; curItem < numItems; curItem++) {
            try {
                items[curItem].resetToDefaultValue();
                if (items[curItem].getRequiresRestart()) {
                    requiresRestart = true;
                }
            } catch (ConfigurationException configException) {
                String[] params = {items[curItem].getShortDescription(), configException.getMessage()};
                output.append(resourceManager.getFormattedString("configuration.value_reset.failure", params));
            }
        }
        return output.toString();
    }

    /**
     * Called only after a restart request passes the shutdownMagic check. Its returned HTML is
     * added to the page; if it throws, the exception is logged and its message is shown instead.
     */
    protected abstract String shutdownHandler(HttpResponse response, IResourceManager resourceManager) throws Exception;

    protected String showLoggerFacadeLink(String languages) {
        return "";
    }

    private static class ConfigurationHandler extends AbstractHttpHandler {
        private final AbstractConfigurationFacade facade;

        /**
         * Builds a resource manager for the request's language and dispatches on the path. The
         * page is sent only when output is non-null and the request is not already handled, as it
         * is after a redirect. Any Throwable is logged with the path and request instead of being
         * passed on.
         */
        public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response) throws HttpException, IOException {
            String language = AbstractWebServerModule.getDefaultLanguageFromRequest(request);
            IResourceManager resourceManager = facade.createResourceManager(language);
            try {
                String output = null;
                if (pathInContext.equals("/")) {
                    output = facade.handleRoot(pathParams, request, response, resourceManager);
                } else {
                    output = facade.handleConfigurationModule(pathInContext, pathParams, request, response, resourceManager);
                }
                if (output != null && !request.isHandled()) {
                    AbstractWebServerModule.sendHTMLResponse(output, response);
                }
            } catch (Throwable uhOh) {
                facade.logger.severe(new StringBuffer().append("Exception while handling: pathInContext == '").append(pathInContext).append("'; pathParams == '").append(pathParams).append("'; request == '").append(request).append("'.").toString(), uhOh);
            }
        }

        ConfigurationHandler(AbstractConfigurationFacade facade) {
            this.facade = facade;
        }
    }
}
