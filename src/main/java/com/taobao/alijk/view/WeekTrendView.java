/*
 * Draws a week of step counts as a line chart: each bean with step data becomes a point,
 * neighbouring points are joined by segments, each point gets a circle, and each gets its count as
 * a label on a translucent white box. setStepDataBeans stores the array, sets the vertical scale
 * in maxStep and requests a redraw, and onDraw reads that state. The width is split into 14 slots,
 * and point i sits at the centre of odd slot 2i+1, so indexes 0 to 6 fall inside the view.
 */
package com.taobao.alijk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.taobao.alijk.bean.StepDataBean;
import com.taobao.alijk.step.counting.R;

import java.util.ArrayList;
import java.util.List;

public class WeekTrendView extends View {

    /**
     * Top of the vertical scale, set only by setStepDataBeans; minStep stays 0, so counts are
     * plotted over the range 0 to maxStep.
     */
    private int maxStep=0;
    private int minStep=0;
    /**
     * Vertical padding in pixels above and below the plot, so a count equal to maxStep is drawn
     * minBorder below the top edge.
     */
    private int minBorder=0;
    private int innerCircleRadius=3;

    private StepDataBean[] stepDataBeans;

    private Paint innerCirclePaint=new Paint();
    private Paint outerCirclePaint=new Paint();
    private Paint textPaint=new Paint();
    private Paint textBackgroundPaint=new Paint();

    /**
     * Labels are drawn this far to the left of and above their point.
     */
    private float textXDeviation;
    private float textYDeviation;

    /**
     * One plotted point in view pixels, with its count as label text.
     */
    private class LineBean{
        float x,y;
        String label;
        LineBean(float x,float y,String label){
            this.x=x;
            this.y=y;
            this.label=label;
        }
    }

    public WeekTrendView(Context context) {
        super(context);
        init(context);
    }

