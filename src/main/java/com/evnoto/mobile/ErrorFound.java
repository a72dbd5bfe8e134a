package com.evnoto.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Shown after the playlist screen failed to load its list. Reload opens the playlist screen again.
 */
public class ErrorFound extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.errorfound);

        Button reload = (Button) findViewById(R.id.bReload);
        reload.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent openPlaylistActivity = new Intent(this, Playlist.class);
        startActivity(openPlaylistActivity);
        finish();
    }
}
