/*
 * Draws a texture into a viewport one 32-pixel tile at a time, where each pixel's texture
 * coordinate is found by stepping linearly between projected tile corners instead of projecting
 * every pixel. render runs the stages in a fixed order. computeEdgeLimits finds a straight
 * dividing line in viewport space and records where it meets each pixel row and column.
 * processCorners and buildEdges project the grid corners and the points where that line crosses
 * tile borders into fixed-point texture coordinates. resolveFlags and computeTileGradients turn
 * these into per-tile steps, and renderSpans fills each tile with drawSpan or drawStrip.
 * setTextureSize and setSize must run first, as the constructor does, because they set the masks
 * and allocate the grids.
 */
import java.awt.Dimension;
import java.awt.Point;

public class TileRenderer
{
   /**
    * Tile layouts in row-major order, columns * rows entries. Each holds its clipped pixel bounds,
    * its corner and crossing points, a mode bit set and the step values derived from them.
    */
   protected ViewLayout []tiles;
   protected PixelImage viewport;
   protected Dimension size;
   protected static final int TILE_SIZE = 32;
   /**
    * TILE_SIZE is 1 << TILE_SHIFT, so a shift right by TILE_SHIFT divides a coordinate difference
    * across one tile by 32.
    */
   protected static final int TILE_SHIFT = 5;
   /**
    * Grid points at every multiple of 32 up to the padded size, (columns + 1) * (rows + 1) in
    * row-major order; neighbouring tiles refer to the same objects, so each corner is projected
    * once per frame.
    */
   protected GridPoint []corners;
   protected int columns;
   protected int rows;
   static final boolean LEADING_SPAN = true;
   static final boolean TRAILING_SPAN = false;
   protected static final int PADDING = 12;
   /**
    * Indexed by pixel column 0..paddedWidth: the row at which the dividing line meets that column,
    * or +/-MAX_DISTANCE when the meeting point lies below or above the padded area.
    */
   protected int[] colEdges;
   /**
    * Indexed by pixel row 0..paddedHeight: the column at which the dividing line meets that row,
    * or +/-MAX_DISTANCE when it lies right or left of the padded area.
    */
   protected int[] rowEdges;
   /**
    * Set by computeEdgeLimits when the line's slope is at most 1 in magnitude; tiles are then
    * walked column by column instead of row by row.
    */
   protected boolean transposed;
   /**
    * Set by computeEdgeLimits when the slope is not >= 0; it chooses which crossing slots
    * buildEdges fills and which side of the line drawSpan and drawStrip sample from.
    */
   protected boolean reversed;
   protected AsyncImageLoader scene;
   protected Dimension textureSize;
   /**
    * Marker stored in colEdges and rowEdges for crossings outside the padded area; buildEdges
    * skips any crossing whose coordinate falls below 0 or past the padded size.
    */
   protected static final int MAX_DISTANCE = 10000;

   protected Trackball geometry = new Trackball();

   /**
    * Set by setTextureSize. x carries the texture column with 12 fraction bits, and y carries the
    * texture row pre-multiplied by the texture width, so (y & yMask) | (x & xMask), shifted right
    * by 12, is a pixel index that wraps both axes modulo the width.
    */
   protected int xMask;
   protected int scaleX;
   protected int yMask;
   protected int scaleY;
   
