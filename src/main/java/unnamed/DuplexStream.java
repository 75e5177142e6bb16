/*
 * Abstract base that combines StreamEndpoint and ResourceHandle and declares no members of its
 * own.
 */
package unnamed;

public abstract class DuplexStream implements StreamEndpoint, ResourceHandle {}
