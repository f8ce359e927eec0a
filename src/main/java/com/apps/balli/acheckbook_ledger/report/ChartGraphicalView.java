/*
 * Builds an AChartEngine donut chart view from parallel arrays of category names, colors and
 * amounts. buildCategoryRenderer adds one series renderer per color in array order, so catColor[i]
 * colors the slice for catName[i] and catAmountSum[i]. The most recently built view is also kept
 * in mChartView. The name, description and execute methods required by the demo-chart template
 * return null here.
 */
package com.apps.balli.acheckbook_ledger.report;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class ChartGraphicalView extends AbstractDemoChart {

    public ChartGraphicalView() {
    }

    private GraphicalView mChartView;

    /**
     * Creates a donut pie chart from the given category names, colors and
     * amounts.
     *
     * @return a donut pie chart
     */
    public GraphicalView showDonutPieChart(Context context, String[] catName, int[] catColor, double[] catAmountSum) {
        MultipleCategorySeries series = new MultipleCategorySeries("Pie Chart");
        DefaultRenderer renderer = buildCategoryRenderer(catColor);


        // Names and amounts are paired by index, so both arrays should have the same length as the
        // color array.
        series.add(catName, catAmountSum);

        renderer.setBackgroundColor(Color.TRANSPARENT);
        renderer.setPanEnabled(true);
        renderer.setZoomEnabled(true);
        // Draws the chart at 90 percent of its normal size.
        renderer.setScale(0.9f);
        renderer.setInScroll(true);

        renderer.setStartAngle(90f);

        renderer.setShowLegend(false);
        renderer.setShowLabels(true);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts 14sp to pixels using the display density and font scale; at density 2 and font
        // scale 1 this gives 28 pixels.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);
        renderer.setLabelsTextSize(textSize);
        renderer.setLabelsColor(Color.DKGRAY);

        mChartView = ChartFactory.getDoughnutChartView(context, series, renderer);
        return mChartView;
    }

    @Override
    protected DefaultRenderer buildCategoryRenderer(int[] colors) {
        DefaultRenderer renderer = new DefaultRenderer();
        // One renderer per color, in the same order as the slices; an empty array leaves the
        // renderer with none.
        for (int color : colors) {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(color);
            renderer.addSeriesRenderer(r);
        }
        return renderer;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getDesc() {
        return null;
    }

    @Override
    public Intent execute(Context context) {
        return null;
    }
}
