/*
 * Writes UUIDs in their standard 36-character string form and parses that form back, through one
 * shared instance whose descriptor is named after this class.
 */
package unnamed;

import java.util.UUID;

public final class UuidSerializer implements ValueSerializer {
  public static final UuidSerializer INSTANCE = new UuidSerializer();
  public static final PrimitiveDescriptor descriptor;

  @Override
  public final TypeDescriptor getDescriptor() {
    return descriptor;
  }

  static {
    descriptor = Descriptors.named(UuidSerializer.class.getName());
  }

  @Override
  public final Object deserialize(ValueDecoder decoder) {
    NullChecks.checkParameter(decoder, "decoder");
    // Text that is not a valid UUID makes fromString throw IllegalArgumentException.
    UUID uuidFromString = UUID.fromString(decoder.readString());
    NullChecks.checkResult(uuidFromString, "fromString(...)");
    return uuidFromString;
  }

  @Override
  public final void serialize(ValueEncoder encoder, Object value) {
    UUID uuid = (UUID) value;
    NullChecks.checkParameter(encoder, "encoder");
    // The value is cast to UUID before the null checks, so a value that is not a UUID fails with
    // ClassCastException first.
    NullChecks.checkParameter(uuid, "value");
    String string = uuid.toString();
    NullChecks.checkResult(string, "toString(...)");
    encoder.writeString(string);
  }
}
