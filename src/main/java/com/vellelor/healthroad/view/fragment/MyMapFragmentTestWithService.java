/*
 * Shows a Google map with live readouts of location, distance, accuracy and time, all fed by
 * broadcasts. onCreateView inflates the layout, adds a SupportMapFragment whose map arrives later
 * through onMapReady, and registers two receivers. One receiver handles location changes: it shows
 * accuracy, stores the latest position and places a start marker on the first fix. The other
 * handles distance updates and accumulates a raw total and a rounded total. The firstFix flag is
 * shared by that first receiver and the location button, so whichever first has a position drops
 * the start marker and zooms in; onDestroy stops MainMapService and unregisters both receivers.
 */
package com.vellelor.healthroad.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vellelor.healthroad.MyApplication;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.helper.UiUtils;
import com.vellelor.healthroad.pedometer.MainMapService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyMapFragmentTestWithService extends Fragment implements View.OnClickListener, OnMapReadyCallback {


    /**
     * Initial camera target at zoom 6, used until a first fix arrives.
     */
    private static final LatLng DEFAULT_LOCATION = new LatLng(32.4279, 53.6880);
    private CameraUpdate cameraUpdate;
    private LatLng lastLocation;
    private GoogleMap map;
    private View rootView;
    private TextView firstLocationView;
    private TextView newLocationView;
    private TextView distanceView;
    private TextView distanceNrView;
    private TextView accuracyView;
    private TextView timeView;
    private TextView timeSuccessView;
    private ImageButton myLocationButton;
    /**
     * True until the start marker has been placed; set again on each onCreateView.
     */
    private boolean firstFix;
    private float lastDistance = 0;
    /**
     * Sum of every accepted segment as reported.
     */
    private float totalDistance = 0;
    /**
     * Sum of every accepted segment, each floored to a multiple of five before adding.
     */
    private float roundedDistance = 0;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private Marker marker;

    public static void logDebug(String message) {
        Log.d("MyMapFragmentTest: >>> ", message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_test, container, false);
        firstFix = true;

        findViews();
        setupMapFragment();

        // The receivers are registered on the context rather than tied to the view, so they stay
        // active until onDestroy unregisters them.
        getContext().registerReceiver(locationUpdateReceiver, new IntentFilter("com.example.cytronix.myapplication.MY_LOCATION_UPDATED"));
        getContext().registerReceiver(locationChangeReceiver, new IntentFilter("com.example.cytronix.myapplication.MY_ON_LOCATION_CHANGE"));

        return rootView;
    }


    private void setupMapFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        SupportMapFragment mapFragment = new SupportMapFragment();
        transaction.add(R.id.map, mapFragment);
        transaction.commit();
        // The map field stays null until onMapReady runs, which is why the location receiver
        // checks it before use.
        mapFragment.getMapAsync(this);
    }


    private void findViews() {
        firstLocationView = (TextView) rootView.findViewById(R.id.text_view_first_location);
        newLocationView = (TextView) rootView.findViewById(R.id.text_view_new_location);
        distanceView = (TextView) rootView.findViewById(R.id.text_view_distance);
        distanceNrView = (TextView) rootView.findViewById(R.id.text_view_distance_nr);
        accuracyView = (TextView) rootView.findViewById(R.id.text_view_accuracy);
        timeView = (TextView) rootView.findViewById(R.id.text_view_time);
        timeSuccessView = (TextView) rootView.findViewById(R.id.text_view_time_success);

        myLocationButton = (ImageButton) rootView.findViewById(R.id.button_my_location);
        myLocationButton.setOnClickListener(this);
    }


    public static MyMapFragmentTestWithService newInstance() {
        Bundle args = new Bundle();
        MyMapFragmentTestWithService fragment = new MyMapFragmentTestWithService();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_my_location: {
                // These tracking calls run on every press, even when no position is known yet.
                MyApplication.trackingEnabled = true;
                MyApplication.getInstance().prepareTracking();
                MyApplication.startTracking();
                // lastLocation is only set while map is non-null, so map is always set when this
                // branch runs.
                if (lastLocation != null) {
                    if (firstFix) {
                        map.addMarker(new MarkerOptions().position(lastLocation).title(getString(R.string.moghieyat_shoro)));
                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(lastLocation, 14);
                        map.animateCamera(cameraUpdate);
                        firstFix = false;
                    } else {
                        // Later presses recentre on the latest position but keep the zoom the user
                        // currently has.
                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(lastLocation, map.getCameraPosition().zoom);
                        map.animateCamera(cameraUpdate);
                    }
                }
                break;
            }


        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Either permission is enough; if neither is granted, the map keeps its default camera and
        // UI settings.
        if (ActivityCompat.checkSelfPermission(getContext(),
                "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(),
                "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {

            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.setMyLocationEnabled(true);
            // The built-in button is hidden because myLocationButton provides this action.
            map.getUiSettings().setMyLocationButtonEnabled(false);
            logDebug(" onMapReady: Map is Ready!");
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, 6));


        }
    }

    private BroadcastReceiver locationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            lastDistance = intent.getExtras().getFloat("dis");
            // A float divided by a long is float division: dis 12 over elapsed_time 10 gives 1.2,
            // which is counted. An elapsed_time of 0 gives Infinity or NaN, which fails both
            // comparisons, so that segment is skipped.
            float speed = lastDistance / intent.getExtras().getLong("elapsed_time");
            // Only count the distance when the speed is within the accepted range
            if (speed > 0.28 && speed < 2) {

                totalDistance = totalDistance + lastDistance;
                // The int cast floors the segment to a multiple of five: 12 adds 10, and 4 adds
                // nothing.
                roundedDistance = roundedDistance + (((int) (lastDistance / 5)) * 5);
            }

            // The labels refresh on every broadcast, including when the segment was rejected and
            // the totals did not change.
            firstLocationView.setText("Old Location: " + intent.getExtras().getString("old_location"));
            newLocationView.setText("New Location: " + intent.getExtras().getString("new_location"));
            distanceView.setText("R TDistance: " + UiUtils.formatKilometers(roundedDistance));
            distanceNrView.setText("TDistance: " + UiUtils.formatKilometers(totalDistance));
            timeSuccessView.setText("Time Success: " + timeFormat.format(new Date(intent.getExtras().getLong("time_success"))));

        }
    };


    private BroadcastReceiver locationChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            accuracyView.setText("Accuracy: " + String.valueOf(intent.getExtras().getFloat("acc")));
            // Shows when the broadcast was received, not a time carried in the intent.
            timeView.setText("Time: " + timeFormat.format(new Date(System.currentTimeMillis())));

            if (map != null) {

                // The position is recorded only after the map is ready; broadcasts that arrive
                // earlier update the labels alone.
                lastLocation = new LatLng(intent.getExtras().getDouble("lat"), intent.getExtras().getDouble("long"));

                if (marker != null) {
                    marker.remove();
                }
                // The first fix after the map is ready adds the start marker and zooms to 14;
                // later fixes leave the camera where it is.
                if (firstFix) {
                    map.addMarker(new MarkerOptions().position(lastLocation).title("موقعیت شروع"));
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(lastLocation, 14);
                    map.animateCamera(cameraUpdate);
                    firstFix = false;
                }
            }

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        Intent stopMapService = new Intent(getContext(), MainMapService.class);
        getContext().stopService(stopMapService);
        // unregisterReceiver throws for a receiver that is not registered, and the empty catch
        // ignores that, so teardown always continues.
        try {
            getContext().unregisterReceiver(locationUpdateReceiver);
            getContext().unregisterReceiver(locationChangeReceiver);
        } catch (Exception e) {
        }


    }


}
