/*
 * Describes a constructor as a text signature built from its parameter types, wrapped in the
 * <init>( and )V markers of JVM constructor descriptors.
 */
package unnamed;

import java.lang.reflect.Constructor;

public final class ConstructorSignature extends ft0 {
    public final Constructor constructor;

    public ConstructorSignature(Constructor constructor) {
        super();
        ft0.o(constructor, "constructor");
        this.constructor = constructor;
    }

    @Override
    public final String j() {
        Class[] parameterTypes = this.constructor.getParameterTypes();
        ft0.n(parameterTypes, "constructor.parameterTypes");
        return va4.v1(parameterTypes, "", "<init>(", ")V", pe0.X, 24);
    }
}
