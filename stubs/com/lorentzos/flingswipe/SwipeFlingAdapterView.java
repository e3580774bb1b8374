// Stand-in for Diolor Swipecards (com.lorentzos.flingswipe, not served by any registry): an
// AdapterView showing the first items of its adapter as a stack of cards, item 0 on top. When the
// top card leaves (drag, or getTopCardListener().selectLeft()/selectRight()) the fling listener
// hears removeFirstObjectInAdapter() and then onLeftCardExit/onRightCardExit(item); after each
// change of the adapter's data, onAdapterAboutToEmpty(count) is told (on the main looper) while
// count <= the min stack size.
package com.lorentzos.flingswipe;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public class SwipeFlingAdapterView extends AdapterView<Adapter> {

    public interface onFlingListener {
        void removeFirstObjectInAdapter();

        void onLeftCardExit(Object dataObject);

        void onRightCardExit(Object dataObject);

        void onAdapterAboutToEmpty(int itemsInAdapter);

        void onScroll(float scrollProgressPercent);
    }

    public interface OnItemClickListener {
        void onItemClicked(int itemPosition, Object dataObject);
    }

    private Adapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged();
        }

        @Override
        public void onInvalidated() {
            dataChanged();
        }
    };
    private int maxVisible = 4;
    private int minStackInAdapter = 6;
    private onFlingListener flingListener;
    private OnItemClickListener itemClickListener;
    private View topCard;
    private FlingCardListener topCardListener;
    private boolean inLayout;
    private boolean emptyCheckPending;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SwipeFlingAdapterView(Context context) {
        this(context, null);
    }

    public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeFlingAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        dataChanged();
    }

    public void setMaxVisible(int maxVisible) {
        this.maxVisible = maxVisible;
        requestLayout();
    }

    public void setMinStackInAdapter(int minStackInAdapter) {
        this.minStackInAdapter = minStackInAdapter;
    }

    public void setFlingListener(onFlingListener listener) {
        this.flingListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /** The top card's view, or null without cards. */
    @Override
    public View getSelectedView() {
        return topCard;
    }

    @Override
    public void setSelection(int position) {
        throw new UnsupportedOperationException("Not supported");
    }

    /** Moves the top card; selectLeft/selectRight send it off. Null without cards. */
    public FlingCardListener getTopCardListener() {
        if (topCardListener == null) {
            layoutCards();
        }
        return topCardListener;
    }

    private void dataChanged() {
        if (!emptyCheckPending) {
            emptyCheckPending = true;
            mainHandler.post(this::checkAboutToEmpty);
        }
        layoutCards();
        requestLayout();
        invalidate();
    }

    private final FlingCardListener.FlingListener cardCallbacks = new FlingCardListener.FlingListener() {
        @Override
        public void onCardExited(boolean toLeft, Object dataObject) {
            topCard = null;
            topCardListener = null;
            if (flingListener != null) {
                flingListener.removeFirstObjectInAdapter();
                if (toLeft) {
                    flingListener.onLeftCardExit(dataObject);
                } else {
                    flingListener.onRightCardExit(dataObject);
                }
            }
        }

        @Override
        public void onClick(Object dataObject) {
            if (itemClickListener != null) {
                itemClickListener.onItemClicked(0, dataObject);
            }
        }

        @Override
        public void onScroll(float scrollProgressPercent) {
            if (flingListener != null) {
                flingListener.onScroll(scrollProgressPercent);
            }
        }
    };

    /** Rebuilds the stack: item 0 is the last child, drawn on top. */
    private void layoutCards() {
        if (inLayout) {
            return;
        }
        inLayout = true;
        try {
            removeAllViewsInLayout();
            topCard = null;
            topCardListener = null;
            int count = adapter == null ? 0 : adapter.getCount();
            int shown = Math.min(count, maxVisible);
            for (int position = shown - 1; position >= 0; position--) {
                View card = adapter.getView(position, null, this);
                LayoutParams lp = card.getLayoutParams();
                if (lp == null) {
                    lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(card, -1, lp, true);
                measureCard(card);
                if (position == 0) {
                    topCard = card;
                    topCardListener = new FlingCardListener(card, adapter.getItem(0), cardCallbacks);
                    card.setOnTouchListener(topCardListener);
                }
            }
            if (getWidth() > 0) {
                placeCards();
            }
        } finally {
            inLayout = false;
        }
    }

    private void checkAboutToEmpty() {
        emptyCheckPending = false;
        int count = adapter == null ? 0 : adapter.getCount();
        if (flingListener != null && count <= minStackInAdapter) {
            flingListener.onAdapterAboutToEmpty(count);
        }
    }

    private void measureCard(View card) {
        int w = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        int h = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        card.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    private void placeCards() {
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            measureCard(card);
            card.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + card.getMeasuredWidth(), getPaddingTop() + card.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeCards();
    }

    @Override
    public void requestLayout() {
        if (!inLayout) {
            super.requestLayout();
        }
    }
}
