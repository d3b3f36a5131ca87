/*
 * Copies a view layout's bounds and four of its handle points, choosing one set of points or the
 * other by the leading flag; one edge is then replaced by a shift value.
 */
import java.awt.Point;

/** A rectangle with four handle points taken from a view layout. */
public class SideHandleRect extends Rect
{
  public Point topHandle;
  public Point bottomHandle;
  public Point leftHandle;
  public Point rightHandle;

  public SideHandleRect(ViewLayout v, boolean leading)
  {
    super(v);
    // When not inverted, leading moves the bottom edge to shiftY and trailing moves the top edge
    // to shiftX. When inverted, the right and left edges are moved instead.
    if(leading)
    {
      leftHandle = v.topLeftCorner;
      rightHandle = v.origin;
      topHandle = v.topLeftHandle;
      bottomHandle = v.rightHandle;
      if(!v.inverted) bottom = v.shiftY;
      else right = v.shiftY;
    }
    else
    {
      leftHandle = v.innerTop;
      rightHandle = v.centerHandle;
      topHandle = v.topHandle;
      bottomHandle = v.bottomHandle;
      if(!v.inverted) top = v.shiftX;
      else left = v.shiftX;
    }
  }
}