   /**
    * Turns each tile's projected corners and crossing points into fixed-point start values and
    * per-pixel and per-line steps, keyed by the mode bits. Bit 32 marks a crossing on the top
    * edge, 16 the bottom, 8 the left and 4 the right. A whole tile becomes mode 1 or 2. When
    * transposed, the formulas written for row order are reused by swapping the tile's corner and
    * step references for the duration of the loop.
    */
   protected void computeTileGradients()
   {
      float offsetY = viewport.getOffset().y;
      float offsetX = viewport.getOffset().x;
      float axisXZ = geometry.getAxisXZ();
      float axisYZ = geometry.getAxisYZ();
      float eyeZ = geometry.getEyeZ();
      ViewOrientation light = getLight();
      float radius = geometry.getRadius();
      
      int span;
      for (int idx = 0; idx < tiles.length; ++idx)
      {
         ViewLayout tile = tiles[idx];
         // Transposing swaps the top and left roles and the bottom and right roles. Exchanging the
         // bottom-left and top-right corner references makes the row-wise formulas below walk
         // columns.
         if (transposed)
         {
            if (tile.mode != 0)
            {
               GridPoint swap = tile.bottomLeftCorner;
               tile.bottomLeftCorner = tile.topRightCorner;
               tile.topRightCorner = swap;
            }
            
            // The edge bits are renamed to match the swap. A left+right crossing (12) becomes
            // top+bottom (48), and top+right (36) and bottom+left (24) trade places. Modes 20 and
            // 40 map onto themselves.
            if (tile.mode == 12)
            {
               tile.mode = 48;
            } else if (tile.mode == 36)
            {
               tile.mode = 24;
            } else if (tile.mode == 24)
            {
               tile.mode = 36;
            }
         }
         
         // span is the number of rows (columns when transposed) from a crossing point to the
         // tile's top corner, or from the top crossing to the bottom corner. The steps on one side
         // of the line divide by span and those on the other by TILE_SIZE - span. Bit 32 is tested
         // first, so mode 48 uses the top crossing.
         span = 0;
         if ((tile.mode & 32) != 0)
         {
            span = !transposed ? tile.bottomRightIcon.row - tile.topLeftCorner.row
                  : tile.bottomRightIcon.col - tile.topLeftCorner.col;
         } else if ((tile.mode & 16) != 0)
         {
            span = !transposed ? tile.bottomLeftCorner.row - tile.topLeftIcon.row
                  : tile.bottomLeftCorner.col - tile.topLeftIcon.col;
         }

         switch (tile.mode)
         {
            case 0:
               // An uncrossed tile is classified by the sign of the line equation at its centre,
               // the same expression computeEdgeLimits solves. The sign is XORed with whether the
               // scene is not static. Mode 1 and mode 2 select the two drawSpan directions in
               // renderSpans.
               tile.mode = ((((((tile.left + tile.right) / 2f - offsetX) * axisXZ
                              + ((tile.top + tile.bottom) / 2f - offsetY) * axisYZ
                              + light.zoom * radius * eyeZ)
                              < 0.0) ? 1 : 0) ^ (scene.isStatic() ? 0 : 1)) != 0
                        ? 1 : 2;
               // For a whole tile the split position is put at the tile's far edge, so nothing
               // lies beyond it.
               tile.shiftY = !transposed ? tile.bottom : tile.right;
               tile.shiftX = !transposed ? tile.bottom : tile.right;
               // Per-line step of the row start, taken from the left edge's corner difference over
               // 32 pixels. For example, corners 32 * 4096 apart give 4096, which is one texel per
               // pixel in 12-bit fixed point.
               tile.origin.x = tile.bottomLeftCorner.x - tile.topLeftCorner.x >> TILE_SHIFT;
               tile.origin.y = tile.bottomLeftCorner.y - tile.topLeftCorner.y >> TILE_SHIFT;
               tile.topLeftHandle.x = tile.topRightCorner.x - tile.topLeftCorner.x >> TILE_SHIFT;
               tile.topLeftHandle.y = tile.topRightCorner.y - tile.topLeftCorner.y >> TILE_SHIFT;
               // Second difference of the four corners divided by 32 * 32. It is the change in the
               // per-pixel step from one line to the next, which makes the fill bilinear.
               tile.rightHandle.x =
                     tile.bottomRightCorner.x - tile.bottomLeftCorner.x - tile.topRightCorner.x + tile.topLeftCorner.x
                           >> 2 * TILE_SHIFT;
               tile.rightHandle.y =
                     tile.bottomRightCorner.y - tile.bottomLeftCorner.y - tile.topRightCorner.y + tile.topLeftCorner.y
                           >> 2 * TILE_SHIFT;
               // Mode 0 tiles leave here, before the axis swap and the restore below. That is why
               // both bottomLeftCorner/topRightCorner swaps skip mode 0.
               continue;
            // Top and bottom reference points are stepped over span lines, and the part between
            // the top corner and the crossing is stepped over the remaining TILE_SIZE - span
            // lines. The same pattern repeats in the following cases with different pairs of
            // points.
            case 20:
               tile.topCenter.x = (tile.bottomLeftCorner.x - tile.topRightIcon.x) / span;
               tile.topCenter.y = (tile.bottomLeftCorner.y - tile.topRightIcon.y) / span;
               tile.bottomCenter.x = (tile.bottomRightCorner.x - tile.topLeftIcon.x) / span;
               tile.bottomCenter.y = (tile.bottomRightCorner.y - tile.topLeftIcon.y) / span;
               tile.origin.x = (tile.topRightIcon.x - tile.topLeftCorner.x) / (TILE_SIZE - span);
               tile.origin.y = (tile.topRightIcon.y - tile.topLeftCorner.y) / (TILE_SIZE - span);
               tile.topLeftHandle.x = tile.topRightCorner.x - tile.topLeftCorner.x >> TILE_SHIFT;
               tile.topLeftHandle.y = tile.topRightCorner.y - tile.topLeftCorner.y >> TILE_SHIFT;
               tile.rightHandle.x =
                     (tile.topLeftIcon.x - tile.topRightIcon.x - tile.topRightCorner.x + tile.topLeftCorner.x)
                           / (TILE_SIZE - span) >> TILE_SHIFT;
               tile.rightHandle.y =
                     (tile.topLeftIcon.y - tile.topRightIcon.y - tile.topRightCorner.y + tile.topLeftCorner.y)
                           / (TILE_SIZE - span) >> TILE_SHIFT;
               break;
            case 24:
               tile.topCenter.x = (tile.bottomLeftCorner.x - tile.topLeftIcon.x) / span;
               tile.topCenter.y = (tile.bottomLeftCorner.y - tile.topLeftIcon.y) / span;
               tile.bottomCenter.x = (tile.bottomRightCorner.x - tile.bottomLeftIcon.x) / span;
               tile.bottomCenter.y = (tile.bottomRightCorner.y - tile.bottomLeftIcon.y) / span;
               tile.origin.x = (tile.topLeftIcon.x - tile.topLeftCorner.x) / (TILE_SIZE - span);
               tile.origin.y = (tile.topLeftIcon.y - tile.topLeftCorner.y) / (TILE_SIZE - span);
               tile.topLeftHandle.x = tile.topRightCorner.x - tile.topLeftCorner.x >> TILE_SHIFT;
               tile.topLeftHandle.y = tile.topRightCorner.y - tile.topLeftCorner.y >> TILE_SHIFT;
               tile.rightHandle.x =
                     (tile.bottomLeftIcon.x - tile.topLeftIcon.x - tile.topRightCorner.x + tile.topLeftCorner.x)
                           / (TILE_SIZE - span) >> TILE_SHIFT;
               tile.rightHandle.y =
                     (tile.bottomLeftIcon.y - tile.topLeftIcon.y - tile.topRightCorner.y + tile.topLeftCorner.y)
                           / (TILE_SIZE - span) >> TILE_SHIFT;
               break;
            case 36:
               tile.topCenter.x = (tile.centerIcon.x - tile.topLeftCorner.x) / span;
               tile.topCenter.y = (tile.centerIcon.y - tile.topLeftCorner.y) / span;
               tile.bottomCenter.x = (tile.bottomRightIcon.x - tile.topRightCorner.x) / span;
               tile.bottomCenter.y = (tile.bottomRightIcon.y - tile.topRightCorner.y) / span;
               tile.centerHandle.x = (tile.bottomLeftCorner.x - tile.centerIcon.x) / (TILE_SIZE - span);
               tile.centerHandle.y = (tile.bottomLeftCorner.y - tile.centerIcon.y) / (TILE_SIZE - span);
               tile.topHandle.x = tile.bottomRightIcon.x - tile.centerIcon.x >> TILE_SHIFT;
               tile.topHandle.y = tile.bottomRightIcon.y - tile.centerIcon.y >> TILE_SHIFT;
               tile.bottomHandle.x =
                     (tile.bottomRightCorner.x - tile.bottomLeftCorner.x - tile.bottomRightIcon.x + tile.centerIcon.x)
                           / (TILE_SIZE - span) >> TILE_SHIFT;
               tile.bottomHandle.y =
                     (tile.bottomRightCorner.y - tile.bottomLeftCorner.y - tile.bottomRightIcon.y + tile.centerIcon.y)
                           / (TILE_SIZE - span) >> TILE_SHIFT;
               break;
            case 40:
               tile.topCenter.x = (tile.bottomRightIcon.x - tile.topLeftCorner.x) / span;
               tile.topCenter.y = (tile.bottomRightIcon.y - tile.topLeftCorner.y) / span;
               tile.bottomCenter.x = (tile.rotateIcon.x - tile.topRightCorner.x) / span;
               tile.bottomCenter.y = (tile.rotateIcon.y - tile.topRightCorner.y) / span;
               tile.centerHandle.x = (tile.bottomLeftCorner.x - tile.bottomRightIcon.x) / (TILE_SIZE - span);
               tile.centerHandle.y = (tile.bottomLeftCorner.y - tile.bottomRightIcon.y) / (TILE_SIZE - span);
               tile.topHandle.x = tile.rotateIcon.x - tile.bottomRightIcon.x >> TILE_SHIFT;
               tile.topHandle.y = tile.rotateIcon.y - tile.bottomRightIcon.y >> TILE_SHIFT;
               tile.bottomHandle.x =
                     (tile.bottomRightCorner.x - tile.bottomLeftCorner.x - tile.rotateIcon.x + tile.bottomRightIcon.x)
                           / (TILE_SIZE - span) >> TILE_SHIFT;
               tile.bottomHandle.y =
                     (tile.bottomRightCorner.y - tile.bottomLeftCorner.y - tile.rotateIcon.y + tile.bottomRightIcon.y)
                           / (TILE_SIZE - span) >> TILE_SHIFT;
               break;
            // For a top+bottom crossing, only the two side edges need per-line steps over the full
            // tile height.
            case 48:
               tile.topCenter.x = tile.bottomLeftCorner.x - tile.topLeftCorner.x >> TILE_SHIFT;
               tile.topCenter.y = tile.bottomLeftCorner.y - tile.topLeftCorner.y >> TILE_SHIFT;
               tile.bottomCenter.x = tile.bottomRightCorner.x - tile.topRightCorner.x >> TILE_SHIFT;
               tile.bottomCenter.y = tile.bottomRightCorner.y - tile.topRightCorner.y >> TILE_SHIFT;
               break;
            default:
               break;
         }

         // The per-line and per-pixel step references are exchanged back, so that the row-wise
         // names describe the column-wise walk that drawStrip performs when transposed.
         if (transposed)
         {
            Point origin = tile.origin;
            tile.origin = tile.topLeftHandle;
            tile.topLeftHandle = origin;
            Point center = tile.centerHandle;
            tile.centerHandle = tile.topHandle;
            tile.topHandle = center;
            // The split positions are the crossing coordinates along the walking axis, held inside
            // the tile's clipped pixel bounds.
            tile.shiftY = MathUtils.clamp(tile.topLeftIcon.col, tile.left, tile.right);
            tile.shiftX =
                  MathUtils.clamp(tile.bottomRightIcon.col, tile.left, tile.right);
         } else
         {
            tile.shiftY = MathUtils.clamp(tile.topLeftIcon.row, tile.top, tile.bottom);
            tile.shiftX =
                  MathUtils.clamp(tile.bottomRightIcon.row, tile.top, tile.bottom);
         }
         // Per-pixel steps next to the crossing come from the neighbour points that buildEdges
         // projected 32 pixels to either side of it.
         tile.leftHandle.x = tile.topLeftIcon.x - tile.topRightIcon.x >> TILE_SHIFT;
         tile.leftHandle.y = tile.topLeftIcon.y - tile.topRightIcon.y >> TILE_SHIFT;
         tile.bottomLeftHandle.x = tile.bottomLeftIcon.x - tile.topLeftIcon.x >> TILE_SHIFT;
         tile.bottomLeftHandle.y = tile.bottomLeftIcon.y - tile.topLeftIcon.y >> TILE_SHIFT;
         // When both crossings share a row or column, the divisor falls back to 1 instead of 0.
         int dy = tile.bottomRightIcon.row != tile.topLeftIcon.row ?
               (tile.bottomRightIcon.row - tile.topLeftIcon.row) : 1;
         int dx = tile.bottomRightIcon.col != tile.topLeftIcon.col ? 
               (tile.bottomRightIcon.col - tile.topLeftIcon.col) : 1;
         int div = !transposed ? dy : dx;
         // These give how the per-pixel steps next to the line change per line, spread over the
         // distance between the two crossing points.
         tile.rightTopHandle.x =
               (tile.bottomRightIcon.x - tile.centerIcon.x - tile.topLeftIcon.x
                     + tile.topRightIcon.x) / div >> TILE_SHIFT;
         tile.rightTopHandle.y =
               (tile.bottomRightIcon.y - tile.centerIcon.y - tile.topLeftIcon.y
                     + tile.topRightIcon.y) / div >> TILE_SHIFT;
         tile.rightBottomHandle.x =
               (tile.rotateIcon.x - tile.bottomRightIcon.x - tile.bottomLeftIcon.x
                     + tile.topLeftIcon.x) / div >> TILE_SHIFT;
         tile.rightBottomHandle.y =
               (tile.rotateIcon.y - tile.bottomRightIcon.y - tile.bottomLeftIcon.y
                     + tile.topLeftIcon.y) / div >> TILE_SHIFT;

         // Starting texture points for the part beyond the line depend on which edges the line
         // crosses. Modes 1 and 2 keep earlier values.
         switch (tile.mode)
         {
            case 20:
               tile.innerRight.x = tile.topRightIcon.x;
               tile.innerRight.y = tile.topRightIcon.y;
               tile.innerBottom.x = tile.topLeftIcon.x;
               tile.innerBottom.y = tile.topLeftIcon.y;

               break;
            case 24:
               tile.innerRight.x = tile.topLeftIcon.x;
               tile.innerRight.y = tile.topLeftIcon.y;
               tile.innerBottom.x = tile.bottomLeftIcon.x;
               tile.innerBottom.y = tile.bottomLeftIcon.y;

               break;
            case 36:
            case 40:
            case 48:
               tile.innerRight.x = tile.topLeftCorner.x;
               tile.innerRight.y = tile.topLeftCorner.y;
               tile.innerBottom.x = tile.topRightCorner.x;
               tile.innerBottom.y = tile.topRightCorner.y;

               break;
            default:
               break;
         }

         // shift counts the pixels clipped off the tile's width (height when transposed). For
         // example, a tile from 96 to 100 gives shift 28, so innerBottom is moved back 29 steps.
         int shift = !transposed ? TILE_SIZE - (tile.right - tile.left)
               : TILE_SIZE - (tile.bottom - tile.top);
         tile.innerBottom.x -= (shift + 1) * tile.bottomLeftHandle.x;
         tile.innerBottom.y -= (shift + 1) * tile.bottomLeftHandle.y;

         // The start point on the near side of the line is the crossing from the other slot when
         // reversed.
         if (reversed)
         {
            tile.innerTop.x = tile.bottomRightIcon.x;
            tile.innerTop.y = tile.bottomRightIcon.y;
         } else
         {
            tile.innerTop.x = tile.centerIcon.x;
            tile.innerTop.y = tile.centerIcon.y;
         }
         // The corner references are swapped back so the tile keeps its original layout for the
         // next frame. buildEdges does not reset these references, so a second swap would
         // otherwise build on this one.
         if (transposed)
         {
            if (tile.mode != 0)
            {
               GridPoint swap = tile.bottomLeftCorner;
               tile.bottomLeftCorner = tile.topRightCorner;
               tile.topRightCorner = swap;
            }
         }
      }
   }
   
