// Stand-in for the host platform: reads and writes one attribute of an expression object.
package com.garnolor.dqc.expressions.access;

import com.garnolor.dqc.expressions.model.data.IObject;

public interface IObjectAttributeAccessor {
    Object get(IObject obj);

    void set(IObject obj, Object value);
}
