/*
 * Collects text the user typed and hands it to a mail app as a feedback message addressed to the
 * app's feedback address, or shows a toast when no app can send it.
 */
package com.lanmerix.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmerix.App;
import com.lanmerix.R;

public class FeedbackActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Button sendButton = (Button) findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, including the up arrow enabled in onCreate, simply closes the
        // screen.
        finish();
        return true;
    }

    final void sendFeedback() {
        EditText feedbackEditText = (EditText) findViewById(R.id.edit_feedback);
        String feedback = feedbackEditText.getText().toString();

        sendFeedbackEmail(feedback);
    }

    public void sendFeedbackEmail(String feedback) {
        // The message/rfc822 type limits matching apps to mail clients; EXTRA_EMAIL takes an array
        // of recipients, here the single address from resources, and the subject names the app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{App.Resources().getString(R.string.email_feedback)});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + App.Resources().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, feedback);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Both a missing handler and a failed start end in the same toast, shown through the
        // application context.
        try{
            // The system's chooser opens even with no mail app, so the mail itself is resolved.
            if (intent.resolveActivity(getPackageManager()) == null)
                throw new ActivityNotFoundException();
            startActivity(Intent.createChooser(intent, "Send feedback..."));
        }catch (ActivityNotFoundException ex){
            Toast.makeText(App.Context(), "There are no email clients installed.",Toast.LENGTH_SHORT).show();
        }
    }
}
