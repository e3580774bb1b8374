package com.daltaren.dating.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import c.f.a.b.j.b_2;
import c.f.a.b.o.a_2;

import com.daltaren.dating.R;
import com.daltaren.dating.model.ChatMessage;

/**
 * Per-row image load callbacks. They hold the holder and message from the bind that started the
 * load.
 */
class ChatListAdapter$ImageLoadListener implements a_2 {

    final ChatListAdapter adapter;
    final ChatListAdapter.ListItemViewHolder holder;
    final ChatMessage message;

    ChatListAdapter$ImageLoadListener(ChatListAdapter adapter, ChatListAdapter.ListItemViewHolder holder, ChatMessage message) {
        this.adapter = adapter;
        this.holder = holder;
        this.message = message;
    }

    @Override
    public void a(String s, View view) {
        holder.imageProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void a(String s, View view, b_2 failReason) {
        // A failed image shows a centred error icon and drops its click handlers, so tapping it
        // opens neither the gallery nor the download dialog.
        holder.image.setImageResource(R.drawable.ic_error_outline_blue_grey_200_48dp);
        holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        holder.imageProgress.setVisibility(View.INVISIBLE);
        holder.image.setOnClickListener(null);
        holder.image.setOnLongClickListener(null);
    }

    @Override
    public void a(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null && view instanceof ImageView) {
            ImageView imageView = (ImageView) view;

            // fade in only the first time an image is shown
            if (!ChatListAdapter.loadedImageUrls.contains(imageUri)) {
                c.f.a.b.l.b_2.a(imageView, 500);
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
    public void b(String s, View view) {
    }
}
