// Stand-in for the host platform: bean property access through java.beans.Introspector.
package com.garnolor.dqc.commons.util.reflect;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.math.BigDecimal;

public class ReflectionUtil {

    public static PropertyDescriptor[] getPropertyDescriptors(Class<?> cls) throws ReflectionException {
        try {
            java.beans.PropertyDescriptor[] pds = Introspector.getBeanInfo(cls).getPropertyDescriptors();
            PropertyDescriptor[] res = new PropertyDescriptor[pds.length];
            for (int i = 0; i < pds.length; i++) {
                res[i] = new PropertyDescriptor(pds[i]);
            }
            return res;
        } catch (IntrospectionException e) {
            throw new ReflectionException("Cannot introspect " + cls.getName(), e);
        }
    }

    public static PropertyDescriptor getPropertyDescriptor(Class<?> cls, String name) throws ReflectionException {
        for (PropertyDescriptor pd : getPropertyDescriptors(cls)) {
            if (pd.getName().equals(name)) {
                return pd;
            }
        }
        throw new ReflectionException("No property " + name + " in " + cls.getName());
    }

    public static Object getProperty(Object bean, String name) throws ReflectionException {
        PropertyDescriptor pd = getPropertyDescriptor(bean.getClass(), name);
        if (pd.getReadMethod() == null) {
            throw new ReflectionException("Property " + name + " of " + bean.getClass().getName() + " is not readable");
        }
        try {
            return pd.getReadMethod().invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new ReflectionException("Cannot read property " + name + " of " + bean.getClass().getName(), e);
        }
    }

    /** Values written as one text: primitives and their wrappers, strings, BigDecimal and enums. */
    public static boolean isSimple(Class<?> cls) {
        return cls.isPrimitive() || cls.isEnum() || cls == String.class || cls == Boolean.class || cls == Character.class
                || cls == BigDecimal.class || Number.class.isAssignableFrom(cls) && "java.lang".equals(cls.getPackageName());
    }
}
