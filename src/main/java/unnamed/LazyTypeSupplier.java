/*
 * Computes a type for a reflected owner on demand: index 0 converts the owner's Java type, and any
 * other index resolves the owner's source.
 */
package unnamed;

import java.lang.reflect.Type;

public final class LazyTypeSupplier extends FunctionBase implements NoArgFunction {
    public final int index;
    public final ReflectedType receiver;

    public LazyTypeSupplier(ReflectedType owner, int i) {
        super(0);
        this.index = i;
        this.receiver = owner;
    }

    @Override
    public final Object invoke() {
        int i = this.index;
        ReflectedType owner = this.receiver;
        switch (i) {
            case 0: {
                Type type;
                LazyProvider provider = owner.javaTypeProvider;
                // A missing provider leaves the type null, which the following check rejects, so
                // index 0 needs the owner to have a Java type provider.
                if (provider != null) {
                    type = (Type) provider.invoke();
                } else {
                    type = null;
                }
                NullChecks.checkNotNull(type);
                return ReflectTypes.fromJavaType(type);
            }
            default:
                return owner.resolve(owner.source);
        }
    }
}
