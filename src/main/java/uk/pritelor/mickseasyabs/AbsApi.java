/*
 * Talks to an ABS media server over HTTP for login, library browsing, playback sessions, progress
 * updates and cover images, keeping the signed-in account as an immutable Session that is
 * persisted through SessionStore. Every API call goes through json(), which sends with the current
 * bearer token, refreshes it once on a 401 and retries, then scans the parsed reply for item cover
 * revisions. The catalog methods build query paths, call json() and map the replies into
 * CatalogPage or Book values. Covers are fetched at 384 px and kept as JPEG bytes in a disk cache
 * shared by all Context-built instances; a result is dropped when the server or username changed
 * during the load.
 */
package uk.pritelor.mickseasyabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the ArtworkSource, supplying server, username, cover revisions and scaled cover
 * bitmaps.
 */
final class AbsApi implements ArtworkSource {
  /**
   * Page sizes go both into the request limit and into the calculation of whether another page
   * exists.
   */
  static final int BOOK_PAGE_SIZE = 32;
  static final int GROUP_PAGE_SIZE = 12;
  /**
   * Created once and shared by every Context-built instance; instances built only from a
   * SessionStore keep a null cache, which turns off cover caching and revision tracking.
   */
  private static CoverDiskCache sharedCoverCache;
  private final SessionStore vault;
  private CoverDiskCache coverCache;
  /**
   * Keys come from CoverDiskCache.key(server, username, itemId); values have the form
   * "updatedAt|coverPath".
   */
  private final ConcurrentHashMap<String, String> coverRevisions = new ConcurrentHashMap<>();
  /**
   * Guards saving and swapping the session during login, logout and token refresh, so the vault
   * and the in-memory session change together.
   */
  private final Object refreshLock = new Object();
  /**
   * Replaced whole, never mutated; readers copy it to a local first so server, token and username
   * come from one snapshot.
   */
  private volatile Session session;

  AbsApi(SessionStore vault) {
    this.vault = vault;
    // optString turns missing fields into empty strings, so a store with no token yields an
    // unauthenticated session.
    JSONObject saved = vault.load();
    session = new Session(saved.optString("server"), saved.optString("token"),
        saved.optString("refresh"), saved.optString("username"));
    // AbsApi(context) installs the disk cache after this delegated constructor.
  }

  AbsApi(Context context) {
    this(new Vault(context));
    // Locks on the class so that concurrent constructions still create only one shared cache.
    synchronized (AbsApi.class) {
      if (sharedCoverCache == null) {
        sharedCoverCache = new CoverDiskCache(new File(context.getApplicationContext().getCacheDir(),
            "covers-v1"), 100L * 1024 * 1024);
      }
      coverCache = sharedCoverCache;
    }
  }

  boolean authenticated() { return !session.token.isEmpty(); }
  @Override public String server() { return session.server; }
  @Override public String username() { return session.username; }
  String token() { return session.token; }

  /**
   * URLEncoder produces form encoding, where a space becomes "+"; a literal plus is already "%2B",
   * so the replace only rewrites spaces, turning "a b" into "a%20b".
   */
  static String segment(String value) {
    try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
    catch (UnsupportedEncodingException ex) { throw new IllegalStateException(ex); }
  }

  void login(String server, String username, String password) throws Exception {
    URI base = new URI(server.trim());
    // new URI throws on malformed input; this check also requires http or https, a host, and no
    // user info, query or fragment.
    if (!Arrays.asList("http", "https").contains(base.getScheme()) || base.getHost() == null ||
        base.getUserInfo() != null || base.getQuery() != null || base.getFragment() != null)
      throw new IOException("Bitte eine gültige Serveradresse eingeben.");
    // Strips trailing slashes so the appended "/login" and API paths never produce "//"; for
    // example "host/abs///" becomes "host/abs".
    String clean = server.trim().replaceAll("/+$", "");
    JSONObject body = new JSONObject().put("username", username).put("password", password);
    // The token argument is empty, so no Authorization header is sent; only the x-return-tokens
    // header is added.
    Response response = send(clean + "/login", "POST", body, "",
        Collections.singletonMap("x-return-tokens", "true"));
    if (response.status < 200 || response.status >= 300)
      throw new IOException("Anmeldung fehlgeschlagen (" + response.status + "). Bitte Zugangsdaten prüfen.");
    JSONObject data = new JSONObject(response.body);
    JSONObject user = data.optJSONObject("user");
    // Accepts tokens either at the top level or nested under "user", preferring accessToken over
    // token.
    if (user != null) data = user;
    String accessToken = data.optString("accessToken", data.optString("token"));
    if (accessToken.isEmpty()) throw new IOException("ABS hat kein Zugriffstoken geliefert.");
    Session saved = new Session(clean, accessToken, data.optString("refreshToken"),
        data.optString("username", username));
    // Saves before swapping, under the same lock that refresh uses, so a concurrent refresh cannot
    // overwrite the new login.
    synchronized (refreshLock) {
      vault.save(saved.json());
      session = saved;
    }
  }