   /**
    * Projects every shared grid corner, so all tiles see fresh corner coordinates before gradients
    * are computed.
    */
   protected void processCorners()
   {
      for (int i = 0; i < corners.length; ++i)
      {
         projectCorner(corners[i]);
      }
   }

   /**
    * Resets every tile's mode, then marks each tile that the dividing line enters. It records the
    * crossing point together with two neighbours 32 pixels along the walking axis, all projected.
    * The row loop sets bits 32 and 16, and the column loop sets bits 8 and 4.
    */
   protected void buildEdges()
   {
      // Modes from the previous frame are cleared here. Without this, the |= below would
      // accumulate bits across frames.
      for (int i = 0; i < columns * rows; i++)
      {
         tiles[i].mode = 0;
         tiles[i].inverted = transposed; 
      }

      int paddedHeight = alignTo32(size.height);
      int paddedWidth = alignTo32(size.width);
      // Every 32nd pixel row is a horizontal tile border, and rowEdges gives the column where the
      // line crosses it.
      for (int i = 0; i <= paddedHeight; i += TILE_SIZE)
      {
         GridPoint edge = new GridPoint(rowEdges[i], i, 0, 0);
         GridPoint edgeA = new GridPoint(edge);
         GridPoint edgeB = new GridPoint(edge);
         // Crossings stored as +/-MAX_DISTANCE fall outside the padded width and are ignored.
         if (edge.col > paddedWidth || edge.col < 0)
         {
            continue;
         }

         // The neighbours sit a whole tile away along the walking axis, so their difference
         // shifted by TILE_SHIFT gives a per-pixel step.
         if (!transposed)
         {
            edgeA.col -= TILE_SIZE;
            edgeB.col += TILE_SIZE;
         } else
         {
            edgeA.row -= TILE_SIZE;
            edgeB.row += TILE_SIZE;
         }

         projectCorner(edge);
         projectCorner(edgeA);
         projectCorner(edgeB);

         // The crossing belongs to the tile whose top border is this row, and to the tile above
         // it, whose bottom border it is.
         int col = edge.col >> TILE_SHIFT;
         int row = edge.row >> TILE_SHIFT;

         // The last border row has no tile below it, hence the row < rows check. The slot used for
         // the point swaps when both transposed and reversed.
         if (row < rows)
         {
            int idx = row * columns + col;
            tiles[idx].mode |= 32;
            if (transposed && reversed)
            {
               tiles[idx].bottomRightIcon = edge;
               tiles[idx].centerIcon = edgeA;
               tiles[idx].rotateIcon = edgeB;
            } else
            {
               tiles[idx].topLeftIcon = edge;
               tiles[idx].topRightIcon = edgeA;
               tiles[idx].bottomLeftIcon = edgeB;
            }
         }

         // The first border row has no tile above it.
         if (row > 0)
         {
            int idx = (row - 1) * columns + col;
            tiles[idx].mode |= 16;
            if (transposed && reversed)
            {
               tiles[idx].topLeftIcon = edge;
               tiles[idx].topRightIcon = edgeA;
               tiles[idx].bottomLeftIcon = edgeB;
            } else
            {
               tiles[idx].bottomRightIcon = edge;
               tiles[idx].centerIcon = edgeA;
               tiles[idx].rotateIcon = edgeB;
            }
         }
      }

      // Same as the row loop, for vertical tile borders, using colEdges and the left and right
      // edge bits.
      for (int i = 0; i <= paddedWidth; i += TILE_SIZE)
      {
         GridPoint edge = new GridPoint(i, colEdges[i], 0, 0);
         GridPoint edgeA = new GridPoint(edge);
         GridPoint edgeB = new GridPoint(edge);
         if (edge.row > paddedHeight || edge.row < 0)
         {
            continue;
         }
         
         if (!transposed)
         {
            edgeA.col -= TILE_SIZE;
            edgeB.col += TILE_SIZE;
         } else
         {
            edgeA.row -= TILE_SIZE;
            edgeB.row += TILE_SIZE;
         }

         projectCorner(edge);
         projectCorner(edgeA);
         projectCorner(edgeB);

         int col = edge.col >> TILE_SHIFT;
         int row = edge.row >> TILE_SHIFT;

         if (col < columns)
         {
            int idx = row * columns + col;
            tiles[idx].mode |= 8;
            if (!transposed && reversed)
            {
               tiles[idx].bottomRightIcon = edge;
               tiles[idx].centerIcon = edgeA;
               tiles[idx].rotateIcon = edgeB;
            } else
            {
               tiles[idx].topLeftIcon = edge;
               tiles[idx].topRightIcon = edgeA;
               tiles[idx].bottomLeftIcon = edgeB;
            }
         }

         if (col > 0)
         {
            int idx = row * columns + col - 1;
            tiles[idx].mode |= 4;
            if (!transposed && reversed)
            {
               tiles[idx].topLeftIcon = edge;
               tiles[idx].topRightIcon = edgeA;
               tiles[idx].bottomLeftIcon = edgeB;
            } else
            {
               tiles[idx].bottomRightIcon = edge;
               tiles[idx].centerIcon = edgeA;
               tiles[idx].rotateIcon = edgeB;
            }
         }
      }
   }

