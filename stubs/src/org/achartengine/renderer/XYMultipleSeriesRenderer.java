/*
 * Stand-in for the AChartEngine charting library: the settings of an XY (bar) chart on top of the
 * common ones: axis ranges, axis and label colours, bar width and text labels under the X axis.
 * An unset axis limit follows the data.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.LinkedHashMap;
import java.util.Map;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

    private double xAxisMin = Double.NaN;
    private double xAxisMax = Double.NaN;
    private double yAxisMax = Double.NaN;
    private int axesColor = Color.LTGRAY;
    private final Map<Integer, Integer> yLabelsColors = new LinkedHashMap<Integer, Integer>();
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private int marginsColor = Color.TRANSPARENT;
    private float barWidth;
    private int xLabels = 5;
    private final Map<Double, String> xTextLabels = new LinkedHashMap<Double, String>();
    private boolean showGrid;
    private boolean zoomEnabled = true;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;

    public void setXAxisMin(double min) {
        this.xAxisMin = min;
    }

    /** NaN when not set. */
    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMax(double max) {
        this.xAxisMax = max;
    }

    /** NaN when not set. */
    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setYAxisMax(double max) {
        this.yAxisMax = max;
    }

    /** NaN when not set. */
    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setAxesColor(int color) {
        this.axesColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setYLabelsColor(int scale, int color) {
        yLabelsColors.put(scale, color);
    }

    /** The Y labels colour of the given scale; the labels colour when not set. */
    public int getYLabelsColor(int scale) {
        Integer color = yLabelsColors.get(scale);
        return color != null ? color : getLabelsColor();
    }

    public void setYLabelsAlign(Paint.Align align) {
        this.yLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setMarginsColor(int color) {
        this.marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setBarWidth(float width) {
        this.barWidth = width;
    }

    /** 0 when not set. */
    public float getBarWidth() {
        return barWidth;
    }

    /** How many numeric labels go under the X axis; 0 shows none. */
    public void setXLabels(int count) {
        this.xLabels = count;
    }

    public int getXLabels() {
        return xLabels;
    }

    public synchronized void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public synchronized Map<Double, String> getXTextLabels() {
        return new LinkedHashMap<Double, String>(xTextLabels);
    }

    public void setShowGrid(boolean show) {
        this.showGrid = show;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    public void setPanEnabled(boolean xEnabled, boolean yEnabled) {
        this.panXEnabled = xEnabled;
        this.panYEnabled = yEnabled;
    }
}
