/*
 * A protobuf-style message with repeated message field 1 (entries), repeated int32 field 5
 * (packedIds), and preserved unknown bytes. The parsing constructor reads tags until 0 and accepts
 * field 5 both unpacked and packed. It then wraps any lists it built in unmodifiable views and
 * captures skipped fields as unknownFields. getSerializedSize caches the byte count together with
 * the packed payload length. writeTo calls it first because it emits that length as the prefix of
 * field 5.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PackedIdList extends MessageBase {

    public static final MessageDescriptor DESCRIPTOR;

    public static final PackedIdList DEFAULT_INSTANCE;

    public final ByteBlock unknownFields;

    public List entries;

    public List packedIds;

    /**
     * Byte length of the packed ids without tag or prefix; it stays -1 until getSerializedSize
     * runs.
     */
    public int packedSize;

    /**
     * A cached answer for isInitialized: -1 means unchecked, 1 true and 0 false.
     */
    public byte initialized;

    /**
     * -1 means the size has not been computed yet.
     */
    public int memoizedSize;

    static
    {
        DESCRIPTOR = new MessageDescriptor(27);
        DEFAULT_INSTANCE = new PackedIdList();
        DEFAULT_INSTANCE.entries = Collections.emptyList();
        DEFAULT_INSTANCE.packedIds = Collections.emptyList();
    }

    public PackedIdList() {
        packedSize = -1;

        initialized = -1;

        memoizedSize = -1;

        unknownFields = ByteBlock.EMPTY;
    }

    @Override
    public final boolean isInitialized() {
        byte b = initialized;
        if (b == 1)
            return true;
        if (b == 0)
            return false;
        // With no required fields to check, an unchecked cache is simply set to 1.
        initialized = 1;
        return true;
    }

    @Override
    public final int getSerializedSize() {
        int i = memoizedSize;
        // Once computed, the size is reused, so the lists must not change after the first call.
        if (i != -1)
            return i;
        i = 0;
        for (int m = 0; m < entries.size(); m++)
            i += CodedWriter.computeMessageSize(1, (ProtoMessage)entries.get(m));

        // For example, ids [1, 300] take 1 and 2 varint bytes, so j is 3. The tag and the one-byte
        // length prefix make field 5 cost 5 bytes.
        int j = 0;
        for (int k = 0; k < packedIds.size(); k++)
            j += CodedWriter.computeInt32SizeNoTag(((Integer)packedIds.get(k)).intValue());

        i += j;
        if (!packedIds.isEmpty()) {
            // tag byte plus the length prefix of the packed block
            i++;
            i += CodedWriter.computeInt32SizeNoTag(j);
        }
        // writeTo reads this as the length prefix.
        packedSize = j;
        i += unknownFields.size();
        memoizedSize = i;
        return i;
    }

    @Override
    public final MessageBuilder newBuilderForType() {
        return PackedIdListBuilder.create();
    }

    @Override
    public final MessageBuilder toBuilder() {
        PackedIdListBuilder builder = PackedIdListBuilder.create();
        builder.mergeFrom(this);
        return builder;
    }

    @Override
    public final void writeTo(CodedWriter output) {
        // Called for its side effect of setting packedSize before that value is written.
        getSerializedSize();
        for (int j = 0; j < entries.size(); j++)
            output.writeMessage(1, (ProtoMessage)entries.get(j));

        if (packedIds.size() > 0) {
            // 42 is field 5 with the length-delimited wire type, written raw as the packed tag.
            output.writeUInt32NoTag(42);
            output.writeUInt32NoTag(packedSize);
        }
        for (int i = 0; i < packedIds.size(); i++)
            output.writeInt32NoTag(((Integer)packedIds.get(i)).intValue());

        // Unknown bytes are appended after the known fields.
        output.writeRawBytes(unknownFields);
    }

    public PackedIdList(CodedReader input, ExtensionLookup extensions) {
        try {
            packedSize = -1;

            initialized = -1;

            memoizedSize = -1;

            boolean done = false;
            // Bit 1 marks entries and bit 2 marks packedIds as replaced by a new ArrayList, so the
            // shared empty list is never mutated. Only lists this constructor built get wrapped as
            // unmodifiable.
            int mutableBits = 0;
            entries = Collections.emptyList();
            packedIds = Collections.emptyList();

            ByteBlockOutput unknownOutput = new ByteBlockOutput();
            CodedWriter unknownWriter = CodedWriter.newInstance(unknownOutput, 1);

            while (!done) {
                try {
                    try {
                        if (false) {
                            throw (MessageParseException) null;
                        }
                        int tag = input.readTag();
                        // Tag 0 marks the end of input; skipField returning false also ends the
                        // loop.
                        if (tag != 0) {
                            // field 1: repeated message
                            if (tag == 10) {
                                if ((mutableBits & 1) != 1) {
                                    entries = new ArrayList();
                                    mutableBits |= 1;
                                }
                                entries.add(input.readMessage(PackedIdEntry.PARSER, extensions));
                                continue;
                            }
                            // field 5: single value
                            if (tag == 40) {
                                if ((mutableBits & 2) != 2) {
                                    packedIds = new ArrayList();
                                    mutableBits |= 2;
                                }
                                packedIds.add(Integer.valueOf(input.readInt32()));
                                continue;
                            }
                            // field 5: packed values
                            if (tag == 42) {
                                // The length prefix becomes a read limit, so the inner loop stops
                                // at the end of the packed block.
                                int limit = input.pushLimit(input.readInt32());
                                // A zero-length packed block leaves the empty list in place
                                // instead of allocating one.
                                if ((mutableBits & 2) != 2 && input.getBytesUntilLimit() > 0) {
                                    packedIds = new ArrayList();
                                    mutableBits |= 2;
                                }
                                while (input.getBytesUntilLimit() > 0)
                                    packedIds.add(Integer.valueOf(input.readInt32()));
                                input.popLimit(limit);
                                continue;
                            }
                            if (input.skipField(tag, unknownWriter)) {
                                continue;
                            }
                        }
                        done = true;
                    }
                    catch (MessageParseException parseException) {
                        // The partly parsed message is attached so callers can inspect what was
                        // read.
                        parseException.unfinishedMessage = this;
                        throw parseException;
                    }
                    catch (IOException iOException) {
                        MessageParseException wrapped = new MessageParseException(iOException.getMessage());
                        wrapped.unfinishedMessage = this;
                        throw wrapped;
                    }
                }
                catch (Throwable failure) {
                    // On failure the lists are still frozen and the unknown bytes captured before
                    // rethrowing, so the attached message stays consistent.
                    if ((mutableBits & 1) == 1)
                        entries = Collections.unmodifiableList(entries);
                    if ((mutableBits & 2) == 2)
                        packedIds = Collections.unmodifiableList(packedIds);
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        unknownWriter.flush();
                    }
                    catch (IOException ignored) {}
                    finally {
                        unknownFields = unknownOutput.toByteBlock();
                    }
                    throw failure;
                }
            }

            if ((mutableBits & 1) == 1)
                entries = Collections.unmodifiableList(entries);

            if ((mutableBits & 2) == 2) {
                packedIds = Collections.unmodifiableList(packedIds);

            }
            try {
                if (false) {
                    throw (IOException) null;
                }
                unknownWriter.flush();
            }
            catch (IOException ignored) {
            }
            finally {
                unknownFields = unknownOutput.toByteBlock();
            }
        }
        catch (Throwable thrown) {
            // Lets checked exceptions from parsing escape without a throws clause.
            throw rethrowUnchecked(thrown);
        }

    }

    public PackedIdList(BuilderBase builder) {
        packedSize = -1;
        initialized = -1;

        memoizedSize = -1;

        unknownFields = builder.unknownFields;
    }

    // rethrows any throwable without a throws clause
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
