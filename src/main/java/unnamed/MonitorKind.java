/*
 * Enumerates three monitoring categories as plain constants without fields or behavior.
 */
package unnamed;

public enum MonitorKind {
   CRASHLYTICS,
   PERFORMANCE,
   MATT_SAYS_HI
}
