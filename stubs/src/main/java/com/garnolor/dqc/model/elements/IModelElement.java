// Stand-in for the host platform: an element of a plan model that messages can refer to.
package com.garnolor.dqc.model.elements;

public interface IModelElement {
}
