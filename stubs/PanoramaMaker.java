import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import javax.imageio.ImageIO;

/** Stand-in for the authoring tool that makes the viewer's files, which
    can't be had: writes a file that FileHeader.read and
    AsyncImageLoader.loadImage accept.

    Usage: java PanoramaMaker out [static|looped|plain] [image=picture.png]
      [yaw=deg] [pitch=deg] [roll=deg] [zoom=z]
    Without an image it draws a coloured grid, 512 wide. A static scene is
    1:2 (front circle above, back circle below), the others square. */
public class PanoramaMaker
{
  /** The key AsyncImageLoader decrypts with. */
  static final long KEY = -4427970394437748728L;

  /** Whole file: header block, then the image as PNG, padded to 8 and
      encrypted. The initial orientation is in degrees. */
  public static byte[] make(BufferedImage picture, String kind,
    float yaw, float pitch, float roll, float zoom) throws IOException
  {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(picture, "png", png);
    byte data[] = Arrays.copyOf(png.toByteArray(), (png.size() + 7) & ~7);
    DesCipher cipher = new DesCipher(KEY);
    // Feistel: the same rounds with the subkeys in reverse order encrypt.
    for(int i = 0; i < 8; i++)
    {
      int swap[] = cipher.subkeys[i];
      cipher.subkeys[i] = cipher.subkeys[15 - i];
      cipher.subkeys[15 - i] = swap;
    }
    cipher.cryptBlocks(data);

    // Offsets are those FileHeader.read takes them from, counted from the file start.
    ByteBuffer h = ByteBuffer.allocate(FileHeader.DEFAULT_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    h.putShort(0, FileHeader.MAGIC);
    h.putShort(2, (short)FileHeader.DEFAULT_SIZE);
    h.put(8, (byte)FileHeader.MIN_VERSION);
    h.putInt(16, picture.getWidth()/2 - 1); // radius of the image circle
    h.putInt(32, data.length);
    h.put(40, (byte)(kind.equals("static") ? 1 : 0));
    h.put(41, (byte)(kind.equals("looped") ? 1 : 0));
    h.putFloat(400, yaw);
    h.putFloat(404, -pitch); // the loader negates it
    h.putFloat(408, roll);
    h.putFloat(412, zoom);
    h.putInt(444, picture.getWidth() | picture.getHeight() << 16);
    byte header[] = h.array();
    h.putInt(4, FileHeader.computeCrc(Arrays.copyOfRange(header, 8, header.length)));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(header);
    out.write(data);
    return out.toByteArray();
  }

  /** A grid of coloured cells, so that turning shows. */
  static BufferedImage grid(int width, int height)
  {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    for(int y = 0; y < height; y += 32)
      for(int x = 0; x < width; x += 32)
      {
        g.setColor(Color.getHSBColor((x + y)/(float)(width + height), 0.6F,
          ((x + y)/32 % 2 == 0) ? 0.9F : 0.5F));
        g.fillRect(x, y, 32, 32);
      }
    g.setColor(Color.WHITE);
    for(int i = 0; i < Math.max(width, height); i += 64)
    {
      g.drawLine(i, 0, i, height);
      g.drawLine(0, i, width, i);
    }
    g.dispose();
    return image;
  }

  public static void main(String[] args) throws IOException
  {
    String kind = "static", image = null;
    float yaw = 0, pitch = 0, roll = 0, zoom = 1;
    for(int i = 1; i < args.length; i++)
    {
      String value = args[i].substring(args[i].indexOf('=') + 1);
      if(args[i].startsWith("image=")) image = value;
      else if(args[i].startsWith("yaw=")) yaw = Float.parseFloat(value);
      else if(args[i].startsWith("pitch=")) pitch = Float.parseFloat(value);
      else if(args[i].startsWith("roll=")) roll = Float.parseFloat(value);
      else if(args[i].startsWith("zoom=")) zoom = Float.parseFloat(value);
      else kind = args[i];
    }
    BufferedImage picture = image != null ? ImageIO.read(new File(image))
      : grid(512, kind.equals("static") ? 1024 : 512);
    FileOutputStream out = new FileOutputStream(args[0]);
    out.write(make(picture, kind, yaw, pitch, roll, zoom));
    out.close();
  }
}
