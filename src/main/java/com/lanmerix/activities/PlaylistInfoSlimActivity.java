/*
 * Lightweight info popup that shows an item's thumbnail, title, description, id and date taken
 * straight from intent extras. Tapping anywhere outside the content area closes it.
 */
package com.lanmerix.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmerix.R;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Thumbnail;

public class PlaylistInfoSlimActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_info_slim);

        // Any tap that reaches the root view closes the screen.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        // consume taps on the content so they don't fall through to the root and close the screen
        findViewById(R.id.linearLayout).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

            }
        });

        // Each shown value comes from the intent. A missing extra yields null, which the TextView
        // displays as empty text.
        String id = getIntent().getStringExtra("id");
        String playlistId = getIntent().getStringExtra("playlistId");
        Storage.GetPlaylist(playlistId);

        String thumbnail = getIntent().getStringExtra("thumbnail");
        String title = getIntent().getStringExtra("title");
        String description = getIntent().getStringExtra("description");
        String date = getIntent().getStringExtra("date");

        Thumbnail.Picasso(thumbnail, R.drawable.ic_info, (ImageView) findViewById(R.id.thumbnail));
        ((TextView) findViewById(R.id.text_title)).setText(title);
        ((TextView) findViewById(R.id.text_description)).setText(description);
        ((TextView) findViewById(R.id.text_id)).setText(id);
        ((TextView) findViewById(R.id.text_date)).setText(date);
    }
}
