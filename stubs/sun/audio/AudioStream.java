package sun.audio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the JDK's sun.audio (gone after Java 8): reads a sound file (AU, WAV and the other
 * types Java Sound knows) and gives its samples as PCM.
 */
public class AudioStream {
    private AudioInputStream mAudio;

    public AudioStream(InputStream in) throws IOException {
        try {
            mAudio = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(e.toString());
        }
        AudioFormat.Encoding encoding = mAudio.getFormat().getEncoding();
        if (!encoding.equals(AudioFormat.Encoding.PCM_SIGNED)
                && !encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
            mAudio = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, mAudio);
        }
    }

    public AudioData getData() throws IOException {
        return new AudioData(mAudio.getFormat(), mAudio.readAllBytes());
    }
}
