/*
 * Immutable record of a UUID with an optional user id and customer number, compared, hashed and
 * printed over all three fields.
 */
package unnamed;

import java.util.UUID;

public final class StorageUserData {

  public final UUID id;
  public final String userId;
  public final String customerNumber;

  public StorageUserData(UUID uuid, String userId, String customerNumber) {
    // The id must not be null; checkNotNullParameter throws before any field is set, while the two
    // strings may be null.
    Intrinsics.checkNotNullParameter(uuid, "id");
    this.id = uuid;
    this.userId = userId;
    this.customerNumber = customerNumber;
  }

  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof StorageUserData)) {
      return false;
    }

    StorageUserData storageUserData = (StorageUserData) obj;
    if (!Intrinsics.areEqual(this.id, storageUserData.id)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.userId, storageUserData.userId)) {
      return false;
    }
    return Intrinsics.areEqual(this.customerNumber, storageUserData.customerNumber);
  }

  public final int hashCode() {
    int hashCode = this.id.hashCode() * 31;
    String str = this.userId;
    // A null string contributes 0; e.g. with both strings null the hash is the id hash × 31 × 31.
    int hashCode2 = (hashCode + (str == null ? 0 : str.hashCode())) * 31;
    String str2 = this.customerNumber;
    return hashCode2 + (str2 != null ? str2.hashCode() : 0);
  }

  public final String toString() {
    StringBuilder sb = new StringBuilder("StorageUserData(id=");
    sb.append(this.id);
    sb.append(", userId=");
    sb.append(this.userId);
    sb.append(", customerNumber=");
    return StringUtils2.finishString(sb, this.customerNumber, ")");
  }
}
