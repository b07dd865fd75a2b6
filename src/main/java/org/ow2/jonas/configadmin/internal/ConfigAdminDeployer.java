/*
 * Reads XML configuration descriptors from deployed archives and pushes each described entry into
 * the OSGi ConfigurationAdmin service. It also remembers the pushed configurations per archive URL
 * so that undeploy can delete them again. deploy resolves the URL and parses it with StAX with
 * external entities off, then unmarshals a Configadmin model through the JAXB context. Plain and
 * then factory configurations are created, and the ones that succeed are stored under the URL's
 * external form; isDeployed checks that key and undeploy removes it. Every field access and method
 * passes through a guard that either acts directly or routes through the InstanceManager when it
 * registered that name. validate must run before any deploy-side call, since it creates the
 * context and the store, and the admin must be bound before deploy.
 */
package org.ow2.jonas.configadmin.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.ow2.jonas.configadmin.internal.model.Configadmin;
import org.ow2.jonas.configadmin.internal.model.ConfigurationType;
import org.ow2.jonas.configadmin.internal.model.ObjectFactory;
import org.ow2.jonas.configadmin.internal.model.PropertyType;
import org.ow2.util.archive.api.ArchiveException;
import org.ow2.util.ee.deploy.api.deployable.IDeployable;
import org.ow2.util.ee.deploy.api.deployer.DeployerException;
import org.ow2.util.ee.deploy.api.deployer.IDeployerManager;
import org.ow2.util.ee.deploy.api.deployer.UnsupportedDeployerException;
import org.ow2.util.ee.deploy.impl.deployer.AbsDeployerList;
import org.ow2.util.file.FileUtils;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * Implementing Pojo exposes the instance manager through getComponentInstance; the deployer list
 * base class supplies the deployable type parameter used by the typed deploy, undeploy and
 * isDeployed signatures.
 */
public class ConfigAdminDeployer extends AbsDeployerList<ConfigAdminDeployable> implements Pojo {
    /**
     * Stays null when the object is built through the public constructor; every intercepted flag
     * then keeps its false default and all calls go straight to the do- methods and plain fields.
     */
    private InstanceManager instanceManager;

    /**
     * When the manager registered the field "configAdmin", the value comes from onGet and the
     * plain field may never be written, so code in this class reads the admin only through this
     * accessor.
     */
    ConfigurationAdmin getManagedConfigAdmin() {
        if (!configAdminIntercepted) {
            return configAdmin;
        }
        return (ConfigurationAdmin) instanceManager.onGet(this, "configAdmin");
    }

    /**
     * Writes mirror the read accessor: either the plain field or onSet, never both, so a value set
     * one way is only visible when read the same way.
     */
    void setManagedConfigAdmin(ConfigurationAdmin configAdmin) {
        if (!configAdminIntercepted) {
            this.configAdmin = configAdmin;
            return;
        }
        instanceManager.onSet(this, "configAdmin", configAdmin);
    }

    /**
     * Read on every deploy to create an unmarshaller; it is null until validate has run.
     */
    JAXBContext getManagedContext() {
        if (!contextIntercepted) {
            return context;
        }
        return (JAXBContext) instanceManager.onGet(this, "context");
    }

    void setManagedContext(JAXBContext context) {
        if (!contextIntercepted) {
            this.context = context;
            return;
        }
        instanceManager.onSet(this, "context", context);
    }

    /**
     * Returns a raw Map, so callers cast the removed or stored values back to List<Configuration>.
     */
    Map getManagedStore() {
        if (!storeIntercepted) {
            return store;
        }
        return (Map) instanceManager.onGet(this, "store");
    }

    void setManagedStore(Map store) {
        if (!storeIntercepted) {
            this.store = store;
            return;
        }
        instanceManager.onSet(this, "store", store);
    }

    /**
     * Passing null makes _setInstanceManager return at once, leaving this object with no
     * interception at all.
     */
    public ConfigAdminDeployer() {
        this(null);
    }

