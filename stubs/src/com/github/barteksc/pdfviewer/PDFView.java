/*
 * Stand-in for the AndroidPdfViewer library: a view that shows a PDF file's pages one under the
 * other (drag to scroll), each fitted into the view, or scaled to the view's width after
 * fitToWidth(). Pages are rendered with the platform's PdfRenderer. Where that can't open the file
 * (e.g. a host without the native renderer), the page count comes from a plain scan of the file
 * for its "/Type /Page" objects and each page is drawn as a white sheet saying "Page i of N".
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike the library, which decodes with its own PDF engine off the main thread and supports zoom
 * and fling, this stub opens the file on the calling thread, measures every page once in open(),
 * and lays the pages out in onDraw. It renders each visible page whole into a bitmap that is kept
 * until its scale changes or the page leaves the screen, and it scrolls only by vertical drag.
 */
public class PDFView extends View {

    /** US Letter in points, the sheet size used when the pages can't be measured. */
    private static final float SHEET_WIDTH = 612;
    private static final float SHEET_HEIGHT = 792;
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float gap;

    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private int pageCount;
    private float[] pageWidths = new float[0];
    private float[] pageHeights = new float[0];
    private Bitmap[] pageBitmaps = new Bitmap[0];
    private float[] bitmapScales = new float[0];
    private boolean fitWidth;
    private float offsetY;
    private float lastTouchY;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = 8 * context.getResources().getDisplayMetrics().density;
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** From now on the pages are scaled to the view's width. */
    public void fitToWidth() {
        fitWidth = true;
        offsetY = 0;
        invalidate();
    }

    public class Configurator {

        private final File file;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        /**
         * Opens the file and calls the listener before returning, all on the calling thread,
         * whereas the library loads in the background and reports later. A file that can't be
         * opened still reaches onLoad here, with 0 pages when even the text scan fails, where the
         * library would report an error instead.
         */
        public void load() {
            open(file);
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pageCount);
            }
        }
    }

    private void open(File file) {
        close();
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            pageCount = renderer.getPageCount();
            if (pageCount == 0) {
                throw new IOException("the renderer found no pages");
            }
            pageWidths = new float[pageCount];
            pageHeights = new float[pageCount];
            for (int i = 0; i < pageCount; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                pageWidths[i] = page.getWidth();
                pageHeights[i] = page.getHeight();
                page.close();
            }
        } catch (Exception | LinkageError e) {
            close();
            pageCount = countPages(file);
            pageWidths = new float[pageCount];
            pageHeights = new float[pageCount];
            for (int i = 0; i < pageCount; i++) {
                pageWidths[i] = SHEET_WIDTH;
                pageHeights[i] = SHEET_HEIGHT;
            }
        }
        pageBitmaps = new Bitmap[pageCount];
        bitmapScales = new float[pageCount];
        offsetY = 0;
        invalidate();
    }

    /** Counts the page objects in the file's text; 0 if it can't be read. */
    private static int countPages(File file) {
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, len);
            }
            in.close();
            Matcher matcher = PAGE_OBJECT.matcher(bytes.toString("ISO-8859-1"));
            int count = 0;
            while (matcher.find()) {
                count++;
            }
            return count;
        } catch (IOException e) {
            return 0;
        }
    }

    private void close() {
        for (int i = 0; i < pageBitmaps.length; i++) {
            pageBitmaps[i] = null;
        }
        try {
            if (renderer != null) {
                renderer.close();
            }
        } catch (Exception | LinkageError ignored) {
        }
        renderer = null;
        try {
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException ignored) {
        }
        descriptor = null;
        pageCount = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        close();
    }

    private float scaleOf(int page) {
        float widthScale = (getWidth() - 2 * gap) / pageWidths[page];
        if (fitWidth) {
            return widthScale;
        }
        return Math.min(widthScale, (getHeight() - 2 * gap) / pageHeights[page]);
    }

    private float contentHeight() {
        float height = gap;
        for (int i = 0; i < pageCount; i++) {
            height += pageHeights[i] * scaleOf(i) + gap;
        }
        return height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.LTGRAY);
        if (pageCount == 0 || getWidth() <= 2 * gap || getHeight() <= 2 * gap) {
            return;
        }
        float top = gap - offsetY;
        for (int i = 0; i < pageCount; i++) {
            float scale = scaleOf(i);
            float width = pageWidths[i] * scale;
            float height = pageHeights[i] * scale;
            float left = (getWidth() - width) / 2;
            if (top + height < 0 || top > getHeight()) {
                pageBitmaps[i] = null; // off screen: let it go
            } else {
                drawPage(canvas, i, left, top, width, height, scale);
            }
            top += height + gap;
        }
    }

    private void drawPage(Canvas canvas, int i, float left, float top, float width, float height,
                          float scale) {
        if (renderer != null) {
            if (pageBitmaps[i] == null || scale != bitmapScales[i]) {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width)),
                        Math.max(1, Math.round(height)), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                PdfRenderer.Page page = renderer.openPage(i);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                pageBitmaps[i] = bitmap;
                bitmapScales[i] = scale;
            }
            canvas.drawBitmap(pageBitmaps[i], left, top, null);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(left, top, left + width, top + height, paint);
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Math.max(12, width / 20));
            canvas.drawText("Page " + (i + 1) + " of " + pageCount, left + width / 2,
                    top + height / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float maxOffset = Math.max(0, contentHeight() - getHeight());
                offsetY = Math.max(0, Math.min(maxOffset, offsetY + lastTouchY - event.getY()));
                lastTouchY = event.getY();
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
