/*
 * Each mode except NONE has a distinct power-of-two value, so a value can be tested as a single
 * bit. getValue returns that number.
 */
package com.jieli.audio.media_player;

/**
 * 播放模式，value 与设备的播放模式位一致
 */
public enum JL_PlayMode {
    NONE(0), ALL_LOOP(1), DEVICE_LOOP(2), ONE_LOOP(4), ALL_RANDOM(8), FOLDER_LOOP(16);

    private final int value;

    JL_PlayMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
