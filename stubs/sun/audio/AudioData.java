package sun.audio;

import javax.sound.sampled.AudioFormat;

/**
 * Stand-in for the JDK's sun.audio (gone after Java 8): a clip's samples and their format.
 */
public class AudioData {
    final AudioFormat format;
    final byte[] buffer;

    AudioData(AudioFormat format, byte[] buffer) {
        this.format = format;
        this.buffer = buffer;
    }
}
