// Stand-in for the standalone BASE64Decoder jar (not served by any registry): hands on to the
// platform's android.util.Base64, which skips line breaks and other whitespace.
package Decoder;

import android.util.Base64;

import java.io.IOException;

public class BASE64Decoder {
    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
