// Stand-in for the application server's deploy API.
package org.ow2.util.ee.deploy.api.deployable;

import org.ow2.util.archive.api.IArchive;

/**
 * Something that a deployer can deploy, built on an archive.
 */
public interface IDeployable<T> {
    IArchive getArchive();

    /**
     * Keeps data that the deployer attaches to this deployable.
     */
    void setAttachedData(Object data);
}
