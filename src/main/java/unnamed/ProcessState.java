/*
 * Lists four process states, with UNDEFINED as the first constant.
 */
package unnamed;

public enum ProcessState {
    UNDEFINED,
    SETUP,
    MOVING,
    FINISHED
}
