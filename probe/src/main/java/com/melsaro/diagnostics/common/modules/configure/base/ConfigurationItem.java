package com.melsaro.diagnostics.common.modules.configure.base;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IReference;
import com.melsaro.diagnostics.common.modules.configure.api.Result;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.exceptions.ConfigurationException;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.io.File;

/**
 * One setting defined in a {@link PropertyFileStore} by the keys {@code <name>.short},
 * {@code .description}, {@code .level}, {@code .default}, {@code .pattern} (a regular expression
 * a new value must match), {@code .restart} (true if a change needs a restart) and
 * {@code .reference = <IReference class>, <arg>, ...}, the place the value lives; the args may use
 * {@code ${store.dir}}, the directory of the store file.
 */
public class ConfigurationItem implements IConfigurationItem {
    private final PropertyFileStore store;
    private final String name;
    private IResourceManager resourceManager;
    private IReference reference;
    private String proposedNewValue;
    private boolean changed;

    public ConfigurationItem(PropertyFileStore store, String xpathName) {
        this.store = store;
        this.name = xpathName;
    }

    public void setResourceManager(IResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public int getExpertLevel() {
        return store.getProperty(name + ".level", 0);
    }

    public String getShortDescription() {
        return localise(resourceManager, store.getProperty(name + ".short", name));
    }

    public String getDescription() {
        return localise(resourceManager, store.getProperty(name + ".description", ""));
    }

    public Object getValue() {
        try {
            return getReference().getValue();
        } catch (ConfigurationException ce) {
            LoggerManager.warning("Configuration", "Unable to read " + name, ce);
            return null;
        }
    }

    public Object getDefaultValue() {
        return store.getProperty(name + ".default");
    }

    public void setProposedNewValue(String value) {
        proposedNewValue = value;
    }

    public Object getProposedNewValue() {
        return proposedNewValue;
    }

    public Result validateAndVerify() {
        String pattern = store.getProperty(name + ".pattern");
        if (proposedNewValue != null && pattern != null && !proposedNewValue.matches(pattern)) {
            return new Result(new String[] {getShortDescription() + ": '" + proposedNewValue + "' does not match " + pattern});
        }
        return new Result(new String[0]);
    }

    public void commitProposedNewValue() throws ConfigurationException {
        changed = proposedNewValue != null;
        if (changed) {
            getReference().setValue(proposedNewValue);
            proposedNewValue = null;
        }
    }

    public void abortProposedNewValue() {
        proposedNewValue = null;
    }

    public void resetToDefaultValue() throws ConfigurationException {
        Object def = getDefaultValue();
        if (def == null) {
            getReference().disable();
        } else {
            getReference().setValue(def);
        }
        changed = true;
    }

    public boolean getRequiresRestart() {
        return changed && store.getProperty(name + ".restart", false);
    }

    private IReference getReference() throws ConfigurationException {
        if (reference == null) {
            String[] spec = store.getPropertyList(name + ".reference", new String[0]);
            if (spec.length == 0) {
                throw new ConfigurationException("No reference defined for " + name);
            }
            String[] args = new String[spec.length - 1];
            PropertiesUtil.IResolver resolver = new PropertiesUtil.IResolver() {
                public String getValue(String var, String def) {
                    if ("store.dir".equals(var)) {
                        return new File(store.getPropertiesFileName()).getParent();
                    }
                    return store.getProperty(var, System.getProperty(var, def));
                }
            };
            for (int i = 0; i < args.length; i++) {
                args[i] = store.resolveVariables(spec[i + 1], resolver);
            }
            try {
                reference = (IReference) Class.forName(spec[0]).getConstructor(new Class[] {String[].class})
                        .newInstance(new Object[] {args});
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (cause instanceof ConfigurationException) {
                    throw (ConfigurationException) cause;
                }
                ConfigurationException ce = new ConfigurationException("Unable to create reference " + spec[0] + " for " + name);
                ce.initCause(cause);
                throw ce;
            }
        }
        return reference;
    }

    /** @return the text the resource manager gives for the key (the key itself if it has none) */
    static String localise(IResourceManager resourceManager, String key) {
        return resourceManager == null ? key : resourceManager.getString(key);
    }
}
