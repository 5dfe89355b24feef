/*
 * Talks to a Subsonic-style music server over HTTP and turns its answers into Book objects for
 * albums, songs and internet radio stations. An immutable Session loaded from a SessionStore
 * supplies server, user and password, and every call goes through url(), which signs it with a
 * fresh salt, then request(), which reads a size-capped body and unwraps "subsonic-response".
 * login() pings with new credentials before saving them and swapping the session. The scope string
 * (server plus user) tags books and keys the in-memory and disk catalogue caches and the radio
 * artwork cache, so switching accounts invalidates them. Radio cover revisions kept in
 * artworkRevisions are appended to cover URLs so changed artwork gets a new URL.
 */
package uk.pritelor.mickseasyabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ArtworkSource through server(), username(), coverRevision() and cover().
 */
final class NavidromeApi implements ArtworkSource {
    static final String DEFAULT_SERVER = "https://demo.navidrome.org", DEFAULT_USER = "demo", DEFAULT_PASSWORD = "demo";
    /**
     * Page size for albums() and search(): page n maps to offset n * 32, so page 2 starts at
     * offset 64.
     */
    static final int PAGE_SIZE = 32;

    /**
     * Immutable credential triple; the whole object is replaced on login or logout, and all-empty
     * fields mean logged out.
     */
    private static final class Session {
        final String server;
        final String user;
        final String password;

        Session(String server, String user, String password) {
            this.server = server;
            this.user = user;
            this.password = password;
        }

        /**
         * Keys match those the SessionStore constructor reads back with optString, so a saved
         * session round-trips.
         */
        JSONObject json() throws JSONException {
            return new JSONObject().put("server", server).put("username", user).put("password", password);
        }
    }

    private final SessionStore store;
    /**
     * Stays null when built with only a SessionStore, which disables both the disk catalogue cache
     * and the radio artwork cache.
     */
    private File catalogueRoot;
    /**
     * Holds the last built catalogue; it is only reused while collectionScope equals the current
     * scope().
     */
    private JSONArray collectionCache;
    private RadioArtworkCache radioImages;
    private String radioImageScope = "", collectionScope = "";
    /**
     * Last fingerprint seen per radio cover id, used without a disk cache to tell whether station
     * artwork changed.
     */
    private final ConcurrentMap<String, String> radioFingerprints = new ConcurrentHashMap<>();
    /**
     * Cover id to revision token; coverUrl() appends the token so a changed revision yields a
     * different URL.
     */
    private final ConcurrentMap<String, String> artworkRevisions = new ConcurrentHashMap<>();
    /**
     * Volatile so threads reading server, user or password see a complete new Session after login
     * or logout.
     */
    private volatile Session session;

    NavidromeApi(Context context) {
        this(new Vault(context, "navidrome-credentials"));
        catalogueRoot = context.getFilesDir();
    }

    NavidromeApi(SessionStore store) {
        this.store = store;
        // optString returns an empty string for missing keys, so an empty store yields an
        // unauthenticated session.
        JSONObject saved = store.load();
        session = new Session(saved.optString("server"), saved.optString("username"), saved.optString("password"));
    }

    NavidromeApi(SessionStore store, File catalogueRoot) {
        this(store);
        this.catalogueRoot = catalogueRoot;
    }

    boolean authenticated() { return !session.server.isEmpty() && !session.user.isEmpty() && !session.password.isEmpty(); }
    @Override public String server() { return session.server; }
    @Override public String username() { return session.user; }
    /**
     * Tags books and caches with the account; changing server or user changes it, and stream() and
     * radioStream() then reject books of the old account.
     */
    String scope() { return "navidrome|" + server() + "|" + username(); }

    @Override public String coverRevision(String id) {
        return artworkRevisions.getOrDefault(id, "");
    }

    /**
     * Synchronized so concurrent callers share one cache; it is rebuilt whenever the scope changes
     * and null when there is no catalogueRoot.
     */
    private synchronized RadioArtworkCache radioCache() {
        String scope = scope();
        if (catalogueRoot == null) return null;

        if (radioImages == null || !scope.equals(radioImageScope)) {
            radioImages = new RadioArtworkCache(catalogueRoot, server(), username());
            radioImageScope = scope;
        }
        return radioImages;
    }

    private String radioArtwork(JSONObject station) {
        return radioArtwork(station, false);
    }

