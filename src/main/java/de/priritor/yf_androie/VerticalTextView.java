/*
 * Draws a TextView's text turned a quarter turn, clockwise when top-down is set and
 * counter-clockwise otherwise. Measuring reports the text bounds with width and height swapped, so
 * the layout reserves a tall, narrow box. Drawing measures the same bounds again, rotates the
 * canvas about its origin and shifts the baseline so the turned glyphs fall inside that box.
 * setTopDown picks the direction for the next draw.
 */
package de.priritor.yf_androie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerticalTextView extends TextView {
    /**
     * Scratch rectangle shared by onMeasure and onDraw; each call overwrites it with the current
     * text's bounds.
     */
    protected final Rect _bounds = new Rect();

    protected int _width, _height;

    /**
     * Defaults to false, which rotates by -90 degrees so the text reads bottom to top.
     */
    protected boolean topdown;

    public VerticalTextView(Context context) {
    	super(context);
    }

    public VerticalTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTopDown(boolean td) {
        topdown = td;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        TextPaint paint = getPaint();
        String text = text();
        paint.getTextBounds(text, 0, text.length(), _bounds);

        // The parent's measurement is discarded and padding is not added: text bounds 120 wide and
        // 20 high give a view 20 wide and 120 tall.
        setMeasuredDimension(_bounds.height(), _bounds.width());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        TextPaint paint = getPaint();
        paint.setColor(getTextColors().getDefaultColor());
        String text = text();
        paint.getTextBounds(text, 0, text.length(), _bounds);
        Paint.FontMetrics fm = paint.getFontMetrics();

        // After -90 degrees a drawn point (x, y) lands on screen at (y, -x); after +90 it lands at
        // (-y, x).
        canvas.rotate(topdown ? 90.0f : -90.0f);

        final float tx, ty;
        if (topdown) {
            tx = 0.0f;
            ty = -fm.descent;
        } else {
            // With -90 degrees, x from -width to 0 maps to screen y from width down to 0, and the
            // baseline at height minus descent puts the glyphs just left of screen x = height -
            // descent.
            tx = -_bounds.width();
            ty = _bounds.height() - fm.descent;
        }
        canvas.drawText(text, getCompoundPaddingLeft() + tx, getCompoundPaddingTop() + ty, paint);

        canvas.restore();
    }

    private String text() {
        return super.getText().toString();
    }
}