   /**
    * Returns false without drawing when the texture width is not a power of two, since the wrap
    * masks rely on it. The stage order matters: the edge tables and flags come first, then
    * projection, edge marking, mode cleanup, gradients and drawing.
    */
   public boolean render()
   {
      if (!isPowerOfTwo(textureSize.width))
      {
         return false;
      }
      computeEdgeLimits();
      processCorners();
      buildEdges();
      resolveFlags();
      computeTileGradients();
      updateLevels();
      return renderSpans();
   }
   
   /**
    * Solves axisXZ * (x - offsetX) + axisYZ * (y - offsetY) + zoom * radius * eyeZ = 0 for each
    * pixel column and row. It then sets transposed and reversed from the line's slope. Values
    * outside the padded area are stored as +/-MAX_DISTANCE.
    */
   protected void computeEdgeLimits()
   {
      float axisXZ;
      float axisYZ;
      float offsetY = viewport.getOffset().y;
      float offsetX = viewport.getOffset().x;
      int paddedHeight = alignTo32(size.height);
      int paddedWidth = alignTo32(size.width);
      axisXZ = geometry.getAxisXZ();
      axisYZ = geometry.getAxisYZ();
      float eyeZ = geometry.getEyeZ();
      ViewOrientation light = getLight();
      float radius = geometry.getRadius();
      float slope;
      // The slope is 0 when axisXZ is 0. When axisYZ is 0 it is +/-MAX_DISTANCE, standing in for a
      // vertical line, which keeps the division below away from a zero divisor.
      slope = axisXZ != 0.0f ? (axisYZ != 0.0f ? -axisXZ / axisYZ :
            (axisXZ > 0.0f ? -MAX_DISTANCE : MAX_DISTANCE)) : 0.0f;
      // For a nearly vertical line, every row meets it at the same column and no column crossing
      // is recorded.
      if (Math.abs(slope) > 1000)
      {
         float columnIntercept = light.zoom * radius * -eyeZ / axisXZ + offsetX;
         int limit = columnIntercept > paddedWidth ? MAX_DISTANCE
               : columnIntercept < 0.0f ? -MAX_DISTANCE : (int)columnIntercept;
         for (int idx = 0; idx <= paddedHeight; idx++)
         {
            rowEdges[idx] = limit;
         }
         for (int idx = 0; idx <= paddedWidth; idx++)
         {
            colEdges[idx] = MAX_DISTANCE;
         }
      } else if (Math.abs(slope) < 0.001f)
      {
         float rowIntercept;
         // For a nearly horizontal line, every column meets it at the same row. When axisYZ is
         // also 0, the line is placed just above or just below the area, depending on the sign of
         // eyeZ.
         if (axisYZ != 0.0f)
         {
            rowIntercept = light.zoom * radius * -eyeZ / axisYZ + offsetY;
         } else
         {
            rowIntercept = eyeZ > 0.0f ? -1 : paddedHeight + 1;
         }
         int limit = rowIntercept > paddedHeight ? MAX_DISTANCE
               : rowIntercept < 0.0f ? -MAX_DISTANCE : (int)rowIntercept;
         for (int idx = 0; idx <= paddedWidth; idx++)
         {
            colEdges[idx] = limit;
         }
         for (int idx = 0; idx <= paddedHeight; idx++)
         {
            rowEdges[idx] = MAX_DISTANCE;
         }
      } else
      {
         // General case, both intercepts solved from the equation above. For example, with slope 2
         // and rowIntercept 10, colEdges[5] = 20.
         float rowIntercept = light.zoom * radius * -eyeZ / axisYZ - slope * offsetX + offsetY;
         float columnIntercept = light.zoom * radius * -eyeZ / axisXZ - offsetY / slope + offsetX;
         for (int idx = 0; idx <= paddedWidth; idx++)
         {
            float edgeVal = slope * idx + rowIntercept;
            colEdges[idx] = edgeVal > paddedHeight ? MAX_DISTANCE
                  : edgeVal < 0.0f ? -MAX_DISTANCE : (int)edgeVal;
         }
         for (int idx = 0; idx <= paddedHeight; idx++)
         {
            float edgeVal = idx / slope + columnIntercept;
            rowEdges[idx] = edgeVal > paddedWidth ? MAX_DISTANCE
                  : edgeVal < 0.0 ? -MAX_DISTANCE : (int)edgeVal;
         }
      }
      // For example, slope -0.5 gives transposed true and reversed true.
      transposed = !(Math.abs(slope) > 1.0f);
      reversed = !(slope >= 0.0f);
   }

