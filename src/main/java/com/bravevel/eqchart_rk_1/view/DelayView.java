/*
 * Draws a padded grid of three nested rounded rectangles, a draggable marker bitmap, and fans of
 * concentric arcs from each grid corner toward the marker. It turns the marker position into four
 * per-corner delays. The first onDraw calls updateLayout, which caches the grid bounds, the four
 * corner ArcNodes and the arc scale that later draws and touches rely on. A down event near the
 * marker starts a drag; each move is clamped inside the grid. computeDelays then uses the real
 * room size from setWidthReal and setHeightReal, reports to the DelayListener, and the view
 * redraws.
 */
package com.bravevel.eqchart_rk_1.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.bravevel.eqchart_rk_1.R;

public class DelayView extends View implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener
{
    private DelayListener listener;
    private Paint gridPaint;
    private Paint fanPaint;
    private Paint bitmapPaint;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private int viewWidth;
    private int viewHeight;

    /**
     * Grid bounds in view pixels, the padding edges of the view, set once by updateLayout.
     */
    public float gridLeft;
    public float gridRight;
    private float gridWidth;

    public float gridTop;
    public float gridBottom;
    private float gridHeight;

    /**
     * Half the grid width and height, in the same frame as the tracer, so they give the tracer
     * position for the grid centre.
     */
    private float centerX;
    private float centerY;

    public DelayTracer tracer;
    private PointF touchPoint;

    RectF arcRect;
    ArcNode[] nodes;

    Bitmap normalBitmap;
    Bitmap pressBitmap;

    /**
     * maxRadius is the corner-to-centre distance of a tracer resting against both walls of a
     * corner, radius times root 2; maxDistance is the grid diagonal. Their difference scales arc
     * spread and ring spacing in drawFan.
     */
    private float maxRadius;
    private float maxDistance;

    /**
     * Real room width and height passed to computeDelays; while both stay 0 every delay comes out
     * 0.
     */
    private float widthReal;
    private float heightReal;

    /**
     * Public; while true, updateLayout keeps the cached geometry.
     */
    public boolean initialized = false;

    /**
     * One grid corner (view pixels) and the arc ring drawn from it toward the tracer.
     */
    public static final class ArcNode
    {
        // Canvas degrees (clockwise from +x) that point into the grid from each corner: top-left,
        // top-right, bottom-left, bottom-right.
        static float[] minAngles = {0, 90, -90, 180};
        static float[] maxAngles = {90, 180, 0, 270};

        /**
         * index picks the corner's entry in minAngles and maxAngles; distance is the pixel gap to
         * the tracer less two tracer radii; angle, startAngle and endAngle are canvas degrees.
         */
        public int index = 0;
        public float x = 0;
        public float y = 0;
        public float distance = 0;
        public float angle = 0;
        public float startAngle = 0;
        public float endAngle = 0;
        public PointF arcStart;
        public PointF arcEnd;
        public boolean active = false;
        public boolean hasArc = false;
        public boolean selected = false;
        public boolean visible = false;

        ArcNode(int index, float x, float y)
        {
            this.index = index;
            this.x = x;
            this.y = y;
            arcStart = new PointF();
            arcEnd = new PointF();
        }
    }

    /**
     * The draggable listening position. Its centre is relative to the grid origin.
     */
    public final class DelayTracer
    {
        /**
         * 20 dp in pixels: on a density-2 screen this is 40 px and margin 20 px. It is also half
         * the side of the bitmap square.
         */
        public float radius = 20 * getResources().getDisplayMetrics().density;
        // extra hit slop around the bitmap when grabbing
        public float margin = radius / 2;
        public boolean dragging = false;
        /**
         * Start at (0, 0), the grid's top-left corner, until a drag moves them.
         */
        private float x;
        private float y;

        public float getX()
        {
            return x;
        }

        public float getY()
        {
            return y;
        }

        public void setX(float x)
        {
            this.x = x;
        }

        public void setY(float y)
        {
            this.y = y;
        }
    }

    /**
     * One sweep step of DelayFragment's position solve: the crossing of the speaker circles on the
     * left side (1), bottom (2), right side (3) and top (4), in cabin mm.
     */
    public final class Crossing
    {
        public double x1, y1, x2, y2, x3, y3, x4, y4;
        public boolean found1, found2, found3, found4;
    }

