/*
 * Holds an image as an int pixel array of width times height, together with a floating offset.
 * allocate sets the size, creates the array and resets the offset to getCenter, and addOffset and
 * subtractOffset then move points by that offset. The sized constructor also wraps the array in an
 * AWT Image through MemoryImageSource.
 */
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

public class PixelImage {
  /**
   * Stays at -1 by -1 until allocate runs.
   */
  protected Dimension size = new Dimension( -1, -1);
  protected FloatPoint offset;

  protected int pixels[];
  protected Image image;

  /**
   * Returns false and leaves point unchanged until pixels exist.
   */
  public boolean subtractOffset(FloatPoint point) {
    if (pixels == null)
      return false;

    point.x = point.x - offset.x;
    point.y = point.y - offset.y;

    return true;
  }

  protected boolean allocate(Dimension size) {
    try {
      this.size = size;
      // Multiplying as long avoids int overflow; for example 70000 by 70000 is 4.9 billion, which
      // exceeds Integer.MAX_VALUE and gives false. size has already been replaced when this
      // happens.
      long count = (long) this.size.width * this.size.height;
      if (count > Integer.MAX_VALUE)
        return false;
      pixels = new int[(int) count];
      setOffset(getCenter());
      return true;
    }
    catch (OutOfMemoryError e) {
      return false;
    }
  }

  public FloatPoint getCenter() {
    if (pixels == null) {
      return new FloatPoint(0, 0);
    }
    // The middle of the pixel grid in pixel-center coordinates; for example a width of 4 gives
    // 1.5.
    return new FloatPoint(size.width / 2.0f - 0.5f, size.height / 2.0f - 0.5f);
  }

  public Dimension getSize() {
    return size;
  }

  public FloatPoint getOffset() {
    return offset;
  }

  public int[] getPixels() {
    return pixels;
  }

  public Image getImage() {
    return image;
  }

  public boolean addOffset(FloatPoint point) {
    if (pixels == null)
      return false;

    point.x = point.x + offset.x;
    point.y = point.y + offset.y;

    return true;
  }

  public void setOffset(FloatPoint offset) {
    this.offset = offset;
  }

  public PixelImage(Dimension size) {
    offset = new FloatPoint(0, 0);
    allocate(size);

    this.image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(
        this.size.width, this.size.height, pixels, 0, this.size.width));
  }

  public PixelImage() {
    offset = new FloatPoint(0, 0);
  }
}
