/*
 * A lifecycle holder that also supplies a dispatcher for back presses.
 */
package unnamed;

public interface BackPressOwner extends LifecycleHolder {
    BackPressDispatcher getOnBackPressedDispatcher();
}
