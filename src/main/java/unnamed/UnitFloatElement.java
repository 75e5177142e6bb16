/*
 * Context element keyed by ub7.s whose A() always returns 1.0; combining, lookup and removal go
 * through shared helpers.
 */
package unnamed;

public final class UnitFloatElement implements ij4 {
    @Override
    public final i51 J(i51 context) {
        ft0.o(context, "context");
        return io8.B0(this, context);
    }

    @Override
    public final g51 L(h51 key) {
        return g83.A(this, key);
    }

    @Override
    public final h51 getKey() {
        return ub7.s;
    }

    @Override
    public final i51 y(h51 key) {
        return g83.R(this, key);
    }

    @Override
    public final Object x(Object initial, cl2 operation) {
        // Folding applies the operation once, to the initial value and this element.
        return operation.invoke(initial, this);
    }

    @Override
    public final float A() {
        return 1.0f;
    }
}
