/** Fast 3 dimensional vector type. */
public class Vector3
{
  public float x, y, z;

  /**
   * Returns a new vector and changes neither operand, for example (1,0,0) cross (0,1,0) gives
   * (0,0,1).
   */
  public Vector3 cross(final Vector3 b)
  {
    return new Vector3(y*b.z - z*b.y, z*b.x - x*b.z, x*b.y - y*b.x);
  }

  public float dot(final Vector3 b)
  {
    return x*b.x + y*b.y + z*b.z;
  }

  public void set(float a, float b, float c)
  {
    x = a;
    y = b;
    z = c;
  }

  /**
   * All three components start at 0.
   */
  public Vector3()
  {
  }

  public Vector3(float a, float b, float c)
  {
    set(a, b, c);
  }
}
