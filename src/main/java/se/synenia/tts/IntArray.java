/*
 * Stores ints in an array that doubles when full, so each add costs constant time on average,
 * while clear keeps the array and resets only the count.
 */
package se.synenia.tts;

import java.util.Arrays;

/** A growable list of ints. */
public class IntArray {
  /**
   * The capacity starts at 16 and grows to 32, then 64.
   */
  private int[] values = new int[16];
  private int size;

  public void add(int value) {
    if (size == values.length) {
      values = Arrays.copyOf(values, size * 2);
    }
    values[size++] = value;
  }

  public int get(int index) {
    if (index >= size) {
      throw new IndexOutOfBoundsException("index " + index + ", size " + size);
    }
    return values[index];
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  /**
   * Old values stay in the array until later adds overwrite them.
   */
  public void clear() {
    size = 0;
  }
}
