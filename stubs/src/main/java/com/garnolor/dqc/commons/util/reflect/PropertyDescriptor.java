// Stand-in for the host platform: a bean property (java.beans based); annotations are read from the getter.
package com.garnolor.dqc.commons.util.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class PropertyDescriptor {

    private final java.beans.PropertyDescriptor pd;

    public PropertyDescriptor(java.beans.PropertyDescriptor pd) {
        this.pd = pd;
    }

    public String getName() {
        return pd.getName();
    }

    public Class<?> getPropertyType() {
        return pd.getPropertyType();
    }

    public Method getReadMethod() {
        return pd.getReadMethod();
    }

    public Method getWriteMethod() {
        return pd.getWriteMethod();
    }

    public <A extends Annotation> A getAnnotation(Class<A> annotationClass) {
        Method read = pd.getReadMethod();
        return read == null ? null : read.getAnnotation(annotationClass);
    }
}
