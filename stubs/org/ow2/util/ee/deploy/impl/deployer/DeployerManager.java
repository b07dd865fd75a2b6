// Plain stand-in for the deployer manager of the application server that hosts the deployer,
// which is not to be had here.
package org.ow2.util.ee.deploy.impl.deployer;

import java.util.ArrayList;
import java.util.List;

import org.ow2.util.ee.deploy.api.deployable.IDeployable;
import org.ow2.util.ee.deploy.api.deployer.DeployerException;
import org.ow2.util.ee.deploy.api.deployer.IDeployer;
import org.ow2.util.ee.deploy.api.deployer.IDeployerManager;
import org.ow2.util.ee.deploy.api.deployer.UnsupportedDeployerException;

/**
 * Keeps the registered deployers and hands each deployable to the first one that supports it.
 */
public class DeployerManager implements IDeployerManager {
    /**
     * The registered deployers, in the order of registration.
     */
    private final List<IDeployer<?>> deployers = new ArrayList<IDeployer<?>>();

    public void register(IDeployer<?> deployer) {
        deployers.add(deployer);
    }

    public void unregister(IDeployer<?> deployer) {
        deployers.remove(deployer);
    }

    public void deploy(IDeployable<?> deployable) throws DeployerException {
        getDeployer(deployable).deploy(deployable);
    }

    public void undeploy(IDeployable<?> deployable) throws DeployerException {
        getDeployer(deployable).undeploy(deployable);
    }

    public boolean isDeployed(IDeployable<?> deployable) throws DeployerException {
        return getDeployer(deployable).isDeployed(deployable);
    }

    /**
     * Returns a registered deployer that supports the deployable, typed raw so that it takes it.
     */
    @SuppressWarnings("rawtypes")
    private IDeployer getDeployer(IDeployable<?> deployable) throws UnsupportedDeployerException {
        for (IDeployer<?> deployer : deployers) {
            if (deployer.supports(deployable)) {
                return deployer;
            }
        }
        throw new UnsupportedDeployerException("No deployer supports " + deployable);
    }
}
