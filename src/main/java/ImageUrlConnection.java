/*
 * Serves an image held as a byte array through the URLConnection interface, so the AWT toolkit can
 * build an Image from it.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import sun.awt.image.URLImageSource;

class ImageUrlConnection extends URLConnection
{
  protected static final String CONTENT_TYPE = "application/jpeg";
  protected InputStream imageStream;
  public Image image;

  /**
   * There is nothing to open, because the bytes are already in memory.
   */
  public void connect()
  {}

  /**
   * Every call returns the same stream, so bytes read once are not returned again.
   */
  public InputStream getInputStream()
  {
    return imageStream;
  }

  /**
   * The same type is reported whatever bytes were given.
   */
  public String getContentType()
  {
    return CONTENT_TYPE;
  }

  public ImageUrlConnection(final URL url, final byte[] data)
  {
    super(url);
    // The stream is made before this connection is handed to the image source.
    imageStream = new ByteArrayInputStream(data);
    final URLImageSource imageSource = new URLImageSource(this);
    image = Toolkit.getDefaultToolkit().createImage(imageSource);
  }

}
