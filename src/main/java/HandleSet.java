import java.awt.Point;

public class HandleSet extends Rect
{
  public Point topLeftHandle, bottomLeftHandle;
  public Point topRightHandle, bottomRightHandle;
  public Point rightHandle, leftHandle;
  public Point topHandle, bottomHandle;

  public HandleSet(ViewLayout v)
  {
    // Copies the layout bounds; then top and bottom, or left and right when inverted, take shiftY
    // and shiftX.
    super(v);
    // Handles share the layout's Point objects rather than copying them.
    topHandle = v.innerRight;
    leftHandle = v.topCenter;
    topLeftHandle = v.leftHandle;
    topRightHandle = v.rightTopHandle;
    bottomHandle = v.innerBottom;
    rightHandle = v.bottomCenter;
    bottomLeftHandle = v.bottomLeftHandle;
    bottomRightHandle = v.rightBottomHandle;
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
