/*
 * Stand-in for the AChartEngine charting library: a plain pie chart of a category series. The
 * slices follow each other from the renderer's start angle, each in its renderer's colour, with
 * the category (and value, if asked) written beside it and a legend if asked.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends AbstractChart {

    private final CategorySeries series;
    private final DefaultRenderer renderer;

    public PieChart(CategorySeries series, DefaultRenderer renderer) {
        this.series = series;
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(renderer.isAntialiasing());
        drawBackground(renderer, canvas, x, y, width, height, paint);

        int count = series.getItemCount();
        List<String> titles = new ArrayList<String>();
        double total = 0;
        for (int i = 0; i < count; i++) {
            titles.add(series.getCategory(i));
            total += series.getValue(i);
        }

        int[] margins = renderer.getMargins();
        float legendHeight = legendHeight(renderer, titles, width, paint);
        float left = x + margins[1];
        float top = y + margins[0];
        float right = x + width - margins[3];
        float bottom = y + height - margins[2] - legendHeight;
        float labelSize = renderer.getLabelsTextSize();
        float room = Math.min(right - left, bottom - top) / 2;
        // Labels need room beside the pie.
        float radius = renderer.isShowLabels() ? room - labelSize * 2 : room * 0.95f;
        if (radius <= 0 || total <= 0) {
            drawLegend(renderer, canvas, titles, x, y, width, height, paint);
            return;
        }
        float cx = (left + right) / 2;
        float cy = (top + bottom) / 2;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        float angle = renderer.getStartAngle();
        paint.setTextSize(labelSize);
        for (int i = 0; i < count; i++) {
            float sweep = (float) (series.getValue(i) / total * 360);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(seriesColor(renderer, i));
            canvas.drawArc(oval, angle, sweep, true, paint);

            if (renderer.isShowLabels() && sweep > 0) {
                double middle = Math.toRadians(angle + sweep / 2);
                float cos = (float) Math.cos(middle);
                float sin = (float) Math.sin(middle);
                paint.setColor(renderer.getLabelsColor());
                canvas.drawLine(cx + radius * cos, cy + radius * sin,
                        cx + (radius + labelSize * 0.8f) * cos,
                        cy + (radius + labelSize * 0.8f) * sin, paint);
                String label = series.getCategory(i);
                if (renderer.isDisplayValues()) {
                    label = label + ": " + formatNumber(series.getValue(i));
                }
                // A label longer than the room beside the pie is moved in to end inside the view.
                float labelX = cx + (radius + labelSize) * cos;
                float labelWidth = paint.measureText(label);
                labelX = cos >= 0 ? Math.min(labelX, right - labelWidth) : Math.max(labelX, left + labelWidth);
                paint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(label, labelX, cy + (radius + labelSize) * sin + labelSize / 3, paint);
            }
            angle += sweep;
        }

        // No chart title is drawn here, while AChartEngine draws the renderer's chart title above
        // the pie.
        drawLegend(renderer, canvas, titles, x, y, width, height, paint);
    }
}
