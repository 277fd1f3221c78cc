// Stand-in for the standalone BASE64Encoder jar (not served by any registry): hands on to the
// platform's android.util.Base64.
package Decoder;

import android.util.Base64;

public class BASE64Encoder {
    public String encode(byte[] data) {
        // This stub never breaks lines, unlike BASE64Encoder, which starts a new line every 76
        // characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
