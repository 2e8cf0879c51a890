// Replacement for me.toptas.fancyshowcase (not served here): a dimmed overlay over the activity with a title by the focused view; a tap dismisses it.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FancyShowCaseView extends FrameLayout {

    private final Activity activity;
    private final View focusView;
    private final FocusShape shape;
    private final TextView titleView;
    private final RectF focusRect = new RectF();
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    FancyShowCaseQueue queue;

    private FancyShowCaseView(Activity activity, String title, View focusView, FocusShape shape) {
        super(activity);
        this.activity = activity;
        this.focusView = focusView;
        this.shape = shape;
        setBackgroundColor(0xB3000000);
        setWillNotDraw(false);
        setClickable(true);
        setContentDescription(title);
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(Color.WHITE);
        outline.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        titleView.setPadding(pad, pad, pad, pad);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /** Adds the overlay to the activity's window. */
    void show() {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        if (getParent() == null) {
            root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Removes the overlay and lets its queue show the next one. */
    void dismiss() {
        // The overlay is removed at once in this stub, without the exit animation the real view
        // plays.
        removeFromWindow();
        if (queue != null) {
            queue.onDismissed(this);
        }
    }

    void removeFromWindow() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        focusRect.setEmpty();
        if (focusView != null && focusView.isShown()) {
            int[] mine = new int[2];
            int[] target = new int[2];
            getLocationInWindow(mine);
            focusView.getLocationInWindow(target);
            float x = target[0] - mine[0];
            float y = target[1] - mine[1];
            focusRect.set(x, y, x + focusView.getWidth(), y + focusView.getHeight());
        }
        int height = bottom - top;
        float titleTop;
        if (focusRect.isEmpty()) {
            titleTop = (height - titleView.getHeight()) / 2f;
        } else if (focusRect.bottom + titleView.getHeight() <= height) {
            titleTop = focusRect.bottom;
        } else {
            titleTop = Math.max(0, focusRect.top - titleView.getHeight());
        }
        titleView.setY(titleTop);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (focusRect.isEmpty()) {
            return;
        }
        // This stub only draws a white outline over the dimmed background, whereas the real
        // library clears a see-through hole around the focused view.
        if (shape == FocusShape.ROUNDED_RECTANGLE) {
            float r = 12 * getResources().getDisplayMetrics().density;
            canvas.drawRoundRect(focusRect, r, r, outline);
        } else {
            float radius = Math.max(focusRect.width(), focusRect.height()) / 2f;
            canvas.drawCircle(focusRect.centerX(), focusRect.centerY(), radius, outline);
        }
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private View focusView;
        private FocusShape shape = FocusShape.CIRCLE;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder focusOn(View view) {
            this.focusView = view;
            return this;
        }

        public Builder focusShape(FocusShape shape) {
            this.shape = shape;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(activity, title, focusView, shape);
        }
    }
}
