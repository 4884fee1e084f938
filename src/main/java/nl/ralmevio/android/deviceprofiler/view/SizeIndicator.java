package nl.ralmevio.android.deviceprofiler.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a dimension line along the length of the view, with end marks and its text in the middle.
 * The edge rotation turns the drawing about the view's centre; -90 runs it bottom to top along the
 * height, for a view on the left edge.
 */
public class SizeIndicator extends View
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int edgeRotation;
    private String text = "";

    public SizeIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setEdgeRotation(int degrees)
    {
        this.edgeRotation = degrees;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Any rotation that is not a multiple of 180 swaps length and thickness. For example, -90
        // runs the line along the height.
        boolean turned = edgeRotation % 180 != 0;
        float length = turned ? getHeight() : getWidth();
        float thickness = turned ? getWidth() : getHeight();
        canvas.save();
        // Rotates about the view's centre, then moves the origin to the line's top-left corner in
        // the rotated frame.
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.rotate(edgeRotation);
        canvas.translate(-length / 2f, -thickness / 2f);

        float middle = thickness / 2f;
        // Leaves a break this far either side of the centre for the text. A 60 px text with
        // thickness 20 gives a gap of 40. The clamps keep text wider than the line from drawing
        // reversed segments.
        float gap = (paint.measureText(text) + thickness) / 2f;
        canvas.drawLine(0, 0, 0, thickness, paint);
        canvas.drawLine(length, 0, length, thickness, paint);
        canvas.drawLine(0, middle, Math.max(0, length / 2f - gap), middle, paint);
        canvas.drawLine(Math.min(length, length / 2f + gap), middle, length, middle, paint);
        // Moves the baseline so the text is centred vertically on the line.
        canvas.drawText(text, length / 2f, middle - (paint.ascent() + paint.descent()) / 2f, paint);
        canvas.restore();
    }
}
