/*
 * Models an on-screen box holding a bitmap that can be moved, resized from its edges and rotated
 * by touch. onDown picks a mode from where the touch lands. onDrag stores pending offsets dx, dy
 * or rotationDelta without touching baseRect, and getCropRect shows baseRect with those offsets
 * applied. commitDrag folds them into baseRect and baseRotation and then clears them. draw paints
 * the outline, the handles and the bitmap, rotated about the box centre, while drawBitmap paints
 * only the bitmap through a given matrix.
 */
package app.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import app.util.AppUtils;

public class StickerBox {
    /**
     * This field is static, so the constructor's dp value replaces it for every instance.
     */
    public static float handleRadius = 12f;

    /**
     * Extra slack in pixels around handles and edges when onDown tests a touch.
     */
    public static float touchTolerance = 20f;

    public Bitmap bitmap = null;

    public float baseRotation = 0;
    public float rotationDelta = 0;

    public RectF baseRect = new RectF();

    public int mode = 1;

    /**
     * These are bit flags. DRAG_NONE stays set when onDown adds edge bits, so a left-edge grab is
     * 1 | 4 = 5. LOCKED is -1, which has every bit set, so isLocked must be checked before any
     * flag test.
     */
    static final int DRAG_NONE = 1;
    static final int DRAG_LEFT = 4;
    static final int DRAG_RIGHT = 8;
    static final int DRAG_TOP = 0x10;
    static final int DRAG_BOTTOM = 0x20;
    static final int DRAG_ALL = 2;
    static final int LOCKED = -1;

    /**
     * Moves and edges in onDrag must stay inside this rect; the constructor widens it to ±5000.
     */
    public RectF limitRect = new RectF();
    /**
     * Pending offsets of the current drag, relative to downPoint, kept apart from baseRect until
     * commitDrag.
     */
    public float dx = 0, dy = 0;

    /**
     * Controls whether the outline and handles are drawn; onDown sets it when it picks any mode.
     */
    public boolean isActive = false;
    public PointF downPoint = new PointF();
    public PointF currentPoint = new PointF();

    public Paint textPaint;
    public Paint strokePaint;
    public Paint dotPaint;
    public Paint handlePaint;
    public Paint bitmapPaint;

    /**
     * Edge resizing depends on keepRatio: without it, onDown adds no edge bits and getCropRect
     * ignores them.
     */
    public boolean keepRatio = false;
    /**
     * fromCenter makes the opposite edge mirror the dragged one.
     */
    public boolean fromCenter = false;

    /**
     * Reusable rects. getCropRect and getDisplayRect return the shared resultRect and displayRect,
     * which the next call overwrites.
     */
    public Rect srcRect = new Rect();
    public RectF resultRect = new RectF();
    public RectF displayRect = new RectF();

    public StickerBox() {
        handleRadius = AppUtils.dpToPx(7.0f);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setStrokeWidth(2.5f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0xffffffff);

        dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(0xffffffff);

        handlePaint = new Paint();

        handlePaint.setStrokeWidth(2);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(0xffffffff);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // Field initialisers run before the constructor body, so alpha already holds 125 here
        // although it is declared below.
        bitmapPaint.setAlpha(alpha);
        limitRect = new RectF(-5000, -5000, 5000, 5000);
        mode = DRAG_NONE;
    }

    public int alpha = 125;

