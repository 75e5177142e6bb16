/*
 * Singleton EmptyMarker annotation with no members. Any EmptyMarker counts as equal, the hash is
 * always 0, and toString gives "@" around the formatted class name followed by "()".
 */
package unnamed;

import java.lang.annotation.Annotation;

/**
 * Instance of an {@code EmptyMarker}.
 */
public final class EmptyAnnotationInstance implements EmptyMarker {
    public static final EmptyAnnotationInstance INSTANCE = new EmptyAnnotationInstance();

    @Override
    public Class<? extends Annotation> annotationType() {
        return EmptyMarker.class;
    }

    @Override
    public boolean equals(Object obj) {
        // With no members, equality depends only on the annotation type.
        return (obj instanceof EmptyMarker);
    }

    @Override
    public int hashCode() {
        // An annotation's hash is the sum of its member hashes, which is 0 when there are none.
        return 0;
    }

    @Override
    public String toString() {
        return StringFormatting.formatClass(EmptyMarker.class, new StringBuilder("@"), "()");
    }
}
