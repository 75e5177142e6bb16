/*
 * Adapts the array-backed ArrayStore to both java.util.Map and the desugared j$ Map interface.
 * Lookups, containment and single removals go straight to the superclass. compute, merge, forEach
 * and replaceAll use the library's default implementations, which work through this map's own get,
 * put and remove. The entry, key and value views are created on first request and cached in public
 * fields, so later calls return the same object. The bulk key helpers report a change by comparing
 * size before and after.
 */
package unnamed;

import j$.util.Map$_CC;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public class CompactMap extends ArrayStore implements Map, j$.util.Map {
   public EntrySetView entrySetCache;
   public KeySetView keySetCache;
   public ValuesView valuesCache;

   public CompactMap() {
   }

   public CompactMap(int capacity) {
      super(capacity);
   }

   /**
    * Starts with zero capacity and grows while copying; a null source leaves the map empty.
    */
   public CompactMap(CompactMap map) {
      super(0);
      if (map != null) {
         copyFrom(map);
      }
   }

   @Override
   public final Object compute(Object key, BiFunction remappingFunction) {
      // The library default runs the remapping through this map's get, put and remove, so no logic
      // here bypasses ArrayStore.
      return Map$_CC.$default$compute(this, key, remappingFunction);
   }

   @Override
   public final Object computeIfAbsent(Object key, Function mappingFunction) {
      return Map$_CC.$default$computeIfAbsent(this, key, mappingFunction);
   }

   @Override
   public final Object computeIfPresent(Object key, BiFunction remappingFunction) {
      return Map$_CC.$default$computeIfPresent(this, key, remappingFunction);
   }

   @Override
   public final boolean containsKey(Object key) {
      return super.containsKey(key);
   }

   @Override
   public final boolean containsValue(Object value) {
      return super.containsValue(value);
   }

   @Override
   public final Set entrySet() {
      // The view is built once and reused, so every call after the first returns the same instance
      // wrapping this map.
      EntrySetView entries = this.entrySetCache;
      if (entries == null) {
         entries = new EntrySetView(this, 0);
         this.entrySetCache = entries;
      }

      return entries;
   }

   @Override
   public final void forEach(BiConsumer consumer) {
      Map$_CC.$default$forEach(this, consumer);
   }

   @Override
   public final Object get(Object key) {
      return super.get(key);
   }

   @Override
   public final Set keySet() {
      KeySetView keys = this.keySetCache;
      if (keys == null) {
         keys = new KeySetView(this);
         this.keySetCache = keys;
      }

      return keys;
   }

   /**
    * Stops at the first absent key; an empty collection yields true.
    */
   public final boolean containsAllKeys(Collection keys) {
      for (Object key : keys) {
         if (!super.containsKey(key)) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final Object merge(Object key, Object value, BiFunction remappingFunction) {
      return Map$_CC.$default$merge(this, key, value, remappingFunction);
   }

   /**
    * Absent or repeated keys do not change size, so the result is true only if at least one entry
    * was actually removed.
    */
   public final boolean removeAllKeys(Collection keys) {
      int before = this.size;
      for (Object key : keys) {
         super.remove(key);
      }

      return before != this.size;
   }

   @Override
   public final Object remove(Object key) {
      return super.remove(key);
   }

   @Override
   public final void replaceAll(BiFunction function) {
      Map$_CC.$default$replaceAll(this, function);
   }

   public final boolean retainKeys(Collection keys) {
      int before = this.size;

      // Walks from the last index down, so removeAt(i) only shifts entries that have already been
      // checked.
      for(int i = before - 1; i >= 0; --i) {
         if (!keys.contains(this.keyAt(i))) {
            this.removeAt(i);
         }
      }

      return before != this.size;
   }

   @Override
   public final void putAll(Map from) {
      int size = this.size;
      // Grows storage once for the worst case where no keys overlap; shared keys are overwritten
      // by put, so capacity can end up larger than the final size.
      ensureCapacity(from.size() + size);
      for (Map.Entry entry : (Set<Map.Entry>) from.entrySet()) {
         this.put(entry.getKey(), entry.getValue());
      }

   }

   @Override
   public final Collection values() {
      ValuesView values = this.valuesCache;
      if (values == null) {
         values = new ValuesView(this);
         this.valuesCache = values;
      }

      return values;
   }
}
