/*
 * Collects screen sizes reported in four size categories, each given once in pixels and once in
 * dp, and draws every distinct size as an outlined rectangle: pixel sizes in the left half of the
 * view, dp sizes in the right half. Callers feed sizes through the four add methods, which all go
 * through addTo; it updates the per-category sets, the shared occurrence counts, the per-category
 * maximum counts and the running largest size, then requests a redraw. onDraw reads that state,
 * scales it so the widest size fits half the view, and hands each category to drawSizes. clear
 * resets all of it.
 */
package nl.ralmevio.android.deviceprofiler.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SizesDrawing extends View
{

    /**
     * One stroke-only paint per category (small red, normal green, large blue, xlarge light grey),
     * shared by the pixel and dp halves; drawSizes changes their alpha and stroke width on every
     * rectangle.
     */
    private Paint smallPaint;
    private Paint normalPaint;
    private Paint largePaint;
    private Paint xlargePaint;
    /**
     * Padding around the rectangles
     */
    private final int padding = 100;

    /**
     * Distinct sizes seen per category as (width, height); a set, so a repeated size is stored
     * once and its repeats live only in the count map.
     */
    private Set<Pair<Integer, Integer>> smallPx;
    private Set<Pair<Integer, Integer>> normalPx;
    private Set<Pair<Integer, Integer>> largePx;
    private Set<Pair<Integer, Integer>> xlargePx;
    /**
     * Occurrence count per pixel size, keyed by size alone and shared by all four categories, so a
     * size added under two categories gets one combined count.
     */
    private Map<Pair<Integer, Integer>, Integer> countPx;
    /**
     * Largest width and largest height seen so far, tracked independently, so the pair may match
     * no real size; only the width is used, for scaling.
     */
    private Pair<Integer, Integer> largestPx;
    private Set<Pair<Integer, Integer>> smallDp;
    private Set<Pair<Integer, Integer>> normalDp;
    private Set<Pair<Integer, Integer>> largeDp;
    private Set<Pair<Integer, Integer>> xlargeDp;
    private Map<Pair<Integer, Integer>, Integer> countDp;
    private Pair<Integer, Integer> largestDp;
    /**
     * Highest count seen per category: indexes 0 to 3 are pixel xlarge, large, normal, small and 4
     * to 7 the same for dp, as assigned by indexOf; every entry starts at 1 so it is never a zero
     * divisor.
     */
    private int[] maxSizes;

    public SizesDrawing(Context context)
    {
        super(context);
        // initArray runs before anything else so every collection exists before the first onDraw
        // or add call.
        initArray();
        smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallPaint.setStyle(Paint.Style.STROKE);
        smallPaint.setColor(Color.RED);

        normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        normalPaint.setStyle(Paint.Style.STROKE);
        normalPaint.setColor(Color.GREEN);

        largePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        largePaint.setStyle(Paint.Style.STROKE);
        largePaint.setColor(Color.BLUE);

        xlargePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xlargePaint.setStyle(Paint.Style.STROKE);
        xlargePaint.setColor(Color.LTGRAY);
    }

    public SizesDrawing(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initArray();
        smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallPaint.setStyle(Paint.Style.STROKE);
        smallPaint.setColor(Color.RED);

        normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        normalPaint.setStyle(Paint.Style.STROKE);
        normalPaint.setColor(Color.GREEN);

        largePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        largePaint.setStyle(Paint.Style.STROKE);
        largePaint.setColor(Color.BLUE);

        xlargePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xlargePaint.setStyle(Paint.Style.STROKE);
        xlargePaint.setColor(Color.LTGRAY);
    }

    public SizesDrawing(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initArray();
        smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallPaint.setStyle(Paint.Style.STROKE);
        smallPaint.setColor(Color.RED);

        normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        normalPaint.setStyle(Paint.Style.STROKE);
        normalPaint.setColor(Color.GREEN);

        largePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        largePaint.setStyle(Paint.Style.STROKE);
        largePaint.setColor(Color.BLUE);

        xlargePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xlargePaint.setStyle(Paint.Style.STROKE);
        xlargePaint.setColor(Color.LTGRAY);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (largestPx != null)
        {
            // Pixel sizes are drawn in the left half of the view
            int realWidth = (canvas.getWidth()-padding)/2;
            // Model units per screen pixel: with a canvas 1100 wide, realWidth is (1100 - 100) / 2
            // = 500, and a largest width of 2000 gives a factor of 4.0.
            float foreshorteningFactor = (float) largestPx.first / realWidth;

            float x = 0;
            // Later calls paint over earlier ones, so this order decides which category's outline
            // stays visible where rectangles overlap.
            drawSizes(canvas, largePx, countPx, maxSizes[1], largePaint, foreshorteningFactor,x);
            drawSizes(canvas, xlargePx, countPx, maxSizes[0], xlargePaint, foreshorteningFactor,x);
            drawSizes(canvas, normalPx, countPx, maxSizes[2], normalPaint, foreshorteningFactor,x);
            // The small category divides by 1.5 times its maximum, truncated, so its outlines come
            // out fainter and thinner: a maximum of 3 gives 4, and a count of 3 then gives alpha
            // 191 instead of 255.
            drawSizes(canvas, smallPx, countPx, (int) (1.5 * maxSizes[3]), smallPaint, foreshorteningFactor,x);
        }

        if (largestDp != null)
        {
            // Dp sizes are drawn in the right half of the view
            int realWidth = (canvas.getWidth()-padding)/2;
            float foreshorteningFactor = (float) largestDp.first / realWidth;

            // Integer division of the view width; the dp rectangles are shifted right by this
            // offset.
            float x = getWidth() / 2;
            drawSizes(canvas, xlargeDp, countDp, maxSizes[4], xlargePaint, foreshorteningFactor,x);
            drawSizes(canvas, largeDp, countDp, maxSizes[5], largePaint, foreshorteningFactor,x);
            drawSizes(canvas, normalDp, countDp, maxSizes[6], normalPaint, foreshorteningFactor,x);
            drawSizes(canvas, smallDp, countDp, (int) (1.5 * maxSizes[7]), smallPaint, foreshorteningFactor,x);
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The scale factor depends on the canvas width, so a new size needs a redraw;
        // postInvalidate can be called from any thread.
        postInvalidate();
    }

    /**
     * Draws each size as a rectangle whose opacity and stroke width grow with how often it was seen.
     *
     * @param canvas
     * @param sizes
     * @param counter
     * @param maxcount
     * @param paint
     * @param foreshortenFactor
     * @param dx
     */
    private void drawSizes(Canvas canvas, Set<Pair<Integer, Integer>> sizes, Map<Pair<Integer, Integer>, Integer> counter, int maxcount, Paint paint, float foreshortenFactor, float dx)
    {
        for (Pair<Integer, Integer> pair : sizes)
        {
            // Integer arithmetic: count 2 with maxcount 4 gives alpha 127 and stroke width 5, and
            // count 1 with maxcount 3 gives alpha 85 and stroke width 3.
            paint.setAlpha(255 * counter.get(pair) / maxcount);
            paint.setStrokeWidth(10 * counter.get(pair) / maxcount);
            // Every rectangle shares the same top-left corner at half the padding, so sizes nest
            // from one corner; only the right and bottom edges are scaled, e.g. size (1600, 2560)
            // with factor 4.0 ends at x = 400 + dx, y = 640.
            float left = padding/2 + dx;
            float top = padding/2;
            float right = pair.first / foreshortenFactor + dx;
            float bottom = pair.second / foreshortenFactor;
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    /**
     * Replaces each collection with a new empty one and sets every maximum count back to 1; the
     * largest sizes restart at (0, 0), so later additions grow them again from zero.
     */
    private void initArray()
    {
        this.smallPx = new HashSet<Pair<Integer, Integer>>();
        this.normalPx = new HashSet<Pair<Integer, Integer>>();
        this.largePx = new HashSet<Pair<Integer, Integer>>();
        this.xlargePx = new HashSet<Pair<Integer, Integer>>();
        this.countPx = new HashMap<Pair<Integer, Integer>, Integer>();
        this.largestPx = new Pair<Integer, Integer>(0, 0);

        this.smallDp = new HashSet<Pair<Integer, Integer>>();
        this.normalDp = new HashSet<Pair<Integer, Integer>>();
        this.largeDp = new HashSet<Pair<Integer, Integer>>();
        this.xlargeDp = new HashSet<Pair<Integer, Integer>>();
        this.countDp = new HashMap<Pair<Integer, Integer>, Integer>();
        this.largestDp = new Pair<Integer, Integer>(0, 0);

        this.maxSizes = new int[8];
        for (int i = 0; i < this.maxSizes.length; i++)
        {
            this.maxSizes[i] = 1;
        }
    }

    public void clear()
    {
        // New sets rather than cleared ones, so nothing keeps pointing at the old contents after
        // the reset.
        initArray();
        postInvalidate();
    }

    /**
     * @param px_w
     * @param px_h
     * @param dp_w
     * @param dp_h
     */
    public void addSmall(int px_w, int px_h, int dp_w, int dp_h)
    {
        addTo(smallPx, smallDp, px_w, px_h, dp_w, dp_h);
    }

    /**
     * @param px_w
     * @param px_h
     * @param dp_w
     * @param dp_h
     */
    public void addNormal(int px_w, int px_h, int dp_w, int dp_h)
    {
        addTo(normalPx, normalDp, px_w, px_h, dp_w, dp_h);

    }

    /**
     * @param px_w
     * @param px_h
     * @param dp_w
     * @param dp_h
     */
    public void addLarge(int px_w, int px_h, int dp_w, int dp_h)
    {
        addTo(largePx, largeDp, px_w, px_h, dp_w, dp_h);
    }

    /**
     * @param px_w
     * @param px_h
     * @param dp_w
     * @param dp_h
     */
    public void addXlarge(int px_w, int px_h, int dp_w, int dp_h)
    {
        addTo(xlargePx, xlargeDp, px_w, px_h, dp_w, dp_h);
    }

    /**
     * @param pxset
     * @param dpset
     * @param px_w
     * @param px_h
     * @param dp_w
     * @param dp_h
     */
    private void addTo(Set<Pair<Integer, Integer>> pxset, Set<Pair<Integer, Integer>> dpset, int px_w, int px_h, int dp_w, int dp_h)
    {
        // A pixel size's first occurrence stores count 1 and leaves the category maximum alone,
        // which already starts at 1; only repeats can raise it.
        Pair<Integer, Integer> pair = new Pair<Integer, Integer>(px_w, px_h);
        if (countPx.containsKey(pair))
        {
            int update = countPx.get(pair) + 1;
            countPx.put(pair, update);
            // indexOf compares set identity, and the sets handed in here are always this view's
            // own fields, so the index is one of 0 to 7.
            int index = indexOf(pxset);
            maxSizes[index] = Math.max(maxSizes[index], update);
        }
        else
        {
            countPx.put(pair, 1);
        }
        pxset.add(pair);
        // Width and height are raised separately: after (1080, 1920) and then (1200, 1600) the
        // largest becomes (1200, 1920).
        if (pair.first > largestPx.first)
        {
            largestPx = new Pair<Integer, Integer>(pair.first, largestPx.second);
        }
        if (pair.second > largestPx.second)
        {
            largestPx = new Pair<Integer, Integer>(largestPx.first, pair.second);
        }

        // Dp sizes go through the same steps as the pixel sizes above, but with their own count
        // map, maximum slots and largest size.
        pair = new Pair<Integer, Integer>(dp_w, dp_h);
        if (countDp.containsKey(pair))
        {
            int update = countDp.get(pair) + 1;
            countDp.put(pair, update);
            int index = indexOf(dpset);
            this.maxSizes[index] = Math.max(maxSizes[index], update);
        }
        else
        {
            countDp.put(pair, 1);
        }
        dpset.add(pair);
        if (pair.first > largestDp.first)
        {
            largestDp = new Pair<Integer, Integer>(pair.first, largestDp.second);
        }
        if (pair.second > largestDp.second)
        {
            largestDp = new Pair<Integer, Integer>(largestDp.first, pair.second);
        }
        // One redraw request covers both the pixel and the dp update.
        postInvalidate();
    }

    /**
     * @param pxset
     * @return the index into maxSizes for the given set, or -1 if unknown
     */
    private int indexOf(Set<Pair<Integer, Integer>> pxset)
    {
        // Maps each category set to its fixed maxSizes slot by reference, not by contents, so two
        // sets that are both empty still map to different slots.
        int index = -1;
        if (pxset == xlargePx)
        {
            index = 0;
        }
        else if (pxset == largePx)
        {
            index = 1;
        }
        else if (pxset == normalPx)
        {
            index = 2;
        }
        else if (pxset == smallPx)
        {
            index = 3;
        }
        else if (pxset == xlargeDp)
        {
            index = 4;
        }
        else if (pxset == largeDp)
        {
            index = 5;
        }
        else if (pxset == normalDp)
        {
            index = 6;
        }
        else if (pxset == smallDp)
        {
            index = 7;
        }
        return index;
    }
}
