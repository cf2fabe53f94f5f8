/*
 * Shows one page per photo in a pager, each with the photo's bitmap and its modification time as a
 * caption. setPhotoArray must be called before the pager asks for a count or a page. Each page
 * view is the pager's key object for that page: it is added to the container when created, matched
 * by identity, and removed when destroyed.
 */
package com.fennorio.safetymeeting.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.model.Photo;

import java.util.ArrayList;

class PhotoPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<Photo> photoArray;

    public PhotoPagerAdapter(Context context) {
        this.context = context;
    }

    public void setPhotoArray(ArrayList<Photo> photo) {
        photoArray = photo;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.photo_pager_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.photoPagerImageView);
        TextView textView = (TextView) view.findViewById(R.id.photoPagerTextView);
        // Glide loads the bitmap into the image view and manages that request against the given
        // context.
        Glide.with(context).load(photoArray.get(position).getBitmap()).into(imageView);

        textView.setText(photoArray.get(position).getModificationTime().toString());
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // The list is null until setPhotoArray is called, so asking for the count before then
        // fails.
        return photoArray.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key returned by instantiateItem is the page view itself, so the two are compared by
        // identity.
        return (object == view);
    }
}
