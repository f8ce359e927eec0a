package com.apps.balli.acheckbook_ledger.report;

import android.content.Context;
import android.content.Intent;

/**
 * The template for a simple demo chart.
 */
public interface IDemoChart {

    /**
     * Key strings under which a chart's name and description can be stored.
     */
    public static final String NAME = "name";
    public static final String DESC = "desc";

    /**
     * Returns the chart name.
     *
     * @return the chart name
     */
    String getName();

    /**
     * Returns the chart description.
     *
     * @return the chart description
     */
    String getDesc();

    /**
     * Executes the chart demo.
     *
     * @param context the context
     * @return the built intent
     */
    Intent execute(Context context);
}
