/*
 * Runs IpixViewer inside an AppletHost Frame on a generated panorama written to a temporary file,
 * with a 200x160 applet. open waits for the status to leave loading; input tests then dispatch
 * real AWT events and sample the orientation after short sleeps while the viewer thread runs
 * frames. whileHeld measures the change during a held input and demands none after its release.
 * close runs after every test, stopping and destroying the viewer and disposing the frame. Other
 * tests check error messages, cursor shapes, the thread ending on stop and a load that survives
 * stop and start.
 */
import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;

/** The viewer in its host's Frame, on files made by the file maker; needs a display (Xvfb). */
public class IpixViewerTest
{
  Frame frame;
  IpixViewer viewer;

  void open(byte[] file, String... more) throws Exception
  {
    File f = Panoramas.write(file);
    String[] args = new String[more.length + 3];
    args[0] = "File=" + f.getAbsolutePath();
    args[1] = "width=200";
    args[2] = "height=160";
    System.arraycopy(more, 0, args, 3, more.length);
    viewer = new IpixViewer();
    frame = new AppletHost(args).open(viewer);
    // Waits up to 500 × 10 ms = 5 s; callers assert the final status themselves.
    for(int i = 0; i < 500 && viewer.getStatus() == IpixViewer.STATUS_LOADING; i++)
      Thread.sleep(10);
  }

  void openGood() throws Exception
  {
    // A 1:2 static scene whose file starts at yaw 20 and pitch 10 degrees.
    open(PanoramaMaker.make(PanoramaMaker.grid(128, 256), "static", 20, 10, 0, 1));
    assertEquals(IpixViewer.STATUS_READY, viewer.getStatus());
  }