    /**
     * Path length in mm added to every speaker's residual distance at sweep step i (0..999); it
     * reaches 1198.8, beyond the 1133.6 from the cabin's centre to its corners.
     */
    public static double sweepOffset(int i)
    {
        return i * 1.2;
    }

    /**
     * Converts a delay value to a distance: delay 100 gives 100 × 0.021 × 346 / 2 = 363.3.
     */
    public static double delayToDistance(int delay)
    {
        return (delay * 0.021 * 346 / 2);
    }

    // Converts the tracer position into per-corner delays using the real room size.
    private void computeDelays(float widthSpin, float heightSpin)
    {
        float[] distances = new float[4];
        float[] separates = new float[4];
        int[] delays = new int[4];

        // The tracer centre is clamped to [radius, size - radius], so subtracting the radius maps
        // a coordinate onto 0..gridRealW or 0..gridRealH before it is scaled to room units.
        float gridRealW = gridWidth - tracer.radius * 2;
        float gridRealH = gridHeight - tracer.radius * 2;

        // Squared room distances from the tracer to the top [0], left [1], bottom [2] and right
        // [3] walls.
        separates[0] = (float)Math.pow((tracer.getY() - tracer.radius) * (heightSpin / gridRealH), 2);
        separates[1] = (float)Math.pow((tracer.getX() - tracer.radius) * (widthSpin / gridRealW), 2);
        separates[2] = (float)Math.pow(heightSpin / gridRealH * (gridHeight - tracer.getY() - tracer.radius), 2);
        separates[3] = (float)Math.pow(widthSpin / gridRealW * (gridWidth - tracer.getX() - tracer.radius), 2);

        // Corner distances by Pythagoras: [0] top-left, [1] top-right, [2] bottom-left, [3]
        // bottom-right, the same order as nodes.
        distances[0] = (float)Math.sqrt(separates[0] + separates[1]);
        distances[1] = (float)Math.sqrt(separates[0] + separates[3]);
        distances[2] = (float)Math.sqrt(separates[1] + separates[2]);
        distances[3] = (float)Math.sqrt(separates[2] + separates[3]);

        float minimum = distances[0];
        for (int i = 1; i < 4; i++)
        {
            if (minimum > distances[i])
            {
                minimum = distances[i];
            }
        }

        if (minimum > 0)
        {
            for (int i = 0; i < 4; i++)
            {
                distances[i] -= minimum;
            }
        }

        float maximum = distances[0];
        for (int i = 1; i < 4; i++)
        {
            if (maximum < distances[i])
            {
                maximum = distances[i];
            }
        }

        // Each delay is the maximum minus that corner's distance, so the farthest corner gets 0
        // and nearer ones wait longer. E.g. distances 1.0, 1.5, 2.0, 2.5 give 1.5, 1.0, 0.5, 0 and
        // delays 4335, 2890, 1445, 0 after the int cast truncates.
        for (int i = 0; i < 4; i++)
        {
            distances[i] = maximum - distances[i];
            delays[i] = (int)(distances[i] * 1000 * 1000 / 346);
        }

        // A listener must be set before the first drag, since it is called here without a null
        // check.
        listener.onDelaysChanged(delays);
    }

