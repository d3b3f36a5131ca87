/** General utility functions for math related operations.
*/
public final class MathUtils
{
  /** Clamp a value between two boundary values. */
  public static final float clamp(final float value,
    final float lowerLimit, final float upperLimit)
  {
    // If lowerLimit exceeds upperLimit, the result is always upperLimit.
    return Math.min(Math.max(value, lowerLimit), upperLimit);
  }

  /** Clamp a value between two boundary values. */
  public static final int clamp(final int value,
    final int lowerLimit, final int upperLimit)
  {
    return Math.min(Math.max(value, lowerLimit), upperLimit);
  }

  /** Wrap a value around the interval lo <= value < hi. */
  public static final float wrap(final float value,
    final float lowerLimit, final float upperLimit)
  {
    // Example: wrap(370, 0, 360) gives 10, wrap(-10, 0, 360) gives 350.
    final float range = upperLimit-lowerLimit;
    return ((value-lowerLimit)%range + range)%range + lowerLimit;
  }

}
