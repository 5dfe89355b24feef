/*
 * Runs a Media3 session service that plays audiobook tracks from an ABS server, and music or radio
 * streams from the music API, through one ExoPlayer. Controllers reach the player through the
 * session, and the app reaches it through a local binder. Each start or queue extension fetches
 * its data on a worker pool and applies the result on the main thread only if its generation
 * number is still current, so a later start, stop or teardown discards stale work. A one-second
 * ticker counts listened time, checkpoints the position to SharedPreferences and triggers periodic
 * syncs, which are persisted in a per-account pending queue before upload. When a title ends, the
 * service advances through the queue or asks the continuation plan for more titles, and it stops
 * playback once the five-minute access poll reports that registration is no longer allowed.
 */
package uk.pritelor.mickseasyabs;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackService extends MediaSessionService {
    /**
     * Main-thread handler: the ticker, the access poll and every result coming back from a worker
     * are posted here, so playback fields are only changed on this thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs sync and session-close requests one after another, so the
     * read-modify-write of the "pending" preference is never interleaved between two jobs.
     */
    final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ExecutorService accessWorker = Executors.newSingleThreadExecutor();
    /**
     * Set to false in onDestroy; callbacks that were already posted check it so they do nothing
     * after teardown.
     */
    private boolean serviceAlive = true;
    /**
     * Polls the registration status about every five minutes, doing the network call on
     * accessWorker and any resulting stop on the main thread.
     */
    private final Runnable accessPoll = new Runnable() {
        public void run() {
            accessWorker.execute(() -> {
                try {
                    RegistrationStore store = new RegistrationStore(PlaybackService.this);
                    String code = store.data().optString("code");
                    // Without a stored code there is nothing to check; the poll still reschedules,
                    // because postDelayed below runs outside this worker lambda.
                    if (code.isEmpty()) return;
                    JSONObject status = new ManagementClient().status(store.installationId(), code);
                    // Reads the store again after the network call: if the stored code changed
                    // while the request was running, the answer belongs to the old code and is
                    // dropped instead of overwriting the new state.
                    if (!new RegistrationStore(PlaybackService.this).data().optString("code").equals(code)) return;
                    // The new access state is derived from the response together with the
                    // previously stored state, and the server message is stored alongside it.
                    store.state(AccessState.from(status, store.state()), status.optString("message"));
                    main.post(() -> {
                        // The stop runs on the main thread, and only while the service still
                        // exists and the refreshed store no longer allows playback.
                        if (serviceAlive && !store.allowed()) stopPlayback();
                    });
                } catch (Exception ignored) {
                }
            });
            // Rescheduled right after the work is handed off, so polling continues every 300,000
            // ms (five minutes) even when one check throws or returns early.
            main.postDelayed(this, 300_000);
        }
    };
    /**
     * Start and queue-extension jobs run here, up to two at a time; overlapping jobs are harmless
     * because only the one whose generation is still current applies its result.
     */
    private final ExecutorService starts = Executors.newFixedThreadPool(2);
    /**
     * Fetches notification covers one at a time, away from the main thread.
     */
    private final ExecutorService artworkWorker = Executors.newSingleThreadExecutor();
    /**
     * Loads missing chapter lists after a start so that audio does not wait for them.
     */
    private final ExecutorService metadata = Executors.newSingleThreadExecutor();
    private final LocalBinder binder = new LocalBinder();
    private ExoPlayer player;
    private MediaSession mediaSession;

    /**
     * Replaced by reloadCredentials; workers capture the current instance and compare identity on
     * return, so a result fetched with old credentials is not applied.
     */
    AbsApi api;
    NavidromeApi music;
    private SharedPreferences prefs;
    private PowerManager.WakeLock transitionLock;
    private PlaybackContinuity continuity;
    private WifiManager.WifiLock playbackWifi;
    private byte[] fallbackArtwork;
    /**
     * The title being played; it is null between a start request and its result and after a stop,
     * and it is always cleared before media items are cleared.
     */
    Book current;
    /**
     * Start second of each track within the whole episode, indexed like the player's media items;
     * an empty array means nothing is loaded, and seek then does nothing.
     */
    private double[] offsets = new double[0];
    // Die lokale ExoPlayer-Position ist nach einer Neustart-Wiederherstellung
    // bis zum ersten Start ungueltig.
    private boolean restored;
    /**
     * Total episode length in seconds; position() clamps against it.
     */
    double duration;
    String error = "";
    String syncStatus = "";
    /**
     * ABS playback session id; empty for music and once a closing sync has been queued.
     */
    String sessionId = "";
    /**
     * True from a start or queue-extension request until its result or error is applied on the
     * main thread.
     */
    boolean loading = false;
    // Tatsächlich gehörte Sekunden (nicht Offset-Sprünge) für ABS timeListened.
    private double listened;
    /**
     * lastTick, lastSync and lastSave are elapsedRealtime values in milliseconds used by the
     * ticker to pace its work.
     */
    private long lastTick;
    private long lastSync;
    private long lastSave;
    /**
     * Sleep-timer deadline in elapsedRealtime milliseconds; 0 means no timer.
     */
    private long sleepAt;
    /**
     * Time of the last start request, used only to log how long the stream took to become ready;
     * reset to 0 after the first log.
     */
    private long startRequestedAt;
    /**
     * changingTitle is true while an automatic advance is in progress; it keeps the ended items in
     * the player and keeps the service alive in onTaskRemoved.
     */
    private boolean wasPlaying, changingTitle;
    private ContinuationPlan continuation = new ContinuationPlan();
    /**
     * Incremented by every start, queue extension, stop, teardown and sleep-timer cancel; async
     * work captures the value it was launched with and is ignored once it no longer matches.
     */
    private int generation;
    /**
     * Index of the current title in queue, or -1 when it is not in the queue.
     */
    private int queueCursor = -1;
    /**
     * Number of sync jobs still in flight; it is only changed on the main thread.
     */
    private int syncJobs = 0;
    private List<Book> queue = new ArrayList<>();
    private String queueName = "";

    /**
     * One data-source factory serves all streams; its default headers are switched to the ABS
     * bearer token for audiobooks and emptied for music, with 10-second connect and read timeouts.
     */
    private final DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setConnectTimeoutMs(10_000).setReadTimeoutMs(10_000);

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("player", MODE_PRIVATE);
        api = new AbsApi(this);
        music = new NavidromeApi(this);

        // Buffers at least 90 s and at most 600 s, starts after 1 s of data (also after a
        // rebuffer) and keeps 60 s behind the playhead; size wins over time, so the 24 MiB target
        // (25,165,824 bytes) can end buffering before 600 s.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(90_000, 600_000, 1_000, 1_000)
                .setTargetBufferBytes(24 * 1024 * 1024)
                .setBackBuffer(60_000, false)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();

        // Constant-bitrate seeking lets the extractor seek in streams that lack a seek index; the
        // skip buttons move 10 s back and 30 s forward.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http, new DefaultExtractorsFactory()
                        .setConstantBitrateSeekingEnabled(true)))
                .setLoadControl(loadControl)
                .setSeekBackIncrementMs(10_000)
                .setSeekForwardIncrementMs(30_000)
                .build();
        // Passing true makes the player manage audio focus itself; speech is the default profile,
        // and music starts switch it.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(), true);
        // The player pauses on its own when audio output becomes noisy, such as when headphones
        // are disconnected.
        player.setHandleAudioBecomingNoisy(true);
        // The player holds wake and Wi-Fi locks itself while it plays from the network.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        // A separate wake lock covers the gaps between titles, when the player's own wake mode
        // holds nothing.
        transitionLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EasyAbsPlayer:episode-transition");
        // Without reference counting, a single release frees the lock however often it was
        // acquired.
        transitionLock.setReferenceCounted(false);
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifi != null) {
            playbackWifi = wifi.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF, "EasyAbsPlayer:continuous-stream");
            playbackWifi.setReferenceCounted(false);
        }
        // The lease acquires the wake lock with a timeout and the Wi-Fi lock without one; release
        // frees both of them.
        continuity = new PlaybackContinuity(new PlaybackContinuity.Lease() {
            public void acquire(long timeout) {
                transitionLock.acquire(timeout);
                try {
                    if (playbackWifi != null && !playbackWifi.isHeld()) playbackWifi.acquire();
                } catch (SecurityException ignored) {
                    // The Wi-Fi lock may be denied; the wake lock is kept anyway.
                }
            }
            public void release() {
                if (transitionLock.isHeld()) transitionLock.release();
                if (playbackWifi != null && playbackWifi.isHeld()) playbackWifi.release();
            }
        });
        // Restores the last spoken-word speed, defaulting to 1x.
        player.setPlaybackSpeed(prefs.getFloat("speed", 1f));

        Intent open = new Intent(this, MainActivity.class);
        // Tapping the session opens the main activity; FLAG_UPDATE_CURRENT reuses an existing
        // pending intent with the new data.
        PendingIntent activity = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession = new MediaSession.Builder(this, player).setSessionActivity(activity).build();
        addSession(mediaSession);

        // The player callbacks drive title advance, syncing and the continuity locks.
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Music items may arrive without a length, so the player's duration is taken once
                // it is ready, converted from ms to s (for example 215,000 ms becomes 215.0).
                if (state == Player.STATE_READY && current != null && current.music()
                        && duration <= 0 && player.getDuration() != C.TIME_UNSET) {
                    duration = player.getDuration() / 1000d;
                    current.duration = duration;
                }
                // An end counts as finishing the title only for non-radio items and only when no
                // start is in flight.
                if (state == Player.STATE_ENDED && current != null && !current.radio() && !loading) {
                    current.finished = true;
                    current.position = duration;
                    // Closes the ABS session with the position set to the full duration.
                    sync(true);
                    // If the sleep timer is already due when the title ends, playback stays paused
                    // rather than moving on.
                    if (sleepAt > 0 && SystemClock.elapsedRealtime() >= sleepAt) {
                        changingTitle = false;
                        player.pause();
                        releaseTransition();
                    } else if (queueCursor >= 0 && (queueCursor + 1 < queue.size()
                            || continuation.hasNext())) {
                        // Advance to the next queued title or load more titles.
                        changingTitle = true;
                        updateContinuity();
                        // Moves to the next entry if the queue already has one; otherwise it asks
                        // the continuation plan to append more titles.
                        if (queueCursor + 1 < queue.size()) {
                            start(queue.get(queueCursor + 1), queue, queueName);
                        } else {
                            extendQueue();
                        }
                    } else {
                        changingTitle = false;
                        releaseTransition();
                    }
                } else updateContinuity();
            }

            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                updateContinuity();
            }

            @Override public void onIsPlayingChanged(boolean playing) {
                // Reaching the playing state completes any title handoff.
                if (playing) changingTitle = false;
                updateContinuity();
                // Every pause or stall pushes progress to ABS right away.
                if (!playing) sync(false);
                else if (startRequestedAt > 0) {
                    Log.i("EasyAbsPlayer", "Stream ready in "
                            + (SystemClock.elapsedRealtime() - startRequestedAt) + " ms");
                    startRequestedAt = 0;
                }
            }

            /* Show a short retry hint instead of Media3's internal error. */
            @Override public void onPlayerError(PlaybackException playbackError) {
                // Shows a short retry hint instead of the player's internal error text.
                error = "Stream unterbrochen. Tippe auf Erneut versuchen.";
                releaseTransition();
                sync(false);
            }
        });

        // Runs before the ticker and access poll start, so the first tick already sees the
        // restored title.
        restorePlayback();
        main.post(ticker);
        main.post(accessPoll);
    }

    /**
     * Saves the position and flushes the checkpoint to disk, then stops playback and removes the
     * foreground notification and the service.
     */
    void exitApp() {
        if (current != null) {
            savePosition(position());
            // Written synchronously so the checkpoint survives a later force-stop.
            prefs.edit().putString("resumeState", prefs.getString("resumeState", "{}")).commit();
        }
        stopPlayback();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The exit intent is handled here and is not passed on to the session service.
        if (intent != null && ACTION_EXIT.equals(intent.getAction())) {
            exitApp();
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Keep the service while playback runs or a title change is in progress.
        if (isPlaybackOngoing() && error.isEmpty() && (changingTitle
                || (player.getPlayWhenReady() && (player.getPlaybackState() == Player.STATE_READY
                        || player.getPlaybackState() == Player.STATE_BUFFERING)))) return;
        // In all other cases the session service's default handling of a removed task applies.
        super.onTaskRemoved(rootIntent);
    }

    @Override public IBinder onBind(Intent intent) {
        // Only an intent with the "local" action gets the in-app binder; every other bind goes to
        // the media session service.
        if ("local".equals(intent.getAction())) return binder;
        return super.onBind(intent);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo info) {
        // Every controller is accepted.
        return mediaSession;
    }

    /**
     * Runs on the main thread once per second and reschedules itself at the end.
     */
    private final Runnable ticker = new Runnable() {
        public void run() {
                long now = SystemClock.elapsedRealtime();
                updateContinuity();
                // Counts time only if the player was playing at the previous tick, capped at 5 s
                // per tick; a 12 s gap between ticks adds 5, not 12.
                if (wasPlaying && lastTick > 0) listened += Math.min(5, (now - lastTick) / 1000d);
                lastTick = now;
                wasPlaying = player != null && player.isPlaying();
                // When the sleep timer is due it is cleared first, so this branch runs only once.
                if (sleepAt > 0 && now >= sleepAt) {
                    sleepAt = 0;
                    // A sleep timer is an explicit request to stop there — including
                    // during the automatic handoff pause before the next title's decoder exists.
                    if (changingTitle) {
                        // Bumping generation discards a start or extension still in flight; if
                        // current is null because of that start, the last checkpoint is restored
                        // so there is still a title to show.
                        generation++;
                        loading = false;
                        releaseTransition();
                        if (current == null) restorePlayback();
                    }
                    player.pause();
                    // Pausing also closes nothing: a non-closing sync keeps the ABS session open
                    // for a later resume.
                    sync(false);
                }
                // While a title is loaded and not loading, the stored position follows the player,
                // and a checkpoint is written at most every 10 s.
                if (current != null && !loading) {
                    current.position = position();
                    // Kurzer Resume-Checkpoint auch ohne ABS-Sync.
                    if (now - lastSave >= 10_000) {
                        lastSave = now;
                        savePosition(current.position);
                    }
                }
                // A periodic sync is sent every 12 s, and only while the player is actually
                // playing.
                if (now - lastSync >= 12_000) {
                    lastSync = now;
                    if (player != null && player.isPlaying()) sync(false);
                }
                main.postDelayed(this, 1000);
        }
    };

    /**
     * Keeps the continuity locks while playback is wanted, including the gap after a title ends
     * when a next title exists and the sleep timer is not yet due.
     */
    private void updateContinuity() {
        if (continuity == null || player == null) return;
        // After teardown the locks are always released, whatever the player state.
        if (!serviceAlive) {
            continuity.stop();
            return;
        }
        boolean acquired = error.isEmpty() && player.getPlayWhenReady()
                && (player.getPlaybackState() == Player.STATE_READY
                || player.getPlaybackState() == Player.STATE_BUFFERING
                || (player.getPlaybackState() == Player.STATE_ENDED
                && queueCursor >= 0
                && (queueCursor + 1 < queue.size() || continuation.hasNext())
                && (sleepAt == 0 || SystemClock.elapsedRealtime() < sleepAt)));
        // PlaybackContinuity gets the current time, whether the locks are wanted and whether a
        // title change is in progress.
        continuity.update(SystemClock.elapsedRealtime(), acquired, changingTitle);
    }

    /**
     * Ends any title change and drops the continuity locks.
     */
    private void releaseTransition() {
        changingTitle = false;
        if (continuity != null) continuity.stop();
    }

    /**
     * Writing a checkpoint at once makes the new plan survive a restart.
     */
    void setContinuation(ContinuationPlan plan) {
        continuation = plan;
        if (current != null) savePosition(position());
    }

    /**
     * Loads further titles through the continuation plan on a worker and starts the first new one;
     * continuation is replaced only after a successful load.
     */
    private void extendQueue() {
        int run = ++generation;
        // A copy made through JSON lets the loader change its own plan without touching the live
        // one.
        ContinuationPlan plan = ContinuationPlan.from(continuation.json());
        AbsApi a = api;
        NavidromeApi m = music;
        // The worker gets a copy of the queue, so the live list is never read off the main thread.
        List<Book> seed = new ArrayList<>(queue);
        loading = true;
        error = "";
        starts.execute(() -> {
            try {
                // The plan is bound to the account it was created with; a different connected
                // account is reported as an error instead of loading its titles.
                if (plan.kind.equals("music") && !plan.scope.equals(m.scope())) {
                    throw new Exception("Bitte das Navidrome-Konto dieser Wiedergabe verbinden.");
                }
                if (plan.kind.equals("abs") && !plan.scope.equals(a.server() + "|" + a.username())) {
                    throw new Exception("Bitte das ABS-Konto dieser Wiedergabe verbinden.");
                }
                // The loader adapts the captured APIs: music albums come from the music API and
                // series pages from ABS.
                List<Book> more = plan.load(seed, new ContinuationPlan.Loader() {
                    public List<Book> album(String id) throws Exception { return m.album(id); }
                    public CatalogPage series(String library, int page, String filter) throws Exception {
                        return a.itemsPage(library, page, "seriesBooks", filter);
                    }
                });
                main.post(() -> {
                    // Discards the result if a later start or stop happened, or if the credentials
                    // were reloaded during the load.
                    if (!serviceAlive || run != generation || a != api || m != music) return;
                    continuation = plan;
                    loading = false;
                    // When nothing more is available the handoff ends and the plan's new state is
                    // checkpointed.
                    if (more.isEmpty()) {
                        releaseTransition();
                        savePosition(position());
                        return;
                    }
                    queue.addAll(more);
                    savePosition(position());
                    // queueCursor + 1 is the first of the appended titles.
                    start(queue.get(queueCursor + 1), queue, queueName);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (run != generation) return;
                    loading = false;
                    releaseTransition();
                    error = e.getMessage() == null
                            ? "Nächster Titel konnte nicht geladen werden." : e.getMessage();
                });
            }
        });
    }

    /**
     * Rebuilds current, queue, name and continuation from the saved checkpoint, without preparing
     * the player; the audio is only started later, by toggle.
     */
    private void restorePlayback() {
        try {
            // A scope is empty when its account is not authenticated; decode gets both scopes and
            // returns null when no usable state remains.
            String absScope = api.authenticated() ? api.server() + "|" + api.username() : "";
            String musicScope = music.authenticated() ? music.server() + "|" + music.username() : "";
            String raw = prefs.getString("resumeState", "");
            // Older installs kept only lastBook, lastScope and lastPosition; these are turned into
            // a one-title checkpoint in the current format.
            if (raw.isEmpty() && !prefs.getString("lastBook", "").isEmpty()) {
                Book legacy = Book.from(new JSONObject(prefs.getString("lastBook", "{}")));
                legacy.sourceScope = prefs.getString("lastScope", "");
                raw = PlaybackCheckpoint.encode(legacy, Collections.singletonList(legacy), "",
                        prefs.getFloat("lastPosition", 0f)).toString();
            }
            if (raw.isEmpty()) return;
            PlaybackCheckpoint.State state = PlaybackCheckpoint.decode(new JSONObject(raw), absScope, musicScope);
            if (state == null) return;
            continuation = ContinuationPlan.from(new JSONObject(raw).optJSONObject("continuation"));
            current = state.book;
            queue = state.queue;
            queueName = state.name;
            duration = current.duration;
            restored = true;
            // Matching is by object identity, so queueCursor is only set if decode put the same
            // Book in the queue; otherwise it keeps its previous value.
            for (int i = 0; i < queue.size(); i++) if (queue.get(i) == current) queueCursor = i;
        } catch (Exception ignored) {
        }
    }

    boolean playing() { return player.isPlaying(); }
    /**
     * Also counts as buffering while a start is still waiting for its worker.
     */
    boolean buffering() { return loading || player.getPlaybackState() == Player.STATE_BUFFERING; }

    /** Single source of truth for the whole episode, across virtual tracks. */
    double position() {
        // Without a title the position is 0.
        if (current == null) return 0;
        // Nach einer Wiederherstellung gilt die gespeicherte Position bis zum ersten Start.
        if (restored) return current.position;
        int i = player.getCurrentMediaItemIndex();
        // Adds the current item's start offset to the player position in seconds; with offsets {0,
        // 1800, 3600}, item 1 at 120 s gives 1920 s, then Timeline.clamp bounds it by duration.
        double base = i >= 0 && i < offsets.length ? offsets[i] : 0;
        return Timeline.clamp(base + Math.max(0, player.getCurrentPosition()) / 1000d, duration);
    }

    /**
     * Logische Sekunden bis zum Ende des geladenen Puffers.
     */
    double bufferedPosition() {
        // Adds the buffered amount ahead of the playhead (ms to s) to the episode position,
        // clamped the same way.
        return Timeline.clamp(position() + Math.max(0, player.getTotalBufferedDuration()) / 1000d, duration);
    }

    float speed() { return player.getPlaybackParameters().speed; }

    long sleepRemaining() {
        if (sleepAt == 0) return 0;
        // Whole seconds remaining, truncated by integer division: 90,500 ms left gives 90.
        return Math.max(0, (sleepAt - SystemClock.elapsedRealtime()) / 1000);
    }

    void sleep(int minutes) {
        // The 60_000L multiplier does the maths in long; 0 minutes cancels the timer.
        sleepAt = minutes == 0 ? 0 : SystemClock.elapsedRealtime() + minutes * 60_000L;
    }

    void speed(float speed) {
        // Radio always plays at 1x; music and spoken word keep separate saved speeds.
        if (current != null && current.radio()) return;
        player.setPlaybackSpeed(speed);
        prefs.edit().putFloat(current != null && current.music() ? "musicSpeed" : "speed", speed).apply();
    }

    void toggle() {
        // Antippen waehrend eines haengenden Titelwechsels bricht ihn ab.
        if (loading && changingTitle) {
            stopPlayback();
            return;
        }
        // With nothing restored or playing there is nothing to toggle.
        if (current == null) return;
        if (restored) {
            // After a restore the first tap starts the stream; since restored is still true, start
            // resumes from the saved position through position().
            start(current, queue, queueName);
        } else if (player.getPlaybackState() == Player.STATE_ENDED && queueCursor >= 0
                && (queueCursor + 1 < queue.size() || continuation.hasNext())) {
            changingTitle = true;
            updateContinuity();
            if (queueCursor + 1 < queue.size()) start(queue.get(queueCursor + 1), queue, queueName);
            else extendQueue();
        } else if (player.getPlayerError() != null) {
            // After a player error a tap rebuilds the stream instead of resuming the failed one.
            start(current, queue, queueName);
        } else if (player.isPlaying()) {
            player.pause();
        } else if (current.radio()) {
            // Radio is restarted rather than resumed from an old live buffer.
            start(current, queue, queueName);
        } else {
            player.play();
        }
    }

    /**
     * Seeks on the episode timeline, mapping the target second to a track and an offset within it.
     */
    void seek(double target) {
        if (current != null && current.radio()) return;
        // Before the first start only the saved position moves.
        if (restored) {
            current.position = Timeline.clamp(target, duration);
            savePosition(current.position);
            return;
        }
        // Ignored while a start is in flight or no tracks are loaded.
        if (offsets.length == 0 || loading) return;
        target = Timeline.clamp(target, duration);
        // With offsets {0, 1800} and target 2000, track 1 is chosen and the player seeks 200,000
        // ms into it.
        int track = Timeline.trackAt(offsets, target);
        player.seekTo(track, (long) (Math.max(0, target - offsets[track]) * 1000));
        // Reports the new position at once; the syncJobs guard in sync drops it if another sync is
        // still in flight.
        sync(false);
    }

    /**
     * Negative deltas go back; seek clamps the result.
     */
    void skip(double delta) { seek(position() + delta); }

    void retry() {
        if (current != null) start(current, queue, queueName);
    }

    // The cursor always belongs to the queue that was actually started.
    void adjacent(int direction) {
        int next = queueCursor + direction;
        // Out-of-range directions at either end of the queue are ignored.
        if (next >= 0 && next < queue.size()) start(queue.get(next), queue, queueName);
    }

    /**
     * Jumps between chapters using the start times in the title's chapter list, in array order.
     */
    void chapter(int direction) {
        if (current == null) return;
        double position = position();
        JSONArray chapters = current.chapters;
        if (direction > 0) {
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject chapter = chapters.optJSONObject(i);
                // Forward picks the first chapter in the array whose start lies more than 1 s
                // ahead; if there is none, nothing happens.
                if (chapter != null && chapter.optDouble("start") > position + 1) {
                    seek(chapter.optDouble("start"));
                    return;
                }
            }
        } else {
            double target = 0;
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject chapter = chapters.optJSONObject(i);
                // Backward takes the last chapter in array order that starts more than 3 s before
                // the position, or 0: at 125 s with starts 0, 60 and 123 the target is 60, because
                // 123 is within 3 s.
                if (chapter != null && chapter.optDouble("start") < position - 3) {
                    target = chapter.optDouble("start");
                }
            }
            seek(target);
        }
    }

    void stopPlayback() {
        // Dropping locks and bumping generation first stops any in-flight start or handoff from
        // applying.
        releaseTransition();
        generation++;
        loading = false;
        player.pause();
        // The closing sync runs while current is still set, because sync needs it to build the
        // request.
        sync(true);
        // Cleared before the items, so the STATE_ENDED that clearing reports neither finishes nor
        // advances the stopped title.
        current = null;
        player.clearMediaItems();
        continuation = new ContinuationPlan();
        restored = false;
        offsets = new double[0];
        duration = 0;
        sleepAt = 0;
    }

    void playlistRenamed(String from, String to) {
        // Only the name changes; the queue contents stay as they are.
        if (queueName.equals(from)) queueName = to;
    }

    void playlistDeleted(String name) {
        // Deleting the playing playlist shrinks the queue to the current title alone and drops its
        // continuation.
        if (!queueName.equals(name)) return;
        continuation = new ContinuationPlan();
        queueName = "";
        queue = current == null ? new ArrayList<>()
                : new ArrayList<>(Collections.singletonList(current));
        queueCursor = current == null ? -1 : 0;
    }

    void reloadCredentials() {
        // New instances make in-flight workers, which compare identity, discard their results.
        api = new AbsApi(this);
        music = new NavidromeApi(this);
    }

    /**
     * Music positions use "music:"-prefixed keys, while the full resumeState checkpoint is shared
     * by both sources.
     */
    private void savePosition(double position) {
        if (current == null) return;
        String key = current.music() ? "music:" : "";
        SharedPreferences.Editor editor = prefs.edit()
                .putFloat(key + "lastPosition", (float) position)
                .putLong(key + "lastSavedAt", System.currentTimeMillis());
        // Full checkpoint with queue and continuation for local resume.
        try {
            editor.putString("resumeState",
                    PlaybackCheckpoint.encode(current, queue, queueName, position)
                            .put("continuation", continuation.json())
                            .toString());
        } catch (Exception ignored) {
            // Keep the simple position checkpoint if queue metadata cannot be written.
        }
        // apply writes asynchronously; exitApp and sync use commit where a synchronous write is
        // needed.
        editor.apply();
    }

    /**
     * Checks registration, source availability and account before touching the player; a rejected
     * start only sets error and drops the continuity locks.
     */
    void start(Book book, List<Book> newQueue, String newQueueName) {
        if (!new RegistrationStore(this).allowed()) {
            releaseTransition();
            error = "Kostenlose Registrierung erforderlich oder Installation gesperrt.";
            return;
        }
        if (!book.source.available()) {
            releaseTransition();
            error = "Diese Audioquelle ist noch nicht verfügbar.";
            return;
        }
        if (book.external()) {
            // External titles take the music path, which needs no ABS account.
            startMusic(book, newQueue, newQueueName);
            return;
        }
        // Never cross-resume or sync a different ABS identity.
        if (!api.authenticated() || (!book.sourceScope.isEmpty()
                && !book.sourceScope.equals(api.server() + "|" + api.username()))) {
            releaseTransition();
            error = "Bitte den ABS-Server dieses Playlist-Titels im Konto verbinden.";
            return;
        }
        // A local position for the same ABS title wins over the server's; -1 means there is none.
        double resumeAt = current != null && current.id.equals(book.id) && !current.music()
                ? position() : -1;
        // A manual selection supersedes any autoplay handoff still in flight.
        player.pause();
        // Closes the previous title's ABS session before its state is replaced.
        sync(true);
        // During automatic advance the ended items stay in the player until setMediaItems below
        // replaces them. A manual start clears them at once, after current, so that the clearing's
        // STATE_ENDED is not taken for the end of the previous title.
        current = null;
        // changingTitle is true only during an automatic advance.
        if (!changingTitle) player.clearMediaItems();
        offsets = new double[0];
        loading = true;
        error = "";
        syncStatus = "";
        startRequestedAt = SystemClock.elapsedRealtime();
        // A copy, so later changes to the caller's list do not affect the queue.
        queue = new ArrayList<>(newQueue);
        queueName = newQueueName;
        queueCursor = -1;
        // The cursor ends at the last queue entry with the title's id, or -1.
        for (int i = 0; i < queue.size(); i++) if (queue.get(i).id.equals(book.id)) queueCursor = i;
        int run = ++generation;
        AbsApi startApi = api;

        starts.execute(() -> {
            String serverSession = "";
            try {
                // A device id is generated once and then reused for every play request.
                String deviceId = prefs.getString("deviceId", "");
                if (deviceId.isEmpty()) {
                    deviceId = UUID.randomUUID().toString();
                    prefs.edit().putString("deviceId", deviceId).apply();
                }
                // Opens an ABS playback session; its id is kept so it can be closed if the start
                // is abandoned.
                JSONObject play = startApi.play(book.id, deviceId);
                serverSession = play.optString("id");

                JSONObject item = play.optJSONObject("libraryItem");
                // Prefers the server's library item, then falls back to a copy of the selected
                // title.
                Book serverBook = item != null ? Book.from(item) : Book.from(book.snapshot());
                // Fall back to the selected title's metadata where the server omits it.
                Book playbackBook = serverBook.id.isEmpty() ? Book.from(book.snapshot()) : serverBook;
                if (playbackBook.title.isEmpty()) playbackBook.title = book.title;
                if (playbackBook.series.isEmpty()) {
                    playbackBook.series = book.series;
                    playbackBook.sequence = book.sequence;
                }
                // Binds the title to the account it was started with; sync and restore compare
                // against it.
                playbackBook.sourceScope = startApi.server() + "|" + startApi.username();
                JSONArray tracks = play.optJSONArray("audioTracks");
                if (tracks == null) tracks = new JSONArray();
                if (tracks.length() == 0 && !play.optString("contentUrl").isEmpty()) {
                    // Valid defensive fallback only for servers that omit audioTracks.
                    tracks.put(new JSONObject().put("contentUrl", play.optString("contentUrl"))
                            .put("duration", play.optDouble("duration")));
                }
                // Nothing to play is an error, reported through the catch below.
                if (tracks.length() == 0) throw new Exception("ABS hat keine abspielbaren Tracks geliefert.");
                List<JSONObject> ordered = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) ordered.add(tracks.getJSONObject(i));
                // Sorting by startOffset keeps the offsets ascending, which Timeline.trackAt
                // relies on when mapping seconds to a track.
                ordered.sort(Comparator.comparingDouble(track -> track.optDouble("startOffset", 0)));
                double[] trackOffsets = new double[ordered.size()];
                List<MediaItem> mediaItems = new ArrayList<>();
                for (int i = 0; i < ordered.size(); i++) {
                    JSONObject track = ordered.get(i);
                    trackOffsets[i] = track.optDouble("startOffset", 0);
                    // The track URL falls back from contentUrl to url and is resolved by the ABS
                    // client.
                    String url = startApi.mediaUrl(track.optString("contentUrl", track.optString("url")));
                    MediaMetadata metadata = new MediaMetadata.Builder()
                            .setTitle(playbackBook.title)
                            // Use the rendered subtitle here, not only the author.
                            .setArtist(playbackBook.subtitle())
                            .setArtworkData(notificationFallback(), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                            .build();
                    // Media ids are the title id plus the track index, so they are unique within
                    // the episode.
                    mediaItems.add(new MediaItem.Builder().setMediaId(playbackBook.id + ":" + i)
                            .setUri(url).setMediaMetadata(metadata).build());
                }
                double reportedDuration = play.optDouble("duration", playbackBook.duration);
                // Without a reported length, the last track's offset plus its duration is used:
                // offsets 0 and 1800 with a last duration of 1700 give 3500 s.
                double fullDuration = reportedDuration <= 0 ? trackOffsets[trackOffsets.length - 1]
                        + ordered.get(ordered.size() - 1).optDouble("duration", playbackBook.duration)
                        : reportedDuration;
                // The server's currentTime is used, then the title's own position, and a finished
                // title restarts at 0.
                double start = play.optDouble("currentTime", playbackBook.position);
                if (playbackBook.finished) start = 0;
                String scope = startApi.server() + "|" + startApi.username();
                // Eine lokale Position desselben Titels hat Vorrang, ausser er ist beendet.
                if (resumeAt >= 0 && !playbackBook.finished) start = resumeAt;
                double startAt = Timeline.clamp(start, fullDuration);
                String bookJson = playbackBook.snapshot().toString();
                String serverSessionForStart = serverSession;

                main.post(() -> {
                    // A stale start closes the server session it opened instead of leaving it
                    // open.
                    if (run != generation) {
                        closeAbandoned(startApi, serverSessionForStart, startAt, fullDuration);
                        return;
                    }
                    current = playbackBook;
                    restored = false;
                    // Clears the finished flag so that the next STATE_ENDED marks the replayed
                    // title as finished again.
                    playbackBook.finished = false;
                    current.duration = fullDuration;
                    duration = fullDuration;
                    offsets = trackOffsets;
                    sessionId = serverSessionForStart;
                    listened = 0;
                    lastTick = SystemClock.elapsedRealtime();
                    loading = false;
                    error = "";
                    // The older single-title keys are still written next to the full checkpoint.
                    prefs.edit().putString("lastBook", bookJson).putString("lastItem", playbackBook.id)
                            .putString("lastScope", scope).putFloat("lastPosition", (float) startAt).apply();
                    // ABS streams need the bearer token on every request the data source makes.
                    http.setDefaultRequestProperties(Collections.singletonMap(
                            "Authorization", "Bearer " + startApi.token()));
                    // Hörbücher nutzen das Sprachprofil.
                    player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                            .build(), true);
                    // Keep the last spoken-word speed across episode changes/restarts.
                    player.setPlaybackSpeed(prefs.getFloat("speed", 1f));
                    int track = Timeline.trackAt(trackOffsets, startAt);
                    // Starts at the track that contains startAt, at its offset in ms; startAt 2000
                    // with offsets {0, 1800} gives track 1 at 200,000 ms.
                    player.setMediaItems(mediaItems, track, (long) ((startAt - trackOffsets[track]) * 1000));
                    player.prepare();
                    player.play();
                    // Replace the fallback cover with the item's cover once it is loaded.
                    loadNotificationArtwork(startApi, playbackBook.id, run, 0);
                    // Persist local resume immediately.
                    savePosition(position());
                    // Remembers which title the playlist was at.
                    if (!queueName.isEmpty()) {
                        getSharedPreferences("playlists", MODE_PRIVATE).edit()
                                .putString("resume:" + queueName, playbackBook.id).apply();
                    }
                });

                // Load missing chapters separately without delaying audio start.
                if (playbackBook.chapters.length() == 0) metadata.execute(() -> {
                    try {
                        Book details = startApi.details(playbackBook.id);
                        main.post(() -> {
                            // Applied only if the same start is still current and the same Book
                            // object is still playing.
                            if (run == generation && current == playbackBook) {
                                playbackBook.chapters = details.chapters;
                            }
                        });
                    } catch (Exception ignored) {
                        // Missing chapters are non-fatal.
                    }
                });
            } catch (Exception e) {
                // A session opened before the failure is closed at position 0.
                if (!serverSession.isEmpty()) closeAbandoned(startApi, serverSession, 0, 0);
                main.post(() -> {
                    if (run != generation) return;
                    loading = false;
                    releaseTransition();
                    error = e.getMessage() == null ? "Wiedergabe konnte nicht gestartet werden." : e.getMessage();
                });
            }
        });
    }

    private void startMusic(Book book, List<Book> newQueue, String newQueueName) {
        // Resumes only the same unfinished music title from the same account; otherwise it starts
        // at 0.
        double resumeAt = current != null && current.music() && !current.finished
                && current.id.equals(book.id) && current.sourceScope.equals(book.sourceScope)
                ? position() : 0;
        player.pause();
        sync(true);
        current = null;
        if (!changingTitle) player.clearMediaItems();
        offsets = new double[0];
        sessionId = "";
        loading = true;
        error = "";
        syncStatus = "";
        startRequestedAt = SystemClock.elapsedRealtime();
        int run = ++generation;
        queue = new ArrayList<>(newQueue);
        queueName = newQueueName;
        queueCursor = -1;
        for (int i = 0; i < queue.size(); i++) if (queue.get(i).id.equals(book.id)) queueCursor = i;
        // The music API is captured so a credential reload during the start can be detected.
        NavidromeApi api = music;

        starts.execute(() -> {
            try {
                Book playbackBook = Book.from(book.snapshot());
                // Radio uses a live stream URL, while other music uses a regular stream URL.
                String stream = playbackBook.radio()
                        ? api.radioStream(playbackBook) : api.stream(playbackBook);
                MediaMetadata metadata = new MediaMetadata.Builder()
                        .setTitle(playbackBook.title).setArtist(playbackBook.author)
                        .setAlbumTitle(playbackBook.album)
                        .setArtworkData(notificationFallback(), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                        .build();
                MediaItem item = new MediaItem.Builder().setMediaId(playbackBook.id)
                        .setUri(stream).setMediaMetadata(metadata).build();
                main.post(() -> {
                    // Discards the result after teardown, after a later start or stop, or after a
                    // credential reload.
                    if (!serviceAlive || run != generation || api != music) return;
                    current = playbackBook;
                    restored = false;
                    playbackBook.finished = false;
                    current.position = resumeAt;
                    duration = playbackBook.duration;
                    // A single item at offset 0 makes the episode position equal to the player
                    // position.
                    offsets = new double[]{0};
                    listened = 0;
                    loading = false;
                    // Clears the ABS bearer header so it is not sent with the music stream.
                    http.setDefaultRequestProperties(Collections.emptyMap());
                    player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                            .build(), true);
                    // Music has its own adjustable speed. Radio is always live/1x.
                    player.setPlaybackSpeed(playbackBook.radio() ? 1f : prefs.getFloat("musicSpeed", 1f));
                    // Radio starts at the live edge, while music starts at the resume position in
                    // ms.
                    if (playbackBook.radio()) player.setMediaItem(item);
                    else player.setMediaItem(item, (long) (resumeAt * 1_000d));
                    player.prepare();
                    player.play();
                    // Covers are loaded only for titles that have an artwork id.
                    if (!playbackBook.artworkId().isEmpty()) loadNotificationArtwork(api, playbackBook.artworkId(), run, 0);
                    savePosition(position());
                    if (!queueName.isEmpty()) getSharedPreferences("playlists", MODE_PRIVATE)
                            .edit().putString("resume:" + queueName, playbackBook.id).apply();
                });
            } catch (Exception ex) {
                main.post(() -> {
                    if (run != generation) return;
                    loading = false;
                    releaseTransition();
                    error = ex.getMessage() == null ? "Musik konnte nicht gestartet werden." : ex.getMessage();
                });
            }
        });
    }

    /**
     * Synchronized because start workers and the main thread both call it; the result is cached
     * after the first successful decode.
     */
    private synchronized byte[] notificationFallback() {
        if (fallbackArtwork == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 4 decodes the logo at a quarter of its width and height.
            options.inSampleSize = 4;
            Bitmap logo = BitmapFactory.decodeResource(getResources(),
                    R.drawable.night_player, options);
            if (logo == null) logo = BitmapFactory.decodeResource(getResources(),
                    R.drawable.player_logo);
            // If neither resource decodes, the cache stays null and the next call tries again.
            if (logo != null) {
                fallbackArtwork = compressedArtwork(logo);
                logo.recycle();
            }
        }
        return fallbackArtwork;
    }

    private static byte[] compressedArtwork(Bitmap artwork) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 88 keeps the artwork bytes small for the session metadata.
        artwork.compress(Bitmap.CompressFormat.JPEG, 88, stream);
        return stream.toByteArray();
    }

    /** Updates the notification cover of the radio station that is playing. */
    void refreshRadioArtwork(Book station) {
        // Applies only while the same station, from the same account, is playing.
        if (current == null || !current.radio() || !current.id.equals(station.id)
                || !current.sourceScope.equals(station.sourceScope)) return;
        current.coverId = station.coverId;
        if (!current.coverId.isEmpty()) {
            loadNotificationArtwork(music, current.coverId, generation, 0);
            return;
        }
        // Without a cover, fall back to the player artwork.
        for (int i = 0; i < player.getMediaItemCount(); i++) {
            MediaItem item = player.getMediaItemAt(i);
            player.replaceMediaItem(i, item.buildUpon().setMediaMetadata(
                    item.mediaMetadata.buildUpon()
                            .setArtworkData(notificationFallback(), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                            .build()).build());
        }
    }

    /**
     * Fetches a cover on artworkWorker and writes it into every media item, retrying with
     * CoverRetry delays while the fetch yields nothing.
     */
    private void loadNotificationArtwork(ArtworkSource source, String coverId, int run, int attempt) {
        if (!serviceAlive || run != generation) return;
        // The revision is read before the fetch, so a cover that changed during the fetch is
        // recognised when the result arrives.
        String revision = source.coverRevision(coverId);
        artworkWorker.execute(() -> {
            byte[] bytes = null;
            try {
                Bitmap bitmap = source.cover(coverId, 384);
                if (bitmap != null) {
                    bytes = compressedArtwork(bitmap);
                    bitmap.recycle();
                }
            } catch (Exception ignored) {
                // The fallback remains in place; retry below only if allowed.
            }
            final byte[] finalArtwork = bytes;
            main.post(() -> {
                // Ignore results for a stale run, a different cover or an outdated revision.
                if (!serviceAlive || run != generation || current == null
                        || !current.artworkId().equals(coverId)
                        || !revision.equals(source.coverRevision(coverId))) return;
                if (finalArtwork == null) {
                    // A negative delay from CoverRetry ends the retries, leaving the fallback in
                    // place.
                    long delay = CoverRetry.delay(attempt + 1);
                    if (delay >= 0) main.postDelayed(() -> loadNotificationArtwork(
                            source, coverId, run, attempt + 1), delay);
                    return;
                }
                List<MediaItem> replacement = new ArrayList<>();
                for (int i = 0; i < player.getMediaItemCount(); i++) {
                    MediaItem item = player.getMediaItemAt(i);
                    replacement.add(item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon()
                            .setArtworkData(finalArtwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                            .build()).build());
                }
                // One replacement updates every queued item.
                if (!replacement.isEmpty()) player.replaceMediaItems(0, replacement.size(), replacement);
            });
        });
    }

    /**
     * Closes an ABS session that was opened but will not be used, reporting no listened time.
     */
    private void closeAbandoned(AbsApi closeApi, String serverSession, double position, double sessionDuration) {
        try {
            network.execute(() -> {
                try {
                closeApi.json("POST", "/api/session/" + AbsApi.segment(serverSession) + "/close",
                        new JSONObject().put("currentTime", position)
                                .put("duration", sessionDuration).put("timeListened", 0), true);
            } catch (Exception ignored) {
            }
        });
        } catch (RejectedExecutionException ignored) {
            // The executor is already shut down.
        }
    }

    /**
     * Saves the position, then queues an ABS sync or close request and uploads the account's
     * pending requests; a closing call ends the session locally at once.
     */
    private void sync(boolean closing) {
        if (current != null) savePosition(position());
        // Music and radio titles are only checkpointed locally and never synced to ABS.
        if (current != null && current.external()) return;
        if (sessionId.isEmpty() || current == null) return;
        // The periodic sync must not pile behind the close-time sync during an outage.
        if (!closing && syncJobs > 0) return;
        String session = sessionId;
        double position = position();
        double total = duration;
        double delta = listened;
        // Listened time is reset now, so the next sync counts only the time after this one.
        listened = 0;
        savePosition(position);
        // Queue/metadata refreshes use a new Book object, so compare stable identity.
        String originId = current.id;
        AbsApi originApi = api;
        // The request is filed under the account that is active now, even if credentials change
        // before it is uploaded.
        String originScope = api.server() + "|" + api.username();
        syncJobs++;
        if (closing) {
            // Nach dem Schliessen laufen keine weiteren Syncs auf dieser Sitzung.
            sessionId = "";
            // A finished title is closed at its full duration.
            if (current.finished) position = duration;
        }
        final double finalPosition = position;
        // Queue the request persistently, then upload everything pending for this account.
        network.execute(() -> {
            try {
                JSONObject op = new JSONObject()
                        .put("currentTime", finalPosition).put("duration", total)
                        .put("progress", total > 0 ? Math.min(1, finalPosition / total) : 0)
                        .put("timeListened", delta);
                // The job stores its path, body and item id, so it can be retried later without
                // the live state.
                JSONObject job = new JSONObject()
                        .put("path", "/api/session/" + AbsApi.segment(session) + (closing ? "/close" : "/sync"))
                        .put("body", op).put("itemId", originId);
                // Pending requests are kept as a JSON map from account scope to a list of jobs.
                JSONObject pending = new JSONObject(prefs.getString("pending", "{}"));
                JSONArray queued = pending.optJSONArray(originScope);
                if (queued == null) queued = new JSONArray();
                queued.put(job);
                pending.put(originScope, queued);
                // Committed synchronously, so the job survives even if the upload below fails or
                // the process dies.
                prefs.edit().putString("pending", pending.toString()).commit();
                flushPending(originApi, originScope);
            } catch (Exception e) {
                main.post(() -> {
                    if (api == originApi && current != null && !current.external()
                            && current.id.equals(originId))
                        syncStatus = "Fortschritt konnte nicht synchronisiert werden";
                });
            } finally {
                // Runs whatever happens, so the periodic-sync guard is always released.
                main.post(() -> syncJobs = Math.max(0, syncJobs - 1));
            }
        });
    }

    /**
     * Uploads the queued requests for one account and keeps only those ProgressUpload reports as
     * still pending.
     */
    private void flushPending(AbsApi flushApi, String scope) throws Exception {
        JSONObject pending = new JSONObject(prefs.getString("pending", "{}"));
        JSONArray queued = pending.optJSONArray(scope);
        if (queued == null) return;
        ProgressUpload.Result result = ProgressUpload.flush(queued,
                (method, path, body) -> flushApi.json(method, path, body, true));
        // Keep only the requests that are still pending.
        pending.put(scope, result.pending);
        // A failed write is thrown, so the caller shows the sync error status.
        if (!prefs.edit().putString("pending", pending.toString()).commit())
            throw new Exception("Speicherung fehlgeschlagen");
        main.post(() -> {
            // Ignored if the account changed or a music title is playing, since the header and
            // status are meant for ABS.
            if (api != flushApi || (current != null && current.external())) return;
            http.setDefaultRequestProperties(Collections.singletonMap(
                    "Authorization", "Bearer " + flushApi.token()));
            // Status only for the book that is playing now.
            if (current != null) syncStatus = result.statusFor(current.id);
        });
    }

    /**
     * Marks the service dead and bumps generation first, so posted callbacks do nothing; the final
     * closing sync runs before the player is released, because it reads the position from the
     * player.
     */
    @Override
    public void onDestroy() {
        releaseTransition();
        serviceAlive = false;
        generation++;
        main.removeCallbacks(ticker);
        main.removeCallbacks(accessPoll);
        accessWorker.shutdownNow();
        sync(true);
        removeSession(mediaSession);
        player.release();
        mediaSession.release();
        starts.shutdownNow();
        artworkWorker.shutdownNow();
        metadata.shutdownNow();
        // shutdown rather than shutdownNow lets the queued closing sync still run.
        network.shutdown();
        super.onDestroy();
    }

    /**
     * Intent action that exits the app through onStartCommand.
     */
    static final String ACTION_EXIT = "uk.pritelor.mickseasyabs.EXIT";

    /**
     * Returned by onBind for the "local" action, so in-app clients can call the service directly.
     */
    final class LocalBinder extends Binder {
        PlaybackService get() { return PlaybackService.this; }
    }
}
