/*
 * Drives AudioService through its start-command actions in Robolectric, with ShadowMediaPlayer
 * standing in for media playback. setUp binds the service, hands it a two-track playlist of A and
 * B and turns auto-start off; each send delivers an intent and advances the main looper past the
 * simulated 500 ms preparation delay so the player reaches its started state. Local broadcasts are
 * collected and flattened by events into short "kind:value" strings, and every MediaPlayer the
 * service creates is recorded in players, so tests can count the players made for track changes
 * and inspect each one's state.
 */
package quavonix.arabic.ws;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import quavonix.arabic.ws.Playlist.RepeatMode;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String X = "quavonix.arabic.ws.extra.";
    /**
     * Known sources that prepare normally; BAD is registered to throw when set as a data source.
     */
    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";
    private static final String BAD = "http://127.0.0.1/bad.mp3";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<>();
    /**
     * Filled by the create listener, so its size counts how many players the service has created
     * across a test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    private static Playlist list(String... urls) {
        String[] titles = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = urls[i].substring(17, urls[i].length() - 4);
        }
        return new Playlist.PlaylistExpander("Radio61811/p", "P").expand(urls, titles, null, null).build();
    }

    /** Binds as the screens do (START) and hands over a two-track playlist. */
    @Before
    public void setUp() {
        // Each good source reports 60 s of audio and takes 500 ms to prepare, which is why send
        // and complete advance the looper by 600 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(60_000, 500));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(60_000, 500));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException());
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE", "POSITION", "NOW_PLAYING_TEXT", "TRACK"}) {
            filter.addAction("quavonix.arabic.ws.broadcast." + b + "_CHANGED");
        }
        filter.addAction("quavonix.arabic.ws.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent("quavonix.arabic.ws.audio.action.START", null, ctx, AudioService.class);
        // The bind intent carries player type 3; the binder's serviceRef gives the service
        // instance that the controller created.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start.putExtra(X + "PLAYER_TYPE", 3)))
                .serviceRef.get();
        playlist = list(A, B);
        service.setPlaylist(playlist);
        service.playerType = 3;
        // With auto-start off, regaining audio focus does not resume playback.
        service.setAutoStart(false);
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // Advancing 600 ms lets the queued preparation finish before the test inspects state.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void send(String action) {
        send(new Intent(action, null, ctx, AudioService.class));
    }

    private void play(int index) {
        send(new Intent(service.getPlayAction(), null, ctx, AudioService.class).putExtra(X + "TRACK_INDEX", index));
    }

    private void complete() {
        // Fires completion on the newest player, which is the one playing.
        shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The broadcasts since the last call, as "state:Playing", "now:A", "error:…", and so on. */
    private List<String> events() {
        shadowOf(getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (Intent i : sent) {
            // Cutting the 29-character broadcast prefix and taking the text before the first
            // underscore turns NOW_PLAYING_TEXT_CHANGED into "now", STATE_CHANGED into "state" and
            // ERROR into "error"; a missing seek position shows as -9.
            String a = i.getAction().substring(29);
            Object v = i.getStringExtra(X + "STATE") != null ? i.getStringExtra(X + "STATE")
                    : a.startsWith("NOW") ? i.getStringExtra(X + "NOW_PLAYING_TEXT")
                    : a.startsWith("ERROR") ? i.getStringExtra(X + "ERROR_MESSAGE")
                    : a.startsWith("POS") ? i.getIntExtra(X + "SEEK_POSITION", -9) : "";
            out.add(a.split("_")[0].toLowerCase() + ":" + v);
        }
        sent.clear();
        return out;
    }

    private String current() {
        // Gives the playing track's title, or the state name when nothing is playing, so one
        // assertion covers both cases.
        return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
    }

    @Test
    public void playBroadcastsTextThenPreparingThenPlayingInForeground() {
        play(0);
        // Expected order: the track text, the track change, then Preparing, then Playing once
        // preparation completes.
        assertEquals(asList("now:a", "track:", "state:Preparing", "state:Playing"), events());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.hasCurrentTrack() && service.isStreaming() && service.getPosition() >= 0);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("a", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pauseResumesOnPlayButNotOnRegainedFocusWithoutAutoStart() {
        play(0);
        send(service.getPauseAction());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(players.get(0)).getState());
        // PLAY while paused resumes the same player instead of preparing a new one, which is why
        // players stays at one.
        play(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        service.seekTo(0);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses; the following gain leaves playback paused because auto-start is
        // off.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(asList("now:a", "track:", "state:Preparing", "state:Playing", "state:Paused", "state:Playing",
                "position:0", "state:Paused"), events());
        assertEquals(1, players.size());
    }

    @Test
    public void nextAndPreviousPlayWhatThePlaylistPicksAndKeepPlayingWhenItStays() {
        play(0);
        // PREVIOUS on the first track with repeat off keeps playing track a; NEXT then moves to b.
        send(service.getPreviousAction());
        send(service.getNextAction());
        assertEquals("b", current());
        send(service.getNextAction());
        // NEXT on the last track with repeat off stays on b, so no second new player is created
        // and the count stays at 2.
        assertEquals(2, players.size());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getNextAction());
        assertEquals("a", current());
        send(service.getPreviousAction());
        assertEquals("b", current());
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getNextAction());
        assertEquals("a", current());
        service.setRepeatMode(RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With two tracks, a shuffled NEXT from a can only pick b.
        send(service.getNextAction());
        assertEquals("b", current());
        send(service.getNextAction());
        // Six players: a, b, a, b, a, b; the last NEXT stays put and keeps the sixth player
        // running.
        assertEquals(6, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(5)).getState());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        play(0);
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // Completions run a, a again under ONE_TRACK, then b and a under ALL_TRACKS, then b under
        // OFF, making five players.
        complete();
        assertEquals("a", current());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        complete();
        complete();
        assertEquals("a", current());
        service.setRepeatMode(RepeatMode.OFF);
        complete();
        events();
        complete();
        // Completing the last track with repeat off stops playback and releases the fifth player.
        assertEquals(asList("state:Stopped"), events());
        assertEquals(5, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(4)).getState());
    }

    @Test
    public void stopReleasesThePlayerAndLeavesTheForeground() {
        play(1);
        events();
        send(service.getStopAction());
        assertEquals(asList("state:Stopped"), events());
        assertFalse(service.hasCurrentTrack());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // STOP must both leave the foreground and stop the service itself.
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failingSourceOrPlayerErrorBroadcastsStoppedThenError() {
        service.setPlaylist(list(BAD));
        play(0);
        // The failing data source still announces the track first; Stopped comes before the error
        // message.
        assertEquals(asList("now:bad", "track:", "state:Stopped", "error:Cannot play bad"), events());
        service.setPlaylist(playlist);
        play(0);
        events();
        // players.get(1) is the player for a; players.get(0) was created for the failing source.
        shadowOf(players.get(1)).invokeErrorListener(1, 0);
        assertEquals(asList("state:Stopped", "error:Cannot play a"), events());
    }

    /** The cache's auto-play: PLAY for a playlist the service lacks loads it, then plays. */
    @Test
    public void playForAnotherPlaylistLoadsItAndPlaysWhenTheManagerHooksIn() throws Exception {
        service.setPlaylist(null);
        // The PendingIntent starts a service with action "load", which the test later finds in the
        // started-service queue.
        Intent load = new Intent("load", null, ctx, AudioService.class);
        send(new Intent(service.getPlayAction(), null, ctx, AudioService.class).putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", playlist.id).putExtra(X + "TITLE", "b")
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", "quavonix.arabic.ws.Radio61811.PlaylistManager.")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // The loaded playlist is delivered from a separate thread; idling the main looper
        // afterwards lets the service take it up and play track index 1.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        manager.start();
        manager.join();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertSame(playlist, service.getPlaylist());
        assertEquals("b", current());
        controller.destroy();
        // Delivering a playlist after the service is destroyed is expected to return without
        // throwing.
        AudioService.onPlaylistLoaded(playlist);
    }
}
