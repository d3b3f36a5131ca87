/*
 * A mutable point with float coordinates, convertible to and from an AWT Point by rounding each
 * coordinate.
 */
import java.awt.Point;

public class FloatPoint {
  public float x;
  public float y;

  public Point toPoint() {
    return new Point(Math.round(this.x), Math.round(this.y));
  }

  public FloatPoint(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public FloatPoint(Point p) {
    this(p.x, p.y);
  }

  public FloatPoint() {
  }
}
