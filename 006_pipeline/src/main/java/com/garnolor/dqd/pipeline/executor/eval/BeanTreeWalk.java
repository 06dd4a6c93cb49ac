package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqc.commons.util.reflect.PropertyDescriptor;
import com.garnolor.dqc.commons.util.reflect.ReflectionUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Depth-first walk over the readable properties of a bean graph. Each array element is visited on
 * its own, with the array property's descriptor.
 */
public class BeanTreeWalk {

    /**
     * Visitor that is called for every property of a tree of beans
     */
    public interface PropertyVisitor {

        /**
         * Called before the POST visitor for the same value. If the property is an array,
         * it is called for every element, each followed by POST. If the property value is null,
         * this method is not called (array elements may be null)
         *
         * @param val property value
         * @param pd property descriptor
         */
        void visitPre(Object val, PropertyDescriptor pd) throws Exception;

        /**
         * See {@link #visitPre(Object, PropertyDescriptor)}, this is called after every value passed to
         * the PRE visitor and not called for properties with null value
         * 
         * @param val property value
         * @param pd property descriptor
         */
        void visitPost(Object val, PropertyDescriptor pd) throws Exception;
    }


    /**
     * Calls visitor for each property of a tree of beans
     * 
     * @param bean  bean to walk through
     * @param visitor visitor
     */
    public static void walk(Object bean, PropertyVisitor visitor) throws Exception {
        // Uses an identity-based set, so two distinct beans that are equal are both walked. A bean
        // reached twice, or through a cycle, is walked into only once.
        walk(bean, visitor, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /**
     * Calls visitor for each property of a tree of beans
     *
     * @param bean  bean to walk through
     * @param visitor root visitor
     * @param visited already visited beans, this is infinite loop protection, as one bean can appear several times in the walk
     */
    private static void walk(Object bean, PropertyVisitor visitor, Set<Object> visited) throws Exception {
        if (bean == null) {
            return;
        }
        Class<?> cls = bean.getClass();
        // JDK classes and simple values are leaves, only application beans are walked into
        if (cls.getClassLoader() != null && !ReflectionUtil.isSimple(cls)) {
            // The bean is marked before its properties are read, so a cycle back to it stops here.
            // The caller has still called visitPre and visitPost for the repeated value; only the
            // descent is skipped.
            if (!visited.add(bean)) {
                return;
            }
            for (PropertyDescriptor pd : ReflectionUtil.getPropertyDescriptors(cls)) {
                Method read = pd.getReadMethod();
                if (read != null) {
                    Class<?> type = pd.getPropertyType();
                    // Properties of type Class are neither visited nor walked into.
                    if (type != Class.class) {
                        Object val = read.invoke(bean);
                        if (val != null) {
                            // The array itself is never passed to the visitor, only its elements,
                            // and null elements are included. Walking a null element returns at
                            // once.
                            if (type.isArray()) {
                                int len = Array.getLength(val);
                                for (int i = 0; i < len; i++) {
                                    Object item = Array.get(val, i);
                                    visitor.visitPre(item, pd);
                                    walk(item, visitor, visited);
                                    visitor.visitPost(item, pd);
                                }
                            } else {
                                visitor.visitPre(val, pd);
                                walk(val, visitor, visited);
                                visitor.visitPost(val, pd);
                            }
                        }
                    }
                }
            }
        }
    }
}
