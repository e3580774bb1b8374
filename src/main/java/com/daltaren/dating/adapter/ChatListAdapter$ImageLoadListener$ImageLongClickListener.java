package com.daltaren.dating.adapter;

import android.view.View;

class ChatListAdapter$ImageLoadListener$ImageLongClickListener implements View.OnLongClickListener {

    final ChatListAdapter$ImageLoadListener listener;

    ChatListAdapter$ImageLoadListener$ImageLongClickListener(ChatListAdapter$ImageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        // Must be set before show, because the dialog's options read selectedMessage. Returning
        // true consumes the event, so no click follows the long press.
        listener.adapter.selectedMessage = listener.message;
        listener.adapter.dialog.show();
        return true;
    }
}
