// Stand-in for the application server's deploy API.
package org.ow2.util.ee.deploy.api.deployer;

/**
 * A deployable that cannot be deployed or undeployed.
 */
public class DeployerException extends Exception {
    public DeployerException(String message) {
        super(message);
    }

    public DeployerException(String message, Throwable cause) {
        super(message, cause);
    }
}