    /**
     * The only place a manager is attached; it decides once, here, which fields and methods are
     * intercepted.
     */
    private ConfigAdminDeployer(InstanceManager _manager) {
        _setInstanceManager(_manager);
    }

    /**
     * Intercepted pattern used by every public and private wrapper below: onEntry with the
     * arguments, the do- method, onExit with the result (null for void), or onError with the
     * throwable, which is then rethrown unchanged.
     */
    public void validate() throws Exception {
        if (!validateIntercepted) {
            doValidate();
            return;
        }
        try {
            instanceManager.onEntry(this, "validate", new Object[0]);
            doValidate();
            instanceManager.onExit(this, "validate", null);
            return;
        } catch (Throwable e) {
            instanceManager.onError(this, "validate", e);
            throw e;
        }
    }

    /**
     * Logger.
     */
    private final static Log logger = LogFactory.getLog(ConfigAdminDeployer.class);
    /**
     * Each flag below starts false and is set true only in _setInstanceManager; nothing resets it
     * afterwards.
     */
    private boolean configAdminIntercepted;

    /**
     * The OSGi ConfigAdmin service.
     */
    private ConfigurationAdmin configAdmin;

    private boolean contextIntercepted;

    /**
     * JAXB Context.
     */
    private JAXBContext context;

    private boolean storeIntercepted;

    /**
     * Stores configurations with the URL of deployed artifacts.
     */
    private Map<String, List<Configuration>> store;

    /**
     * Method flags follow the same rule; a flag is true only if the manager listed the exact key
     * string used in the matching wrapper.
     */
    private boolean validateIntercepted;

    private boolean registerDeployerManagerIntercepted;

    private boolean unregisterDeployerManagerIntercepted;

    private boolean bindConfigurationAdminIntercepted;

    private boolean deployIntercepted;

    private boolean createFactoryConfigurationIntercepted;

    private boolean createConfigurationIntercepted;

    private boolean getUrlIntercepted;

    private boolean undeployIntercepted;

    private boolean isDeployedIntercepted;

    private boolean supportsIntercepted;

    /**
     * Runs again on each validate call and installs a fresh empty Hashtable, after which earlier
     * URLs have no entry, so undeploy and isDeployed treat them as never deployed.
     */
    private void doValidate() throws Exception {
        // The context is built from the model's ObjectFactory, so it can unmarshal any type that
        // factory declares, including Configadmin.
        setManagedContext(JAXBContext.newInstance(ObjectFactory.class));
        setManagedStore(new Hashtable<String, List<Configuration>>());
    }

    /**
     * The manager argument is passed through unchanged; registering is what lets the manager hand
     * deployables to supports and deploy.
     */
    public void registerDeployerManager(IDeployerManager manager) {
        if (!registerDeployerManagerIntercepted) {
            doRegisterDeployerManager(manager);
            return;
        }
        try {
            instanceManager.onEntry(this, "registerDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager", new Object[] { manager });
            doRegisterDeployerManager(manager);
            instanceManager.onExit(this, "registerDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager", null);
            return;
        } catch (Throwable e) {
            instanceManager.onError(this, "registerDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager", e);
            throw e;
        }
    }

    private void doRegisterDeployerManager(IDeployerManager deployerManager) {
        deployerManager.register(this);
    }

    public void unregisterDeployerManager(IDeployerManager manager) {
        if (!unregisterDeployerManagerIntercepted) {
            doUnregisterDeployerManager(manager);
            return;
        }
        try {
            instanceManager.onEntry(this, "unregisterDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager", new Object[] { manager });
            doUnregisterDeployerManager(manager);
            instanceManager.onExit(this, "unregisterDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager", null);
            return;
        } catch (Throwable e) {
            instanceManager.onError(this, "unregisterDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager", e);
            throw e;
        }
    }

