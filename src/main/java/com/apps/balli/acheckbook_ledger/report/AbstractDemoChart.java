package com.apps.balli.acheckbook_ledger.report;

import org.achartengine.renderer.DefaultRenderer;

/**
 * Base of the charts: each one builds the renderer of its category colours.
 */
public abstract class AbstractDemoChart implements IDemoChart {

    /**
     * Returns a renderer with one series renderer per colour, in the order given.
     */
    protected abstract DefaultRenderer buildCategoryRenderer(int[] colors);
}
