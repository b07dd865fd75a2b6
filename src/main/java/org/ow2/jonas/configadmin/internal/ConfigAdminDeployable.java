/*
 * Pairs a configurations file's archive with whatever the deployer attaches on deploy; the test
 * reads that back as the parsed Configadmin, with factory PIDs as written in the file.
 */
package org.ow2.jonas.configadmin.internal;

import org.ow2.util.archive.api.IArchive;
import org.ow2.util.ee.deploy.api.deployable.IDeployable;

/**
 * The deployable of one XML file of configurations.
 */
public class ConfigAdminDeployable implements IDeployable<ConfigAdminDeployable> {
    /**
     * The archive of the file.
     */
    private final IArchive archive;

    /**
     * The data attached on deploy: the parsed configurations.
     */
    private Object attachedData;

    public ConfigAdminDeployable(IArchive archive) {
        this.archive = archive;
    }

    public IArchive getArchive() {
        return archive;
    }

    public Object getAttachedData() {
        return attachedData;
    }

    /**
     * A later call replaces the earlier value, and nothing is attached until deploy runs.
     */
    public void setAttachedData(Object attachedData) {
        this.attachedData = attachedData;
    }
}
