// Stand-in for the application server's deploy API.
package org.ow2.util.ee.deploy.api.deployer;

/**
 * Hands deployables to the deployers registered with it.
 */
public interface IDeployerManager {
    void register(IDeployer<?> deployer);

    void unregister(IDeployer<?> deployer);
}
