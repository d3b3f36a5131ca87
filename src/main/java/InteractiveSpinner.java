import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;

/** Interactively spins a viewer in response to various user
    input events. */
public class InteractiveSpinner implements Runnable
{

  protected int cursorType;
  protected long lastInputTime;
  protected IpixViewer viewer;
  protected Frame frame;
  protected int mode, pendingKey, currentKey;
  protected Rectangle centerZone = new Rectangle(0, 0, 0, 0);
  protected float spinStep = 0.011F;
  protected static boolean legacyPlatform;

  protected Point center = new Point(0, 0);
  protected Point cursorPos = new Point(0, 0);
  protected Point dragStart = new Point(0, 0);

  protected static final int MODE_IDLE = 0;
  protected static final int MODE_DRAG = 1;
  protected static final int MODE_KEYBOARD = 2;
  protected static final int MODE_SPIN = 3;

  protected static final int RAMP_MS = 500;
  protected static final int FRAME_MS = 50;

  protected static final float SIN_EPSILON = 0.001F;
  protected static final float ZONE_RATIO = 0.18F;

  /** Largest pitch sine before the spin reverses, = sin(pi/2 - 0.011) */
  protected static final float MAX_SIN = (float)Math.sin(1.5597963267948967);

  static
  {
    String os =  System.getProperty("os.name");
    // legacyPlatform makes run sleep out the full frame even while moving.
    legacyPlatform = (os.equalsIgnoreCase("Mac OS") ||
      os.equalsIgnoreCase("Windows 3.1"));
  }


  public InteractiveSpinner(IpixViewer theViewer)
  {
    viewer = theViewer;

    String s = viewer.getParameter("Spin");

    // Only a case-insensitive "on" starts spinning; a missing parameter leaves the mode idle.
    if(s != null && s.equalsIgnoreCase("on"))
      setMode(MODE_SPIN);

    resizeZones(viewer.size());

    Component c = viewer.getParent();

    // Walks up the parents to the first Frame; updateCursor sends cursor changes to it.
    while(c != null)
    {
      if(c instanceof Frame)
      {
        frame = (Frame)c;
        break;
      }
      c = c.getParent();
    }
  }

  /** Returns current speed used to perturb viewer orientation angles. */
  protected float getSpeed()
  {
    final long t = System.currentTimeMillis();
    // lastInputTime is reset by every setMode, so each new mode restarts the ramp. Example: 1000
    // ms gives step 4, about 0.07 rad; the cap of 20, about 0.35 rad, is reached near 2236 ms.
    final long deltaTime = t - lastInputTime;

    /* Step stays 1 for the first RAMP_MS milliseconds, then grows
       quadratically to provide smooth acceleration */
    float step = (deltaTime < RAMP_MS) ? 1.0F
      : ((float)(deltaTime*deltaTime)/(RAMP_MS*RAMP_MS));

    /* Caps the step at 20 when keys are held down for long periods */
    step = Math.min(step, 20.0F);

    /* Translates speed to radians */
    return step*(float)Math.PI/180.0F;
  }

  /** Returns current interactive control parameter mode. */
  public int getMode()
  {
    return mode;
  }

  /** Handle the key is down event. */
  public void onKeyPress(final int rawKey)
  {
    // currentKey is recorded even when the key is then ignored.
    currentKey = rawKey;
    /* Input is only taken while the viewer is ready */
    if(getMode() == MODE_DRAG || getMode() == MODE_KEYBOARD ||
      viewer.getStatus() != IpixViewer.STATUS_READY) return;
    // Space resets the view at once without entering a mode.
    if(currentKey == ' ')
    {
      viewer.resetView();
      viewer.redraw();
    }
    else
    {
      // Only the release of this same key ends keyboard mode.
      pendingKey = rawKey;
      setMode(MODE_KEYBOARD);
    }
  }

  /** Handle the key is up event. */
  public void onKeyRelease(final int rawKey)
  {
    currentKey = rawKey;
    if(getMode() == MODE_IDLE) return;
    // Releasing the key that last started keyboard mode returns to idle from any mode, spin
    // included.
    if(pendingKey == rawKey)
      setMode(MODE_IDLE);
  }

