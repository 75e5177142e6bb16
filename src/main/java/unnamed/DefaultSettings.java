/*
 * Exposes a constant default flags value of zero on a SettingsBase subtype.
 */
package unnamed;

public abstract class DefaultSettings extends SettingsBase {
   public static final int DEFAULT_FLAGS;

   static {
      DEFAULT_FLAGS = 0;
   }
}
