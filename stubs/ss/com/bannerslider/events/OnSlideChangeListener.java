/*
 * Stand-in for the unserved banner slider library: the listener told which slide is shown,
 * under the name the app calls it by.
 */
package ss.com.bannerslider.events;

public interface OnSlideChangeListener {

    /** Called when the slide at this position becomes the one shown. */
    void onSlideChange(int position);
}