  /** Handle the mouse is down event. */
  public void onMousePress(final Point p)
  {
    updateCursor(p);
    if(getMode() == MODE_DRAG || getMode() == MODE_KEYBOARD ||
      viewer.getStatus() != IpixViewer.STATUS_READY) return;
    // dragStart keeps the caller's Point object, not a copy.
    dragStart = p;
    setMode(MODE_DRAG);
  }

  /** Handle the mouse is up event. */
  public void onMouseRelease(final Point p)
  {
    updateCursor(p);
    // Any mouse release stops every mode, including spin and keyboard.
    setMode(MODE_IDLE);
  }

  /** Run method executed at intervals. */
  public void run()
  {
    try
    {
      // Each call applies a single frame of motion.
      final long startTime = System.currentTimeMillis();
      applyMotion();
      final long endTime = System.currentTimeMillis();

      // Idle or legacy: pad the frame to FRAME_MS, at least 1 ms; a 20 ms frame sleeps 30 ms.
      // Otherwise only yield, so motion runs as fast as possible.
      if(legacyPlatform || getMode() == MODE_IDLE)
      {
        /* Sleep for the rest of the frame time */
        Thread.sleep(Math.max(FRAME_MS-(endTime - startTime), 1));
      }
      else
      {
        /* Only yield to other threads */
        Thread.sleep(0);
      }
    }
    catch(InterruptedException ie)
    {
      // An interrupt ends this call quietly; the frame is not retried.
      return;
    }
  }


  /** Set the interactive mode. */
  protected void setMode(final int newMode)
  {
    mode = newMode;
    // Restarts the getSpeed acceleration ramp.
    lastInputTime = System.currentTimeMillis();
  }

  /** Handle the frame mouse move event. */
  public void updateCursor(final Point p)
  {
    /* Set cursor position to mouse location if the cursor is in viewer
       boundaries */
    if(viewer.inside(p.x, p.y)) cursorPos = p;
    else
    {
      /* If we're outside the viewer boundaries clamp to these limits */
      Rectangle bounds = viewer.bounds();
      // Writes into the existing cursorPos, which may be a Point a caller passed earlier. Upper
      // limits are one past the last pixel.
      cursorPos.x = MathUtils.clamp(p.x, bounds.x, bounds.x + bounds.width);
      cursorPos.y = MathUtils.clamp(p.y, bounds.y, bounds.y + bounds.height);
    }

    /* While dragging, the drag start point decides the cursor */
    final Point selected = (getMode() == MODE_DRAG)
      ? dragStart : cursorPos;

    /* If the selected point is over the center zone rectangle */
    final int newCursorType = centerZone.inside(selected.x, selected.y)
      ? Cursor.NE_RESIZE_CURSOR : Cursor.MOVE_CURSOR;

    // Caching avoids resetting the cursor on every move; the first call always sets it, since
    // neither choice is 0.
    if(cursorType != newCursorType)
    {
      /* If the desired cursor type is different from the current one */
      frame.setCursor(cursorType = newCursorType);
    }
  }

  /** (Re)size the center zone rectangle.
      @param size The current viewer size. */
  protected void resizeZones(final Dimension size)
  {
    center.x = size.width/2;
    center.y = size.height/2;
    // Example: width 400 gives center.x 200, zone x roughly 164 and width 72, so the zone sits
    // centered on center.x.
    centerZone.x = (int)(center.x*(1.0F-ZONE_RATIO));
    centerZone.y = (int)(center.y*(1.0F-ZONE_RATIO));
    centerZone.width = (int)(size.width*ZONE_RATIO);
    centerZone.height = (int)(size.height*ZONE_RATIO);
  }

