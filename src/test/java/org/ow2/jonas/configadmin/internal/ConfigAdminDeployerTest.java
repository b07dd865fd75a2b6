/*
 * Checks the deployer against a real Configuration Admin bundle. One embedded framework, started
 * through the example's helpers, serves the whole class, while each test gets a fresh deployer and
 * DeployerManager. Test files are written to a JUnit temporary folder and wrapped with the
 * example's newDeployable. Because the admin is shared, every configuration is deleted after each
 * test. Most tests go through the manager, as a host would; one swaps in a mocked admin, and one
 * builds the deployer on a mocked InstanceManager to check that its entry points and fields are
 * routed there.
 */
package org.ow2.jonas.configadmin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.apache.felix.ipojo.InstanceManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.ow2.jonas.configadmin.internal.model.Configadmin;
import org.ow2.jonas.configadmin.internal.model.ObjectFactory;
import org.ow2.util.ee.deploy.api.deployable.IDeployable;
import org.ow2.util.ee.deploy.api.deployer.DeployerException;
import org.ow2.util.ee.deploy.api.deployer.UnsupportedDeployerException;
import org.ow2.util.ee.deploy.impl.deployer.DeployerManager;

import configadmin.example.ConfigAdminExample;

/**
 * Runs the deployer's jobs as its host joins it: on the Configuration Admin bundle in an embedded
 * framework, through the deployer manager.
 */
public class ConfigAdminDeployerTest {
    /**
     * A file of one plain and one factory configuration.
     */
    private static final String XML = "<configadmin>"
            + "<configuration pid='test.plain'><property name='a'>1</property><property name='b'>2</property></configuration>"
            + "<factory-configuration pid='test.factory'><property name='c'>3</property></factory-configuration>"
            + "</configadmin>";

    /**
     * The embedded framework.
     */
    private static Framework framework;

    /**
     * Its ConfigurationAdmin service.
     */
    private static ConfigurationAdmin admin;

    /**
     * Where the tests write their files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The deployer, started as its host starts it.
     */
    private ConfigAdminDeployer deployer;

    /**
     * The deployer manager that the deployer is registered with.
     */
    private DeployerManager manager;

    /**
     * Uses its own storage folder, apart from the example's, and one framework serves every test
     * in the class.
     */
    @BeforeClass
    public static void startFramework() throws Exception {
        framework = ConfigAdminExample.startFramework("target/test-framework");
        admin = ConfigAdminExample.getConfigurationAdmin(framework);
    }

    @AfterClass
    public static void stopFramework() throws Exception {
        framework.stop();
        framework.waitForStop(0);
    }

    @Before
    public void startDeployer() throws Exception {
        // Each test gets a fresh deployer and manager, set up in the example's order: service
        // bound, validate, then registration.
        deployer = new ConfigAdminDeployer();
        deployer.bindConfigurationAdmin(admin);
        deployer.validate();
        manager = new DeployerManager();
        deployer.registerDeployerManager(manager);
    }

    @After
    public void deleteConfigurations() throws Exception {
        // Configurations outlive a test in the shared admin, so all are deleted here;
        // listConfigurations gives null when there are none, which the loop condition guards.
        Configuration[] configurations = admin.listConfigurations(null);
        for (int i = 0; configurations != null && i < configurations.length; i++) {
            configurations[i].delete();
        }
    }

    @Test
    public void deployPushesPlainAndFactoryConfigurations() throws Exception {
        ConfigAdminDeployable deployable = deployable(XML);
        manager.deploy(deployable);

        // The plain configuration is read under its own PID and holds both properties as strings.
        Dictionary plain = admin.getConfiguration("test.plain", null).getProperties();
        assertEquals("1", plain.get("a"));
        assertEquals("2", plain.get("b"));
        // A factory configuration gets a generated PID, so it is found by its service.factoryPid
        // property instead.
        Configuration[] factory = admin.listConfigurations("(service.factoryPid=test.factory)");
        assertEquals(1, factory.length);
        assertNotEquals("test.factory", factory[0].getPid());
        assertEquals("3", factory[0].getProperties().get("c"));
        // The attached data keeps the factory PID as written in the file, not the generated one.
        assertEquals("test.factory", ((Configadmin) deployable.getAttachedData()).getFactoryConfigurations().get(0).getPid());
        assertTrue(manager.isDeployed(deployable));
    }

