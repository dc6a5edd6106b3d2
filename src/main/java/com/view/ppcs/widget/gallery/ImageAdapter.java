package com.view.ppcs.widget.gallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the gallery pager, one full-size image per saved file. Each page's tag is its index,
 * which the click listener reads. Like PhotoListAdapter, an avi shows its "-thumbnail.jpg"
 * beside it and every other file is handed to the image loader as it is.
 */
public class ImageAdapter extends PagerAdapter {

    private Context mContext;
    private List<File> fileList = new ArrayList<>();
    private View.OnLongClickListener onLongClickListener;
    private View.OnClickListener onClickListener;

    public ImageAdapter(Context context, View.OnLongClickListener onLongClickListener, View.OnClickListener onClickListener) {
        this.mContext = context;
        this.onLongClickListener = onLongClickListener;
        this.onClickListener = onClickListener;
    }

    public void setDate(List<File> _list) {
        // Null keeps the current list but still refreshes the pages.
        if (_list != null) {
            fileList.clear();
            // Copied, so later changes to the caller's list show only after the next setDate.
            fileList.addAll(_list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The index at creation; getItemPosition's POSITION_NONE rebuilds the pages, so the tag
        // still matches after a setDate.
        imageView.setTag(position);
        imageView.setOnClickListener(onClickListener);
        imageView.setOnLongClickListener(onLongClickListener);

        String imgUrl = "file://" + fileList.get(position).getAbsolutePath();
        if (imgUrl.endsWith("avi")) {
            imgUrl = imgUrl.replace(".avi", "-thumbnail.jpg");
        }
        ImageLoader.getInstance().displayImage(imgUrl, imageView);

        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the ImageView that instantiateItem returned, which isViewFromObject also
        // relies on.
        container.removeView((View) object);
    }

    /**
     * Pages are rebuilt after every setDate, because a deletion changes which file sits at an
     * index.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
