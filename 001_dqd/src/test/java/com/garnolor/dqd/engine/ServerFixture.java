/*
 * Starts a ServerHost over a temporary folder that holds a copy of the engine test resources, a
 * runtime.xml pointing at a fresh in-memory H2 database, and a server.xml with the caller's
 * components. The constructor only prepares files and the host. startEngine must be called
 * afterwards. It builds one DqdEngine from the copied files and adds it to the engine set through
 * that set's private registerEngine method. It then publishes the set as a registry service, an
 * RPC service and a web console page, and subscribes it to file system refreshes. query reads the
 * same database the engine writes, and stop shuts the engines down before the host.
 */
package com.garnolor.dqd.engine;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.internal.modelimpl.DefaultObjectStorageContext;
import com.garnolor.dqc.server.bin.ServerHost;
import com.garnolor.dqc.server.services.refreshfs.IRefreshFileSystemParticipant;
import com.garnolor.dqc.server.services.refreshfs.IVersionedFileSystemService;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;
import com.garnolor.dqc.web.console.IWebConsole;
import com.garnolor.dqd.core.IDqdDatamart;
import com.garnolor.dqd.core.IDqdEngine;
import com.garnolor.dqd.core.IDqdEngineSet;
import com.garnolor.dqd.core.IDqdServiceBasedRuntimeConfigurationProvider;
import com.garnolor.dqd.engine.DqdServerComponent.DqdEngineBean;
import com.garnolor.dqd.engine.rpc.IRemoteDqdService;
import com.garnolor.dqd.engine.rpc.RpcDqdService;
import com.garnolor.dqd.internal.console.DqdMainPage;
import com.garnolor.dqd.internal.engine.DqdContext;
import com.garnolor.dqd.internal.engine.DqdEngine;
import com.garnolor.dqd.internal.engine.process.DqdLocalRuntimeConfigurationProvider;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * The host example (ServerHost) over a temporary folder holding the engine test files (resources
 * /engine), and the DQD engine "DQD" built and published as DqdServerComponentInstance.start() does
 * after its constructor's licence check.
 */
class ServerFixture {

    /**
     * Swapped in for the <!--DATE--> marker of the copied dqd.xml by the constructor, so the
     * engine takes its effective date from the "day" parameter, written as yyyy-MM-dd.
     */
    static final String DATE_PARAMETER = "<effectiveDateProvider class=\"com.garnolor.dqd.config.sources.date.ParameterDateProviderBean\" parameter=\"day\" format=\"yyyy-MM-dd\"/>";

    /**
     * Synchronized because entries may be added from engine and refresh threads while a test reads
     * the list; each entry is the level, a space, then the message.
     */
    final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    final ILogger log = new ILogger() {
        @Override
        public void log(String level, String message, Throwable t) {
            logLines.add(level + " " + message);
            // Records first, then passes the call on to the interface's default log method as
            // well.
            ILogger.super.log(level, message, t);
        }
    };
    final File dir;
    /**
     * nanoTime gives each fixture its own in-memory database name. DB_CLOSE_DELAY=-1 keeps the H2
     * database alive between connections, so query() still sees what the engine wrote after the
     * engine's connections close.
     */
    final String url = "jdbc:h2:mem:dqdserver" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
    final ServerHost host;
    /**
     * Stays null until startEngine runs; stop checks it so a fixture whose engine was never
     * started can still be stopped.
     */
    IDqdEngineSet engineSet;

