// Stand-in for the host platform: a loaded plan.
package com.garnolor.dqc.model.elements;

import com.garnolor.dqc.model.elements.steps.refs.IStepReference;
import com.garnolor.dqc.model.messages.ModelMessages;

import java.util.List;

public interface IModel {
    List<IStepReference> getSteps();

    ModelMessages validate();
}
