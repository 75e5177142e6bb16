/*
 * Keeps the given entry when its value equals the key; otherwise, or when it is null, makes a new
 * SimpleValueEntry.
 */
package unnamed;

public final class ValueEntryFactory extends EntryFactory {
  @Override
  public final ValueEntry obtainEntry(Object key, ValueEntry entry) {
    return entry == null || !Intrinsics.areEqual(entry.getValue(), key) ? new SimpleValueEntry(key) : entry;
  }

  public ValueEntryFactory(Scope scope) {
    super(scope);
  }
}