    ServerFixture(Path tmp, String components) throws Exception {
        dir = tmp.toFile();
        Path src = Path.of(getClass().getResource("/engine").toURI());
        try (Stream<Path> files = Files.walk(src)) {
            // Files.walk yields the root first and each directory before its contents, so folders
            // exist before files are copied into them. The root relativizes to an empty path,
            // which maps to tmp/engine itself.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = tmp.resolve("engine").resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        // Must follow the copy, because it edits the copied dqd.xml rather than the resource.
        writeConfig("<!--DATE-->", DATE_PARAMETER);
        // The data source name "datamart" is the one startEngine passes to setDatamart, so the
        // engine's datamart is this H2 URL.
        Files.writeString(tmp.resolve("runtime.xml"), "<runtimeconfig><dataSources><dataSource name=\"datamart\" driverClass=\"org.h2.Driver\" url=\""
            + url + "\" user=\"sa\" password=\"\"/></dataSources></runtimeconfig>");
        // components is inserted verbatim inside the server element, so callers pass ready-made
        // XML.
        Files.writeString(tmp.resolve("server.xml"), "<server runtimeConfig=\"runtime.xml\">" + components + "</server>");
        host = new ServerHost(tmp.resolve("server.xml").toFile(), log);
    }

    /** Replaces text in the engine's configuration file. */
    void writeConfig(String from, String to) throws Exception {
        Path config = dir.toPath().resolve("engine/dqd.xml");
        // String.replace acts on every occurrence, and a missing marker leaves the file as it was;
        // writeString also writes UTF-8, matching the read.
        Files.writeString(config, Files.readString(config, StandardCharsets.UTF_8).replace(from, to));
    }

    /** What DqdServerComponentInstance.start() does after its constructor, for one engine named DQD. */
    IDqdEngine startEngine() throws Exception {
        ServiceRegistry registry = host.getServiceRegistry();
        // Registered before the engine and its context are built.
        registry.registerService(IObjectStorageContext.class, new DefaultObjectStorageContext());
        DqdEngineBean bean = new DqdEngineBean();
        bean.setConfigFile("engine/dqd.xml");
        bean.setEngineRuntimeConfigFile("engine/engine-runtime.xml");
        bean.setDatamart("datamart");
        bean.setDatamartPrefix("DQD_");
        ILogger engineLogger = log.createSubLogger(bean.getName());
        IVersionedFileSystemService vfs = registry.findService(IVersionedFileSystemService.class);
        // The engine's first handle; later refreshes give it new ones through the listener below.
        IVfsHandle vfsHandle = vfs.createFsHandle();
        IDqdServiceBasedRuntimeConfigurationProvider provider = new DqdLocalRuntimeConfigurationProvider(registry.findService(IDatabaseSupport.class), engineLogger);
        IDqdEngine engine = new DqdEngine(bean.getConfigFile(), bean.getEngineRuntimeConfigFile(),
            new IDqdDatamart.DqdDatamartConfig(bean.getDatamart(), bean.getDatamartPrefix()),
            new DqdContext(host, vfsHandle, provider, engineLogger, "(server configuration)"), provider);

        // The engine set is a nested class of DqdServerComponentInstance, so it is loaded by its
        // binary name with "$" and its no-argument constructor is opened through reflection.
        Constructor<?> setConstructor = Class.forName(DqdServerComponentInstance.class.getName() + "$DqdEngineSet").getDeclaredConstructor();
        setConstructor.setAccessible(true);
        engineSet = (IDqdEngineSet) setConstructor.newInstance();
        Method register = setConstructor.getDeclaringClass().getDeclaredMethod("registerEngine", DqdEngineBean.class, IDqdEngine.class);
        register.setAccessible(true);
        register.invoke(engineSet, bean, engine);
        registry.registerService(IDqdEngineSet.class, engineSet);
        host.getNamingContainer().registerService(IRemoteDqdService.class, new RpcDqdService(engineSet, log));
        // The page is bound to the first engine of the set, which is the only one registered
        // above.
        registry.findService(IWebConsole.class).registerPageHandler("dqd-DQD", new DqdMainPage(engineSet.getEngines().get(0)));
        // each refresh hands the engine a new handle, as start()'s participant does
        vfs.addListener((handles, params) -> {
            // The listener's own handle is created at refresh time; the engine gets a further
            // handle derived from it in perform, and dispose releases the listener's handle.
            // cancel does nothing, so only perform changes what the engine sees.
            IVfsHandle handle = handles.createFsHandle();
            return new IRefreshFileSystemParticipant() {
                public void perform() {
                    engine.refreshFileSystem(handle.createNewHandle());
                    // These messages land in logLines, letting tests check that the participant
                    // ran and was released.
                    log.info("participant performed");
                }

                public void cancel() {
                }

                public void dispose() {
                    handle.dispose();
                    log.info("participant disposed");
                }
            };
        });
        return engine;
    }

    Object query(String sql) throws Exception {
        // Opens a new connection on each call; the result is the first column of the first row, or
        // null when the query returns no rows.
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    void stop() throws Exception {
        // Engines are stopped before the host they run in.
        if (engineSet != null) {
            engineSet.getEngines().forEach(ne -> ne.getEngine().stop());
        }
        host.stop();
    }
}
