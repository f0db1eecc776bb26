/*
 * Stand-in for the AChartEngine charting library: a plain bar chart of an XY dataset. Each
 * point is a bar from 0 (or the lowest value, if negative) up to its y, centred on its x, in its
 * series' colour; the axes, Y labels, X labels, the values over the bars and the legend follow
 * the renderer. Bars are kept narrower than the space between neighbouring x values.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class BarChart extends AbstractChart {

    /** How the bars of several series stand; DEFAULT (the only one here): each on its own x. */
    public enum Type {
        /**
         * AChartEngine also has STACKED, which piles the series' bars on each other; only DEFAULT
         * exists here, and draw never reads the type.
         */
        DEFAULT
    }

    /**
     * The Y axis always gets six labels, at five equal steps. AChartEngine uses the renderer's Y
     * label count instead, which is ignored here.
     */
    private static final int Y_DIVISIONS = 5;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Type type;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        this.dataset = dataset;
        this.renderer = renderer;
        this.type = type;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(renderer.isAntialiasing());
        if (renderer.getMarginsColor() != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }

        List<XYSeries> series = new ArrayList<XYSeries>();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            series.add(dataset.getSeriesAt(i));
            titles.add(dataset.getSeriesAt(i).getTitle());
        }

        int[] margins = renderer.getMargins();
        float labelSize = renderer.getLabelsTextSize();
        float legendHeight = legendHeight(renderer, titles, width, paint);
        float left = x + margins[1];
        float top = y + margins[0];
        float right = x + width - margins[3];
        float bottom = y + height - margins[2] - legendHeight - labelSize * 1.5f;
        if (right <= left || bottom <= top) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }

        // Ranges: the renderer's limits where set, else the data's.
        double dataMinX = Double.MAX_VALUE;
        double dataMaxX = -Double.MAX_VALUE;
        double dataMinY = 0;
        double dataMaxY = 0;
        TreeSet<Double> xs = new TreeSet<Double>();
        for (XYSeries s : series) {
            for (int k = 0; k < s.getItemCount(); k++) {
                dataMinX = Math.min(dataMinX, s.getX(k));
                dataMaxX = Math.max(dataMaxX, s.getX(k));
                dataMinY = Math.min(dataMinY, s.getY(k));
                dataMaxY = Math.max(dataMaxY, s.getY(k));
                xs.add(s.getX(k));
            }
        }
        if (xs.isEmpty()) {
            dataMinX = 0;
            dataMaxX = 1;
        }
        double minX = Double.isNaN(renderer.getXAxisMin()) ? dataMinX - 0.5 : renderer.getXAxisMin();
        double maxX = Double.isNaN(renderer.getXAxisMax()) ? dataMaxX + 0.5 : renderer.getXAxisMax();
        // The renderer's Y axis minimum is not used: the axis starts at 0, or at the lowest value
        // if that is negative. AChartEngine honours a minimum set on the renderer.
        double minY = dataMinY;
        double maxY = Double.isNaN(renderer.getYAxisMax()) ? dataMaxY : renderer.getYAxisMax();
        if (maxX <= minX) {
            maxX = minX + 1;
        }
        if (maxY <= minY) {
            maxY = minY + 1;
        }
        double xScale = (right - left) / (maxX - minX);
        double yScale = (bottom - top) / (maxY - minY);

        // Y labels, grid and axes.
        paint.setTextSize(labelSize);
        Paint.Align align = renderer.getYLabelsAlign();
        paint.setTextAlign(align);
        float labelX = align == Paint.Align.RIGHT ? left - labelSize * 0.3f
                : align == Paint.Align.LEFT ? x + labelSize * 0.3f : (x + left) / 2;
        for (int d = 0; d <= Y_DIVISIONS; d++) {
            double value = minY + (maxY - minY) * d / Y_DIVISIONS;
            float py = (float) (bottom - (value - minY) * yScale);
            paint.setColor(renderer.getYLabelsColor(0));
            canvas.drawText(formatNumber(round(value)), labelX, py + labelSize / 3, paint);
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getAxesColor());
                paint.setAlpha(60);
                canvas.drawLine(left, py, right, py, paint);
            }
        }
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, top, left, bottom, paint);
        float zeroY = (float) (bottom - (0 - minY) * yScale);
        canvas.drawLine(left, zeroY, right, zeroY, paint);

        // X labels: numeric ones if asked for, and the text labels at their x.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(renderer.getLabelsColor());
        float xLabelY = bottom + labelSize * 1.2f;
        int xLabels = renderer.getXLabels();
        for (int d = 0; xLabels > 0 && d <= xLabels; d++) {
            double value = minX + (maxX - minX) * d / xLabels;
            canvas.drawText(formatNumber(round(value)), (float) (left + (value - minX) * xScale),
                    xLabelY, paint);
        }
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            canvas.drawText(label.getValue(), (float) (left + (label.getKey() - minX) * xScale),
                    xLabelY, paint);
        }

        // Bars.
        double minGap = 1;
        Double previous = null;
        for (Double value : xs) {
            if (previous != null) {
                minGap = Math.min(minGap, value - previous);
            }
            previous = value;
        }
        float maxBarWidth = (float) (minGap * xScale * 0.9);
        float barWidth = renderer.getBarWidth() > 0 ? renderer.getBarWidth() : maxBarWidth / 2;
        barWidth = Math.min(barWidth, maxBarWidth);
        canvas.save();
        canvas.clipRect(left, top - labelSize * 2, right, bottom);
        for (int i = 0; i < series.size(); i++) {
            XYSeries s = series.get(i);
            int color = seriesColor(renderer, i);
            XYSeriesRenderer valueRenderer = null;
            if (i < renderer.getSeriesRendererCount()
                    && renderer.getSeriesRendererAt(i) instanceof XYSeriesRenderer) {
                valueRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            }
            for (int k = 0; k < s.getItemCount(); k++) {
                float cx = (float) (left + (s.getX(k) - minX) * xScale);
                float py = (float) (bottom - (s.getY(k) - minY) * yScale);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                canvas.drawRect(cx - barWidth / 2, Math.min(py, zeroY), cx + barWidth / 2,
                        Math.max(py, zeroY), paint);
                if (valueRenderer != null && valueRenderer.isDisplayChartValues()) {
                    paint.setTextSize(valueRenderer.getChartValuesTextSize());
                    paint.setColor(renderer.getLabelsColor());
                    canvas.drawText(formatNumber(s.getY(k)), cx,
                            Math.min(py, zeroY) - valueRenderer.getChartValuesTextSize() * 0.3f,
                            paint);
                }
            }
        }
        canvas.restore();

        // Neither the chart title nor the axis titles are drawn here, while AChartEngine draws the
        // renderer's chart, X and Y titles.
        drawLegend(renderer, canvas, titles, x, y, width, height, paint);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
