/*
 * Zero-argument function whose invoke always returns null, shared through a single INSTANCE.
 */
package unnamed;

public final class NullProvider extends LambdaBase implements NoArgFunction {
   public static final NullProvider INSTANCE = new NullProvider(0);

   public NullProvider(int arity) {
      super(arity);
   }

   @Override
   public final Object invoke() {
      return null;
   }
}
