/*
 * Draws a stroked icon by mapping a 24-unit grid onto the bounds and choosing the shapes by the
 * label passed at construction; a label with no case draws nothing. Color, alpha, stroke width,
 * style, caps and joins are all set on the shared Paint at each draw. The canvas transform is
 * saved before drawing and restored afterwards, so callers see no change.
 */
package uk.pritelor.mickseasyabs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Line icons drawn on a 24-unit grid, chosen by their label. */
final class PlayerIcon extends Drawable {
    private final String name;
    private final int color;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    PlayerIcon(String name, int color) {
        this.name = name;
        this.color = color;
    }

    @Override
    public void draw(Canvas c) {
        c.save();
        // Translating, then scaling, maps grid coordinates 0 to 24 onto the bounds. The 1.8 stroke
        // width scales too: on 48px bounds it becomes 1.8 × 2 = 3.6px.
        c.translate(getBounds().left, getBounds().top);
        c.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        // The color's own alpha is scaled by the alpha from setAlpha.
        p.setColor(color);
        // Color alpha 128 combined with setAlpha 128 gives 128 × 128 / 255 = 64.
        p.setAlpha(Color.alpha(color) * alpha / 255);
        p.setStrokeWidth(1.8f);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        switch (name) {
            case "Alben", "Musik" -> {
                c.drawRoundRect(3, 3, 21, 21, 3, 3, p);
                c.drawCircle(12, 12, 6, p);
                c.drawCircle(12, 12, 1.5f, p);
            }
            case "Serien" -> {
                c.drawRoundRect(3, 6, 21, 21, 3, 3, p);
                c.drawLine(6, 3, 18, 3, p);
                c.drawLine(8, 11, 16, 11, p);
                c.drawLine(8, 15, 14, 15, p);
            }
            case "Interpreten" -> {
                c.drawCircle(9, 7, 3, p);
                // Start angle 180 with sweep 180 draws the upper half of the oval, a curve rising
                // to y 12 at its middle.
                c.drawArc(3, 12, 15, 24, 180, 180, false, p);
                c.drawLine(19, 7, 19, 17, p);
                c.drawLine(19, 7, 22, 6, p);
                c.drawCircle(17, 18, 2, p);
            }
            case "Gruppen" -> {
                // A two-by-two grid of 6-unit squares with corners at 4 and 14 on each axis.
                for (int y = 4; y <= 14; y += 10)
                    for (int x = 4; x <= 14; x += 10)
                        c.drawRoundRect(x, y, x + 6, y + 6, 1.5f, 1.5f, p);
            }
            case "Playlists" -> {
                c.drawLine(4, 5, 18, 5, p);
                c.drawLine(4, 10, 14, 10, p);
                c.drawLine(4, 15, 11, 15, p);
                c.drawCircle(17, 18, 3, p);
                c.drawLine(20, 18, 20, 11, p);
            }
            case "Radio" -> {
                c.drawRoundRect(3, 8, 21, 21, 2, 2, p);
                c.drawLine(5, 8, 18, 3, p);
                c.drawCircle(9, 14, 3, p);
                c.drawLine(15, 13, 18, 13, p);
                c.drawLine(15, 17, 18, 17, p);
            }
            case "Konto" -> {
                c.drawCircle(12, 7, 3.5f, p);
                c.drawArc(5, 12, 19, 25, 180, 180, false, p);
            }
            case "Suche" -> {
                c.drawCircle(10, 10, 6, p);
                c.drawLine(15, 15, 21, 21, p);
            }
            case "Passwort anzeigen" -> {
                Path eye = new Path();
                eye.moveTo(2, 12);
                // Two cubic curves go from (2, 12) to (22, 12) and back, one bowing up and one
                // down, closing an almond outline around the circle.
                eye.cubicTo(7, 3, 17, 3, 22, 12);
                eye.cubicTo(17, 21, 7, 21, 2, 12);
                c.drawPath(eye, p);
                c.drawCircle(12, 12, 3, p);
            }
            case "Aktualisieren" -> {
                // The arc starts at 35° and sweeps 285°, leaving a 40° gap from 320° to 35° on the
                // upper right, where the two lines meet in a corner.
                c.drawArc(4, 4, 20, 20, 35, 285, false, p);
                c.drawLine(18, 3, 18, 8, p);
                c.drawLine(18, 8, 13, 8, p);
            }
            case "App beenden" -> {
                // Sweeping 280° from −50° leaves an 80° gap centered on the top, through which the
                // vertical line from y 2 to y 11 runs.
                c.drawArc(4, 4, 20, 20, -50, 280, false, p);
                c.drawLine(12, 2, 12, 11, p);
            }
            default -> {}
        }
        c.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        p.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
