/*
 * A config that starts either with defaults or from an existing ConfigBase.
 */
package unnamed;

public final class OverrideConfig extends ConfigBase {

    public OverrideConfig() {
    }

    public OverrideConfig(ConfigBase base) {
        super(base);
    }
}