  /** Apply the current state of the interactive spinner to the
      orientation. */
  protected void applyMotion()
  {
    final ViewOrientation currentOrientation =
      viewer.getOrientation();

    switch(getMode())
    {
      // Idle does not redraw.
      case MODE_IDLE:
        return;
      // In the center zone, zoom scales by exp(speed/2) per frame, about 1.0088 at the starting
      // speed; a cursor at or above center zooms in. exp keeps a positive zoom positive.
      case MODE_DRAG:
      {
        /* If the drag started inside the center zone rectangle: zoom in/out */
        if(centerZone.inside(dragStart.x, dragStart.y))
        {
          /* Zoom in */
          if(cursorPos.y <= center.y)
            currentOrientation.zoom =
              (float)Math.exp(Math.log(currentOrientation.zoom) + getSpeed()/2.0F);
          else /* Zoom out */
            currentOrientation.zoom =
              (float)Math.exp(Math.log(currentOrientation.zoom) - getSpeed()/2.0F);
        }
        else
        {
          // Offsets are from the viewer center, so a cursor at an edge normalizes to about plus or
          // minus 1.
          final float
            offsetX = cursorPos.x - center.x,
            offsetY = cursorPos.y - center.y,
            offsetAngle = (float)Math.atan2(offsetY, offsetX);

          /* Mouse motion in coordinate range -1.0 to +1.0 */
          float
            normOffsetX = offsetX/center.x,
            normOffsetY = offsetY/center.y;

          /* Quadratic response to the offset */
          normOffsetX = normOffsetX*Math.abs(normOffsetX)*0.16F;
          // Squared response: an edge gives 0.16 per frame, half way gives 0.04.
          normOffsetY = normOffsetY*Math.abs(normOffsetY)*0.16F;

          /* Cancel x motion when the offset is almost vertical */
          final float cosOffsetAngle = (float)Math.cos(offsetAngle);

          // A cosine near zero means an almost vertical offset.
          if(cosOffsetAngle < SIN_EPSILON && cosOffsetAngle > -SIN_EPSILON)
            normOffsetX = 0;

          /* Cancel y motion when the offset is almost horizontal */
          final float sinOffsetAngle = (float)Math.sin(offsetAngle);

          if(sinOffsetAngle < SIN_EPSILON && sinOffsetAngle > -SIN_EPSILON)
            normOffsetY = 0;

          /* Convert mouse displacement to azimuth-elevation rotations */
          final float spinFactor = currentOrientation.zoom*viewer.getScale();
          // Larger zoom or scale gives a smaller turn per frame.
          currentOrientation.yaw += normOffsetX/spinFactor;
          // Screen y grows downward, so a cursor above center raises pitch.
          currentOrientation.pitch += -normOffsetY/spinFactor;
        }
        break;
      }
      case MODE_KEYBOARD:
      {
        // Digits follow the numeric keypad: 8 up, 2 down, 4 left, 6 right, corners diagonal.
        switch(pendingKey)
        {
          case '+':
          case 'X':
          case 'x':
            /* Zoom in */
            currentOrientation.zoom =
              (float)Math.exp(Math.log(currentOrientation.zoom) + getSpeed()/2.0);
            break;
          case '-':
          case 'Z':
          case 'z':
            /* Zoom out */
            currentOrientation.zoom =
              (float)Math.exp(Math.log(currentOrientation.zoom) - getSpeed()/2.0);
            break;
          case '1':
            currentOrientation.yaw -= getSpeed();
            currentOrientation.pitch -= getSpeed();
            break;
          case '2':
          case 'I':
          case 'i':
          case Event.DOWN:
            currentOrientation.pitch -= getSpeed();
            break;
          case '3':
            currentOrientation.yaw += getSpeed();
            currentOrientation.pitch -= getSpeed();
            break;
          case '4':
          case 'J':
          case 'j':
          case Event.LEFT:
            currentOrientation.yaw -= getSpeed();
            break;
          case '6':
          case 'K':
          case 'k':
          case Event.RIGHT:
            currentOrientation.yaw += getSpeed();
            break;
          case '7':
            currentOrientation.yaw -= getSpeed();
            currentOrientation.pitch += getSpeed();
            break;
          case '8':
          case 'M':
          case 'm':
          case Event.UP:
            currentOrientation.pitch += getSpeed();
            break;
          case '9':
            currentOrientation.yaw += getSpeed();
            currentOrientation.pitch += getSpeed();
            break;
          default:
            // Other keys return without redrawing.
            return;
        }
        break;
      }
      case MODE_SPIN:
      {
        /* Turn slowly while the pitch swings up and down */
        currentOrientation.yaw += 0.01F;
        // pitch holds the sine of an angle stepped by spinStep; asin needs it within -1 to 1.
        currentOrientation.pitch = (float)Math.sin(
          Math.asin(currentOrientation.pitch) + spinStep);

        // Flipping spinStep makes the angle swing back before it reaches a right angle.
        if(Math.abs(currentOrientation.pitch) > MAX_SIN)
        {
          /* Near the pole, so reverse */
          spinStep *= -1.0F;
        }
      }
    }

    // Reached only after a change; idle and unknown keys return earlier.
    viewer.setOrientation(currentOrientation);
    viewer.redraw();
  }
}