    private void drawFan(Canvas canvas)
    {
        // Pixel distance from each corner to the tracer centre. Tracer x and y are grid-relative
        // and the corners sit on the grid edges, so no padding offset enters.
        nodes[0].distance = (float)Math.sqrt(Math.pow(tracer.getX(), 2) + Math.pow(tracer.getY(), 2));
        nodes[1].distance = (float)Math.sqrt(Math.pow(gridWidth - tracer.getX(), 2) + Math.pow(tracer.getY(), 2));
        nodes[2].distance = (float)Math.sqrt(Math.pow(tracer.getX(), 2) + Math.pow(gridHeight - tracer.getY(), 2));
        nodes[3].distance = (float)Math.sqrt(Math.pow(gridWidth - tracer.getX(), 2) + Math.pow(gridHeight - tracer.getY(), 2));

        for (int i = 0; i < 4; i++)
        {
            // Takes two tracer radii off so the rings stop short of the marker, floored at 0.
            nodes[i].distance = (nodes[i].distance > tracer.radius * 2? nodes[i].distance - tracer.radius * 2 : 0);

            float xx = nodes[i].x;
            float yy = nodes[i].y;
            // Tracer centre in view pixels, to compare with the corner's view coordinates.
            float xy = tracer.getX() + gridLeft;
            float yx = tracer.getY() + gridTop;
            // Base angle of 0 to 90 degrees from the absolute offsets; the branches below turn it
            // toward the tracer in canvas angles, which grow clockwise because y points down.
            float angle = (float)(Math.atan2(Math.abs(yx - yy), Math.abs(xy - xx)) / Math.PI * 180);

            if (xy > xx && yx > yy)
            {
                // angle is already measured in the right quadrant
            }
            else if (xy < xx && yx > yy)
            {
                // E.g. top-right corner with the tracer 30 px left and 30 px below: base 45
                // becomes 135.
                angle = 180 - angle;
            }
            else if (xy > xx && yx < yy)
            {
                angle = 0 - angle;
            }
            else if (xy < xx && yx < yy)
            {
                angle = 180 + angle;
            }
            else
            {
                // A tracer level with the corner, or straight above or below it, gets angle 0.
                angle = 0;
            }

            nodes[i].angle = angle;

            // Spread in degrees grows from about 10 near maxRadius to 15 at maxDistance; a
            // distance halfway between them gives 12.5.
            float spread = 10 + (nodes[i].distance - maxRadius) / (maxDistance - maxRadius) * 5;
            // Clamps each side to the corner's range so the fan stays inside the grid; e.g.
            // top-left with angle 88 and spread 12 keeps start 82 and clips end from 94 to 90.
            if ((nodes[i].angle - spread / 2) < ArcNode.minAngles[nodes[i].index])
            {
                nodes[i].startAngle = ArcNode.minAngles[nodes[i].index];
            }
            else
            {
                nodes[i].startAngle = nodes[i].angle - spread / 2;
            }

            if ((nodes[i].angle + spread / 2) > ArcNode.maxAngles[nodes[i].index])
            {
                nodes[i].endAngle = ArcNode.maxAngles[nodes[i].index];
            }
            else
            {
                nodes[i].endAngle = spread / 2 + nodes[i].angle;
            }

        }

        for (int i = 0; i < 4; i++)
        {
            // Points where a ring of radius distance meets the fan's start and end angles, stored
            // on the node.
            setPointOnArc(nodes[i].arcStart, nodes[i].x, nodes[i].y, nodes[i].distance, nodes[i].startAngle);
            setPointOnArc(nodes[i].arcEnd, nodes[i].x, nodes[i].y, nodes[i].distance, nodes[i].endAngle);
        }

        int arcs = 0;
        // Ring spacing is a 24th of maxDistance minus maxRadius, and a corner gets floor(distance
        // / arcInterval) rings; e.g. interval 20 and distance 75 give rings at 20, 40 and 60.
        float arcInterval = (maxDistance - maxRadius) / 24;

        Path path = new Path();
        for (int i = 0; i < 4; i++)
        {
            arcs = (int)(nodes[i].distance / arcInterval);
            for (int j = 0; j < arcs; j++)
            {
                float radius = (j + 1) * arcInterval;

                arcRect.set(nodes[i].x - radius, nodes[i].y - radius, nodes[i].x + radius, radius + nodes[i].y);
                // forceMoveTo true starts each arc as its own contour, so no line joins one ring
                // to the next; the sweep is end minus start degrees, clockwise.
                path.arcTo(arcRect, nodes[i].startAngle, nodes[i].endAngle - nodes[i].startAngle, true);
            }
        }

        // The rings of all four corners go out in a single stroked path.
        canvas.drawPath(path, fanPaint);
    }

    /**
     * Point at the given radius and canvas angle from (cx, cy); 90 degrees points down since y
     * grows downward.
     */
    private static void setPointOnArc(PointF point, float cx, float cy, float radius, float degree)
    {
        point.set((float)(cx + radius * Math.cos(degree * Math.PI / 180)),
                (float)(cy + radius * Math.sin(degree * Math.PI / 180)));
    }

    public float getCenterX()
    {
        return centerX;
    }

    public float getCenterY()
    {
        return centerY;
    }

    public float getDelayTracerX()
    {
        return tracer.getX();
    }

    public float getDelayTracerY()
    {
        return tracer.getY();
    }

    public void setHeightReal(float heightReal)
    {
        this.heightReal = heightReal;
    }

    public void setWidthReal(float widthReal)
    {
        this.widthReal = widthReal;
    }

    public void setDelayViewListener(DelayListener listener)
    {
        this.listener = listener;
    }

    public DelayView(Context context)
    {
        super(context);

        init(context);
    }

