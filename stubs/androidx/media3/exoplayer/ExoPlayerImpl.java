// Stand-in engine behind media3's ExoPlayer (Google's repository can't be reached here). It keeps its media items,
// listeners and state; prepare() opens the item on a loader thread through the media source and data source
// factories it was given (with the source's load error policy deciding retries), then goes BUFFERING -> READY and
// reports the first frame. The position advances with the main looper's clock while playing, and ENDED comes at
// the end of a known duration (the stand-in knows the duration of WAV streams, whose PCM it keeps as it reads it and
// passes to the renderers factory's audio sink as the playing clock reaches it). A stream that can't be opened goes
// IDLE, then ends in onPlayerError. The tracks a Matroska header declares are the current tracks; which are selected
// follows the track selector's parameters.
// Its renderer outputs one frame per FRAME_MS of media that the playing clock passes, counted from READY until the
// media is replaced.
// An HLS item (M3U8 mime type, or a .m3u8 path with none) is read down its playlists to the first segment, and a
// master playlist's audio renditions are its audio tracks; playlist text read as a progressive stream is no container
// that any extractor reads.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ExoPlayerImpl implements ExoPlayer {
    private static final int CHUNK = 64 * 1024;
    private static final long FRAME_MS = 40;

    private final Context context;
    private final Handler handler;
    private final MediaSource.Factory mediaSourceFactory;
    private final DefaultTrackSelector trackSelector;
    private final RenderersFactory renderersFactory;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();
    private final Runnable endCheck = this::checkEnded;
    private final Runnable feed = this::feedSink;
    private MediaSource source;
    private List<TrackGroup> trackGroups = Collections.emptyList();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private PlaybackException error;
    private long durationMs = C.TIME_UNSET;
    private long basePositionMs;
    private long baseClockMs = SystemClock.uptimeMillis();
    private float speed = 1f;
    private float volume = 1f;
    private volatile int generation;
    private Thread loader;
    private long loadTaskId;
    private DecoderCounters videoCounters;
    private long renderedMs;
    private AudioSink audioSink;
    private Pcm pcm;
    private long pcmFed;

    ExoPlayerImpl(Builder b) {
        context = b.context;
        handler = new Handler(b.looper);
        mediaSourceFactory = b.mediaSourceFactory;
        trackSelector = b.trackSelector;
        renderersFactory = b.renderersFactory;
    }

    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }
    @Override public void addAnalyticsListener(AnalyticsListener listener) { analyticsListeners.add(listener); }
    @Override public void removeAnalyticsListener(AnalyticsListener listener) { analyticsListeners.remove(listener); }
    @Override public DefaultTrackSelector getTrackSelector() { return trackSelector; }

    @Override public void setMediaItem(MediaItem mediaItem) { setMediaItems(Collections.singletonList(mediaItem)); }

    @Override
    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        setMediaItem(mediaItem);
        basePositionMs = startPositionMs;
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems) {
        // Only the first item gets a media source and is ever loaded, though all items are kept
        // for getMediaItemCount; media3 plays the items one after another as a playlist.
        setSource(mediaItems.isEmpty() ? null : mediaSourceFactory.createMediaSource(mediaItems.get(0)), mediaItems);
    }

    @Override
    public void setMediaSource(MediaSource mediaSource) {
        setSource(mediaSource, Collections.singletonList(mediaSource.getMediaItem()));
    }

    private void setSource(MediaSource newSource, List<MediaItem> newItems) {
        cancelLoad();
        items.clear();
        items.addAll(newItems);
        source = newSource;
        videoCounters = null;
        durationMs = C.TIME_UNSET;
        trackGroups = Collections.emptyList();
        basePositionMs = 0;
        baseClockMs = SystemClock.uptimeMillis();
        MediaItem item = getCurrentMediaItem();
        notifyListeners(EVENT_MEDIA_ITEM_TRANSITION, l -> l.onMediaItemTransition(item, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED));
        if (state != STATE_IDLE) {
            if (source == null) setState(STATE_ENDED); else startLoad();
        }
    }

    @Override
    public void prepare() {
        // With no media, prepare leaves the player IDLE, unlike media3, whose prepare on an empty
        // playlist moves straight to ENDED.
        if (state != STATE_IDLE || source == null) return;
        startLoad();
    }

    private void startLoad() {
        cancelLoad();
        error = null;
        int gen = generation;
        MediaSource loading = source;
        setState(STATE_BUFFERING);
        loader = new Thread(() -> load(gen, loading), "ExoPlayerStandIn:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void cancelLoad() {
        generation++;
        if (loader != null) loader.interrupt();
        loader = null;
        pcm = null;
    }

    private void load(int gen, MediaSource mediaSource) {
        List<ProgressiveMediaSource> parts = new ArrayList<>();
        flatten(mediaSource, parts);
        List<DataSource> opened = new ArrayList<>();
        try {
            long duration = C.TIME_UNSET;
            AudioSink sink = renderersFactory.createAudioSink(context);
            Wav[] wavs = new Wav[parts.size()];
            byte[][] firsts = new byte[parts.size()][];
            int[] firstLengths = new int[parts.size()];
            List<TrackGroup> groups = new ArrayList<>();
            List<Format> audio = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                MediaItem item = parts.get(i).getMediaItem();
                Uri uri = item.localConfiguration == null ? null : item.localConfiguration.uri;
                DataSource ds = open(gen, parts.get(i), uri);
                opened.add(ds);
                byte[] buf = new byte[CHUNK];
                int n = readFully(ds, buf);
                for (String next; (next = playlistEntry(item, uri, buf, n, audio)) != null; ) {
                    ds.close();
                    uri = Uri.parse(java.net.URI.create(uri.toString()).resolve(next).toString());
                    ds = open(gen, parts.get(i), uri);
                    opened.set(i, ds);
                    n = readFully(ds, buf);
                }
                firsts[i] = buf;
                firstLengths[i] = n;
                wavs[i] = Wav.parse(buf, n);
                long d = wavs[i] == null ? C.TIME_UNSET : wavs[i].durationMs();
                if (d != C.TIME_UNSET && (duration == C.TIME_UNSET || d < duration)) duration = d;
                // Tracks come only from a Matroska header or from HLS audio renditions, so for
                // WAV, MP4 and other containers the current tracks stay empty, while media3's
                // extractors report the tracks of each container they read.
                Matroska.tracks(buf, 0, n, groups);
            }
            long knownDuration = duration;
            if (!audio.isEmpty()) groups.add(new TrackGroup(audio.toArray(new Format[0])));
            post(gen, () -> onReady(knownDuration, groups));
            for (int i = 0; i < opened.size(); i++) {
                ProgressiveMediaSource part = parts.get(i);
                DataSource ds = opened.get(i);
                Wav wav = wavs[i];
                // Only 16-bit WAV PCM ever reaches the audio sink; other audio is never decoded
                // here, while media3 decodes compressed audio before it reaches the sink.
                Pcm pcmPart = wav != null && wav.bitsPerSample == 16 ? new Pcm(wav) : null;
                if (pcmPart != null) post(gen, () -> startPcm(sink, pcmPart));
                long total = Math.max(firstLengths[i], 0);
                long pending = total;
                long pcmOffset = 0;
                byte[] buf = firsts[i];
                int n = firstLengths[i];
                int from = wav == null ? 0 : Math.min(wav.dataOffset, Math.max(n, 0));
                long loadStart = SystemClock.elapsedRealtime();
                while (n != C.RESULT_END_OF_INPUT) {
                    if (gen != generation) return;
                    if (pcmPart != null && n > from) {
                        int len = (int) Math.min(n - from, wav.dataSize - pcmOffset);
                        if (len > 0) {
                            pcmPart.append(buf, from, len);
                            pcmOffset += len;
                            post(gen, feed);
                        }
                    }
                    from = 0;
                    if (pending >= 256 * 1024) {
                        reportLoad(gen, part, ds, loadStart, pending);
                        pending = 0;
                        loadStart = SystemClock.elapsedRealtime();
                    }
                    n = ds.read(buf, 0, buf.length);
                    if (n > 0) {
                        total += n;
                        pending += n;
                    }
                }
                reportLoad(gen, part, ds, loadStart, pending);
            }
        } catch (IOException e) {
            if (gen == generation) post(gen, () -> fail(e));
        } catch (InterruptedException ignored) {
            // cancelled by a newer load
        } finally {
            for (DataSource ds : opened) {
                try { ds.close(); } catch (IOException ignored) {}
            }
        }
    }

    private static void flatten(MediaSource s, List<ProgressiveMediaSource> out) {
        if (s instanceof MergingMediaSource) {
            for (MediaSource child : ((MergingMediaSource) s).getMediaSources()) flatten(child, out);
        } else if (s instanceof ProgressiveMediaSource) {
            out.add((ProgressiveMediaSource) s);
        }
    }

    private DataSource open(int gen, ProgressiveMediaSource part, Uri uri) throws IOException, InterruptedException {
        if (uri == null) throw new FileNotFoundException("Media item has no uri");
        LoadErrorHandlingPolicy policy = part.getLoadErrorHandlingPolicy();
        DataSpec spec = new DataSpec(uri);
        // Only opening is retried under the load error policy; an IOException while reading later
        // fails playback at once, whereas media3's loader retries failed reads too.
        for (int errors = 1; ; errors++) {
            if (gen != generation) throw new InterruptedException();
            DataSource ds = part.getDataSourceFactory().createDataSource();
            long start = SystemClock.elapsedRealtime();
            try {
                ds.open(spec);
                return ds;
            } catch (IOException e) {
                try { ds.close(); } catch (IOException ignored) {}
                LoadEventInfo info = new LoadEventInfo(++loadTaskId, spec, spec.uri, Collections.emptyMap(),
                    start, SystemClock.elapsedRealtime() - start, 0);
                MediaLoadData data = new MediaLoadData(C.DATA_TYPE_MEDIA, C.TRACK_TYPE_UNKNOWN);
                long delay = policy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(info, data, e, errors));
                boolean fatal = delay == C.TIME_UNSET || errors > policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA);
                post(gen, () -> {
                    for (AnalyticsListener l : analyticsListeners) l.onLoadError(eventTime(), info, data, e, false);
                });
                if (fatal) throw e;
                Thread.sleep(delay);
            }
        }
    }

    /** Where an HLS playlist leads (a master's first variant, a media playlist's first segment); null for no playlist. */
    private static String playlistEntry(MediaItem item, Uri uri, byte[] buf, int n, List<Format> audio) throws IOException {
        String text = n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
        if (!text.startsWith("#EXTM3U")) return null;
        String mime = item.localConfiguration.mimeType;
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (!MimeTypes.APPLICATION_M3U8.equals(mime) && !(mime == null && path.endsWith(".m3u8"))) {
            throw new UnrecognizedInputFormatException("None of the available extractors could read the stream.", uri);
        }
        String entry = null;
        for (String line : text.split("\\r?\\n")) {
            if (line.startsWith("#EXT-X-MEDIA:") && "AUDIO".equals(attribute(line, "TYPE"))) {
                audio.add(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_MP4).setLanguage(attribute(line, "LANGUAGE"))
                    .setLabel(attribute(line, "NAME")).setSelectionFlags("YES".equals(attribute(line, "DEFAULT")) ? C.SELECTION_FLAG_DEFAULT : 0).build());
            } else if (entry == null && !line.trim().isEmpty() && !line.startsWith("#")) {
                entry = line.trim();
            }
        }
        return entry;
    }

    private static String attribute(String line, String name) {
        Matcher m = Pattern.compile("[:,]" + name + "=\"?([^\",]*)").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    private static int readFully(DataSource ds, byte[] buf) throws IOException {
        int n = 0;
        while (n < buf.length) {
            int r = ds.read(buf, n, buf.length - n);
            if (r == C.RESULT_END_OF_INPUT) return n == 0 ? C.RESULT_END_OF_INPUT : n;
            n += r;
        }
        return n;
    }

    /**
     * No onLoadStarted event is ever sent before these completions, unlike media3, which reports
     * the start of each load.
     */
    private void reportLoad(int gen, ProgressiveMediaSource part, DataSource ds, long start, long bytes) {
        DataSpec spec = new DataSpec(part.getMediaItem().localConfiguration.uri);
        LoadEventInfo info = new LoadEventInfo(++loadTaskId, spec, ds.getUri(), ds.getResponseHeaders(), start,
            SystemClock.elapsedRealtime() - start, bytes);
        MediaLoadData data = new MediaLoadData(C.DATA_TYPE_MEDIA, C.TRACK_TYPE_UNKNOWN);
        post(gen, () -> {
            for (AnalyticsListener l : analyticsListeners) l.onLoadCompleted(eventTime(), info, data);
        });
    }

    private void post(int gen, Runnable r) {
        handler.post(() -> {
            if (gen == generation) r.run();
        });
    }

    private void onReady(long duration, List<TrackGroup> groups) {
        durationMs = duration;
        trackGroups = groups;
        if (!groups.isEmpty()) notifyListeners(EVENT_TRACKS_CHANGED, l -> l.onTracksChanged(getCurrentTracks()));
        if (videoCounters == null) { videoCounters = new DecoderCounters(); renderedMs = 0; }
        setState(STATE_READY);
        // onRenderedFirstFrame fires on each READY after a load, even for audio-only media and
        // with no surface set; media3 reports it only when its video renderer first shows a frame.
        for (AnalyticsListener l : analyticsListeners) l.onRenderedFirstFrame(eventTime(), this, SystemClock.elapsedRealtime());
        notifyListeners(EVENT_RENDERED_FIRST_FRAME, Listener::onRenderedFirstFrame);
    }

    /** Configures the sink for the PCM of next, which it gets from the playing position on. */
    private void startPcm(AudioSink sink, Pcm next) {
        try {
            sink.configure(new AudioProcessor.AudioFormat(next.wav.sampleRate, next.wav.channels, C.ENCODING_PCM_16BIT));
        } catch (AudioProcessor.UnhandledAudioFormatException e) {
            fail(e);
            return;
        }
        audioSink = sink;
        pcm = next;
        pcmFed = next.offsetAt(getCurrentPosition());
        feedSink();
    }

    /** While playing, hands the sink the PCM read so far up to a frame ahead of the playing clock, as a renderer does. */
    private void feedSink() {
        handler.removeCallbacks(feed);
        if (pcm == null || !isPlaying()) return;
        ByteBuffer chunk = pcm.read(pcmFed, pcm.offsetAt(getCurrentPosition() + FRAME_MS));
        if (chunk.hasRemaining()) {
            long ptsUs = pcmFed * 1_000_000L / pcm.wav.byteRate;
            pcmFed += chunk.remaining();
            audioSink.handleBuffer(chunk, ptsUs);
        }
        handler.postDelayed(feed, FRAME_MS);
    }

    private void fail(Exception e) {
        cancelLoad();
        error = new PlaybackException(e.getMessage(), e, errorCode(e));
        PlaybackException reported = error;
        setState(STATE_IDLE);
        notifyListeners(EVENT_PLAYER_ERROR, l -> l.onPlayerError(reported));
    }

    private static int errorCode(Throwable e) {
        if (e instanceof HttpDataSource.InvalidResponseCodeException) return PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
        if (e instanceof FileNotFoundException) return PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
        if (e instanceof UnrecognizedInputFormatException) return PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED;
        if (e instanceof AudioProcessor.UnhandledAudioFormatException) return PlaybackException.ERROR_CODE_DECODING_FAILED;
        if (e.getCause() instanceof SocketTimeoutException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
        if (e instanceof HttpDataSource.HttpDataSourceException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
    }

    private AnalyticsListener.EventTime eventTime() {
        return new AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), getCurrentPosition());
    }

    private void notifyListeners(int event, Consumer<Listener> call) {
        Events events = new Events(event);
        for (Listener l : listeners) call.accept(l);
        for (Listener l : listeners) l.onEvents(this, events);
    }

    private void setState(int newState) {
        if (newState == state) return;
        boolean wasPlaying = isPlaying();
        rebase();
        state = newState;
        notifyListeners(EVENT_PLAYBACK_STATE_CHANGED, l -> l.onPlaybackStateChanged(newState));
        playingChanged(wasPlaying);
    }

    private void playingChanged(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing != wasPlaying) notifyListeners(EVENT_IS_PLAYING_CHANGED, l -> l.onIsPlayingChanged(playing));
        handler.removeCallbacks(endCheck);
        if (playing && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endCheck, Math.max(0, (long) ((durationMs - getCurrentPosition()) / speed)));
        }
        feedSink();
    }

    private void checkEnded() {
        if (isPlaying() && durationMs != C.TIME_UNSET && getCurrentPosition() >= durationMs) {
            basePositionMs = durationMs;
            setState(STATE_ENDED);
        } else {
            playingChanged(isPlaying());
        }
    }

    private void rebase() {
        if (isPlaying()) renderedMs += getCurrentPosition() - basePositionMs;
        basePositionMs = getCurrentPosition();
        baseClockMs = SystemClock.uptimeMillis();
    }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying()) return basePositionMs;
        long pos = basePositionMs + (long) ((SystemClock.uptimeMillis() - baseClockMs) * speed);
        return durationMs == C.TIME_UNSET ? pos : Math.min(pos, durationMs);
    }

    @Override public MediaItem getCurrentMediaItem() { return items.isEmpty() ? null : items.get(0); }
    @Override public int getMediaItemCount() { return items.size(); }
    @Override public int getPlaybackState() { return state; }
    @Override public PlaybackException getPlayerError() { return error; }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }
    @Override public long getDuration() { return durationMs; }

    /** The known tracks; per type, the tracks of an override whose group is present are selected, else the selector's
     *  default pick, none when disabled. */
    @Override
    public Tracks getCurrentTracks() {
        DefaultTrackSelector.Parameters p = trackSelector.getParameters();
        List<Tracks.Group> out = new ArrayList<>();
        for (TrackGroup g : trackGroups) {
            boolean[] selected = new boolean[g.length];
            boolean typeOverridden = false;
            for (TrackSelectionOverride o : p.overrides.values()) typeOverridden |= o.getType() == g.type && trackGroups.contains(o.mediaTrackGroup);
            TrackSelectionOverride o = p.overrides.get(g);
            if (p.disabledTrackTypes.contains(g.type)) {
                // nothing of a disabled type plays
            } else if (o != null) {
                for (int i : o.trackIndices) selected[i] = true;
            } else if (!typeOverridden) {
                int[] pick = defaultPick(g.type, p);
                if (pick != null && trackGroups.get(pick[0]) == g) selected[pick[1]] = true;
            }
            int[] support = new int[g.length];
            java.util.Arrays.fill(support, 4); // C.FORMAT_HANDLED
            out.add(new Tracks.Group(g, false, support, selected));
        }
        return new Tracks(out);
    }

    /** The first track of the type in a preferred language, else a track flagged default (for text unless that flag
     *  is ignored), else the first audio or video track: {group, track}, or null. */
    private int[] defaultPick(int type, DefaultTrackSelector.Parameters p) {
        List<String> languages = type == C.TRACK_TYPE_TEXT ? p.preferredTextLanguages : p.preferredAudioLanguages;
        int[] flagged = null;
        int[] first = null;
        for (int gi = 0; gi < trackGroups.size(); gi++) {
            TrackGroup g = trackGroups.get(gi);
            if (g.type != type) continue;
            for (int i = 0; i < g.length; i++) {
                Format f = g.getFormat(i);
                for (String l : languages) if (l.equalsIgnoreCase(f.language)) return new int[] {gi, i};
                int ignored = type == C.TRACK_TYPE_TEXT ? p.ignoredTextSelectionFlags : 0;
                int flags = f.selectionFlags & ~ignored & C.SELECTION_FLAG_DEFAULT;
                if (flagged == null && flags != 0) flagged = new int[] {gi, i};
                if (first == null) first = new int[] {gi, i};
            }
        }
        return type == C.TRACK_TYPE_TEXT || flagged != null ? flagged : first;
    }

    /**
     * Always null here, HLS items included, while media3 returns the HLS manifest for an HLS item.
     */
    @Override public Object getCurrentManifest() { return null; }
    @Override public float getVolume() { return volume; }
    /**
     * The volume is only stored: it is neither clamped to 0..1 nor passed to the audio sink, where
     * media3 does both.
     */
    @Override public void setVolume(float volume) { this.volume = volume; }
    @Override public void play() { setPlayWhenReady(true); }
    @Override public void pause() { setPlayWhenReady(false); }

    @Override
    public long getBufferedPosition() {
        // Once ready with a known duration, the whole item counts as buffered, whereas media3
        // reports how far its loader has actually read.
        boolean loaded = (state == STATE_READY || state == STATE_ENDED) && durationMs != C.TIME_UNSET;
        return loaded ? durationMs : getCurrentPosition();
    }

    @Override public long getTotalBufferedDuration() { return getBufferedPosition() - getCurrentPosition(); }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        boolean wasPlaying = isPlaying();
        rebase();
        this.playWhenReady = playWhenReady;
        notifyListeners(EVENT_PLAY_WHEN_READY_CHANGED, l -> l.onPlayWhenReadyChanged(playWhenReady, 1));
        playingChanged(wasPlaying);
    }

    @Override
    public void seekTo(long positionMs) {
        PositionInfo old = new PositionInfo(getCurrentMediaItem(), 0, getCurrentPosition());
        long target = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        rebase();
        basePositionMs = target;
        baseClockMs = SystemClock.uptimeMillis();
        if (pcm != null) pcmFed = pcm.offsetAt(target);
        PositionInfo now = new PositionInfo(getCurrentMediaItem(), 0, target);
        notifyListeners(EVENT_POSITION_DISCONTINUITY, l -> l.onPositionDiscontinuity(old, now, DISCONTINUITY_REASON_SEEK));
        if (state == STATE_ENDED && (durationMs == C.TIME_UNSET || target < durationMs)) setState(STATE_READY);
        playingChanged(isPlaying());
    }

    @Override public void seekToDefaultPosition() { seekTo(0); }

    @Override
    public void setPlaybackSpeed(float speed) {
        // Any speed is taken as it is, zero or negative included, unlike media3, which rejects a
        // speed that is not above zero.
        rebase();
        this.speed = speed;
        playingChanged(isPlaying());
    }

    @Override
    public void stop() {
        cancelLoad();
        error = null;
        setState(STATE_IDLE);
        videoCounters = null;
    }

    @Override
    public void release() {
        stop();
        handler.removeCallbacks(endCheck);
        listeners.clear();
        analyticsListeners.clear();
    }

    /** A WAV header: where the PCM starts, how long it is and its format. */
    private static final class Wav {
        int channels;
        int sampleRate;
        int byteRate;
        int bitsPerSample;
        int dataOffset;
        long dataSize;

        long durationMs() { return byteRate > 0 ? dataSize * 1000 / byteRate : C.TIME_UNSET; }

        static Wav parse(byte[] b, int n) {
            if (n < 12 || !tag(b, 0, "RIFF") || !tag(b, 8, "WAVE")) return null;
            Wav w = new Wav();
            int pos = 12;
            while (pos + 8 <= n) {
                long size = le(b, pos + 4, 4);
                if (tag(b, pos, "fmt ") && pos + 24 <= n) {
                    w.channels = (int) le(b, pos + 10, 2);
                    w.sampleRate = (int) le(b, pos + 12, 4);
                    w.byteRate = (int) le(b, pos + 16, 4);
                    w.bitsPerSample = (int) le(b, pos + 22, 2);
                } else if (tag(b, pos, "data")) {
                    w.dataOffset = pos + 8;
                    w.dataSize = size;
                    return w.byteRate > 0 ? w : null;
                }
                pos += 8 + (int) size + (int) (size & 1);
            }
            return null;
        }

        private static boolean tag(byte[] b, int at, String t) {
            for (int i = 0; i < 4; i++) if (b[at + i] != t.charAt(i)) return false;
            return true;
        }

        private static long le(byte[] b, int at, int len) {
            long v = 0;
            for (int i = len - 1; i >= 0; i--) v = (v << 8) | (b[at + i] & 0xFF);
            return v;
        }
    }

    /** The PCM of a WAV part as the loader reads it. */
    private static final class Pcm {
        final Wav wav;
        private byte[] data = new byte[CHUNK];
        private int size;

        Pcm(Wav wav) { this.wav = wav; }

        synchronized void append(byte[] b, int from, int len) {
            if (size + len > data.length) data = java.util.Arrays.copyOf(data, Math.max(2 * data.length, size + len));
            System.arraycopy(b, from, data, size, len);
            size += len;
        }

        /** Where the PCM of media time ms starts, on a sample frame. */
        long offsetAt(long ms) {
            int frame = Math.max(1, wav.channels) * 2;
            return Math.min(wav.dataSize, Math.max(0, ms) * wav.byteRate / 1000 / frame * frame);
        }

        /** The bytes read so far of [from, to). */
        synchronized ByteBuffer read(long from, long to) {
            int end = (int) Math.min(to, size);
            return ByteBuffer.wrap(data, (int) Math.min(from, end), (int) Math.max(0, end - from)).slice().order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    /** The tracks of a Matroska (WebM) header: one group per TrackEntry, up to the first cluster. */
    private static final class Matroska {
        static void tracks(byte[] b, int pos, int end, List<TrackGroup> out) {
            if (pos == 0 && (end < 4 || (b[0] & 0xFF) != 0x1A || (b[1] & 0xFF) != 0x45 || (b[2] & 0xFF) != 0xDF || (b[3] & 0xFF) != 0xA3)) return;
            while (pos < end) {
                long[] id = vint(b, pos, end, false);
                long[] size = id == null ? null : vint(b, pos + (int) id[1], end, true);
                if (size == null) return;
                pos += (int) (id[1] + size[1]);
                int stop = size[0] < 0 ? end : (int) Math.min(end, pos + size[0]);
                if (id[0] == 0x18538067 || id[0] == 0x1654AE6B) tracks(b, pos, stop, out); // Segment, Tracks
                else if (id[0] == 0xAE) out.add(entry(b, pos, stop)); // TrackEntry
                else if (id[0] == 0x1F43B675) return; // Cluster: the header is over
                pos = stop;
            }
        }

        private static TrackGroup entry(byte[] b, int pos, int end) {
            long number = 0, type = 0, isDefault = 1, forced = 0;
            String codec = "", name = null, language = "eng", bcp47 = null;
            while (pos < end) {
                long[] id = vint(b, pos, end, false);
                long[] size = id == null ? null : vint(b, pos + (int) id[1], end, true);
                if (size == null) break;
                pos += (int) (id[1] + size[1]);
                int len = (int) Math.min(size[0] < 0 ? end - pos : size[0], end - pos);
                long u = 0;
                for (int i = 0; i < len && i < 8; i++) u = (u << 8) | (b[pos + i] & 0xFF);
                String s = new String(b, pos, len, StandardCharsets.UTF_8).replace("\0", "");
                if (id[0] == 0xD7) number = u;
                else if (id[0] == 0x83) type = u;
                else if (id[0] == 0x86) codec = s;
                else if (id[0] == 0x536E) name = s;
                else if (id[0] == 0x22B59C) language = s;
                else if (id[0] == 0x22B59D) bcp47 = s;
                else if (id[0] == 0x88) isDefault = u;
                else if (id[0] == 0x55AA) forced = u;
                pos += len;
            }
            String mime = "S_TEXT/UTF8".equals(codec) ? "application/x-subrip" : "S_TEXT/WEBVTT".equals(codec) ? "text/vtt"
                : (type == 1 ? "video/" : type == 2 ? "audio/" : type == 0x11 ? "text/" : "application/")
                    + codec.substring(Math.min(2, codec.length())).toLowerCase(java.util.Locale.ROOT);
            return new TrackGroup(new Format.Builder().setId(Long.toString(number)).setLabel(name)
                .setLanguage(bcp47 != null ? bcp47 : language).setSampleMimeType(mime)
                .setSelectionFlags((isDefault != 0 ? C.SELECTION_FLAG_DEFAULT : 0) | (forced != 0 ? C.SELECTION_FLAG_FORCED : 0))
                .build());
        }

        /** An EBML variable-length number at pos: {value, length}; a size drops its marker bit, all ones is -1 (unknown). */
        private static long[] vint(byte[] b, int pos, int end, boolean size) {
            if (pos >= end || b[pos] == 0) return null;
            int first = b[pos] & 0xFF;
            int len = Integer.numberOfLeadingZeros(first) - 23;
            if (pos + len > end) return null;
            long v = size ? first & (0xFF >> len) : first;
            boolean ones = v == (0xFF >> len);
            for (int i = 1; i < len; i++) {
                v = (v << 8) | (b[pos + i] & 0xFF);
                ones &= (b[pos + i] & 0xFF) == 0xFF;
            }
            return new long[] {size && ones ? -1 : v, len};
        }
    }

    @Override
    public DecoderCounters getVideoDecoderCounters() {
        // The count comes from elapsed media time, not decoded video, so an audio-only item shows
        // rendered frames too; in media3 the counters stay null while no video renderer is
        // enabled.
        if (videoCounters != null) videoCounters.renderedOutputBufferCount = (int) ((renderedMs + (isPlaying() ? getCurrentPosition() - basePositionMs : 0)) / FRAME_MS);
        return videoCounters;
    }

    private int audioSessionId = C.AUDIO_SESSION_ID_UNSET;

    // A session id of its own, generated once by the audio manager; 0 (unset) where none can be had.
    @Override
    public int getAudioSessionId() {
        if (audioSessionId == C.AUDIO_SESSION_ID_UNSET) {
            try {
                audioSessionId = ((android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
            } catch (RuntimeException | LinkageError e) {
                audioSessionId = C.AUDIO_SESSION_ID_UNSET;
            }
            if (audioSessionId < 0) audioSessionId = C.AUDIO_SESSION_ID_UNSET;
        }
        return audioSessionId;
    }
}
