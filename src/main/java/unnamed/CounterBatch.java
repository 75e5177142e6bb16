/*
 * Message with an int count and a repeated long timestamps list. A presence bit tracks whether
 * count was set. The static setCount and addAllTimestamps mutate a given instance, and newBuilder
 * starts a CounterBatchBuilder from the shared default instance. dynamicMethod serves creation,
 * builder, schema, default-instance and parser requests, selected through MessageMethodMap.
 */
package unnamed;

import java.util.List;

public final class CounterBatch extends GeneratedMessageBase {

    private int count;
    private ProtoList timestamps;
    // Bit 0 marks count as set.
    private int presenceBits;
    private static final CounterBatch defaultInstance;
    private static volatile MessageParser parser;

    static {
        CounterBatch batch = new CounterBatch();
        defaultInstance = batch;
        GeneratedMessageBase.registerDefaultInstance(CounterBatch.class, batch);
    }

    public CounterBatch() {
        this.count = 0;
        // Begins with the shared LongProtoList.EMPTY. addAllTimestamps swaps it for a mutable copy
        // before the first write.
        this.timestamps = LongProtoList.EMPTY;
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke) {
        // The requested method is remapped through the shared ordinal table.
        switch (MessageMethodMap.ordinals[methodToInvoke - 1]) {
            // Each case returns a fresh object, the shared default, or the lazily built parser.
            // Any ordinal outside 1 to 7 throws UnsupportedOperationException.
            case 1:
                return new CounterBatch();
            case 2:
                return new CounterBatchBuilder(defaultInstance);
            case 3:
                Object[] objects = {"", "", ""};
                String info = "";
                return new MessageSchemaInfo(defaultInstance, info, objects);
            case 4:
                return defaultInstance;
            case 5:
                MessageParser p = parser;
                if (p == null) {
                    // Double-checked locking: the volatile read skips the lock once a parser
                    // exists, and the second read under the lock stops two threads from each
                    // installing one.
                    synchronized (CounterBatch.class) {
                        p = parser;
                        if (p == null) {
                            p = new LazyParserImpl(null);
                            parser = p;
                        }
                    }
                }
                return p;
            case 6:
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public final int getTimestampsCount() {
        return timestamps.size();
    }

    public final long getTimestamps(int index) {
        // Assumes timestamps holds a LongProtoList, which both the constructor value and
        // mutableCopy are relied on to give.
        return ((LongProtoList) timestamps).getLong(index);
    }

    public static void setCount(CounterBatch batch, int count) {
        // Setting bit 0 makes hasCount true even when count is 0, so an explicit zero is told
        // apart from unset.
        batch.presenceBits = batch.presenceBits | 1;
        batch.count = count;
    }

    public static void addAllTimestamps(CounterBatch batch, List values) {
        ProtoList timestamps = batch.timestamps;
        boolean isModifiable = ((MutableFlag) timestamps).isMutable;
        // A list that isn't mutable, such as the shared EMPTY, is replaced by a mutable copy
        // first, so the original list is left unchanged.
        if (isModifiable == false) {
            batch.timestamps = GeneratedMessageBase.mutableCopy(timestamps);
        }
        ListHelper.addAll(values, batch.timestamps);
    }

    public final int getCount() {
        return count;
    }

    public final List getTimestampsList() {
        return timestamps;
    }

    public final boolean hasCount() {
        boolean hasBit = (presenceBits & 1) != 0;
        return hasBit;
    }

    public static CounterBatchBuilder newBuilder() {
        // The builder is created from defaultInstance, so a new batch starts with count 0, no
        // presence bit and no timestamps.
        return (CounterBatchBuilder) defaultInstance.createBuilder();
    }
}