    /**
     * Unregistering removes this deployer from the manager passed in; it does not touch
     * configurations already pushed or the store.
     */
    private void doUnregisterDeployerManager(IDeployerManager deployerManager) {
        deployerManager.unregister(this);
    }

    /**
     * Bind Method.
     */
    public void bindConfigurationAdmin(ConfigurationAdmin admin) {
        // The admin passed here replaces any earlier one; configurations created before the rebind
        // stay in the store and are later deleted through their own Configuration objects, not
        // through the new admin.
        if (!bindConfigurationAdminIntercepted) {
            doBindConfigurationAdmin(admin);
            return;
        }
        try {
            instanceManager.onEntry(this, "bindConfigurationAdmin$org_osgi_service_cm_ConfigurationAdmin", new Object[] { admin });
            doBindConfigurationAdmin(admin);
            instanceManager.onExit(this, "bindConfigurationAdmin$org_osgi_service_cm_ConfigurationAdmin", null);
            return;
        } catch (Throwable e) {
            instanceManager.onError(this, "bindConfigurationAdmin$org_osgi_service_cm_ConfigurationAdmin", e);
            throw e;
        }
    }

    private void doBindConfigurationAdmin(ConfigurationAdmin admin) {
        setManagedConfigAdmin(admin);
    }

    @Override
    public void deploy(IDeployable<ConfigAdminDeployable> deployable) throws DeployerException, UnsupportedDeployerException {
        if (!deployIntercepted) {
            doDeploy(deployable);
            return;
        }
        try {
            instanceManager.onEntry(this, "deploy$org_ow2_util_ee_deploy_api_deployable_IDeployable", new Object[] { deployable });
            doDeploy(deployable);
            instanceManager.onExit(this, "deploy$org_ow2_util_ee_deploy_api_deployable_IDeployable", null);
            return;
        } catch (Throwable e) {
            instanceManager.onError(this, "deploy$org_ow2_util_ee_deploy_api_deployable_IDeployable", e);
            throw e;
        }
    }

    private void doDeploy(IDeployable<ConfigAdminDeployable> untyped) throws DeployerException,
            UnsupportedDeployerException {
        // Throws ClassCastException for a deployable of another type; supports is the check that
        // keeps such deployables away from here.
        ConfigAdminDeployable deployable = ConfigAdminDeployable.class.cast(untyped);
        // An ArchiveException from the archive is turned into a DeployerException by doGetUrl, so
        // deploy fails before opening anything.
        URL url = getUrl(deployable);
        logger.info("Deploying Configurations for " + url);
        InputStream is = null;
        try {
            is = url.openStream();
            // Parse without resolving external entities
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            // Set before the reader is created, so the descriptor cannot pull in external entities
            // while being parsed.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader source = inputFactory.createXMLStreamReader(is);
            // A new unmarshaller per deploy, because JAXB unmarshallers are not safe to share
            // between threads while the context is.
            Unmarshaller unmarshaller = getManagedContext().createUnmarshaller();
            // Unmarshalling with a declared type returns a JAXBElement whatever the root element's
            // name is, so the root name is not checked here.
            JAXBElement<Configadmin> element = unmarshaller.unmarshal(source, Configadmin.class);
            Configadmin ca = element.getValue();

            // The parsed model is attached to the deployable before any configuration is pushed,
            // so it stays attached even if a later step throws.
            deployable.setAttachedData(ca);

            // A null from either creator means its IOException was logged and skipped; the list
            // therefore holds only configurations that were actually pushed, and a failed entry is
            // not retried.
            List<Configuration> configurations = new ArrayList<Configuration>();
            for (ConfigurationType configuration : ca.getConfigurations()) {
                Configuration c = createConfiguration(configuration);
                if (c != null) {
                    configurations.add(c);
                }
            }

            // Each factory entry creates a new configuration with a generated PID, so deploying
            // the same descriptor twice yields two separate factory instances.
            for (ConfigurationType configuration : ca.getFactoryConfigurations()) {
                Configuration c = createFactoryConfiguration(configuration);
                if (c != null) {
                    configurations.add(c);
                }
            }

            // The key is the external form of the URL, matching undeploy and isDeployed. A second
            // deploy of the same URL replaces the earlier list, and the configurations in that
            // earlier list are no longer reachable through the store.
            getManagedStore().put(url.toExternalForm(), configurations);
        } catch (IOException e) {
            throw new DeployerException("Cannot open " + deployable, e);
        } catch (JAXBException e) {
            throw new DeployerException("Cannot unmarshall " + deployable, e);
        } catch (XMLStreamException e) {
            throw new DeployerException("Cannot unmarshall " + deployable, e);
        } finally {
            FileUtils.close(is);
        }
    }

