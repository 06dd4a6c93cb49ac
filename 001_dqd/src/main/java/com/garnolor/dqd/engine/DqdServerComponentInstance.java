/*
 * Runs the configured engines inside the server. The constructor checks the engine beans and the
 * licence and fails with ConfigException on either. start creates one engine per bean, registers
 * them in the engine set, and publishes that set to the service registry and as a remote RPC
 * service. It also adds web console pages when a console exists and subscribes to file system
 * refreshes. The engine set is the state shared by start, stop, the console pages and the refresh
 * participants. stop tries every engine even when some fail.
 */
package com.garnolor.dqd.engine;

import com.garnolor.dqc.commons.license.EffectiveLicense;
import com.garnolor.dqc.commons.license.LicenseManager;
import com.garnolor.dqc.commons.license.LicenseOption;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.internal.modelimpl.DefaultObjectStorageContext;
import com.garnolor.dqc.model.licenses.CoreLicenseManagerProvider;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponentInstance;
import com.garnolor.dqc.server.services.refreshfs.IRefreshFileSystemParticipant;
import com.garnolor.dqc.server.services.refreshfs.IVersionedFileSystemService;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;
import com.garnolor.dqc.web.console.IWebConsole;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDatamart;
import com.garnolor.dqd.core.IDqdEngine;
import com.garnolor.dqd.core.IDqdEngineSet;
import com.garnolor.dqd.core.IDqdEngineSet.IDqdNamedEngine;
import com.garnolor.dqd.core.IDqdServiceBasedRuntimeConfigurationProvider;
import com.garnolor.dqd.engine.DqdServerComponent.DqdEngineBean;
import com.garnolor.dqd.engine.rpc.IRemoteDqdService;
import com.garnolor.dqd.engine.rpc.RpcDqdService;
import com.garnolor.dqd.internal.console.DqdMainPage;
import com.garnolor.dqd.internal.engine.DqdContext;
import com.garnolor.dqd.internal.engine.DqdEngine;
import com.garnolor.dqd.internal.engine.process.DqdLocalRuntimeConfigurationProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The instance of the DQD service
 */
public class DqdServerComponentInstance extends BaseServerComponentInstance {
    
    /**
     * Context description given to every engine's DqdContext.
     */
    private static final String SERVER_CFG_CTX = "(server configuration)";
    
    /**
     * Resolved at construction and used for the licence error text.
     */
    private final IMessageResources msgRess = PluginConfiguration.getInstance().getMessageResources();
    private final IServerConfig serverConfig;
    private final DqdEngineBean[] configBeans;
    /**
     * Filled only in start, so stop before start has nothing to stop.
     */
    private final DqdEngineSet engineSet = new DqdEngineSet();
    
    /**
     * Create a DQD service.
     */
    public DqdServerComponentInstance(IServerConfig serverConfig, ILogger logger, DqdServerComponent configBean) throws ConfigException {
        super(configBean, logger);
        
        this.configBeans = configBean.getEngines();
        this.serverConfig = serverConfig;

        // Configuration errors are reported before licence errors because validation runs first.
        validateConfig(configBeans);
        checkLicence();

    }
    
    public void start() throws Exception {
        ServiceRegistry svcRegistry = serverConfig.getServiceRegistry();
        // A default object storage context is registered only when none exists, so one provided
        // elsewhere is kept.
        if (svcRegistry.findService(IObjectStorageContext.class) == null) {
            svcRegistry.registerService(IObjectStorageContext.class, new DefaultObjectStorageContext());
        }
        // May be null. In that case createEngine falls back to the server file system and no
        // refresh listener is added.
        IVersionedFileSystemService vfsService = svcRegistry.findService(IVersionedFileSystemService.class);
        
        // If one engine fails to build, start aborts, but engines already registered stay in the
        // set and stop will still stop them.
        for (DqdEngineBean cb : configBeans) {
            IDqdEngine engine = createEngine(cb, vfsService);
            engineSet.registerEngine(cb, engine);
        }
        // The set is published only after every engine was created and registered.
        svcRegistry.registerService(IDqdEngineSet.class, engineSet);
        serverConfig.getNamingContainer().registerService(IRemoteDqdService.class, new RpcDqdService(engineSet, getLogger()));
        IWebConsole console = svcRegistry.findService(IWebConsole.class);
        if (console != null) {
            initConsole(console);
        }
        
        if (vfsService != null) {
            // Each refresh builds a participant that owns a fresh handle from the provider.
            vfsService.addListener(
                (vfsHandleProvider, params) -> { return new DqdEngineRefreshParticipant(vfsHandleProvider.createFsHandle()); }
            );
        }
    }

    @Override
    public void stop() throws Exception {
        
        // Iterates a copied list of engines, so stopping works on a snapshot of the set.
        for (IDqdNamedEngine namedEngine : engineSet.getEngines()) {
            try {
                namedEngine.getEngine().stop();
            } catch (Throwable t) {
                getLogger().warn("Failed to stop engine " + namedEngine.getName(), t);
            }
        }
    }

    private void checkLicence() throws ConfigException {
        LicenseManager lManager = CoreLicenseManagerProvider.getDefaultInstance();
        EffectiveLicense lic = lManager.getEffectiveLicense();
        // A missing effective licence and a licence without the engine option are both rejected.
        if (lic == null || !lic.allowsOption(LicenseOption.OPTION_DQD_ENGINE)) {
            throw new ConfigException(msgRess.getMessage("dqd.license.dqdEngineNotLicensed"));
        }
    }
    
