// Stand-in for the application server's deploy API.
package org.ow2.util.ee.deploy.api.deployer;

/**
 * A deployable that no deployer supports.
 */
public class UnsupportedDeployerException extends DeployerException {
    public UnsupportedDeployerException(String message) {
        super(message);
    }
}
