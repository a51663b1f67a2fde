/*
 * Plays an instruction video in a full-width window without a title. The URL comes from the
 * "url_video" extra, and StartVideoTask, started through HttpRequest.connectServer, replaces it in
 * the background with the redirect target. startVideo then plays the URL only if it ends in
 * ".mp4". Otherwise it waits the short-toast length in milliseconds, shows a connection error and
 * finishes.
 */
package com.wellelor;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

public class HomePageVideoActivity extends BaseActivity {
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page_video);
        getWindow().setLayout(getResources().getDisplayMetrics().widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);

        url = getIntent().getStringExtra("url_video");
        HttpRequest.connectServer(this, new StartVideoTask());
    }

    private class StartVideoTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            findViewById(R.id.video2).setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Overwrites the shared url field, possibly with null. startVideo re-checks the field
            // itself rather than using the returned Boolean.
            url = HttpRequest.getRedirectionUrl(HomePageVideoActivity.this, url);
            return url != null && url.endsWith(".mp4");
        }

        @Override
        protected void onPostExecute(Boolean success) {
            startVideo();
        }
    }

    private void startVideo() {
        if (url != null && url.endsWith(".mp4")) {
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
            final VideoView video = (VideoView) findViewById(R.id.video2);

            video.setVideoPath(url);
            video.setMediaController(new MediaController(this));
            // Playback is requested before the prepared listener is set. When the player is ready,
            // the listener hides the spinner and clears the background to transparent.
            video.start();

            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    progressBar.setVisibility(View.GONE);
                    video.setBackgroundColor(0);
                }
            });
        } else {
            final Handler handler = new Handler();
            // Delay is in milliseconds. The toast and finish both run only after it elapses.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(HomePageVideoActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }, getResources().getInteger(R.integer.length_toast_short));
        }
    }
}
