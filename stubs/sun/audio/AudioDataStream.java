package sun.audio;

import java.io.ByteArrayInputStream;

/**
 * Stand-in for the JDK's sun.audio (gone after Java 8): plays a clip's samples once.
 */
public class AudioDataStream extends ByteArrayInputStream {
    final AudioData mData;

    public AudioDataStream(AudioData data) {
        super(data.buffer);
        mData = data;
    }
}
