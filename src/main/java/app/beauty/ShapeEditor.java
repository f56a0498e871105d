/*
 * Holds one editable outline and turns touch gestures into move, stretch and pinch transforms of
 * its points; the outline is a polygon, or an oval when shapeType is 1. A gesture starts with
 * selectAt, which sets mode bits from where the touch landed: 2 for move, 4 for stretch and 8 for
 * scale or rotate. dragTo and beginScaleRotate then store a pending offset, scale and rotation
 * without touching the points. transformPoints previews that pending state as a path and a cached
 * copy of the points. commit bakes the pending state into points.points and returns mode to 1.
 * reset sets mode to -1, the idle state in which commit, dragTo and beginScaleRotate do nothing.
 */
package app.beauty;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class ShapeEditor {

    /**
     * Shared by every instance and overwritten by each stretch-mode dragTo call, as the buffer for
     * measureSize's width and height.
     */
    public static PointF scratchPoint = new PointF();
    public Paint strokePaint;
    public Paint outlinePaint;
    public Paint pointPaint;
    public Paint shadePaint;

    /**
     * Center for scaling and rotation. beginScaleRotate sets it from the pinch center, and
     * transformPoints sets it to the bounding-box center during a stretch.
     */
    public PointF pivot;
    /**
     * Pending per-axis stretch factors; a value of 0 or below leaves that axis unscaled.
     */
    public float scaleX = 0f;
    public float scaleY = 0f;
    /**
     * Pending uniform pinch factor and rotation in degrees, as Matrix.postRotate expects; 0 means
     * not applied.
     */
    public float pinchScale;
    public float rotation;

    /**
     * Pending move offset, added to the points when previews are drawn and folded into the points
     * on commit.
     */
    public float translateX;
    public float translateY;
    public PointMesh points;
    /**
     * -1 is idle and 1 is touched with no gesture; bits 2, 4 and 8 select move, stretch and scale
     * or rotate.
     */
    public int mode;
    public boolean hideBounds;
    public boolean selected;
    public boolean dragging;
    public PointF downPoint;

    public int shapeType = 0;
    public RectF bounds;
    public Path path;
    public Matrix matrix;

    public boolean enabled = true;
    public boolean visibleHandles = true;
    public boolean scalable = true;
    public boolean movable = true;
    public boolean rotatable = false;
    public boolean stretchable = false;


    /**
     * Returns a copy of the points with the pending transform applied and rebuilds path from it.
     * The copy lives in points.cachedPoints, which is allocated once and reused, so callers get
     * the same array on every call. Move mode uses no matrix: translateX and translateY are added
     * only while building the path, not to the returned array.
     */
    public final float[] transformPoints() {

        try {

            int i;
            if (points.cachedPoints == null) {
                points.cachedPoints = new float[points.points.length];
            }
            for (i = 0; i < points.points.length; i++) {
                points.cachedPoints[i] = points.points[i];
            }
            float[] fPoints = points.cachedPoints;

            try {
                if ((this.mode & 8) != 0) {
                    matrix.reset();

                    if (pinchScale != 0f) {
                        matrix.postScale(pinchScale, pinchScale, pivot.x, pivot.y);
                    }
                    if (rotation != 0f) {
                        matrix.postRotate(rotation, pivot.x, pivot.y);
                    }
                    matrix.mapPoints(fPoints);

                } else if ((this.mode & 4) != 0) {
                    // Stretch scales about the bounding-box center. Example: corners
                    // (0,0),(100,0),(100,100),(0,100) give pivot (50,50); scaleX 1.5 with scaleY 0
                    // maps x=0 to -25 and x=100 to 125, and y is unchanged.
                    float minX = fPoints[0];
                    float maxX = minX;
                    float minY = fPoints[1];
                    float maxY = minY;
                    for (i = 2; i < fPoints.length - 1; i += 2) {
                        minX = Math.min(minX, fPoints[i]);
                        maxX = Math.max(maxX, fPoints[i]);
                        int yIndex = i + 1;
                        minY = Math.min(minY, fPoints[yIndex]);
                        maxY = Math.max(maxY, fPoints[yIndex]);
                    }

                    pivot.x = minX + ((maxX - minX) / 2f);
                    pivot.y = minY + ((maxY - minY) / 2f);
                    matrix.reset();

                    if (scaleX > 0f && scaleY > 0f) {
                        matrix.postScale(scaleX, scaleY, pivot.x, pivot.y);
                    } else if (scaleX > 0) {
                        matrix.postScale(scaleX, 1f, pivot.x, pivot.y);
                    } else if (scaleY > 0) {
                        matrix.postScale(1f, scaleY, pivot.x, pivot.y);
                    }

                    matrix.mapPoints(fPoints);
                }

                path.reset();
                // For ovals, the first and third points (array slots 0-1 and 4-5) are taken as
                // opposite corners of the bounding rectangle, so at least three points are needed.
                if (this.shapeType == 1) {
                    path.addOval(new RectF(fPoints[0] + translateX, fPoints[1] + translateY, fPoints[4] + translateX, fPoints[5] + translateY), Path.Direction.CW);
                } else {
                    path.moveTo(fPoints[0] + translateX, fPoints[1] + translateY);
                    for (int j = 2; j < fPoints.length; j += 2) {
                        path.lineTo(fPoints[j] + translateX, fPoints[j + 1] + translateY);
                    }
                    path.lineTo(fPoints[0] + translateX, fPoints[1] + translateY);
                    // After closing the outline, the path runs on to the midpoint of the first
                    // edge, where drawHandles places that edge's dot.
                    path.lineTo(((fPoints[0] + fPoints[2]) / 2f) + translateX, ((fPoints[1] + fPoints[3]) / 2f) + translateY);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returned even if building the matrix or path failed. The method returns null only
            // when the copy step throws, for example when reset has set points.points to null.
            return fPoints;
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Starts idle (mode -1) with no points. strokePaint is dashed 10 on and 5 off, and bounds ends
     * as a ±5000 square.
     */
    public ShapeEditor() {
        this.pinchScale = 0f;
        this.rotation = 0f;
        this.translateX = 0f;
        this.translateY = 0f;
        this.downPoint = new PointF();
        this.pivot = new PointF();
        this.shapeType = 0;
        this.enabled = true;
        this.visibleHandles = true;
        this.scalable = true;
        this.movable = true;
        this.rotatable = false;
        this.stretchable = false;
        this.scaleX = 0f;
        this.scaleY = 0f;
        this.selected = false;
        this.dragging = false;
        this.points = new PointMesh();
        this.path = new Path();
        this.matrix = new Matrix();
        this.bounds = new RectF();
        this.mode = -1;
        this.hideBounds = true;
        this.strokePaint = new Paint();
        this.strokePaint.setStrokeWidth(2.5f);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setColor(Color.WHITE);
        this.strokePaint.setPathEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
        this.outlinePaint = new Paint();
        this.outlinePaint.setStrokeWidth(2.5f);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setAntiAlias(true);
        this.outlinePaint.setColor(Color.WHITE);
        this.pointPaint = new Paint();
        this.pointPaint.setStyle(Paint.Style.FILL);
        this.pointPaint.setAntiAlias(true);
        this.pointPaint.setColor(Color.WHITE);
        this.shadePaint = new Paint();
        // Semi-transparent dark grey, alpha 150 of 255.
        this.shadePaint.setARGB(150, 50, 50, 50);
        this.bounds = new RectF(-5000.0f, -5000.0f, 5000.0f, 5000.0f);
        this.mode = -1;
    }

    /**
     * Returns to idle and drops all points, so transformPoints returns null and drawShape draws
     * nothing until new points are set.
     */
    public void reset() {
        this.mode = -1;
        this.translateX = 0.0f;
        this.translateY = 0.0f;
        this.points.pointCount = 0;
        this.points.points = null;
        this.points.pointY = null;
        this.points.pointX = null;
    }

    /**
     * True once selectAt or a gesture has added bits beyond plain selection, for example 3
     * (touched inside and movable) or 4 (stretch).
     */
    public boolean isBusy() {
        return this.mode != 1 && this.mode != -1;
    }

    public boolean isIdle() {
        return this.mode == -1;
    }

    /**
     * Bakes the pending transform into points.points, then clears every pending value and leaves
     * mode at 1. Only one branch runs, checked in the order move, scale/rotate, stretch. With mode
     * 11 (1|2|8), only the translation is applied. beginScaleRotate avoids this by folding the
     * translation in first and setting mode to exactly 8.
     */
    public void commit() {
        if (!isIdle()) {
            if ((this.mode & 2) != 0) {
                this.points.offset(this.translateX, this.translateY);
            } else if ((this.mode & 8) != 0) {
                this.matrix.reset();
                if (this.pinchScale != 0) {
                    this.matrix.postScale(this.pinchScale, this.pinchScale, this.pivot.x, this.pivot.y);
                }
                if (this.rotation != 0) {
                    this.matrix.postRotate(this.rotation, this.pivot.x, this.pivot.y);
                }
                this.matrix.mapPoints(this.points.points);
            } else if ((this.mode & 4) != 0) {
                // Reuses the pivot left by the last transformPoints call rather than recomputing
                // it.
                this.matrix.reset();
                if (this.scaleX > 0.0f && this.scaleY > 0.0f) {
                    this.matrix.postScale(this.scaleX, this.scaleY, this.pivot.x, this.pivot.y);
                } else if (this.scaleX > 0.0f) {
                    this.matrix.postScale(this.scaleX, 1.0f, this.pivot.x, this.pivot.y);
                } else if (this.scaleY > 0.0f) {
                    this.matrix.postScale(1.0f, this.scaleY, this.pivot.x, this.pivot.y);
                }
                this.matrix.mapPoints(this.points.points);
            }
            // Called once whichever branch ran, just as applyMatrices does after it rewrites the
            // points.
            this.points.syncIntPoints();
            this.mode = 1;
            this.pinchScale = 0.0f;
            this.rotation = 0.0f;
            this.translateX = 0.0f;
            this.translateY = 0.0f;
            this.scaleX = 0.0f;
            this.scaleY = 0.0f;
        }
    }

    /**
     * Turns finger travel since selectAt's downPoint into pending state; the points stay untouched
     * until commit. In stretch mode the factor is relative to the shape's current width or height.
     * Its sign depends on which side of the pivot the touch began, so dragging away from the
     * center grows the shape. Example: width 100 and a touch right of the pivot with dx +20 give
     * scaleX 1.2; a touch on the left gives 0.8. A zero width or height gives an infinite or NaN
     * factor.
     */
    public void dragTo(float x, float y) {
        if (!isIdle()) {
            float diffY = y - this.downPoint.y;
            float diffX = x - this.downPoint.x;

            if ((this.mode & 2) != 0) {
                this.translateX = diffX;
                this.translateY = diffY;

            } else if ((this.mode & 4) != 0) {

                measureSize(this.points.points, scratchPoint);
                if (this.downPoint.x > this.pivot.x) {
                    this.scaleX = (diffX / scratchPoint.x) + 1f;
                } else {
                    this.scaleX = 1.0f - (diffX / scratchPoint.x);
                }
                if (this.downPoint.y > this.pivot.y) {
                    this.scaleY = (diffY / scratchPoint.y) + 1f;
                } else {
                    this.scaleY = 1.0f - (diffY / scratchPoint.y);
                }
            }
        }
    }

    /**
     * Draws the stored points in a dashed stroke and ignores any pending transform. The oval uses
     * the same corner slots as transformPoints. strokePaint is set to black on each call, which
     * also colors the bounds rectangle.
     */
    public void drawShape(Canvas canvas) {

        try {
            float[] pts = this.points.points;
            Path path = new Path();

            if (shapeType == 1) {
                path.addOval(new RectF(pts[0], pts[1], pts[4], pts[5]), Path.Direction.CW);
            } else {
                path.moveTo(pts[0], pts[1]);
                for (int i = 2; i < pts.length; i += 2) {
                    path.lineTo(pts[i], pts[i + 1]);
                }
                path.lineTo(pts[0], pts[1]);
            }

            strokePaint.setColor(Color.BLACK);
            canvas.drawPath(path, strokePaint);

            if (!hideBounds)
                canvas.drawRect(bounds, strokePaint);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Draws a dot of radius 6.5 at the midpoint of each edge between consecutive points, shifted
     * by the pending translation, then one more for the edge from the last point back to the
     * first. pts is an x,y array such as transformPoints returns; four points give four dots.
     */
    public void drawHandles(float[] pts, Canvas canvas)
    {
        int i = 0;
        while (i < pts.length - 3) {
            int j = i + 1;

            try {
                canvas.drawCircle(((pts[i] + pts[i + 2]) / 2.0f) + this.translateX, ((pts[j] + pts[i + 3]) / 2.0f) + this.translateY, 6.5f, this.pointPaint);
                i += 2;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        canvas.drawCircle(((pts[0] + pts[pts.length - 2]) / 2.0f) + this.translateX, ((pts[1] + pts[pts.length - 1]) / 2.0f) + this.translateY, 6.5f, this.pointPaint);
    }

    /**
     * Moves the shape from one view mapping to another. Points and bounds are first taken back
     * through the inverse of from, then forward through to. Example: if from scales by 2 and to by
     * 3, x 20 becomes 10, then 30.
     */
    public void applyMatrices(Matrix from, Matrix to) {
        try {
            Matrix inverse = new Matrix();
            from.invert(inverse);
            if (!this.points.isEmpty()) {
                inverse.mapPoints(this.points.points);
            }
            inverse.mapRect(this.bounds);
            if (!this.points.isEmpty()) {
                to.mapPoints(this.points.points);
                this.points.syncIntPoints();
            }
            to.mapRect(this.bounds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a touch at (x, y): clears all pending values, records downPoint and sets mode 1. If
     * the touch is within 15 px on both axes of an edge midpoint and the shape is stretchable,
     * mode becomes 4 (stretch). Otherwise a touch inside the outline adds bit 2 if movable and bit
     * 8 if scalable. A touch outside leaves mode at 1.
     */
    public void selectAt(float x, float y) {
        int hit = 1;
        this.mode = 1;
        this.translateX = 0;
        this.translateY = 0;
        this.pinchScale = 0f;
        this.rotation = 0f;
        this.scaleX = 0f;
        this.scaleY = 0f;

        this.downPoint.x = x;
        this.downPoint.y = y;

        // a touch near the midpoint of an edge grabs that edge for stretching
        int index = 0;
        while (true) {
            int count = this.points.pointCount;
            if (index < count - 1) {
                int next = index + 1;
                try {
                    float pointX = (this.points.pointX[index] + this.points.pointX[next]) / 2;
                    float pointY = (this.points.pointY[index] + this.points.pointY[next]) / 2;
                    if (Math.abs(pointX - x) <= 15.0f && Math.abs(pointY - y) <= 15.0f) {
                        break;
                    }
                    index = next;
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
            // The closing edge, from the last point back to the first, is tested on its own.
            if (Math.abs((this.points.pointX[0] + this.points.pointX[count - 1]) / 2 - x) <= 15.0f
                    && Math.abs((this.points.pointY[0] + this.points.pointY[this.points.pointCount - 1]) / 2 - y) <= 15.0f) {
                break;
            }
            hit = 0;
            break;
        }

        if (hit != 0 && this.stretchable) {
            this.mode = 4;

        } else {
            // even-odd ray casting: is the touch inside the polygon
            int prev = this.points.pointCount - 1;
            int inside = 0;
            for (int cur = 0; cur < this.points.pointCount; cur++) {
                if ((this.points.pointY[cur] < y && this.points.pointY[prev] >= y) || (this.points.pointY[prev] < y && this.points.pointY[cur] >= y)) {
                    // Works out the x where this edge crosses the horizontal line through y and
                    // counts the crossing only if it lies left of the touch. Example: square
                    // (0,0)-(100,100) touched at (50,50) crosses only the left edge, at x 0, so
                    // inside ends at 1.
                    if (((y - this.points.pointY[cur]) / (this.points.pointY[prev] - this.points.pointY[cur])) * (this.points.pointX[prev] - this.points.pointX[cur]) + this.points.pointX[cur] < x) {
                        inside ^= 1;
                    }
                }
                prev = cur;
            }
            if (inside != 0) {
                if (this.movable) {
                    this.mode |= 2;
                }
                if (this.scalable) {
                    this.mode |= 8;
                }
            }
        }
    }

    /**
     * Records a pinch as pending scale and rotation about center. It runs only for a non-idle
     * shape that got bit 8 in selectAt, and it ignores scales of 0.25 or less. Any pending move is
     * first added to the points so it is kept. mode then becomes exactly 8, after which dragTo
     * changes nothing and commit applies only the scale and rotation.
     */
    public void beginScaleRotate(float scale, float angle, PointF center) {
        if (!isIdle() && (this.mode & 8) != 0 && (this.scalable || this.rotatable)) {
            if (scale > 0.25d) {
                try {
                    if ((this.mode & 2) != 0) {
                        this.points.offset(this.translateX, this.translateY);
                        this.translateY = 0.0f;
                        this.translateX = 0.0f;
                    }
                    this.mode = 8;
                    if (this.scalable) {
                        this.pinchScale = scale;
                    }
                    if (this.rotatable) {
                        this.rotation = angle;
                    }
                    this.pivot.set(center.x, center.y);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the bounding-box width and height of an x,y array into size; a trailing odd value is
     * ignored. Example: points (10,20),(50,5),(30,40) give 40 by 35.
     */
    public static void measureSize(float[] pts, PointF size) {
        float minX = pts[0];
        float maxX = minX;
        float minY = pts[1];
        float maxY = minY;
        for (int i = 2; i < pts.length - 1; i += 2) {
            minX = Math.min(minX, pts[i]);
            maxX = Math.max(maxX, pts[i]);
            int yIndex = i + 1;
            minY = Math.min(minY, pts[yIndex]);
            maxY = Math.max(maxY, pts[yIndex]);
        }
        size.x = maxX - minX;
        size.y = maxY - minY;
    }
}
