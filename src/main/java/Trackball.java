/** Takes x-y motion in the view plane, and transforms it into
    an azimuth-elevation spin for a sphere centered on the image. */
public class Trackball
{
  protected Vector3 yAxis, sideAxis, tempVector, eyeVector,
    upVector, xAxis;

  protected static final float TWO_OVER_PI =
    (float)(2.0 / Math.PI);

  protected static final float HALF_PI =
    (float)(Math.PI / 2);

  protected static final float EPSILON =
    1.0e-5F;

  protected static final float DEFAULT_RADIUS =
    255.0F;

  protected float radius = DEFAULT_RADIUS;

  protected ViewOrientation orientation;

  /** Make a new trackball object with the default size. */
  public Trackball()
  {
    xAxis = new Vector3();
    yAxis = new Vector3();
    sideAxis = new Vector3();
    upVector = new Vector3();

    tempVector = new Vector3();
    eyeVector = new Vector3();

    // updateFromOrientation must run before setOrientation, which projects onto the sideAxis,
    // tempVector and upVector it fills.
    updateFromOrientation(new ViewOrientation());

    setOrientation(new ViewOrientation());
  }

  /** Convert (x, y) point relative to trackball center into a trackball
      azimuth-elevation spin.  The spin is returned in the spin point;
      the return value is the z component of the drag direction.  */
  public float mapDragToSpin(final FloatPoint drag, final FloatPoint spin)
  {
    // The drag is lifted into 3D: the view-plane offset along xAxis and yAxis, plus the eye
    // direction scaled by radius times zoom.
    final float
      x = drag.x*xAxis.x + drag.y*yAxis.x + radius*orientation.zoom*eyeVector.x,
      y = drag.x*xAxis.y + drag.y*yAxis.y + radius*orientation.zoom*eyeVector.y,
      z = drag.x*xAxis.z + drag.y*yAxis.z + radius*orientation.zoom*eyeVector.z;

    final float r = (float)Math.sqrt(x*x + y*y);

    // Guards the division by r below; a point on the axis gives no spin.
    if(r < EPSILON)
    {
      spin.x = spin.y = 0;
      return z;
    }

    // Spin length is the angle from the z axis, scaled so a right angle maps to radius; r equal to
    // |z| gives radius/2. Using |z| keeps that angle at most a right angle.
    final float s = (float)Math.atan2(r, Math.abs(z))*TWO_OVER_PI*radius/r;

    spin.x = x*s;
    spin.y = y*s;

    return z;
  }

  /** Return the z component of the x-axis */
  float getAxisXZ()
  {
    return xAxis.z;
  }

  /** Return the z component of the y-axis */
  float getAxisYZ()
  {
    return yAxis.z;
  }

  /** Return the z component of eye direction */
  float getEyeZ()
  {
    return eyeVector.z;
  }

  /**  Return the trackball radius (in screen units). */
  public float getRadius()
  {
    return radius;
  }

  /** Return the current orientation. */
  public ViewOrientation getOrientation()
  {
    return orientation;
  }

  /** Set the trackball radius (in screen units). */
  public void setRadius(final float newRadius)
  {
    // Zero, negative and NaN radii all fall back to 255.
    radius = newRadius > 0 ? newRadius : DEFAULT_RADIUS;
  }

  /** Update the side axis from an orientation angle set*/
  public void updateFromOrientation(final ViewOrientation v)
  {
    // Angles are read as radians; these are the same formulas setOrientation uses for yAxis and
    // eyeVector.
    final float
      C = (float)Math.cos(v.yaw),
      S = (float)Math.sin(v.yaw),
      Cb = (float)Math.cos(v.pitch),
      Sb = (float)Math.sin(v.pitch),
      Cg = (float)Math.cos(v.roll),
      Sg = (float)Math.sin(v.roll);

    final float tt = Sb*Cg;

    /* Current side axis */
    tempVector.set(S*tt - C*Sg, Cb*Cg, C*tt + S*Sg);

    /* Current up axis */
    upVector.set(S*Cb, -Sb, C*Cb);

    // cross returns a new vector, so sideAxis is replaced rather than updated.
    sideAxis = tempVector.cross(upVector);
  }

  /** Set the trackball's orientation. */
  public void setOrientation(final ViewOrientation newOrientation)
  {
    /* Update camera direction vector from orientation angle set and
       reproject x and y axes for the view plane*/

    orientation = newOrientation;

    final float
      C = (float)Math.cos(orientation.yaw),
      S = (float)Math.sin(orientation.yaw),
      Cb = (float)Math.cos(orientation.pitch),
      Sb = (float)Math.sin(orientation.pitch),
      Cg = (float)Math.cos(orientation.roll),
      Sg = (float)Math.sin(orientation.roll);

    final float tt = Sb*Cg;

    /* Current y axis */
    yAxis.set(S*tt - C*Sg, Cb*Cg, C*tt + S*Sg);

    /* Current eye direction */
    eyeVector.set(S*Cb, -Sb, C*Cb);

    /* Current view plane orientation */
    yAxis.set(sideAxis.dot(yAxis), tempVector.dot(yAxis), upVector.dot(yAxis));
    // Both vectors are now expressed in the frame of sideAxis, tempVector and upVector from the
    // last updateFromOrientation call.
    eyeVector.set(sideAxis.dot(eyeVector), tempVector.dot(eyeVector), upVector.dot(eyeVector));

    // A new vector on each call, perpendicular to yAxis and eyeVector.
    xAxis = yAxis.cross(eyeVector);
  }

}