   /**
    * Used only when transposed. It rounds each split tile's split position up to a multiple of 4
    * and clamps it to the tile. innerTop is moved by the same number of steps so that it still
    * matches the new position.
    */
   protected void updateLevels()
   {
      if (!transposed)
      {
         return;
      }
      for (int idx = 0; idx < tiles.length; ++idx)
      {
         ViewLayout tile = tiles[idx];
         // Modes 1 and 2 are whole tiles with no split to adjust.
         if (tile.mode > 2)
         {
            int oldShift = tile.shiftX;
            // For example, shiftX 13 becomes 16 and innerTop advances 3 topHandle steps.
            tile.shiftX = MathUtils.clamp(alignTo4(tile.shiftX), tile.left, tile.right);
            tile.innerTop.x += tile.topHandle.x * (tile.shiftX - oldShift);
            tile.innerTop.y += tile.topHandle.y * (tile.shiftX - oldShift);
         }
      }
   }
   
   /**
    * Maps a viewport pixel, relative to the viewport offset, through the trackball into scene
    * space. It then stores the result in the point's x and y as fixed-point texture coordinates
    * scaled by scaleX and scaleY. Returns the value given by mapDragToSpin.
    */
   protected float projectCorner(GridPoint edge)
   {
      FloatPoint pt = new FloatPoint(edge.col, edge.row);
      viewport.subtractOffset(pt);

      FloatPoint out = new FloatPoint();
      float result = geometry.mapDragToSpin(pt, out);
      scene.applyOffset(out, !scene.isStatic());
      edge.x = (int)(out.x * scaleX);
      edge.y = (int)(out.y * scaleY);
      return result;
   }
   
