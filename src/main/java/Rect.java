/** A general rectangle class used for laying out components. */
public class Rect
{
  public int left, top, right, bottom;

  public int getWidth()
  {
    // Edges are not ordered; right below left gives a negative width.
    return right-left;
  }

  public int getHeight()
  {
    return bottom-top;
  }

  public Rect(int l, int t, int r, int b)
  {
    left = l;
    top = t;
    right = r;
    bottom = b;
  }

  public Rect(Rect r)
  {
    this(r.left, r.top, r.right, r.bottom);
  }
}
