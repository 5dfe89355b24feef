/*
 * Draws an indeterminate progress bar: a rounded track with a gradient segment, 40% of the width,
 * that slides across it. sync runs a repeating animator only while the view is attached, shown and
 * system animations are enabled, and cancels it otherwise. Each animator update stores phase and
 * redraws. onSizeChanged rebuilds the gradient for the new width, and onDraw paints the track and
 * then the segment.
 */
package uk.pritelor.mickseasyabs;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/** Leichter Puls ohne Bitmap-Raster: ein LinearGradient gleitet über eine abgerundete Track-Leiste. */
final class LoadingRibbon extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Shader shader;
    private ValueAnimator animation;
    /**
     * Fraction of the width the segment is shifted by; it is also the still position when no
     * animation runs.
     */
    private float phase = .35f;

    LoadingRibbon(Context context) {
        super(context);
        setContentDescription("Wird geladen");
        // Hidden from accessibility services, so the content description is not announced.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private void sync() {
        // Checked again on every attach and visibility callback, so the animator stops off screen
        // and obeys disabled animations.
        boolean run = isAttachedToWindow() && isShown() && ValueAnimator.areAnimatorsEnabled();
        if (run && animation == null) {
            // Running phase from -0.4 to 1 lets the 0.4-wide segment start fully left of the view
            // and end fully past the right edge, repeating every 1.3 s.
            animation = ValueAnimator.ofFloat(-.4f, 1f); animation.setDuration(1300); animation.setRepeatCount(ValueAnimator.INFINITE);
            animation.addUpdateListener(valueAnimator -> { phase = (float) valueAnimator.getAnimatedValue(); invalidate(); });
            animation.start();
        } else if (!run && animation != null) { animation.cancel(); animation = null; }
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); sync(); }
    /**
     * Drops the animator so a later attach creates a fresh one through sync.
     */
    @Override protected void onDetachedFromWindow() { if (animation != null) { animation.cancel(); animation = null; } super.onDetachedFromWindow(); }
    @Override protected void onVisibilityChanged(View changed, int visibility) { super.onVisibilityChanged(changed, visibility); sync(); }
    @Override public void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); sync(); }

    @Override protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);
        // The gradient spans the segment width; Math.max keeps it at least 1 px when the width is
        // 0.
        shader = new LinearGradient(0, 0, Math.max(1, width * .4f), 0, new int[]{0x0000E7EB, 0xFF00E7EB, 0xFFA857FF, 0x006C8CFF}, null, Shader.TileMode.CLAMP);
    }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        paint.setShader(null); paint.setColor(0xFF25364C);
        canvas.drawRoundRect(0, 0, width, height, height / 2f, height / 2f, paint);
        // For example, width 200 and phase 0.5 move the segment to x 100 to 180.
        float moving = width * phase;
        paint.setShader(shader);
        // Clipping to the view bounds hides the part of the segment that lies outside the track at
        // either end.
        canvas.save(); canvas.clipRect(0, 0, width, height); canvas.translate(moving, 0);
        canvas.drawRoundRect(0, 0, width * .4f, height, height / 2f, height / 2f, paint);
        // Clearing the shader leaves the paint ready for the next track draw.
        canvas.restore(); paint.setShader(null);
    }
}
