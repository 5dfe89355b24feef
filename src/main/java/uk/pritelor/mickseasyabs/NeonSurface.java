/*
 * Paints a rounded rectangle in two passes with one shared Paint: a gradient fill over the bounds,
 * then a gradient rim stroked on a slightly inset copy. Both shaders are rebuilt from the size
 * whenever the bounds change. The action flag picks a fixed three-stop fill; otherwise the fill
 * runs from the given color toward a blend of it. The outline reports the same corner radius, so
 * shadows and clipping follow the rounded shape.
 */
package uk.pritelor.mickseasyabs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Rounded surface with a gradient fill and a gradient rim. */
final class NeonSurface extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF fill = new RectF();
    private final RectF edge = new RectF();
    private final int color;
    private final float radius;
    private final float stroke;
    private final boolean action;
    private Shader background;
    private Shader border;

    NeonSurface(int color, float radius, float stroke, boolean action) {
        this.color = color;
        this.radius = radius;
        this.stroke = stroke;
        this.action = action;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        fill.set(bounds);
        edge.set(bounds);
        // A stroke is centered on its path, so insetting by half the stroke keeps the whole rim
        // inside the bounds; a 2px stroke on 100px bounds covers 1 to 99.
        edge.inset(stroke / 2f, stroke / 2f);
        // Clamping to 1 keeps the gradient endpoints apart when the bounds are empty.
        float w = Math.max(1, bounds.width());
        float h = Math.max(1, bounds.height());
        // The action fill runs from the bottom-left corner (0, h) to the top-right (w, 0), with
        // its middle stop at 45 percent of the way.
        background = action
                ? new LinearGradient(0, h, w, 0, new int[]{0xffa83eff, 0xff433dff, 0xff00c9ff},
                new float[]{0f, .45f, 1f}, Shader.TileMode.CLAMP)
                : new LinearGradient(0, 0, w, h,
                new int[]{color, Color.argb(Color.alpha(color),
                        (Color.red(color) * 3 + 5) / 4,
                        (Color.green(color) * 3 + 12) / 4,
                        (Color.blue(color) * 3 + 27) / 4)},
                null, Shader.TileMode.CLAMP);
        border = new LinearGradient(0, 0, w, h,
                new int[]{0xff00cfff, 0xff3677ff, 0xffad57ff},
                null, Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(background);
        canvas.drawRoundRect(fill, radius, radius, paint);
        // The shared Paint is left in stroke mode after this, which is why the fill style is set
        // again at the start of every draw.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setShader(border);
        canvas.drawRoundRect(edge, radius, radius, paint);
        paint.setShader(null);
    }

    @Override
    public void getOutline(Outline outline) {
        outline.setRoundRect(getBounds(), radius);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
