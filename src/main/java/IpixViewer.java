import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;
import java.net.MalformedURLException;
import java.net.URL;

/** The viewer applet: loads the panorama file named by the File
    parameter and shows the view for the current orientation. */
public class IpixViewer extends Applet implements Runnable
{
  public static final int STATUS_ERROR = -1;
  public static final int STATUS_LOADING = 1;
  /** InteractiveSpinner only takes input at this status. */
  public static final int STATUS_READY = 2;

  protected volatile int status = STATUS_LOADING;
  protected String message = "Loading...";
  protected String fileName;

  protected AsyncImageLoader loader;
  protected InteractiveSpinner spinner;
  protected TileRenderer renderer;
  protected PixelImage view;
  protected ViewOrientation orientation = new ViewOrientation();

  protected volatile Thread thread;
  /** Set when the pixels change; paint flushes the image on the event
      thread, since a flush from the render thread can deadlock. */
  protected volatile boolean changed;

  public void init()
  {
    fileName = getParameter("File");
    URL url = null;
    try
    {
      // A missing parameter leaves the URL null, which the loader reports as an error.
      if(fileName != null) url = new URL(getDocumentBase(), fileName);
    }
    catch(MalformedURLException e)
    {
    }
    loader = new AsyncImageLoader(url);
    spinner = new InteractiveSpinner(this);
  }

  public void start()
  {
    thread = new Thread(this);
    thread.start();
  }

  public void stop()
  {
    Thread t = thread;
    thread = null;
    if(t != null) t.interrupt();
  }

  /** The load goes on across stop and start, so it is cut short here. */
  public void destroy()
  {
    loader.stop();
  }

  /** Runs one spinner frame at a time until stop. */
  public void run()
  {
    final Thread me = Thread.currentThread();
    while(thread == me)
    {
      if(status == STATUS_LOADING) checkLoader();
      spinner.run();
    }
  }

  /** Once the loader is done, sets up the renderer or the error line. */
  protected void checkLoader()
  {
    switch(loader.getStatus())
    {
      case AsyncImageLoader.STATUS_OK:
        try
        {
          view = new PixelImage(size());
          renderer = new TileRenderer(loader, view);
          resetView();
          // The renderer draws nothing for a texture width that is not a power of two.
          if(!redraw()) throw new IllegalArgumentException();
        }
        catch(IllegalArgumentException e)
        {
          showError("Cannot show " + fileName + ": unsupported size");
          return;
        }
        status = STATUS_READY;
        repaint();
        break;
      case AsyncImageLoader.STATUS_ERROR:
        showError("Cannot load " + fileName);
        break;
    }
  }

  protected void showError(String text)
  {
    message = text;
    status = STATUS_ERROR;
    repaint();
  }

  public int getStatus()
  {
    return status;
  }

  /** Puts back the file's initial orientation. */
  public synchronized void resetView()
  {
    orientation = loader.getInitialOrientation();
  }

  public synchronized ViewOrientation getOrientation()
  {
    return new ViewOrientation(orientation);
  }

  public synchronized void setOrientation(ViewOrientation o)
  {
    orientation = o;
  }

  /** Turn per frame is divided by zoom times this: the image circle's
      radius over half the viewer's width. */
  public float getScale()
  {
    return renderer.geometry.getRadius()/(size().width/2.0F);
  }

  /** Renders the current orientation; nothing until the file is shown.
      Returns whether the renderer drew. */
  public synchronized boolean redraw()
  {
    if(renderer == null) return false;
    renderer.setLight(orientation);
    boolean drawn = renderer.render();
    changed = true;
    repaint();
    return drawn;
  }

  public void update(Graphics g)
  {
    // The view covers the whole applet, so the background is not cleared first.
    paint(g);
  }

  public void paint(Graphics g)
  {
    if(status != STATUS_READY)
    {
      g.clearRect(0, 0, size().width, size().height);
      g.drawString(message, 8, 20);
      return;
    }
    if(changed)
    {
      changed = false;
      view.getImage().flush();
    }
    g.drawImage(view.getImage(), 0, 0, this);
  }

  public boolean keyDown(Event e, int key)
  {
    spinner.onKeyPress(key);
    return true;
  }

  public boolean keyUp(Event e, int key)
  {
    spinner.onKeyRelease(key);
    return true;
  }

  public boolean mouseDown(Event e, int x, int y)
  {
    requestFocus();
    spinner.onMousePress(new Point(x, y));
    return true;
  }

  public boolean mouseUp(Event e, int x, int y)
  {
    spinner.onMouseRelease(new Point(x, y));
    return true;
  }

  public boolean mouseMove(Event e, int x, int y)
  {
    spinner.updateCursor(new Point(x, y));
    return true;
  }

  public boolean mouseDrag(Event e, int x, int y)
  {
    spinner.updateCursor(new Point(x, y));
    return true;
  }
}
