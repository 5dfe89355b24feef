/*
 * Loads cover bitmaps into ImageViews and shares one download among all views asking for the same
 * key. bind builds a key from the source, artwork id, size and cover revision, tags the view with
 * it, then serves from an in-memory LRU or enqueues a Request. fetch runs the source call on a
 * two-thread pool and posts the result back to the main looper. Views are held weakly and their
 * tag is checked before setting, so a recycled, rebound view shows only its current cover. Failed
 * loads are retried with CoverRetry delays while a view still waits.
 */
package uk.pritelor.mickseasyabs;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Coalesced Cover loader with bounded workers, LRU cache, and recycling-safe views. */
final class CoverLoader {
    private volatile boolean closed;
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Sized in bytes through getByteCount, so the cache holds about 8 MiB of bitmaps.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Requests in flight, by cover key; bind and callbacks posted to the main looper read and
     * change it.
     */
    private final Map<String, Request> pending = new HashMap<>();

    void bind(ArtworkSource owner, Book book, int size, ImageView view) {
        // With no owner, the tag is cleared so a pending result for an earlier key is not applied
        // to this view.
        if (owner == null) {
            view.setTag(null);
            view.setImageResource(R.drawable.player_logo);
            return;
        }
        // Because the cover revision is part of the key, a changed revision misses the cache and
        // starts a new request.
        String key = owner.getClass().getName() + "|" + owner.server() + "|" + owner.username() + "|"
                + book.artworkId() + "|" + size + "|" + owner.coverRevision(book.artworkId());
        view.setTag(key);
        Bitmap hit = cache.get(key);
        if (hit != null) {
            view.setImageBitmap(hit);
            return;
        }
        view.setImageResource(R.drawable.player_logo);
        // The placeholder stays after close, and no new request is started.
        if (closed) return;
        Request request = pending.get(key);
        if (request == null) {
            request = new Request(key, owner, book.artworkId(), size);
            request.views.add(new WeakReference<>(view));
            pending.put(key, request);
            fetch(request);
            return;
        }
        // Binding the same view to the same key again does not add a second reference.
        for (WeakReference<ImageView> reference : request.views) if (reference.get() == view) return;
        request.views.add(new WeakReference<>(view));
    }

    private void fetch(Request request) {
        if (closed) return;
        worker.execute(() -> {
            Bitmap loaded = null;
            try {
                loaded = request.api.cover(request.id, request.size);
            } catch (Exception ignored) { }
            final Bitmap result = loaded;
            main.post(() -> {
                // Drops the result if the request was replaced or removed in the meantime, for
                // example by clear.
                if (closed || pending.get(request.key) != request) return;
                if (result == null) {
                    request.failures++;
                    // Views that were rebound, collected, detached or hidden stop counting as
                    // waiting before the retry decision.
                    prune(request);
                    long delay = CoverRetry.delay(request.failures);
                    // A negative delay from CoverRetry ends retries; the request is then
                    // forgotten, so a later bind starts over.
                    if (delay < 0 || request.views.isEmpty()) {
                        pending.remove(request.key);
                        return;
                    }
                    // The retry checks identity and prunes again, because views may have gone away
                    // during the delay.
                    request.retry = () -> {
                        if (pending.get(request.key) != request) return;
                        prune(request);
                        if (request.views.isEmpty()) pending.remove(request.key);
                        else fetch(request);
                    };
                    main.postDelayed(request.retry, delay);
                    return;
                }
                pending.remove(request.key);
                cache.put(request.key, result);
                for (WeakReference<ImageView> reference : request.views) {
                    ImageView target = reference.get();
                    // The tag check skips views rebound to another key while the download ran.
                    if (target != null && request.key.equals(target.getTag())) target.setImageBitmap(result);
                }
            });
        });
    }

    private void prune(Request request) {
        request.views.removeIf(reference -> {
            ImageView target = reference.get();
            return target == null || !request.key.equals(target.getTag())
                    || !target.isAttachedToWindow() || !target.isShown();
        });
    }

    /**
     * Cancels scheduled retries. Downloads already running still finish, but the identity check
     * discards their results.
     */
    void clear() {
        cache.evictAll();
        for (Request request : pending.values()) if (request.retry != null) main.removeCallbacks(request.retry);
        pending.clear();
    }

    /**
     * shutdownNow interrupts running loads, and closed stops posted callbacks from touching views.
     */
    void close() {
        closed = true;
        clear();
        worker.shutdownNow();
    }

    private static final class Request {
        final String key, id;
        final ArtworkSource api;
        final int size;
        final List<WeakReference<ImageView>> views = new ArrayList<>();
        int failures;
        Runnable retry;

        Request(String key, ArtworkSource api, String id, int size) {
            this.key = key;
            this.api = api;
            this.id = id;
            this.size = size;
        }
    }
}
