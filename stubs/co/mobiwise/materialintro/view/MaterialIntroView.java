// Stand-in for MaterialIntroView (iammert, co.mobiwise.materialintro; not served by any registry):
// the intro overlay. show(activity) adds it over the activity's decor view: the screen is dimmed
// except a circle on the target, with the info text (and icon) beside it. A touch dismisses it
// (when dismissOnTouch), clicks the target when the touch is inside the circle (when
// performClick), and tells the listener. A usage id is shown once (remembered in
// PreferencesManager).
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.prefs.PreferencesManager;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.target.Target;

public class MaterialIntroView extends FrameLayout {

    private Target target;
    private Focus focusType = Focus.NORMAL;
    private FocusGravity focusGravity = FocusGravity.CENTER;
    private int targetPadding;
    private boolean dismissOnTouch;
    private boolean performClick;
    private int delayMillis;
    private String usageId;
    private MaterialIntroListener listener;

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final LinearLayout info;
    private final TextView infoText;
    private final ImageView infoIcon;

    public MaterialIntroView(Context context) {
        this(context, null);
    }

    public MaterialIntroView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialIntroView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setVisibility(INVISIBLE);
        dimPaint.setColor(0x70000000);
        path.setFillType(Path.FillType.EVEN_ODD);

        info = new LinearLayout(context);
        info.setOrientation(LinearLayout.HORIZONTAL);
        info.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(16);
        info.setPadding(pad, pad, pad, pad);
        infoIcon = new ImageView(context);
        infoIcon.setVisibility(GONE);
        info.addView(infoIcon, new LinearLayout.LayoutParams(dp(36), dp(36)));
        infoText = new TextView(context);
        infoText.setTextColor(Color.WHITE);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        infoText.setPadding(dp(8), 0, 0, 0);
        info.addView(infoText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(info, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public void setFocusType(Focus focusType) {
        this.focusType = focusType;
    }

    public void setFocusGravity(FocusGravity focusGravity) {
        this.focusGravity = focusGravity;
    }

    public void setTargetPadding(int padding) {
        this.targetPadding = padding;
    }

    public void setInfoText(CharSequence text) {
        infoText.setText(text);
    }

    public void setIcon(int drawableRes) {
        infoIcon.setImageResource(drawableRes);
        infoIcon.setVisibility(VISIBLE);
    }

    public void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }

    public void setPerformClick(boolean performClick) {
        this.performClick = performClick;
    }

    public void setDelay(int millis) {
        this.delayMillis = millis;
    }

    public void setUsageId(String usageId) {
        this.usageId = usageId;
    }

    public void setListener(MaterialIntroListener listener) {
        this.listener = listener;
    }

    /** Adds the overlay over the activity (after the delay), unless its usage id was shown. */
    public void show(final Activity activity) {
        PreferencesManager prefs = new PreferencesManager(activity);
        if (usageId != null && prefs.isDisplayed(usageId)) {
            return;
        }
        prefs.setDisplayed(usageId);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay turns visible at once after the delay, and dismiss below removes it at once;
        // the library can fade the overlay in and out instead.
        postDelayed(() -> setVisibility(VISIBLE), delayMillis);
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (listener != null) {
            listener.onUserClicked(usageId);
        }
    }

    private Point focusCenter() {
        Rect r = target.getRect();
        int[] own = new int[2];
        getLocationInWindow(own);
        int cx;
        switch (focusGravity) {
            case LEFT:
                cx = r.left + r.width() / 4;
                break;
            case RIGHT:
                cx = r.right - r.width() / 4;
                break;
            default:
                cx = r.centerX();
                break;
        }
        return new Point(cx - own[0], r.centerY() - own[1]);
    }

    private float focusRadius() {
        Rect r = target.getRect();
        float radius;
        switch (focusType) {
            case MINIMUM:
                radius = Math.min(r.width(), r.height()) / 2f;
                break;
            case ALL:
                radius = (float) Math.hypot(r.width(), r.height()) / 2f;
                break;
            default:
                radius = Math.max(r.width(), r.height()) / 2f;
                break;
        }
        return radius + targetPadding;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (target == null) {
            return;
        }
        Point c = focusCenter();
        float radius = focusRadius();
        int h = info.getMeasuredHeight();
        int y = c.y < getHeight() / 2 ? (int) (c.y + radius) : (int) (c.y - radius) - h;
        y = Math.max(0, Math.min(getHeight() - h, y));
        info.layout(0, y, getWidth(), y + h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        path.reset();
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (target != null) {
            Point c = focusCenter();
            path.addCircle(c.x, c.y, focusRadius(), Path.Direction.CW);
        }
        // Only the dim layer with its circular hole is drawn; the library can also draw an
        // animated dot on the target.
        canvas.drawPath(path, dimPaint);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (performClick && target != null && target.getView() != null) {
                Point c = focusCenter();
                if (Math.hypot(event.getX() - c.x, event.getY() - c.y) <= focusRadius()) {
                    target.getView().performClick();
                }
            }
            if (dismissOnTouch) {
                dismiss();
            }
        }
        return true;
    }
}
