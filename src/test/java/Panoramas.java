import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

/** Test helper: files made by the PanoramaMaker stand-in, and loaders on them. */
class Panoramas
{
  /** A texture whose texels hold their own coordinates: y << 12 | x. */
  static BufferedImage coordinates(int width, int height)
  {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for(int y = 0; y < height; y++)
      for(int x = 0; x < width; x++)
        image.setRGB(x, y, y << 12 | x);
    return image;
  }

  static File write(byte[] data) throws IOException
  {
    File file = File.createTempFile("view", ".pano");
    file.deleteOnExit();
    Files.write(file.toPath(), data);
    return file;
  }

  static AsyncImageLoader load(URL url) throws InterruptedException
  {
    AsyncImageLoader loader = new AsyncImageLoader(url);
    for(int i = 0; i < 500 && loader.getStatus() == AsyncImageLoader.STATUS_PENDING; i++)
      Thread.sleep(10);
    return loader;
  }

  static AsyncImageLoader load(byte[] data) throws Exception
  {
    return load(write(data).toURI().toURL());
  }
}
