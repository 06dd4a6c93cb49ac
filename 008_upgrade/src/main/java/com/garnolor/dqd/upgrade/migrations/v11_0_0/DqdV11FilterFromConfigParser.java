package com.garnolor.dqd.upgrade.migrations.v11_0_0;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqd.commons.exceptions.DqdException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the filters of every model from the XML of the active DQD configuration stored in the
 * datamart (systems / models / filters, each filter with its column name).
 */
public class DqdV11FilterFromConfigParser {

    private final String configXml;

    /**
     * Constructor
     *
     * @param configXml  XML of the active configuration
     */
    public DqdV11FilterFromConfigParser(String configXml) {
        this.configXml = configXml;
    }

    /**
     * Returns the filters of each model in the order of the configuration. A model without
     * filters maps to an empty list.
     *
     * @return mapping: model (system code + model code) -> filters of the model
     * @throws DqdException
     *             if the XML cannot be parsed
     */
    public Map<DqdV11ModelBean, List<DqdV11FilterConfigBean>> retrieveFilterBeans() throws DqdException {
        Element root;
        try {
            root = XmlDomUtil.createRootElementFromString(configXml);
        } catch (Exception e) {
            throw new DqdException("Cannot parse active configuration from datamart.", e);
        }
        Map<DqdV11ModelBean, List<DqdV11FilterConfigBean>> result = new LinkedHashMap<>();
        for (Element system : getItems(root, "systems")) {
            String systemCode = getValue(system, "code");
            for (Element model : getItems(system, "models")) {
                List<DqdV11FilterConfigBean> filters = new ArrayList<>();
                for (Element filter : getItems(model, "filters")) {
                    filters.add(new DqdV11FilterConfigBean(getValue(filter, "columnName")));
                }
                result.put(new DqdV11ModelBean(getValue(model, "code"), systemCode), filters);
            }
        }
        return result;
    }

    /**
     * Returns the item elements of the array property with the given name, none if it is missing.
     */
    private static List<Element> getItems(Element parent, String property) {
        List<Element> items = new ArrayList<>();
        Element array = getChild(parent, property);
        if (array != null) {
            for (Node n = array.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    items.add((Element) n);
                }
            }
        }
        return items;
    }

    /**
     * Returns a simple property given either as an attribute or as a child element holding text.
     */
    private static String getValue(Element el, String property) {
        if (el.hasAttribute(property)) {
            return el.getAttribute(property);
        }
        Element child = getChild(el, property);
        return child == null ? null : child.getTextContent().trim();
    }

    private static Element getChild(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Filter of a model as written in the configuration.
     */
    public static class DqdV11FilterConfigBean {
        private final String columnName;

        public DqdV11FilterConfigBean(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }
    }
}
