/*
 * Builds one shared ColumnAdapters when the class loads: sharedC registers its encoders, then the
 * type and value encoder maps are copied into new HashMaps along with the fallback.
 */
package unnamed;

import java.util.HashMap;

public abstract class ModuleRegistry {
   public static final ColumnAdapters registry;

   static {
      EncoderRegistry encoders = new EncoderRegistry();
      SharedHandlers.sharedC.registerMappings(encoders);
      registry = new ColumnAdapters(new HashMap(encoders.typeEncoders), new HashMap(encoders.valueEncoders), encoders.fallback);
   }
}
