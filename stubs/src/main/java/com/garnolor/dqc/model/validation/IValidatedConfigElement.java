// Stand-in for the host platform: a configuration element that reports its own problems.
package com.garnolor.dqc.model.validation;

public interface IValidatedConfigElement {

    void validate(IValidationContext ctx, PathContext path);
}
