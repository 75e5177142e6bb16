/*
 * Maps each DatabaseEvent ordinal to a case number from 1 to 5, built once when the class loads.
 */
package unnamed;

/**
 * Ordinal lookup table used when switching over {@link DatabaseEvent} values.
 */
public abstract class LifecycleEventMap {

	public static final int[] $SwitchMap$unnamed$DatabaseEvent;

	static {
		int[] map = new int[DatabaseEvent.values().length];
		try {
			// Each try lets a missing constant leave its slot at 0 rather than failing class
			// setup.
			map[DatabaseEvent.ON_CONFIGURE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			map[DatabaseEvent.ON_CREATE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			map[DatabaseEvent.ON_UPGRADE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			map[DatabaseEvent.ON_DOWNGRADE.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			map[DatabaseEvent.ON_OPEN.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$unnamed$DatabaseEvent = map;
	}

}
