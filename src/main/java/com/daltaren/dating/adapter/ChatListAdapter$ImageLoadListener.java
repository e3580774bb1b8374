package com.daltaren.dating.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.daltaren.dating.R;
import com.daltaren.dating.model.Message;

/**
 * Per-row image load callbacks. They hold the holder and message from the bind that started the
 * load.
 */
class ChatListAdapter$ImageLoadListener implements ImageLoadingListener {

    final ChatListAdapter adapter;
    final ChatListAdapter.ListItemViewHolder holder;
    final Message message;

    ChatListAdapter$ImageLoadListener(ChatListAdapter adapter, ChatListAdapter.ListItemViewHolder holder, Message message) {
        this.adapter = adapter;
        this.holder = holder;
        this.message = message;
    }

    @Override
    public void onLoadingStarted(String s, View view) {
        holder.imageProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {
        // A failed image shows a centred error icon and drops its click handlers, so tapping it
        // opens neither the gallery nor the download dialog.
        holder.image.setImageResource(R.drawable.ic_error_outline_blue_grey_200_48dp);
        holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        holder.imageProgress.setVisibility(View.INVISIBLE);
        holder.image.setOnClickListener(null);
        holder.image.setOnLongClickListener(null);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        holder.imageProgress.setVisibility(View.INVISIBLE);
        if (loadedImage != null && view instanceof ImageView) {
            ImageView imageView = (ImageView) view;

            // fade in only the first time an image is shown
            if (!ChatListAdapter.loadedImageUrls.contains(imageUri)) {
                FadeInBitmapDisplayer.animate(imageView, 500);
                ChatListAdapter.loadedImageUrls.add(imageUri);
            }
        }
        // Click handlers are attached only after a successful load, so the gallery and download
        // dialog never open for an image still loading.
        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.image.setOnClickListener(new ChatListAdapter$ImageLoadListener$ImageClickListener(this));
        holder.image.setOnLongClickListener(new ChatListAdapter$ImageLoadListener$ImageLongClickListener(this));
    }

    @Override
    public void onLoadingCancelled(String s, View view) {
    }
}
