/*
 * Writes a version 1 JSON record of the current book, its queue and a name. It reads the record
 * back only when the book belongs to the expected source or, for external books, the expected
 * scope. decode returns null for any record it rejects, and rebuilds the queue so it holds the
 * restored book object itself.
 */
package uk.pritelor.mickseasyabs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Serializes the current book with its queue and position, restoring it only for the matching source scope. */
final class PlaybackCheckpoint {
    static JSONObject encode(Book book, List<Book> queue, String name, double position) throws JSONException {
        Book checkpoint = Book.from(book.snapshot());
        // Radio entries store no position; all others are clamped to the book's duration.
        checkpoint.position = checkpoint.radio() ? 0 : Timeline.clamp(position, checkpoint.duration);
        checkpoint.progressKnown = true;
        // The finished flag is taken from the passed book and set on the checkpoint before it is
        // snapshotted.
        checkpoint.finished = book.finished;
        JSONArray stored = new JSONArray();
        for (Book item : queue) stored.put(item.snapshot());
        return new JSONObject().put("version", 1).put("book", checkpoint.snapshot())
                .put("queue", stored).put("name", name);
    }

    static State decode(JSONObject value, String source, String scope) throws JSONException {
        if (value.optInt("version") != 1 || value.optJSONObject("book") == null) return null;
        Book current = Book.from(value.getJSONObject("book"));
        if (current.id.isEmpty()) return null;
        // External books are matched against the scope argument, all others against the source
        // argument.
        String required = current.external() ? scope : source;
        // An empty expected value rejects every record, so nothing is restored without a known
        // source or scope.
        if (required.isEmpty() || !current.sourceScope.equals(required)) return null;
        current.position = current.radio() ? 0 : Timeline.clamp(current.position, current.duration);
        List<Book> queue = new ArrayList<>();
        JSONArray stored = value.optJSONArray("queue");
        boolean selected = false;
        if (stored != null) {
            for (int i = 0; i < stored.length(); i++) {
                JSONObject entry = stored.optJSONObject(i);
                if (entry == null) continue;
                Book item = Book.from(entry);
                if (item.id.isEmpty()) continue;
                // A queue entry with the same id, source and sourceScope is replaced by the
                // restored book, so the queue and current share one object with the clamped
                // position. Duplicate matches each become that same object.
                if (item.id.equals(current.id)
                        && item.source == current.source
                        && item.sourceScope.equals(current.sourceScope)) {
                    queue.add(current);
                    selected = true;
                } else {
                    queue.add(item);
                }
            }
        }
        // If no entry matched, or the queue is missing, the queue becomes the current book alone.
        if (!selected) queue = new ArrayList<>(Collections.singletonList(current));
        return new State(current, queue, value.optString("name"));
    }

    static final class State {
        final Book book;
        final List<Book> queue;
        final String name;

        State(Book book, List<Book> queue, String name) {
            this.book = book;
            this.queue = queue;
            this.name = name;
        }
    }
}