  /** Sends a real AWT mouse event, which the applet's 1.0 handlers receive. */
  void mouse(int id, int x, int y)
  {
    // Moves carry no modifiers; presses and releases carry the first button held.
    viewer.dispatchEvent(new MouseEvent(viewer, id, System.currentTimeMillis(),
      id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
  }

  void key(int id, int code, char c)
  {
    viewer.dispatchEvent(new KeyEvent(viewer, id, System.currentTimeMillis(), 0, code, c));
  }

  /** Orientation after some frames have run. */
  ViewOrientation settled() throws InterruptedException
  {
    // 150 ms gives the spinner several frames; getOrientation returns a copy, so later turns do
    // not alter it.
    Thread.sleep(150);
    return viewer.getOrientation();
  }

  /** The change made while an input is held; its release must stop all change. */
  ViewOrientation whileHeld(Runnable press, Runnable release) throws InterruptedException
  {
    ViewOrientation before = settled();
    press.run();
    ViewOrientation during = settled();
    release.run();
    ViewOrientation after = settled(), later = settled();
    // Two samples after the release must agree, which proves the release stopped all turning and
    // zooming.
    assertTrue(after.yaw == later.yaw && after.pitch == later.pitch && after.zoom == later.zoom);
    // Roll is not compared and is set to 0 in the difference.
    return new ViewOrientation(during.yaw - before.yaw, during.pitch - before.pitch, 0,
      during.zoom - before.zoom);
  }

  ViewOrientation drag(int x, int y) throws InterruptedException
  {
    return whileHeld(() -> mouse(MouseEvent.MOUSE_PRESSED, x, y),
      () -> mouse(MouseEvent.MOUSE_RELEASED, x, y));
  }

  ViewOrientation hold(int code, char c) throws InterruptedException
  {
    return whileHeld(() -> key(KeyEvent.KEY_PRESSED, code, c),
      () -> key(KeyEvent.KEY_RELEASED, code, c));
  }

  @Test
  public void pansTowardTheCursor() throws Exception
  {
    openGood();
    // The centre is (100, 80); pressing at the top right raises yaw and pitch, the bottom left
    // lowers both.
    ViewOrientation d = drag(190, 10);
    assertTrue(d.yaw > 0 && d.pitch > 0);
    d = drag(10, 150);
    assertTrue(d.yaw < 0 && d.pitch < 0);
  }

  @Test
  public void zoomsFromTheCentreZone() throws Exception
  {
    openGood();
    // Just above the centre (y 70 against 80) zooms in, just below (y 90) zooms out.
    assertTrue(drag(100, 70).zoom > 0);
    assertTrue(drag(100, 90).zoom < 0);
  }

  @Test
  public void keysTurnAndZoom() throws Exception
  {
    openGood();
    assertTrue(hold(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED).yaw > 0);
    // Digit keys act like the arrows; q must change nothing.
    assertTrue(hold(KeyEvent.VK_6, '6').yaw > 0);
    assertTrue(hold(KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED).pitch > 0);
    assertTrue(hold(KeyEvent.VK_8, '8').pitch > 0);
    assertTrue(hold(KeyEvent.VK_PLUS, '+').zoom > 0);
    assertTrue(hold(KeyEvent.VK_MINUS, '-').zoom < 0);
    ViewOrientation none = hold(KeyEvent.VK_Q, 'q');
    assertTrue(none.yaw == 0 && none.pitch == 0 && none.zoom == 0);
  }

  @Test
  public void spaceResetsTheView() throws Exception
  {
    openGood();
    hold(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
    // The left arrow must have moved yaw away from the file's 20 degrees before space is tried.
    assertNotEquals(20*AsyncImageLoaderTest.DEG, viewer.getOrientation().yaw, 1e-3);
    key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE, ' ');
    key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE, ' ');
    ViewOrientation o = settled();
    // Space puts back the file's orientation, zoom included.
    assertEquals(20*AsyncImageLoaderTest.DEG, o.yaw, 1e-6);
    assertEquals(10*AsyncImageLoaderTest.DEG, o.pitch, 1e-6);
    assertEquals(1, o.zoom, 0);
  }

  @Test
  public void spinsUntilMouseRelease() throws Exception
  {
    open(PanoramaMaker.make(PanoramaMaker.grid(128, 256), "static", 20, 0, 0, 1), "Spin=on");
    assertEquals(IpixViewer.STATUS_READY, viewer.getStatus());
    float yaw = settled().yaw;
    // A copy, to compare with the pixels after more frames.
    int[] pixels = viewer.view.getPixels().clone();
    assertTrue(settled().yaw > yaw);
    assertFalse(java.util.Arrays.equals(pixels, viewer.view.getPixels()));
    // With the Spin parameter the yaw grows without input until a mouse release.
    mouse(MouseEvent.MOUSE_RELEASED, 5, 5);
    yaw = settled().yaw;
    assertEquals(yaw, settled().yaw, 0);
  }

  @Test
  public void cursorShowsTheZone() throws Exception
  {
    openGood();
    mouse(MouseEvent.MOUSE_MOVED, 100, 80);
    // Over the centre the cursor shows the zoom zone; near a corner it shows the pan zone.
    assertEquals(Cursor.NE_RESIZE_CURSOR, frame.getCursor().getType());
    mouse(MouseEvent.MOUSE_MOVED, 20, 20);
    assertEquals(Cursor.MOVE_CURSOR, frame.getCursor().getType());
  }

  @After
  public void close()
  {
    // Null checks cover a test that failed before open finished; a test may also call close
    // itself.
    if(viewer != null) viewer.stop();
    if(viewer != null) viewer.destroy();
    if(frame != null) frame.dispose();
  }

  @Test
  public void showsGoodFileAndStops() throws Exception
  {
    openGood();
    assertEquals(20*AsyncImageLoaderTest.DEG, viewer.renderer.getLight().yaw, 1e-6);
    int[] pixels = viewer.view.getPixels();
    // Pixel 0 and one past the middle must differ, so a uniform image fails.
    assertNotEquals(pixels[0], pixels[pixels.length/2 + 100]);
    // Read before stop, which clears the field.
    Thread thread = viewer.thread;
    viewer.stop();
    // The loop ends once stop clears the field; join waits at most 2 s.
    thread.join(2000);
    assertFalse(thread.isAlive());
  }

  @Test
  public void loadGoesOnAcrossStopAndStart() throws Exception
  {
    // A named pipe holds the loader in its read until the file is written to it.
    File pipe = new File(System.getProperty("java.io.tmpdir"), "view" + System.nanoTime() + ".pano");
    pipe.deleteOnExit();
    // Needs mkfifo; writing to the pipe blocks until the loader opens it for reading.
    new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
    viewer = new IpixViewer();
    frame = new AppletHost(new String[] {"File=" + pipe.getPath(), "width=200", "height=160"}).open(viewer);
    // Stopped mid-load; stop does not end the load, only destroy does.
    viewer.stop();
    Files.write(pipe.toPath(), PanoramaMaker.make(PanoramaMaker.grid(128, 256), "static", 20, 10, 0, 1));
    viewer.start();
    for(int i = 0; i < 500 && viewer.getStatus() == IpixViewer.STATUS_LOADING; i++)
      Thread.sleep(10);
    assertEquals(IpixViewer.STATUS_READY, viewer.getStatus());
  }

  @Test
  public void showsErrorForBadFile() throws Exception
  {
    open(AsyncImageLoaderTest.changed(4, 12345, 4, true));
    assertEquals(IpixViewer.STATUS_ERROR, viewer.getStatus());
    assertTrue(viewer.message.startsWith("Cannot load"));
    // Input is ignored unless the status is ready, so a held arrow changes nothing.
    ViewOrientation none = hold(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
    assertTrue(none.yaw == 0 && none.pitch == 0 && none.zoom == 0);
    // Clears this viewer and frame before the fields are reused.
    close();
    // A texture width that is not a power of two: the renderer refuses the first render.
    open(PanoramaMaker.make(PanoramaMaker.grid(384, 384), "looped", 0, 0, 0, 1));
    assertEquals(IpixViewer.STATUS_ERROR, viewer.getStatus());
    // The renderer's refusal ends in the size message, not the load message.
    assertTrue(viewer.message.endsWith(": unsupported size"));
  }
}
