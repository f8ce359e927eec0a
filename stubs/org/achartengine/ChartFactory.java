/*
 * Stand-in for achartengine, which no registry here serves: only the doughnut chart that
 * report.ChartGraphicalView asks for.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class ChartFactory {

    public static GraphicalView getDoughnutChartView(Context context, MultipleCategorySeries dataset,
            DefaultRenderer renderer) {
        return new GraphicalView(context, dataset, renderer);
    }
}
