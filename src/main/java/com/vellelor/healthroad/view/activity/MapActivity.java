/*
 * Hosts the map fragment inside a frame layout and keeps the "pref_onoff" preference and the
 * application's walking state in step with this screen. Creating the activity always turns the
 * flag on; each resume writes the stored flag back and refreshes the walking state.
 */
package com.vellelor.healthroad.view.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.vellelor.healthroad.MyApplication;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.view.fragment.MyMapFragmentTestWithService;

public class MapActivity extends BaseRelativeActivity {

    private FrameLayout mapFrame;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        initViews();
        // A recreated activity gets its map fragment back from the saved state.
        if (savedInstanceState == null)
            addMapFragment();
        setMapEnabled(true);
    }

    private void initViews() {
        mapFrame = (FrameLayout) findViewById(R.id.frame_layout_map);
    }

    private void addMapFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_layout_map, MyMapFragmentTestWithService.newInstance());
        transaction.commit();
    }


    /**
     * commit writes synchronously, so the new value is already stored when refreshWalkingState
     * runs right after it.
     */
    private void setMapEnabled(boolean state) {
        SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
        if (state) {
            editor.putBoolean("pref_onoff", true);
        } else {
            editor.putBoolean("pref_onoff", false);
        }
        editor.commit();
        MyApplication.refreshWalkingState();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rewrites the flag with its current stored value, which triggers a refresh through
        // setMapEnabled. The following line refreshes once more.
        setMapEnabled(MyApplication.getPreferences().getBoolean("pref_onoff", false));
        MyApplication.refreshWalkingState();
    }
}