    /**
     * The fingerprint joins coverArt with updatedAt, falling back to modifiedAt, e.g.
     * "radio-v1|c1|t1". Without a disk cache, refresh appends a random UUID to force a new URL;
     * otherwise an unchanged fingerprint keeps the current revision (even an earlier UUID one) and
     * a changed one becomes the revision. With a cache, cache.revision decides. Any failure falls
     * back to the bare fingerprint, and the fingerprint is remembered for the next comparison.
     */
    private String radioArtwork(JSONObject station, boolean refresh) {
        String id = RadioArtwork.coverId(station);
        // Stations without a cover id get no revision and return the empty id.
        if (id.isEmpty()) return id;

        String fingerprint = "radio-v1|" + station.optString("coverArt")
                + "|" + station.optString(
                "updatedAt", station.optString("modifiedAt"));
        try {
            RadioArtworkCache cache = radioCache();

            artworkRevisions.put(id, cache == null
                    ? refresh ? fingerprint + "|" + UUID.randomUUID()
                    : fingerprint.equals(radioFingerprints.get(id)) ? artworkRevisions.getOrDefault(id, fingerprint) : fingerprint
                    : cache.revision(id, fingerprint, refresh));
        } catch (Exception ignored) {
            artworkRevisions.put(id, fingerprint);
        }

        radioFingerprints.put(id, fingerprint);
        return id;
    }

    static String normalizeServer(String input) throws Exception {
        String value = input.trim();
        if (!value.contains("://")) value = "http://" + value;
        URI uri = new URI(value);
        String scheme = uri.getScheme();
        if (!Arrays.asList("http", "https").contains(scheme) || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IOException("Bitte eine gültige Navidrome-Serveradresse eingeben.");
        }
        return value.replaceAll("/+$", "");
    }

    /**
     * The user name is trimmed but the password is not; the ping runs with the candidate before
     * saving, and the session is replaced only after ping and save both succeed, so a failed login
     * leaves the previous account active.
     */
    void login(String serverInput, String user, String password) throws Exception {
        if (user.trim().isEmpty() || password.isEmpty())
            throw new IOException("Bitte Benutzername und Passwort eingeben.");
        Session candidate = new Session(normalizeServer(serverInput), user.trim(), password);
        request(candidate, "ping", "");
        store.save(candidate.json());
        session = candidate;
    }

    /**
     * After this authenticated() is false and url() throws for every call until the next login.
     */
    void logout() { store.clear(); session = new Session("", "", ""); }

    // Subsonic token authentication: hex MD5 of password + salt.
    static String token(String password, String salt) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest((password + salt).getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }

    /**
     * Each URL gets a new 32-hex-character salt from a dash-less UUID and its matching token. The
     * extra part is appended verbatim, so callers must start it with "&" and encode values
     * themselves.
     */
    private static String url(Session value, String method, String extra) throws Exception {
        if (value.password.isEmpty()) throw new IOException("Bitte Musik im Konto mit Navidrome verbinden.");
        String salt = UUID.randomUUID().toString().replace("-", "");
        return value.server + "/rest/" + method + ".view?u=" + AbsApi.segment(value.user) + "&t="
                + token(value.password, salt) + "&s=" + salt + "&v=1.16.1&c=MirolaAudio&f=json" + extra;
    }

    private static HttpURLConnection connect(String value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        // Redirects are not followed, so a 3xx status fails in request() as a non-2xx answer.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        return connection;
    }

