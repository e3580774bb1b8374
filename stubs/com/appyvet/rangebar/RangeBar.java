// Stand-in for Appyvet Material RangeBar (not served by any registry): a bar of ticks from
// tickStart to tickEnd (step tickInterval, default 1) with a left and a right pin. In single-pin
// use (setSeekPinByValue, or layout attribute rangeBar="false") the left pin stays at tickStart.
// Pins move by dragging or by the setters; each change is reported to the
// OnRangeBarChangeListener. Optional layout attributes (app namespace): tickStart, tickEnd,
// tickInterval, rangeBar.
package com.appyvet.rangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    private float tickStart = 1;
    private float tickEnd = 5;
    private float tickInterval = 1;
    private int leftIndex;
    private int rightIndex;
    private OnRangeBarChangeListener listener;
    private boolean rangeBar = true;
    private boolean draggingLeft;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            tickStart = readFloat(context, attrs, "tickStart", tickStart);
            tickEnd = readFloat(context, attrs, "tickEnd", tickEnd);
            tickInterval = readFloat(context, attrs, "tickInterval", tickInterval);
            rangeBar = !"false".equals(readString(context, attrs, "rangeBar"));
        }
        if (tickInterval <= 0) {
            tickInterval = 1;
        }
        leftIndex = 0;
        rightIndex = getTickCount() - 1;
        barPaint.setColor(0xFFCCCCCC);
        barPaint.setStrokeWidth(dp(2));
        pinPaint.setColor(0xFF0099CC);
    }

    /**
     * The attribute's value as text: through the app's declared attr of that name when there is
     * one (typed values come back as e.g. "220.0" / "false"), else by name in the app namespace.
     */
    private static String readString(Context context, AttributeSet attrs, String name) {
        int attrId = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        if (attrId != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attrId});
            try {
                if (a.hasValue(0)) {
                    TypedValue value = new TypedValue();
                    a.getValue(0, value);
                    CharSequence text = value.coerceToString();
                    return text != null ? text.toString() : null;
                }
            } finally {
                a.recycle();
            }
        }
        String value = attrs.getAttributeValue(RES_AUTO, name);
        if (value == null) {
            value = attrs.getAttributeValue("http://schemas.android.com/apk/res/" + context.getPackageName(), name);
        }
        return value;
    }

    private static float readFloat(Context context, AttributeSet attrs, String name, float def) {
        String value = readString(context, attrs, name);
        if (value == null) {
            return def;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private int getTickCount() {
        return Math.max(1, (int) ((tickEnd - tickStart) / tickInterval) + 1);
    }

    private String valueAt(int index) {
        float value = tickStart + index * tickInterval;
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    private boolean indexOutOfRange(int index) {
        return index < 0 || index >= getTickCount();
    }

    private void pinsChanged(int newLeft, int newRight) {
        boolean changed = newLeft != leftIndex || newRight != rightIndex;
        leftIndex = newLeft;
        rightIndex = newRight;
        invalidate();
        if (changed && listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, valueAt(leftIndex), valueAt(rightIndex));
        }
    }

    private void ticksChanged() {
        // Bad ticks are skipped without a word and the pins are kept. This stub also accepts a
        // single tick. The library's setTickStart and setTickEnd throw IllegalArgumentException
        // when fewer than two ticks would result.
        if (tickInterval <= 0 || tickEnd < tickStart) {
            return;
        }
        int max = getTickCount() - 1;
        pinsChanged(Math.min(leftIndex, max), Math.min(max, Math.max(rightIndex, 0)));
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        ticksChanged();
    }

    public float getTickStart() {
        return tickStart;
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        ticksChanged();
    }

    public float getTickEnd() {
        return tickEnd;
    }

    public String getLeftPinValue() {
        return valueAt(leftIndex);
    }

    public String getRightPinValue() {
        return valueAt(rightIndex);
    }

    /** Throws IllegalArgumentException when a value is outside the ticks or left > right. */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        int left = Math.round((leftPinValue - tickStart) / tickInterval);
        int right = Math.round((rightPinValue - tickStart) / tickInterval);
        if (indexOutOfRange(left) || indexOutOfRange(right) || left > right) {
            throw new IllegalArgumentException("Pin values " + leftPinValue + ", " + rightPinValue
                    + " are out of range [" + tickStart + ", " + tickEnd + "]");
        }
        pinsChanged(left, right);
    }

    /** Single-pin use: moves the right pin. Throws IllegalArgumentException outside the ticks. */
    public void setSeekPinByValue(float pinValue) {
        int index = Math.round((pinValue - tickStart) / tickInterval);
        if (indexOutOfRange(index)) {
            throw new IllegalArgumentException("Pin value " + pinValue
                    + " is out of range [" + tickStart + ", " + tickEnd + "]");
        }
        rangeBar = false;
        pinsChanged(0, index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) dp(48), heightMeasureSpec);
        int width = resolveSize((int) dp(200), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float left() {
        return getPaddingLeft() + dp(12);
    }

    private float usableWidth() {
        return Math.max(1, getWidth() - getPaddingRight() - dp(12) - left());
    }

    private float xOf(int index) {
        int max = getTickCount() - 1;
        return left() + (max == 0 ? 0 : usableWidth() * index / max);
    }

    private int indexAt(float x) {
        int max = getTickCount() - 1;
        int index = Math.round((x - left()) / usableWidth() * max);
        return Math.max(0, Math.min(max, index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only a line and two circles. The library also draws the tick marks, a coloured bar
        // between the pins and pins that show their values.
        float y = getHeight() / 2f;
        canvas.drawLine(left(), y, left() + usableWidth(), y, barPaint);
        canvas.drawCircle(xOf(leftIndex), y, dp(8), pinPaint);
        canvas.drawCircle(xOf(rightIndex), y, dp(8), pinPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int index = indexAt(event.getX());
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            draggingLeft = rangeBar && (Math.abs(index - leftIndex) < Math.abs(index - rightIndex)
                    || (leftIndex == rightIndex && index < leftIndex));
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // the touched pin follows the touch point
            if (draggingLeft) {
                pinsChanged(Math.min(index, rightIndex), rightIndex);
            } else {
                pinsChanged(leftIndex, Math.max(index, leftIndex));
            }
        }
        return true;
    }
}
