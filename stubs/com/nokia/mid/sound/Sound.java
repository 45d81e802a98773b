/*
 * Stand-in for Sound of Nokia's UI API (a phone's tone player), which no registry serves. It
 * plays nothing, but keeps the state that getState reports: 0 playing, 1 stopped, 3 released.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    private int state = 3;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = 1;
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public void release() {
        state = 3;
    }

    public int getState() {
        return state;
    }
}
