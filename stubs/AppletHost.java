import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the applet's host (a browser or an applet viewer, which
    JDK 17 lacks): shows IpixViewer in a Frame. Arguments are name=value
    applet parameters; width and height size the applet (default 400x300),
    and the current folder is the document base. */
public class AppletHost implements AppletStub
{
  protected Map<String, String> parameters = new HashMap<String, String>();
  protected URL base;
  protected boolean active;

  public AppletHost(String[] args) throws MalformedURLException
  {
    for(String arg : args)
    {
      int eq = arg.indexOf('=');
      if(eq > 0) parameters.put(arg.substring(0, eq).toLowerCase(), arg.substring(eq + 1));
    }
    base = new File(System.getProperty("user.dir")).toURI().toURL();
  }

  /** Puts the viewer in a Frame at its size, then calls init and start;
      closing the window calls stop and destroy. */
  public Frame open(final IpixViewer viewer)
  {
    final Frame frame = new Frame("Viewer");
    viewer.setStub(this);
    viewer.setPreferredSize(new Dimension(size("width", 400), size("height", 300)));
    frame.add(viewer);
    frame.pack();
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        active = false;
        viewer.stop();
        viewer.destroy();
        frame.dispose();
      }
    });
    viewer.init();
    frame.setVisible(true);
    active = true;
    viewer.start();
    return frame;
  }

  protected int size(String name, int fallback)
  {
    String value = getParameter(name);
    return value != null ? Integer.parseInt(value) : fallback;
  }

  public boolean isActive()
  {
    return active;
  }

  public URL getDocumentBase()
  {
    return base;
  }

  public URL getCodeBase()
  {
    return base;
  }

  public String getParameter(String name)
  {
    return parameters.get(name.toLowerCase());
  }

  public AppletContext getAppletContext()
  {
    return null;
  }

  public void appletResize(int width, int height)
  {
  }

  public static void main(String[] args) throws MalformedURLException
  {
    new AppletHost(args).open(new IpixViewer());
  }
}
