/*
 * Provides helpers for toasts, progress text, date parsing and exception logging. Both toast
 * methods share one static Toast and cancel it on the UI thread before showing the next, so quick
 * messages replace one another instead of queueing. FormatProgress turns millisecond values into
 * clock text, ParseDate picks a pattern from the string's length, and the log helpers write an
 * exception's message and stack trace.
 */
package lib.player;

import android.app.Activity;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    /**
     * Only touched inside UI-thread runnables, through runOnUiThread or View.post.
     */
    static Toast _toast;

    public static void toast(final Activity ctx, final String toastMsg) {

        // A null activity shows nothing.
        if (ctx != null) {

            ctx.runOnUiThread(new Runnable() {
                public void run() {
                    if (_toast != null)
                        _toast.cancel();

                    _toast = Toast.makeText(ctx, toastMsg, Toast.LENGTH_SHORT);
                    _toast.show();
                }
            });
        }
    }

    public static void toast(final View view, final String toastMsg) {

        // A null view shows nothing.
        if (view != null)
            view.post(new Runnable() {

                @Override
                public void run() {
                    if (_toast != null)
                        _toast.cancel();

                    _toast = Toast.makeText(view.getContext(), toastMsg, Toast.LENGTH_SHORT);
                    _toast.show();
                }
            });

    }

    /**
     * Hours appear only when nonzero, for each value separately. Position 75000 ms becomes "01:15"
     * and duration 3725000 ms (1 h 2 min 5 s) becomes "01:02:05", giving "01:15/01:02:05".
     */
    public static String FormatProgress(int position, int duration) {

        int pSecs = (position / 1000) % 60;
        int pMins = (position / (1000 * 60)) % 60;
        int pHours = position / (1000 * 60 * 60);

        int dSecs = (duration / 1000) % 60;
        int dMins = (duration / (1000 * 60)) % 60;
        int dHours = duration / (1000 * 60 * 60);

        String posStr;
        String durStr;

        Time time = new Time();
        time.set(pSecs, pMins, pHours, 0, 0, 0);
        if (pHours > 0) {
            posStr = time.format("%H:%M:%S");
        } else {
            posStr = time.format("%M:%S");
        }

        time.set(dSecs, dMins, dHours, 0, 0, 0);
        if (dHours > 0) {
            durStr = time.format("%H:%M:%S");
        } else {
            durStr = time.format("%M:%S");
        }

        return String.format("%s/%s", posStr, durStr);
    }

    public static Date ParseDate(String dateStr) {

        if (dateStr == null) return null;

        SimpleDateFormat dateFormat;
        // The pattern is chosen by length alone, so any length other than 19 or 20 falls through
        // to the default pattern.
        switch (dateStr.length()) {

            // 2014-10-17T10:30:07Z
            case 20:
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                // The Z marks UTC, so the time is read in UTC, not in the device's zone.
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                break;

            // 2014-10-17T10:30:07
            case 19:
                // Without a zone in the text, the time is read in the device's default time zone.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                break;

            // Mon Oct 21 20:32:39 +0000 2013
            default:
                // English day and month names, as Date.toString writes them under any locale.
                dateFormat = new SimpleDateFormat("EEE MMM dd kk:mm:ss zzz yyyy", Locale.US);
                break;
        }

        // Any text that does not fit the chosen pattern yields null.
        Date date = null;
        try {
            date = dateFormat.parse(dateStr);
        } catch (ParseException e) {

        }

        return date;
    }

    /**
     * Logs at info level the exception's message, else its cause's message, else an empty line; a
     * null exception logs nothing.
     */
    public static void logInfo(String title, Exception ex){
        if (ex != null) {

            String msg = "";
            if (ex.getMessage() != null) {
                msg = ex.getMessage();
            } else {
                if (ex.getCause() != null && ex.getCause().getMessage() != null) {
                    msg = ex.getCause().getMessage();
                }
            }
            Log.i(title, msg);
        }
    }


    /**
     * Logs at error level a message, or a placeholder when there is none, followed by the stack
     * trace.
     */
    public static void logException(String title, Exception ex) {

        if (ex == null) {
            Log.e(title, "EXCEPTION is NULL");
        } else {
            if (ex.getMessage() == null) {
                Log.e(title, "EXCEPTION message is NULL");
                Log.e(title, Log.getStackTraceString(ex));
            } else {
                Log.e(title, ex.getMessage());
                Log.e(title, Log.getStackTraceString(ex));
            }
        }
    }
}
