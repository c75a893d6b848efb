/*
 * Stand-in for the unserved banner slider library: a slide whose image is read from a file.
 */
package ss.com.bannerslider.banners;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class FileBanner extends Banner {

    private final String path;

    public FileBanner(String path) {
        this.path = path;
    }

    @Override
    protected void loadImage(ImageView imageView) {
        RequestCreator request = Picasso.with(imageView.getContext()).load(new File(path)).fit();
        request = isFit() ? request.centerInside() : request.centerCrop();
        if (getPlaceholderRes() != 0) {
            request = request.placeholder(getPlaceholderRes()).error(getPlaceholderRes());
        }
        request.into(imageView);
    }
}
