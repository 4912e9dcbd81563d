/*
 * Draws a horizontal rule under each text line of an editable text field, then draws the text over
 * the rules.
 */
package com.jalrino.itimer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class LinedEditText extends EditText
{
	/**
	 * The rect and paint are allocated once and reused on every draw.
	 */
	private Rect lineRect;
	private Paint linePaint;

	// constructor
	public LinedEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		lineRect = new Rect();
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(0x800000FE);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int count = getLineCount();
		Rect r = lineRect;
		Paint paint = linePaint;
		
		for (int i = 0; i < count; i++)
		{ //get the bottom of line
			// getLineBounds fills r with the line's bounds and returns its baseline y; one pixel
			// lower puts the rule just under the text.
			int baseline = getLineBounds(i, r) + 1;
			canvas.drawLine(r.left, baseline, r.right, baseline, paint);
		}

		//draw the text on top of the lines
		super.onDraw(canvas);
	}
}
