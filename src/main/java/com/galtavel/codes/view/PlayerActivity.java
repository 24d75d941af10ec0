/*
 * Plays either one video or a list of live TV channels with ExoPlayer, using a serialized
 * PlaybackModel passed in the launching intent. onCreate reads the URL, stream type and channel
 * list, turns on live TV mode only for category "tv" with a non-empty list, wires the controller
 * buttons and builds the first player. onKeyDown maps remote keys to channel switching in live
 * mode or to 10-second seeks otherwise, and every channel change goes through switchToChannel,
 * which releases the player and rebuilds it with initVideoPlayer. The fields url, videoType and
 * currentChannelIndex record what is playing, so onResume can rebuild the player that onStop
 * released; a screen wake lock is taken in onResume and let go in onPause and onDestroy.
 */
package com.galtavel.codes.view;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galtavel.codes.R;
import com.galtavel.codes.model.PlaybackModel;
import com.galtavel.codes.model.Video;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends Activity {

    /**
     * Owned by this activity: initVideoPlayer replaces it, and releasePlayer sets it to null,
     * which onResume reads as the signal to rebuild it.
     */
    private SimpleExoPlayer player;
    private PlayerView exoPlayerView;
    private AudioManager audioManager;

    /**
     * A new lock object is stored on each onResume.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * URL of the stream now playing; switchToChannel updates it, and onResume reuses it when it
     * rebuilds the player.
     */
    private String url = "";
    /**
     * Picks the media source in initVideoPlayer: "rtmp", "hls", or anything else for progressive.
     */
    private String videoType = "";
    private PlaybackModel model;
    /**
     * Once onCreate has a model this is never null, because a null list is replaced by an empty
     * one.
     */
    private List<Video> videos;
    private ProgressBar progressBar;

    // Live TV variables
    private int currentChannelIndex = 0;
    /**
     * Set at most once, in onCreate; it gates the channel keys, switchToChannel and the skip to
     * the next channel on a playback error.
     */
    private boolean isLiveTvMode = false;
    /**
     * Assigned at the end of onCreate, after the first player is built; the READY callback that
     * uses it comes later, and showCurrentChannelInfoToast also checks it for null.
     */
    private TextView tvChannelName;

    /**
     * Passed as the application name when getDataSourceFactory builds the HTTP user agent.
     */
    private static final String CLASS_NAME = "com.galtavel.codes.view.PlayerActivity";
    /**
     * Intent extra key under which a caller must put the serialized PlaybackModel.
     */
    public static final String EXTRA_MOVIE = "com.oxootv.spagreen.recommendations.extra.MOVIE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Log.d("PLAYER_DEBUG", "========== PLAYER ACTIVITY CREATED ==========");

        // getSerializableExtra returns null when the extra is absent, which the check below turns
        // into an early finish.
        model = (PlaybackModel) getIntent().getSerializableExtra(EXTRA_MOVIE);

        // Without playback data there is nothing to play
        if (model == null) {
            Log.d("PLAYER_DEBUG", "ERROR: Model is NULL!");
            Toast.makeText(this, "Video data missing", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        url = model.getVideoUrl();
        videoType = model.getVideoType();
        videos = model.getVideoList();

        Log.d("PLAYER_DEBUG", "Model Title: " + model.getTitle());
        Log.d("PLAYER_DEBUG", "Model Video URL: " + url);
        Log.d("PLAYER_DEBUG", "Model Video Type: " + videoType);
        Log.d("PLAYER_DEBUG", "Total channels received: " + (videos != null ? videos.size() : 0));

        // Check if this is Live TV mode
        if ("tv".equals(model.getCategory()) && videos != null && !videos.isEmpty()) {
            isLiveTvMode = true;
            Log.d("PLAYER_DEBUG", "LIVE TV MODE ACTIVATED");
        }

        // Replace a missing channel list with an empty one
        if (videos == null || videos.isEmpty()) {
            Log.d("PLAYER_DEBUG", "WARNING: videos list is NULL or empty!");
            // The empty list is also written back to the model, so the activity and the model hold
            // the same list.
            ArrayList<Video> emptyList = new ArrayList<>();
            videos = emptyList;
            model.setVideoList(emptyList);
        } else {
            Log.d("PLAYER_DEBUG", "Success: Received " + videos.size() + " TV channels");
            // Find current channel index for TV mode
            findCurrentChannelIndex();

            // Print channel list for debugging
            for (int i = 0; i < videos.size(); i++) {
                Video channel = videos.get(i);
                Log.d("PLAYER_DEBUG", "Channel " + i + ": Title=" + channel.getTitle() +
                        ", URL=" + channel.getFileUrl() +
                        ", Type=" + channel.getFileType());
            }
        }

        // These views must be looked up before setupControllerButtons and initVideoPlayer run,
        // since both use exoPlayerView and progressBar.
        exoPlayerView = findViewById(R.id.player_view);
        progressBar = findViewById(R.id.progress_bar);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Set up custom button click listeners
        setupControllerButtons();

        // Video initialization
        initVideoPlayer(url, videoType);
        tvChannelName = findViewById(R.id.tvChannelName);
    }

    /**
     * Find the index of current channel in the list
     */
    private void findCurrentChannelIndex() {
        // Defaults to 0, so when no entry's file URL equals the model URL, the first channel
        // counts as current; for example, a match at entry 2 of 5 makes the next-channel key go to
        // entry 3.
        currentChannelIndex = 0;
        if (videos == null || videos.isEmpty()) return;

        // Try to find by URL
        if (url == null) return;

        for (int i = 0; i < videos.size(); i++) {
            Video video = videos.get(i);
            if (video.getFileUrl() != null && video.getFileUrl().equals(url)) {
                currentChannelIndex = i;
                Log.d("PLAYER_DEBUG", "Found current channel at index: " + currentChannelIndex);
                // Stopping at the first match means that when URLs repeat, the earliest entry
                // wins.
                break;
            }
        }
    }

    /**
     * Set up custom button click listeners for TV channel switching
     */
    private void setupControllerButtons() {
        // The ids are looked up inside the PlayerView's controller layout, and either button may
        // be missing. The listeners are set in both modes; in VOD mode they only reach the "Not in
        // Live TV mode" toast. Any exception is caught so that onCreate carries on.
        try {
            // Forward button switches to the next channel
            View ffwdButton = exoPlayerView.findViewById(R.id.exo_ffwd);
            if (ffwdButton != null) {
                ffwdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("PLAYER_DEBUG", "FFWD (Forward) button clicked for NEXT channel");
                        playNextChannel();
                    }
                });
                Log.d("PLAYER_DEBUG", "exo_ffwd button found and listener set");
            } else {
                Log.d("PLAYER_DEBUG", "exo_ffwd button not found in PlayerView");
            }


            // Previous button switches to the previous channel
            View prevButton = exoPlayerView.findViewById(R.id.exo_prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("PLAYER_DEBUG", "PREV (Previous) button clicked for PREVIOUS channel");
                        playPreviousChannel();
                    }
                });
                Log.d("PLAYER_DEBUG", "exo_prev button found and listener set");
            } else {
                Log.d("PLAYER_DEBUG", "exo_prev button not found in PlayerView");
            }

        } catch (Exception e) {
            Log.e("PLAYER_DEBUG", "Error setting up controller buttons: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("PLAYER_DEBUG", "Remote key pressed: " + keyCode + ", Live TV Mode: " + isLiveTvMode);

        // Volume control
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume keys go to the default handling in both modes, which adjusts the music stream
            // chosen in onResume.
            return super.onKeyDown(keyCode, event);
        }

        // LIVE TV MODE: channel switching
        if (isLiveTvMode) {
            // In live mode the left and right DPAD keys switch channels instead of seeking, and up
            // and down toggle pause; keys not listed fall through to the default handling at the
            // end.
            switch (keyCode) {
                // Channel navigation
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_PAGE_UP:
                    playNextChannel();
                    return true;

                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    playPreviousChannel();
                    return true;

                // Channel number input
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    // The digit key codes are consecutive, so subtracting KEYCODE_0 gives the
                    // digit, e.g. KEYCODE_3 gives 3.
                    handleChannelNumber(keyCode - KeyEvent.KEYCODE_0);
                    return true;

                // Play/Pause
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    togglePlayPause();
                    return true;

                // Channel list
                case KeyEvent.KEYCODE_MENU:
                    showChannelList();
                    return true;

                // Channel info
                case KeyEvent.KEYCODE_INFO:
                    showChannelInfo();
                    return true;

                // Program guide
                case KeyEvent.KEYCODE_GUIDE:
                    showProgramGuide();
                    return true;

                // Back
                case KeyEvent.KEYCODE_BACK:
                    // Back finishes the activity directly rather than using the default handling.
                    finish();
                    return true;
            }
        } else {
            // REGULAR VOD MODE: 10s seek with DPAD left/right
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    togglePlayPause();
                    return true;

                // DPAD Left  -> Back 10 seconds
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (player != null) {
                        long currentPos = player.getCurrentPosition();
                        // Positions are in milliseconds: at 25000 this seeks to 15000.
                        player.seekTo(currentPos - 10000);
                        Toast.makeText(this, "Back 10 seconds", Toast.LENGTH_SHORT).show();
                    }
                    return true;

                // DPAD Right -> Forward 10 seconds
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (player != null) {
                        long currentPos = player.getCurrentPosition();
                        // At 25000 this seeks to 35000.
                        player.seekTo(currentPos + 10000);
                        Toast.makeText(this, "Forward 10 seconds", Toast.LENGTH_SHORT).show();
                    }
                    return true;
            }
        }

        // Keys not handled above, in either mode, get the default behaviour.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handle channel number input
     */
    private void handleChannelNumber(int number) {
        if (number >= 0 && number <= 9) {
            // Key 1 selects the first channel (index 0); key 0 has no channel
            if (videos != null) {
                // Only single digits arrive, so channels 1 to 9 can be reached. Key 1 maps to
                // index 0, and key 0 maps to -1, which is out of range; with 5 channels, key 7
                // gives index 6 and shows "not available".
                int targetIndex = number - 1;
                if (targetIndex >= 0 && targetIndex < videos.size()) {
                    switchToChannel(targetIndex);
                } else {
                    Toast.makeText(this, "Channel " + number + " not available", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Show channel list to user
     */
    private void showChannelList() {
        if (videos == null || videos.isEmpty()) {
            return;
        }

        StringBuilder channelList = new StringBuilder();
        channelList.append("Available Channels:\n");

        // Lists at most the first 10 entries, numbered from 1 to match the digit keys.
        for (int i = 0; i < Math.min(videos.size(), 10); i++) {
            channelList.append((i + 1)).append(". ").append(videos.get(i).getTitle()).append("\n");
        }
        Toast.makeText(this, channelList.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Show current channel info
     */
    private void showChannelInfo() {
        // Guards the index so the lookup below cannot go out of range.
        if (videos == null || currentChannelIndex < 0 || currentChannelIndex >= videos.size()) {
            return;
        }

        Video currentVideo = videos.get(currentChannelIndex);
        // The shown number is index + 1, the same numbering the digit keys use.
        String info = "Channel: " + (currentChannelIndex + 1) +
                "\nName: " + currentVideo.getTitle() +
                "\nType: " + currentVideo.getFileType();
        Toast.makeText(this, info, Toast.LENGTH_LONG).show();
    }

    /**
     * Show program guide (placeholder)
     */
    private void showProgramGuide() {
        Toast.makeText(this, "Program Guide - Coming Soon", Toast.LENGTH_SHORT).show();
    }

    private void initVideoPlayer(String url, String videoType) {
        // Any earlier player is released first, so only one instance holds the decoder and view at
        // a time.
        if (player != null) {
            player.release();
            player = null;
        }
        progressBar.setVisibility(View.VISIBLE);

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);

        player = new SimpleExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .build();

        exoPlayerView.setPlayer(player);
        // FILL stretches the video to the whole view, ignoring its aspect ratio.
        exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        // Playback starts on its own as soon as prepare has buffered enough.
        player.setPlayWhenReady(true);

        Uri uri = Uri.parse(url);
        MediaItem mediaItem = MediaItem.fromUri(uri);

        Log.d("PLAYER_DEBUG", "Initializing player with URL: " + url);
        Log.d("PLAYER_DEBUG", "Stream type: " + videoType);

        // Handle different stream types
        MediaSource source;
        // RTMP streams use the RTMP data source with a progressive source; HLS and all other types
        // use the HTTP data source factory.
        switch (videoType) {
            case "rtmp":
                RtmpDataSourceFactory rtmpDataSourceFactory = new RtmpDataSourceFactory();
                source = new ProgressiveMediaSource.Factory(rtmpDataSourceFactory)
                        .createMediaSource(mediaItem);
                break;

            case "hls":
                source = new HlsMediaSource.Factory(getDataSourceFactory())
                        .createMediaSource(mediaItem);
                break;

            default: // "progressive" or unknown
                source = new ProgressiveMediaSource.Factory(getDataSourceFactory())
                        .createMediaSource(mediaItem);
                break;
        }

        // The source must be set before prepare, which starts loading it.
        player.setMediaSource(source);
        player.prepare();

        // The listener belongs to this player instance only, so each rebuild attaches a new one.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        progressBar.setVisibility(View.VISIBLE);
                        Log.d("PLAYER_DEBUG", "Player is buffering");
                        break;
                    case Player.STATE_READY:
                        progressBar.setVisibility(View.GONE);
                        // Runs on every return to READY, including after rebuffering, so the
                        // channel name can appear more than once.
                        showCurrentChannelInfoToast();
                        Log.d("PLAYER_DEBUG", "Player is ready");
                        break;
                    case Player.STATE_ENDED:
                        // Moves back to the start when the media ends.
                        player.seekTo(0);
                        Log.d("PLAYER_DEBUG", "Playback ended");
                        break;
                    case Player.STATE_IDLE:
                        Log.d("PLAYER_DEBUG", "Player is idle");
                        break;
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                progressBar.setVisibility(View.GONE);
                String errorMsg = "Playback error: " + error.getMessage();
                Log.e("PLAYER_DEBUG", errorMsg);
                Toast.makeText(PlayerActivity.this, errorMsg, Toast.LENGTH_SHORT).show();

                // If in Live TV mode and error occurs, try next channel
                if (isLiveTvMode) {
                    // In live mode a failing channel moves on to the next one, wrapping to the
                    // first after the last.
                    playNextChannel();
                }
            }
        });
    }

    /**
     * Show current channel info toast
     */
    private void showCurrentChannelInfoToast() {
        // Uses currentChannelIndex, so in VOD mode with a list it shows the entry found by
        // findCurrentChannelIndex, or the first entry.
        if (videos != null && currentChannelIndex >= 0 && currentChannelIndex < videos.size()) {
            Video currentVideo = videos.get(currentChannelIndex);
            String channelName = currentVideo.getTitle();

            if (tvChannelName != null) {
                // The name stays visible for 5000 ms, then the posted task hides it.
                tvChannelName.setVisibility(View.VISIBLE);
                tvChannelName.setText(channelName);

                // Hide the channel name after 5 seconds
                tvChannelName.postDelayed(() -> {
                    tvChannelName.setVisibility(View.GONE);
                }, 5000);
            }

            Log.d("PLAYER_DEBUG", "Now Playing: " + channelName);
        }
    }

    /**
     * Toggle play/pause state
     */
    private void togglePlayPause() {
        if (player != null) {
            // isPlaying is false while buffering, so a press during buffering calls play.
            if (player.isPlaying()) {
                player.pause();
                Toast.makeText(this, "⏸️ Paused", Toast.LENGTH_SHORT).show();
                Log.d("PLAYER_DEBUG", "Playback paused");
            } else {
                player.play();
                Toast.makeText(this, "▶️ Playing", Toast.LENGTH_SHORT).show();
                Log.d("PLAYER_DEBUG", "Playback resumed");
            }
        }
    }

    /**
     * Play next channel in Live TV mode
     */
    private void playNextChannel() {
        if (!isLiveTvMode) {
            Toast.makeText(this, "Not in Live TV mode", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("PLAYER_DEBUG", "playNextChannel() called. Current index: " + currentChannelIndex);

        if (videos == null || videos.isEmpty()) {
            Toast.makeText(this, "No channels available", Toast.LENGTH_SHORT).show();
            Log.d("PLAYER_DEBUG", "ERROR: No channels available");
            return;
        }

        // The modulo wraps around: with 5 channels, index 4 goes to 0.
        int nextIndex = (currentChannelIndex + 1) % videos.size();
        Log.d("PLAYER_DEBUG", "Switching from channel " + currentChannelIndex + " to " + nextIndex);
        switchToChannel(nextIndex);
    }

    /**
     * Play previous channel in Live TV mode
     */
    private void playPreviousChannel() {
        if (!isLiveTvMode) {
            Toast.makeText(this, "Not in Live TV mode", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("PLAYER_DEBUG", "playPreviousChannel() called. Current index: " + currentChannelIndex);

        if (videos == null || videos.isEmpty()) {
            Toast.makeText(this, "No channels available", Toast.LENGTH_SHORT).show();
            Log.d("PLAYER_DEBUG", "ERROR: No channels available");
            return;
        }

        // Adding the size keeps the left operand non-negative: with 5 channels, index 0 gives (0 -
        // 1 + 5) % 5 = 4.
        int prevIndex = (currentChannelIndex - 1 + videos.size()) % videos.size();
        Log.d("PLAYER_DEBUG", "Switching from channel " + currentChannelIndex + " to " + prevIndex);
        switchToChannel(prevIndex);
    }

    /**
     * Switch to specific channel by index
     */
    private void switchToChannel(int index) {
        // Rejects calls outside live mode and any index outside the list.
        if (!isLiveTvMode || videos == null || index < 0 || index >= videos.size()) {
            Toast.makeText(this, "Invalid channel", Toast.LENGTH_SHORT).show();
            return;
        }

        // Release current player
        releasePlayer();

        // Get channel data
        Video channel = videos.get(index);
        String channelUrl = channel.getFileUrl();
        // A channel with no file type is played as HLS.
        String channelType = channel.getFileType() != null ? channel.getFileType() : "hls";

        // The index, URL and type are stored only when the URL is usable, so onResume never
        // rebuilds a player for an empty URL.
        if (channelUrl != null && !channelUrl.isEmpty()) {
            // Update local variables
            currentChannelIndex = index;
            url = channelUrl;
            videoType = channelType;

            // Initialize new player
            initVideoPlayer(channelUrl, channelType);

            // Shows the name at once; the READY callback shows it again when playback starts.
            showCurrentChannelInfoToast();
        } else {
            Toast.makeText(this, "Channel URL not found for: " + channel.getTitle(), Toast.LENGTH_SHORT).show();
            // Try next channel automatically, counting on from this one
            currentChannelIndex = index;
            playNextChannel();
        }
    }

    private DefaultDataSourceFactory getDataSourceFactory() {
        // A new factory is built on each call, with a user agent made from CLASS_NAME and its own
        // bandwidth meter.
        return new DefaultDataSourceFactory(
                PlayerActivity.this,
                Util.getUserAgent(PlayerActivity.this, CLASS_NAME),
                new DefaultBandwidthMeter.Builder(PlayerActivity.this).build());
    }

    /**
     * Release player to free resources
     */
    private void releasePlayer() {
        if (player != null) {
            // Setting the field to null afterwards is what onResume checks to decide whether to
            // rebuild.
            player.setPlayWhenReady(false);
            player.release();
            player = null;
            Log.d("PLAYER_DEBUG", "Player released");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is only paused here; onStop, which follows when the activity leaves the
        // screen, releases it.
        if (player != null) {
            player.setPlayWhenReady(false);
            Log.d("PLAYER_DEBUG", "Activity paused, playback paused");
        }
        // The lock taken in onResume is let go here, so the screen is not kept on in the background.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing here frees the decoder while the activity is hidden; onResume builds a new
        // player from url and videoType.
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d("PLAYER_DEBUG", "WakeLock released");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hardware volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // onStop released the player: returning from the background rebuilds it for the current
        // video or channel.
        if (player == null && model != null) {
            initVideoPlayer(url, videoType);
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // ON_AFTER_RELEASE keeps the screen on briefly after release. A new lock object is
            // created on every onResume; onPause releases the previous one.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyApp::Player");
            // The timeout makes the lock expire after 10 minutes even if onPause never runs.
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            Log.d("PLAYER_DEBUG", "WakeLock acquired");
        }
    }
}
