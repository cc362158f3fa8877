/*
 * Reads bytes from a native connection handle; every read, availability check and close goes to
 * native code. Skipping reads into a 4096-byte buffer shared by all instances, and mark/reset is
 * not offered.
 */
package org.mozilla.os2.net;

import java.io.IOException;
import java.io.InputStream;

class URLInputStream extends InputStream {
    private static final int BUFFSIZE = 4096;
    private static byte[] mStaticBuffer = new byte[BUFFSIZE];

    private int mNativeRef;

    private native int mozRead(int nativeRef) throws IOException;

    public int read() throws IOException {
        return mozRead(mNativeRef);
    }

    private native int mozRead(int nativeRef, byte[] b, int off, int len)
            throws IOException;

    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (b.length < off + len) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return mozRead(mNativeRef, b, off, len);
    }

    public long skip(long n) throws IOException {
        // The buffer is static, so this lock stops concurrent skips on different streams from
        // filling it at the same time.
        synchronized (mStaticBuffer) {
           long curr = n;
           while (curr > 0) {
              // Reads at most 4096 bytes per pass; e.g. skipping 10000 bytes reads 4096, then
              // 4096, then 1808, unless the stream ends early.
              int cnt = read(mStaticBuffer, 0, (int) (curr > BUFFSIZE ? BUFFSIZE
                    : curr));
              // At end of stream, returns the count actually skipped.
              if (cnt == -1)
                 return n - curr;
              curr -= cnt;
           }
           return n - curr;
        }
     }

     private native int mozAvailable(int nativeRef) throws IOException;

     public int available() throws IOException {
       return mozAvailable(mNativeRef);
     }

     private native void mozClose(int nativeRef) throws IOException;
 
     public void close() throws IOException {
       mozClose(mNativeRef);
     }

     public boolean markSupported() {
       return false;
     }
    
    URLInputStream(int nativeRef) {
        mNativeRef = nativeRef;
    }
}
