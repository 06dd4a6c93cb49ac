// Stand-in for the host platform: the part the plan steps "csvReader" and "csvWriter" share - the
// file named by the "file" attribute, resolved against the plan's folder or file system.
package com.garnolor.dqc.processor.internal.plan;

import java.io.File;

import org.w3c.dom.Element;

public abstract class CsvFileStep extends PlanStepConfig {
    protected final String file;

    protected CsvFileStep(PlanModel model, Element element) {
        super(model, element);
        this.file = attr("file");
    }

    public File getResolvedFile() throws Exception {
        return model.resolveFile(file);
    }

    /** Reports a step without a file to the plan. */
    protected void checkFile() {
        if (file == null) {
            model.error(id, "No file given");
        }
    }
}