    private Configuration createFactoryConfiguration(ConfigurationType type) {
        if (!createFactoryConfigurationIntercepted) {
            return doCreateFactoryConfiguration(type);
        }
        try {
            instanceManager.onEntry(this, "createFactoryConfiguration$org_ow2_jonas_configadmin_internal_model_ConfigurationType",
                    new Object[] { type });
            Configuration configuration = doCreateFactoryConfiguration(type);
            instanceManager.onExit(this, "createFactoryConfiguration$org_ow2_jonas_configadmin_internal_model_ConfigurationType",
                    configuration);
            return configuration;
        } catch (Throwable e) {
            instanceManager.onError(this, "createFactoryConfiguration$org_ow2_jonas_configadmin_internal_model_ConfigurationType", e);
            throw e;
        }
    }

    /**
     * The admin creates the factory configuration with a null location, then its full property set
     * is replaced by the descriptor's values.
     */
    private Configuration doCreateFactoryConfiguration(ConfigurationType configuration) {
        try {
            String servicePid = configuration.getPid();
            logger.debug("Create FactoryConfiguration for " + servicePid);
            Configuration c = getManagedConfigAdmin().createFactoryConfiguration(servicePid, null);

            Properties properties = new Properties();
            // Properties is a Hashtable, so a property with a null name or value throws
            // NullPointerException, which is not caught and aborts the whole deploy; a repeated
            // name keeps its last value.
            for (PropertyType property : configuration.getProperties()) {
                properties.setProperty(property.getName(), property.getValue());
            }
            c.update(properties);
            logger.debug("Updated Factory" + c);
            return c;
        } catch (IOException e) {
            logger.warn("Cannot push Factory Configuration " + configuration.getPid(), e);
            return null;
        }
    }

    private Configuration createConfiguration(ConfigurationType configuration) {
        if (!createConfigurationIntercepted) {
            return doCreateConfiguration(configuration);
        }
        try {
            instanceManager.onEntry(this, "createConfiguration$org_ow2_jonas_configadmin_internal_model_ConfigurationType",
                    new Object[] { configuration });
            Configuration c = doCreateConfiguration(configuration);
            instanceManager.onExit(this, "createConfiguration$org_ow2_jonas_configadmin_internal_model_ConfigurationType", c);
            return c;
        } catch (Throwable e) {
            instanceManager.onError(this, "createConfiguration$org_ow2_jonas_configadmin_internal_model_ConfigurationType", e);
            throw e;
        }
    }

    /**
     * getConfiguration returns the existing configuration for the PID or a new empty one, so
     * descriptor values are merged over what is already there.
     */
    private Configuration doCreateConfiguration(ConfigurationType configuration) {
        try {
            String servicePid = configuration.getPid();
            logger.debug("Create Configuration for " + servicePid);
            Configuration c = getManagedConfigAdmin().getConfiguration(servicePid, null);
            Dictionary dict = c.getProperties();
            // A newly created configuration has no properties yet, so an empty Properties is used
            // as the base.
            if (dict == null) {
                dict = new Properties();
            }
            // Existing keys are overwritten and others kept; for example existing {a=1, b=2} plus
            // descriptor a=3 gives {a=3, b=2}.
            for (PropertyType property : configuration.getProperties()) {
                dict.put(property.getName(), property.getValue());
            }
            // A null location lets the configuration bind dynamically to whichever bundle
            // registers the matching service, rather than to the bundle it was bound to before.
            if (c.getBundleLocation() != null) {
                c.setBundleLocation(null);
            }
            c.update(dict);
            logger.debug("Updated " + c);
            // The returned object is what undeploy later deletes, which removes the whole
            // configuration, including keys that existed before this deploy.
            return c;
        } catch (IOException e) {
            logger.warn("Cannot push Configuration " + configuration.getPid(), e);
            return null;
        }
    }

