/*
 * Stand-in for the AChartEngine charting library: what the chart view asks a chart to do (draw
 * itself into a rectangle of a canvas), plus the background, legend and number text that the
 * bar and pie charts share.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.renderer.DefaultRenderer;

import java.util.List;

public abstract class AbstractChart {

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    protected static void drawBackground(DefaultRenderer renderer, Canvas canvas, int x, int y,
                                         int width, int height, Paint paint) {
        if (renderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
    }

    /** The colour of series (or slice) i: its renderer's, the renderers taken in turn. */
    protected static int seriesColor(DefaultRenderer renderer, int i) {
        int count = renderer.getSeriesRendererCount();
        if (count == 0) {
            return 0xFF0000FF;
        }
        return renderer.getSeriesRendererAt(i % count).getColor();
    }

    /** The height the legend takes for these titles in the given width, its items wrapping. */
    protected static float legendHeight(DefaultRenderer renderer, List<String> titles, int width,
                                        Paint paint) {
        if (!renderer.isShowLegend() || titles.isEmpty()) {
            return 0;
        }
        return legendRows(renderer, titles, width, paint) * renderer.getLegendTextSize() * 1.5f
                + renderer.getLegendTextSize() * 0.5f;
    }

    private static int legendRows(DefaultRenderer renderer, List<String> titles, int width,
                                  Paint paint) {
        paint.setTextSize(renderer.getLegendTextSize());
        float size = renderer.getLegendTextSize();
        int rows = 1;
        float used = 0;
        for (String title : titles) {
            float itemWidth = size * 2 + paint.measureText(title == null ? "" : title);
            if (used > 0 && used + itemWidth > width) {
                rows++;
                used = 0;
            }
            used += itemWidth;
        }
        return rows;
    }

    /** Draws the legend (a colour square and the title for each item) at the bottom. */
    protected static void drawLegend(DefaultRenderer renderer, Canvas canvas, List<String> titles,
                                     int x, int y, int width, int height, Paint paint) {
        float legendHeight = legendHeight(renderer, titles, width, paint);
        if (legendHeight == 0) {
            return;
        }
        float size = renderer.getLegendTextSize();
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        float left = x + size * 0.5f;
        float baseline = y + height - legendHeight + size * 1.25f;
        for (int i = 0; i < titles.size(); i++) {
            String title = titles.get(i) == null ? "" : titles.get(i);
            float itemWidth = size * 2 + paint.measureText(title);
            if (left > x + size * 0.5f && left + itemWidth > x + width) {
                left = x + size * 0.5f;
                baseline += size * 1.5f;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(seriesColor(renderer, i));
            canvas.drawRect(left, baseline - size * 0.8f, left + size * 0.8f, baseline, paint);
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(title, left + size * 1.2f, baseline, paint);
            left += itemWidth;
        }
    }

    /** A number as text: whole numbers without decimals, others with up to two. */
    protected static String formatNumber(double value) {
        if (value == Math.rint(value) && !Double.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        String text = String.format(java.util.Locale.US, "%.2f", value);
        while (text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
