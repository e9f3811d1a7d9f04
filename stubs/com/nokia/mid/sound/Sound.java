/*
 * Stand-in for the Nokia UI API's Sound (the phone's speaker), which no registry
 * serves: it makes no audio. A played sound counts as playing for its WAV data's
 * length at the header's byte rate, times the loops, or until stop or release.
 */
package com.nokia.mid.sound;

public class Sound {

    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    private long length;       // milliseconds of one play
    private long playingUntil; // 0 when not playing

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        stop();
        length = wavMillis(data);
    }

    public void play(int loops) {
        playingUntil = System.currentTimeMillis() + length * loops;
    }

    public void stop() {
        playingUntil = 0;
    }

    public int getState() {
        return System.currentTimeMillis() < playingUntil ? PLAYING : STOPPED;
    }

    /** Silent: the level changes nothing. */
    public void setGain(int gain) {
    }

    public void release() {
        stop();
        length = 0;
    }

    /** The length of a RIFF WAVE's data chunk at the byte rate of its fmt chunk; 0 for other data. */
    static long wavMillis(byte[] data) {
        if (data == null || data.length < 12 || !"RIFF".equals(new String(data, 0, 4)) || !"WAVE".equals(new String(data, 8, 4))) {
            return 0;
        }
        long byteRate = 0, dataLength = 0;
        for (int pos = 12; pos + 8 <= data.length; ) {
            String id = new String(data, pos, 4);
            int size = littleEndian(data, pos + 4);
            if (id.equals("fmt ") && pos + 20 <= data.length) {
                byteRate = littleEndian(data, pos + 16);
            } else if (id.equals("data")) {
                dataLength = size;
            }
            pos += 8 + size + (size & 1);
        }
        return byteRate > 0 ? dataLength * 1000 / byteRate : 0;
    }

    private static int littleEndian(byte[] b, int pos) {
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
    }
}
