/*
 * Mutable holder of received and sent byte, packet and error counts.
 */
package unnamed;

public final class NetworkCounters {
    public long rxBytes, txBytes, rxPackets, txPackets, rxErrors, txErrors;
}