  void logout() {
    synchronized (refreshLock) {
      vault.clear();
      Session previous = session;
      // Keeps the server but blanks token, refresh and username, so authenticated() turns false
      // while server() still returns the last address.
      session = new Session(previous.server, "", "", "");
    }
  }

  JSONObject json(String method, String path, JSONObject body, boolean emptyResponse)
      throws Exception {
    // Snapshot used both for the request and later to detect whether another thread changed the
    // session.
    Session request = session;
    Response response = send(request.server + path, method, body, request.token,
        Collections.emptyMap());
    // A refresh is tried only on 401 with a refresh token present; otherwise the 401 falls through
    // to HttpError(401).
    if (response.status == 401 && !request.refresh.isEmpty()) {
      synchronized (refreshLock) {
        // If another thread already refreshed, the session is no longer this snapshot, so the
        // second refresh is skipped and the newer token is reused.
        if (session == request) {
          Response refresh = send(request.server + "/auth/refresh", "POST", null, "",
              Collections.singletonMap("x-refresh-token", request.refresh));
          if (refresh.status < 200 || refresh.status >= 300)
            throw new IOException("Sitzung abgelaufen. Bitte erneut anmelden.");
          JSONObject data = new JSONObject(refresh.body);
          JSONObject user = data.optJSONObject("user");
          if (user != null) data = user;
          // Fields missing from the refresh reply fall back to the old access and refresh tokens.
          Session renewed = new Session(request.server,
              data.optString("accessToken", request.token),
              data.optString("refreshToken", request.refresh), request.username);
          vault.save(renewed.json());
          session = renewed;
        }
        // Catches a login or logout by another thread between the first request and taking the
        // lock, so the retry never runs under a different account.
        if (!session.server.equals(request.server) ||
            !session.username.equals(request.username) || session.token.isEmpty())
          throw new IOException("Anmeldung wurde geändert.");
        request = session;
      }
      // Retried exactly once; a second 401 becomes HttpError.
      response = send(request.server + path, method, body, request.token,
          Collections.emptyMap());
    }
    if (response.status < 200 || response.status >= 300)
      throw new HttpError(response.status);
    // emptyResponse skips parsing, so a reply without JSON still yields an empty object.
    JSONObject parsed = emptyResponse || response.body.trim().isEmpty()
        ? new JSONObject() : new JSONObject(response.body);
    // Revisions are recorded only while the account that made the request is still active.
    if (coverCache != null && session.server.equals(request.server) &&
        session.username.equals(request.username))
      observeArtwork(parsed, request);
    return parsed;
  }

  @Override public String coverRevision(String itemId) {
    // Returns "" for items not yet seen in any response.
    return coverRevisions.getOrDefault(CoverDiskCache.key(server(), username(), itemId), "");
  }

