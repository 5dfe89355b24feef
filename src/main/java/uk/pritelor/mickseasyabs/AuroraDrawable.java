/*
 * Draws a static dark background made of a diagonal linear gradient, two translucent radial glows
 * and five thin curved lines. Shaders and paths are rebuilt only when the bounds change. draw
 * reuses one Paint and switches its shader and style for each layer.
 */
package uk.pritelor.mickseasyabs;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class AuroraDrawable extends Drawable {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path[] waves = {new Path(), new Path(), new Path(), new Path(), new Path()};
  private Shader base;
  private Shader teal;
  private Shader blue;
  private int alpha = 255;

  @Override
  protected void onBoundsChange(Rect bounds) {
    // Clamping to 1 keeps gradient sizes and radii positive when the bounds are empty.
    float w = Math.max(1, bounds.width());
    float h = Math.max(1, bounds.height());
    base = new LinearGradient(0, 0, w, h,
      new int[] {0xff101d32, 0xff0c1527, 0xff080e1a}, null, Shader.TileMode.CLAMP);
    teal = new RadialGradient(w * .04f, h * .36f, w * .92f,
      new int[] {0x2438d0c8, 0x1038d0c8, 0x0038d0c8},
      new float[] {0f, .45f, 1f}, Shader.TileMode.CLAMP);
    blue = new RadialGradient(w * .94f, h * .76f, w * 1.12f,
      new int[] {0x346c8cff, 0x146c8cff, 0x006c8cff},
      new float[] {0f, .40f, 1f}, Shader.TileMode.CLAMP);
    // Lines start at 30%, 38%, 46%, 54% and 62% of the height, so with h = 1000 they run from y =
    // 300 to 620. Each bends above and then below its start and ends 15 px higher at the right
    // edge.
    for (int i = 0; i < waves.length; i++) {
      waves[i].reset();
      float y = h * (.30f + i * .08f);
      waves[i].moveTo(0, y);
      waves[i].cubicTo(w * .28f, y - h * .09f, w * .60f, y + h * .13f, w, y - h * .015f);
    }
  }

  /**
   * Paints the base, teal and blue fills in that order, then the waves. The shader is cleared
   * first so the strokes use the flat translucent color. The fills take the alpha from setAlpha
   * back from the strokes' color, which scales it.
   */
  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    paint.setStyle(Paint.Style.FILL);
    paint.setAlpha(alpha);
    paint.setShader(base);
    canvas.drawRect(bounds, paint);
    paint.setShader(teal);
    canvas.drawRect(bounds, paint);
    paint.setShader(blue);
    canvas.drawRect(bounds, paint);
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1f);
    paint.setColor(0x1238d0c8);
    // Scales the stroke's own low alpha by the drawable alpha: 255 keeps 0x12 (18), and 128 gives
    // 18 * 128 / 255 = 9 after integer division.
    paint.setAlpha(0x12 * alpha / 255);
    for (Path wave : waves) {
      canvas.drawPath(wave, paint);
    }
    paint.setStyle(Paint.Style.FILL);
  }

  @Override public void setAlpha(int alpha) {
    // The value is only stored here, and draw applies it on the next pass that invalidateSelf
    // requests.
    this.alpha = alpha;
    invalidateSelf();
  }

  @Override public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override public int getOpacity() {
    return PixelFormat.OPAQUE;
  }
}