    private URL getUrl(IDeployable<?> deployable) throws DeployerException {
        if (!getUrlIntercepted) {
            return doGetUrl(deployable);
        }
        try {
            instanceManager.onEntry(this, "getUrl$org_ow2_util_ee_deploy_api_deployable_IDeployable", new Object[] { deployable });
            URL url = doGetUrl(deployable);
            instanceManager.onExit(this, "getUrl$org_ow2_util_ee_deploy_api_deployable_IDeployable", url);
            return url;
        } catch (Throwable e) {
            instanceManager.onError(this, "getUrl$org_ow2_util_ee_deploy_api_deployable_IDeployable", e);
            throw e;
        }
    }

    /**
     * Resolves the deployable's archive URL; this URL is the single identity used for store keys
     * and log messages.
     */
    private URL doGetUrl(IDeployable<?> deployable) throws DeployerException {
        try {
            return deployable.getArchive().getURL();
        } catch (ArchiveException e) {
            throw new DeployerException("Cannot get URL of " + deployable, e);
        }
    }

    @Override
    public void undeploy(IDeployable<ConfigAdminDeployable> deployable) throws DeployerException {
        if (!undeployIntercepted) {
            doUndeploy(deployable);
            return;
        }
        try {
            instanceManager.onEntry(this, "undeploy$org_ow2_util_ee_deploy_api_deployable_IDeployable", new Object[] { deployable });
            doUndeploy(deployable);
            instanceManager.onExit(this, "undeploy$org_ow2_util_ee_deploy_api_deployable_IDeployable", null);
            return;
        } catch (Throwable e) {
            instanceManager.onError(this, "undeploy$org_ow2_util_ee_deploy_api_deployable_IDeployable", e);
            throw e;
        }
    }

    private void doUndeploy(IDeployable<ConfigAdminDeployable> deployable) throws DeployerException {
        URL url = getUrl(deployable);
        logger.info("Undeploying Configurations for " + url);
        // The entry is removed before any deletion, so the URL counts as undeployed even if some
        // deletions fail. A URL that has no entry has nothing to delete.
        List<Configuration> configurations = (List<Configuration>) getManagedStore().remove(url.toExternalForm());
        // Cast in the call above succeeds because deploy only ever stores List<Configuration>
        // values.
        if (configurations == null) return;
        // Remove all
        for (Configuration configuration : configurations) {
            // Each delete has its own try, so one failing configuration, for example one already
            // deleted elsewhere, is logged and the rest are still deleted.
            try {
                configuration.delete();
            } catch (Exception e) {
                logger.warn("Cannot delete Configuration " + configuration, e);
            }
        }
    }

    @Override
    public boolean isDeployed(IDeployable<ConfigAdminDeployable> deployable) throws DeployerException {
        if (!isDeployedIntercepted) {
            return doIsDeployed(deployable);
        }
        try {
            instanceManager.onEntry(this, "isDeployed$org_ow2_util_ee_deploy_api_deployable_IDeployable", new Object[] { deployable });
            boolean deployed = doIsDeployed(deployable);
            // The result is boxed only to pass it to onExit; the primitive value is returned
            // unchanged.
            instanceManager.onExit(this, "isDeployed$org_ow2_util_ee_deploy_api_deployable_IDeployable", new Boolean(deployed));
            return deployed;
        } catch (Throwable e) {
            instanceManager.onError(this, "isDeployed$org_ow2_util_ee_deploy_api_deployable_IDeployable", e);
            throw e;
        }
    }

