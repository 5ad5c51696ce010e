/*
 * Preference entry whose confirmation dialog empties one storage folder and shows a toast. The
 * folder is chosen by the preference's android:key attribute, which the constructor captures and
 * onDialogClosed acts on.
 */
package com.lanmerix.dialogs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.utils.Cache;
import com.lanmerix.utils.Storage;

public class Reset extends DialogPreference {

    View _view;
    Context _context;
    String _key;

    public Reset(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;

        // Reads the key attribute from the standard Android namespace of the preference's XML
        // declaration; this string picks the folder in onDialogClosed.
        _key =  attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        this._view = view;
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only the positive button acts; cancelling leaves all files in place. A key other than
        // the three below does nothing.
        if (positiveResult) {

            if(_key.equals("playlists")) {
                Storage.DeleteFilesInFolder(_context.getResources().getString(R.string.folder_playlists));
                Toast.makeText(_context, "Playlists cleared", Toast.LENGTH_LONG).show();
                // Besides deleting the playlist files, this branch also clears Cache and unsets
                // the app's current playlist.
                Cache.Clear();
                App.SetCurrentPlaylist(null);
            }

            if(_key.equals("cache")) {
                Storage.DeleteFilesInFolder(_context.getResources().getString(R.string.folder_cache));
                Toast.makeText(_context, "Cache cleared", Toast.LENGTH_LONG).show();
            }

            if(_key.equals("downloads")) {
                Storage.DeleteFilesInFolder(_context.getResources().getString(R.string.folder_downloads));
                Toast.makeText(_context, "Downloads deleted", Toast.LENGTH_LONG).show();
            }
        }
    }

}
