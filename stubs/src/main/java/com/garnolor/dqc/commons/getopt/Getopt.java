// Stand-in for the host platform: binds command-line options to a bean and returns the other words.
// An option is -name=value (name: any alias of the property's @OptionName); a Map property takes
// -name.key=value (repeatable); a boolean property may be given as -name alone. Words that do not
// start with '-' followed by a letter are returned in order.
package com.garnolor.dqc.commons.getopt;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Getopt {

    private Getopt() {
    }

    public static String[] getopt(String[] args, Object bean) throws GetoptException {
        Map<String, PropertyDescriptor> options = describe(bean.getClass());
        List<String> words = new ArrayList<>();
        for (String arg : args) {
            if (arg.length() < 2 || arg.charAt(0) != '-' || !Character.isLetter(arg.charAt(1))) {
                words.add(arg);
                continue;
            }
            int eq = arg.indexOf('=');
            String name = eq < 0 ? arg.substring(1) : arg.substring(1, eq);
            String value = eq < 0 ? null : arg.substring(eq + 1);
            PropertyDescriptor pd = options.get(name);
            String key = null;
            int dot = name.indexOf('.');
            if (pd == null && dot > 0) {
                pd = options.get(name.substring(0, dot));
                key = name.substring(dot + 1);
                if (pd != null && !Map.class.isAssignableFrom(pd.getPropertyType())) {
                    pd = null;
                }
            }
            if (pd == null) {
                throw new GetoptException("Unknown option: " + arg);
            }
            set(bean, pd, name, key, value);
        }
        return words.toArray(new String[0]);
    }

    private static Map<String, PropertyDescriptor> describe(Class<?> type) throws GetoptException {
        BeanInfo info;
        try {
            info = Introspector.getBeanInfo(type);
        } catch (IntrospectionException e) {
            throw new GetoptException("Cannot inspect options of " + type.getName(), e);
        }
        Map<String, PropertyDescriptor> options = new HashMap<>();
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            OptionName on = annotation(pd.getReadMethod());
            if (on == null) {
                on = annotation(pd.getWriteMethod());
            }
            if (on == null || pd.getWriteMethod() == null) {
                continue;
            }
            for (String alias : on.value().split(",")) {
                options.put(alias.trim(), pd);
            }
        }
        return options;
    }

    private static OptionName annotation(Method m) {
        return m == null ? null : m.getAnnotation(OptionName.class);
    }

    @SuppressWarnings("unchecked")
    private static void set(Object bean, PropertyDescriptor pd, String name, String key, String value) throws GetoptException {
        Class<?> type = pd.getPropertyType();
        try {
            if (Map.class.isAssignableFrom(type)) {
                if (key == null || value == null) {
                    throw new GetoptException("Option -" + name + " must be given as -" + name + ".<key>=<value>");
                }
                Map<String, String> map = pd.getReadMethod() == null ? null : (Map<String, String>) pd.getReadMethod().invoke(bean);
                if (map == null) {
                    map = new LinkedHashMap<>();
                    pd.getWriteMethod().invoke(bean, map);
                }
                map.put(key, value);
                return;
            }
            if (value == null && type != boolean.class && type != Boolean.class) {
                throw new GetoptException("Option -" + name + " needs a value (-" + name + "=<value>)");
            }
            pd.getWriteMethod().invoke(bean, convert(type, value == null ? "true" : value));
        } catch (GetoptException e) {
            throw e;
        } catch (Exception e) {
            throw new GetoptException("Invalid value of option -" + name + ": " + value, e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Class<?> type, String value) throws GetoptException {
        if (type == String.class) {
            return value;
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        } else if (type == File.class) {
            return new File(value);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value);
        }
        throw new GetoptException("Unsupported option type " + type.getName());
    }
}