    /**
     * Status codes outside 200 to 299 raise an IOException carrying the code. The body is checked
     * after each chunk and aborts once it passes 16 MiB. A status other than "ok" maps error codes
     * 40 and 41 to a credentials message; others report their code, or 0 without an error object.
     * Parse errors become IOExceptions, and the connection is always disconnected.
     */
    private static JSONObject request(Session value, String method, String extra) throws Exception {
        HttpURLConnection connection = connect(url(value, method, extra));
        try (InputStream input = connection.getResponseCode() >= 200 && connection.getResponseCode() < 300
                ? connection.getInputStream() : null) {
            if (input == null) throw new IOException("Navidrome nicht erreichbar oder Anmeldung abgewiesen (HTTP "
                    + connection.getResponseCode() + ").");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int count; (count = input.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, count);
                if (buffer.size() > 16 * 1024 * 1024) throw new IOException("Navidrome-Antwort zu groß.");
            }
            JSONObject wrapper = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8))
                    .optJSONObject("subsonic-response");
            if (wrapper == null) throw new IOException("Keine gültige Subsonic-Antwort vom Navidrome-Server.");
            if (!"ok".equals(wrapper.optString("status"))) {
                JSONObject error = wrapper.optJSONObject("error");
                int code = error == null ? 0 : error.optInt("code");
                throw new IOException(code == 40 || code == 41
                        ? "Navidrome-Anmeldung fehlgeschlagen. Zugangsdaten prüfen."
                        : "Navidrome meldet Fehler " + code + ".");
            }
            return wrapper;
        } catch (JSONException failure) {
            throw new IOException("Ungültige Navidrome-Antwort.", failure);
        } finally { connection.disconnect(); }
    }

    /**
     * Uses whatever session is current at call time.
     */
    JSONObject json(String method, String extra) throws Exception { return request(session, method, extra); }

    /**
     * Newest or alphabetical album page; a missing albumList2 yields an empty array.
     */
    JSONArray albums(int page, boolean newest) throws Exception {
        return array(json("getAlbumList2", "&type=" + (newest ? "newest" : "alphabeticalByName") +
                "&size=" + PAGE_SIZE + "&offset=" + page * PAGE_SIZE).optJSONObject("albumList2"), "album");
    }

    /**
     * Synchronized and captures scope and session once so a whole load uses one account. It tries
     * the memory cache, then the disk cache, then the network, unless forceRefresh skips both
     * caches. Results are copied through toString so callers cannot change the cached array.
     */
    synchronized JSONArray collectionCatalogue(boolean forceRefresh) throws Exception {
        String scope = scope();
        Session value = session;
        CatalogDiskCache cache = catalogueRoot == null ? null : new CatalogDiskCache(catalogueRoot, scope);

        if (!forceRefresh && collectionCache != null && collectionScope.equals(scope)) {
            return new JSONArray(collectionCache.toString());
        }

        if (!forceRefresh && cache != null) {
            JSONObject disk = cache.read("music-collections-v1");

            if (disk != null && disk.optJSONArray("albums") != null) {
                collectionCache = disk.getJSONArray("albums");
                collectionScope = scope;
                return new JSONArray(collectionCache.toString());
            }
        }

        JSONArray albums = new JSONArray();
        Set<String> albumIds = new HashSet<>();

        // Fetches 500 albums per page until an empty page; a repeated album id is an error rather
        // than a duplicate entry.
        int albumOffset = 0;
        while (true) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Laden abgebrochen.");
            JSONArray page = array(request(value, "getAlbumList2",
                    "&type=alphabeticalByName&size=500&offset=" + albumOffset).optJSONObject("albumList2"), "album");
            if (page.length() == 0) break;

            for (int i = 0; i < page.length(); i++) {
                JSONObject source = page.getJSONObject(i);
                if (!albumIds.add(source.getString("id"))) throw new IOException(
                        "Navidrome liefert wiederholte Albumseiten. Bitte erneut aktualisieren.");
                albums.put(source);
            }
            albumOffset += page.length();
        }

        MusicCollections catalogue = new MusicCollections(albums);
        Set<String> songIds = new HashSet<>();

        // Song pages come from search3 with an empty query, 500 at a time, and are only requested
        // when there are albums; each page goes to the MusicCollections builder.
        if (albums.length() > 0) {
            int songOffset = 0;
            while (true) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Laden abgebrochen.");
                JSONArray songs = array(request(value, "search3",
                        "&query=&artistCount=0&albumCount=0&songCount=500&songOffset=" + songOffset)
                        .optJSONObject("searchResult3"), "song");
                if (songs.length() == 0) break;

                for (int i = 0; i < songs.length(); i++) {
                    if (!songIds.add(songs.getJSONObject(i).getString("id"))) throw new IOException(
                            "Navidrome liefert wiederholte Musikseiten. Bitte erneut aktualisieren.");
                }
                catalogue.acceptSongs(songs);
                songOffset += songs.length();
            }
        }

        // Nothing is cached if the thread was interrupted or the account changed during the load,
        // since the data would belong to the old scope.
        if (Thread.currentThread().isInterrupted() || !scope.equals(scope())) {
            throw new InterruptedIOException("Musikkonto wurde gewechselt.");
        }

        JSONArray result = catalogue.finish();
        // Written under "music-collections-v1", the same key the disk read uses above.
        if (cache != null) cache.write("music-collections-v1", new JSONObject().put("albums", result));
        collectionCache = result;
        collectionScope = scope;
        return new JSONArray(result.toString());
    }

    /**
     * Flattens the index groups returned by getArtists into one list of artist objects.
     */
    JSONArray artists() throws Exception {
        JSONArray indexes = array(json("getArtists", "").optJSONObject("artists"), "index");
        JSONArray result = new JSONArray();
        for (int i = 0; i < indexes.length(); i++) {
            JSONArray artists = array(indexes.optJSONObject(i), "artist");
            for (int j = 0; j < artists.length(); j++) result.put(artists.get(j));
        }
        return result;
    }

    JSONArray artistAlbums(String id) throws Exception {
        return array(json("getArtist", "&id=" + AbsApi.segment(id)).optJSONObject("artist"), "album");
    }

    /**
     * Albums and songs share the same offset, so page 1 asks for both from offset 32; a missing
     * searchResult3 yields an empty object.
     */
    JSONObject search(String query, int page) throws Exception {
        String term = AbsApi.segment(query);
        int offset = page * PAGE_SIZE;
        JSONObject result = json("search3", "&query=" + term + "&artistCount=0&albumCount=" + PAGE_SIZE +
                "&songCount=" + PAGE_SIZE + "&albumOffset=" + offset + "&songOffset=" + offset)
                .optJSONObject("searchResult3");
        return result == null ? new JSONObject() : result;
    }

    /**
     * Skips non-object entries, then sorts by disc (default 1) and track (default 0), read from
     * the raw snapshot that song() fills.
     */
    List<Book> album(String id) throws Exception {
        JSONArray songs = array(json("getAlbum", "&id=" + AbsApi.segment(id)).optJSONObject("album"), "song");
        List<Book> result = new ArrayList<>();
        for (int i = 0; i < songs.length(); i++) if (songs.optJSONObject(i) != null) result.add(song(songs.getJSONObject(i)));
        result.sort(Comparator.comparingInt((Book value) -> value.raw.optInt("discNumber", 1))
                .thenComparingInt(value -> value.raw.optInt("track", 0)));
        return result;
    }

    /**
     * Builds the minimal JSON shape Book.from reads, with an id prefixed "navidrome:". getString
     * throws when the song has no id. The cover falls back to the song id, and track and disc are
     * added to raw for album sorting.
     */
    Book song(JSONObject value) throws JSONException {
        JSONObject source = new JSONObject().put("id", "navidrome:" + value.getString("id")).put("media",
                new JSONObject().put("duration", value.optDouble("duration")).put("metadata",
                        new JSONObject().put("title", value.optString("title")).put("authorName", value.optString("artist"))));
        Book book = Book.from(source);
        book.addedAt = MusicDates.addedAt(value);
        book.source = AudioSource.NAVIDROME;
        book.sourceId = value.getString("id");
        book.coverId = value.optString("coverArt", book.sourceId);
        book.sourceScope = scope();
        book.album = value.optString("album");
        book.progressKnown = true;
        book.raw = book.snapshot().put("track", value.optInt("track")).put("discNumber", value.optInt("discNumber", 1));
        return book;
    }

    /**
     * Refuses books from another source or account; the returned URL carries the user, token and
     * salt.
     */
    String stream(Book book) throws Exception {
        if (book.source != AudioSource.NAVIDROME || !book.sourceScope.equals(scope())) throw new IOException("Dieser Musiktitel gehört zu einem anderen Navidrome-Konto.");
        return url(session, "stream", "&id=" + AbsApi.segment(book.sourceId) + "&format=raw");
    }

    List<Book> radioStations() throws Exception { return radioStations(false); }
    
    /**
     * Stations without an id are skipped and unnamed ones get a default title; userRefresh is
     * passed to radioArtwork and the list is sorted case-insensitively by title.
     */
    List<Book> radioStations(boolean userRefresh) throws Exception {
        JSONArray stations = array(json("getInternetRadioStations", "")
                .optJSONObject("internetRadioStations"), "internetRadioStation");
        List<Book> result = new ArrayList<>();
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.optJSONObject(i);
            if (station == null || station.optString("id").isEmpty()) continue;
            Book book = Book.from(new JSONObject().put("id", "radio:" + station.getString("id"))
                    .put("title", station.optString("name", "Radiosender")));
            book.source = AudioSource.WEBRADIO;
            book.sourceId = station.getString("id");
            book.sourceScope = scope();
            book.coverId = radioArtwork(station, userRefresh);
            book.progressKnown = true;
            result.add(book);
        }
        result.sort(Comparator.comparing(value -> value.title.toLowerCase(Locale.ROOT)));
        return result;
    }

    /**
     * Fetches the station list again so the stream address is current, and refreshes the cover id
     * from the same station.
     */
    String radioStream(Book book) throws Exception {
        if (!book.radio() || !book.sourceScope.equals(scope()))
            throw new IOException("Bitte den Navidrome-Server dieses Radiosenders im Konto verbinden.");

        JSONArray stations = array(json("getInternetRadioStations", "")
                .optJSONObject("internetRadioStations"), "internetRadioStation");

        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.optJSONObject(i);
            if (station == null || !book.sourceId.equals(station.optString("id"))) continue;
            String streamUrl = radioUrl(station.optString("streamUrl"));
            book.coverId = radioArtwork(station);
            return streamUrl;
        }

        throw new IOException("Dieser Radiosender ist auf Navidrome nicht mehr vorhanden. Bitte die Senderliste aktualisieren.");
    }

    /**
     * Any failure, including an empty or malformed value, becomes the same IOException; an empty
     * string parses without a scheme and is rejected.
     */
    static String radioUrl(String value) throws IOException {
        try {
            URI uri = new URI(value.trim());
            if (!Arrays.asList("http", "https").contains(uri.getScheme())
                    || uri.getHost() == null || uri.getUserInfo() != null)
                throw new Exception();
            return uri.toASCIIString();
        } catch (Exception failure) {
            throw new IOException("Der Radiosender hat keine gültige HTTP-/HTTPS-Streamadresse.");
        }
    }

    /**
     * The "_" parameter is only added when a revision is known.
     */
    String coverUrl(String id, int size) throws Exception {
        String revision = coverRevision(id);
        return url(session, "getCoverArt", "&id=" + AbsApi.segment(id) + "&size=" + size
                + (revision.isEmpty() ? "" : "&_=" + AbsApi.segment(revision)));
    }

    /**
     * Radio artwork goes through the cache when it exists and the id has a revision or starts with
     * "ra-" or "ir-". Other covers are fetched directly at the requested size and decoded,
     * returning null on any status but 200.
     */
    @Override public Bitmap cover(String id, int size) throws Exception {
        RadioArtworkCache radioCache = radioCache();

        if (radioCache != null && (artworkRevisions.containsKey(id)
                || id.startsWith("ra-") || id.startsWith("ir-"))) {
            String revision = coverRevision(id);

            // Without a revision in memory, the cache's last stored revision is used; putIfAbsent
            // keeps a revision another thread set meanwhile.
            if (revision.isEmpty()) {
                revision = radioCache.lastRevision(id);
                if (!revision.isEmpty()) artworkRevisions.putIfAbsent(id, revision);
            }

            byte[] bytes = radioCache.image(id, revision, () -> downloadRadioImage(id));
            if (bytes == null) return null;

            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Bytes that do not decode are reported to the cache through invalidate for that
            // revision.
            if (bitmap == null) radioCache.invalidate(id, revision);
            return bitmap;
        }

        HttpURLConnection connection = connect(coverUrl(id, size));
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream input = connection.getInputStream()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // False is explicit so the stream decodes into a full bitmap, not just its bounds.
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeStream(input, null, options);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Always requests size 384; returns null on any status but 200 and checks the size before
     * writing, aborting above 4 MiB.
     */
    private byte[] downloadRadioImage(String id) throws Exception {
        HttpURLConnection connection = connect(coverUrl(id, 384));

        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];

                for (int count; (count = input.read(chunk)) != -1; ) {
                    if (output.size() + count > 4 * 1024 * 1024) throw new IOException("Senderbild zu groß");
                    output.write(chunk, 0, count);
                }

                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A null object or a missing or non-array field gives a new empty array, so callers can loop
     * without null checks.
     */
    static JSONArray array(JSONObject value, String name) {
        JSONArray result = value == null ? null : value.optJSONArray(name);
        return result == null ? new JSONArray() : result;
    }
}
