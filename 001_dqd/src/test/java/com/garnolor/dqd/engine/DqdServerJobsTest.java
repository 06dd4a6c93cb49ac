/*
 * Tests the server side of the DQD engine through a ServerFixture host. This covers start-up
 * refusals, the online console commands with their exit codes and FATAL log lines, and the
 * file-system refresh. It also drives the web console pages, running them as GET renders or as
 * form posts, and the workflow task plugins. Each test builds its own fixture in a fresh temporary
 * directory and must assign fx, because tearDown stops it. Most tests call startEngine() first,
 * then deploy the configuration, and only then run processings against the H2 datamart read
 * through fx.query.
 */
package com.garnolor.dqd.engine;

import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfTaskExecutionContext;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.model.validation.ValidationContext;
import com.garnolor.dqc.server.bin.PluginDescriptors;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.web.WebRequest;
import com.garnolor.dqc.web.console.IWebConsole;
import com.garnolor.dqc.web.console.WebConsole;
import com.garnolor.dqd.core.DqdEngineStateCode;
import com.garnolor.dqd.core.IDqdEngine;
import com.garnolor.dqd.core.IDqdEngineSet;
import com.garnolor.dqd.core.IDqdExecutor;
import com.garnolor.dqd.ext.adt.RunDqdProcessing;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The server side: the host example's start ends at the licence check; behind it, the online
 * console commands, the web console pages and the workflow tasks work on a DQD engine built as the
 * server component builds it.
 */
class DqdServerJobsTest {

    /**
     * Per-test temporary directory, so each fixture starts from empty files and an empty datamart.
     */
    @TempDir
    Path tmp;
    private ServerFixture fx;

    @AfterEach
    void tearDown() throws Exception {
        fx.stop();
    }

    /**
     * Builds a host whose engines section holds the given XML plus an obsolete restConfiguration
     * element. The host start must throw ConfigException with exactly this message, and the
     * obsolete-configuration warning must still have been logged before the refusal.
     */
    private void assertStartRefused(String dir, String engines, String message) throws Exception {
        fx = new ServerFixture(tmp.resolve(dir), "<DqdServerComponent><engines>" + engines + "</engines><restConfiguration/></DqdServerComponent>");
        assertEquals(message, assertThrows(ConfigException.class, fx.host::start).getMessage());
        assertTrue(fx.logLines.contains("WARN DqdServerComponent.restConfiguration: "
            + "The REST configuration of the DQD server component is obsolete and is ignored."), fx.logLines.toString());
    }

    @Test
    void hostStartEndsAtTheLicenceCheck() throws Exception {
        // The engine definition is accepted, so the start goes on until the licence refuses the
        // engine.
        assertStartRefused("a", "<engine configFile=\"engine/dqd.xml\" datamart=\"datamart\"/>", "The licence does not allow the DQD engine.");
    }

    @Test
    void hostStartRefusesBlankOrDuplicateEngineNames() throws Exception {
        // A name of only blanks counts as missing.
        assertStartRefused("a", "<engine name=\" \" datamart=\"datamart\"/>", "DQD engine is missing name");
        // The first fixture is stopped here because tearDown only stops the one that fx points to
        // last.
        fx.stop();
        // Neither engine has a name, so both take the default name DQD and clash.
        assertStartRefused("b", "<engine datamart=\"a\"/><engine label=\"other\" datamart=\"b\"/>", "Duplicate DQD engine names: DQD");
    }

    @Test
    void onlineCommands() throws Exception {
        fx = new ServerFixture(tmp, "");
        // No engine is running yet, so the command fails with exit code 18 and a FATAL line.
        assertEquals(18, fx.host.runCommand("listDqdSystems", "DQD"));
        assertTrue(fx.logLines.contains("FATAL The DQD service is not running."));

        IDqdEngine engine = fx.startEngine();
        // The freshly started engine's configuration differs from the empty datamart until it is
        // deployed.
        assertEquals(DqdEngineStateCode.DIFFERENT_CONFIG, engine.getState().getCode());
        assertEquals(0, fx.host.runCommand("deployDqdConfig", "DQD"));
        assertEquals(DqdEngineStateCode.OK, engine.getState().getCode());
        // a refusal ends the command with FATAL and 18; the console goes on
        assertEquals(18, fx.host.runCommand("deployDqdConfig", "DQD"));
        assertTrue(fx.logLines.contains("FATAL Attempt to deployNewConfiguration although there are no changes in configuration."));
        assertEquals(18, fx.host.runCommand("listDqdSystems", "NONE"));
        assertTrue(fx.logLines.contains("FATAL There is no DQD engine named NONE"));

        // listDqdSystems prints to standard output, so that output is captured and then restored
        // in finally even if the assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(0, fx.host.runCommand("listDqdSystems", "DQD"));
        } finally {
            System.setOut(out);
        }
        // Carriage returns are removed so the comparison also holds with Windows line endings.
        assertEquals("Models:\n    CRM (CRM)\n", printed.toString().replace("\r", ""));

