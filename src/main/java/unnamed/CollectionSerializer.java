/*
 * Decodes a collection by filling a builder supplied by the subclass, then converts the builder to
 * the result once the composite reader reports no more elements.
 */
package unnamed;

import java.util.Iterator;

public abstract class CollectionSerializer implements ValueSerializer {
    public abstract Object build(Object obj);

    public abstract Object createBuilder();

    public abstract void readElement(CompositeReader reader, int i, Object obj, boolean z);

    public abstract Object toBuilder(Object obj);

    public abstract Iterator collectionIterator(Object obj);

    public abstract int collectionSize(Object obj);

    @Override
    public Object deserialize(ValueDecoder decoder) {
        NullChecks.checkParameter(decoder, "decoder");
        return decode(decoder);
    }

    public final Object decode(ValueDecoder decoder) {
        NullChecks.checkParameter(decoder, "decoder");
        Object builder = createBuilder();
        // Element indices are offset by the builder's starting size; for a fresh, empty builder
        // the offset is 0.
        int startIndex = builderSize(builder);
        CompositeReader reader = decoder.beginComposite(getDescriptor());
        reader.readSequentially();
        while (true) {
            int index = reader.readElementIndex(getDescriptor());
            // Index -1 ends the loop, and the composite is closed before the builder is built.
            if (index == -1) {
                reader.endComposite(getDescriptor());
                return build(builder);
            }
            readElement(reader, startIndex + index, builder, true);
        }
    }

    public abstract int builderSize(Object obj);
}
