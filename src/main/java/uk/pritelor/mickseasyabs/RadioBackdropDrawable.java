/*
 * Draws an opaque dark backdrop: a diagonal base gradient, two radial glows that circle slowly,
 * and six wavy stroke lines. A repeating 18-second linear animator drives phase from 0 to 1, and
 * phase is turned into an angle for the offsets. onBoundsChange must build the shaders before draw
 * uses them. setRunning starts or stops the motion, and without it the backdrop stays still.
 */
package uk.pritelor.mickseasyabs;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.LinearInterpolator;

/** Slowly drifting dark gradient backdrop with animated wave lines. */
final class RadioBackdropDrawable extends Drawable {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path wave = new Path();
  private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
  private long lastFrame;
  private float phase;
  private Shader base;
  private Shader blue;
  private Shader teal;
  private int alpha = 255;

  RadioBackdropDrawable() {
    animator.setDuration(18_000);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(value -> {
      long uptime = SystemClock.uptimeMillis();
      // Throttles redraws to at most one every 50 ms, about 20 per second, while the animator
      // keeps its own timing.
      if (uptime - lastFrame < 50) return;
      lastFrame = uptime;
      phase = (float) value.getAnimatedValue();
      invalidateSelf();
    });
  }

  void setRunning(boolean running) {
    // The animation does not run when the system has animations turned off.
    boolean animated = running && ValueAnimator.areAnimatorsEnabled();
    if (animated && !animator.isStarted()) {
      // Resetting lastFrame lets the first update redraw straight away.
      lastFrame = 0;
      animator.start();
    } else if (!animated && animator.isStarted()) animator.cancel();
  }

  @Override protected void onBoundsChange(Rect bounds) {
    // Clamping to 1 keeps the gradient radii positive for empty bounds, since RadialGradient
    // rejects a radius of zero or less.
    float width = Math.max(1, bounds.width());
    float height = Math.max(1, bounds.height());
    base = new LinearGradient(0, 0, width, height, new int[] {0xff081526, 0xff10233b, 0xff100f28}, null, Shader.TileMode.CLAMP);
    teal = new RadialGradient(width * .2f, height * .36f, width * .95f, new int[] {0x5535d9cc, 0x0025b7d0}, null, Shader.TileMode.CLAMP);
    blue = new RadialGradient(width * .8f, height * .7f, width, new int[] {0x665d71d9, 0x005d71d9}, null, Shader.TileMode.CLAMP);
  }

  @Override public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    float width = bounds.width();
    float height = bounds.height();
    double angle = phase * Math.PI * 2d;
    paint.setStyle(Paint.Style.FILL);
    // With a shader set, only the paint's alpha is used, so this applies the drawable's alpha to
    // the gradients.
    paint.setColor(Color.argb(alpha, 255, 255, 255));
    paint.setShader(base);
    canvas.drawRect(bounds, paint);
    canvas.save();
    canvas.clipRect(bounds);
    // The glow shifts by up to 12% of the width and 8% of the height. The rectangle three times
    // the size of the bounds keeps the shifted gradient covering the clipped area.
    canvas.translate((float) Math.sin(angle) * width * .12f, (float) Math.cos(angle) * height * .08f);
    paint.setShader(teal);
    canvas.drawRect(-width, -height, width * 2f, height * 2f, paint);
    canvas.restore();
    canvas.save();
    canvas.clipRect(bounds);
    canvas.translate((float) Math.cos(angle) * width * .1f, (float) Math.sin(angle) * height * .1f);
    paint.setShader(blue);
    canvas.drawRect(-width, -height, width * 2f, height * 2f, paint);
    canvas.restore();
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(1f, width / 350f));
    for (int i = 0; i < 6; i++) {
      // Lines run from 32% of the height down to 69.5% (0.32 + 5 × 0.075).
      float top = height * (.32f + i * .075f);
      // Each line's phase lags the one before by 0.65 rad, and it swings by up to 3.5% of the
      // height.
      float swing = (float) Math.sin(angle + i * .65d) * height * .035f;
      wave.rewind();
      wave.moveTo(0, top + swing);
      wave.cubicTo(width * .25f, top - height * .10f - swing, width * .67f,
          top + height * .11f + swing, width, top - swing);
      paint.setColor(i % 2 == 0 ? 0x3035d9cc : 0x305d83e3);
      // This replaces the color's own alpha with 0x30 scaled by the drawable alpha. Alpha 255
      // gives 48, and alpha 128 gives 24.
      paint.setAlpha(0x30 * alpha / 255);
      canvas.drawPath(wave, paint);
    }
    paint.setStyle(Paint.Style.FILL);
  }

  @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
  @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
  @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
