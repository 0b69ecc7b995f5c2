/*
 * Lays a dimmed overlay over an activity's content with a cut-out around one target view. show()
 * waits out the delay, measures the target against the content view into frame, places the texts
 * on the roomier side and attaches itself; onDraw then reads frame on each pass. The fields set
 * through ShowTipsBuilder must be filled before that delayed task runs.
 */
package com.dravatro.datamonitor.showtipsview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tip laid over an activity's content: it dims everything but a frame around the target view
 * and shows a title, a description and a "Got it" button that removes it. Touches outside the
 * button stop at the overlay.
 */
public class ShowTipsView extends FrameLayout {

    /**
     * Package-private so ShowTipsBuilder can fill them; target has no default and is first read in
     * show()'s delayed task.
     */
    View target;
    String title = "";
    String description = "";
    int delay;

    /** The target's bounds in this view's coordinates, widened by a margin. */
    private final Rect frame = new Rect();
    private final Path dimmed = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShowTipsView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; without this the dim and the outline are never
        // painted.
        setWillNotDraw(false);
        // Being clickable, the overlay takes the touches that land on it, so views beneath get
        // none until it is removed.
        setClickable(true);
    }

    /**
     * After the delay, adds this view over the activity's content, with the texts on the side of
     * the target that has more room.
     */
    public void show(final Activity activity) {
        // The Handler uses the calling thread's looper, so show() needs a thread that has one,
        // such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                int[] contentAt = new int[2];
                int[] targetAt = new int[2];
                content.getLocationInWindow(contentAt);
                target.getLocationInWindow(targetAt);
                int margin = dp(8);
                // Window coordinates minus the content's offset give content coordinates, which
                // are this overlay's once it is attached. At density 2 (margin 16 px), a 200x50
                // target at (100, 300) with content at (0, 80) gives frame (84, 204, 316, 266).
                frame.set(targetAt[0] - contentAt[0] - margin, targetAt[1] - contentAt[1] - margin,
                        targetAt[0] - contentAt[0] + target.getWidth() + margin,
                        targetAt[1] - contentAt[1] + target.getHeight() + margin);

                FrameLayout.LayoutParams textsAt = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // With frame.centerY() 235 in 1600 px of content, 235 < 800, so the texts sit
                // below at topMargin 266 + 16 = 282; otherwise bottomMargin keeps their bottom one
                // margin above frame.top.
                if (frame.centerY() < content.getHeight() / 2) {
                    textsAt.gravity = Gravity.TOP;
                    textsAt.topMargin = frame.bottom + margin;
                } else {
                    textsAt.gravity = Gravity.BOTTOM;
                    textsAt.bottomMargin = content.getHeight() - frame.top + margin;
                }
                addView(texts(), textsAt);
                content.addView(ShowTipsView.this, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }, delay);
    }

    private View texts() {
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        texts.setPadding(dp(24), 0, dp(24), 0);

        TextView tvTitle = new TextView(getContext());
        tvTitle.setText(title);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tvTitle.setGravity(Gravity.CENTER);
        texts.addView(tvTitle);

        TextView tvDescription = new TextView(getContext());
        tvDescription.setText(description);
        tvDescription.setTextColor(Color.WHITE);
        tvDescription.setGravity(Gravity.CENTER);
        texts.addView(tvDescription);

        Button gotIt = new Button(getContext());
        gotIt.setText("Got it");
        // The parent is the content view that show() attached the overlay to.
        gotIt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(ShowTipsView.this);
            }
        });
        texts.addView(gotIt);
        return texts;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // everything but the frame is dimmed, and the frame is outlined
        dimmed.reset();
        // EVEN_ODD leaves the area inside both rectangles unfilled, cutting the frame out of the
        // full-size dim.
        dimmed.setFillType(Path.FillType.EVEN_ODD);
        dimmed.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        dimmed.addRect(frame.left, frame.top, frame.right, frame.bottom, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xCC000000);
        canvas.drawPath(dimmed, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);
    }

    private int dp(int value) {
        // Truncates: 8 dp at density 2.625 is 21 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
