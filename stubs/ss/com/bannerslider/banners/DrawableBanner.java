/*
 * Stand-in for the unserved banner slider library: a slide showing a drawable resource.
 */
package ss.com.bannerslider.banners;

import android.widget.ImageView;

public class DrawableBanner extends Banner {

    private final int drawableRes;

    public DrawableBanner(int drawableRes) {
        this.drawableRes = drawableRes;
    }

    @Override
    protected void loadImage(ImageView imageView) {
        imageView.setImageResource(drawableRes);
    }
}
