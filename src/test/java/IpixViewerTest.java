import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import org.junit.After;
import org.junit.Test;

/** The viewer in its host's Frame, on files made by the file maker; needs a display (Xvfb). */
public class IpixViewerTest
{
  Frame frame;
  IpixViewer viewer;

  IpixViewer open(byte[] file, String... more) throws Exception
  {
    File f = Panoramas.write(file);
    String[] args = new String[more.length + 3];
    args[0] = "File=" + f.getAbsolutePath();
    args[1] = "width=200";
    args[2] = "height=160";
    System.arraycopy(more, 0, args, 3, more.length);
    viewer = new IpixViewer();
    frame = new AppletHost(args).open(viewer);
    for(int i = 0; i < 500 && viewer.getStatus() == IpixViewer.STATUS_LOADING; i++)
      Thread.sleep(10);
    return viewer;
  }

  @After
  public void close()
  {
    if(viewer != null) viewer.stop();
    if(frame != null) frame.dispose();
  }

  @Test
  public void showsGoodFileAndStops() throws Exception
  {
    open(PanoramaMaker.make(PanoramaMaker.grid(128, 256), "static", 20, 10, 0, 1));
    assertEquals(IpixViewer.STATUS_READY, viewer.getStatus());
    assertEquals(20*AsyncImageLoaderTest.DEG, viewer.renderer.getLight().yaw, 1e-6);
    int[] pixels = viewer.view.getPixels();
    assertNotEquals(pixels[0], pixels[pixels.length/2 + 100]);
    Thread thread = viewer.thread;
    viewer.stop();
    thread.join(2000);
    assertFalse(thread.isAlive());
  }

  @Test
  public void showsErrorForBadFile() throws Exception
  {
    open(AsyncImageLoaderTest.changed(4, 12345, 4, true));
    assertEquals(IpixViewer.STATUS_ERROR, viewer.getStatus());
    assertTrue(viewer.message.startsWith("Cannot load"));
  }
}