   public ViewOrientation getLight()
   {
      return geometry.getOrientation();
   }

   /**
    * Whole tiles get one drawSpan. Split tiles get a leading span, a strip across the line and a
    * trailing span, each skipped when it is empty along the walking axis. Always returns true.
    */
   boolean renderSpans()
   {
      float axisX = geometry.getAxisXZ();
      float axisY = geometry.getAxisYZ();
      // flip depends on the sign of the axis that matches the walking direction, inverted for a
      // scene that is not static. The span direction is inverted once more when reversed.
      boolean flip = (!transposed ? axisX < 0 : axisY < 0) ^ !scene.isStatic();
      boolean flipSpan = !reversed ? flip : !flip; 
      
      for (int idx = 0; idx < tiles.length; ++idx)
      {
         if (tiles[idx].mode == 1)
         {
            drawSpan(new SideHandleRect(tiles[idx], LEADING_SPAN), true);
         } else if (tiles[idx].mode == 2)
         {
            drawSpan(new SideHandleRect(tiles[idx], LEADING_SPAN), false);
         } else
         {
            SideHandleRect span = new SideHandleRect(tiles[idx], LEADING_SPAN);
            if ((!transposed ? span.getHeight() : span.getWidth()) != 0)
            {
               drawSpan(span, flipSpan);
            }
            HandleSet strip = new HandleSet(tiles[idx]);
            if (!transposed && strip.getHeight() != 0
                  || transposed && strip.getWidth() != 0)
            {
               drawStrip(strip, !flip);
            }
            SideHandleRect span2 = new SideHandleRect(tiles[idx], TRAILING_SPAN);
            if ((!transposed ? span2.getHeight() : span2.getWidth()) != 0)
            {
               drawSpan(span2, !flipSpan);
            }
         }
      }

      return true;
   }
   
   /**
    * Returns true for 0 as well as for each positive power of two. For example, 8 gives ~8 & 7 =
    * 7, but 6 gives ~6 & 5 = 1.
    */
   public static final boolean isPowerOfTwo(int value)
   {
      // Check if set of flags does not intersect with itself (decremented)
      if ((~value & --value) != value)
      {
         return false;
      }

      return true;
   }

   /**
    * Rounds up to a multiple of 4; for example, 13 becomes 16.
    */
   protected static final int alignTo4(int value)
   {
      return value + 3 & ~3;
   }
   
   /**
    * Rounds up to a multiple of TILE_SIZE; for example, 100 becomes 128, while 96 and 0 stay as
    * they are.
    */
   protected static final int alignTo32(int value)
   {
      return value + TILE_SIZE - 1 & ~(TILE_SIZE - 1);
   }
   
   /**
    * Fills the span's rectangle row by row into the viewport pixels, with size.width as the row
    * stride. The start coordinate advances by rightHandle per row, and the per-pixel step advances
    * by bottomHandle. The span's own handle points are changed as it runs.
    */
   void drawSpan(SideHandleRect span, boolean reverse)
   {
      int []scenePixels = scene.getPixels();
      int []targetPixels = viewport.getPixels();

      final int width = size.width;
      int pos = span.top * width + span.left;
      int base;
      // With a scene that is neither static nor looped, the forward side is a flat fill with the
      // texture's first pixel.
      if ((!scene.isStatic() && !scene.isLooped()) && !reverse)
      {
         for (int row = span.top; row < span.bottom; row++)
         {
            int dst = pos;
            for (int col = span.left; col < span.right; col++)
            {
               targetPixels[dst] = scenePixels[0];
               ++dst;
            }
            pos += width;
         }
         return;
      }

      // A static scene reading in reverse samples from an offset of half the texture's pixel
      // count.
      base = reverse && scene.isStatic() ? textureSize.width * textureSize.height / 2 : 0;
      for (int row = span.top; row < span.bottom; row++)
      {
         int x = span.leftHandle.x;
         int y = span.leftHandle.y;
         int dst = pos;
         for (int col = span.left; col < span.right; col++)
         {
            // For example, with width 256, x = 3.5 * 4096 and y = 2.25 * 4096 * 256 give (2 << 20
            // | 3 << 12) >>> 12 = 515, which is row 2, column 3.
            targetPixels[dst] = scenePixels[base + (((y & yMask) | (x & xMask)) >>> 12)];
            ++dst;
            x += span.topHandle.x;
            y += span.topHandle.y;
         }
         span.leftHandle.x += span.rightHandle.x;
         span.leftHandle.y += span.rightHandle.y;
         span.topHandle.x += span.bottomHandle.x;
         span.topHandle.y += span.bottomHandle.y;
         pos += width;
      }
   }
   
