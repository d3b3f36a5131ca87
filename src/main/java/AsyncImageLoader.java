/*
 * Loads an image on a background thread that the constructor starts. run calls loadImage, which
 * reads and checks a FileHeader, copies its mode, radius, orientation and pivot values into
 * fields, skips the sections the header describes, and reads dataSize bytes. It transforms those
 * bytes in place with a DesCipher and decodes them into the inherited pixel array through
 * grabPixels. The volatile status lets other threads poll progress: it stays at the loading value
 * while work runs and ends at STATUS_OK or STATUS_ERROR. Loading failures return false instead of
 * throwing.
 */
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AsyncImageLoader extends PixelImage implements Runnable {

  /**
   * Set only by applyHeader, to MODE_STATIC, MODE_LOOPED, or the bare value 1 when the header sets
   * neither flag; isStatic and isLooped test it.
   */
  protected int mode;

  protected static final int MODE_STATIC = 0;
  protected static final int MODE_LOOPED = 2;

  public FloatPoint getOffset() {
    return offset;
  }

  /**
   * PixelImage.allocate calls setOffset(getCenter()), so this override sets the starting offset
   * once applyHeader has set the mode.
   */
  public FloatPoint getCenter() {
    if (this.isStatic() && pixels != null) {
      return new FloatPoint(size.width / 2.0f - 0.5f, size.width / 2.0f - 0.5f);
    }
    else {
      return super.getCenter();
    }
  }

  public ViewOrientation getInitialOrientation() {
    return new ViewOrientation(initialOrientation);
  }

  public float getPivotY() {
    return pivotY;
  }

  public float getPivotX() {
    return pivotX;
  }

  protected float radius;

  public float getRadius() {
    return radius;
  }

  protected ViewOrientation currentOrientation;

  protected ViewOrientation initialOrientation;

  public ViewOrientation getCurrentOrientation() {
    return new ViewOrientation(currentOrientation);
  }

  public static final int STATUS_OK = 0;
  /**
   * STATUS_PENDING and STATUS_LOADING share the value 1, so a caller comparing getStatus to
   * STATUS_PENDING sees the loading state.
   */
  public static final int STATUS_PENDING = 1;
  protected static final int STATUS_LOADING = 1;
  public static final int STATUS_ERROR = -1;

  /**
   * Volatile because run writes it on the loader thread while getStatus may read it from any other
   * thread.
   */
  protected volatile int status = STATUS_LOADING;

  public int getStatus() {
    return status;
  }

  protected URL sourceUrl;

  public URL getSourceUrl() {
    return sourceUrl;
  }

  public boolean isLooped() {
    return mode == MODE_LOOPED;
  }

  public boolean isStatic() {
    return mode == MODE_STATIC;
  }

  protected boolean loadImage(URL url) {
    // Try-with-resources closes the stream on every return path, including the early false
    // returns.
    try (InputStream in = url.openStream()) {

      FileHeader header = new FileHeader();

      if (!readHeader(header, in))
        return false;
      if (header.version < FileHeader.MIN_VERSION)
        return false;
      if (header.dataSize <= 0)
        return false;
      if (header.dimensions == 0)
        return false;

      if (!applyHeader(header))
        return false;

      // sin wraps the same stream as in, so skips through either object advance one shared
      // position. The skips must follow the file order: a 4-byte entry per table, then the table
      // bytes, the header skip, the blocks, the extra section, and finally the data.
      DataInputStream sin = new DataInputStream(in);

      sin.skipBytes(header.tableCount * 4);
      sin.skipBytes(header.tableSize);

      if (!skipHeaderBytes(header, in))
        return false;
      if (!skipBlocks(header, in))
        return false;

      sin.skipBytes(header.extraSize);

      // readBytes returns exactly dataSize bytes or throws EOFException, which the IOException
      // handler below turns into false.
      byte data[] = readBytes(sin, header.dataSize);

      // Transforms the data in place, one 8-byte block at a time, using a fixed key.
      new DesCipher( -4427970394437748728L).cryptBlocks(data);

      // Width comes from the low 16 bits and height from the high 16 bits; for example 0x01E00280
      // gives width 640 and height 480.
      Dimension size = new Dimension( (header.dimensions & 0xffff), (header.dimensions >> 16) & 0xffff);

      // The static flag picks the decoder: the default Toolkit decodes the byte array directly,
      // otherwise ImageUrlConnection is built from the URL and the data.
      if (useToolkitDecoder) {
        Image image = Toolkit.getDefaultToolkit().createImage(data);
        if (!grabPixels(image.getSource(), size)) {
          return false;
        }
      }
      else {
        ImageUrlConnection conn = new ImageUrlConnection(url, data);
        if (!grabPixels(conn.image.getSource(), size)) {
          return false;
        }
      }
    }
    catch (java.io.IOException e) {
      return false;
    }

    return true;
  }

  /**
   * Copies in chunks of at most 8192 bytes until length bytes are read; for example a length of
   * 20000 needs at least reads of 8192, 8192 and 3616. A read that returns -1 early throws
   * EOFException.
   */
  private static byte[] readBytes(InputStream in, int length) throws IOException {
    byte chunk[] = new byte[Math.min(length, 8192)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
    int remaining = length;
    while (remaining > 0) {
      int nRead = in.read(chunk, 0, Math.min(chunk.length, remaining));
      if (nRead < 0)
        throw new java.io.EOFException();
      out.write(chunk, 0, nRead);
      remaining -= nRead;
    }
    return out.toByteArray();
  }

  protected boolean skipHeaderBytes(FileHeader header, InputStream in) {
    try {
      DataInputStream sin = new DataInputStream(in);
      sin.skipBytes(header.headerSkip);
    }
    catch (java.io.IOException e) {
      return false;
    }
    return true;
  }

  protected boolean readHeader(FileHeader header, InputStream in) {
    return header.read(in);
  }

  /**
   * The four header sizes are added up and skipped in one call; for example 10, 20, 30 and 4 skip
   * 64 bytes.
   */
  protected boolean skipBlocks(FileHeader header, InputStream in) {
    try {
      int skip = header.skipA + header.extraLength + header.paletteSize + header.paletteCount;
      DataInputStream sin = new DataInputStream(in);
      sin.skipBytes(skip);
    }
    catch (IOException e) {
      return false;
    }

    return true;
  }

  /**
   * Adds the stored offset to point in place. A non-static image without recenter returns false
   * and leaves point unchanged. A static image with recenter also adds half the height using
   * integer division, so a height of 481 adds 240.
   */
  public boolean applyOffset(FloatPoint point, boolean recenter) {
    if (pixels == null)
      return false;
    if (!this.isStatic() && !recenter)
      return false;

    point.x += offset.x;
    point.y += offset.y;

    if (this.isStatic() && recenter) {
      point.y += size.height / 2;
    }

    return true;
  }

  /**
   * Cleared when run finishes and by stop, so a non-null value means loading may still be running.
   */
  private volatile Thread loaderThread;

  public void run() {
    // With no URL the status goes straight to error and nothing is loaded.
    if (sourceUrl == null) {
      status = STATUS_ERROR;
      return;
    }

    status = STATUS_LOADING;
    boolean loaded = loadImage(sourceUrl);
    loaderThread = null;
    status = loaded ? STATUS_OK : STATUS_ERROR;
  }

  /**
   * Compares the runtime version string lexicographically against "1.1" and decides the decoder
   * once, when the class loads.
   */
  private static boolean useToolkitDecoder = System.getProperty("java.version").compareTo("1.1") >= 0;

  /**
   * allocate sets this.size and a fresh pixel array, and the grabber writes straight into that
   * array with a scan width equal to the image width. grabPixels blocks until decoding ends; an
   * ABORT status or an interrupt, such as one from stop, gives false.
   */
  protected boolean grabPixels(ImageProducer producer, Dimension size) {
    try {
      if (!allocate(size))
        return false;

      PixelGrabber grabber = new PixelGrabber(producer,
                                              0, 0, this.size.width, this.size.height, this.getPixels(),
                                              0, this.size.width);

      grabber.grabPixels();

      if ( (grabber.status() & ImageObserver.ABORT) != 0) {
        return false;
      }
    }
    catch (InterruptedException e) {
      return false;
    }

    return true;
  }

  protected float pivotX;
  protected float pivotY;

  /**
   * The initial pitch is negated and the current zoom is fixed at 1 before both orientations are
   * converted to radians. This method always returns true.
   */
  protected boolean applyHeader(FileHeader header) {
    if (header.isStatic) {
      mode = MODE_STATIC;
    }
    else if (header.isLooped) {
      mode = MODE_LOOPED;
    }
    else {
      mode = 1;
    }

    radius = header.radius;

    currentOrientation = new ViewOrientation(header.currentYaw, header.currentPitch, header.currentRoll,
        1f).toRadians();

    initialOrientation = new ViewOrientation(header.initialYaw, -header.initialPitch, header.initialRoll,
        header.initialZoom).toRadians();

    pivotX = header.pivotX;
    pivotY = header.pivotY;
    return true;
  }

  /**
   * Interrupts the loader thread, which ends a blocking grabPixels with false and so sets the
   * status to error.
   */
  public void stop() {
    Thread thread = loaderThread;
    if (thread != null) {
      thread.interrupt();
      loaderThread = null;
    }
  }

  /**
   * The defaults are set before the thread starts, so run and applyHeader always find the
   * orientations and radius initialized.
   */
  public AsyncImageLoader(URL url) {
    radius = 1f;
    initialOrientation = new ViewOrientation(0, 0, 0, 1);
    currentOrientation = new ViewOrientation(0, 0, 0, 1);
    sourceUrl = url;
    loaderThread = new Thread(this);
    loaderThread.start();
  }

}