        assertEquals(0, fx.host.runCommand("disableDqdEngine", "DQD"));
        assertFalse(engine.isEnabled());
        assertEquals(0, fx.host.runCommand("enableDqdEngine", "DQD"));
        assertTrue(engine.isEnabled());

        // executeDqdProcessing waits for the run; 0 means OK, while an unparsable day ends with 17
        // rather than the argument error code 2.
        assertEquals(0, fx.host.runCommand("executeDqdProcessing", "DQD", "CRM", "day=2024-03-31"));
        assertEquals(17, fx.host.runCommand("executeDqdProcessing", "DQD", "CRM", "day=never"));
        assertEquals(0, fx.host.runCommand("startDqdProcessing", "DQD", "CRM", "day=2024-04-30"));
        assertTrue(fx.logLines.contains("INFO Processing of system CRM started as task 3."));
        // startDqdProcessing returns before the run ends, so the test waits on the task id taken
        // from the log line.
        engine.getExecutor().getTaskById(3).waitFor();
        // Two rows, one for March and one for April; the run with day=never added none.
        assertEquals(2L, fx.query("SELECT COUNT(*) FROM DQD_F_PRCSNG"));
        // Deletes the newest processing by its id, leaving only the March row.
        assertEquals(0, fx.host.runCommand("deleteDqdProcessing", "DQD", String.valueOf(fx.query("SELECT MAX(prcsng_id) FROM DQD_F_PRCSNG"))));
        assertEquals(1L, fx.query("SELECT COUNT(*) FROM DQD_F_PRCSNG"));

