/*
 * Function1 that null-checks an InputItem argument and returns boxed 0 for every non-null one;
 * ZERO is a shared instance.
 */
package unnamed;

public final class ZeroReturningFunction extends FunctionBase implements Function1 {
    public static final ZeroReturningFunction ZERO = new ZeroReturningFunction(1);

    public ZeroReturningFunction(int i) {
        super(i);
    }

    @Override 
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((InputItem) obj, "it");
        return 0;
    }
}
