/*
 * Fragment activity that logs its creation and shows the video_player_view layout, with no other
 * state or behavior.
 */
package com.belretec.somfy.view;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.belretec.somfy.R;

public class VideoPlayActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SomfyLog.d("VideoPlayActivity", "VideoPlayActivity - onCreate");
        setContentView(R.layout.video_player_view);
    }
}
