import static org.junit.Assert.*;

import java.awt.Dimension;
import org.junit.Test;

public class TileRendererTest
{
  /** Between them these split tiles along rows and along columns, with the line rising and
      falling, and the back side on either side of it. */
  static final ViewOrientation[] VIEWS = {
    new ViewOrientation(-2.0F, -0.9F, 1.1F, 0.6F),
    new ViewOrientation(1.5F, -0.4F, 0.8F, 0.9F),
    new ViewOrientation(-1.8F, 0.9F, -0.9F, 1.6F),
    new ViewOrientation(0.9F, -1.2F, 0, 1.5F),
    new ViewOrientation(1.8F, -0.9F, 1.0F, 1.5F),
    new ViewOrientation(-0.9F, -1.2F, 0.3F, 1.3F),
    new ViewOrientation(-2.1F, -1.2F, -0.4F, 1.4F),
    new ViewOrientation(1.4F, -0.2F, -0.9F, 0.9F),
  };

  static AsyncImageLoader scene(int width, int height, String kind) throws Exception
  {
    return Panoramas.load(PanoramaMaker.make(Panoramas.coordinates(width, height), kind, 0, 0, 0, 1));
  }

  /** Each pixel shows the texel that Trackball.mapDragToSpin and applyOffset give it: a static
      scene's back side from the texture's second half, a plain one's from texel 0. */
  @Test
  public void rendersEachKindOfSceneAsTheTrackballMapsIt() throws Exception
  {
    final int w = 128;
    for(String kind : new String[] {"static", "looped", "plain"})
    {
      AsyncImageLoader scene = scene(w, kind.equals("static") ? 2*w : w, kind);
      PixelImage view = new PixelImage(new Dimension(100, 70));
      TileRenderer renderer = new TileRenderer(scene, view);
      int front = 0, back = 0;
      for(ViewOrientation o : VIEWS)
      {
        renderer.setLight(o);
        assertTrue(renderer.render());
        for(int row = 0; row < 70; row++)
          for(int col = 0; col < 100; col++)
          {
            FloatPoint p = new FloatPoint(col, row), spin = new FloatPoint();
            view.subtractOffset(p);
            float z = renderer.geometry.mapDragToSpin(p, spin);
            // The renderer interpolates over 32-pixel tiles, which drifts near the rim, where the
            // split line runs.
            if(Math.hypot(spin.x, spin.y) > renderer.geometry.getRadius()*0.8F) continue;
            scene.applyOffset(spin, !scene.isStatic());
            int x = (int)spin.x, y = (int)spin.y + (z < 0 && scene.isStatic() ? w : 0);
            int texel = view.getPixels()[row*100 + col] & 0xffffff;
            String where = kind + " " + o.yaw + " at " + col + "," + row;
            if(z < 0) back++;
            else front++;
            if(z < 0 && kind.equals("plain"))
              assertEquals(where, 0, texel);
            else
            {
              assertEquals(where, x, texel & 0xfff, 3);
              assertEquals(where, y, texel >> 12, 3);
            }
          }
      }
      assertTrue(front > 5000 && back > 5000);
    }
  }

  @Test
  public void refusesSizesItCannotDraw() throws Exception
  {
    PixelImage view = new PixelImage(new Dimension(100, 70));
    try
    {
      new TileRenderer(scene(128, 100, "plain"), view);
      fail("texture neither square nor 1:2");
    }
    catch(IllegalArgumentException e)
    {
    }
    try
    {
      new TileRenderer(scene(128, 128, "plain"), new PixelImage(new Dimension(102, 70)));
      fail("view width not a multiple of 4");
    }
    catch(IllegalArgumentException e)
    {
    }
    assertFalse(new TileRenderer(scene(96, 192, "static"), view).render());
  }

  @Test
  public void wrapsValuesOnEitherSideIntoTheInterval()
  {
    assertEquals(10, MathUtils.wrap(370, 0, 360), 0);
    assertEquals(350, MathUtils.wrap(-10, 0, 360), 0);
    assertEquals(-170, MathUtils.wrap(190, -180, 180), 0);
  }
}
