/*
 * Keeps, for each key, either one scope object or a set of scopes, and turns a single entry into a
 * set only when a different scope is added. add and remove work on one key through the map's
 * lookup. removeScope instead sweeps the whole map and every nested set by scanning their metadata
 * words directly. In each removal path here, a key is dropped once its last scope is gone.
 */
package unnamed

/**
 * Maps each key to a single scope or to a set of scopes.
 */
class ScopeMap {
    val map: ScopeScatterMap = ScopeScatterMap()

    fun add(key: Any?, scope: Any?) {
        val map = this.map
        // findInsertIndex gives the slot of an existing key, or a negative value whose bitwise
        // inverse is the free slot, so -5 means insert at 4.
        val index = map.findInsertIndex(key)
        val inserting = index < 0
        val existing = if (inserting) null else map.values[index]
        val newValue =
            if (existing != null) {
                if (existing is ScopeScatterSet) {
                    existing.add(scope)
                    existing
                } else if (existing !== scope) {
                    val set = ScopeScatterSet()
                    set.add(existing)
                    set.add(scope)
                    set
                } else existing
            } else scope
        if (inserting) {
            val insertIndex = index.inv()
            map.keys[insertIndex] = key
            map.values[insertIndex] = newValue
        } else map.values[index] = newValue
    }

    fun remove(key: Any?, scope: Any?): Boolean {
        val map = this.map
        // A missing key returns false.
        val value = map.get(key) ?: return false
        return if (value is ScopeScatterSet) {
            val removed = value.remove(scope)
            if (removed && value.isEmpty()) map.remove(key)
            removed
        } else if (value == scope) {
            map.remove(key)
            true
        } else false
    }

    /** Removes [scope] from every key and drops keys that are left without scopes. */
    fun removeScope(scope: Any?) {
        val map = this.map
        val metadata = map.metadata
        // Each metadata word covers eight slots, and the word at lastIndex ends the scan.
        val lastIndex = metadata.size - 2
        if (lastIndex >= 0) {
            var i = 0
            while (true) {
                var slot = metadata[i]
                // Skip groups whose slots are all empty or deleted
                if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -9187201950435737472L) {
                    // Gives 8 for every word before the last and 7 for the last: with i equal to
                    // lastIndex, the inverse of 0 is -1, and its top bit shifted down is 1.
                    val bitCount = 8 - ((i - lastIndex).inv() ushr 31)
                    for (j in 0 until bitCount) {
                        // Only slots whose low metadata byte is below 128 are read, and the shift
                        // by 8 below moves to the next slot's byte; the slot index is i times 8
                        // plus j, so word 2, position 3 is index 19.
                        if ((slot and 0xffL) < 128L) {
                            val index = (i shl 3) + j
                            val value = map.values[index]
                            if (value is ScopeScatterSet) {
                                val elements = value.elements
                                val setMetadata = value.metadata
                                val setLastIndex = setMetadata.size - 2
                                if (setLastIndex >= 0) {
                                    var k = 0
                                    while (true) {
                                        var setSlot = setMetadata[k]
                                        // The same word scan runs over the set's metadata to
                                        // remove every element identical to scope.
                                        if (((setSlot.inv() shl 7) and setSlot and -0x7f7f7f7f7f7f7f80L) != -9187201950435737472L) {
                                            val setBitCount = 8 - ((k - setLastIndex).inv() ushr 31)
                                            for (m in 0 until setBitCount) {
                                                if ((setSlot and 0xffL) < 128L) {
                                                    val elementIndex = (k shl 3) + m
                                                    if (elements[elementIndex] === scope) {
                                                        value.removeElementAt(elementIndex)
                                                    }
                                                }
                                                setSlot = setSlot shr 8
                                            }
                                            if (setBitCount != 8) {
                                                break
                                            }
                                        }
                                        if (k == setLastIndex) {
                                            break
                                        }
                                        k++
                                    }
                                }
                                // A set emptied by the sweep drops its key, as remove does.
                                if (value.isEmpty()) {
                                    map.removeValueAt(index)
                                }
                            } else {
                                // A single value is removed only when it is the same object as
                                // scope.
                                if (value === scope) {
                                    map.removeValueAt(index)
                                }
                            }
                        }
                        slot = slot shr 8
                    }
                    // A short count means the last word was just processed, so the sweep ends.
                    if (bitCount != 8) {
                        return
                    }
                }
                if (i == lastIndex) {
                    return
                }
                i++
            }
        }
    }
}
