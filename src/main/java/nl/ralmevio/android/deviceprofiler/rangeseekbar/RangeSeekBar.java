/*
 * Keeps a selected minimum and maximum inside an absolute int range and maps values to x positions
 * along a track inset by one thumb radius at each end. The setters clamp values and keep the
 * minimum no greater than the maximum. Touch events choose a thumb on down, move it through
 * valueAt on down, move and up, and clear it on up or cancel. onDraw and the touch handling both
 * use positionOf, so where a thumb is drawn is where it is grabbed. The listener receives the pair
 * from notifyListener, after each move when notifyWhileDragging is set and on every up or cancel.
 */
package nl.ralmevio.android.deviceprofiler.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar over an int range with two thumbs, the selected minimum and maximum, that the user drags.
 * The listener hears the selection while dragging when asked to, and always when a thumb is let go.
 */
public class RangeSeekBar extends View
{
    public interface OnRangeSeekBarChangeListener
    {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, int minValue, int maxValue);
    }

    /**
     * pressedThumb holds one of these three values; while it is NO_THUMB, move and up events
     * change nothing.
     */
    private static final int NO_THUMB = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Besides sizing the thumbs, the radius insets the track at both ends, so a thumb at the
     * absolute minimum or maximum is drawn whole.
     */
    private final float thumbRadius;
    private int absoluteMin = 0;
    private int absoluteMax = 100;
    private int selectedMin = absoluteMin;
    private int selectedMax = absoluteMax;
    private boolean notifyWhileDragging;
    private int pressedThumb = NO_THUMB;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // At density 2.0 this gives a 24 px thumb radius and an 8 px line width.
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /**
     * Pulls the current selection into the new bounds without calling the listener. For example, a
     * selection of 20..80 with a new range of 30..50 becomes 30..50.
     */
    public void setRange(int min, int max)
    {
        absoluteMin = min;
        absoluteMax = max;
        selectedMin = clamp(selectedMin);
        selectedMax = clamp(selectedMax);
        invalidate();
    }

    /**
     * After clamping, the maximum is raised to the new minimum when needed. Setting the minimum to
     * 70 while the maximum is 50 makes both 70.
     */
    public void setSelectedMinValue(int value)
    {
        selectedMin = clamp(value);
        selectedMax = Math.max(selectedMin, selectedMax);
        invalidate();
    }

    /**
     * Mirrors setSelectedMinValue: a maximum set below the current minimum lowers the minimum to
     * match.
     */
    public void setSelectedMaxValue(int value)
    {
        selectedMax = clamp(value);
        selectedMin = Math.min(selectedMin, selectedMax);
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging)
    {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
        {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a tie the one that can move towards the touch.
                float toMin = Math.abs(x - positionOf(selectedMin));
                float toMax = Math.abs(x - positionOf(selectedMax));
                // With both thumbs at 50 and drawn at x 124, a touch at 100 takes the minimum
                // thumb and a touch at 150 takes the maximum, so a collapsed pair can be pulled
                // apart in either direction.
                pressedThumb = toMin < toMax || (toMin == toMax && x < positionOf(selectedMin)) ? MIN_THUMB : MAX_THUMB;
                setPressed(true);
                // Stops an enclosing scrolling parent from taking over the drag once it has begun.
                if (getParent() != null)
                {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The down event already moves the chosen thumb, so a plain tap makes the nearer
                // thumb jump to the touch.
                moveThumb(x);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != NO_THUMB)
                {
                    moveThumb(x);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != NO_THUMB)
                {
                    moveThumb(x);
                    // The thumb is released before the final notification, and the redraw after
                    // the switch then draws it at its unpressed size.
                    pressedThumb = NO_THUMB;
                    setPressed(false);
                    notifyListener();
                }
                break;
            // A cancel keeps the last values and still notifies, even when no thumb was pressed.
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = NO_THUMB;
                setPressed(false);
                notifyListener();
                break;
            default:
                break;
        }
        invalidate();
        // Returning true for the down event is what makes the view receive the rest of the
        // gesture.
        return true;
    }

    private void moveThumb(float x)
    {
        int value = valueAt(x);
        if (pressedThumb == MIN_THUMB)
        {
            // The thumbs stop at each other instead of passing each other, so the minimum never
            // exceeds the maximum.
            selectedMin = Math.min(value, selectedMax);
        }
        else
        {
            selectedMax = Math.max(value, selectedMin);
        }
        if (notifyWhileDragging)
        {
            notifyListener();
        }
    }

    private void notifyListener()
    {
        if (listener != null)
        {
            listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax);
        }
    }

    private int clamp(int value)
    {
        return Math.max(absoluteMin, Math.min(absoluteMax, value));
    }

    /**
     * For a 248 px width and a 24 px radius, the track is 200 px. A view narrower than two radii
     * has a zero-length track.
     */
    private float trackLength()
    {
        return Math.max(0, getWidth() - 2 * thumbRadius);
    }

    /**
     * With range 0..100, a 200 px track and a 24 px radius, value 25 sits at 24 + 200 * 25 / 100 =
     * 74. An empty span puts every value at the left inset, which avoids dividing by zero.
     */
    private float positionOf(int value)
    {
        int span = absoluteMax - absoluteMin;
        return thumbRadius + (span == 0 ? 0 : trackLength() * (value - absoluteMin) / span);
    }

    /**
     * This is the inverse of positionOf, rounded and clamped. x 74 gives (74 - 24) / 200 = 0.25,
     * then 0 + round(25) = 25. Touches beyond either end clamp to the bounds, and a zero-length
     * track always gives absoluteMin.
     */
    private int valueAt(float x)
    {
        float fraction = trackLength() == 0 ? 0 : (x - thumbRadius) / trackLength();
        return clamp(absoluteMin + Math.round(fraction * (absoluteMax - absoluteMin)));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The full track is drawn first, then the selected segment over it, then the thumbs last
        // so they sit on top of both lines.
        float middle = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, middle, getWidth() - thumbRadius, middle, paint);
        paint.setColor(isEnabled() ? Color.rgb(0x19, 0x76, 0xD2) : Color.GRAY);
        canvas.drawLine(positionOf(selectedMin), middle, positionOf(selectedMax), middle, paint);
        drawThumb(canvas, positionOf(selectedMin), middle, pressedThumb == MIN_THUMB);
        drawThumb(canvas, positionOf(selectedMax), middle, pressedThumb == MAX_THUMB);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed)
    {
        paint.setColor(pressed ? Color.rgb(0xFF, 0x8F, 0x00) : Color.rgb(0x19, 0x76, 0xD2));
        // A pressed thumb is drawn at the full radius; otherwise it is drawn at three quarters of
        // the radius.
        canvas.drawCircle(x, y, pressed ? thumbRadius : thumbRadius * 0.75f, paint);
    }
}
