/*
 * Holds one tile's bounds, its named corner and handle points, an inverted flag and two shift
 * values. HandleSet and SideHandleRect copy its bounds and share its Point objects.
 */
import java.awt.Point;

/** One tile of the view: its bounds, its corners, where the line
    crosses it, and the texture steps its spans are drawn with. */
public class ViewLayout extends Rect
{

  public static final boolean USE_LEGACY = false;

  public static final boolean ENABLED = true;

  public static final int NONE = 0;
  public static final int HAS_FRAME = 1;

  /**
   * The sizes below are derived from this gap of 8 pixels.
   */
  public static final int HANDLE_GAP = 8;
  /**
   * 8*4 gives 32.
   */
  public static final int FRAME_SIZE = HANDLE_GAP*4;
  /**
   * 8+4 gives 12, and the two gaps after it come to 20 and 24.
   */
  public static final int SMALL_GAP = HANDLE_GAP + 4;
  public static final int MEDIUM_GAP = SMALL_GAP + 8;
  public static final int LARGE_GAP = MEDIUM_GAP + 4;
  /**
   * 6*8 gives 48.
   */
  public static final int WIDE_SIZE = 6*HANDLE_GAP;
  /**
   * This evaluates left to right as 48*5 = 240, then 240/6 = 40, so no rounding is lost.
   */
  public static final int HALF_WIDE = WIDE_SIZE*5/6;
  /**
   * 48*3 = 144, then 144/4 = 36.
   */
  public static final int THREE_QUARTER = WIDE_SIZE*3/4;
  /**
   * These come to 16, 2 and 4.
   */
  public static final int EDGE_GAP = 2*HANDLE_GAP;
  public static final int CORNER_GAP = HANDLE_GAP/4;
  public static final int HANDLE_RADIUS = HANDLE_GAP/2;

  public GridPoint topLeftCorner, bottomLeftCorner, topRightCorner,
  bottomRightCorner, centerIcon, topLeftIcon, topRightIcon,
  bottomLeftIcon, bottomRightIcon, rotateIcon;

  public Point topCenter, bottomCenter, centerHandle;
  public Point innerTop, innerBottom, innerRight;
  public Point topLeftHandle, bottomLeftHandle, leftHandle;
  public Point topHandle, rightHandle, bottomHandle;
  public Point rightTopHandle, rightBottomHandle;
  public Point origin = new Point(0, 0);

  public boolean inverted;
  public int mode;
  public int shiftX, shiftY;

  public ViewLayout()
  {
    // The bounds start as a zero-size rectangle at the origin until the caller sets them.
    super(0, 0, 0, 0);

    // Every Point handle starts non-null at (0, 0); the GridPoint corners and crossings are left null.
    rightHandle = new Point(0, 0);
    rightTopHandle = new Point(0, 0);
    rightBottomHandle = new Point(0, 0);
    topHandle = new Point(0, 0);
    bottomHandle = new Point(0, 0);
    topCenter = new Point(0, 0);
    bottomCenter = new Point(0, 0);
    centerHandle = new Point(0, 0);
    innerRight = new Point(0, 0);
    innerBottom = new Point(0, 0);
    innerTop = new Point(0, 0);
    bottomLeftHandle = new Point(0, 0);
    leftHandle = new Point(0, 0);
    topLeftHandle = new Point(0, 0);
  }
}