    private boolean doIsDeployed(IDeployable<ConfigAdminDeployable> deployable) throws DeployerException {
        // A URL whose deploy failed before the store put has no key, so it reports false; getUrl
        // may still throw DeployerException here.
        return getManagedStore().containsKey(getUrl(deployable).toExternalForm());
    }

    @Override
    public boolean supports(IDeployable<?> deployable) {
        if (!supportsIntercepted) {
            return doSupports(deployable);
        }
        try {
            instanceManager.onEntry(this, "supports$org_ow2_util_ee_deploy_api_deployable_IDeployable", new Object[] { deployable });
            boolean supported = doSupports(deployable);
            instanceManager.onExit(this, "supports$org_ow2_util_ee_deploy_api_deployable_IDeployable", new Boolean(supported));
            return supported;
        } catch (Throwable e) {
            instanceManager.onError(this, "supports$org_ow2_util_ee_deploy_api_deployable_IDeployable", e);
            throw e;
        }
    }

    private boolean doSupports(IDeployable<?> deployable) {
        // True for ConfigAdminDeployable and any subclass, false for other deployable types; a
        // null deployable throws NullPointerException.
        return ConfigAdminDeployable.class.isAssignableFrom(deployable.getClass());
    }

    /**
     * Field keys are plain field names, while method keys are the method name, a dollar sign and
     * parameter type names with dots replaced by underscores; each key must match the string used
     * in its wrapper exactly, or that member is never intercepted.
     */
    private void _setInstanceManager(InstanceManager manager) {
        if (manager == null) return;
        instanceManager = manager;
        Set registredFields = instanceManager.getRegistredFields();
        // Either set may be null, in which case no field, or no method, is intercepted.
        if (registredFields != null) {
            if (registredFields.contains("store")) storeIntercepted = true;
            if (registredFields.contains("context")) contextIntercepted = true;
            if (registredFields.contains("configAdmin")) configAdminIntercepted = true;
        }
        Set registredMethods = instanceManager.getRegistredMethods();
        if (registredMethods != null) {
            if (registredMethods.contains("validate")) validateIntercepted = true;
            if (registredMethods.contains("registerDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager")) registerDeployerManagerIntercepted = true;
            if (registredMethods.contains("unregisterDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager")) unregisterDeployerManagerIntercepted = true;
            if (registredMethods.contains("bindConfigurationAdmin$org_osgi_service_cm_ConfigurationAdmin")) bindConfigurationAdminIntercepted = true;
            if (registredMethods.contains("deploy$org_ow2_util_ee_deploy_api_deployable_IDeployable")) deployIntercepted = true;
            if (registredMethods.contains("createFactoryConfiguration$org_ow2_jonas_configadmin_internal_model_ConfigurationType")) createFactoryConfigurationIntercepted = true;
            if (registredMethods.contains("createConfiguration$org_ow2_jonas_configadmin_internal_model_ConfigurationType")) createConfigurationIntercepted = true;
            if (registredMethods.contains("getUrl$org_ow2_util_ee_deploy_api_deployable_IDeployable")) getUrlIntercepted = true;
            if (registredMethods.contains("undeploy$org_ow2_util_ee_deploy_api_deployable_IDeployable")) undeployIntercepted = true;
            if (registredMethods.contains("isDeployed$org_ow2_util_ee_deploy_api_deployable_IDeployable")) isDeployedIntercepted = true;
            if (registredMethods.contains("supports$org_ow2_util_ee_deploy_api_deployable_IDeployable")) supportsIntercepted = true;
        }
    }

    /**
     * Returns null for objects made through the public constructor.
     */
    public ComponentInstance getComponentInstance() {
        return instanceManager;
    }

}