    public DelayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context);
    }

    public DelayView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context)
    {
        touchPoint = new PointF(0f, 0f);
        tracer = new DelayTracer();

        nodes = new ArcNode[4];
        arcRect = new RectF();

        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setIsLongpressEnabled(false);
        scaleDetector = new ScaleGestureDetector(context, this);

        bitmapPaint = new Paint();

        normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.music_normal);
        pressBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.music_press);

        bitmapPaint.setAntiAlias(true);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(2);
        gridPaint.setColor(getResources().getColor(R.color.color_delay_view_line));
        gridPaint.setAntiAlias(true);

        fanPaint = new Paint();
        fanPaint.setStyle(Paint.Style.STROKE);
        fanPaint.setStrokeWidth(4);
        fanPaint.setColor(getResources().getColor(R.color.color_delay_view_fan_shaped));
        fanPaint.setAntiAlias(true);
    }

    /**
     * EXACTLY keeps the given size. UNSPECIFIED and AT_MOST both yield 0, because result starts at
     * 0 and min(0, size) is 0, so the view gets a nonzero size only when the layout fixes it.
     */
    private static int measureSize(int paramInt)
    {
        int result = 0;

        int specMode = MeasureSpec.getMode(paramInt);
        int specSize = MeasureSpec.getSize(paramInt);

        switch (specMode)
        {
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;

        case MeasureSpec.UNSPECIFIED:
            result = 0;
            break;

        case MeasureSpec.AT_MOST:
            result = Math.min(result, specSize);
            break;

        default:
            break;
        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = measureSize(widthMeasureSpec);
        int height = measureSize(heightMeasureSpec);

        new StringBuilder().append("onMeasure width: ").append(width).append(" height: ").append(height);

        setMeasuredDimension(width, height);
    }

    /**
     * The body runs only while initialized is false, so the grid, nodes and scale come from the
     * size seen at the first call; onDraw calls it after layout has set getWidth and getHeight.
     */
    public final void updateLayout()
    {
        if (!initialized)
        {
            viewWidth = getWidth();
            viewHeight = getHeight();

            gridLeft = getPaddingLeft();
            gridRight = viewWidth - getPaddingRight();
            gridWidth = gridRight - gridLeft;

            gridTop = getPaddingTop();
            gridBottom = viewHeight - getPaddingBottom();
            gridHeight = gridBottom - gridTop;

            centerX = gridWidth / 2;
            centerY = gridHeight / 2;

            new StringBuilder().append("width: ").append(viewWidth).append(" height: ").append(viewHeight);
            new StringBuilder().append("xGridStart: ").append(gridLeft).append(" xGridEnd: ").append(gridRight);
            new StringBuilder().append("yGridStart: ").append(gridTop).append(" yGridEnd: ").append(gridBottom);
            new StringBuilder().append("xGridTotal: ").append(gridWidth).append(" yGridTotal: ").append(gridHeight);

            // Corner nodes in view pixels, with index matching the ArcNode angle tables.
            nodes[0] = new ArcNode(0, gridLeft, gridTop);
            nodes[1] = new ArcNode(1, gridRight, gridTop);
            nodes[2] = new ArcNode(2, gridLeft, gridBottom);
            nodes[3] = new ArcNode(3, gridRight, gridBottom);

            maxRadius = (float)Math.sqrt(Math.pow(tracer.radius, 2) * 2);
            maxDistance = (float)Math.sqrt(Math.pow(gridWidth, 2) + Math.pow(gridHeight, 2));

            initialized = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        updateLayout();

        RectF rectF = new RectF();
        // Rectangles are inset by a tenth of the grid width on every side, also vertically; e.g. a
        // grid width of 500 gives insets of 0, 50 and 100 px.
        float interval = gridWidth / 10;

        for (int i = 0; i < 3; i++)
        {
            // The outermost rectangle is inset 2 px so its 2 px stroke stays inside the view.
            if (i == 0)
            {
                rectF.set(gridLeft + interval * i + 2, gridTop + interval * i + 2, gridRight - interval * i - 2, gridBottom - interval * i - 2);
            }
            else
            {
                rectF.set(gridLeft + interval * i, gridTop + interval * i, gridRight - interval * i, gridBottom - interval * i);
            }

            canvas.drawRoundRect(rectF, 10, 10, gridPaint);
        }

        // The fan is drawn after the grid and before the marker, so the marker covers the ends of
        // the rings.
        drawFan(canvas);

        // Square of side two radii centred on the tracer in view pixels; the whole bitmap (null
        // source) is scaled into it.
        Rect src = new Rect((int)(gridLeft + tracer.getX() - tracer.radius), (int)(gridTop + tracer.getY() - tracer.radius),
                (int)(gridLeft + tracer.getX() + tracer.radius), (int)(gridTop + tracer.getY() + tracer.radius));

        if (tracer.dragging)
        {
            canvas.drawBitmap(pressBitmap, null, src, bitmapPaint);
        }
        else
        {
            canvas.drawBitmap(normalBitmap, null, src, bitmapPaint);
        }
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        new StringBuilder().append("GestureDetector --- onDown --- x: ").append(e.getX()).append(" y: ").append(e.getY());

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        new StringBuilder().append("GestureDetector --- onFling velocityX: ").append(velocityX).append(" velocityY: ").append(velocityY);

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        new StringBuilder().append("GestureDetector --- onScroll e2-x: ").append(e2.getX()).append(" e2-y: ").append(e2.getY());
        new StringBuilder().append("GestureDetector --- onScroll distanceX: ").append(distanceX).append(" distanceY: ").append(distanceY);

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        // Compares the raw action, so multi-touch pointer events fall to default and are ignored.
        switch (motionEvent.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        {
            new StringBuilder("tracer XAxis: ").append(gridLeft + tracer.getX()).append(" YAxis: ").append(gridTop + tracer.getY());

            // The hit box is the marker square widened by margin on each side; e.g. radius 40 and
            // margin 20 give a 120 px square.
            float xMin = gridLeft + (tracer.getX() - tracer.radius - tracer.margin);
            float xMax = gridLeft + (tracer.getX() + tracer.radius + tracer.margin);
            float yMin = gridTop + (tracer.getY() - tracer.radius - tracer.margin);
            float yMax = gridTop + (tracer.getY() + tracer.radius + tracer.margin);

            // A hit starts the drag; elsewhere only the touch point is stored and the marker stays
            // put.
            if (motionEvent.getX() >= xMin && motionEvent.getX() <= xMax && motionEvent.getY() >= yMin && motionEvent.getY() <= yMax)
            {
                tracer.dragging = true;
            }
            else
            {
                touchPoint.set(motionEvent.getX(), motionEvent.getY());
            }

            break;
        }

        case MotionEvent.ACTION_UP:
        {
            // Any up event ends dragging, wherever the gesture started, and the tracer is
            // redrawn released.
            tracer.dragging = false;
            invalidate();
            break;
        }

        case MotionEvent.ACTION_MOVE:
        {
            new StringBuilder().append("--- onTouchMove --- x: ").append(motionEvent.getX()).append(" y: ").append(motionEvent.getY());

            // Moves count only after a down event hit the marker.
            if (tracer.dragging)
            {
                float x = motionEvent.getX();
                float y = motionEvent.getY();

                // Clamps so the marker's edge stays in the grid, with tracer x in [radius,
                // gridWidth - radius]; e.g. gridLeft 10 and radius 20 turn a touch at x 15 into
                // tracer x 20.
                if (x <= gridLeft + tracer.radius)
                {
                    tracer.setX(tracer.radius);
                }
                else if (x >= gridRight - tracer.radius)
                {
                    tracer.setX(gridWidth - tracer.radius);
                }
                else
                {
                    tracer.setX(x - gridLeft);
                }

                // Same clamp vertically, to [radius, gridHeight - radius].
                if (y <= gridTop + tracer.radius)
                {
                    tracer.setY(tracer.radius);
                }
                else if (y >= gridBottom - tracer.radius)
                {
                    tracer.setY(gridHeight - tracer.radius);
                }
                else
                {
                    tracer.setY(y - gridTop);
                }

                new StringBuilder().append("--- delayTracer --- x: ").append(tracer.getX()).append(" y: ").append(tracer.getY());

                // Delays are recomputed on every move step, then the view redraws the marker and
                // fans.
                computeDelays(widthReal, heightReal);
                invalidate();
            }

            break;
        }

        default:
        {
            break;
        }
        }

        // Returning true for every action keeps the MOVE and UP events of the gesture coming to
        // this view.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        if (detector.isInProgress())
        {
            detector.getScaleFactor();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            new StringBuilder().append("OnScaleGestureListener --- xFocus: ").append(focusX).append(" yFocus: ").append(focusY);
        }

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
    }
}
