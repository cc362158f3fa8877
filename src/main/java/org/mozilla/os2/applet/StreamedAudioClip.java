/*
 * Plays an audio clip from a URL. The whole resource is read and decoded into memory once, on the
 * first play or loop. Each play or loop then feeds a fresh stream over those bytes to the shared
 * audio player. Both first stop the clip's current stream, so one clip sounds at most once at a
 * time.
 */
package org.mozilla.os2.applet;

import java.applet.AudioClip;
import java.io.InputStream;
import java.net.URL;

import org.mozilla.os2.util.Debug;

import sun.audio.AudioData;
import sun.audio.AudioDataStream;
import sun.audio.AudioPlayer;
import sun.audio.AudioStream;
import sun.audio.ContinuousAudioDataStream;

class StreamedAudioClip implements AudioClip {
    private URL mURL;
    private AudioData mAudioData;
    private InputStream mIStream;

    protected void ensureData() {
        if (mAudioData == null) {
            try {
                InputStream is = mURL.openStream();
                try {
                    AudioStream as = new AudioStream(is);
                    mAudioData = as.getData();
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                // A failed load leaves the data null, so play and loop do nothing and the next
                // call tries the load again.
                Debug.Print("Exception grabbing audiodata: " + e);
            }
        }
    }

    public synchronized void play() {
        ensureData();
        stop();
        if (mAudioData != null) {
            mIStream = new AudioDataStream(mAudioData);
            AudioPlayer.player.start(mIStream);
        }
    }

    public synchronized void loop() {
        ensureData();
        stop();
        if (mAudioData != null) {
            mIStream = new ContinuousAudioDataStream(mAudioData);
            AudioPlayer.player.start(mIStream);
        }
    }

    public synchronized void stop() {
        if (mIStream != null) {
            AudioPlayer.player.stop(mIStream);
        }
    }

    StreamedAudioClip(URL url) {
        mURL = url;
    }
}
