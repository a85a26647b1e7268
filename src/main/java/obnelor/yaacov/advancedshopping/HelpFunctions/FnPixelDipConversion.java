package obnelor.yaacov.advancedshopping.HelpFunctions;

import android.content.res.Resources;

/* Converts dp to pixels with the screen's density */

public class FnPixelDipConversion {

    public float convertDpToPixel(float dp) {
        // The system resources carry the device's display metrics, so no Context is needed.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
