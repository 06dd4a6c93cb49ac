// Stand-in for the host platform: JDK DOM parsing, building and printing of XML documents.
package com.garnolor.dqc.commons.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDomUtil {

    private static DocumentBuilder newBuilder() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Element createRootElement(File file) throws SAXException, IOException {
        try (InputStream in = new FileInputStream(file)) {
            return createRootElementFromStream(in);
        }
    }

    public static Element createRootElementFromStream(InputStream in) throws SAXException, IOException {
        return newBuilder().parse(in).getDocumentElement();
    }

    public static Element createRootElementFromString(String xml) throws SAXException, IOException {
        return newBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    public static Element createSingleElementDocument(String rootName) {
        org.w3c.dom.Document doc = newBuilder().newDocument();
        Element root = doc.createElement(rootName);
        doc.appendChild(root);
        return root;
    }

    public static Element appendNewElement(Element parent, String name) {
        Element el = parent.getOwnerDocument().createElement(name);
        parent.appendChild(el);
        return el;
    }

    /** Null when the attribute is absent. */
    public static String getAttributeValue(Element el, String name) {
        return el.hasAttribute(name) ? el.getAttribute(name) : null;
    }

    /** The only child element with the given name; null when absent unless required. */
    public static Element getSingleChild(Element parent, String name, boolean required) {
        Element found = null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                if (found != null) {
                    throw new IllegalArgumentException("More than one element " + name + " in " + parent.getNodeName());
                }
                found = (Element) n;
            }
        }
        if (found == null && required) {
            throw new IllegalArgumentException("Missing element " + name + " in " + parent.getNodeName());
        }
        return found;
    }

    public static String xmlToString(Element el) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(el), new StreamResult(sw));
            return sw.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
}
