/*
 * Stand-in for achartengine's chart view: draws the doughnut itself. Each value of the series is
 * one arc, sized by its share of the sum, in the renderers' colours in order, from the start
 * angle; with labels shown, each arc's title is written beside it.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {

    private final MultipleCategorySeries series;
    private final DefaultRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Unlike achartengine, whose GraphicalView is built from a chart object and can zoom and pan,
     * this stub keeps the series and renderer and only draws a still doughnut.
     */
    public GraphicalView(Context context, MultipleCategorySeries series, DefaultRenderer renderer) {
        super(context);
        this.series = series;
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(renderer.getBackgroundColor());
        float radius = Math.min(getWidth(), getHeight()) * renderer.getScale() / 3f;
        float ring = radius / 2f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        RectF oval = new RectF(cx - radius + ring / 2, cy - radius + ring / 2, cx + radius - ring / 2, cy + radius - ring / 2);
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (int c = 0; c < series.getCategoriesCount(); c++) {
            double[] values = series.getValues(c);
            String[] titles = series.getTitles(c);
            double sum = 0;
            for (double value : values) {
                sum += value;
            }
            float angle = renderer.getStartAngle();
            for (int i = 0; i < values.length; i++) {
                float sweep = (float) (values[i] / sum * 360);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(ring);
                paint.setColor(renderer.getSeriesRendererAt(i).getColor());
                canvas.drawArc(oval, angle, sweep, false, paint);
                if (renderer.isShowLabels()) {
                    double middle = Math.toRadians(angle + sweep / 2);
                    float labelRadius = radius + paint.getTextSize();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(renderer.getLabelsColor());
                    canvas.drawText(titles[i], cx + (float) Math.cos(middle) * labelRadius,
                            cy + (float) Math.sin(middle) * labelRadius, paint);
                }
                angle += sweep;
            }
        }
    }
}