   /**
    * Simplifies marked tiles. When the crossings lie along a tile border, the tile reverts to 0
    * and later becomes a whole tile. When a crossing sits exactly on a tile corner, the tile is
    * forced to a straight top+bottom crossing, or to left+right when transposed, which
    * computeTileGradients then renames to 48.
    */
   protected void resolveFlags()
   {
      for (int i = 0; i < tiles.length; ++i)
      {
         if (tiles[i].mode == 0)
         {
            continue;
         }
         // The same point object in both slots leaves no span between the crossings.
         if (tiles[i].topLeftIcon == tiles[i].bottomRightIcon)
         {
            tiles[i].mode = 0;
         } else if (tiles[i].topLeftIcon.row == tiles[i].bottomRightIcon.row
               && tiles[i].topLeftIcon.row % TILE_SIZE == 0)
         {
            tiles[i].mode = 0;
         } else if (tiles[i].topLeftIcon.col == tiles[i].bottomRightIcon.col
               && tiles[i].topLeftIcon.col % TILE_SIZE == 0)
         {
            tiles[i].mode = 0;
         } else if (!transposed)
         {
            // Both coordinates multiples of 32 means the crossing is a grid corner.
            if ((tiles[i].topLeftIcon.row % TILE_SIZE == 0 &&
                  tiles[i].topLeftIcon.col % TILE_SIZE == 0 && (tiles[i].mode & 16) != 0)
                     || (tiles[i].bottomRightIcon.row % TILE_SIZE == 0
                           && tiles[i].bottomRightIcon.col % TILE_SIZE == 0
                           && (tiles[i].mode & 32) != 0))
            {
               tiles[i].mode = 48;
            }
         } else if (transposed && ((tiles[i].topLeftIcon.row % TILE_SIZE == 0 &&
               tiles[i].topLeftIcon.col % TILE_SIZE == 0 && (tiles[i].mode & 4) != 0)
                  || (tiles[i].bottomRightIcon.row % TILE_SIZE == 0 &&
                        tiles[i].bottomRightIcon.col % TILE_SIZE == 0 && (tiles[i].mode & 8) != 0)))
         {
            tiles[i].mode = 12;
         }
      }
   }
   
   /**
    * Draws a tile that the line crosses, one line at a time (rows, or columns when transposed).
    * Each line is filled forward from its start up to the crossing taken from rowEdges or
    * colEdges, and backward from its far end down to the crossing. The two sides sample from
    * different texture offsets or masks.
    */
   void drawStrip(HandleSet strip, boolean reverse)
   {
      int []scenePixels = scene.getPixels();
      int []targetPixels = viewport.getPixels();

      final int width = size.width;

      // dstStart is the first pixel of the first line, and dstEnd is that line's last pixel: the
      // rightmost pixel of the top row, or the bottom pixel of the left column when transposed.
      int dstStart = strip.top * width + strip.left;
      int dstEnd;
      if (!transposed)
      {
         dstEnd = strip.top * width + (strip.right - 1);
      } else
      {
         dstEnd = (strip.bottom - 1) * width + strip.left;
      }

      // A static scene puts one side at half the texture's pixel count. A scene that is neither
      // static nor looped masks one side's index to 0, a flat fill with the first texel. reverse
      // chooses which side gets the offset or mask.
      int staticOffset = 0, zeroOffset = 0, fwdMask = -1, bwdMask = -1;
      if (scene.isStatic())
      {
         staticOffset = textureSize.width * textureSize.height / 2;
      } else if (!scene.isLooped())
      {
         fwdMask = reverse ? -1 : 0;
         bwdMask = reverse ? 0 : -1;
      }
      int fwdOffset = reverse ? staticOffset : zeroOffset;
      int bwdOffset = reverse ? zeroOffset : staticOffset;

      // colStep moves along a line and lineStep moves to the next one. They are swapped when
      // transposed because the pixel buffer is row-major.
      int first = !transposed ? strip.top : strip.left;
      int last = !transposed ? strip.bottom : strip.right;
      int colStep = !transposed ? 1 : width;
      int lineStep = !transposed ? width : 1;
      
      for (int line = first; line < last; line++)
      {
         int x = strip.topHandle.x;
         int y = strip.topHandle.y;
         int dst = dstStart;
         int start, end;
         if (!transposed)
         {
            start = strip.left;
            // The crossing is clamped into the strip. For example, rowEdges -10000 becomes
            // strip.left, so the forward loop is empty and the backward loop fills the whole line.
            end = MathUtils.clamp(rowEdges[line], strip.left, strip.right);
         } else
         {
            start = strip.top;
            end = MathUtils.clamp(colEdges[line], strip.top, strip.bottom);
         } 
         // The forward part covers [start, end) and the backward part covers [lo, hi]. With end
         // equal to lo, the two meet without gap or overlap.
         for (int k = start; k < end; k++)
         {
            targetPixels[dst] = scenePixels[fwdOffset + ((((y & yMask) | (x & xMask)) 
                  >>> 12) & fwdMask)];
            dst += colStep;
            x += strip.topLeftHandle.x;
            y += strip.topLeftHandle.y;
         }
         
         int bx = strip.bottomLeftHandle.x;
         int by = strip.bottomLeftHandle.y;
         int back = dstEnd;
         int hi, lo;
         if (!transposed)
         {
            hi = strip.right - 1;
            lo = MathUtils.clamp(rowEdges[line], strip.left, strip.right);
         } else
         {
            hi = strip.bottom - 1;
            lo = MathUtils.clamp(colEdges[line], strip.top, strip.bottom);
         }
         for (int idx = hi; idx >= lo; --idx)
         {
            targetPixels[back] = scenePixels[bwdOffset + ((((by & yMask) | (bx & xMask)) 
                  >>> 12) & bwdMask)];
            back -= colStep;
            bx -= strip.bottomRightHandle.x;
            by -= strip.bottomRightHandle.y;
         }
         // Start points and per-pixel steps of both sides advance once per line, giving bilinear
         // stepping on each side of the line.
         strip.topHandle.x += strip.centerHandle.x;
         strip.topHandle.y += strip.centerHandle.y;
         strip.bottomLeftHandle.x += strip.rightHandle.x;
         strip.bottomLeftHandle.y += strip.rightHandle.y;

         strip.topLeftHandle.x += strip.rightTopHandle.x;
         strip.topLeftHandle.y += strip.rightTopHandle.y;
         strip.bottomRightHandle.x += strip.rightBottomHandle.x;
         strip.bottomRightHandle.y += strip.rightBottomHandle.y;

         dstStart += lineStep;
         dstEnd += lineStep;
      }
   }