    @Test
    public void deployMergesIntoTheConfigurationOfItsPid() throws Exception {
        Hashtable<String, String> existing = new Hashtable<String, String>();
        existing.put("a", "old");
        existing.put("kept", "old");
        // A configuration already bound to a bundle location, with one key that the file overrides
        // and one that it lacks.
        admin.getConfiguration("test.plain", "file:some-bundle.jar").update(existing);

        manager.deploy(deployable(XML));

        // Expected merge: a becomes 1, b is added, kept stays old, and the bundle location is
        // cleared to null.
        Configuration merged = admin.getConfiguration("test.plain", null);
        assertEquals("1", merged.getProperties().get("a"));
        assertEquals("2", merged.getProperties().get("b"));
        assertEquals("old", merged.getProperties().get("kept"));
        assertNull(merged.getBundleLocation());
    }

    @Test
    public void undeployDeletesWhatDeployPushed() throws Exception {
        ConfigAdminDeployable deployable = deployable(XML);
        manager.deploy(deployable);
        manager.undeploy(deployable);

        // Null means no configuration at all, the generated factory one included; this relies on
        // the cleanup after earlier tests.
        assertNull(admin.listConfigurations(null));
        assertFalse(manager.isDeployed(deployable));
        // Undeploying what was never deployed, here a file that does not exist, is expected not to
        // throw.
        manager.undeploy(missingDeployable());
    }

    @Test
    public void managerReachesTheDeployerForItsDeployablesWhileRegistered() throws Exception {
        ConfigAdminDeployable deployable = deployable(XML);
        assertFalse(manager.isDeployed(deployable));
        // A mock that is no ConfigAdminDeployable finds no deployer, so the manager throws.
        assertUnsupported(mock(IDeployable.class));
        // After unregistering, the manager's list is empty, and even the deployer's own deployable
        // finds no deployer.
        deployer.unregisterDeployerManager(manager);
        assertUnsupported(deployable);
    }

    @Test
    public void deployFailsOnAMissingOrMalformedFile() throws Exception {
        assertDeployFails(missingDeployable(), "Cannot open");
        // The file is cut off inside a tag, so it exists but does not parse.
        assertDeployFails(deployable("<configadmin><configuration"), "Cannot unmarshall");
    }

    @Test
    public void deploySkipsAConfigurationThatCannotBePushed() throws Exception {
        // A mocked admin refuses PID bad for both kinds with an IOException and hands out a mock
        // for good. Rebinding after validate makes deploy use this mocked admin.
        ConfigurationAdmin failing = mock(ConfigurationAdmin.class);
        Configuration pushed = mock(Configuration.class);
        when(failing.getConfiguration("bad", null)).thenThrow(new IOException("refused"));
        when(failing.createFactoryConfiguration("bad", null)).thenThrow(new IOException("refused"));
        when(failing.getConfiguration("good", null)).thenReturn(pushed);
        deployer.bindConfigurationAdmin(failing);

        ConfigAdminDeployable deployable = deployable("<configadmin><configuration pid='bad'/><configuration pid='good'/>"
                + "<factory-configuration pid='bad'/></configadmin>");
        manager.deploy(deployable);
        // update ran exactly once, for good; the refusals were skipped rather than failing the
        // whole deploy.
        verify(pushed).update(any(Dictionary.class));
        assertTrue(manager.isDeployed(deployable));
        manager.undeploy(deployable);
        // Undeploy deletes the one configuration that was pushed.
        verify(pushed).delete();
    }

