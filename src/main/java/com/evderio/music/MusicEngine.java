/*
 * Gives Java code one shared handle on native functions. The static block loads the native library
 * when the class is initialised, before any native method can run, and the private constructor
 * forces callers through getInstance.
 */
package com.evderio.music;

/**
 * Singleton wrapper around the native music engine
 */
public class MusicEngine {

    static {
        System.loadLibrary("SuperpoweredExample");
    }

    public native void init(long[] config);

    public native void setPlayers(String path, long[] offsets);

    public native void setPitch(int pitch, int playerIndex);

    public native void setIndex(int playerIndex);

    public native void setTempo(float tempo);

    public native void setSeekTo(double seekTo);

    public native void destroy();

    public native void setPlayerCount(int playerCount);

    public native void onPlayPause(boolean play, int playerIndex);

    public native boolean isCreated();

    private MusicEngine(){}

    /**
     * Created eagerly when the class loads.
     */
    private static MusicEngine instance = new MusicEngine();

    public static MusicEngine getInstance() {
        return instance;
    }

}
