package sun.audio;

import java.io.InputStream;
import java.util.Hashtable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for the JDK's sun.audio (gone after Java 8): plays each started stream on a line of
 * the sound device, from a daemon thread, until the stream ends or is stopped.
 */
public class AudioPlayer {
    public static final AudioPlayer player = new AudioPlayer();

    private final Hashtable mPlaying = new Hashtable();

    public void start(InputStream in) {
        mPlaying.put(in, in);
        Thread thread = new Thread(() -> play((AudioDataStream) in), "Audio player");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop(InputStream in) {
        mPlaying.remove(in);
    }

    private void play(AudioDataStream in) {
        AudioFormat format = in.mData.format;
        try {
            SourceDataLine line = AudioSystem.getSourceDataLine(format);
            line.open(format);
            line.start();
            byte[] chunk = new byte[line.getBufferSize()];
            // no faster than the samples' own rate, as a sound card takes them
            float bytesPerMs = format.getFrameRate() * format.getFrameSize() / 1000;
            long start = System.currentTimeMillis();
            long written = 0;
            int read;
            while (mPlaying.containsKey(in) && (read = in.read(chunk, 0, chunk.length)) > 0) {
                line.write(chunk, 0, read);
                written += read;
                Thread.sleep(Math.max(0, (long) (written / bytesPerMs)
                        - (System.currentTimeMillis() - start)));
            }
            line.drain();
            line.close();
        } catch (Exception e) {
            System.err.println("Can't play sound: " + e);
        }
        mPlaying.remove(in);
    }
}
