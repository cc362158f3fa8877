/*
 * Caches one AWT image per URL, made from a URL image source by the default toolkit, so repeated
 * requests for the same URL return the same Image object.
 */
package org.mozilla.os2.applet;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Hashtable;

import org.mozilla.os2.util.Debug;

import sun.awt.image.URLImageSource;

class ImageCache
{
    private Hashtable mImages;
    
    ImageCache()
    {
    }
    
    Image
    getImage( URL url )
    {
        // The table is built on the first request.
        if (mImages == null) {
            mImages = new Hashtable();
        }
        
        Image image = (Image) mImages.get( url );
        if (image == null) {
            URLImageSource imageSource = new URLImageSource( url );
            image = Toolkit.getDefaultToolkit().createImage( imageSource );
            mImages.put( url, image );
            Debug.Print( "Loaded image from " + url.toString() );
        }
        return image;
    }
}
