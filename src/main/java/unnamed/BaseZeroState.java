/*
 * Abstract base that passes null and zero to its superclass constructor.
 */
package unnamed;

public abstract class BaseZeroState extends fl8 implements zi8 {
    public static final int DEFAULT_MODE = 0;

    protected BaseZeroState() {
        super(null, 0);
    }
}
