/*
 * Immutable description of a component: its name, provided types, dependencies, id, type, factory
 * and subcomponents. The static helpers create ComponentBuilders, and componentOfInstance builds a
 * descriptor whose factory is an InstanceLambda wrapping a given object.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public final class ComponentDescriptor {
    public final Set dependencies;
    public final Set providedTypes;
    public final String name;
    public final int id;
    public final int type;
    public final ComponentFactory factory;
    public final Set subcomponents;

    public ComponentDescriptor(String str, Set set, Set set2, int i, int i2, ComponentFactory componentFactory, Set set3) {
        this.name = str;
        // Collections.unmodifiableSet returns a read-only view, so later changes to a set passed
        // in by the caller still show through.
        this.providedTypes = Collections.unmodifiableSet(set);
        this.dependencies = Collections.unmodifiableSet(set2);
        this.id = i;
        this.type = i2;
        this.factory = componentFactory;
        this.subcomponents = Collections.unmodifiableSet(set3);
    }

    public static ComponentBuilder builderOfKotlinClass(QualifiedType qualifiedType) {
        return new ComponentBuilder(qualifiedType, new QualifiedType[0]);
    }

    public static ComponentBuilder builderOfClass(Class cls) {
        return new ComponentBuilder(cls, new Class[0]);
    }

    public static ComponentDescriptor componentOfInstance(Object obj, Class cls, Class... clsArr) {
        ComponentBuilder builder = new ComponentBuilder(cls, clsArr);
        // The factory is set on the builder before build, so the built descriptor carries an
        // InstanceLambda for obj.
        builder.factory = new InstanceLambda(obj, 1);
        return builder.build();
    }

    @Override
    public final String toString() {
        // The name and subcomponents are left out. For example, one provided type A, id 0, type 0
        // and no dependencies print as Component<[A]>{0, type=0, deps=[]}.
        return "Component<" + Arrays.toString(this.providedTypes.toArray()) + ">{" + this.id + ", type=" + this.type + ", deps=" + Arrays.toString(this.dependencies.toArray()) + "}";
    }
}
