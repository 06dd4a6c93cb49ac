// Stand-in for the host platform: format of expression objects; an unknown attribute name makes createBinding throw IllegalArgumentException.
package com.garnolor.dqc.expressions.model.data;

import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;

public interface IObjectFormat {
    IObjectAttributeAccessor createBinding(String name);
}
