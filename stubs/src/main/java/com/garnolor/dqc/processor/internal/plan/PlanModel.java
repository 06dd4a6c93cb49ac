// Stand-in for the host platform: a plan file loaded as steps; problems found while loading are
// the validation messages, and the steps are kept in the order they can run in.
package com.garnolor.dqc.processor.internal.plan;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.model.elements.CycleInModelDetectedException;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;
import com.garnolor.dqc.model.elements.steps.refs.IStepReference;
import com.garnolor.dqc.model.elements.steps.refs.StepMode;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.processor.engine.InvalidConfigException;
import com.garnolor.dqc.resources.ILocalResource;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.tasks.common.usersteps.io.InputStep;
import com.garnolor.dqc.tasks.common.usersteps.io.OutputStep;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PlanModel implements IModel {
    private final File planFile;
    private final IFileSystem fs;
    private final Map<String, PlanStepConfig> steps = new LinkedHashMap<>();
    private final ModelMessages messages = new ModelMessages();
    private List<PlanStepConfig> order;

    private PlanModel(File planFile, IFileSystem fs) {
        this.planFile = planFile;
        this.fs = fs;
    }

    public static PlanModel load(File planFile, IFileSystem fs) throws InvalidConfigException {
        PlanModel m = new PlanModel(planFile, fs);
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(planFile).getDocumentElement();
        } catch (Exception e) {
            throw new InvalidConfigException("Cannot read plan " + planFile + ": " + e.getMessage(), e);
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "step".equals(n.getNodeName())) {
                m.addStep((Element) n);
            }
        }
        m.link();
        return m;
    }

    private void addStep(Element el) {
        String type = el.getAttribute("type");
        PlanStepConfig step;
        switch (type) {
            case "input": step = new InputStep(this, el); break;
            case "output": step = new OutputStep(this, el); break;
            case "csvReader": step = new CsvReaderStep(this, el); break;
            case "assign": step = new AssignStep(this, el); break;
            case "csvWriter": step = new CsvWriterStep(this, el); break;
            default:
                error(el.getAttribute("id"), "Unknown step type ''{0}''", type);
                return;
        }
        if (step.getId() == null || steps.containsKey(step.getId())) {
            error(step.getId(), "Step id missing or used twice");
        } else {
            steps.put(step.getId(), step);
        }
    }

    /** Orders the steps so that each comes after its input, and builds their formats. */
    private void link() {
        List<PlanStepConfig> sorted = new ArrayList<>();
        for (PlanStepConfig s : steps.values()) {
            if (s.needsInput() != (s.getFrom() != null)) {
                error(s.getId(), s.needsInput() ? "Step needs an input (from)" : "Step takes no input (from)");
            } else if (s.getFrom() != null && !steps.containsKey(s.getFrom())) {
                error(s.getId(), "Unknown input step ''{0}''", s.getFrom());
            }
        }
        if (!messages.isFatal()) {
            List<PlanStepConfig> left = new ArrayList<>(steps.values());
            boolean progress = true;
            while (!left.isEmpty() && progress) {
                progress = false;
                for (PlanStepConfig s : new ArrayList<>(left)) {
                    PlanStepConfig in = s.getFrom() == null ? null : steps.get(s.getFrom());
                    if (in == null || sorted.contains(in)) {
                        s.link(in == null ? null : in.format);
                        sorted.add(s);
                        left.remove(s);
                        progress = true;
                    }
                }
            }
            if (left.isEmpty()) {
                order = sorted;
            } else {
                error(left.get(0).getId(), "The steps feed each other in a cycle");
            }
        }
    }

    public void error(String stepId, String text, Object... args) {
        messages.add(new ModelMessage(Severity.ERROR, stepId, text, args));
    }

    /** The steps in running order. */
    public List<PlanStepConfig> getOrder() throws CycleInModelDetectedException {
        if (order == null) {
            throw new CycleInModelDetectedException("Plan " + planFile + " has no valid running order");
        }
        return order;
    }

    public IFileSystem getFileSystem() {
        return fs;
    }

    public File getPlanFile() {
        return planFile;
    }

    /** A file named in the plan: path variables and absolute names through the file system, others beside the plan. */
    public File resolveFile(String name) throws Exception {
        Path p = new Path(name);
        if (fs != null && (!"file".equals(p.getProtocol()) || new File(name).isAbsolute())) {
            return fs.getResource(p).adaptTo(ILocalResource.class).getFile();
        }
        return new File(planFile.getAbsoluteFile().getParentFile(), name);
    }

    @Override
    public List<IStepReference> getSteps() {
        List<IStepReference> out = new ArrayList<>();
        for (PlanStepConfig s : steps.values()) {
            out.add(new IStepReference() {
                public IProcessStepConfig getStep() {
                    return s;
                }

                public boolean isDisabled() {
                    return false;
                }

                public StepMode getMode() {
                    return StepMode.NORMAL;
                }
            });
        }
        return out;
    }

    @Override
    public ModelMessages validate() {
        return messages;
    }
}
