/*
 * Hosts video playback: on create it inflates the activity layout and adds a new VideoFragment
 * instance into the container view with id activity_video_player in a single committed fragment
 * transaction.
 */
package com.vellelor.healthroad.view.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.vellelor.healthroad.R;
import com.vellelor.healthroad.view.fragment.VideoFragment;

public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.activity_video_player, VideoFragment.newInstance());
        fragmentTransaction.commit();
    }
}
