package com.melsaro.diagnostics.common.util.resource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks strings up in the resource bundles named after classes (<code>&lt;class&gt;.properties</code>
 * and its <code>_&lt;language&gt;</code> variants on the class path). A key is looked for in the
 * bundle of the most specific class first, then in those of its superclasses, and last in the
 * common bundle of {@link ResourceManagerKey}.
 */
public class ResourceManager implements IResourceManager {

    private static final ResourceBundle.Control PROPERTIES =
            ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private final ResourceBundle[] bundles;
    private final Locale locale;

    private ResourceManager(List bundles, Locale locale) {
        this.bundles = (ResourceBundle[]) bundles.toArray(new ResourceBundle[bundles.size()]);
        this.locale = locale;
    }

    public static IResourceManager getResourceManager(Class bundleKey) {
        return getResourceManager(bundleKey, null);
    }

    /** @param language a language tag such as "en" or "en-us"; null for the default locale */
    public static IResourceManager getResourceManager(Class bundleKey, String language) {
        return createAllResourceManagers(bundleKey, bundleKey, language);
    }

    /** Uses the bundles of <code>leafClass</code> and of its superclasses up to <code>baseClass</code>. */
    public static IResourceManager createAllResourceManagers(Class baseClass, Class leafClass, String language) {
        Locale locale = language == null ? Locale.getDefault() : Locale.forLanguageTag(language);
        List bundles = new ArrayList();
        for (Class c = leafClass; c != null; c = c.getSuperclass()) {
            addBundle(bundles, c, locale);
            if (c == baseClass)
                break;
        }
        if (baseClass != ResourceManagerKey.class)
            addBundle(bundles, ResourceManagerKey.class, locale);
        return new ResourceManager(bundles, locale);
    }

    private static void addBundle(List bundles, Class c, Locale locale) {
        ClassLoader loader = c.getClassLoader() != null ? c.getClassLoader() : ClassLoader.getSystemClassLoader();
        try {
            bundles.add(ResourceBundle.getBundle(c.getName(), locale, loader, PROPERTIES));
        } catch (MissingResourceException e) {
            // this class has no strings of its own
        }
    }

    public String getString(String key) {
        for (int i = 0; i < bundles.length; i++) {
            if (bundles[i].containsKey(key))
                return bundles[i].getString(key);
        }
        return key;
    }

    public String getFormattedString(String key, Object[] args) {
        return new MessageFormat(getString(key), locale).format(args);
    }

    public Locale getLocale() {
        return locale;
    }
}
