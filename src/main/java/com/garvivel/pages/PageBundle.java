/*
 * A ResourceBundle whose values are StaticPage objects keyed by page name. loadBundle goes through
 * the standard ResourceBundle lookup with a MappedBundleControl that reads "json" resources under
 * the pages resource package and hands them to PageBundleLoader to parse.
 */
package com.garvivel.pages;

import com.garvivel.resources.bundle.MappedBundleControl;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class PageBundle extends ResourceBundle {
    private final Map<String, StaticPage> pages;

    public static PageBundle loadBundle(final String name, Locale locale) {
        // The cast relies on PageBundleLoader being the control's only loader. Because this uses
        // ResourceBundle.getBundle, loaded bundles are cached per name, locale and class loader.
        return (PageBundle) ResourceBundle.getBundle(name, locale,
                PageBundle.class.getClassLoader(),
                new MappedBundleControl(
                        "com.garvivel.resources.pages", "json",
                        new PageBundleLoader()));
    }

    PageBundle(Map<String, StaticPage> pages) {
        this.pages = pages;
    }

    public final StaticPage getPage(String key) {
        // getObject also searches parent bundles, and throws MissingResourceException when no
        // bundle has the key.
        return (StaticPage) getObject (key);
    }

    @Override
    protected Object handleGetObject(String key) {
        // Returning null for an unknown key is what lets getObject fall back to the parent bundle.
        return pages.get(key);
    }

    @Override
    public Enumeration<String> getKeys() {
        return Collections.enumeration(pages.keySet());
    }
}
