/*
 * Single-argument lambda that passes kk1.ALL to the receiver's d and returns ju7.a; INSTANCE is
 * built with arity 1.
 */
package unnamed;

public final class WithOptionsLambda extends kr3 implements ok2 {
    public static final WithOptionsLambda INSTANCE = new WithOptionsLambda(1);

    @Override
    public final Object invoke(Object obj) {
        lk1 receiver = (lk1) obj;
        ft0.o(receiver, "$this$withOptions");
        receiver.d(kk1.ALL);
        return ju7.a;
    }

    public WithOptionsLambda(int arity) {
        super(arity);
    }
}
