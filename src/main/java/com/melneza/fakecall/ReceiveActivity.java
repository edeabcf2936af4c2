package com.melneza.fakecall;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The fake incoming call screen. It shows the caller that MainActivity stored in save_db, and its
 * button ends the call by closing the screen.
 */
public class ReceiveActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive);

        SharedPreferences pref = getSharedPreferences(Comm.DB_NAME_DATA, MODE_PRIVATE);
        ((TextView) findViewById(R.id.name_txt)).setText(pref.getString(Comm.NAME_DATA, ""));
        ((TextView) findViewById(R.id.number_txt)).setText(pref.getString(Comm.NUMBER_DATA, ""));

        // The photo is a content URI string or a file path; ImageView opens both. Empty keeps
        // the placeholder.
        String photo = pref.getString(Comm.PHOTO_DATA, "");
        if (photo.length() != 0) {
            ((ImageView) findViewById(R.id.photo_imgv)).setImageURI(Uri.parse(photo));
        }

        Button endCallBtn = findViewById(R.id.end_call_btn);
        endCallBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
