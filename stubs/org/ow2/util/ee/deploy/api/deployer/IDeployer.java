// Stand-in for the application server's deploy API.
package org.ow2.util.ee.deploy.api.deployer;

import org.ow2.util.ee.deploy.api.deployable.IDeployable;

/**
 * Deploys the deployables that it supports.
 */
public interface IDeployer<T> {
    void deploy(IDeployable<T> deployable) throws DeployerException, UnsupportedDeployerException;

    void undeploy(IDeployable<T> deployable) throws DeployerException;

    boolean isDeployed(IDeployable<T> deployable) throws DeployerException;

    boolean supports(IDeployable<?> deployable);
}
