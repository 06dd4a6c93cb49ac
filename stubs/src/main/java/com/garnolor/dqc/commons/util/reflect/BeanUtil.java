// Stand-in for the host platform: binds XML elements to Java beans and back (JDK DOM + java.beans).
// A simple property is an attribute or a child element holding text; a bean property is a child element
// named after it; an array property is a child element whose child elements are the items; a value whose
// class is not the declared one (interfaces, abstract classes) carries class="fully.qualified.Name".
package com.garnolor.dqc.commons.util.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class BeanUtil {

    private static final String CLASS_ATTR = "class";

    public static void setUpBean(Object bean, Element el) throws ReflectionException {
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            String name = a.getName();
            if (!name.equals(CLASS_ATTR) && !name.startsWith("xmlns")) {
                PropertyDescriptor pd = writable(bean, name);
                set(bean, pd, parseSimple(pd.getPropertyType(), a.getValue(), name));
            }
        }
        for (Element child : children(el)) {
            PropertyDescriptor pd = writable(bean, child.getNodeName());
            set(bean, pd, readValue(pd.getPropertyType(), child));
        }
    }

    private static Object readValue(Class<?> type, Element el) throws ReflectionException {
        if (ReflectionUtil.isSimple(type)) {
            return parseSimple(type, el.getTextContent().trim(), el.getNodeName());
        }
        if (type.isArray()) {
            List<Element> items = children(el);
            Object array = Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, readValue(type.getComponentType(), items.get(i)));
            }
            return array;
        }
        Object bean = newInstance(type, el);
        setUpBean(bean, el);
        return bean;
    }

    private static Object newInstance(Class<?> type, Element el) throws ReflectionException {
        Class<?> cls = type;
        try {
            if (el.hasAttribute(CLASS_ATTR)) {
                cls = Class.forName(el.getAttribute(CLASS_ATTR), true, Thread.currentThread().getContextClassLoader());
                if (!type.isAssignableFrom(cls)) {
                    throw new ReflectionException(cls.getName() + " is not a " + type.getName() + " in element " + el.getNodeName());
                }
            } else if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
                throw new ReflectionException("Element " + el.getNodeName() + " needs attribute class (a " + type.getName() + ")");
            }
            return cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ReflectionException("Cannot create " + cls.getName() + " for element " + el.getNodeName(), e);
        }
    }

    private static Object parseSimple(Class<?> type, String text, String name) throws ReflectionException {
        try {
            if (type == String.class) {
                return text;
            } else if (type.isEnum()) {
                return enumValue(type, text.trim());
            }
            String t = text.trim();
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(t);
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(t);
            } else if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(t);
            } else if (type == double.class || type == Double.class) {
                return Double.valueOf(t);
            } else if (type == float.class || type == Float.class) {
                return Float.valueOf(t);
            } else if (type == short.class || type == Short.class) {
                return Short.valueOf(t);
            } else if (type == byte.class || type == Byte.class) {
                return Byte.valueOf(t);
            } else if (type == char.class || type == Character.class) {
                return t.charAt(0);
            } else if (type == BigDecimal.class) {
                return new BigDecimal(t);
            }
        } catch (RuntimeException e) {
            throw new ReflectionException("Invalid value '" + text + "' of " + name, e);
        }
        throw new ReflectionException("Property " + name + " of type " + type.getName() + " is not a simple value");
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object enumValue(Class<?> type, String text) {
        return Enum.valueOf((Class) type, text);
    }

    public static void serialize(Element el, Object bean) throws ReflectionException {
        for (PropertyDescriptor pd : ReflectionUtil.getPropertyDescriptors(bean.getClass())) {
            if (pd.getReadMethod() == null || pd.getWriteMethod() == null) {
                continue;
            }
            Object value = get(bean, pd.getReadMethod());
            if (value == null) {
                continue;
            }
            Class<?> type = pd.getPropertyType();
            if (ReflectionUtil.isSimple(type)) {
                el.setAttribute(pd.getName(), toText(value));
            } else {
                Element child = el.getOwnerDocument().createElement(pd.getName());
                el.appendChild(child);
                writeValue(child, type, value);
            }
        }
    }

    private static void writeValue(Element el, Class<?> type, Object value) throws ReflectionException {
        if (ReflectionUtil.isSimple(type)) {
            el.setTextContent(toText(value));
        } else if (type.isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                Object item = Array.get(value, i);
                if (item == null) {
                    throw new ReflectionException("Null item in array " + el.getNodeName());
                }
                Element itemEl = el.getOwnerDocument().createElement("item");
                el.appendChild(itemEl);
                writeValue(itemEl, type.getComponentType(), item);
            }
        } else {
            if (value.getClass() != type) {
                el.setAttribute(CLASS_ATTR, value.getClass().getName());
            }
            serialize(el, value);
        }
    }

    private static String toText(Object value) {
        return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
    }

    private static PropertyDescriptor writable(Object bean, String name) throws ReflectionException {
        PropertyDescriptor pd = ReflectionUtil.getPropertyDescriptor(bean.getClass(), name);
        if (pd.getWriteMethod() == null) {
            throw new ReflectionException("Property " + name + " of " + bean.getClass().getName() + " cannot be set");
        }
        return pd;
    }

    private static void set(Object bean, PropertyDescriptor pd, Object value) throws ReflectionException {
        try {
            pd.getWriteMethod().invoke(bean, value);
        } catch (ReflectiveOperationException e) {
            throw new ReflectionException("Cannot set property " + pd.getName() + " of " + bean.getClass().getName(), e);
        }
    }

    private static Object get(Object bean, Method read) throws ReflectionException {
        try {
            return read.invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new ReflectionException("Cannot read " + read.getName() + " of " + bean.getClass().getName(), e);
        }
    }

    private static List<Element> children(Element el) {
        List<Element> res = new ArrayList<>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                res.add((Element) n);
            }
        }
        return res;
    }
}