    public void draw(Canvas canvas) {
        // Nothing is drawn, not even the bitmap, while the box is locked or isInDeleteMode holds.
        if (isLocked() || isInDeleteMode()) {
            return;
        }
        try {
            // The outline is gray with cornerHandles and blue otherwise.
            if (cornerHandles) strokePaint.setColor(Color.GRAY);
            else {
                if ((mode == DRAG_NONE || mode == LOCKED) && !isInRotateMode()) {
                    strokePaint.setColor(0xffffffff);
                }
                strokePaint.setColor(Color.parseColor("#1FA9EE"));
            }

            RectF _crop_rect = getCropRect();

            // cx and cy are the crop rect centre, which the bitmap rotates about.
            float a = _crop_rect.width() / 2, cx = _crop_rect.left + a;
            float b = _crop_rect.height() / 2, cy = _crop_rect.top + b;
            // The outline and handles are hidden while rotating and when the box is inactive.
            if (!isInRotateMode() && isActive) {
                Path path = new Path();
                path.addRect(_crop_rect, Path.Direction.CW);
                canvas.drawPath(path, strokePaint);

                // The ring handles sit at the edge midpoints, the same points onDown tests when
                // cornerHandles is set.
                if (cornerHandles && keepRatio) {
                    canvas.drawCircle(_crop_rect.left, _crop_rect.top + b, 3, dotPaint);
                    canvas.drawCircle(_crop_rect.right, _crop_rect.top + b, 3, dotPaint);
                    canvas.drawCircle(_crop_rect.left  + a, _crop_rect.top, 3, dotPaint);
                    canvas.drawCircle(_crop_rect.left + a, _crop_rect.bottom, 3, dotPaint);

                    canvas.drawCircle(_crop_rect.left, _crop_rect.top + b, handleRadius, handlePaint);
                    canvas.drawCircle(_crop_rect.right, _crop_rect.top + b, handleRadius, handlePaint);
                    canvas.drawCircle(_crop_rect.left  + a, _crop_rect.top, handleRadius, handlePaint);
                    canvas.drawCircle(_crop_rect.left + a, _crop_rect.bottom, handleRadius, handlePaint);
                }
                else {
                    if (showEdgeDots) {
                        canvas.drawCircle(_crop_rect.left, _crop_rect.top + b, 7, dotPaint);
                        canvas.drawCircle(_crop_rect.right, _crop_rect.top + b, 7, dotPaint);
                        canvas.drawCircle(_crop_rect.left + a, _crop_rect.top, 7, dotPaint);
                        canvas.drawCircle(_crop_rect.left + a, _crop_rect.bottom, 7, dotPaint);

                    }
                }
                // The delete marker sits at the top-left corner, matching the LEFT and TOP pair
                // that isInDeleteMode checks.
                if (showDeleteHandle) {
                    canvas.drawCircle(_crop_rect.left, _crop_rect.top, 18, dotPaint);
                    textPaint.setColor(0xffff0000);
                    textPaint.setTextSize(24);
                    canvas.drawText("X", _crop_rect.left - 8, _crop_rect.top + 8, textPaint);
                }
            }
            // The rotate marker sits at the bottom-right corner, matching the RIGHT and BOTTOM
            // pair of isInRotateMode.
            if (showRotateHandle && isActive) {
                canvas.drawCircle(_crop_rect.right, _crop_rect.bottom, 18, dotPaint);
                textPaint.setColor(0xff0000ff);
                textPaint.setTextSize(24);
                canvas.drawText("R", _crop_rect.right - 8, _crop_rect.bottom + 8, textPaint);
            }
            if (bitmap != null) {
                RectF my_rect = getDisplayRect();
                // save and restore keep the rotation from affecting later drawing on the canvas.
                canvas.save();
                canvas.rotate(baseRotation + rotationDelta, cx, cy);
                srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, srcRect, my_rect, bitmapPaint);
                canvas.restore();
            }
            // While rotating, lines from the centre to the handle corner and to the finger show
            // the turn.
            if (showRotateHandle && isInRotateMode()) {
                canvas.drawLine(cx, cy, _crop_rect.right, _crop_rect.bottom, strokePaint);
                canvas.drawLine(cx, cy, currentPoint.x, currentPoint.y, strokePaint);
                canvas.drawCircle(currentPoint.x, currentPoint.y, 25, strokePaint);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean cornerHandles = true;

    public void setOptions(boolean _keepRatio, boolean _fromCenter, boolean _cornerHandles) {
        keepRatio = _keepRatio;
        fromCenter = _fromCenter;
        cornerHandles = _cornerHandles;
    }

    public RectF getCropRect() {
        // This is an alias, not a copy; only the locals L, T, R and B change.
        RectF _crop_rect = baseRect;
        float L = _crop_rect.left;
        float T = _crop_rect.top;
        float R = _crop_rect.right;
        float B = _crop_rect.bottom;

        if ((mode & DRAG_ALL) != 0) {
            L += dx;
            R += dx;
            T += dy;
            B += dy;

        } else if (keepRatio) {
            // Ratio-keeping amounts for the other axis. For a 200x100 box with dx = 20, dy_ = 100
            // * 20 / 200 = 10.
            float dx_ = (_crop_rect.width() * dy  /baseRect.height());
            float dy_ = (baseRect.height() * dx /baseRect.width());
            // first adjust directly.
            if ((mode & DRAG_LEFT) != 0)  L += dx;
            if ((mode & DRAG_RIGHT) != 0) R += dx;
            if ((mode & DRAG_TOP) != 0)   T += dy;
            if ((mode & DRAG_BOTTOM) != 0)B += dy;
            // from center
            if (fromCenter) {
                // A left drag with dx = 20 on a 200x100 box moves L and R inward by 20 and T and B
                // inward by 10, giving 160x80 and keeping 2:1.
                if ((mode & DRAG_LEFT) != 0) { T += dy_; B -= dy_;   R -= dx; }
                if ((mode & DRAG_RIGHT) != 0){ T -= dy_; B += dy_;   L -= dx; }
                if ((mode & DRAG_TOP) != 0)  { L += dx_; R -= dx_;   B -= dy; }
                if ((mode & DRAG_BOTTOM) != 0){ L -= dx_; R += dx_;   T -= dy; }
            }

        }
        // Without keepRatio, an edge mode leaves the rect equal to baseRect.
        resultRect.set(L, T, R, B);
        return resultRect;
    }

    public boolean isInDeleteMode() { // is Deleting
        if (!showDeleteHandle) return false;
        // True near the top-left corner, where one touch can set both bits.
        return ((mode & DRAG_LEFT) != 0 && (mode & DRAG_TOP) != 0);
    }

    public boolean isInRotateMode() { // is rotating.
        if (!showRotateHandle) return false;
        return ((mode & DRAG_RIGHT) != 0 && (mode & DRAG_BOTTOM) != 0);
    }

    public boolean isLocked() { return (mode == LOCKED); }

    public void commitDrag() {
        if (isLocked()) return;
        if ((mode & DRAG_ALL) != 0) {
            baseRect.left = baseRect.left + dx;
            baseRect.right = baseRect.right + dx;
            baseRect.top = baseRect.top + dy;
            baseRect.bottom = baseRect.bottom + dy;
        } else if (keepRatio) {
            // Both ratio terms are taken before baseRect changes, so they use the size at the
            // start of the drag, as getCropRect does.
            float dx_ = baseRect.width() * dy  /baseRect.height();
            float dy_ = baseRect.height() * dx /baseRect.width();
            // first adjust directly.
            if ((mode & DRAG_LEFT) !=  0)  baseRect.left += dx;
            if ((mode & DRAG_RIGHT) != 0)  baseRect.right += dx;
            if ((mode & DRAG_TOP) != 0)    baseRect.top += dy;
            if ((mode & DRAG_BOTTOM) != 0) baseRect.bottom += dy;
            // now from center
            if (fromCenter) {
                if ((mode & DRAG_LEFT) != 0){   baseRect.top += dy_; baseRect.bottom -= dy_;   baseRect.right -= dx;}
                if ((mode & DRAG_RIGHT) != 0){  baseRect.top -= dy_; baseRect.bottom += dy_;   baseRect.left -= dx;}
                if ((mode & DRAG_TOP) != 0){    baseRect.left += dx_; baseRect.right -= dx_;   baseRect.bottom -= dy;}
                if ((mode & DRAG_BOTTOM) != 0){ baseRect.left -= dx_; baseRect.right += dx_;   baseRect.top -= dy;}
            }
        }
        // Rotation accumulates, and the pending delta is then cleared along with the offsets.
        baseRotation += rotationDelta;

        mode = DRAG_NONE;
        dx = dy = 0;
        rotationDelta = 0;
    }


    public void clearBitmap() {
        // The bitmap is recycled here, so the caller must not reuse it.
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
        try {
            mode = DRAG_NONE;
            dx = dy = 0;
            bitmap = null;
            bitmapPaint.setColorFilter(null);
            isActive = false;
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public void setRotationDelta(float _dx, float rot) {
        // A non-zero _dx first folds any pending whole-box move into baseRect, then turns the
        // state into a right-edge drag of _dx.
        if (_dx != 0) {
            try {
                if ((mode & DRAG_ALL) != 0) {
                    baseRect.left += dx;
                    baseRect.right += dx;
                    baseRect.top += dy;
                    baseRect.bottom += dy;
                }
                mode = DRAG_RIGHT;
                dx = _dx;
            } catch (Exception err) {
                err.printStackTrace();
                return;
            }
        }
        // The rotation delta is set even when _dx is zero.
        rotationDelta = rot;
    }

    public void onDrag(float x, float y) {
        if (isLocked() || isInDeleteMode()) return;
        currentPoint.x = x;
        currentPoint.y = y;
        if (isInRotateMode()) {
            try {
                RectF cropRect = getCropRect();
                float cx = cropRect.left + cropRect.width() / 2;
                float cy = cropRect.top + cropRect.height() / 2;
                PointF c = new PointF(cx, cy);

                // Each angle is measured around the centre, and their difference is the turn. With
                // the centre at (0, 0), a down point at (0, 10) gives -90 and a finger at (-10, 0)
                // gives 0, so rotationDelta = 90. The difference is not wrapped into any range.
                float a1 = angleBetween(c, currentPoint);
                float a0 = angleBetween(c, downPoint);
                rotationDelta = a1 - a0;
            } catch (Exception err) { err.printStackTrace();}
            return;
        }

        // drag; an offset that breaks the limits keeps the last accepted one.
        float moveX = x - downPoint.x;
        float moveY = y - downPoint.y;

        // Offsets are measured from downPoint, not from the previous move. The exact compare
        // matches the DRAG_ALL value that onDown assigns, and each axis is accepted on its own.
        if (mode == DRAG_ALL) {
            if (baseRect.left + moveX >= limitRect.left && baseRect.right + moveX < limitRect.right) dx = moveX;
            if (baseRect.top + moveY >= limitRect.top && baseRect.bottom + moveY < limitRect.bottom) dy = moveY;
        }

        if ((mode & DRAG_LEFT) != 0) {
            // The width must stay above 50, measured on baseRect. With a width of 60, moveX = 15
            // would leave 45, so dx keeps its last value.
            if (baseRect.right - baseRect.left - moveX > 50 && baseRect.left + moveX >= limitRect.left) dx = moveX;
        }
        if ((mode & DRAG_RIGHT) != 0) {
            if (baseRect.right - baseRect.left + moveX > 50 && baseRect.right + moveX <= limitRect.right) dx = moveX;
        }
        if ((mode & DRAG_TOP) != 0) {
            // The height must stay above 30, under the same keep-last rule.
            if (baseRect.bottom - baseRect.top - moveY > 30 && baseRect.top + moveY >= limitRect.top) dy = moveY;
        }
        if ((mode & DRAG_BOTTOM) != 0) {
            if (baseRect.bottom - baseRect.top + moveY > 30 && baseRect.bottom + moveY <= limitRect.bottom) dy = moveY;
        }
    }

    public void drawBitmap(Canvas canvas, Matrix m) {
        try {
            if (bitmap != null) {
                Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // mapRect works in place, so the shared displayRect holds the mapped rect until
                // the next getDisplayRect call.
                RectF drawRect = getDisplayRect();
                m.mapRect(drawRect);

                // The pivot is the centre of the mapped display rect, which shares its centre with
                // the crop rect that draw pivots on.
                float cx = drawRect.left + drawRect.width() / 2;
                float cy = drawRect.top + drawRect.height() / 2;
                canvas.save();
                canvas.rotate(baseRotation + rotationDelta, cx, cy);
                canvas.drawBitmap(bitmap, srcRect, drawRect, bitmapPaint);
                canvas.restore();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBounds( float left,  float top, float right, float bottom) {
        // Clears pending offsets so the new bounds show unchanged.
        baseRect.set(left, top, right, bottom);
        mode = DRAG_NONE;
        dx = dy = 0;
    }

    public boolean showDeleteHandle = false;
    public boolean showEdgeDots = false;
    public boolean showRotateHandle = false;
    public void setFlags(boolean _showDeleteHandle, boolean _showscaleDots, boolean _showRotateHandle) {
        showDeleteHandle = _showDeleteHandle;
        showEdgeDots = _showscaleDots;
        showRotateHandle = _showRotateHandle;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        // Also applied to bitmapPaint, so it affects both draw and drawBitmap.
        bitmapPaint.setAlpha(alpha);
    }

    /**
     * Chooses in getDisplayRect between stretching the bitmap to the box and fitting it with its
     * aspect ratio kept.
     */
    public boolean fitToBounds = true;

    /**
     * Recycles the previous bitmap unless _b is the same object. With centerAdjust, the width
     * and centre are kept and the height follows the bitmap's aspect ratio. For example, a
     * 200-wide box with a 400x300 bitmap becomes 150 high.
     */
    public void setBitmap(Bitmap _b, boolean centerAdjust) {
        try {

            if (bitmap != null && bitmap != _b) {
                bitmap.recycle();
            }
            bitmap = _b;
            if (centerAdjust && bitmap != null) {
                float W = bitmap.getWidth();
                float H = bitmap.getHeight();
                // getCropRect includes any pending drag, so the new box is centred where the box
                // currently appears.
                RectF r = getCropRect();
                float cx = r.left +  r.width() / 2;
                float cy = r.top +  r.height() / 2;
                float r_w = r.width();
                float r_h = r_w * H / W;
                baseRect.set(cx - r_w / 2, cy - r_h / 2, cx + r_w / 2, cy + r_h / 2);
            }
            // With mode at DRAG_NONE, getCropRect ignores any leftover dx and dy.
            mode = DRAG_NONE;
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public void mapBounds(Matrix m0, Matrix m1) {
        try {
            Matrix iBase = new Matrix();
            // If m0 cannot be inverted, invert returns false and iBase stays the identity, so only
            // m1 is applied.
            m0.invert(iBase);
            iBase.mapRect(baseRect);
            // mapRect gives the bounding box, so a rotating matrix enlarges the rect.
            m1.mapRect(baseRect);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * With fitToBounds, the bitmap fills the crop rect. Otherwise it keeps the bitmap's aspect
     * ratio, fitted inside the box and centred. This path needs a non-null bitmap,
     * or the exception is caught and the previous displayRect is returned.
     */
    public final RectF getDisplayRect() {
        try {
            RectF rect = getCropRect();
            if (fitToBounds) {
                displayRect.set(rect.left, rect.top, rect.right, rect.bottom);
                return displayRect;
            }

            float cx = rect.left +  rect.width() / 2;
            float cy = rect.top +  rect.height() / 2;

            float W = bitmap.getWidth(), H = bitmap.getHeight();
            float r_w, r_h;

            // Compares aspect ratios. A 200x200 box with a 400x200 bitmap gives 1 < 2, so the
            // width fills the box and the height is 100.
            if (rect.width() / rect.height() < W / H) {
                r_w = rect.width();
                r_h = r_w * H / W;

            } else {
                r_h = rect.height();
                r_w = r_h * W / H;
            }
            displayRect.set(cx - r_w / 2, cy - r_h / 2, cx + r_w / 2, cy + r_h / 2);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return displayRect;
    }

    public void onDown(float x, float y) {
        // Each touch starts fresh, and edge bits are added to DRAG_NONE below.
        mode = DRAG_NONE;
        dy = dx = 0;
        downPoint.x = x;
        downPoint.y = y;

        if (keepRatio) {
            // With corner handles, an edge is grabbed when the touch is within handleRadius +
            // touchTolerance of its midpoint; on a small box more than one bit can be set.
            if (cornerHandles) {
                // is on middle of left edge?
                if (AppUtils.pointDistance(x, y, baseRect.left, (baseRect.top + baseRect.bottom) / 2) < handleRadius + touchTolerance)    mode |= DRAG_LEFT;
                if (AppUtils.pointDistance(x, y, (baseRect.left + baseRect.right) / 2, baseRect.top )   < handleRadius + touchTolerance)    mode |= DRAG_TOP;
                if (AppUtils.pointDistance(x, y, baseRect.right, (baseRect.top + baseRect.bottom) / 2)  < handleRadius + touchTolerance)    mode |= DRAG_RIGHT;
                if (AppUtils.pointDistance(x, y, (baseRect.left + baseRect.right) / 2, baseRect.bottom) < handleRadius + touchTolerance) mode |= DRAG_BOTTOM;
            } else {
                // Otherwise each edge is a band of ±touchTolerance along its length, with its ends
                // extended by the same tolerance, so a corner touch sets two bits.
                boolean h0 = (y >= baseRect.top - touchTolerance && y < baseRect.bottom + touchTolerance);
                boolean v0 = (x >= baseRect.left - touchTolerance && x < baseRect.right + touchTolerance);

                if (Math.abs(baseRect.left - x) < touchTolerance && h0)  mode |= DRAG_LEFT;
                if (Math.abs(baseRect.right - x) < touchTolerance && h0) mode |= DRAG_RIGHT;
                if (Math.abs(baseRect.top - y) < touchTolerance && v0) mode |= DRAG_TOP;
                if (Math.abs(baseRect.bottom - y) < touchTolerance && v0) mode |= DRAG_BOTTOM;
            }
        }

        // A touch inside the box that hits no edge moves the whole box. A touch outside leaves
        // DRAG_NONE, which deactivates the box.
        if (mode == DRAG_NONE && baseRect.contains(x, y)) {
            mode = DRAG_ALL;
        }
        isActive = mode != DRAG_NONE;
    }

    public final float angleBetween(PointF a, PointF b) {
        // The angle in degrees of the direction from b to a, between -180 and 180.
        return (float) Math.toDegrees(Math.atan2(a.y - b.y, a.x - b.x));
    }
}
