/*
 * Stand-in for the phone's tone player (com.nokia.mid.sound.Sound), which no package registry
 * serves. It keeps only what the game calls: it plays nothing and prints one line per play.
 */
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;

    public Sound(final byte[] data, final int type) {
        this.data = data;
    }

    public void play(final int loops) {
        System.out.println(new StringBuffer().append("Sound: tone clip of ").append(this.data.length).append(" bytes, ").append(loops).append(" loop(s)").toString());
    }
}