    public WeekTrendView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WeekTrendView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every size comes from dimension resources, so it scales with screen density; the circle
     * radius is truncated to a whole pixel.
     */
    private void init(Context context){
        innerCirclePaint.setColor(context.getResources().getColor(R.color.alijk_ui_color_green_00caab));
        innerCirclePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.alijk_space_4));
        innerCirclePaint.setStyle(Paint.Style.STROKE);
        innerCirclePaint.setAntiAlias(true);

        outerCirclePaint.setColor(context.getResources().getColor(R.color.alijk_ui_color_green_00caab));
        outerCirclePaint.setStyle(Paint.Style.STROKE);
        outerCirclePaint.setAntiAlias(true);

        textPaint.setColor(context.getResources().getColor(R.color.alijk_ui_color_green_00caab));
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.alijk_space_24));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAntiAlias(true);

        textBackgroundPaint.setColor(context.getResources().getColor(R.color.white));
        textBackgroundPaint.setAlpha(200);

        innerCircleRadius=(int)context.getResources().getDimension(R.dimen.alijk_space_6);

        textXDeviation=context.getResources().getDimension(R.dimen.alijk_space_24);
        textYDeviation=context.getResources().getDimension(R.dimen.alijk_space_20);

        minBorder=(int)context.getResources().getDimension(R.dimen.alijk_space_16);
    }


    /**
     * Each call replaces the array and recomputes maxStep. A null argument throws in the loop.
     */
    public void setStepDataBeans(StepDataBean[] stepDataBeans){
        this.stepDataBeans=stepDataBeans;
        int nowMax=0;
        for(StepDataBean stepDataBean:stepDataBeans){
            if(stepDataBean==null||stepDataBean.stepDataItem==null){
                continue;
            }
            if(nowMax<stepDataBean.stepDataItem.actualSteps){
                nowMax=stepDataBean.stepDataItem.actualSteps;
            }
        }
        // With no usable counts, 4000 keeps the range non-zero; otherwise 10% headroom is added,
        // e.g. a top count of 8000 gives maxStep 8800.
        if(nowMax==0){
            maxStep=4000;
        }else {
            maxStep = (int) (nowMax * 1.1f);
        }

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(stepDataBeans==null){
            return;
        }
        List<LineBean> lineBeanList=new ArrayList<LineBean>();

        // getWidth()/14 is integer division, so leftover pixels are dropped, e.g. a width of 705
        // gives slots of 50 px and points at x 50, 150, up to 650.
        float widthLine=getWidth()/14;
        StepDataBean stepDataBean;
        float circleWidth;
        float circleHeigth;
        float heigthRange=maxStep-minStep;
        for(int i=0;i<stepDataBeans.length;i++){
            stepDataBean=stepDataBeans[i];
            if(stepDataBean==null||stepDataBean.stepDataItem==null){
                continue;
            }
            // Skipped entries still use their index, so a missing day leaves an empty x position
            // and the line is drawn straight across it.
            circleWidth=widthLine*(i*2+1);
            // Example: height 400, minBorder 16, maxStep 8800 and 4400 steps give (1 - 0.5) * 368
            // + 16 = 200, the vertical middle.
            circleHeigth=((1-(stepDataBean.stepDataItem.actualSteps/heigthRange))*(getHeight()-minBorder*2))+minBorder;
            lineBeanList.add(new LineBean(circleWidth,circleHeigth,""+stepDataBean.stepDataItem.actualSteps));
        }

        // Connect neighbouring points, leaving a gap of the circle radius at both ends
        for(int i=0;i<lineBeanList.size();i++){
            if(i+1<lineBeanList.size()) {
                float startX = lineBeanList.get(i).x;
                float startY = lineBeanList.get(i).y;
                float stopX = lineBeanList.get(i + 1).x;
                float stopY = lineBeanList.get(i + 1).y;
                float xLength = stopX - startX;
                float yLength = stopY - startY;
                // Each point has a distinct x, so the hypotenuse is never zero and the sin and cos
                // values are defined.
                double hypotenuse = Math.sqrt(xLength * xLength + yLength * yLength);
                double sin = yLength / hypotenuse;
                double cos = xLength / hypotenuse;
                float startXDeviation = (float) (innerCircleRadius * cos);
                float startYDeviation = (float) (innerCircleRadius * sin);
                float endXDeviation = startXDeviation * -1.0f;
                float endYDeviation = startYDeviation * -1.0f;
                canvas.drawLine(startX + startXDeviation, startY + startYDeviation, stopX + endXDeviation, stopY + endYDeviation, innerCirclePaint);
            }
        }
        // Circles come after the lines and use the same stroke paint, so they are hollow rings
        // around the gaps left at the line ends.
        for(int i=0;i<lineBeanList.size();i++){
            canvas.drawCircle(lineBeanList.get(i).x,lineBeanList.get(i).y,innerCircleRadius,innerCirclePaint);
        }
        // Labels are drawn last so they sit above lines and circles.
        for(int i=0;i<lineBeanList.size();i++){
            float textSize=textPaint.getTextSize();
            float pointX=lineBeanList.get(i).x;
            float pointY=lineBeanList.get(i).y;
            String label=lineBeanList.get(i).label;
            float deviationLength=0;
            // The box width is estimated from the character count, e.g. text size 24 and "12345"
            // give 12 * 7 = 84 px to the right of the text start.
            if(label.length()<=3){
                deviationLength=textSize/2.0f*(label.length()+1);
            }else if(label.length()>=4){
                deviationLength=textSize/2.0f*(label.length()+2);
            }
            // The box starts half a text size left of the text, reaches one text size above the
            // baseline and a third of one below it.
            canvas.drawRect(pointX-textXDeviation-textSize/2.0f,pointY-textYDeviation-textSize,pointX-textXDeviation+deviationLength,pointY-textYDeviation+textSize/3.0f,textBackgroundPaint);
            canvas.drawText(label,pointX-textXDeviation,pointY-textYDeviation,textPaint);
        }
    }

}
