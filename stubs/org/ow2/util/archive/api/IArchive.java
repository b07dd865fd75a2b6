// Stand-in for the application server's archive API.
package org.ow2.util.archive.api;

import java.net.URL;

/**
 * An archive that a deployable is built on.
 */
public interface IArchive {
    URL getURL() throws ArchiveException;
}
