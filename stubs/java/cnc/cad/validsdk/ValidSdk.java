/*
 * Stand-in for the outside licence server client (cnc.cad.validsdk). The server cannot be reached
 * here, so this stand-in always refuses: valid() asks nothing and checkValid() answers -1.
 */
package cnc.cad.validsdk;

import android.content.Context;

public final class ValidSdk {
    private ValidSdk() {
    }

    public static void valid(ValidParam param, Context context, Object callback, int timeout, boolean force) {
    }

    public static int checkValid(ValidParam param, Context context, Object callback) {
        return -1;
    }
}