    private void validateConfig(DqdEngineBean[] configBeans) throws ConfigException {
        Set<String> names = new HashSet<>();
        Set<String> labels = new HashSet<>();
        
        for (DqdEngineBean bean : configBeans) {
            // A name whose trimToNull result is null counts as missing.
            if (StringUtil.trimToNull(bean.getName()) == null) {
                throw new ConfigException("DQD engine is missing name");
            }
            // Set.add returns false for a repeat, so two beans named "main" fail on the second
            // one. Names are compared exactly as given.
            boolean changed = names.add(bean.getName());
            if (!changed) {
                throw new ConfigException("Duplicate DQD engine names: " + bean.getName());
            }
            
            // The effective label is the label or else the name. For example, bean A (name "x", no
            // label) and bean B (name "y", label "x") both yield "x", so B is rejected as a
            // duplicate label.
            String label = bean.getLabel() != null ? bean.getLabel() : bean.getName();
            changed = labels.add(label);
            if (!changed) {
                throw new ConfigException("Duplicate DQD engine labels: " + label);
            }
            
            if (StringUtil.trimToNull(bean.getDatamart()) == null) {
                throw new ConfigException("DQD engine " + bean.getName() + " is missing datamart attribute");
            }
        }
    }
    
    private IDqdEngine createEngine(DqdEngineBean bean, IVersionedFileSystemService vfs) throws DqdException {
        ILogger engineLogger = getLogger().createSubLogger(bean.getName());

        ServiceRegistry serviceRegistry = serverConfig.getServiceRegistry();
        IDatabaseSupport dbSupport = serviceRegistry.findService(IDatabaseSupport.class);
        // With no versioned file system service, a fixed provider over the server file system
        // supplies the handle. Either way, each engine gets its own handle.
        IVfsHandle vfsHandle = (vfs == null ? new IVfsHandle.FixedFsHandleProvider(serverConfig.getFileSystem()) : vfs).createFsHandle();
        // Each engine gets its own runtime configuration provider, using its sub-logger. The same
        // provider goes to both the context and the engine.
        IDqdServiceBasedRuntimeConfigurationProvider runtimeConfigurationProvider = new DqdLocalRuntimeConfigurationProvider(dbSupport, engineLogger);
        IDqdContext configCtx = new DqdContext(serverConfig, vfsHandle, runtimeConfigurationProvider, engineLogger, SERVER_CFG_CTX);
        IDqdDatamart.DqdDatamartConfig dmConfig = new IDqdDatamart.DqdDatamartConfig(bean.getDatamart(), bean.getDatamartPrefix());
        return new DqdEngine(bean.getConfigFile(), bean.getEngineRuntimeConfigFile(), dmConfig, configCtx, runtimeConfigurationProvider);
    }
    
    private void initConsole(IWebConsole console) {
        for (IDqdNamedEngine namedEngine : engineSet.getEngines()) {
            // For a name "main", the page root is "dqd-main", and the two menu paths are
            // "dqd-main/configuration" and "dqd-main/processing".
            String pathRoot = "dqd-" + namedEngine.getName();
            String menuLabel = "literal:" + namedEngine.getLabel();
            console.registerMenuItem(menuLabel, "dqd.wc.menu.monitoring.configuration", pathRoot + "/" + "configuration");
            console.registerMenuItem(menuLabel, "dqd.wc.menu.monitoring.processing", pathRoot + "/" + "processing");
            console.registerPageHandler(pathRoot, new DqdMainPage(namedEngine));
        }
    }

    private static class DqdEngineSet implements IDqdEngineSet {
        /**
         * Keyed by engine name in a HashMap, so getEngines does not keep configuration order.
         */
        private Map<String, IDqdNamedEngine> engines = new HashMap<>();
        
        public void registerEngine(DqdEngineBean bean, IDqdEngine engine) throws ConfigException {
            DqdNamedEngine ne = new DqdNamedEngine(bean.getName(), bean.getLabel(), engine);
            // put replaces before the duplicate check, so the later engine stays in the map when
            // this throws. validateConfig already rejects duplicate names earlier.
            IDqdNamedEngine old = engines.put(bean.getName(), ne);
            if (old != null) {
                throw new ConfigException("Duplicate DQD engine name");
            }
        }
        
        @Override
        public IDqdEngine getEngineByName(String name) {
            IDqdNamedEngine ne = engines.get(name);
            // Unknown names yield null rather than an exception.
            if (ne == null) {
                return null;
            }
            return ne.getEngine();
        }

        @Override
        public List<IDqdNamedEngine> getEngines() {
            // Returns a new list on each call, so callers can change it without touching the map.
            return new ArrayList<>(engines.values());
        }
    }
    
    private static class DqdNamedEngine implements IDqdNamedEngine {
        private final String name;
        private final String label;
        private final IDqdEngine engine;
        
        public DqdNamedEngine(String name, String label, IDqdEngine engine) {
            // Names are required, while a null label falls back to the name.
            if (name == null) {
                throw new NullPointerException("Name must not be null.");
            }
            this.name = name;
            this.label = label != null ? label : name;
            this.engine = engine;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public IDqdEngine getEngine() {
            return engine;
        }
    }
    
    private class DqdEngineRefreshParticipant implements IRefreshFileSystemParticipant {
        /**
         * Owned by this participant and released in dispose.
         */
        private IVfsHandle vfsHandle;
        
        public DqdEngineRefreshParticipant(IVfsHandle vfsHandle) {
            this.vfsHandle = vfsHandle;
        }

        @Override
        public void dispose() throws Exception {
            vfsHandle.dispose();
        }

        @Override
        public void perform() {
            for (IDqdNamedEngine engine : engineSet.getEngines()) {
                // Each engine receives its own new handle derived from this participant's handle.
                engine.getEngine().refreshFileSystem(this.vfsHandle.createNewHandle());
            }
        }

        @Override
        public void cancel() {
        }
    }

}
