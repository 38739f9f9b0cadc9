/*
 * Pairs a row view with a cache of its child views. get either inflates a new row and tags it with
 * its holder, or takes the holder back from a recycled row's tag. getView finds each child once by
 * id and reuses it after that. The setters return the holder so calls can be chained.
 */
package com.elneto.mibaby.bureau.utils.selectpic;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One row's views, kept in the row's tag so a recycled row skips the lookups.
 */
public class ViewHolder {

    private final SparseArray<View> mViews = new SparseArray<View>();
    private final View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId);
        }
        // Assumes the recycled row was made by this class, since the tag is cast without a check.
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    public View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            // An id not found is looked up again on each call, since a null entry counts as
            // absent.
            mViews.put(viewId, view);
        }
        return view;
    }

    public ViewHolder setImageResource(int viewId, int drawableId) {
        ((ImageView) getView(viewId)).setImageResource(drawableId);
        return this;
    }

    /**
     * Loads the image file at this local path into the view.
     */
    public ViewHolder setImageByUrl(int viewId, String path) {
        ImageLoader.getInstance().displayImage("file://" + path, (ImageView) getView(viewId));
        return this;
    }
}
