/*
 * Stand-in for the unserved banner slider library: the listener told which slide is shown,
 * under the name the app calls it by.
 */
package ss.com.bannerslider.a;

public interface b_2 {

    /** Called when the slide at this position becomes the one shown. */
    void a(int position);
}
