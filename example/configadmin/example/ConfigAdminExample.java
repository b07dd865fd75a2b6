/*
 * Runs the deployer without its host, and lends startFramework, getConfigurationAdmin and
 * newDeployable to the test class. The deployer is bound to the service and validated, then
 * registered, and only after that registration can the DeployerManager reach it. It is
 * unregistered only after the deployables it took have been undeployed. Each path goes from File
 * to URL to an anonymous IArchive to a deployable, and then through the manager to the deployer.
 */
package configadmin.example;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.ow2.jonas.configadmin.internal.ConfigAdminDeployable;
import org.ow2.jonas.configadmin.internal.ConfigAdminDeployer;
import org.ow2.util.archive.api.IArchive;
import org.ow2.util.ee.deploy.api.deployer.DeployerException;
import org.ow2.util.ee.deploy.impl.deployer.DeployerManager;

/**
 * Does the part of the deployer's host: starts an embedded OSGi framework with the Configuration
 * Admin bundle, starts the deployer on its service, registers it with a deployer manager, then
 * deploys and undeploys the XML files named on the command line.
 */
public class ConfigAdminExample {
    public static void main(String[] args) throws Exception {
        Framework framework = startFramework("target/example-framework");
        ConfigurationAdmin admin = getConfigurationAdmin(framework);
        ConfigAdminDeployer deployer = new ConfigAdminDeployer();
        deployer.bindConfigurationAdmin(admin);
        deployer.validate();
        DeployerManager manager = new DeployerManager();
        deployer.registerDeployerManager(manager);

        // Only deployables whose deploy returned normally go in here, so the undeploy loop below
        // never sees a file that failed.
        List<ConfigAdminDeployable> deployed = new ArrayList<ConfigAdminDeployable>();
        for (String name : args) {
            // A relative name resolves against the working folder, so "a.xml" run from /tmp
            // becomes file:/tmp/a.xml.
            ConfigAdminDeployable deployable = newDeployable(new File(name).toURI().toURL());
            try {
                manager.deploy(deployable);
                deployed.add(deployable);
                System.out.println("Deployed " + name + ", isDeployed: " + manager.isDeployed(deployable));
                print(admin);
            } catch (DeployerException e) {
                // DeployerException also covers UnsupportedDeployerException. As the test expects,
                // it also covers a missing file (message starting "Cannot open") and malformed XML
                // ("Cannot unmarshall"). The loop goes on with the next name.
                System.out.println("Cannot deploy " + name + ": " + e.getMessage());
            }
        }
        for (ConfigAdminDeployable deployable : deployed) {
            manager.undeploy(deployable);
        }
        System.out.println("After undeploy:");
        print(admin);
        deployer.unregisterDeployerManager(manager);
        // Unregistering first leaves the manager without the deployer; waitForStop(0) then blocks
        // with no time limit until the framework has fully stopped.
        framework.stop();
        framework.waitForStop(0);
    }

    /**
     * Starts a framework whose storage is the given folder, emptied first, with the Configuration
     * Admin bundle found on the classpath installed and started in it.
     */
    public static Framework startFramework(String storage) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, storage);
        // Storage is wiped when this framework is first initialised, so bundles and their data
        // left by an earlier run do not carry over.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // The bundle and this class then share one ConfigurationAdmin interface.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.3");
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        // Loading the class without initialising it still gives its code source, the jar or folder
        // that holds the Configuration Admin bundle, and that URL serves as the bundle location. A
        // ClassNotFoundException propagates if the class is not on the classpath.
        URL bundle = Class.forName("org.apache.felix.cm.impl.ConfigurationManager", false,
                ConfigAdminExample.class.getClassLoader()).getProtectionDomain().getCodeSource().getLocation();
        // Starting the bundle is what registers the ConfigurationAdmin service that
        // getConfigurationAdmin looks up.
        framework.getBundleContext().installBundle(bundle.toExternalForm()).start();
        return framework;
    }

    public static ConfigurationAdmin getConfigurationAdmin(Framework framework) {
        BundleContext context = framework.getBundleContext();
        // Takes whichever reference the framework returns and never calls ungetService, so the
        // service stays in use until the framework stops.
        return (ConfigurationAdmin) context.getService(context.getServiceReference(ConfigurationAdmin.class.getName()));
    }

    /**
     * Wraps the file at the given URL as its host would: a deployable on an archive of that URL.
     */
    public static ConfigAdminDeployable newDeployable(final URL url) {
        return new ConfigAdminDeployable(new IArchive() {
            public URL getURL() {
                return url;
            }
        });
    }

    private static void print(ConfigurationAdmin admin) throws Exception {
        // A null filter lists every configuration, and Configuration Admin returns null rather
        // than an empty array when there are none, hence the check.
        Configuration[] configurations = admin.listConfigurations(null);
        if (configurations == null) {
            System.out.println("  no configuration");
            return;
        }
        for (Configuration configuration : configurations) {
            // A plain configuration prints a null factory PID; a factory one prints a generated
            // PID alongside its factory PID.
            System.out.println("  PID " + configuration.getPid() + ", factory PID " + configuration.getFactoryPid()
                    + ": " + configuration.getProperties());
        }
    }
}
