package org.mozilla.os2.applet;

import java.applet.AudioClip;
import java.net.URL;
import java.util.Hashtable;

class AudioCache
{
    private Hashtable mAudioClips;
    
    AudioCache()
    {
    }
    
    /**
     * Creates each URL's clip once and hands back the same clip on later calls. The table is
     * built on first use.
     */
    AudioClip
    getAudioClip( URL url )
    {
        if (mAudioClips == null) {
            mAudioClips = new Hashtable();
        }
        
        AudioClip audioClip = (AudioClip) mAudioClips.get( url );
        if (audioClip == null) {
            audioClip = new StreamedAudioClip( url );
            mAudioClips.put( url, audioClip );
        }
        return audioClip;
    }

}
