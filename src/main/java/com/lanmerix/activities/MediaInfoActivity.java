/*
 * Shows a card with the details of one media item, all taken from intent extras, plus a button
 * that opens the playlist the item belongs to. Tapping outside the card closes the screen, while
 * taps on the card itself are swallowed.
 */
package com.lanmerix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmerix.R;
import com.lanmerix.objects.Playlist;
import com.lanmerix.utils.Storage;
import com.lanmerix.utils.Thumbnail;

public class MediaInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_info);

        // Taps that reach the root view, outside the card, finish the activity.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.linearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // disable dialog close when card got clicked
            }
        });

        // Each value comes straight from an extra. A missing extra gives null, and the matching
        // text view shows empty text.
        String id = getIntent().getStringExtra("id");
        final String playlistId = getIntent().getStringExtra("playlistId");
        // The only lookup in this screen: playlistId is resolved through Storage, and a null
        // result hides the button below.
        Playlist playlist = Storage.GetPlaylist(playlistId);
        String thumbnail = getIntent().getStringExtra("thumbnail");
        String title = getIntent().getStringExtra("title");
        String description = getIntent().getStringExtra("description");
        String date = getIntent().getStringExtra("date");

        // Loads the thumbnail into the image view, with R.drawable.ic_info passed alongside the
        // URL.
        Thumbnail.Picasso(thumbnail, R.drawable.ic_info, (ImageView)findViewById(R.id.thumbnail));
        ((TextView)findViewById(R.id.text_title)).setText(title);
        ((TextView)findViewById(R.id.text_description)).setText(description);
        ((TextView)findViewById(R.id.text_id)).setText(id);
        ((TextView)findViewById(R.id.text_date)).setText(date);

        Button button = (Button)findViewById(R.id.button_playlist);
        if(playlist != null) {
            button.setText(playlist.title);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(
                            MediaInfoActivity.this,
                            PlaylistInfoFullActivity.class);
                    // Only the playlist id is passed on, not the loaded playlist object.
                    i.putExtra("playlistId", playlistId);
                    startActivity(i);
                }
            });
        } else {
            // INVISIBLE, unlike GONE, keeps the button's space in the layout, so the card keeps
            // its size.
            button.setVisibility(View.INVISIBLE);
        }
    }
}
