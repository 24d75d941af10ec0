/*
 * Drives PlayerActivity under Robolectric against a local HTTP server, checking its handling of
 * media types, remote-control keys, live-TV channel switching and lifecycle. Each test builds a
 * PlaybackModel, starts the activity through start, then presses keys or clicks controls and reads
 * the player back from the PlayerView. The server records every requested path in requests, so a
 * test can tell what the player fetched, and the slowResponses latch lets a test hold a response
 * back. The player loads on real threads while the main looper is paused, so every wait goes
 * through waitFor, which alternates real sleeps with looper advances.
 */
package com.galtavel.codes.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galtavel.codes.R;
import com.galtavel.codes.model.PlaybackModel;
import com.galtavel.codes.model.Video;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * A VOD media playlist with one 1-second segment; the relative name segment.mp3 resolves
     * against the playlist's URL, so fetching it shows up as /segment.mp3 in requests.
     */
    private static final String PLAYLIST =
            "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:1.0,\nsegment.mp3\n#EXT-X-ENDLIST\n";

    private HttpServer server;
    /**
     * Written from the server's handler thread while the test thread reads it, hence a
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Count of one: until it is counted down, handlers for /short paths block for up to 10 s; once
     * it reaches zero, every await returns at once.
     */
    private final CountDownLatch slowResponses = new CountDownLatch(1);
    /**
     * Set by start or directly by a test; stopAll tears it down unless the test has already
     * destroyed the activity.
     */
    private ActivityController<PlayerActivity> controller;

    /**
     * Serves playlists, MP3 segments and A-law WAVs (2 s for /short*, else 30 s) on loopback; /missing* is 404
     * and /short* waits for slowResponses.
     */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            try {
                // A zero timeout returns at once, so only /short requests can be held.
                slowResponses.await(path.startsWith("/short") ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Every path not ending in .m3u8 or .mp3 gets a WAV, /missing ones included; those
            // still carry the body but are sent with a 404 status, so the player fails on them.
            byte[] body = path.endsWith(".m3u8") ? PLAYLIST.getBytes()
                    : path.endsWith(".mp3") ? mp3Segment() : alawWav(path.startsWith("/short") ? 2 : 30);
            // Passing the body length sends a fixed Content-Length.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopAll() {
        // Counted down first so that a handler still blocked on a /short path can finish before
        // the server stops.
        slowResponses.countDown();
        // The lifecycle test destroys its own activity, so teardown runs only for one still alive.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    /** Robolectric has no decoders: an A-law track goes unplayed and the player runs on the looper's clock. */
    private static byte[] alawWav(int seconds) {
        // Mono 8-bit at 8000 samples a second is 8000 data bytes a second, so 2 s gives 16000
        // bytes after the 44-byte header.
        int size = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF layout: the chunk size is 36 plus the data size (16036 for 2 s), then a 16-byte fmt
        // chunk with format 6 (A-law), one channel, 8000 Hz, 8000 bytes a second, block align 1
        // and 8 bits; the samples stay zero.
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 6).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
        return wav.array();
    }

    private static byte[] mp3Segment() {
        // Forty slots of 417 bytes, 16680 in all; slot i starts at offset 417 * i with the same
        // four header bytes, and the rest is zero.
        byte[] frames = new byte[417 * 40];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
            frames[i + 3] = (byte) 0xC0;
        }
        return frames;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static Video channel(String title, String url, String type) {
        Video video = new Video();
        video.setTitle(title);
        video.setFileUrl(url);
        video.setFileType(type);
        return video;
    }

    /**
     * Only the URL, type, category and channels are set, so the title stays null; setup runs
     * create, start and resume, so the activity is resumed on return.
     */
    private PlayerActivity start(String url, String type, String category, List<Video> channels) {
        PlaybackModel model = new PlaybackModel();
        model.setVideoUrl(url);
        model.setVideoType(type);
        model.setCategory(category);
        model.setVideoList(channels);
        Intent intent = new Intent().putExtra(PlayerActivity.EXTRA_MOVIE, model);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return controller.get();
    }

    private Player player() {
        return ((PlayerView) controller.get().findViewById(R.id.player_view)).getPlayer();
    }

    /**
     * The URI of the item currently loaded, which the channel tests compare with url(...).
     */
    private String playing() {
        return player().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /**
     * Calls onKeyDown directly; its return value tells whether the activity handled the key.
     */
    private boolean press(int keyCode) {
        return controller.get().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** The player's threads run in real time: advance the main looper in small steps until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A real-time deadline of 15 s, independent of the looper's fake clock.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Moves the paused main looper's clock on by 20 ms and runs the work posted to it,
            // such as player callbacks; the sleep then gives the loading threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    @Test
    public void missingPlaybackDataShowsToastAndFinishes() {
        // The intent carries no EXTRA_MOVIE.
        controller = Robolectric.buildActivity(PlayerActivity.class, new Intent()).setup();

        assertEquals("Video data missing", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void progressiveVideoShowsProgressUntilReadyAndLoops() throws InterruptedException {
        View progress = start(url("short.wav"), "mp4", null, null).findViewById(R.id.progress_bar);
        // The server is holding this response, so the player is still buffering when the progress
        // bar is checked.
        waitFor(() -> requests.contains("/short.wav"));
        assertEquals(View.VISIBLE, progress.getVisibility());
        slowResponses.countDown();

        waitFor(() -> progress.getVisibility() == View.GONE && player().isPlaying());
        // Past 1.5 s of the 2 s clip, then back below 1 s while still playing: the clip restarted
        // instead of ending.
        waitFor(() -> player().getCurrentPosition() > 1500);
        waitFor(() -> player().isPlaying() && player().getCurrentPosition() < 1000);
    }

    @Test
    public void hlsTypePlaysThePlaylist() throws InterruptedException {
        start(url("movie.m3u8"), "hls", null, null);

        waitFor(() -> player().getPlaybackState() == Player.STATE_READY);
        // The segment request shows that the playlist was parsed and its media fetched, not just
        // the playlist URL.
        assertTrue(requests.contains("/segment.mp3"));
    }

    @Test
    public void rtmpTypeReadsThroughTheRtmpDataSource() throws InterruptedException {
        start("rtmp://localhost/live/stream", "rtmp", null, null);

        waitFor(() -> "Playback error: Source error".equals(ShadowToast.getTextOfLatestToast()));
        // This message comes from the RTMP data source's open, so the rtmp type sent the stream
        // through that source.
        assertTrue(player().getPlayerError().getCause().getMessage().startsWith("RTMP is not available"));
    }

    @Test
    public void vodKeysSeekTogglePauseAndFinish() throws InterruptedException {
        PlayerActivity activity = start(url("movie.wav"), "mp4", null, null);
        waitFor(() -> player().isPlaying());

        assertTrue(press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("⏸️ Paused", ShadowToast.getTextOfLatestToast());
        // Taken while paused, so the position stays put and both seeks can be checked exactly; the
        // 30 s clip leaves room for +10 s without clamping.
        long position = player().getCurrentPosition();
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("Forward 10 seconds", ShadowToast.getTextOfLatestToast());
        assertEquals(position + 10_000, player().getCurrentPosition());
        assertTrue(press(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("Back 10 seconds", ShadowToast.getTextOfLatestToast());
        assertEquals(position, player().getCurrentPosition());
        assertTrue(press(KeyEvent.KEYCODE_ENTER));
        assertEquals("▶️ Playing", ShadowToast.getTextOfLatestToast());
        // Waits until playback has resumed so that DPAD_CENTER toggles back to paused.
        waitFor(() -> player().isPlaying());
        assertTrue(press(KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("⏸️ Paused", ShadowToast.getTextOfLatestToast());

        // Outside live-TV mode both buttons only toast; reset clears the last toast, so each
        // button must show its own.
        for (int button : new int[] {R.id.exo_ffwd, R.id.exo_prev}) {
            ShadowToast.reset();
            activity.findViewById(button).performClick();
            assertEquals("Not in Live TV mode", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void liveTvStartsOnTheMatchingChannelAndWrapsAround() throws InterruptedException {
        List<Video> channels = Arrays.asList(channel("A", url("a.wav"), "mp4"),
                channel("B", url("b.m3u8"), null), channel("C", url("c.wav"), "mp4"));
        // The model's URL matches channel C, so C (index 2) is the starting channel.
        PlayerActivity activity = start(url("c.wav"), "mp4", "tv", channels);
        assertEquals(url("c.wav"), playing());

        // Four next keys, then four previous keys, each moving one channel with wrap-around:
        // C→A→B→C→A, then A→C→B→A→C.
        int[] keys = {KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_PAGE_DOWN};
        String[] expected = {"a.wav", "b.m3u8", "c.wav", "a.wav", "c.wav", "b.m3u8", "a.wav", "c.wav"};
        for (int i = 0; i < keys.length; i++) {
            assertTrue(press(keys[i]));
            assertEquals(url(expected[i]), playing());
            // Each channel is left to load before the next key is pressed.
            waitFor(() -> player().getPlaybackState() == Player.STATE_READY);
        }
        // B has no type: it was read as an HLS playlist
        assertTrue(requests.contains("/segment.mp3"));

        // In live-TV mode the fast-forward button moves to the next channel and the previous
        // button back one: C→A, then A→C.
        activity.findViewById(R.id.exo_ffwd).performClick();
        assertEquals(url("a.wav"), playing());
        activity.findViewById(R.id.exo_prev).performClick();
        assertEquals(url("c.wav"), playing());

        TextView name = activity.findViewById(R.id.tvChannelName);
        waitFor(() -> player().getPlaybackState() == Player.STATE_READY);
        assertEquals("C", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        // Five seconds of looper time later the name overlay is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, name.getVisibility());
    }

    @Test
    public void liveTvDigitKeysPickChannelsFromOne() {
        List<Video> channels = Arrays.asList(channel("A", url("a.wav"), "mp4"),
                channel("B", url("b.wav"), "mp4"), channel("C", url("c.wav"), "mp4"));
        start(url("a.wav"), "mp4", "tv", channels);

        // Digits count from 1: 3 picks C and 1 picks A, while 0 and 4 fall outside 1..3, only
        // toast, and leave A playing.
        assertTrue(press(KeyEvent.KEYCODE_3));
        assertEquals(url("c.wav"), playing());
        assertTrue(press(KeyEvent.KEYCODE_1));
        assertEquals(url("a.wav"), playing());
        assertTrue(press(KeyEvent.KEYCODE_0));
        assertEquals("Channel 0 not available", ShadowToast.getTextOfLatestToast());
        assertTrue(press(KeyEvent.KEYCODE_4));
        assertEquals("Channel 4 not available", ShadowToast.getTextOfLatestToast());
        assertEquals(url("a.wav"), playing());
    }

    @Test
    public void liveTvMenuInfoGuidePlayPauseAndBack() throws InterruptedException {
        List<Video> channels = new ArrayList<>();
        StringBuilder menu = new StringBuilder("Available Channels:\n");
        // Eleven channels, but the expected menu lists only the first ten.
        for (int i = 1; i <= 11; i++) {
            channels.add(channel("Ch" + i, url("ch" + i + ".wav"), "mp4"));
            menu.append(i <= 10 ? i + ". Ch" + i + "\n" : "");
        }
        // The model's URL is in no channel, so the first is current
        PlayerActivity activity = start(url("other.wav"), "mp4", "tv", channels);

        assertTrue(press(KeyEvent.KEYCODE_MENU));
        assertEquals(menu.toString(), ShadowToast.getTextOfLatestToast());
        assertTrue(press(KeyEvent.KEYCODE_INFO));
        // Info numbers the current channel from 1.
        assertEquals("Channel: 1\nName: Ch1\nType: mp4", ShadowToast.getTextOfLatestToast());
        assertTrue(press(KeyEvent.KEYCODE_GUIDE));
        assertEquals("Program Guide - Coming Soon", ShadowToast.getTextOfLatestToast());

        waitFor(() -> player().isPlaying());
        // Starting from playing, each key toggles: pause, play, pause, play, pause, so the player
        // is playing after each odd-indexed press; in live-TV mode DPAD_UP and DPAD_DOWN toggle
        // too.
        int[] toggles = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN};
        for (int i = 0; i < toggles.length; i++) {
            assertTrue(press(toggles[i]));
            assertEquals(i % 2 == 1, player().isPlaying());
        }
        // Toggling never switched streams: the model's URL still plays although Ch1 is the current
        // channel.
        assertEquals(url("other.wav"), playing());
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void liveTvSkipsChannelsWithoutUrlAndChannelsThatFail() throws InterruptedException {
        List<Video> channels = Arrays.asList(channel("A", url("a.wav"), "mp4"), channel("B", "", "mp4"),
                channel("C", url("missing.wav"), "mp4"), channel("D", url("d.wav"), "mp4"));
        start(url("a.wav"), "mp4", "tv", channels);

        // B has an empty URL, so it is skipped with a toast and C is loaded; C's 404 then moves
        // playback on to D. showedToast is used because several toasts appear in turn.
        assertTrue(press(KeyEvent.KEYCODE_CHANNEL_UP));
        assertTrue(ShadowToast.showedToast("Channel URL not found for: B"));
        assertEquals(url("missing.wav"), playing());
        waitFor(() -> url("d.wav").equals(playing()));
        assertTrue(ShadowToast.showedToast("Playback error: Source error"));
    }

    @Test
    public void lifecyclePausesReleasesAndHoldsATimedWakeLock() throws InterruptedException {
        start(url("movie.wav"), "mp4", null, null);
        Player player = player();
        // The wake lock taken at start is timed: ten minutes of looper time release it.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertFalse(first.isHeld());

        // Pausing only stops playing: the player is not released or reset to idle.
        controller.pause();
        assertFalse(player.getPlayWhenReady());
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
        // Resuming takes a new wake lock.
        controller.resume();
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        assertTrue(second.isHeld());
        // Stopping releases the player, which the reference kept from start shows as idle.
        controller.pause().stop();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        // Back from the background, a new player plays the video again
        controller.restart().resume();
        waitFor(() -> player().isPlaying());
        controller.pause().stop().destroy();
        // Destroying the activity releases the second wake lock.
        assertFalse(second.isHeld());
    }
}
