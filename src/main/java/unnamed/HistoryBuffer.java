/*
 * Holds a position, a second x/y pair and a cursor over an int array. advance counts calls and
 * moves the index one slot only when the count exceeds its argument: forward for non-negative
 * arguments and backward for negative ones, wrapping at either end. setValues must run before
 * advance or isFull, because both read values.length. keys and extras are allocated at capacity
 * length on the first store.
 */
package unnamed;

public class HistoryBuffer {
  private int posX;
  private int posY;
  private int velX;
  private int velY;

  private int index;
  private int count;
  private int limit;

  private int capacity;

  private int[] values;
  private byte[] extras;

  private byte[] keys;

  public HistoryBuffer() {
  }

  public HistoryBuffer(int bufferSize) {
    setCapacity(604);
  }

  protected void setCapacity(int bufferSize) {
    capacity = bufferSize;
  }

  public final int getPosX() {
    return posX;
  }

  public final int getPosY() {
    return posY;
  }

  public final void move(int x, int y) {
    posX += x;
    posY += y;
  }

  public final void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  public final int getVelX() {
    return velX;
  }

  public final int getVelY() {
    return velY;
  }

  public final void setScreenPos(int x, int y) {
    velX = x;
    velY = y;
  }

  public final int[] getValues() {
    return values;
  }

  public final int getCapacity() {
    return capacity;
  }

  public final int getIndex() {
    return index;
  }

  public final int getCount() {
    return count;
  }

  public final void setIndex(int i) {
    index = i;
  }

  public final void resetCount(int i) {
    count = limit = i;
  }

  public final void setValues(int[] a) {
    resetCount(0);

    values = a;
    index = 0;
  }

  public final int getKey(int i) {
    return keys[i];
  }

  public final int getExtra(int i) {
    return extras[i];
  }

  public final void store(int i, byte key, byte extra) {
    // When capacity has changed, both arrays are replaced, which drops earlier entries.
    if (keys == null || keys.length != capacity) {
      keys = new byte[capacity];
      extras = new byte[capacity];
    }
    keys[i] = key;
    extras[i] = extra;
  }

  public final boolean isFull() {
    // True only on the last slot when count equals the last step size.
    return index == values.length - 1 && count == limit;
  }

  /**
   * With i = 2 the index moves on every third call: count goes 1, 2, 3, and at 3 > 2 it steps and
   * count returns to 0.
   */
  public final void advance(int i) {

    if (i < 0) {
      i = -i;
      if (i < 0) advance(-i);
      else if (++count > i) {
        index = index > 0 ? index - 1 : values.length - 1;
        count = 0;
        limit = i;
      }
      return;
    }
    if (++count > i) {
      index = index < values.length - 1 ? index + 1 : 0;
      limit = i;
      count = 0;
    }
  }
}