    @Test
    public void entryPointsAndFieldsGoThroughTheInstanceManager() throws Exception {
        // Names are in the form the InstanceManager is called with: the method name, then $ and
        // each parameter's type with dots made underscores. So
        // bindConfigurationAdmin(ConfigurationAdmin) becomes
        // bindConfigurationAdmin$org_osgi_service_cm_ConfigurationAdmin, and validate, with no
        // parameters, stays validate.
        String[] methods = {"validate",
            "registerDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager",
            "unregisterDeployerManager$org_ow2_util_ee_deploy_api_deployer_IDeployerManager",
            "bindConfigurationAdmin$org_osgi_service_cm_ConfigurationAdmin",
            "deploy$org_ow2_util_ee_deploy_api_deployable_IDeployable",
            "createFactoryConfiguration$org_ow2_jonas_configadmin_internal_model_ConfigurationType",
            "createConfiguration$org_ow2_jonas_configadmin_internal_model_ConfigurationType",
            "getUrl$org_ow2_util_ee_deploy_api_deployable_IDeployable",
            "undeploy$org_ow2_util_ee_deploy_api_deployable_IDeployable",
            "isDeployed$org_ow2_util_ee_deploy_api_deployable_IDeployable",
            "supports$org_ow2_util_ee_deploy_api_deployable_IDeployable"};
        InstanceManager instanceManager = mock(InstanceManager.class);
        // The test expects reads of these registered fields to go to onGet and writes to go to
        // onSet, so the onGet answers stubbed below are the values the deployer works with.
        when(instanceManager.getRegistredFields()).thenReturn(new HashSet<String>(Arrays.asList("configAdmin", "context", "store")));
        when(instanceManager.getRegistredMethods()).thenReturn(new HashSet<String>(Arrays.asList(methods)));
        Constructor<ConfigAdminDeployer> constructor = ConfigAdminDeployer.class.getDeclaredConstructor(InstanceManager.class);
        constructor.setAccessible(true);
        ConfigAdminDeployer managed = constructor.newInstance(instanceManager);
        // The store map is held here so the test can look into what deploy recorded.
        Map<String, List<Configuration>> store = new Hashtable<String, List<Configuration>>();
        when(instanceManager.onGet(managed, "configAdmin")).thenReturn(admin);
        // A real context built from ObjectFactory, so parsing through the context field works.
        when(instanceManager.onGet(managed, "context")).thenReturn(JAXBContext.newInstance(ObjectFactory.class));
        when(instanceManager.onGet(managed, "store")).thenReturn(store);
        // The setup deployer is taken off the manager, which would otherwise hand deployables to
        // it as the first supporting deployer registered.
        deployer.unregisterDeployerManager(manager);

        managed.bindConfigurationAdmin(admin);
        managed.validate();
        managed.registerDeployerManager(manager);
        ConfigAdminDeployable deployable = deployable(XML);
        manager.deploy(deployable);
        // One file gives one store entry holding two configurations, the plain one and the factory
        // one.
        assertEquals(2, store.values().iterator().next().size());
        assertTrue(manager.isDeployed(deployable));
        manager.undeploy(deployable);
        managed.unregisterDeployerManager(manager);

        // Every listed entry point must have raised both onEntry and onExit at least once during
        // the calls above.
        for (String method : methods) {
            verify(instanceManager, atLeastOnce()).onEntry(same(managed), eq(method), any(Object[].class));
            verify(instanceManager, atLeastOnce()).onExit(same(managed), eq(method), any());
        }
        // Each field was written exactly once: configAdmin with the bound admin, and context and
        // store with any value of their type.
        verify(instanceManager).onSet(managed, "configAdmin", admin);
        verify(instanceManager).onSet(same(managed), eq("context"), any(JAXBContext.class));
        verify(instanceManager).onSet(same(managed), eq("store"), any(Map.class));
        // The instance hands back the InstanceManager it was built with.
        assertSame(instanceManager, managed.getComponentInstance());
        try {
            // Called directly, bypassing the manager, so the failure for a missing file reaches
            // onError with the very exception that deploy throws.
            managed.deploy(missingDeployable());
            fail();
        } catch (DeployerException e) {
            verify(instanceManager).onError(managed, "deploy$org_ow2_util_ee_deploy_api_deployable_IDeployable", e);
        }
    }

    private ConfigAdminDeployable deployable(String xml) throws IOException {
        // Each call writes a new, uniquely named file in the temporary folder, encoded as UTF-8.
        File file = folder.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return ConfigAdminExample.newDeployable(file.toURI().toURL());
    }

    private ConfigAdminDeployable missingDeployable() throws IOException {
        // A well-formed URL under the temporary folder's root, where no file is ever created.
        return ConfigAdminExample.newDeployable(new File(folder.getRoot(), "missing.xml").toURI().toURL());
    }

    private void assertUnsupported(IDeployable<?> deployable) throws DeployerException {
        try {
            // isDeployed goes through the same deployer lookup as deploy, while changing nothing.
            manager.isDeployed(deployable);
            fail();
        } catch (UnsupportedDeployerException e) {
            // The manager found no deployer for it.
        }
    }

    private void assertDeployFails(ConfigAdminDeployable deployable, String message) throws DeployerException {
        try {
            manager.deploy(deployable);
            fail();
        } catch (DeployerException e) {
            // Only the start of the message is fixed; the full message serves as the assertion
            // text if the check fails.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
        // A failed deploy must leave the file counted as not deployed.
        assertFalse(manager.isDeployed(deployable));
    }
}
