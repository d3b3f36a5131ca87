/*
 * Checks AsyncImageLoader on files built by PanoramaMaker. A good file must load with its size,
 * kind flags, initial orientation and first texel. A file with one header field spoiled, or a
 * missing file, must end in the error status. changed rewrites one little-endian header field in a
 * fresh copy of the good file and, unless told not to, recomputes the CRC at offset 4 over bytes 8
 * up to the header's end, so only the chosen field is wrong. The last test serves files through a
 * URL handler whose stream records its close.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Test;

public class AsyncImageLoaderTest
{
  /**
   * Degrees to radians; the loader hands back the file's degree angles in radians.
   */
  static final float DEG = (float)(Math.PI/180);

  static byte[] good() throws Exception
  {
    return PanoramaMaker.make(PanoramaMaker.grid(64, 128), "static", 30, 10, 5, 1.5F);
  }

  /** The good file with a header field changed; the checksum follows unless told not to. */
  static byte[] changed(int offset, int value, int size, boolean keepChecksum) throws Exception
  {
    ByteBuffer file = ByteBuffer.wrap(good()).order(ByteOrder.LITTLE_ENDIAN);
    // Size 1 or 2 writes a byte or short, anything else a 4-byte int, at the absolute offset.
    if(size == 1) file.put(offset, (byte)value);
    else if(size == 2) file.putShort(offset, (short)value);
    else file.putInt(offset, value);
    if(!keepChecksum)
      file.putInt(4, FileHeader.computeCrc(Arrays.copyOfRange(file.array(), 8, FileHeader.DEFAULT_SIZE)));
    return file.array();
  }

  @Test
  public void loadsEachKindWithItsSizeAndOrientations() throws Exception
  {
    AsyncImageLoader scene = Panoramas.load(good());
    assertEquals(AsyncImageLoader.STATUS_OK, scene.getStatus());
    assertEquals(64, scene.getSize().width);
    assertEquals(128, scene.getSize().height);
    assertTrue(scene.isStatic());
    // The maker stores half the width less one: 64/2 - 1 = 31.
    assertEquals(31, scene.getRadius(), 0);
    ViewOrientation o = scene.getInitialOrientation();
    assertEquals(30*DEG, o.yaw, 1e-6);
    // The maker stores minus the pitch and the loader negates it, so 10 degrees comes back as 10.
    assertEquals(10*DEG, o.pitch, 1e-6);
    assertEquals(5*DEG, o.roll, 1e-6);
    assertEquals(1.5F, o.zoom, 0);
    // The current orientation starts at zero, apart from the file's initial one.
    assertEquals(0, scene.getCurrentOrientation().yaw, 0);
    // The top left texel of the grid, decrypted and decoded.
    assertEquals(PanoramaMaker.grid(64, 128).getRGB(0, 0), scene.getPixels()[0]);

    scene = Panoramas.load(PanoramaMaker.make(PanoramaMaker.grid(64, 64), "looped", 0, 0, 0, 1));
    assertEquals(AsyncImageLoader.STATUS_OK, scene.getStatus());
    assertTrue(scene.isLooped() && !scene.isStatic());
    scene = Panoramas.load(PanoramaMaker.make(PanoramaMaker.grid(64, 64), "plain", 0, 0, 0, 1));
    assertEquals(AsyncImageLoader.STATUS_OK, scene.getStatus());
    assertTrue(!scene.isLooped() && !scene.isStatic());
  }

  @Test
  public void refusesBadFiles() throws Exception
  {
    // Magic lies before byte 8, outside the CRC, so keeping the checksum still spoils only the
    // magic; the checksum case leaves 12345 where the real CRC belongs.
    byte[][] bad = {
      changed(0, 0x6274, 2, true),   // magic
      changed(4, 12345, 4, true),    // checksum
      changed(8, 5, 1, false),       // version 5
      changed(8, 7, 1, false),       // version 7
      changed(32, 0, 4, false),      // no data
      changed(444, 0, 4, false),     // no dimensions
    };
    for(int i = 0; i < bad.length; i++)
      assertEquals("file " + i, AsyncImageLoader.STATUS_ERROR, Panoramas.load(bad[i]).getStatus());
    File missing = new File("no-such-file.pano");
    // An unopenable file ends in the error status instead of throwing.
    assertEquals(AsyncImageLoader.STATUS_ERROR, Panoramas.load(missing.toURI().toURL()).getStatus());
  }

  /** Each load closes the stream it opened, whether it shows the file or refuses it. */
  @Test
  public void closesTheStreamAfterEachLoad() throws Exception
  {
    byte[][] files = {good(), changed(4, 12345, 4, true)};
    int[] status = {AsyncImageLoader.STATUS_OK, AsyncImageLoader.STATUS_ERROR};
    for(int i = 0; i < files.length; i++)
    {
      final byte[] data = files[i];
      final boolean[] closed = {false};
      // The handler passed to the URL constructor serves the bytes without any registered
      // protocol; the stream's close only sets the flag.
      URL url = new URL(null, "test:view.pano", new URLStreamHandler()
      {
        protected URLConnection openConnection(URL u)
        {
          return new URLConnection(u)
          {
            public void connect() {}
            public InputStream getInputStream()
            {
              return new ByteArrayInputStream(data) { public void close() { closed[0] = true; } };
            }
          };
        }
      });
      assertEquals("file " + i, status[i], Panoramas.load(url).getStatus());
      // Checked for the refused file as well, so the error path must close too.
      assertTrue("file " + i, closed[0]);
    }
  }
}