        // Bad arguments end with exit code 2; the FATAL messages are matched below by prefix only.
        assertEquals(2, fx.host.runCommand("startDqdProcessing", "DQD"));
        assertEquals(2, fx.host.runCommand("startDqdProcessing", "DQD", "CRM", "day"));
        assertEquals(2, fx.host.runCommand("deleteDqdProcessing", "DQD", "first"));
        assertEquals(2, fx.host.runCommand("startDqdProcessing", "DQD", "CRM", " =2024-01-31"));
        assertEquals(2, fx.host.runCommand("startDqdProcessing", "DQD", "CRM", "day="));
        assertTrue(fx.logLines.stream().anyMatch(l -> l.startsWith("FATAL No system is specified.")));
        assertTrue(fx.logLines.stream().anyMatch(l -> l.startsWith("FATAL A parameter must be given as name=value.")));
        assertTrue(fx.logLines.stream().anyMatch(l -> l.startsWith("FATAL The processing id is not a number.")));
        assertTrue(fx.logLines.stream().anyMatch(l -> l.startsWith("FATAL A parameter name is empty.")));
        assertTrue(fx.logLines.stream().anyMatch(l -> l.startsWith("FATAL A parameter value is empty.")));
    }

    @Test
    void refreshHandsTheEnginesANewFileSystem() throws Exception {
        fx = new ServerFixture(tmp, "");
        fx.startEngine();
        // before any deployment the pending configuration's components are rebuilt
        assertEquals(0, fx.host.runCommand("refresh"));
        assertEquals(0, fx.host.runCommand("deployDqdConfig", "DQD"));
        assertEquals(0, fx.host.runCommand("refresh"));
        // The three lines that start at the first "participant performed" entry must follow one
        // another in this order.
        int at = fx.logLines.indexOf("INFO participant performed");
        assertEquals(List.of("INFO participant performed", "INFO participant disposed", "INFO File system refreshed: 1 participant(s)."),
            fx.logLines.subList(at, at + 3));
        // the processing components rebuilt on the new file system still run
        assertEquals(0, fx.host.runCommand("executeDqdProcessing", "DQD", "CRM", "day=2024-03-31"));
    }

    /**
     * With a null form this renders the page as a GET request. With a form, it handles a post that
     * must return no HTML and redirect back to the same console path.
     */
    private String page(String path, Map<String, String> form) throws Exception {
        WebRequest request = new WebRequest("/console", path, form == null ? Map.of() : form);
        String html = ((WebConsole) fx.host.getServiceRegistry().findService(IWebConsole.class)).handle(request, form != null);
        if (form != null) {
            assertNull(html);
            assertEquals("/console/" + path, request.getRedirect());
        }
        return html;
    }

    @Test
    void webConsolePages() throws Exception {
        fx = new ServerFixture(tmp, "");
        IDqdEngine engine = fx.startEngine();
        String html = page("dqd-DQD/configuration", null);
        assertTrue(html.contains("<button type=\"submit\" name=\"action\" value=\"deploy\">Deploy new configuration to datamart; prefix=DQD_.</button>"), html);
        assertTrue(html.contains("There is no configuration in datamart datamart; prefix=DQD_."), html);

        page("dqd-DQD/configuration", Map.of("action", "deploy"));
        assertEquals(DqdEngineStateCode.OK, engine.getState().getCode());
        // Changing a dimension name in the configuration file, then posting refresh, makes the
        // pending configuration differ from the deployed one. The page then shows a message table
        // that contains the new name.
        fx.writeConfig("name=\"Adult\" dimension", "name=\"Grown-up\" dimension");
        page("dqd-DQD/configuration", Map.of("action", "refresh"));
        html = page("dqd-DQD/configuration", null);
        assertEquals(DqdEngineStateCode.DIFFERENT_CONFIG, engine.getState().getCode());
        assertTrue(html.contains("<tr><th>Item</th><th>Message</th></tr>") && html.contains("Grown-up"), html);
        page("dqd-DQD/configuration", Map.of("action", "deploy"));

        html = page("dqd-DQD/processing", null);
        assertTrue(html.contains("value=\"disable\">Disable engine</button>"), html);
        assertTrue(html.contains("<th>Effective Date (yyyy-MM-dd)</th>") && html.contains("<input type=\"text\" name=\"CRM_date\" value=\"\"/>"), html);
        // The submit action is the system code, and the date is read from the field named after
        // the system code followed by "_date".
        page("dqd-DQD/processing", Map.of("action", "CRM", "CRM_date", "2024-03-31"));
        // This is the only task so far, so it is the one started by the form post.
        IDqdExecutor.IDqdTaskHandle task = engine.getExecutor().getTasks().get(0);
        task.waitFor();
        html = page("dqd-DQD/processing", null);
        assertTrue(html.contains("<a href=\"" + task.getId() + "/\">" + task.getId() + "</a></td><td>CRM</td><td>FINISHED_OK</td>"), html);
        html = page("dqd-DQD/processing/" + task.getId() + "/", null);
        assertTrue(html.contains("<h2>Task Information</h2>") && html.contains("<th>Result</th><td>OK</td>"), html);
        assertTrue(html.contains("<h2>Progress monitoring</h2>"), html);
    }

    private IEwfTaskExecutableConfig task(String name) throws Exception {
        // Looks up the workflow task plugin by name and creates it through its no-argument
        // constructor.
        return (IEwfTaskExecutableConfig) PluginDescriptors.find("workflowTasks", name).getConstructor().newInstance();
    }

    private TaskResult run(IEwfTaskExecutableConfig task) {
        // Runs the task with the host's registry, no workflow variables and the fixture log.
        return task.createInstance(new EwfTaskExecutionContext(fx.host.getServiceRegistry(), Map.of(), fx.log)).run();
    }

    @Test
    void workflowTasks() throws Exception {
        fx = new ServerFixture(tmp, "");
        IDqdEngine engine = fx.startEngine();
        // the example workflow through the host: a deploy, then a processing on the day of the variable
        assertEquals(0, fx.host.runCommand("workflow", "../example/workflow-dqd.xml", "day=2024-03-31"));
        assertEquals(DqdEngineStateCode.OK, engine.getState().getCode());
        assertEquals("2024-03-31", fx.query("SELECT FORMATDATETIME(MAX(prcsng_tmstp), 'yyyy-MM-dd') FROM DQD_F_PRCSNG"));
        assertTrue(fx.logLines.contains("INFO Task RunDqdProcessing: OK"), fx.logLines::toString);
        // an unchanged configuration fails the deploy, and the workflow stops there
        assertEquals(1, fx.host.runCommand("workflow", "../example/workflow-dqd.xml", "day=2024-04-30"));
        assertTrue(fx.logLines.contains("WARN Task DeployDqdConfiguration: FAILED Refresh configuration failed, engine state is OK"));
        assertEquals(1L, fx.query("SELECT COUNT(*) FROM DQD_F_PRCSNG"));

        RunDqdProcessing config = (RunDqdProcessing) task("RunDqdProcessing");
        config.setSystem("ERP");
        // ERP is not a system in the configuration, so the run returns a result that holds this
        // exception instead of throwing it.
        assertEquals("Unknown DQD system ERP", run(config).getException().getMessage());

        // An empty registry has no engine set, so validation reports the missing-engine key.
        ValidationContext noEngines = new ValidationContext(new ServiceRegistry());
        config.validate(noEngines, new PathContext("task"));
        assertEquals("dqd.validate.engine.missing", noEngines.getMessages().get(0).key());
        ServiceRegistry registry = new ServiceRegistry();
        // With the fixture's engine set registered, the name OTHER is looked up and reported as an
        // ERROR with the name as its only argument.
        registry.registerService(IDqdEngineSet.class, fx.engineSet);
        ValidationContext unknown = new ValidationContext(registry);
        config.setEngineName("OTHER");
        config.validate(unknown, new PathContext("task"));
        assertEquals(Severity.ERROR, unknown.getMessages().get(0).severity());
        assertEquals("dqd.validate.engine.unknown", unknown.getMessages().get(0).key());
        assertArrayEquals(new Object[] {"OTHER"}, unknown.getMessages().get(0).args());
    }
}
