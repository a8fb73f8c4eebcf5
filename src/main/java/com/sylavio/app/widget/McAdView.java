/*
 * A layout that inflates a single image view and loads an ad picture into it from a URL,
 * optionally with rounded corners, and lets callers attach a click listener to that image.
 */
package com.sylavio.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dallevex.sylavio.R;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.util.StringUtil;

public class McAdView extends RelativeLayout {
    private ImageView adImage;

    public McAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_mc_ad, this);
        adImage = (ImageView) findViewById(R.id.ad_iv);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * An empty URL leaves the current image untouched. A radius of zero or less loads the picture
     * without the corner transformation.
     */
    public void loadAd(Context context, String url, float cornerRadius) {
        if (!StringUtil.isEmpty(url)) {
            if (cornerRadius > 0)
                ImageLoader.loadImage(context, url, adImage, true, new ImageLoader.RoundedCornersTransformation(cornerRadius));
            else
                ImageLoader.loadImage(context, url, adImage, true);
        }
    }

    /**
     * The listener goes on the inner image view, not on this layout.
     */
    public void setAdIvOnClickListener(OnClickListener clickListener) {
        adImage.setOnClickListener(clickListener);
    }
}
