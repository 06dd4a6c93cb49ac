/*
 * Collects validation errors in a tree of contexts, where each node keeps its own dotted path and
 * error list. Each validate method adds an error tagged with the current path when its check
 * fails. Child contexts are made by cloning the parent, so subclass fields are shallow-copied into
 * the child. hasErrors and getErrors walk the children recursively, so the root sees every error
 * below it. Children are cached by name, so asking twice for the same name returns the same
 * context.
 */
package com.garnolor.dqd.config.core;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DqdConfigValidationContextBase implements IDqdConfigValidationContext, Cloneable {

    /**
     * Empty for the root; a child gets its bare name there, or the parent path plus "." plus its
     * name.
     */
    private String validationPath = "";
    private Map<String, IDqdConfigValidationContext> children = new HashMap<>();
    private List<ConfigValidationError> validationErrors = new ArrayList<>();


    @Override
    public void validateNotNull(Object o, String code, String message, Object... args) {
        // Both a Java null and a RuntimeDataType whose isNull is true count as missing and produce
        // an error.
        if (o == null || o instanceof RuntimeDataType && ((RuntimeDataType)o).isNull()) {
            validationErrors.add(new ConfigValidationError(validationPath, code, message, args));
        }
    }

    @Override
    public void validateNull(Object o, String code, String message, Object... args) {
        // a RuntimeDataType holding a null value counts as null
        if (o != null && !(o instanceof RuntimeDataType && ((RuntimeDataType)o).isNull())) {
            validationErrors.add(new ConfigValidationError(validationPath, code, message, args));
        }
    }

    @Override
    public void validateNotEmpty(String s, String code, String message, Object... args) {
        if (StringUtil.trimToNull(s) == null) {
            validationErrors.add(new ConfigValidationError(validationPath, code, message, args));
        }
    }

    @Override
    public void validateIsTrue(boolean b, String code, String message, Object... args) {
        if (!b) {
            validationErrors.add(new ConfigValidationError(validationPath, code, message, args));
        }
    }

    @Override
    public void validateIsFalse(boolean b, String code, String message, Object... args) {
        if (b) {
            validationErrors.add(new ConfigValidationError(validationPath, code, message, args));
        }
    }

    @Override
    public void addValidationError(String code, String message, Object... args) {
        validationErrors.add(new ConfigValidationError(validationPath, code, message, args));
    }

    @Override
    public boolean hasErrors() {
        if (!validationErrors.isEmpty()) {
            return true;
        } else {
            // Stops at the first child subtree that reports an error; grandchildren are reached
            // through each child's own hasErrors.
            return children.values().stream().anyMatch(x->x.hasErrors());
        }
    }

    @Override
    public List<ConfigValidationError> getErrors() {
        // Copies this context's own errors first, then appends each child's errors; HashMap
        // iteration leaves the order of siblings undefined.
        List<ConfigValidationError> errors = new ArrayList<>(validationErrors);
        children.values().forEach(x -> errors.addAll(x.getErrors()));
        return errors;
    }

    @Override
    public IDqdConfigValidationContext createChildValidationContext(String name) {
        // check if we already have such child to prevent overwriting and losing these errors
        if (children.containsKey(name)) {
            return children.get(name);
        }

        DqdConfigValidationContextBase child;
        try {
            // Object.clone gives a shallow copy, so until the lines below run, the child still
            // points at the parent's children map and error list.
            child = (DqdConfigValidationContextBase)this.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }

        // set new properties
        child.validationPath = validationPath.isEmpty() ?
                name :
                validationPath + "." + name;
        // Fresh collections are required. A shared error list would make getErrors report the
        // child's errors twice, and a shared children map would contain the child itself, so
        // hasErrors would recurse forever.
        child.children = new HashMap<>();
        child.validationErrors = new ArrayList<>();

        // link parent and child together for convenience
        this.children.put(name, child);

        return child;
    }

    @Override
    public IDqdConfigValidationContext createChildValidationContext(String name, String code) {
        // For name "results" and code "VALID" the child is named "results[VALID]"; under a parent
        // path "dims" its path becomes "dims.results[VALID]".
        String combinedName = name + "["+code+"]";
        return createChildValidationContext(combinedName);
    }
}
