package com.daltaren.dating.adapter;

import android.view.View;

class ChatListAdapter$ImageLoadListener$ImageClickListener implements View.OnClickListener {
    final ChatListAdapter$ImageLoadListener listener;

    ChatListAdapter$ImageLoadListener$ImageClickListener(ChatListAdapter$ImageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // selectedMessage is kept in step with the most recently touched image.
        listener.adapter.selectedMessage = listener.message;
        listener.adapter.openGallery(listener.adapter.activity, listener.holder.image, listener.message);
    }
}
