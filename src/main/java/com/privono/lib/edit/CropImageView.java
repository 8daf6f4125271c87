package com.privono.lib.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * CropImage's picture: the (rotated) bitmap fitted into the view, with a crop rectangle the user
 * moves by dragging inside it and resizes by dragging a corner. The rectangle is kept in picture
 * coordinates, inside the picture, and at the given aspect ratio if there is one.
 */
public class CropImageView extends View {

    private RotatedBitmap image;
    /** The crop rectangle in the rotated picture's pixels. */
    private final RectF crop = new RectF();
    /** Width divided by height; 0 for any shape. */
    private float aspect;
    private final Matrix toView = new Matrix();
    private final Paint paint = new Paint();
    private final Paint shade = new Paint();
    /** 0 none, 1 move, 2-5 the corner dragged: top-left, top-right, bottom-right, bottom-left. */
    private int dragMode;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.rgb(255, 160, 0));
        shade.setColor(Color.argb(128, 0, 0, 0));
    }

    /** Shows the picture with a crop rectangle of the given aspect (0 = any) centred over it. */
    public void setImage(RotatedBitmap image, float aspect) {
        this.image = image;
        this.aspect = aspect;
        resetCrop();
    }

    /** Turns the crop rectangle a quarter: its width and height (and the aspect) swap. */
    public void toggleOrientation() {
        if (aspect > 0) aspect = 1 / aspect;
        float cx = crop.centerX(), cy = crop.centerY(), w = crop.height(), h = crop.width();
        crop.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        fit();
        invalidate();
    }

    public RectF getCropRect() {
        return new RectF(crop);
    }

    public void setCropRect(RectF rect) {
        crop.set(rect);
        fit();
        invalidate();
    }

    private void resetCrop() {
        float w = image.getRotatedWidth(), h = image.getRotatedHeight();
        float cw = w * 0.8f, ch = h * 0.8f;
        if (aspect > 0) {
            if (cw / ch > aspect) cw = ch * aspect;
            else ch = cw / aspect;
        }
        crop.set((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
        invalidate();
    }

    /** Keeps the rectangle inside the picture, shrinking it (at its aspect) when too big. */
    private void fit() {
        float w = image.getRotatedWidth(), h = image.getRotatedHeight();
        float scale = Math.min(1, Math.min(w / crop.width(), h / crop.height()));
        if (scale < 1) {
            float cx = crop.centerX(), cy = crop.centerY();
            float cw = crop.width() * scale / 2, ch = crop.height() * scale / 2;
            crop.set(cx - cw, cy - ch, cx + cw, cy + ch);
        }
        crop.offset(Math.max(0, -crop.left) - Math.max(0, crop.right - w),
                Math.max(0, -crop.top) - Math.max(0, crop.bottom - h));
    }

    private void updateMatrix() {
        float w = image.getRotatedWidth(), h = image.getRotatedHeight();
        float s = Math.min(getWidth() / w, getHeight() / h);
        toView.setScale(s, s);
        toView.postTranslate((getWidth() - w * s) / 2, (getHeight() - h * s) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null || image.getBitmap() == null) return;
        updateMatrix();
        Matrix m = new Matrix(image.getMatrix());
        m.postConcat(toView);
        canvas.drawBitmap(image.getBitmap(), m, null);
        RectF r = new RectF();
        toView.mapRect(r, crop);
        RectF all = new RectF(0, 0, image.getRotatedWidth(), image.getRotatedHeight());
        toView.mapRect(all);
        canvas.drawRect(all.left, all.top, all.right, r.top, shade);
        canvas.drawRect(all.left, r.bottom, all.right, all.bottom, shade);
        canvas.drawRect(all.left, r.top, r.left, r.bottom, shade);
        canvas.drawRect(r.right, r.top, all.right, r.bottom, shade);
        canvas.drawRect(r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image == null) return false;
        updateMatrix();
        Matrix inverse = new Matrix();
        toView.invert(inverse);
        float[] p = { event.getX(), event.getY() };
        inverse.mapPoints(p);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            float slop = 24 * getResources().getDisplayMetrics().density / toView.mapRadius(1);
            float[][] corners = { { crop.left, crop.top }, { crop.right, crop.top },
                    { crop.right, crop.bottom }, { crop.left, crop.bottom } };
            dragMode = crop.contains(p[0], p[1]) ? 1 : 0;
            for (int i = 0; i < 4; i++) {
                if (Math.abs(p[0] - corners[i][0]) < slop && Math.abs(p[1] - corners[i][1]) < slop) {
                    dragMode = 2 + i;
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (dragMode == 1) {
                crop.offset(p[0] - lastX, p[1] - lastY);
            } else if (dragMode > 1) {
                resize(p[0], p[1]);
            }
            fit();
            invalidate();
            break;
        default:
            dragMode = 0;
            break;
        }
        lastX = p[0];
        lastY = p[1];
        return true;
    }

    /** Moves the dragged corner to (x, y); the opposite corner stays. */
    private void resize(float x, float y) {
        float min = 16;
        boolean left = dragMode == 2 || dragMode == 5, top = dragMode == 2 || dragMode == 3;
        float ax = left ? crop.right : crop.left, ay = top ? crop.bottom : crop.top;
        float w = Math.max(min, Math.abs(ax - x)), h = Math.max(min, Math.abs(ay - y));
        if (aspect > 0) h = w / aspect;
        crop.set(left ? ax - w : ax, top ? ay - h : ay, left ? ax : ax + w, top ? ay : ay + h);
    }
}
