/*
 * Holds what is needed to fetch the next batch of books once the current list runs out: either a
 * queue of remaining music album names or a paged ABS series query. A plan is built with music or
 * abs, checked with hasNext, and advanced by load. load calls back into a Loader and drops any
 * book whose source, scope and id already appear in the existing list. json and from turn the plan
 * into JSON and back, so it can be stored and restored.
 */
package uk.pritelor.mickseasyabs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Merkt sich, wie eine Liste mit weiteren Musikalben oder ABS-Seiten fortgesetzt wird, ohne Doppelte. */
final class ContinuationPlan {
    /**
     * kind picks the branch in hasNext and load: "music", "abs", or empty for a plan with nothing
     * left.
     */
    String kind = "", scope = "", library = "", series = "";
    int page;
    final List<String> albums = new ArrayList<>();

    /**
     * Callbacks that load uses to do the actual fetching: album is called once per queued name,
     * series once per page.
     */
    interface Loader {
        List<Book> album(String album) throws Exception;
        CatalogPage series(String library, int page, String filter) throws Exception;
    }

    /**
     * Queues only the albums after current and skips empty names and repeats. For example, list
     * [A,B,A,C] with current A gives [B,C], because A is put into known first. If current is
     * missing or is the last entry, kind stays empty and hasNext is false.
     */
    static ContinuationPlan music(List<String> albums, String current, String scope) {
        ContinuationPlan plan = new ContinuationPlan();
        int index = albums.indexOf(current);
        if (index >= 0 && index + 1 < albums.size()) {
            plan.kind = "music";
            plan.scope = scope;
            Set<String> known = new HashSet<>();
            known.add(current);
            for (int i = index + 1; i < albums.size(); i++) {
                if (!albums.get(i).isEmpty() && known.add(albums.get(i))) plan.albums.add(albums.get(i));
            }
        }
        return plan;
    }

    /**
     * ABS plans carry no album queue; page is the next page to request, and load advances it.
     */
    static ContinuationPlan abs(String scope, String library, String filter, int page) {
        ContinuationPlan plan = new ContinuationPlan();
        plan.kind = "abs";
        plan.scope = scope;
        plan.library = library;
        plan.series = filter;
        plan.page = page;
        return plan;
    }

    /**
     * An abs plan stays active until load sees a page that reports no more results.
     */
    boolean hasNext() {
        return kind.equals("abs") || (kind.equals("music") && !albums.isEmpty());
    }

    /**
     * Returns only new books and uses up plan state as it goes. In music mode it keeps taking
     * album names until one yields a fresh book or the queue is empty, so albums whose books are
     * all duplicates are skipped within one call.
     */
    List<Book> load(List<Book> existing, Loader loader) throws Exception {
        List<Book> result = new ArrayList<>();
        if (kind.equals("music")) {
            while (result.isEmpty() && !albums.isEmpty()) result = fresh(existing, loader.album(albums.remove(0)));
        } else if (kind.equals("abs")) {
            CatalogPage loaded = loader.series(library, page, series);
            // Scope is set before de-duplication because it is part of the key that fresh
            // compares.
            for (Book book : loaded.books) book.sourceScope = scope;
            result = fresh(existing, loaded.books);
            page++;
            // Clearing kind ends the plan, so hasNext turns false after the last page.
            if (!loaded.more) kind = "";
            // Fails when a page reports more results but added no new book; page has already been
            // advanced by then.
            if (result.isEmpty() && loaded.more)
                throw new Exception("ABS liefert keine neuen Folgen. Serie bitte aktualisieren.");
        }
        return result;
    }

    /**
     * The checked JSONException is rethrown as an unchecked IllegalStateException, so callers need
     * no handler.
     */
    JSONObject json() {
        try {
            return new JSONObject().put("kind", kind).put("scope", scope).put("library", library)
                    .put("series", series).put("page", page).put("albums", new JSONArray(albums));
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * A null value gives an empty, inactive plan. Missing fields fall back to the optString and
     * optInt defaults, negative pages are clamped to 0, and empty album names are dropped.
     */
    static ContinuationPlan from(JSONObject value) {
        ContinuationPlan plan = new ContinuationPlan();
        if (value == null) return plan;
        plan.kind = value.optString("kind");
        plan.scope = value.optString("scope");
        plan.library = value.optString("library");
        plan.series = value.optString("series");
        plan.page = Math.max(0, value.optInt("page"));
        JSONArray array = value.optJSONArray("albums");
        if (array != null) for (int i = 0; i < array.length(); i++)
            if (!array.optString(i).isEmpty()) plan.albums.add(array.optString(i));
        return plan;
    }

    /**
     * Keys join source, sourceScope and id with "|". A loaded book is kept only if its key is not
     * in existing and not in an earlier loaded book, so duplicates inside loaded are dropped too.
     */
    static List<Book> fresh(List<Book> existing, List<Book> loaded) {
        Set<String> keys = new HashSet<>();
        for (Book book : existing) keys.add(book.source + "|" + book.sourceScope + "|" + book.id);
        List<Book> result = new ArrayList<>();
        for (Book book : loaded) if (keys.add(book.source + "|" + book.sourceScope + "|" + book.id)) result.add(book);
        return result;
    }
}
