/*
 * Gives views an artwork background. bind shows a placeholder at once and decodes the resource at
 * reduced size on one worker thread. On the main looper it then caches the bitmap and hands it to
 * each view still waiting for that resource. Binds for a resource whose decode is running share it
 * through the pending map, and a per-view tag token makes only a view's latest bind count.
 * Backdrop crops the bitmap to cover its bounds under a dark scrim, optionally beneath a
 * NeonSurface rim.
 */
package uk.pritelor.mickseasyabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads, downscales and caches artwork backgrounds for views. */
final class NightArtwork implements AutoCloseable {
    /**
     * Cache budget of 8 MiB; sizeOf measures entries by bitmap byte count, so least recently used
     * bitmaps are evicted once the total exceeds it.
     */
    private static final long MAX_BYTES = 8L * 1024 * 1024;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>((int) MAX_BYTES) {
        @Override
        protected int sizeOf(Integer key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Views waiting per resource id; a key is present from the bind that queues a decode until its
     * result callback runs. It is a plain HashMap that the result callback also changes on the
     * main looper, so bind must run on the main thread.
     */
    private final Map<Integer, List<Target>> pending = new HashMap<>();
    /**
     * Set by close and read in the result callback, so a decode finishing after close is discarded
     * instead of cached.
     */
    private volatile boolean closed;

    NightArtwork(Context context) {
        this.context = context.getApplicationContext();
    }

    void bind(View target, int resource, float scrim) {
        bind(target, resource, scrim, 0);
    }

    void bind(View target, int resource, float scrim, int neonRadius) {
        // Each call gets a fresh token, and a later bind on the same view replaces the tag. An
        // older pending delivery then fails the identity check and cannot overwrite the newer
        // background.
        Object token = new Object();
        target.setTag(token);
        Bitmap cached = cache.get(resource);
        if (cached != null) {
            target.setBackground(surface(cached, resource, scrim, neonRadius));
            return;
        }
        target.setBackground(new AuroraDrawable());
        Target current = new Target(target, token, scrim, neonRadius);
        List<Target> waiting = pending.get(resource);
        // A decode for this resource is already running, so the view joins its list instead of
        // starting another.
        if (waiting != null) {
            waiting.add(current);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(current);
        pending.put(resource, waiting);
        worker.execute(() -> {
            Bitmap decoded = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(context.getResources(), resource, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inSampleSize = 1;
                // Doubles the sample size until the longer side fits 1200 pixels, using integer
                // division. A 4000px image gives 4000, then 2000, then 1000 at sample size 4.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1200) {
                    options.inSampleSize *= 2;
                }
                decoded = BitmapFactory.decodeResource(context.getResources(), resource, options);
            } catch (RuntimeException | OutOfMemoryError ignored) {
                // The placeholder background stays in place.
            }
            Bitmap result = decoded;
            main.post(() -> {
                // The entry is removed even on failure or after close, so a later bind for this
                // resource starts a new attempt.
                List<Target> targets = pending.remove(resource);
                if (closed || result == null) return;
                cache.put(resource, result);
                if (targets == null) return;
                for (Target item : targets) {
                    View view = item.view.get();
                    // Only views that still carry the token from their own bind call get the
                    // artwork, attached or not yet attached.
                    if (view != null && view.getTag() == item.token) {
                        view.setBackground(surface(result, resource, item.scrim, item.radius));
                    }
                }
            });
        });
    }

    private Drawable surface(Bitmap bitmap, int resource, float scrim, int radius) {
        Drawable background = new Backdrop(bitmap, resource, scrim);
        // Radius 0 means no rim. Otherwise a NeonSurface with color 0 is layered on top; its fill
        // is transparent and its stroke is 1dp, taken from the display density.
        if (radius == 0) return background;
        float stroke = context.getResources().getDisplayMetrics().density;
        return new LayerDrawable(new Drawable[]{background,
                new NeonSurface(0, radius, stroke, false)});
    }

    @Override
    public void close() {
        // Setting the flag first makes callbacks already posted to the main looper drop their
        // bitmaps; the worker is then stopped and the cache emptied.
        closed = true;
        pending.clear();
        worker.shutdownNow();
        cache.evictAll();
    }

    private static final class Target {
        /**
         * Held weakly so a pending decode does not keep a discarded view reachable.
         */
        final WeakReference<View> view;
        final Object token;
        final float scrim;
        final int radius;

        Target(View view, Object token, float scrim, int radius) {
            this.view = new WeakReference<>(view);
            this.token = token;
            this.scrim = scrim;
            this.radius = radius;
        }
    }

    private static final class Backdrop extends Drawable {
        private final Bitmap image;
        private final int resource;
        private final float scrim;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Rect source = new Rect();
        private final RectF destination = new RectF();
        private int alpha = 255;

        Backdrop(Bitmap image, int resource, float scrim) {
            this.image = image;
            this.resource = resource;
            this.scrim = scrim;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            destination.set(bounds);
            // Cover scale: the larger ratio makes the image fill both dimensions, cropping
            // whichever side overflows.
            float scale = Math.max(bounds.width() / (float) image.getWidth(),
                    bounds.height() / (float) image.getHeight());
            // Empty bounds give scale 0 and leave the source rectangle as it was.
            if (scale <= 0f) return;
            // night_player skips the crop and stretches the whole image into the bounds.
            if (resource == R.drawable.night_player) {
                source.set(0, 0, image.getWidth(), image.getHeight());
                return;
            }
            // The crop is the bounds size divided by the scale, kept within the image. For a
            // 1200x800 image in 600x600 bounds, the scale is max(0.5, 0.75) = 0.75, so the crop is
            // 800x800.
            int cropWidth = Math.min(image.getWidth(), Math.max(1, Math.round(bounds.width() / scale)));
            int cropHeight = Math.min(image.getHeight(), Math.max(1, Math.round(bounds.height() / scale)));
            // The spare width is split by an anchor fraction: .18 for night_library, .8 for
            // night_header, and .5 otherwise. In the 800x800 example, (1200 - 800) * .5 puts left
            // at 200, and the vertical position is always centered.
            int left = Math.round((image.getWidth() - cropWidth) *
                    (resource == R.drawable.night_library ? .18f
                            : resource == R.drawable.night_header ? .8f : .5f));
            int top = (image.getHeight() - cropHeight) / 2;
            source.set(left, top, left + cropWidth, top + cropHeight);
        }

        @Override
        public void draw(Canvas canvas) {
            // The scrim color from the previous draw is replaced before the bitmap is drawn, with
            // the alpha from setAlpha.
            paint.setColor(Color.argb(alpha, 255, 255, 255));
            canvas.drawBitmap(image, source, destination, paint);
            // The scrim is the overlay's opacity on a 0–1 scale, so 0.5 gives alpha 127 at full
            // alpha.
            paint.setColor(Color.argb((int) (scrim * alpha), 5, 12, 27));
            canvas.drawRect(destination, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Kept in a field rather than on the paint because draw overwrites the paint color,
            // and with it the paint alpha.
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
