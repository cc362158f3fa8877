package sun.audio;

/**
 * Stand-in for the JDK's sun.audio (gone after Java 8): plays a clip's samples over and over,
 * starting again at the end, until it is stopped.
 */
public class ContinuousAudioDataStream extends AudioDataStream {
    public ContinuousAudioDataStream(AudioData data) {
        super(data);
    }

    public synchronized int read(byte[] b, int off, int len) {
        if (available() == 0) {
            reset();
        }
        return super.read(b, off, len);
    }
}
