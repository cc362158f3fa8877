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
     * Returns the clip stored for url, or null when none is stored.
     */
    AudioClip
    getAudioClip( URL url )
    {
        if (mAudioClips == null) {
            mAudioClips = new Hashtable();
        }
        
        AudioClip audioClip = (AudioClip) mAudioClips.get( url );
        return audioClip;
    }

}
