/*
 * Stand-in for achartengine's series of categories: each category holds titles and their values.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class MultipleCategorySeries {

    private final List<String[]> titles = new ArrayList<>();
    private final List<double[]> values = new ArrayList<>();

    /**
     * The title is ignored here, unlike achartengine, which keeps it as the series title.
     */
    public MultipleCategorySeries(String title) {
    }

    public void add(String[] titles, double[] values) {
        this.titles.add(titles);
        this.values.add(values);
    }

    public int getCategoriesCount() {
        return values.size();
    }

    public String[] getTitles(int category) {
        return titles.get(category);
    }

    public double[] getValues(int category) {
        return values.get(category);
    }
}
