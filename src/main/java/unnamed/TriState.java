/*
 * Three states, with Indeterminate standing beside On and Off.
 */
package unnamed;

public enum TriState {
    On,
    Off,
    Indeterminate
}