  /**
   * Walks the whole reply recursively, so items nested anywhere in it are picked up.
   */
  private void observeArtwork(Object value, Session current) {
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) observeArtwork(array.opt(i), current);
    } else if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      JSONObject media = object.optJSONObject("media");
      String itemId = object.optString("id");
      // Any object with a "media" object and a non-empty "id" is treated as a library item.
      if (media != null && !itemId.isEmpty()) {
        String updated = object.optString("updatedAt");
        String path = media.optString("coverPath", object.optString("coverPath"));
        // For example updatedAt "123" and coverPath "/c.jpg" give "123|/c.jpg"; with only a path
        // the result is "|/c.jpg", and with neither nothing is recorded.
        String revision = updated.isEmpty() && path.isEmpty() ? "" : updated + "|" + path;
        if (!revision.isEmpty()) {
          String key = CoverDiskCache.key(current.server, current.username, itemId);
          coverRevisions.put(key, revision);
          // Cache errors are swallowed so that a failed revision write never breaks the API call.
          try { coverCache.revision(key, revision); } catch (Exception ignored) {}
        }
      }
      // Children are scanned even after an item has been recorded, so items nested inside items
      // are registered too.
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        Object child = object.opt(keys.next());
        if (child instanceof JSONObject || child instanceof JSONArray) observeArtwork(child, current);
      }
    }
  }

  JSONArray libraries() throws Exception {
    JSONArray value = json("GET", "/api/libraries", null, false).optJSONArray("libraries");
    // A reply without "libraries" yields an empty array rather than null.
    return value == null ? new JSONArray() : value;
  }

  JSONArray mediaProgress() throws Exception {
    JSONObject data;
    try { data = json("GET", "/api/me/progress", null, false); }
    catch (HttpError ex) {
      // Only a 404 falls back to /api/me; every other HTTP error propagates.
      if (ex.status != 404) throw ex;
      // Fall back to /me when the progress endpoint is missing.
      data = json("GET", "/api/me", null, false);
    }
    JSONArray progress = data.optJSONArray("mediaProgress");
    // Throws when neither reply carries mediaProgress.
    if (progress == null) throw new IOException("ABS hat keinen Hörstatus geliefert.");
    return progress;
  }

  CatalogPage seriesPage(String libraryId, int page) throws Exception {
    // Pages start at zero, which the more calculation below assumes.
    String query = "/api/libraries/" + segment(libraryId) + "/series?limit=" + GROUP_PAGE_SIZE +
        "&page=" + page + "&sort=name&desc=0&minified=1";
    JSONObject data = json("GET", query, null, false);
    JSONArray values = data.optJSONArray("results");
    if (values == null) values = data.optJSONArray("series");
    if (values == null) values = new JSONArray();
    CatalogPage result = new CatalogPage();
    for (int i = 0; i < values.length(); i++) {
      JSONObject value = values.optJSONObject(i);
      if (value != null) result.series.add(new SeriesGroup(value));
    }
    result.total = data.optInt("total", result.series.size());
    // With total 30 and page 1, (1+1)*12 = 24 < 30, so more is true; on page 2, 36 < 30 is false.
    // Without a total, a full page of 12 is taken to mean there may be more.
    result.more = data.has("total") ? (page + 1) * GROUP_PAGE_SIZE < result.total
        : values.length() == GROUP_PAGE_SIZE;
    return result;
  }

  private static String filter(String key, String value) {
    // Filter format is key + "." + Base64 of the UTF-8 value; segment() later escapes any "+", "/"
    // or "=" it contains.
    return key + "." + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * An unknown mode falls back to an ascending title sort with no filter; value is read only by
   * the author and seriesBooks modes.
   */
  CatalogPage itemsPage(String libraryId, int page, String mode, String value)
      throws Exception {
    String sort = "media.metadata.title";
    String filterValue = "";
    String desc = "0";
    if (mode.equals("singles")) filterValue = filter("series", "no-series");
    else if (mode.equals("continue")) {
      sort = "progress";
      desc = "1";
      filterValue = filter("progress", "in-progress");
    } else if (mode.equals("recent")) {
      sort = "addedAt";
      desc = "1";
    } else if (mode.equals("author")) filterValue = filter("authors", value);
    else if (mode.equals("seriesBooks")) {
      sort = "sequence";
      filterValue = filter("series", value);
    }
    String query = "/api/libraries/" + segment(libraryId) + "/items?limit=" + BOOK_PAGE_SIZE +
        "&page=" + page + "&minified=0&collapseseries=0&include=progress&sort=" + sort +
        "&desc=" + desc + (filterValue.isEmpty() ? "" : "&filter=" + segment(filterValue));
    JSONObject data = json("GET", query, null, false);
    JSONArray values = data.optJSONArray("results");
    if (values == null) values = data.optJSONArray("items");
    if (values == null) values = new JSONArray();

    CatalogPage result = new CatalogPage();
    for (int i = 0; i < values.length(); i++) {
      JSONObject item = values.optJSONObject(i);
      // Entries without an id are dropped, which can make the page shorter than its limit.
      if (item != null && !item.optString("id").isEmpty()) result.books.add(Book.from(item));
    }
    result.total = data.optInt("total", result.books.size());
    result.more = data.has("total") ? (page + 1) * BOOK_PAGE_SIZE < result.total
        : values.length() == BOOK_PAGE_SIZE;
    return result;
  }

  CatalogPage authorsPage(String libraryId, int page) throws Exception {
    // Authors use a fixed page size of 24.
    String query = "/api/libraries/" + segment(libraryId) + "/authors?limit=24&page=" + page +
        "&sort=name&desc=0";
    JSONObject data = json("GET", query, null, false);
    JSONArray values = data.optJSONArray("results");
    // A "results" array means the server paged the list; a bare "authors" array is treated as the
    // whole list and sliced here.
    boolean paged = values != null;
    if (values == null) values = data.optJSONArray("authors");
    if (values == null) values = new JSONArray();
    CatalogPage result = new CatalogPage();
    // Local slicing example with 60 authors: page 1 covers 24 to 48 with more true; page 2 covers
    // 48 to min(60, 72) = 60, and 60 < 60 makes more false.
    int begin = paged ? 0 : page * 24;
    int end = paged ? values.length() : Math.min(values.length(), begin + 24);
    for (int i = begin; i < end; i++) {
      JSONObject author = values.optJSONObject(i);
      if (author != null) result.authors.add(new CatalogPage.Author(
          author.optString("id"), author.optString("name"), author.optInt("numBooks")));
    }
    // Without a total, the count is the length of the whole returned array.
    result.total = data.optInt("total", values.length());
    result.more = paged ? (page + 1) * 24 < result.total : end < values.length();
    return result;
  }

  /**
   * Search is not paged, so the more flag is left at its default.
   */
  CatalogPage search(String libraryId, String term) throws Exception {
    String query = "/api/libraries/" + segment(libraryId) + "/search?q=" + segment(term) + "&limit=24";
    JSONObject data = json("GET", query, null, false);
    CatalogPage result = new CatalogPage();
    JSONArray values = data.optJSONArray("series");
    if (values != null) for (int i = 0; i < values.length(); i++) {
      JSONObject value = values.optJSONObject(i);
      if (value == null) continue;
      JSONObject series = value.optJSONObject("series");
      // Search rows may wrap the series under a "series" key; otherwise the row itself is used.
      result.series.add(new SeriesGroup(series == null ? value : series));
    }
    values = data.optJSONArray("book");
    if (values == null) values = data.optJSONArray("books");
    // Accepts "book", "books" or "libraryItems", taking the first key present.
    if (values == null) values = data.optJSONArray("libraryItems");
    if (values != null) for (int i = 0; i < values.length(); i++) {
      JSONObject row = values.optJSONObject(i);
      if (row == null) continue;
      JSONObject item = row.optJSONObject("libraryItem");
      // A row may wrap the item under "libraryItem".
      if (item == null) item = row;
      Book book = Book.from(item);
      if (!book.id.isEmpty()) result.books.add(book);
    }
    result.total = result.books.size() + result.series.size();
    return result;
  }

  List<Book> books(String libraryId) throws Exception {
    ArrayList<Book> result = new ArrayList<>();
    // Fetches pages of 100 until a short page, a reply with no item array, or the reported total
    // is reached.
    for (int page = 0;; page++) {
      String query = "/api/libraries/" + segment(libraryId) + "/items?limit=100&page=" + page +
          "&minified=0&collapseseries=0&sort=media.metadata.title";
      JSONObject data = json("GET", query, null, false);
      JSONArray values = data.optJSONArray("results");
      if (values == null) values = data.optJSONArray("items");
      if (values == null) break;
      for (int i = 0; i < values.length(); i++) {
        JSONObject value = values.optJSONObject(i);
        if (value != null && !value.optString("id").isEmpty()) result.add(Book.from(value));
      }
      // With total 250, pages 0 and 1 are full and page 2 returns 50, which ends the loop. With
      // total 200, the check after page 1 stops it before an empty third request.
      if (values.length() < 100 || (data.optInt("total", 0) > 0 && result.size() >= data.optInt("total")))
        break;
    }
    // Progress is merged from one extra /api/me call, matched by libraryItemId; entries for items
    // not in the list are ignored.
    JSONArray progress = json("GET", "/api/me", null, false).optJSONArray("mediaProgress");
    Map<String, Book> byId = new HashMap<>();
    // With duplicate ids the later book wins in the map, so only that copy receives progress.
    for (Book book : result) byId.put(book.id, book);
    if (progress != null) for (int i = 0; i < progress.length(); i++) {
      JSONObject value = progress.optJSONObject(i);
      if (value != null && byId.containsKey(value.optString("libraryItemId")))
        byId.get(value.optString("libraryItemId")).progress(value);
    }
    return result;
  }

  Book details(String itemId) throws Exception {
    // Requests the expanded item together with its progress and authors.
    return Book.from(json("GET", "/api/items/" + segment(itemId) + "?expanded=1&include=progress,authors", null, false));
  }

  JSONObject play(String itemId, String clientId) throws Exception {
    // clientId is reported as the device id, along with the app version and the device maker and
    // model.
    JSONObject device = new JSONObject().put("deviceId", clientId)
        .put("clientName", "Mick's Easy Player Android").put("clientVersion", BuildConfig.VERSION_NAME)
        .put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL);
    // Asks for direct play and lists the audio MIME types the player accepts.
    JSONObject body = new JSONObject().put("deviceInfo", device)
        .put("forceDirectPlay", true)
        .put("supportedMimeTypes", new JSONArray(Arrays.asList(
            "audio/mpeg", "audio/mp4", "audio/aac", "audio/x-m4a", "audio/flac", "audio/ogg")))
        .put("mediaPlayer", "android-exoplayer");
    return json("POST", "/api/items/" + segment(itemId) + "/play", body, false);
  }

  /** Resolves a stream path against the server and rejects URLs that point to another host. */
  String mediaUrl(String value) throws Exception {
    // A value starting with a single "/" is appended to the server, keeping any base path the
    // server has. Anything else, including "//host" forms, resolves against server + "/", so with
    // base path /abs both "/hls/1" and "hls/1" end up under /abs.
    Session current = session;
    URI base = new URI(current.server + "/");
    URI requested = value.startsWith("/") && !value.startsWith("//")
        ? new URI(current.server + value) : base.resolve(value);
    // Scheme, host and port must match the server exactly, and embedded user info is refused.
    if (!Objects.equals(base.getScheme(), requested.getScheme()) ||
        !Objects.equals(base.getHost(), requested.getHost()) ||
        base.getPort() != requested.getPort() || requested.getUserInfo() != null)
      throw new IOException("Der Stream verweist auf einen fremden Server.");
    return requested.toString();
  }

  /**
   * Defaults to 160 px covers.
   */
  Bitmap cover(String itemId) throws Exception { return cover(itemId, 160); }
  @Override public Bitmap cover(String itemId, int size) throws Exception {
    // Without a disk cache, the cover is fetched straight at the requested size.
    if (coverCache == null) return fetchCover(itemId, size);
    Session current = session;
    // Same scope string that fetchCover passes to deferScope on a 429.
    String namespace = current.server + "|" + current.username;
    String key = CoverDiskCache.key(current.server, current.username, itemId);
    // The loader downloads once at 384 px and stores JPEG bytes at quality 90; every requested
    // size is scaled down from them. It returns null when the account changed before the download
    // started.
    byte[] stored = coverCache.getOrLoad(namespace, key, () -> {
      Session active = session;
      if (active != current && (!active.server.equals(current.server) ||
          !active.username.equals(current.username))) return null;
      Bitmap full = fetchCover(itemId, 384);
      if (full == null) return null;
      try {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        full.compress(Bitmap.CompressFormat.JPEG, 90, output);
        return output.toByteArray();
      } finally { full.recycle(); }
    });
    Session active = session;
    // Checked again after the load, which may have taken long, so another account's cover is not
    // returned.
    if (stored == null || !active.server.equals(current.server) ||
        !active.username.equals(current.username)) return null;
    Bitmap bitmap = BitmapFactory.decodeByteArray(stored, 0, stored.length);
    // Undecodable bytes are invalidated so that the next call downloads again.
    if (bitmap == null) { coverCache.invalidate(key); return null; }
    int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
    // A size of zero or less, or an image already small enough, is returned unscaled; images are
    // never enlarged.
    if (size <= 0 || largest <= size) return bitmap;
    // Example: 384x256 at size 160 gives width 384*160/384 = 160 and height 256*160/384 = 106
    // after integer division; Math.max keeps both sides at least 1.
    int width = Math.max(1, bitmap.getWidth() * size / largest);
    int height = Math.max(1, bitmap.getHeight() * size / largest);
    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
    // createScaledBitmap can return the same object, so the source is recycled only when it is
    // different.
    if (scaled != bitmap) bitmap.recycle();
    return scaled;
  }

  private Bitmap fetchCover(String itemId, int size) throws Exception {
    // At most two attempts, stopping with null if the server or username changes in between.
    Session started = session;
    for (int attempt = 0; attempt < 2; attempt++) {
      Session current = session;
      if (!current.server.equals(started.server) || !current.username.equals(started.username)) return null;
      HttpURLConnection connection = (HttpURLConnection) new URL(current.server +
          "/api/items/" + segment(itemId) + "/cover?width=" + size + "&format=jpeg").openConnection();
      // Redirects are not followed, so a 3xx reply falls through to return null.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(8000);
      connection.setRequestProperty("Authorization", "Bearer " + current.token);
      try {
        int status = connection.getResponseCode();
        // Defers the whole account's cover scope for at least 120 s, or for Retry-After seconds if
        // longer (300 gives 300000 ms); a missing or non-numeric header keeps 120 s.
        if (status == 429 && coverCache != null) {
          long wait = 120_000;
          try { wait = Math.max(wait, Long.parseLong(connection.getHeaderField("Retry-After")) * 1000L); }
          catch (Exception ignored) {}
          coverCache.deferScope(current.server + "|" + current.username, wait);
        }
        if (status == HttpURLConnection.HTTP_OK) {
          try (InputStream input = connection.getInputStream()) {
            // decodeStream can return null for data it cannot decode.
            return BitmapFactory.decodeStream(input);
          }
        }
        // Only a 401 on the first attempt leads to a retry; every other status returns null.
        if (status != HttpURLConnection.HTTP_UNAUTHORIZED || attempt != 0) return null;
      } finally { connection.disconnect(); }
      // Goes through json(), which refreshes the token on a 401, so the next attempt reads the
      // renewed session; a failed refresh throws from here.
      json("GET", "/api/me", null, false);
    }
    return null;
  }

  void finished(Book book, boolean complete) throws Exception {
    // Completing sets currentTime to the full duration with progress 1; otherwise progress is
    // reset to 0.
    JSONObject progress = new JSONObject()
        .put("currentTime", complete ? book.duration : 0.0).put("duration", book.duration)
        .put("progress", complete ? 1 : 0).put("isFinished", complete);
    // A PATCH whose reply is not parsed, because emptyResponse is true.
    json("PATCH", "/api/me/progress/" + segment(book.id), progress, true);
  }

  /**
   * Takes no session state: an empty token sends no Authorization header, and every status,
   * including errors, comes back as a Response.
   */
  private static Response send(String url, String method, JSONObject body, String token,
      Map<String, String> headers) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    connection.setRequestMethod(method);
    if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
    for (Map.Entry<String, String> header : headers.entrySet())
      connection.setRequestProperty(header.getKey(), header.getValue());
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    try {
      int status = connection.getResponseCode();
      // Statuses of 400 and above read the error stream, which can be null; the body is then
      // empty.
      try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        if (input != null) {
          byte[] buffer = new byte[8192];
          for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
        }
        // The body is always decoded as UTF-8, whatever charset the server declares.
        return new Response(status, new String(output.toByteArray(), StandardCharsets.UTF_8));
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Keeps the status so that callers such as mediaProgress can branch on it.
   */
  static final class HttpError extends IOException {
    final int status;
    HttpError(int status) {
      super("ABS meldet Fehler " + status + ". Verbindung oder Berechtigung prüfen.");
      this.status = status;
    }
  }

  private static final class Response {
    final int status; final String body;
    Response(int status, String body) { this.status = status; this.body = body; }
  }

  /**
   * Immutable credentials snapshot; any change replaces the whole object.
   */
  private static final class Session {
    final String server, token, refresh, username;
    Session(String server, String token, String refresh, String username) {
      this.server = server; this.token = token; this.refresh = refresh; this.username = username;
    }
    /**
     * Keys match the ones AbsApi(SessionStore) reads back from the vault.
     */
    JSONObject json() throws JSONException {
      return new JSONObject().put("server", server).put("token", token)
          .put("refresh", refresh).put("username", username);
    }
  }
}
