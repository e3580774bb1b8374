/*
 * Adds swipe-left removal to a RecyclerView whose adapter is a ContactListAdapter. An
 * ItemTouchHelper callback decides per row whether it may be swiped and paints a red strip with an
 * icon behind the row as it slides. On release it hands the position to the adapter's startUndo or
 * removeContact, depending on the adapter's isEnabled(). An item decoration then paints the same
 * red into the gap while the item animator closes it. Both cast the view's adapter, so the view
 * must use ContactListAdapter.
 */
package com.daltaren.dating.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.daltaren.dating.R;
import com.daltaren.dating.adapter.ContactListAdapter;
import com.daltaren.dating.model.Contact;

public class SwipeDeleteHelper {

    private Context context;
    private RecyclerView recyclerView;


    /**
     * The helper wires itself to the view in its constructor and need not be kept; the anonymous
     * callback and decoration reach its fields through the enclosing instance.
     */
    public static void attach(Context context, RecyclerView rv) {
        new SwipeDeleteHelper(context, rv);
    }

    private SwipeDeleteHelper(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;

        // A failure in either step is only logged, so the view may end up with swiping but no
        // decoration, or with neither.
        try {
            setupSwipe();
            setupDecoration();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupSwipe() {
        // 0 disables dragging and ItemTouchHelper.LEFT allows only right-to-left swipes, which is
        // why onMove never moves anything.
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            Drawable background;
            Drawable xMark;
            Drawable pinImage;
            int xMarkMargin;
            boolean initiated;

            // Runs on the first onChildDraw rather than in setupSwipe. Both icons are tinted white
            // with SRC_ATOP.
            private void init() {
                background = new ColorDrawable(context.getResources().getColor(R.color.colRed));

                xMark = ContextCompat.getDrawable(context, R.drawable.ic_delete_white_24dp);
                xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                pinImage = ContextCompat.getDrawable(context, R.drawable.ic_pan_tool_white_24dp);
                pinImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                // The gap kept between the icon and the row's right edge, in pixels.
                xMarkMargin = (int) context.getResources().getDimension(R.dimen.contact_list_swipe_icon_margin);

                initiated = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                ContactListAdapter adapter = (ContactListAdapter) recyclerView.getAdapter();
                // Only when isEnabled() is true: a row the adapter reports as pending removal
                // returns 0, so it cannot be swiped again.
                if (adapter.isEnabled() && adapter.isPendingRemoval(position)) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int swipedPosition = viewHolder.getAdapterPosition();

                ContactListAdapter adapter = (ContactListAdapter) recyclerView.getAdapter();
                // With isEnabled() true the position goes to startUndo; otherwise removeContact is
                // called directly.
                if (adapter.isEnabled()) {
                    adapter.startUndo(swipedPosition);
                } else {
                    adapter.removeContact(swipedPosition);
                }
            }

            // dX is negative while swiping left, so the revealed strip runs from right + dX to
            // right. For a row whose right edge is at 1080 and a dX of -300, that is 780 to 1080.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;
                int itemHeight = itemView.getBottom() - itemView.getTop();

                // When the holder no longer has an adapter position, for example after its row was
                // removed, this returns without drawing and without calling super.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                if (!initiated) {
                    init();
                }

                // A contact whose isRequest() is true shows the pin icon; every other row shows
                // the delete icon.
                Drawable image = xMark;
                Contact contact = ((ContactListAdapter) recyclerView.getAdapter()).getContact(viewHolder.getAdapterPosition());
                if (contact != null && contact.isRequest()) {
                    image = pinImage;
                }

                // draw red background
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                // calculate position of delete icon
                int intrinsicWidth = image.getIntrinsicWidth();
                int intrinsicHeight = image.getIntrinsicWidth();
                // The icon sits against the right edge, inset by xMarkMargin, and is centred
                // vertically: a 200 px row and a 72 px icon give a top offset of 64.
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                image.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                // Draw the delete icon
                c.save();
                // Clipping to the revealed strip keeps the icon inside it, so the icon shows only
                // as far as the row has slid.
                c.clipRect(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                image.draw(c);
                c.restore();

                // The default drawing applies dX as the row's translation, which is what makes the
                // row slide.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void setupDecoration() {

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(context.getResources().getColor(R.color.colRed));
                initiated = true;
            }

            // Draws beneath the rows on every frame, but fills red only while the item animator
            // runs, when the rows around a removed item are moving to close its gap.
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                if (!initiated) {
                    init();
                }

                if (parent.getItemAnimator().isRunning()) {
                    int left = 0;
                    int right = parent.getWidth();
                    int top = 0;
                    int bottom = 0;

                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // The first view animating up and the last view animating down
                    // determine the top and bottom of the deleted item's red background.

                    // Get the first view that is animating up, and last view that is animating down
                    int childCount = parent.getLayoutManager().getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        // A negative translationY means the view is still above its final place
                        // and is moving down; a positive one means it is moving up. The loop keeps
                        // the last view moving down and the first view moving up, whose edges
                        // bound the gap.
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    // With both present, the gap runs from the downward view's current bottom to
                    // the upward view's current top. A bottom of 400 with translation -100 and a
                    // top of 400 with translation 150 give 300 to 550.
                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    // If no view is moving vertically, top and bottom stay 0 and the fill is
                    // empty.
                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }
        });
    }
}
