package com.jalrino.itimer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A line graph of int values with an optional cursor and a horizontal mark line. Layout is fixed
 * from the size given to the constructor.
 */
public class GraphView extends View 
{
    //number of data points
    int pointCount = 0;

    //drawing field, paddings not included here
    int width = 0;
    int height = 0;

    //graph plot field, paddings included here
    float plotWidth = 0;
    float plotHeight = 0;

    float padding = 0;

    Paint linePaint;
    Paint cursorPaint;

    //data values
    int[] values = null;

    //horizontal position of a cursor, measured as pxl from left side of the form
    float cursorX;
    
    //interval between data points, used to find out cursor position in data
    //in: cursor x pxl, out: index in data (/this.values)
    float stepWidth;    
    
    public int maxValue = 0;
    
    /**
     * Pixels per value unit. For example, a plotHeight of 500 and a maxValue of 100 give 5.
     */
    float valueScale; // depends on maxValue
    
    public int markedValue = 0;
    
    public int baseValue = 0;
    
    public boolean showBars = true;
    public boolean showCursor = false;
    public boolean showMark = true;
    
    int cursorColor = this.getResources().getColor(R.color.purple);
    int colorGreen = this.getResources().getColor(R.color.green);
	int colorOlive = this.getResources().getColor(R.color.olive);
    int markColor = this.getResources().getColor(R.color.orange2);
    int lineColor = this.getResources().getColor(R.color.skyblue2);
    int colorBlue = Color.BLUE;
    int axisColor = this.getResources().getColor(R.color.royalBlue1);;
    
    int fontSize;
    
    float axisLeft;
    float axisBottom;
    float axisRight;
    float axisTop;
    
    float plotLeft;
    float plotBottom;
    
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        
        canvas.drawColor(Color.WHITE);
        linePaint.setColor(axisColor);
        canvas.drawLine(axisLeft, axisBottom, axisRight, axisBottom, linePaint);
        canvas.drawLine(axisLeft, axisBottom * 1.005f, axisLeft, axisTop, linePaint);
        
        //draw mark line
        if (showMark)
        {
        	this.linePaint.setColor(markColor);
        	// The mark is scaled like the data, so it is only in place after updateScale.
        	canvas.drawLine(axisLeft, plotBottom - markedValue * valueScale, axisRight, plotBottom - markedValue * valueScale, this.linePaint);
        }

        // At least two points are needed to draw a segment. With fewer, "N/A" is shown instead.
        if (pointCount > 1) 
        {
            float x = plotLeft; //float precision for data
        
            if (showCursor)
            {
	            cursorPaint.setColor(cursorColor);
	            canvas.drawLine(cursorX, plotBottom, cursorX, plotBottom - plotHeight, cursorPaint);
            }
            
            linePaint.setColor(lineColor);
    
            for(int i = 1; i < pointCount; i++) 
            {
            	if (showBars)
	                canvas.drawLine(x, plotBottom - values[i-1] * valueScale, 
	                	x + stepWidth, plotBottom - values[i] * valueScale, linePaint);
                
                x += stepWidth;
            }
        }
        else
        	canvas.drawText("N/A", width / 2, height / 2, this.linePaint);
    }

    //constructor
    public GraphView(Context context, int width, int height) 
    {
        super(context);

        this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(5);

        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(3);
        
        fontSize = this.getResources().getDimensionPixelSize(R.dimen.fontSize30);
        
        linePaint.setTextSize(fontSize);

        this.width = width;
        this.height = height;
        
        // Axes sit inside fixed fractions of the view. For example, a width of 1000 puts the left
        // axis at 32 and the right at 919, with padding 10.
        axisLeft = this.width * 0.032f;
        axisBottom = this.height * 0.99f;
        axisRight = this.width * 0.919f;
        axisTop = this.height * 0.055f;
        padding = this.width * 0.01f;
        
        plotWidth = axisRight - axisLeft - padding;
        plotHeight = axisBottom - axisTop - padding; //leave top space
        
        plotLeft = axisLeft + padding;
        plotBottom = axisBottom - padding;
    }

    //compute current graph view scale 
    public void updateScale()
    {
        //if maxValue == 0, graph will be constant zero line
    	valueScale = maxValue == 0 ? 0f : plotHeight / maxValue;
        // With pointCount at 1 this divides by zero, giving an infinite float, but onDraw skips
        // plotting then.
        stepWidth = plotWidth / (pointCount - 1);
    }

    //set / reset value count
    public void setValueCount(int valueCount) 
    {
    	// This discards all old values. updateScale must be called again after it.
    	this.values = new int[valueCount];
    	this.pointCount = valueCount;
    }
    
    //compute actual data index from cursor horizontal position
    public int indexAtCursor()
    {
    	if (cursorX < plotLeft) cursorX = plotLeft;
    	// The cursor is clamped to the right axis, not the plot's right edge.
    	if (cursorX > axisRight) cursorX = axisRight;
    	
    	// Rounds to the nearest point. For example, 130 px past plotLeft with a step of 50 gives
    	// index 3.
    	int index = Math.round ((cursorX - plotLeft) / stepWidth);
    	
    	return index;    	
    }
}
