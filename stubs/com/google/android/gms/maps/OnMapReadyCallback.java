/*
 * Stand-in for the unserved Google Maps SDK: told when a map is ready to use.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
