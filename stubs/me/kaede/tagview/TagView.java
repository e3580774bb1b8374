// Stand-in for kaedea android-tagview (not served by any registry): lays its tags out in rows
// that wrap. Each tag is a rounded label; a deletable tag has a "×" that removes it and then tells
// the OnTagDeleteListener.
package me.kaede.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends ViewGroup and places its tags itself, whereas the library's TagView is a RelativeLayout.
 */
public class TagView extends ViewGroup {

    private final List<Tag> tags = new ArrayList<>();
    private OnTagDeleteListener deleteListener;
    private OnTagClickListener clickListener;

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The style attributes in attrs are only passed to super. The library's TagView reads its own
     * spacing and padding attributes from them, while this stub always uses 4dp gaps and 8dp by
     * 4dp tag padding.
     */
    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnTagDeleteListener(OnTagDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.clickListener = listener;
    }

    /** The tags shown, in order (a read-only view). */
    public List<Tag> getTags() {
        return Collections.unmodifiableList(tags);
    }

    public void addTag(Tag tag) {
        tags.add(tag);
        addView(createTagView(tag));
    }

    public void removeAllTags() {
        tags.clear();
        removeAllViews();
    }

    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    private GradientDrawable shape(Tag tag, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(tag.radius));
        if (tag.layoutBorderSize > 0) {
            drawable.setStroke(dp(tag.layoutBorderSize), tag.tagTextColor);
        }
        return drawable;
    }

    private View createTagView(final Tag tag) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(8), dp(4), dp(8), dp(4));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, shape(tag, tag.layoutColorPress));
        background.addState(new int[0], shape(tag, tag.layoutColor));
        item.setBackground(background);

        TextView label = new TextView(getContext());
        label.setText(tag.text);
        label.setTextColor(tag.tagTextColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
        item.addView(label);

        item.setOnClickListener(v -> {
            int position = tags.indexOf(tag);
            if (clickListener != null && position >= 0) {
                clickListener.onTagClick(tag, position);
            }
        });

        if (tag.isDeletable) {
            TextView delete = new TextView(getContext());
            delete.setText("  \u00d7");
            delete.setTextColor(tag.tagTextColor);
            delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
            delete.setContentDescription("delete");
            delete.setOnClickListener(v -> {
                int position = tags.indexOf(tag);
                if (position < 0) {
                    return;
                }
                tags.remove(position);
                removeViewAt(position);
                if (deleteListener != null) {
                    deleteListener.onTagDeleted(tag, position);
                }
            });
            item.addView(delete);
        }
        return item;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int gap = dp(4);
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), widthMode == MeasureSpec.UNSPECIFIED
                            ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            x += w + gap;
            widest = Math.max(widest, x - gap);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight;
        int width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int gap = dp(4);
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                y += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + w, y + h);
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
