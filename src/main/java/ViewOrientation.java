/** Essentially a tuple of view orientation angles and zoom.
  */
public class ViewOrientation
{
  public float zoom, yaw, pitch, roll;

  protected static final float DEG_TO_RAD =
    (float)(Math.PI/180.0);

  /**
   * Returns a new object and leaves this one in degrees. Zoom is copied unscaled, so an
   * orientation with yaw 180 gives about 3.14159.
   */
  public ViewOrientation toRadians()
  {
    return new ViewOrientation(yaw*DEG_TO_RAD, pitch*DEG_TO_RAD,
      roll*DEG_TO_RAD, zoom);
  }

  /**
   * The parameter order is yaw, pitch, roll, zoom, which differs from the order of the fields.
   */
  public ViewOrientation(float yaw, float pitch, float roll, float zoom)
  {
    this.yaw = yaw;
    this.pitch = pitch;
    this.roll = roll;
    this.zoom = zoom;
  }

  public ViewOrientation()
  {
    // The default has zero angles and a zoom of 1.
    this(0, 0, 0, 1.0F);
  }

  public ViewOrientation(ViewOrientation o)
  {
    this(o.yaw, o.pitch, o.roll, o.zoom);
  }
}
