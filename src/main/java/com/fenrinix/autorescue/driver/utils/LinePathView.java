/*
 * Strokes are drawn onto cacheBitmap through cacheCanvas, and onDraw paints backColor under that
 * bitmap. mark grows bounds to the drawn area, and clear resets the bitmap, bounds and touched.
 * onTouchEvent needs the bitmap that onSizeChanged creates, so touches before the first layout are
 * ignored. save composes a new bitmap from the same colour and bitmap, optionally cut to bounds.
 */
package com.fenrinix.autorescue.driver.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Signature pad: finger strokes go onto a transparent bitmap shown over the back colour; save()
 * writes them as a PNG on that colour, cut to the drawn area plus a margin when asked.
 */
public class LinePathView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Null until the view first gets a non-zero size.
     */
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private int backColor = Color.TRANSPARENT;
    /**
     * The end of the previous segment, where the next line starts.
     */
    private float lastX, lastY;
    /**
     * Set on the first touch down and reset only by clear.
     */
    private boolean touched;

    public LinePathView(Context context) {
        this(context, null);
    }

    public LinePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(10);
        paint.setColor(Color.BLACK);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size keeps the existing bitmap and strokes.
        if (w <= 0 || h <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Old strokes are copied into the new bitmap at the origin, so a resize keeps the
        // signature. Anything beyond a smaller new size is cut off.
        if (cacheBitmap != null) canvas.drawBitmap(cacheBitmap, 0, 0, null);
        cacheBitmap = bitmap;
        cacheCanvas = canvas;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The colour is painted only at draw time, so changing it never alters the strokes.
        canvas.drawColor(backColor);
        if (cacheBitmap != null) canvas.drawBitmap(cacheBitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before there is a canvas leaves the gesture unconsumed.
        if (cacheCanvas == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // Drawing a point means a tap with no movement still leaves a dot.
                cacheCanvas.drawPoint(lastX, lastY, paint);
                mark(lastX, lastY);
                touched = true;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Runs the batched historical points and then the current point, joining each to
                // the one before. For example, a history of 3 draws 4 segments, which keeps fast
                // strokes smooth.
                for (int i = 0; i <= event.getHistorySize(); i++) {
                    float x = i < event.getHistorySize() ? event.getHistoricalX(i) : event.getX();
                    float y = i < event.getHistorySize() ? event.getHistoricalY(i) : event.getY();
                    cacheCanvas.drawLine(lastX, lastY, x, y, paint);
                    mark(x, y);
                    lastX = x;
                    lastY = y;
                }
                break;
            default:
                // Other actions are consumed without a redraw.
                return true;
        }
        invalidate();
        return true;
    }

    private void mark(float x, float y) {
        // Pads each point by half the stroke width so thick strokes fit inside bounds; width 10
        // adds 5 on every side.
        float r = paint.getStrokeWidth() / 2;
        bounds.union(x - r, y - r, x + r, y + r);
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
        invalidate();
    }

    public void setPaintWidth(int width) {
        // Affects only strokes drawn after this call, plus the padding mark uses from then on.
        paint.setStrokeWidth(width);
    }

    public void setPenColor(int color) {
        paint.setColor(color);
    }

    public boolean getTouched() {
        return touched;
    }

    public void clear() {
        if (cacheBitmap != null) cacheBitmap.eraseColor(Color.TRANSPARENT);
        // Emptying bounds stops a later save from cutting to the old signature's area.
        bounds.setEmpty();
        touched = false;
        invalidate();
    }

    public void save(String path, boolean clearBlank, int blank) throws IOException {
        if (cacheBitmap == null) throw new IOException("nothing drawn");
        Rect area = new Rect(0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight());
        // The cut happens only when asked for and something was drawn; otherwise the whole bitmap
        // is saved.
        if (clearBlank && !bounds.isEmpty()) {
            // For example, bounds from 100.4 to 300.2 across with blank 20 gives left 80 and right
            // 321.
            Rect cut = new Rect((int) bounds.left - blank, (int) bounds.top - blank, (int) Math.ceil(bounds.right) + blank, (int) Math.ceil(bounds.bottom) + blank);
            // Clips the cut to the bitmap. If they do not overlap, the full area is kept.
            if (cut.intersect(area)) area = cut;
        }
        Bitmap out = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // The back colour goes under the strokes in the file; the default transparent colour gives
        // a transparent background.
        canvas.drawColor(backColor);
        canvas.drawBitmap(cacheBitmap, -area.left, -area.top, null);
        try (FileOutputStream fos = new FileOutputStream(path)) {
            // A failed compress raises IOException, and the stream is still closed by
            // try-with-resources.
            if (!out.compress(Bitmap.CompressFormat.PNG, 100, fos)) throw new IOException("PNG not written");
        }
    }
}
