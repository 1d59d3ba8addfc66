// Stand-in for Toasty, which no registry here serves: the three calls that InfoActivity makes,
// each a plain Toast with the message for the given duration (no coloured style, no icon).
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {

    /**
     * withIcon is ignored here, whereas Toasty shows its icon when it is true.
     */
    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }
}
