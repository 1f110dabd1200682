/*
 * Drives backing-track playback across several players through the native MusicEngine and the
 * MinitarService foreground service, and reports changes to a PlaybackListener. initialize
 * requests audio focus, reads the device's output sample rate and buffer size, and recreates the
 * engine with them. It then restores saved keys for each player. loadPlayers resolves one raw
 * audio resource per player from the track id and that player's key, passes their offsets to the
 * engine, and sets each pitch and the tempo. Changing the track, a player's key or the player
 * count stops playback and reloads the players. play and stop only send intents to the service;
 * play adds a one-minute auto-stop unless previewing, and loss of audio focus stops playback.
 */
package com.evderio.minitar.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.evderio.minitar.model.ChordPattern;
import com.evderio.minitar.service.MinitarService;
import com.evderio.music.MusicEngine;

import java.io.IOException;
import java.util.Arrays;

public class PlaybackController implements AudioManager.OnAudioFocusChangeListener {

    private Context context;
    private PlaybackListener listener;
    private int trackIndex;
    private int tempo;
    private int playerCount;
    /**
     * trackNames and trackIds are parallel 25-entry arrays indexed by trackIndex, so index 2 pairs
     * the name "Western" with id "13".
     */
    private String[] trackNames = {"Passengers", "Passenges (Swing)", "Western", "Campfire", "Offbeat A", "Offbeat B", "Offbeat C", "Country A", "Country B",
            "Horseman A", "Horseman B", "Lemongrass A", "Lemongrass B", "Move On", "Intimate", "Funky A", "Funky B", "Rave-Up", "Irish Folks (Triplet)", "Yehaa",
            "Cresendos A", "Cresendos B", "Octaves A", "Octaves B", "Octaves (Triplet)"};
    private String[] trackIds = {"3", "7", "13", "17", "30", "31", "33", "38", "40", "41", "42", "47", "48", "52", "58", "67", "68", "70", "77", "80", "99", "101", "104", "105", "109"};

    /**
     * The twelve chromatic names are passed to ChordPattern to build resource names and pitches,
     * and getKeyPosition returns an index into this array.
     */
    private String[] keyNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A# / B\u266d", "B"};
    /**
     * These are the default keys for eight player slots; restoreSavedKeys overwrites slots that
     * have saved values, and loadPlayers indexes this array per player, so playerCount cannot
     * exceed eight.
     */
    private ChordPattern[] keys = new ChordPattern[] {
            new ChordPattern("A", "Minor"),
            new ChordPattern("B", "Major"),
            new ChordPattern("A# / B\u266d", "Major"),
            new ChordPattern("C", "Major"),
            new ChordPattern("D", "Minor"),
            new ChordPattern("E", "Minor"),
            new ChordPattern("F", "Major"),
            new ChordPattern("G", "Major")
    };

    public ChordPattern getKey(int playerIndex) {
        return keys[playerIndex];
    }

