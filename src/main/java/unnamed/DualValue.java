package unnamed;

/**
 * Yields a value whose first read returns the starting value and later reads return initial,
 * unless useAlternate is set.
 */
public final class DualValue {
  public int current = 2;
  public boolean primed = false;
  public int initial = 2;
  public boolean useAlternate = false;
  public int alternate = 2;

  public DualValue( int capacity ) {
    this.current = 2;
  }

  /**
   * The switch to initial happens after result is taken, so it only affects later calls.
   */
  public final int next() {
    int result = this.useAlternate ? this.alternate : this.current;
    if( !this.primed ) {
      this.current = this.initial;
      this.primed = true;
    }
    return result;
  }

  /** Same as next(). */
  public final int getValue() {
    return next();
  }

  /** Same as next(): the slot value sent as one byte. */
  public final int getByteCount() {
    return next();
  }
}
