// Stand-in for the usuraknob library's KnobView (not served by the registries here): a small rotary
// knob. Angles run clockwise from minAngle at the bottom-left to maxAngle at the bottom-right, with
// the unused gap centred at the bottom.
package pro.usura.usuraknob;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class KnobView extends View {
    private final float minAngle = 0f;
    private final float maxAngle = 300f;
    private float currentAngle = minAngle;
    private KnobListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getMinAngle() {
        return minAngle;
    }

    public float getMaxAngle() {
        return maxAngle;
    }

    /** Clamps and shows the angle; the listener is not told. */
    public void setCurrentAngle(float angle) {
        currentAngle = Math.max(minAngle, Math.min(maxAngle, angle));
        invalidate();
    }

    public void setListener(KnobListener listener) {
        this.listener = listener;
    }

    /** Compass bearing (clockwise from straight up) of knob angle minAngle. */
    private float startBearing() {
        return 180f + (360f - (maxAngle - minAngle)) / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - getWidth() / 2f;
            float dy = event.getY() - getHeight() / 2f;
            float bearing = (float) Math.toDegrees(Math.atan2(dx, -dy));
            float sweep = ((bearing - startBearing()) % 360f + 360f) % 360f;
            float span = maxAngle - minAngle;
            float angle;
            if (sweep <= span) {
                angle = minAngle + sweep;
            } else {
                // In the gap at the bottom: stay at the end nearer the current position.
                angle = currentAngle - minAngle > span / 2f ? maxAngle : minAngle;
            }
            if (angle != currentAngle) {
                currentAngle = angle;
                invalidate();
                if (listener != null) {
                    listener.onAngleChanged(currentAngle);
                }
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - 2f;
        if (radius <= 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, radius / 12f));
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        double bearing = Math.toRadians(startBearing() + currentAngle - minAngle);
        paint.setColor(Color.WHITE);
        canvas.drawLine(cx, cy,
                cx + (float) (Math.sin(bearing) * radius * 0.8),
                cy - (float) (Math.cos(bearing) * radius * 0.8), paint);
    }
}
