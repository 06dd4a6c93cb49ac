// Stand-in for the host platform: IMessageResources over java.util.ResourceBundles, searched in order.
package com.garnolor.dqc.commons.messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class BundleMessageResources implements IMessageResources {
    private final List<ResourceBundle> bundles = new ArrayList<>();

    /** Bundle base names; missing bundles are skipped. */
    public BundleMessageResources(String... baseNames) {
        for (String name : baseNames) {
            try {
                bundles.add(ResourceBundle.getBundle(name));
            } catch (MissingResourceException e) {
                // not on the class path
            }
        }
    }

    @Override
    public String getMessage(String key, Object... args) {
        for (ResourceBundle b : bundles) {
            if (b.containsKey(key)) {
                return args == null || args.length == 0 ? b.getString(key) : MessageFormat.format(b.getString(key), args);
            }
        }
        return key;
    }
}
