/*
 * Builds a rectangle from a view layout's bounds and eight of its handle points; the layout's
 * inverted flag picks whether the two shift values replace the vertical or the horizontal edges.
 */
import java.awt.Point;

public class HandleSet extends Rect
{
  public Point topLeftHandle, bottomLeftHandle;
  public Point rightTopHandle, bottomRightHandle;
  public Point rightHandle, centerHandle;
  public Point topHandle, rightBottomHandle;

  public HandleSet(ViewLayout v)
  {
    super(v);
    // These fields hold the layout's own Point objects, so later moves of those points show here
    // too.
    topHandle = v.innerRight;
    centerHandle = v.topCenter;
    topLeftHandle = v.leftHandle;
    rightTopHandle = v.rightTopHandle;
    bottomLeftHandle = v.innerBottom;
    rightHandle = v.bottomCenter;
    bottomRightHandle = v.bottomLeftHandle;
    rightBottomHandle = v.rightBottomHandle;
    if(!v.inverted)
    {
      top = v.shiftY;
      bottom = v.shiftX;
    }
    else
    {
      left = v.shiftY;
      right = v.shiftX;
    }
  }
}
