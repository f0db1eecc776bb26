/*
 * Stand-in for the AChartEngine charting library: how one XY series is drawn, with the option of
 * writing each point's value on the chart.
 */
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private boolean displayChartValues;
    private float chartValuesTextSize = 10;

    public void setDisplayChartValues(boolean display) {
        this.displayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setChartValuesTextSize(float size) {
        this.chartValuesTextSize = size;
    }

    public float getChartValuesTextSize() {
        return chartValuesTextSize;
    }
}
