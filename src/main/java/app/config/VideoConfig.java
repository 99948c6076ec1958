/*
 * One instance is shared across video views. volatile makes a toggle by one thread visible at once
 * to readers on another.
 */
package app.config;

/**
 * Video settings shared by the feed ads of one loader: the volume state every video view reads
 * back (1 on, 0 off; off at first).
 */
public class VideoConfig {

    private volatile boolean volumeOn = false;

    public int getVolumeState() {
        return volumeOn ? 1 : 0;
    }

    public void setVolumeOn(boolean volumeOn) {
        this.volumeOn = volumeOn;
    }
}
