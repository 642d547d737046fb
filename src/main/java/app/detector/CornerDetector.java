/*
 * Finds four corner points of a dark region in a binary image, starting from a small box around a
 * given point. The constructor only fixes that start box. detectCorners grows a working copy of it
 * outward with scanLine until each border line is free of set pixels, then walks diagonals inward
 * from each box corner with findBlackBetween and takes the first set pixel it meets as that
 * corner. Every failure, including a start box that leaves the image, is reported as ZXing's
 * NotFoundException.
 */
package app.detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

public final class CornerDetector
{
  private final BitMatrix image;

  private final int height;
  private final int width;
  private final int left;
  private final int right;
  private final int top;
  private final int bottom;

  /**
   * Defaults to a range of 10 centred on the image middle; for a 100x80 image the start box spans
   * x 45..55 and y 35..45.
   */
  public CornerDetector (BitMatrix image)throws NotFoundException {
    this (image, 10, image.getWidth() / 2, image.getHeight() / 2);
  }

  public CornerDetector (BitMatrix image, int range, int x, int y)throws NotFoundException {
    this.image = image;
    this.height = image.getHeight();
    this.width = image.getWidth();

    int halfSize = range / 2;

    this.left = x - halfSize;
    this.right = x + halfSize;
    this.top = y - halfSize;
    this.bottom = y + halfSize;

    // Rejects a start box that leaves the image, so every later scan begins inside it.
    if ((top < 0) || (left < 0) || (bottom >= height) || (right >= width)) {
      throw NotFoundException.getNotFoundInstance();
    }
  }

  /**
   * True when any set pixel lies between startPos and endPos inclusive, on row fixedPos when
   * horizontal or on column fixedPos otherwise.
   */
  private boolean scanLine (int startPos, int endPos, int fixedPos, boolean horizontal)
  {
    BitMatrix image = this.image;

    if (horizontal) {
      for (int x = startPos; x <= endPos; x += 1) {
        if (image.get(x, fixedPos)) {
          return true;
        }
      }
    } else {
      for (int y = startPos; y <= endPos; y += 1) {
        if (image.get(fixedPos, y)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Samples the segment in as many steps as its rounded length and never samples the second
   * endpoint. From (10,20) to (13,17) the length 4.24 gives 4 steps of 0.75, sampling x 10, 11,
   * 12, 12 after rounding. Returns null when no sample is set.
   */
  private ResultPoint findBlackBetween (float x0, float y0, float x1, float y1) {
    int end = MathUtils.round((float) Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1)));

    float xInc = (x1 - x0) / (float) end;
    float yInc = (y1 - y0) / (float) end;

    BitMatrix image = this.image;

    for (int i = 0; i < end; i += 1) {
      int x = MathUtils.round(x0 + i * xInc);
      int y = MathUtils.round(y0 + i * yInc);

      if (image.get(x, y)) {
        return new ResultPoint(x, y);
      }
    }

    return null;
  }

  public final ResultPoint[] detectCorners ()throws NotFoundException
  {
    // The search works on local copies, so the start box is left untouched and repeated calls
    // begin from the same place.
    int left = this.left;
    int right = this.right;
    int top = this.top;
    int bottom = this.bottom;

    boolean found = true;
    boolean change = true;
    boolean anyChange = false;

    boolean updateRight = false;
    boolean updateBottom = false;
    boolean updateLeft = false;
    boolean updateTop = false;

    // Grow the box outwards while any of its borders still touches a black pixel
    OUTER: while (change) {
      change = false;

      // A side first moves outward through clear lines until it meets a set pixel. After that it
      // keeps moving only while its line stays set, and it stops at the first clear line. On later
      // passes a side stops at once unless its border has gained set pixels.
      for (boolean b = true; (b || !updateRight) && right < width; ) {
        b = scanLine(top, bottom, right, false);
        if (b) {
          right += 1;
          change = true;
          updateRight = true;
        } else if (!updateRight) {
          right += 1;
        }
      }

      // If any side reaches the image edge, the whole search fails.
      if (right >= width) {
        found = false;
      } else {
        for (boolean b = true; (b || !updateBottom) && bottom < height; ) {
          b = scanLine(left, right, bottom, true);
          if (b) {
            bottom += 1;
            change = true;
            updateBottom = true;
          } else if (!updateBottom) {
            bottom += 1;
          }
        }

        if (bottom >= height) {
          found = false;
        } else {
          for (boolean b = true; (b || !updateLeft) && left >= 0; ) {
            b = scanLine(top, bottom, left, false);
            if (b) {
              left -= 1;
              change = true;
              updateLeft = true;
            } else if (!updateLeft) {
              left -= 1;
            }
          }

          if (left < 0) {
            found = false;
          } else {
            for (boolean b = true; (b || !updateTop) && top >= 0; ) {
              b = scanLine(left, right, top, true);
              if (b) {
                top -= 1;
                change = true;
                updateTop = true;
              } else if (!updateTop) {
                top -= 1;
              }
            }

            if (top < 0) {
              found = false;
            } else {
              // The four sides are repeated while any of them moved, since widening one side
              // lengthens the lines the others scan.
              if (change) {
                anyChange = true;
              }
              continue OUTER;
            }
          }
        }
      }

      break;
    }

    // anyChange is set only after a pass in which all four sides stopped inside the image and at
    // least one of them grew.
    if ((!found) || (!anyChange)) {
      throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint bl = null;
    ResultPoint tl = null;
    ResultPoint tr = null;
    ResultPoint br = null;

    // At offset i the bottom-left search crosses from (left, bottom-i) to (left+i, bottom), so
    // raising i sweeps diagonals inward from the box corner, with i going up to size-1.
    final int size = right - left;

    for (int i = 1; (bl == null) && (i < size); i += 1) {
      bl = findBlackBetween(left, bottom - i, left + i, bottom);
    }

    if (bl == null)
      throw NotFoundException.getNotFoundInstance();

    for (int i = 1; (tl == null) && (i < size); i += 1) {
      tl = findBlackBetween(left, top + i, left + i, top);
    }

    if (tl == null)
      throw NotFoundException.getNotFoundInstance();

    for (int i = 1; (tr == null) && (i < size); i += 1) {
      tr = findBlackBetween(right, top + i, right - i, top);
    }

    if (tr == null)
      throw NotFoundException.getNotFoundInstance();

    for (int i = 1; (br == null) && (i < size); i += 1) {
      br = findBlackBetween(right, bottom - i, right - i, bottom);
    }

    if (br == null)
      throw NotFoundException.getNotFoundInstance();

    float brx = br.getX();
    float bry = br.getY();
    float blx = bl.getX();
    float bly = bl.getY();
    float trx = tr.getX();
    float tryy = tr.getY();
    float tlx = tl.getX();
    float tly = tl.getY();

    // The one-pixel offsets depend on whether the bottom-right point lies left of the image's
    // vertical centre line. Both results list the points as top-left, bottom-left, top-right,
    // bottom-right.
    float sx = width / 2f;

    if (brx < sx) {
      return new ResultPoint[] {
        new ResultPoint(tlx - 1, tly + 1),
        new ResultPoint(blx + 1, bly + 1),
        new ResultPoint(trx - 1, tryy - 1),
        new ResultPoint(brx + 1, bry - 1),
      };
    }

    // In this branch every point moves one pixel toward the inside of the box.
    return new ResultPoint[] {
      new ResultPoint(tlx + 1, tly + 1),
      new ResultPoint(blx + 1, bly - 1),
      new ResultPoint(trx - 1, tryy + 1),
      new ResultPoint(brx - 1, bry - 1),
    };
  }
}