    /**
     * The handler is bound to the looper of the thread that constructs the controller, and
     * stopRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Fires one minute after a non-preview play; it acts only while still playing, and posts
     * onTimeout to the main thread.
     */
    private Runnable stopRunnable = new Runnable() {

        @Override
        public void run() {

            if (isPlaying) {
                stop();

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTimeout();
                    }
                });
            }

        }
    };

    private boolean playersReady;
    private AudioManager audioManager;
    private boolean isPlaying;

    /**
     * Gives up audio focus and stops playback if it is active; stop still notifies the listener.
     */
    public void release() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }

        if (isPlaying) {
            stop();
        }
    }

    public PlaybackController(Context context, int trackIndex, int tempo, int playerCount, PlaybackListener listener) {
        this.context = context;
        this.listener = listener;
        this.trackIndex = trackIndex;
        this.tempo = tempo;
        this.playerCount = playerCount;
    }

    private void loadPlayers(int trackIndex) {

        MusicEngine.getInstance().setPlayerCount(playerCount);
        AssetFileDescriptor[] afds = new AssetFileDescriptor[playerCount];
        // Each player takes two slots: the start offset at 2x and the length at 2x+1, so player 1
        // uses entries 2 and 3. Together with the package path passed alongside, they locate each
        // raw resource inside the app's package file.
        long[] offsets = new long[playerCount * 2];

        for (int x = 0; x < playerCount; x += 1) {
            String resourceName = keys[x].getResourceName(trackIds[trackIndex], keyNames);
            // getIdentifier returns 0 for an unknown name, and openRawResourceFd then throws; the
            // catch reports onLoadFailed and returns before the engine's players are replaced.
            int resId = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());

            try {
                afds[x] = context.getResources().openRawResourceFd(resId);
            } catch (Exception ex) {
                listener.onLoadFailed();
                AppPreferences.log(resId + " ---> not found");
                ex.printStackTrace();
                return;
            }

            offsets[x * 2 + 0] = afds[x].getStartOffset();
            offsets[x * 2 + 1] = afds[x].getLength();

            try {
                // Only the start offset and length are needed, so the descriptor is closed at
                // once.
                afds[x].getParcelFileDescriptor().close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        MusicEngine.getInstance().setPlayers(context.getPackageResourcePath(), offsets);
        playersReady = true;

        for (int x = 0; x < playerCount; x += 1) {
            MusicEngine.getInstance().setPitch(keys[x].getPitch(keyNames), x);
        }

        // Reapplies the stored tempo now that players exist, because setTempo skips the engine
        // until playersReady is set.
        setTempo(tempo);
        listener.onPlayersLoaded();

    }

    private void restoreSavedKeys() {

        // All eight slots are restored regardless of playerCount; slots with no saved key keep
        // their defaults.
        for (int x = 0; x < 8; x += 1) {
            ChordPattern key = AppPreferences.getSavedKey(context, x);
            if (key != null) {
                keys[x] = key;
            }
        }

        loadPlayers(trackIndex);

    }

    public void initialize() {

        // Initialize the audio renderer with the native device's audio settings
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        String sampleRateStr = null;
        String framesPerBlockStr = null;
        if (audioManager != null) { // if we can, get the true native values
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            framesPerBlockStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        }

        if (framesPerBlockStr == null) // if any property came back null, set our default values
            framesPerBlockStr = "512";

        if (sampleRateStr == null)
            sampleRateStr = "44100";

        // With no AudioManager, the engine receives {44100, 512}.
        long[] config = {Integer.parseInt(sampleRateStr), Integer.parseInt(framesPerBlockStr)};

        // Any existing engine is destroyed first, so each initialize call starts the engine fresh.
        if (MusicEngine.getInstance().isCreated()) {
            MusicEngine.getInstance().destroy();
        }

        MusicEngine.getInstance().init(config);
        // onInitialized is reported before the players load, so the listener sees it ahead of
        // onPlayersLoaded or onLoadFailed.
        listener.onInitialized();
        restoreSavedKeys();

    }

    /**
     * Returns -1 when the player's key name is not in keyNames.
     */
    public int getKeyPosition(int playerIndex) {
        return Arrays.asList(keyNames).indexOf(keys[playerIndex].getKeyName());
    }

    public String[] getKeyLabels() {
        return keyNames;
    }

    public String getTrackName(int position) {
        return trackNames[position];
    }

    public String[] getTrackNames() {
        return trackNames;
    }

    public void setTrack(int trackIndex) {

        this.trackIndex = trackIndex;

        if (isPlaying) {
            stop();
        }

        loadPlayers(this.trackIndex);
        listener.onTrackChanged(this.trackIndex, trackNames[trackIndex]);

    }

    /**
     * Returns 0 for major and 1 otherwise, matching the mode order in KeyPickerDialog.
     */
    public int getModeIndex(int playerIndex) {
        return keys[playerIndex].isMajor() ? 0 : 1; }

    public void setChordPattern(ChordPattern key, int playerIndex) {

        // The stored pattern is updated in place rather than replaced, so the passed-in object is
        // not kept.
        ChordPattern current = keys[playerIndex];
        current.setKeyName(key.getKeyName());
        current.setMode(key.getMode());

        if (isPlaying) {
            stop();
        }

        loadPlayers(trackIndex);
        listener.onPatternSelected(current, playerIndex);

    }

    public boolean isPlaying() { return isPlaying; }

    /**
     * Loads the new count of players and passes the count to the listener.
     */
    public void reloadWithCount(int playerCount) {

        this.playerCount = playerCount;
        if (isPlaying) {
            stop();
        }

        loadPlayers(trackIndex);
        listener.onPlayerCountChanged(playerCount);

    }

    public void play(int playerIndex, boolean previewing) {

        // isPlaying is set before the service starts, without waiting for it.
        isPlaying = true;
        Intent service = new Intent(context, MinitarService.class);
        service.putExtra("type", "play");
        service.putExtra("index", playerIndex);
        service.putExtra("PatternName", trackNames[this.trackIndex]);
        // On Android 8 and later, startForegroundService requires the service to call
        // startForeground promptly.
        androidx.core.content.ContextCompat.startForegroundService(context, service);

        // Previews get no timer; stop removes every pending stopRunnable post.
        if (!previewing) {
            // stop playback automatically after one minute
            handler.postDelayed(stopRunnable, 60000);
        }

        listener.onPlaybackStarted();

    }

    public void stop() {

        isPlaying = false;
        Intent service = new Intent(context, MinitarService.class);
        service.putExtra("type", "stop");
        service.putExtra("index", -1);
        androidx.core.content.ContextCompat.startForegroundService(context, service);
        handler.removeCallbacks(stopRunnable);
        listener.onPlaybackStopped();

    }

    public void setTempo(int tempo) {

        this.tempo = tempo;
        // The engine takes a ratio against 120, so a tempo of 90 gives 0.75 and 150 gives 1.25.
        float ratio = this.tempo/120f;

        if (playersReady) {
            // adjust tempo using ratio
            MusicEngine.getInstance().setTempo(ratio);
        }

        // The listener hears the new tempo even before the players are loaded; loadPlayers applies
        // it to the engine later.
        listener.onTempoChanged(tempo);

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // AudioManager focus-loss codes are negative and gains are positive, so any kind of loss
        // stops playback.
        if (focusChange <= 0 && isPlaying) {
            stop();
        }

        listener.onFocusChanged(focusChange);
    }

    public interface PlaybackListener {

        void onPlayerCountChanged(int count);

        void onPatternSelected(ChordPattern key, int playerIndex);

        void onFocusChanged(int focusChange);

        void onTrackChanged(int trackIndex, String trackName);

        void onTempoChanged(int tempo);

        void onInitialized();

        void onPlayersLoaded();

        void onTimeout();

        void onLoadFailed();

        void onPlaybackStarted();

        void onPlaybackStopped();

    }

}
