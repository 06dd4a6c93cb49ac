// Stand-in for the host platform: the host's start of a server, for plug-ins that have no main of their own.
// It loads the plug-ins, reads a small server configuration, creates the configured components (types that a
// plug-in declares in META-INF/dqc-plugin.properties), validates them, calls init then start, serves the HTTP
// listeners (web console under /console/ on the first one) and runs lines typed on stdin: online console commands,
// "workflow <file> [name=value]..." (the workflow tasks of a file, with task variables) and "refresh" (one refresh of
// the versioned file system). A line that fails prints FATAL and its message, and the next line is read.
//
// <server runtimeConfig="runtime.xml">            (optional; relative paths resolve against this file's folder)
//   <listener name="default" port="8089"/>
//   <DqdServerComponent> <engines> <engine name="DQD" configFile="dqd.xml" datamart="dm"/> </engines> </DqdServerComponent>
// </server>
// <workflow> <DeployDqdConfiguration/> <RunDqdProcessing system="CRM"> <parameters> <parameter name="day" value="${day}"/>
//   </parameters> </RunDqdProcessing> </workflow>   (tasks named after the types a plug-in declares, bound like components)
package com.garnolor.dqc.server.bin;

import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfTaskExecutionContext;
import com.garnolor.dqc.commons.license.ProductDescriptor;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.communication.rpc.common.InProcessRpcConnection;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.licenses.CoreLicenseManagerProvider;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.model.validation.ValidationContext;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.config.NamingContainer;
import com.garnolor.dqc.server.services.BaseServerComponent;
import com.garnolor.dqc.server.services.refreshfs.IVersionedFileSystemService;
import com.garnolor.dqc.server.services.refreshfs.VersionedFileSystemService;
import com.garnolor.dqc.web.HttpDispatcher;
import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.console.IWebConsole;
import com.garnolor.dqc.web.console.WebConsole;
import com.garnolor.dqc.web.console.WebConsoleServlet;
import com.garnolor.dqc.web.jetty.JettyListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServerHost implements IServerConfig {

    private final ServiceRegistry registry = new ServiceRegistry();
    private final NamingContainer namingContainer = new NamingContainer();
    private final HttpDispatcher http = new HttpDispatcher();
    private final Map<String, IOnlineCtlCommand> commands = new HashMap<>();
    private final List<IServerComponentInstance> instances = new ArrayList<>();
    private final IMessageResources res;
    private final ILogger log;
    private final Element config;
    private final IFileSystem fileSystem;
    private final VersionedFileSystemService versionedFileSystem;

    public ServerHost(File configFile, ILogger log) throws Exception {
        this.log = log;
        PluginConfiguration plugins = PluginConfiguration.getInstance();
        res = plugins.getMessageResources();
        CoreLicenseManagerProvider.setupDefaultInstance(ProductDescriptor.DQC, plugins.getPurityVersion(), false, new File[0]);
        config = XmlDomUtil.createRootElement(configFile);
        File dir = configFile.getAbsoluteFile().getParentFile();
        String rtFile = config.getAttribute("runtimeConfig");
        RuntimeConfiguration rtc = rtFile.isEmpty() ? RuntimeConfigurationHelper.createConfiguration()
            : RuntimeConfigurationHelper.createConfiguration(new File(dir, rtFile));
        IContributedSupportRegistry contributed = RuntimeConfigurationHelper.createContributedSupportRegistry(rtc);
        String[] roots = rtc.getFsRoots() != null && rtc.getFsRoots().length > 0 ? rtc.getFsRoots() : new String[] {dir.getPath()};
        fileSystem = RuntimeConfigurationHelper.createFileSystem(roots, rtc.getPathVariables(), contributed);
        registry.registerService(IDatabaseSupport.class, RuntimeConfigurationHelper.createDatabaseSupport(rtc));
        registry.registerService(IAdapterSupport.class, RuntimeConfigurationHelper.createAdapterSupport(rtc));
        registry.registerService(IContributedSupportRegistry.class, contributed);
        versionedFileSystem = new VersionedFileSystemService(fileSystem);
        registry.registerService(IVersionedFileSystemService.class, versionedFileSystem);
        registry.registerService(IHttpDispatcher.class, http);
        WebConsole console = new WebConsole(res);
        registry.registerService(IWebConsole.class, console);
        for (Element el : children(config, "listener")) {
            JettyListener listener = http.addListener(el.getAttribute("name"), Integer.parseInt(el.getAttribute("port")));
            if (http.getListeners().size() == 1) {
                listener.addServlet(new WebConsoleServlet(console), "/console/*");
            }
        }
        for (Class<?> c : PluginDescriptors.classes("onlineCommands")) {
            IOnlineCtlCommand cmd = (IOnlineCtlCommand) c.getConstructor(IMessageResources.class).newInstance(res);
            commands.put(cmd.getName(), cmd);
        }
    }

    /** Creates, validates and inits every configured component, then starts them and the HTTP listeners. */
    public void start() throws Exception {
        for (Element el : children(config, null)) {
            BaseServerComponent component = (BaseServerComponent) PluginDescriptors.find("serverComponents", el.getNodeName())
                .getConstructor().newInstance();
            BeanUtil.setUpBean(component, el);
            if (component instanceof IValidatedConfigElement) {
                validate((IValidatedConfigElement) component, el.getNodeName());
            }
            instances.add(component.init(this, log.createSubLogger(el.getNodeName())));
        }
        for (IServerComponentInstance instance : instances) {
            instance.start();
        }
        http.start();
    }

    private void validate(IValidatedConfigElement element, String name) throws ConfigException {
        ValidationContext ctx = new ValidationContext(registry);
        element.validate(ctx, new PathContext(name));
        for (ValidationContext.Message m : ctx.getMessages()) {
            String text = m.path() + ": " + res.getMessage(m.key(), m.args() == null ? new Object[0] : m.args());
            if (m.severity() == Severity.ERROR) {
                throw new ConfigException(text);
            }
            log.warn(text);
        }
    }

    public void stop() throws Exception {
        for (IServerComponentInstance instance : instances) {
            instance.stop();
        }
        http.stop();
    }

    /**
     * Runs a typed line against this server: an online console command (name and arguments),
     * "workflow <file> [name=value]..." or "refresh"; returns its exit code. An exception ends the
     * line with FATAL and its message, and 18.
     */
    public int runCommand(String... words) {
        IOnlineCtlCommand cmd = commands.get(words[0]);
        try {
            if (words[0].equals("workflow") && words.length > 1) {
                return runWorkflow(new File(words[1]), Arrays.copyOfRange(words, 2, words.length));
            } else if (words[0].equals("refresh")) {
                log.info("File system refreshed: " + versionedFileSystem.refresh(Collections.emptyMap()) + " participant(s).");
                return 0;
            } else if (cmd == null) {
                log.fatal("Unknown command " + words[0] + "; commands: " + commands.keySet() + ", workflow <file> [name=value]..., refresh");
                return 2;
            }
            return cmd.execute(log, new InProcessRpcConnection(namingContainer), Arrays.copyOfRange(words, 1, words.length));
        } catch (IllegalCommandSyntaxException e) {
            log.fatal(e.getMessage() + " Usage: " + cmd.getName() + " " + cmd.getArgumentHint() + " - " + res.getMessage(cmd.getUsage()));
            return 2;
        } catch (Exception e) {
            log.fatal(e.getMessage());
            return 18;
        }
    }

    /**
     * Binds and validates every task of the workflow file, then runs them in order with the
     * name=value words as task variables, printing each result; stops at the first failed task (1).
     */
    private int runWorkflow(File file, String[] words) throws Exception {
        Map<String, String> variables = new HashMap<>();
        for (String word : words) {
            int eq = word.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("A variable must be given as name=value: " + word);
            }
            variables.put(word.substring(0, eq), word.substring(eq + 1));
        }
        List<Element> elements = children(XmlDomUtil.createRootElement(file), null);
        List<IEwfTaskExecutableConfig> tasks = new ArrayList<>();
        for (Element el : elements) {
            IEwfTaskExecutableConfig task = (IEwfTaskExecutableConfig) PluginDescriptors.find("workflowTasks", el.getNodeName())
                .getConstructor().newInstance();
            BeanUtil.setUpBean(task, el);
            validate(task, el.getNodeName());
            tasks.add(task);
        }
        for (int i = 0; i < tasks.size(); i++) {
            String name = elements.get(i).getNodeName();
            TaskResult result = tasks.get(i).createInstance(new EwfTaskExecutionContext(registry, variables, log.createSubLogger(name))).run();
            if (!result.isOk()) {
                log.warn("Task " + name + ": FAILED " + result.getException().getMessage());
                return 1;
            }
            log.info("Task " + name + ": OK");
        }
        return 0;
    }

    @Override
    public ServiceRegistry getServiceRegistry() {
        return registry;
    }

    @Override
    public IFileSystem getFileSystem() {
        return fileSystem;
    }

    @Override
    public NamingContainer getNamingContainer() {
        return namingContainer;
    }

    public HttpDispatcher getHttpDispatcher() {
        return http;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null ? !n.getNodeName().equals("listener") : n.getNodeName().equals(name))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    public static void main(String[] args) throws Exception {
        ILogger log = StdOutLogger.INSTANCE;
        ServerHost host = new ServerHost(new File(args[0]), log);
        try {
            host.start();
        } catch (ConfigException e) {
            log.fatal("Server not started: " + e.getMessage());
            host.stop();
            System.exit(18);
        }
        host.getHttpDispatcher().getListeners().forEach((name, l) -> log.info("Listener " + name + ": http://127.0.0.1:" + l.getPort() + "/"));
        log.info("Server started. Type an online console command, workflow <file> [name=value]..., refresh, or quit.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().equals("quit")) {
                host.stop();
                System.exit(0);
            } else if (!line.isBlank()) {
                log.info("Exit code " + host.runCommand(line.trim().split("\\s+")));
            }
        }
        Thread.currentThread().join();
    }
}
