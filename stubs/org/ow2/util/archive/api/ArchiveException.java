// Stand-in for the application server's archive API.
package org.ow2.util.archive.api;

/**
 * An archive that cannot be read.
 */
public class ArchiveException extends Exception {
}
