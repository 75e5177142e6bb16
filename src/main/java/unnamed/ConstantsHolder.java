/*
 * Two static flag keys, each created once when the class loads.
 */
package unnamed;

public abstract class ConstantsHolder {
    public static final FlagKey yes_profiling_disabled = new FlagKey();
    public static final FlagKey yes_customization_disabled = new FlagKey();
}
