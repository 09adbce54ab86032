/*
 * Draws a ring-shaped gauge: a grey background arc with a gap, and a coloured arc over it covering
 * a fraction of the same sweep. initPaints builds both paints from a dp stroke width. onDraw
 * recomputes the bounds from the current size on every frame. The setters only store values and
 * never call invalidate, so changes appear on the next redraw.
 */
package ru.zendavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ru.zendavex.app.LPApplication;

public class KarmaRoundView extends View {
    /**
     * A fraction of the full sweep: 1 draws the whole arc and 0.5 draws half of it.
     */
    private float progress = 1;
	private Paint mainPaint;
	private Paint backPaint;
	private RectF arcBounds;
	
	private int backColor = Color.GRAY, mainColor = Color.RED;
	private int rowWidth = 3;
	private int direction = -1;
	private float offsetAngle = 30, startAngle = -270;
	private float strokeWidth;
	
	private void initPaints(){
		strokeWidth = LPApplication.getInstance().dpToPx(rowWidth);
		
		mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mainPaint.setColor(mainColor);
		mainPaint.setStyle(Paint.Style.STROKE);
		mainPaint.setStrokeWidth(strokeWidth);
		mainPaint.setDither(true);
		mainPaint.setStrokeJoin(Paint.Join.ROUND);
		mainPaint.setStrokeCap(Paint.Cap.ROUND);
		mainPaint.setPathEffect(new PathEffect());
		
		backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backPaint.setColor(backColor);
		backPaint.setStyle(Paint.Style.STROKE);
		backPaint.setStrokeWidth(strokeWidth);
		backPaint.setDither(true);
		backPaint.setStrokeJoin(Paint.Join.ROUND);
		backPaint.setStrokeCap(Paint.Cap.ROUND);
		backPaint.setPathEffect(new PathEffect());
		
		// During construction getWidth and getHeight are still 0, so right and bottom are reset in
		// onDraw. Left and top stay inset by the stroke width.
		arcBounds = new RectF(strokeWidth, strokeWidth, getWidth(), getHeight());
	}
	
	public KarmaRoundView(Context context) {
		super(context);
		initPaints();
	}
	
	public KarmaRoundView(Context context, AttributeSet attrs){
    	super(context, attrs);
    	initPaints();
    }
	
	public KarmaRoundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// With the defaults (-270, direction -1, offset 30), the arc starts at -300 degrees.
		float startAngle = this.startAngle + (direction == 1 ? offsetAngle : -1 * offsetAngle);
		arcBounds.right = getWidth() - strokeWidth;
		arcBounds.bottom = getHeight() - strokeWidth;
		// With the defaults this gives (360 - 60) * -1 = -300, a counter-clockwise sweep that
		// leaves a 60-degree gap.
		float angle = (360 - offsetAngle * 2) * direction;
		// background arc first, then the progress part over it
		canvas.drawArc(arcBounds, startAngle, angle, false, backPaint);
		// The sweep is truncated to whole degrees, so progress 0.5 gives -150.
		canvas.drawArc(arcBounds, startAngle, (int) (progress * angle), false, mainPaint);
	}
	
	public void setBackColor(int backColor){
		this.backColor = backColor;
		backPaint.setColor(backColor);
	}
	public void setMainColor(int mainColor){
		this.mainColor = mainColor;
		mainPaint.setColor(mainColor);
	}
	public void setRowWidth(int rowWidth){
		this.rowWidth = rowWidth;
		// The stroke width derives from rowWidth, so both paints are rebuilt, keeping the stored
		// colours.
		initPaints();
	}
	public void setDirection(int direction){
		this.direction = direction;
	}
	public void setOffsetAngle(float offsetAngle){
		this.offsetAngle = offsetAngle;
	}
	public void setStartAngle(float startAngle){
		this.startAngle = startAngle;
	}
	public void setProgress(float progress){
		this.progress = progress;
	}
}