   /**
    * Records the viewport size, derives the tile counts from the size rounded up to 32, and builds
    * the corner grid, the tiles and the edge tables. A zero width or height returns before any
    * allocation, so the earlier arrays stay in place.
    */
   protected boolean setSize(Dimension size)
   {
      this.size = size;
      int paddedWidth = alignTo32(size.width);
      int paddedHeight = alignTo32(size.height);
      columns = paddedWidth >> TILE_SHIFT;
      rows = paddedHeight >> TILE_SHIFT;

      if (size.width == 0 || size.height == 0)
      {
         return true;
      }

      // The edge tables are one longer than the padded size, because computeEdgeLimits fills
      // indices 0..padded inclusive.
      corners = new GridPoint[(columns + 1) * (rows + 1)];
      tiles = new ViewLayout[columns * rows];
      colEdges = new int[paddedWidth + 1];
      rowEdges = new int[paddedHeight + 1];
      
      int ci = 0;
      for (int row = 0; row <= paddedHeight; row += TILE_SIZE)
      {
         for (int col = 0; col <= paddedWidth; col += TILE_SIZE)
         {
            corners[ci] = new GridPoint(col, row, 0, 0);
            ++ci;
         }
      }

      int ci2 = 0;
      int ti = 0;
      // ci2 walks the corner grid beside the tiles and skips one extra corner at each row end. For
      // example, with 3 columns, tile row 0 uses ci2 0..2, and the next row starts at 4, the first
      // corner of corner row 1.
      for (int ty = 0; ty < paddedHeight; ty += TILE_SIZE)
      {
         for (int tx = 0; tx < paddedWidth; tx += TILE_SIZE)
         {
            tiles[ti] = new ViewLayout();
            // Bounds are clipped to the real viewport. For example, width 100 gives the last tile
            // left 96 and right 100, while its corners stay on the 32-pixel grid.
            tiles[ti].top = Math.min(ty, size.height);
            tiles[ti].left = Math.min(tx, size.width);
            tiles[ti].bottom = Math.min(ty + TILE_SIZE, size.height);
            tiles[ti].right = Math.min(tx + TILE_SIZE, size.width);
            tiles[ti].topLeftCorner = corners[ci2];
            tiles[ti].topRightCorner = corners[ci2 + 1];
            tiles[ti].bottomLeftCorner = corners[ci2 + columns + 1];
            tiles[ti].bottomRightCorner = corners[ci2 + columns + 2];
            ++ti;
            ++ci2;
         }
         ++ci2;
      }

      return true;
   }

   /**
    * Sets up the fixed-point scale and wrap masks for the texture width. The row scale carries an
    * extra shift of log2(width), so the row bits land just above the column bits in the pixel
    * index.
    */
   protected boolean setTextureSize(Dimension dim)
   {
      textureSize = dim;

      // For example, width 256 gives log2 8, scaleY 1 << 20, xMask 255 << 12 and yMask 255 << 20.
      final int log2 = (int)Math.ceil(Math.log(dim.width) / Math.log(2.0));
      scaleX = 1 << 12;
      scaleY = scaleX << log2;
      xMask = (dim.width - 1) << 12;
      yMask = xMask << log2;
      return true;
   }

   /**
    * The orientation stored here is what getLight returns; its zoom feeds the line equation.
    */
   public void setLight(ViewOrientation light)
   {
      geometry.setOrientation(light);
   }
   
   /**
    * Throws NullPointerException if either argument is null. It throws IllegalArgumentException
    * unless the scene height equals its width or twice its width, and the viewport width is a
    * multiple of 4. The texture size, orientation and radius are set before setSize builds the
    * grid.
    */
   public TileRenderer(AsyncImageLoader loader, PixelImage image)
         throws NullPointerException, IllegalArgumentException
   {
      // Starting values only; computeEdgeLimits overwrites both at the start of each render.
      reversed = true; transposed = true;
      if (loader != null && image != null)
      {
         Dimension sceneSize = loader.getSize();
         Dimension viewportSize = image.getSize();

         if (sceneSize.height == sceneSize.width << 1
               || sceneSize.height == sceneSize.width)
         {
            if ((viewportSize.width & 3) == 0)
            {
               scene = loader;
               setTextureSize(sceneSize);
               setLight(scene.getInitialOrientation());
               geometry.setRadius(scene.getRadius());
               geometry.updateFromOrientation(scene.getCurrentOrientation());
               viewport = image;
               setSize(viewportSize);
            } else
            {
               throw new IllegalArgumentException();
            }
         } else
         {
            throw new IllegalArgumentException();
         }
      } else
      {
         throw new NullPointerException();
      }
   }
   
}
