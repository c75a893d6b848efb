/*
 * Stand-in for the unserved banner slider library: one slide of a BannerSlider, with the
 * members the app calls.
 */
package ss.com.bannerslider.banners;

import android.widget.ImageView;

public abstract class Banner {

    /** Scale mode 0: the image fills the slide and is cropped. */
    public static final int SCALE_CROP = 0;
    /** Scale mode 1: the whole image is shown inside the slide. */
    public static final int SCALE_FIT = 1;

    private int placeholderRes;
    private int scaleMode = SCALE_CROP;

    /** Sets the drawable shown while the image loads or when it cannot be read. */
    public void setPlaceholder(int placeholderRes) {
        this.placeholderRes = placeholderRes;
    }

    /** Sets the scale mode, SCALE_CROP or SCALE_FIT. */
    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    protected int getPlaceholderRes() {
        return placeholderRes;
    }

    protected boolean isFit() {
        return scaleMode == SCALE_FIT;
    }

    /** Shows this banner's image in the given slide view. */
    public void loadInto(ImageView imageView) {
        imageView.setScaleType(isFit() ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        loadImage(imageView);
    }

    protected abstract void loadImage(ImageView imageView);
}
