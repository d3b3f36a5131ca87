/*
 * An AWT Point that also carries a column and row index; the copy constructor copies all four
 * values.
 */
import java.awt.Point;

public class GridPoint extends Point {
  public int row;
  public int col;

  public GridPoint() {
  }

  public GridPoint(GridPoint p) {
    this(p.col, p.row, p.x, p.y);
  }

  public GridPoint(int nCol, int nRow, int x, int y) {
    super(x, y);
    col = nCol;
    row = nRow;
  }

}
