// Stand-in for the application server's deploy API.
package org.ow2.util.ee.deploy.impl.deployer;

import org.ow2.util.ee.deploy.api.deployer.IDeployer;

/**
 * Base of the deployers.
 */
public abstract class AbsDeployerList<T> implements IDeployer<T> {
}
