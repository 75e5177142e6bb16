/*
 * Builds and merges one of three lite protocol-buffer-style message types chosen by kind: 0 is an
 * int plus a list, 1 a list plus an int, and 2 an int plus a nested child. clone,
 * mergeFromMessage, mergeFromInput and build each switch on kind and call the matching build or
 * merge helper. State is shared through bitField, intValue and elements. bitField mixes presence
 * of the int with ownership of the list, and the bit positions differ between kinds 0 and 1.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MessageBuilder extends MessageBuilderBase {
    /**
     * Kind 0: bit 1 means intValue is set and bit 2 means elements is a private mutable copy. Kind
     * 1: bit 1 means the list is a private copy and bit 2 means intValue is set. Kind 2: bit 1
     * means the int is set and bit 2 means the child is set.
     */
    public int bitField;
    public final int kind;
    // A List for kinds 0 and 1, a NestedMessage for kind 2
    public Object elements = Collections.emptyList();
    /**
     * Stays -1 until a merge sets it; the presence bit, not this value, shows whether it was set.
     */
    public int intValue = -1;

    public MessageBuilder(int i) {
        super();
        this.kind = i;
        // Kind 1 keeps the empty list from the field initializer.
        if (i == 2) {
            this.elements = NestedMessage.DEFAULT_INSTANCE;
        } else if (i != 1) {
            this.elements = Collections.emptyList();
        }
    }

    @Override
    public final Object clone() {
        switch (this.kind) {
            case 0: {
                MessageBuilder messageBuilder = new MessageBuilder(0);
                messageBuilder.mergeIntWithList(buildIntWithList());
                return messageBuilder;
            }
            case 1: {
                MessageBuilder messageBuilder = new MessageBuilder(1);
                messageBuilder.mergeListWithInt(buildListWithInt());
                return messageBuilder;
            }
            default: {
                MessageBuilder messageBuilder = new MessageBuilder(2);
                messageBuilder.mergeIntWithChild(buildIntWithChild());
                return messageBuilder;
            }
        }
    }

    @Override
    public final MessageBuilderBase mergeFromMessage(LiteMessage message) {
        int i = this.kind;
        switch (i) {
            case 0:
                mergeIntWithList((IntWithListMessage) message);
                return this;
            case 1:
                mergeListWithInt((ListWithIntMessage) message);
                return this;
            default:
                mergeIntWithChild((IntWithChildMessage) message);
                return this;
        }
    }

    @Override
    public final BuilderContract mergeFromInput(CodedInput input, ExtensionRegistry registry) throws InvalidMessageException {
        int i = this.kind;
        switch (i) {
            case 0: {
                // On a parse error, the partly read message carried by the exception is merged
                // before the exception is rethrown, so fields read before the failure stay in this
                // builder.
                IntWithListMessage partial = null;
                IntWithListMessage parsed;
                try {
                    try {
                        parsed = (IntWithListMessage) IntWithListMessage.PARSER.parsePartialFrom(input, registry);
                    } catch (InvalidMessageException e) {
                        partial = (IntWithListMessage) e.partialMessage;
                        throw e;
                    }
                } catch (Throwable th) {
                    if (partial != null) {
                        mergeIntWithList(partial);
                    }
                    throw th;
                }
                mergeIntWithList(parsed);
                return this;
            }
            case 1: {
                ListWithIntMessage partial = null;
                ListWithIntMessage parsed;
                try {
                    try {
                        parsed = (ListWithIntMessage) ListWithIntMessage.PARSER.parsePartialFrom(input, registry);
                    } catch (InvalidMessageException e) {
                        partial = (ListWithIntMessage) e.partialMessage;
                        throw e;
                    }
                } catch (Throwable th) {
                    if (partial != null) {
                        mergeListWithInt(partial);
                    }
                    throw th;
                }
                mergeListWithInt(parsed);
                return this;
            }
            default: {
                IntWithChildMessage partial = null;
                IntWithChildMessage parsed;
                try {
                    try {
                        parsed = (IntWithChildMessage) IntWithChildMessage.PARSER.parsePartialFrom(input, registry);
                    } catch (InvalidMessageException e) {
                        partial = (IntWithChildMessage) e.partialMessage;
                        throw e;
                    }
                } catch (Throwable th) {
                    if (partial != null) {
                        mergeIntWithChild(partial);
                    }
                    throw th;
                }
                mergeIntWithChild(parsed);
                return this;
            }
        }
    }

    @Override
    public final MessageContract build() {
        switch (this.kind) {
            case 0: {
                IntWithListMessage message = buildIntWithList();
                if (!message.isInitialized()) {
                    // build rejects a message whose isInitialized check fails; the build helpers
                    // never make this check themselves.
                    throw new UninitializedException();
                }
                return message;
            }
            case 1: {
                ListWithIntMessage message = buildListWithInt();
                if (!message.isInitialized()) {
                    throw new UninitializedException();
                }
                return message;
            }
            default: {
                IntWithChildMessage message = buildIntWithChild();
                if (!message.isInitialized()) {
                    throw new UninitializedException();
                }
                return message;
            }
        }
    }

    /**
     * Only the presence bits are copied into the message, bit 1 for the int and bit 2 for the
     * child; the child object is shared, not copied.
     */
    public final IntWithChildMessage buildIntWithChild() {
        IntWithChildMessage message = new IntWithChildMessage(this);
        int bits = this.bitField;
        int toBits = 1;
        if ((bits & 1) != 1) {
            toBits = 0;
        }
        message.intValue = this.intValue;
        if ((bits & 2) == 2) {
            toBits |= 2;
        }
        message.child = (NestedMessage) this.elements;
        message.bitField = toBits;
        return message;
    }

    public final IntWithListMessage buildIntWithList() {
        IntWithListMessage message = new IntWithListMessage(this);
        int bits = this.bitField;
        int toBits = 1;
        if ((bits & 1) != 1) {
            toBits = 0;
        }
        message.intValue = this.intValue;
        // A privately owned list is wrapped read-only and its ownership bit cleared, so the
        // message and the builder share one list and the next append copies it first. Example:
        // bitField 3 becomes 1, and the message gets bitField 1.
        if ((bits & 2) == 2) {
            this.elements = Collections.unmodifiableList((List) this.elements);
            this.bitField &= -3;
        }
        message.items = (List) this.elements;
        message.bitField = toBits;
        return message;
    }

    public final ListWithIntMessage buildListWithInt() {
        ListWithIntMessage message = new ListWithIntMessage(this);
        int bits = this.bitField;
        int toBits = 1;
        // For kind 1 the roles swap: bit 1 marks list ownership and is cleared after freezing,
        // while bit 2 marks the int and becomes bit 1 in the message. Example: bitField 3 leaves
        // the builder at 2 and gives the message bitField 1.
        if ((bits & 1) == 1) {
            this.elements = Collections.unmodifiableList((List) this.elements);
            this.bitField &= -2;
        }
        message.items = (List) this.elements;
        if ((bits & 2) != 2) {
            toBits = 0;
        }
        message.intValue = this.intValue;
        message.bitField = toBits;
        return message;
    }

    public final void mergeIntWithChild(IntWithChildMessage message) {
        // Merging the default instance changes nothing, not even the unknown fields.
        if (message == IntWithChildMessage.DEFAULT_INSTANCE) {
            return;
        }
        int bits = message.bitField;
        if ((bits & 1) == 1) {
            int i = message.intValue;
            this.bitField |= 1;
            this.intValue = i;
        }
        if ((bits & 2) == 2) {
            NestedMessage child = message.child;
            // When a non-default child is already set, the existing child and then the incoming
            // one are merged into a new child; otherwise the incoming child replaces the stored
            // one.
            if ((this.bitField & 2) == 2) {
                NestedMessage current = (NestedMessage) this.elements;
                if (current != NestedMessage.DEFAULT_INSTANCE) {
                    NestedMessageBuilder builder = NestedMessageBuilder.newBuilder();
                    builder.mergeFrom(current);
                    builder.mergeFrom(child);
                    child = builder.buildPartial();
                }
            }
            this.elements = child;
            this.bitField |= 2;
        }
        // Unknown fields are appended, so they are carried through the merge.
        this.unknownFields = this.unknownFields.concat(message.unknownFields);
    }

    public final void mergeIntWithList(IntWithListMessage message) {
        if (message == IntWithListMessage.DEFAULT_INSTANCE) {
            return;
        }
        if ((message.bitField & 1) == 1) {
            int i = message.intValue;
            this.bitField |= 1;
            this.intValue = i;
        }
        // An empty incoming list leaves elements unchanged. If this list is empty, the incoming
        // list is shared without copying and the ownership bit is cleared. Otherwise a private
        // ArrayList copy is made once, its bit is set, and the incoming items are appended; for
        // example [a] merged with [b, c] gives [a, b, c].
        if (!message.items.isEmpty()) {
            if (((List) this.elements).isEmpty()) {
                this.elements = message.items;
                this.bitField &= -3;
            }
            else {
                if ((this.bitField & 2) != 2) {
                    this.elements = new ArrayList((List) this.elements);
                    this.bitField |= 2;
                }
                ((List) this.elements).addAll(message.items);
            }
        }
        this.unknownFields = this.unknownFields.concat(message.unknownFields);
    }

    public final void mergeListWithInt(ListWithIntMessage message) {
        if (message == ListWithIntMessage.DEFAULT_INSTANCE) {
            return;
        }
        // Same list rule as for kind 0, but ownership is tracked in bit 1.
        if (!message.items.isEmpty()) {
            if (((List) this.elements).isEmpty()) {
                this.elements = message.items;
                this.bitField &= -2;
            }
            else {
                if ((this.bitField & 1) != 1) {
                    this.elements = new ArrayList((List) this.elements);
                    this.bitField |= 1;
                }
                ((List) this.elements).addAll(message.items);
            }
        }
        // Presence of the incoming int, bit 1 in the message, becomes bit 2 in this builder.
        if ((message.bitField & 1) == 1) {
            int i = message.intValue;
            this.bitField |= 2;
            this.intValue = i;
        }
        this.unknownFields = this.unknownFields.concat(message.unknownFields);
    }
}
