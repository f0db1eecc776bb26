/*
 * Stand-in for the AChartEngine charting library: the settings a whole chart is drawn with and
 * the per-series renderers, matched to the series (or pie slices) by index. Settings about
 * zooming, scrolling and clicking are only kept: the stand-in's chart view draws, it has no
 * gestures.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds chart-wide drawing settings and an index-ordered list of per-series renderers, with the
 * same defaults as the library's DefaultRenderer. In this stub the legend height, fit-legend,
 * chart title size, external zoom, zoom buttons, scroll, click and selectable-buffer setters only
 * store a value that no getter returns. The library's DefaultRenderer has getters for these
 * settings, and its chart view acts on them.
 */
public class DefaultRenderer {

    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();

    private boolean applyBackgroundColor;
    private int backgroundColor = Color.BLACK;
    private float chartTitleTextSize = 15;
    private float labelsTextSize = 10;
    private int labelsColor = Color.LTGRAY;
    private float legendTextSize = 12;
    private int legendHeight;
    private boolean showLegend = true;
    private boolean fitLegend;
    private boolean showLabels = true;
    private boolean displayValues;
    private float startAngle;
    private int[] margins = new int[]{20, 30, 10, 20};
    private boolean antialiasing = true;
    private boolean externalZoomEnabled;
    private boolean zoomButtonsVisible;
    private boolean inScroll;
    private boolean clickEnabled;
    private int selectableBuffer;

    public synchronized void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public synchronized void removeAllRenderers() {
        renderers.clear();
    }

    public synchronized int getSeriesRendererCount() {
        return renderers.size();
    }

    public synchronized SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void setApplyBackgroundColor(boolean apply) {
        this.applyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setChartTitleTextSize(float size) {
        this.chartTitleTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        this.labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsColor(int color) {
        this.labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLegendTextSize(float size) {
        this.legendTextSize = size;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public void setLegendHeight(int height) {
        this.legendHeight = height;
    }

    public void setShowLegend(boolean show) {
        this.showLegend = show;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setFitLegend(boolean fit) {
        this.fitLegend = fit;
    }

    public void setShowLabels(boolean show) {
        this.showLabels = show;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setDisplayValues(boolean display) {
        this.displayValues = display;
    }

    public boolean isDisplayValues() {
        return displayValues;
    }

    public void setStartAngle(float angle) {
        this.startAngle = angle;
    }

    public float getStartAngle() {
        return startAngle;
    }

    /** Margins in pixels: top, left, bottom, right. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    public void setExternalZoomEnabled(boolean enabled) {
        this.externalZoomEnabled = enabled;
    }

    public void setZoomButtonsVisible(boolean visible) {
        this.zoomButtonsVisible = visible;
    }

    public void setInScroll(boolean inScroll) {
        this.inScroll = inScroll;
    }

    public void setClickEnabled(boolean enabled) {
        this.clickEnabled = enabled;
    }

    public void setSelectableBuffer(int buffer) {
        this.selectableBuffer = buffer;
    }
}
