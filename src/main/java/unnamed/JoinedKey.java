package unnamed;

/**
 * Two keys joined into one for use in a hash lookup map; equality and hash code use both parts.
 */
public final class JoinedKey {
  public final Object left;
  public final Object right;

  /**
   * Takes an Integer for left, though the field and equals accept any object.
   */
  public JoinedKey(Integer left, Object right) {
    this.left = left;
    this.right = right;
  }

  @Override
  public final boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof JoinedKey)) {
      return false;
    }
    JoinedKey other = (JoinedKey) object;
    return RuntimeChecks.areEqual(left, other.left) && RuntimeChecks.areEqual(right, other.right);
  }

  @Override
  public final int hashCode() {
    // Combines the parts as left * 31 + right, e.g. left 2 and a right hash of 5 give 67.
    return hashCodeOfObject(left) * 31 + hashCodeOfObject(right);
  }

  // Enums hash by ordinal, null hashes to 0.
  private static int hashCodeOfObject(Object object) {
    if (object instanceof Enum<?>) {
      return ((Enum<?>) object).ordinal();
    } else {
      return object != null ? object.hashCode() : 0;
    }
  }

  @Override
  public final String toString() {
    return "JoinedKey(left=" + left + ", right=" + right + ')';
  }
}
