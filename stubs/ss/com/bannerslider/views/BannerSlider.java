/*
 * Stand-in for the unserved banner slider library: a view that shows its banners one at a
 * time in a ViewPager and tells the slide listener which one is shown.
 */
package ss.com.bannerslider.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ss.com.bannerslider.events.OnSlideChangeListener;
import ss.com.bannerslider.banners.Banner;

public class BannerSlider extends FrameLayout {

    private final List<Banner> banners = new ArrayList<>();
    private final ViewPager viewPager;
    private final BannerAdapter adapter = new BannerAdapter();
    private OnSlideChangeListener onBannerSlide;

    public BannerSlider(Context context) {
        this(context, null);
    }

    public BannerSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (onBannerSlide != null) {
                    onBannerSlide.onSlideChange(position);
                }
            }
        });
    }

    /** Adds a banner as the last slide. */
    public void addBanner(Banner banner) {
        banners.add(banner);
        adapter.notifyDataSetChanged();
    }

    public void setOnBannerSlide(OnSlideChangeListener onBannerSlide) {
        this.onBannerSlide = onBannerSlide;
    }

    public int getCurrentSlidePosition() {
        return viewPager.getCurrentItem();
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            banners.get(position).loadInto(imageView);
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
