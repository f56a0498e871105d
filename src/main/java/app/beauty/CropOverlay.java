/*
 * Keeps an editable rectangle over an image, draws it on a Canvas and turns touch input into moves
 * or edge resizes. A gesture starts with beginTouch, which stores what was grabbed as bits in
 * dragMode. Repeated drag calls then store a pending offset measured from the touch-down point,
 * and draw renders the rectangle shifted by that offset into frame. Finally applyOffset writes the
 * offset into cropRect. Offsets are held inside limits, and transform re-maps cropRect and limits
 * when the view matrix changes, while shape, grid, dimming, handles, close button and label only
 * change what draw paints.
 */
package app.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import app.util.AppUtils;

public class CropOverlay {
    /**
     * Last offsets whose preview fitted inside limits; draw falls back to them when a newer offset
     * would push the rectangle out.
     */
    public float backupX;
    public float backupY;
    /**
     * Bitmap that drawHandle uses for type 0 handles (left and right midpoints); normalHandle
     * serves type 1.
     */
    public Bitmap activeHandle;
    public Paint bitmapPaint;
    /**
     * When true, draw adds four corner handles, and shape 5 is outlined with borderPaint instead
     * of the dashed paint.
     */
    public boolean cornerHandles;

    public boolean dimOutside;

    /**
     * -1 is idle and draws nothing. 1 means touched with nothing grabbed, exactly 2 means moving
     * the whole rectangle, and bits 4, 8, 16 and 32 (left, right, top, bottom) are OR-ed onto 1
     * for grabbed edges, e.g. 1|4|16 = 21 for the top-left corner.
     */
    public int dragMode;
    public String label;
    public Bitmap normalHandle;
    /**
     * Pending displacement from touchDown; cropRect only takes it in through applyOffset.
     */
    public float offsetX;
    public float offsetY;
    /**
     * Covers the whole normalHandle bitmap; set by setHandleBitmaps.
     */
    public Rect srcRect;
    public Paint textPaint;
    public Paint dashPaint;
    public Paint handlePaint;
    public Paint borderPaint;
    public Paint dimPaint;
    /**
     * Reused destination rectangle, so drawHandle allocates no Rect per handle.
     */
    public Rect handleRect;
    public boolean showEdgeHandles;


    public boolean closable;//whether the sticker can be closed
    /**
     * Start of the current gesture; drag measures dx and dy from here, not from the previous move.
     */
    public PointF touchDown;
    public boolean movable;//whether the sticker can move to other place
    public boolean resizable;//whether the sticker can be resized
    public boolean symmetric;//resize is symmetric
    /**
     * Bounds that moves and resizes are kept inside; the constructor starts it at 5000 on each
     * side of the origin.
     */
    public RectF limits;
    public int shape;//0:矩形 1:倒角矩形 2:圆 3:椭圆 4:圆角矩形；5:虚线框
    public boolean showGrid;//是否绘制网格


    /**
     * Preview computed by draw from cropRect plus the pending offsets; it is what gets painted,
     * while cropRect holds the committed position.
     */
    public RectF frame;
    /**
     * In this class it changes only through setCropRect, transform and applyOffset.
     */
    public RectF cropRect;

    public CropOverlay() {
        offsetX = 0.0f;
        offsetY =0.0f;
        backupX = 0.0f;
        backupY = 0.0f;
        cropRect = new RectF();
        limits = new RectF();
        frame = new RectF();
        shape = 0;
        dragMode = -1;
        srcRect = new Rect();
        handleRect = new Rect();
        cornerHandles = false;
        dimOutside = false;
        showGrid = false;
        showEdgeHandles = true;
        closable = true;
        label = "";
        touchDown = new PointF();
        movable = true;
        resizable = true;
        symmetric = false;
        activeHandle = null;
        normalHandle = null;
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        bitmapPaint=new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);
        dashPaint = new Paint();
        dashPaint.setStrokeWidth(1.5f);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(Color.WHITE);
        // 10 px dashes with 5 px gaps, used for the grid and the shape 5 outline.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{10.0f, 5.0f}, 0.0f));
        handlePaint = new Paint();
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(Color.WHITE);
        borderPaint = new Paint();
        borderPaint.setStrokeWidth(3.0f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);
        dimPaint = new Paint();
        // Grey at alpha 125 of 255, so the image under the dimmed area stays visible.
        dimPaint.setARGB(125, 50, 50, 50);
        // Replaces the empty RectF assigned above, so an overlay that never gets setLimits still
        // has wide bounds.
        limits = new RectF(-5000.0f, -5000.0f, 5000.0f, 5000.0f);
        configure(0, true, true);
        cornerHandles = false;
        dimOutside = false;
        // dragMode -1 leaves the overlay idle, so nothing is drawn until setCropRect or
        // beginTouch.
        dragMode = -1;
    }



    /**
     * Nothing is drawn when idle or when the close corner is grabbed; otherwise frame is computed,
     * checked against limits, and the dimming, border, grid, handles, close button and label are
     * painted over it.
     */
    public void draw(Canvas canvas) {
        if (!isIdle() && !isCornerDragged()) {
            float left = cropRect.left;
            float top = cropRect.top;
            float right = cropRect.right;
            float bottom = cropRect.bottom;
            if ((dragMode & 2) != 0) {
                left += offsetX;
                right += offsetX;
                top += offsetY;
                bottom += offsetY;
            } else if (resizable) {
                // Both come from the unchanged cropRect so a symmetric resize keeps the aspect
                // ratio: for a 200x100 rectangle and offsetX 20 on the left edge, scaledY =
                // 20*100/200 = 10, top moves down 5 and bottom up 5, giving 180x90, still 2:1.
                float scaledX = ((offsetY * cropRect.width()) / cropRect.height());
                float scaledY = ((offsetX * cropRect.height()) / cropRect.width());
                if ((dragMode & 4) != 0) {
                    left += offsetX;
                }
                if ((dragMode & 8) != 0) {
                    right += offsetX;
                }
                if ((dragMode & 16) != 0) {
                    top += offsetY;
                }
                if ((dragMode & 32) != 0) {
                    bottom += offsetY;
                }
                if (symmetric) {
                    if ((dragMode & 4) != 0) {
                        top = top + (scaledY / 2.0f);
                        bottom = bottom - (scaledY / 2.0f);
                    }
                    if ((dragMode & 8) != 0) {
                        top = top - (scaledY / 2.0f);
                        bottom = bottom + (scaledY / 2.0f);
                    }
                    if ((dragMode & 16) != 0) {
                        left = left + (scaledX / 2.0f);
                        right = right - (scaledX / 2.0f);
                    }
                    if ((dragMode & 32) != 0) {
                        left = left - (scaledX / 2.0f);
                        right = right + (scaledX / 2.0f);
                    }
                }
            }
            // A preview inside limits is accepted and its offsets remembered. Otherwise the
            // offsets return to the last accepted ones and applyOffset commits them at once; it
            // also sets dragMode to 1, so later drag calls change nothing until the next
            // beginTouch, and frame keeps the last accepted preview.
            if (limits.contains(left, top, right, bottom)) {
                frame.set(left, top, right, bottom);
                backupX = offsetX;
                backupY = offsetY;
            } else {
                offsetX = backupX;
                offsetY = backupY;
                applyOffset();
            }


            float w = frame.width(),h = frame.height();
            float fx = frame.left + (frame.width() / 2);
            float fy = frame.top + (frame.height() / 2);
            Path shapePath = new Path();

            // Shapes 1 to 3 add their own outline and then fall through to the shared drawing
            // below; shape 4 is drawn whole in its own branch.
            if (shape != 0 && shape != 5) {
                if (shape == 1) {
                    // Corner radius is a quarter of the shorter side, e.g. 40 for a 200x160 frame.
                    float radius = Math.min(w, h) / 4.0f;
                    shapePath.addRoundRect(frame, radius, radius, Path.Direction.CW);
                } else if (shape == 2) {
                    // Largest circle centered in the frame: radius is half the shorter side.
                    shapePath.addCircle(fx, fy, Math.min(w/2,h/2), Path.Direction.CW);
                } else {
                    if (shape == 3) {
                        shapePath.addOval(frame, Path.Direction.CW);
                    } else {
                        if (shape == 4) {
                            // Radii are a quarter of width and height separately, so a 200x100
                            // frame gets 50 by 25 corner arcs.
                            shapePath.addRoundRect(frame, w/4, h/4, Path.Direction.CW);
                        }
                        if (dimOutside) {
                            // save and restore keep the DIFFERENCE clip from affecting the border
                            // and handles drawn afterwards; inside it only the part of limits
                            // outside the shape path gets dimPaint.
                            canvas.save();
                            canvas.clipPath(shapePath, Region.Op.DIFFERENCE);
                            canvas.drawRect(limits, dimPaint);
                            canvas.restore();
                        }
                        // With no edge bit set, dragMode is 1 or 2 here (idle never reaches draw),
                        // so a bare touch or a move gets one color pair and an edge resize the
                        // other.
                        if (!isEdgeActive()) {
                            borderPaint.setColor(Color.parseColor("#f9cc52"));
                            dashPaint.setColor(Color.parseColor("#1FA9EE"));
                        } else {
                            if (dragMode == 1 || dragMode == -1) {
                                borderPaint.setColor(Color.WHITE);
                                dashPaint.setColor(Color.WHITE);
                            } else {
                                borderPaint.setColor(Color.parseColor("#1FA9EE"));
                                dashPaint.setColor(Color.parseColor("#1FA9EE"));
                            }
                        }
                        if (shape != 5) {
                            // Only the top and bottom sides are drawn as lines; the path itself is
                            // stroked only for shape 5.
                            canvas.drawLine(frame.left, frame.top, frame.right, frame.top, borderPaint);
                            canvas.drawLine(frame.left, frame.bottom, frame.right, frame.bottom, borderPaint);
                        } else {
                            canvas.drawPath(shapePath, cornerHandles ? borderPaint : dashPaint);

                        }
                        if (showGrid) {
                            drawGrid(canvas, frame, dashPaint);
                        }
                        if (showEdgeHandles) {
                            if (shape == 5) {
                                // Shape 5 only resizes vertically, since beginTouch ignores its
                                // left and right edges, so it gets just a top and a bottom handle,
                                // an eighth of the width in from the left.
                                float space = frame.width() / 8;
                                drawHandle(canvas, frame.left + space, frame.top, 1);
                                drawHandle(canvas, frame.left + space, frame.bottom, 1);
                            } else {
                                // Type 0 handles go on the left and right midpoints, type 1 on top
                                // and bottom, type 2 at the corners; drawHandle paints type 2 as a
                                // plain square.
                                drawHandle(canvas, frame.left, frame.top + (frame.height() / 2), 0);
                                drawHandle(canvas, frame.right, frame.top + (frame.height() / 2), 0);
                                drawHandle(canvas, frame.left + (frame.width() / 2), frame.top, 1);
                                drawHandle(canvas, frame.left + (frame.width() / 2), frame.bottom, 1);
                                if (cornerHandles) {
                                    drawHandle(canvas, frame.left, frame.top, 2);
                                    drawHandle(canvas, frame.left, frame.bottom, 2);
                                    drawHandle(canvas, frame.right, frame.top, 2);
                                    drawHandle(canvas, frame.right, frame.bottom, 2);
                                }
                            }
                        }
                        if (closable) {
                            // The close button sits on the top-right corner, the same corner whose
                            // grab makes isCornerDragged true and stops drawing.
                            float cx = frame.right;
                            float cy = frame.top;
                            canvas.drawCircle(cx, cy, 15.f, this.handlePaint);
                            textPaint.setColor(Color.RED);
                            textPaint.setTextSize(20.f);
                            canvas.drawText("X",cx-6,cy+6,textPaint);
                        }
                        if ((this.label != null) && (!this.label.equals(""))) {
                            this.textPaint.setColor(Color.YELLOW);
                            this.textPaint.setTextSize(30.0F);
                            canvas.drawText(this.label, fx, fy, this.textPaint);
                        }
                        return;
                    }
                    textPaint.setColor(Color.YELLOW);
                    textPaint.setTextSize(30);
                    canvas.drawText(this.label, fx, fy, this.textPaint);
                }
                textPaint.setColor(Color.YELLOW);
                textPaint.setTextSize(30);
                canvas.drawText(this.label, fx, fy, this.textPaint);
            }

            // Shapes 0 and 5 use the frame itself as the path; shapes 1 to 3 added their outlines
            // above.
            if (shape == 0 || shape == 5)
                shapePath.addRect(frame, Path.Direction.CW);
            textPaint.setColor(Color.YELLOW);
            textPaint.setTextSize(30);
            if (shape == 4) {
                shapePath.addRoundRect(frame, w/4, h/4, Path.Direction.CW);
            }
             // Same dimming as in the shape 4 branch, here clipped by the path built for shapes 0
             // to 3 or 5.
             if (dimOutside) {
                canvas.save();
                canvas.clipPath(shapePath, Region.Op.DIFFERENCE);
                canvas.drawRect(this.limits, this.dimPaint);
                canvas.restore();
            }
            if (!isEdgeActive()) {
                borderPaint.setColor(Color.parseColor("#f9cc52"));
                dashPaint.setColor(Color.parseColor("#1FA9EE"));
            } else {
                if (dragMode == 1 || dragMode == -1) {
                    borderPaint.setColor(Color.WHITE);
                    dashPaint.setColor(Color.WHITE);
                    borderPaint.setColor(Color.parseColor("#1FA9EE"));
                    dashPaint.setColor(Color.parseColor("#1FA9EE"));
                } else {
                    borderPaint.setColor(Color.parseColor("#1FA9EE"));
                    dashPaint.setColor(Color.parseColor("#1FA9EE"));
                }
            }
            // For shape 5 the whole rectangle path is stroked: solid when corner handles are on,
            // dashed otherwise.
            if (shape != 5) {
                canvas.drawLine(frame.left, frame.top, frame.right, frame.top, borderPaint);
                canvas.drawLine(frame.left, frame.bottom, frame.right, frame.bottom, borderPaint);
            } else {
                canvas.drawPath(shapePath, cornerHandles ? borderPaint : dashPaint);

            }
            // The grid uses dashPaint, whose color was just chosen from the drag state.
            if (showGrid) {
                drawGrid(canvas, frame, dashPaint);
            }
            if (showEdgeHandles) {
                if (shape == 5) {
                    float space = frame.width() / 8;
                    drawHandle(canvas, frame.left + space, frame.top, 1);
                    drawHandle(canvas, frame.left + space, frame.bottom, 1);
                } else {
                    drawHandle(canvas, frame.left, frame.top + (frame.height() / 2), 0);
                    drawHandle(canvas, frame.right, frame.top + (frame.height() / 2), 0);
                    drawHandle(canvas, frame.left + (frame.width() / 2), frame.top, 1);
                    drawHandle(canvas, frame.left + (frame.width() / 2), frame.bottom, 1);
                    if (cornerHandles) {
                        drawHandle(canvas, frame.left, frame.top, 2);
                        drawHandle(canvas, frame.left, frame.bottom, 2);
                        drawHandle(canvas, frame.right, frame.top, 2);
                        drawHandle(canvas, frame.right, frame.bottom, 2);
                    }
                }
            }
            if (closable) {
                float cx = frame.right;
                float cy = frame.top;
                canvas.drawCircle(cx, cy, 15.f, this.handlePaint);
                textPaint.setColor(Color.RED);
                textPaint.setTextSize(20.f);
                canvas.drawText("X",cx-6,cy+6,textPaint);
            }
            if ((this.label != null) && (!this.label.equals(""))) {
                this.textPaint.setColor(Color.YELLOW);
                this.textPaint.setTextSize(30.0F);
                canvas.drawText(this.label, fx, fy, this.textPaint);
            }
            canvas.drawText(this.label,fx,fy,this.textPaint);
        }
    }

    /**
     * Draws one handle centered at (x, y): a 16x16 square in handlePaint when no handle bitmaps
     * are set or for corner type 2, otherwise a bitmap scaled into a square 20 dp across,
     * activeHandle for type 0 and normalHandle for type 1.
     */
    public final void drawHandle(Canvas canvas, float x, float y, int type) {
        if (this.normalHandle == null || (type != 0 && type != 1)) {
            canvas.drawRect(x - 8.0f, y - 8.0f, x + 8.0f, y + 8.0f, this.handlePaint);
            return;
        }
        int size = AppUtils.dpToPx(10.0f);
        // Truncated to int because handleRect is an integer Rect; each half-side is dpToPx(10).
        handleRect.set((int) x - size, (int) y - size, (int) x + size, (int) y + size);
        canvas.drawBitmap(type == 0 ? activeHandle : normalHandle, srcRect, handleRect, bitmapPaint);
    }

    /**
     * Splits the rectangle into a 4x4 grid with three vertical and three horizontal lines at its
     * quarter points; for left 0 and width 200 the vertical lines fall at x = 50, 100 and 150.
     */
    public final void drawGrid(Canvas canvas, RectF rectF, Paint dashPaint) {
        float left = rectF.left;
        float top = rectF.top;
        float width = rectF.width();
        float height = rectF.height();
        float x = (width / 4.0f) + left;
        float bottom = top + height;
        //绘制竖线
        canvas.drawLine(x, top, x, bottom, dashPaint);
        x = (width / 2.0f) + left;
        canvas.drawLine(x, top, x, bottom, dashPaint);
        x = ((width * 3.0f) / 4.0f) + left;
        canvas.drawLine(x, top, x, bottom, dashPaint);
        float right = left + width;
        float y = (height / 4.0f) + top;
        //绘制横线
        canvas.drawLine(left, y, right, y, dashPaint);
        y = (height / 2.0f) + top;
        canvas.drawLine(left, y, right, y, dashPaint);
        y = ((height * 3.0f) / 4.0f) + top;
        canvas.drawLine(left, y, right, y, dashPaint);
    }

    public void setLimits(float left, float top, float right, float bottom) {
        limits = new RectF(left, top, right, bottom);
    }


    /**
     * dragMode 1 makes draw render the new rectangle with nothing grabbed, and clearing the
     * offsets keeps an old drag from being applied to it.
     */
    public void setCropRect(float left, float top, float right, float bottom) {
        cropRect = new RectF(left, top, right, bottom);
        dragMode = 1;
        offsetX = 0.0f;
        offsetY = 0.0f;
    }

    /**
     * shape selects the outline draw builds; closeable controls both the top-right close button
     * and the corner check in isCornerDragged.
     */
    public void configure(int shape, boolean closeable, boolean showEdgeHandles) {
        this.shape = shape;
        this.closable = closeable;
        this.showEdgeHandles = showEdgeHandles;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    /**
     * srcRect is sized from normalHandle but also used for activeHandle, so both bitmaps are
     * sampled through it; normalHandle must not be null here.
     */
    public void setHandleBitmaps(Bitmap normalHandle, Bitmap activeHandle) {
        this.normalHandle = normalHandle;
        this.activeHandle = activeHandle;
        srcRect.set(0, 0, normalHandle.getWidth(), normalHandle.getHeight());
    }

    /**
     * Back to idle: draw shows nothing and drag ignores input until beginTouch or setCropRect.
     */
    public void reset() {
        dragMode = -1;
        offsetX = 0.0f;
        offsetY = 0.0f;
    }

    /**
     * Re-maps cropRect and limits from mat1's space into mat2's: undo mat1, then apply mat2. With
     * mat1 scaling by 2 and mat2 by 3, (10,10,20,20) becomes (5,5,10,10) and then (15,15,30,30).
     * mapRect stores the bounding box, so rotations grow the rectangles.
     */
    public void transform(Matrix mat1, Matrix mat2) {
        Matrix inverted = new Matrix();
        // If mat1 cannot be inverted, invert returns false and leaves inverted as the identity
        // from new Matrix(), so only mat2 is applied.
        mat1.invert(inverted);
        inverted.mapRect(this.cropRect);
        inverted.mapRect(this.limits);
        mat2.mapRect(this.cropRect);
        mat2.mapRect(this.limits);
    }

    /**
     * Edges within 15 px of the touch are OR-ed into dragMode. With no edge hit, a touch inside a
     * movable rectangle switches to move mode 2; anything else leaves 1, which still draws but
     * makes drag do nothing.
     */
    public void beginTouch(float x, float y) {
        dragMode = 1;
        offsetY = 0.0f;
        offsetX = 0.0f;
        touchDown.x = x;
        touchDown.y = y;
        if (resizable) {
            boolean hInside;
            boolean vInside;
            // An edge only counts when the touch is also within 15 px of the rectangle along the
            // other axis, so touching an edge's extended line far from the rectangle grabs
            // nothing.
            if (y >= this.cropRect.top - 15.f && y < this.cropRect.bottom + 15.f) {
                hInside = true;
            } else {
                hInside = false;
            }
            if (x >= this.cropRect.left - 15.f && x < this.cropRect.right + 15.f) {
                vInside = true;
            } else {
                vInside = false;
            }
            // Shape 5 cannot grab its left or right edge.
            if (shape != 5) {
                if (Math.abs(cropRect.left - x) < 15 && hInside) {
                    dragMode |= 4;
                }
                if (Math.abs(cropRect.right - x) < 15 && hInside) {
                    dragMode |= 8;
                }
            }

            // For cropRect (100,100,300,200), a touch at (295,105) is near right and top and gives
            // 1|8|16 = 25, the corner isCornerDragged treats as the close button when closable; a
            // touch at (200,150) hits no edge and becomes 2.
            if (Math.abs(cropRect.top - y) < 15 && vInside) {
                dragMode |= 16;
            }
            if (Math.abs(cropRect.bottom - y) < 15 && vInside) {
                dragMode |= 32;
            }
            // Move only when no edge bit was added; move mode sets dragMode to exactly 2, dropping
            // bit 1.
            if (dragMode == 1 && this.cropRect.contains(x, y) && movable) {
                dragMode = 2;
            }
        } else if (cropRect.contains(x, y) && movable) {
            dragMode = 2;
        }
    }

    /**
     * Stores offsets from the total distance since beginTouch and leaves cropRect alone until
     * applyOffset. Moves keep the whole rectangle inside limits; edge drags keep the side over 50
     * px and the edge inside limits.
     */
    public void drag(float x, float y) {
        if (!isIdle() && !isCornerDragged()) {
            float dx = x - touchDown.x;
            float dy = y - touchDown.y;
            if (dragMode == 2) {
                if (shape != 5) {
                    // Shape 5 moves only vertically; offsetX stays at the 0 set by beginTouch.
                    if (cropRect.left + dx >= limits.left && cropRect.right + dx <= limits.right) {
                        offsetX = dx;
                    } else if (cropRect.left + dx < limits.left) {
                        // Past a limit the edge is placed 1 px inside it: with limits.left 0,
                        // cropRect.left 10 and dx -30, offsetX = (0 - 10) + 1 = -9 and left lands
                        // at 1.
                        offsetX = ((limits.left - cropRect.left) + 1.0f);
                    } else if (cropRect.right + dx > limits.right) {
                        offsetX = ((limits.right - cropRect.right) - 1.0f);
                    }
                }
                if (cropRect.top + dy >= limits.top && cropRect.bottom + dy <= limits.bottom) {
                    offsetY = dy;
                } else if (cropRect.top + dy < limits.top) {
                    offsetY = ((limits.top - cropRect.top) + 1.0f);
                } else if (cropRect.bottom + dy > limits.bottom) {
                    offsetY = ((limits.bottom - cropRect.bottom) - 1.0f);
                }
            }
                // Move mode 2 carries no edge bits, so only resizes reach these checks.
                if ((dragMode & 4) != 0) {
                    // For width 200, dx 160 would leave 40 px, so offsetX keeps its earlier value
                    // and the edge stays where it was last accepted.
                    if (cropRect.right - cropRect.left - dx > 50.0f && cropRect.left + dx >= limits.left) {
                        offsetX = dx;
                    } else if (cropRect.left + dx < limits.left) {
                        offsetX = ((limits.left - cropRect.left) + 1.0f);
                    }
                }
                if ((dragMode & 8) != 0) {
                    if (cropRect.right - cropRect.left + dx > 50.0f && cropRect.right + dx <= limits.right) {
                        offsetX = dx;
                    } else if (cropRect.right + dx > limits.right) {
                        offsetX = limits.right - cropRect.right - 1;
                    }
                }
                // Top and bottom follow the same rules on the y axis with offsetY.
                if ((dragMode & 16) != 0) {
                    if (cropRect.bottom - cropRect.top - dy > 50.0f && cropRect.top + dy >= limits.top) {
                        offsetY = dy;
                    } else if (cropRect.top + dy < limits.top) {
                        offsetY = ((limits.top - cropRect.top) + 1.0f);
                    }
                }
                if ((dragMode & 32) != 0) {
                    if (cropRect.bottom - cropRect.top + dy > 50.0f && cropRect.bottom + dy <= limits.bottom) {
                        offsetY = dy;
                    } else if (cropRect.bottom + dy > limits.bottom) {
                        offsetY = limits.bottom - cropRect.bottom - 1;
                    }
                }
        }
    }

    /**
     * Returns a copy, so changing the result does not move the overlay.
     */
    public RectF getCropRect() {
        return new RectF(this.cropRect.left, this.cropRect.top, this.cropRect.right, this.cropRect.bottom);
    }

    /**
     * True only for closable overlays whose grab covers both the right and top edges, the corner
     * where the close button is drawn; draw and drag then do nothing for that gesture.
     */
    public boolean isCornerDragged() {
        if (!closable) return false;
        return (dragMode & 8) != 0 && (dragMode & 16) != 0;
    }

    /**
     * Commits the pending offsets into cropRect with the same arithmetic draw uses for the
     * preview, then stays active with nothing grabbed and clears offsets and backups. Does nothing
     * when idle.
     */
    public void applyOffset() {
        if (!isIdle()) {
            if ((dragMode & 2) != 0) {
                cropRect.left = (cropRect.left + offsetX);
                cropRect.right = (cropRect.right + offsetX);
                cropRect.top = (cropRect.top + offsetY);
                cropRect.bottom = (cropRect.bottom + offsetY);
            } else if (resizable) {
                // Computed before any side moves, as in draw; computing them after the edge
                // updates would make the committed rectangle differ from the preview.
                float scaledX = ((offsetY * cropRect.width()) / cropRect.height());
                float scaledY = ((offsetX * cropRect.height()) / cropRect.width());
                if ((dragMode & 4) != 0) {
                    cropRect.left = (cropRect.left + offsetX);
                }
                if ((dragMode & 8) != 0) {
                    cropRect.right = (cropRect.right + offsetX);
                }
                if ((dragMode & 16) != 0) {
                    cropRect.top = (cropRect.top + offsetY);
                }
                if ((dragMode & 32) != 0) {
                    cropRect.bottom = (cropRect.bottom + offsetY);
                }
                if (symmetric) {
                    if ((dragMode & 4) != 0) {
                        cropRect.top = (cropRect.top + (scaledY / 2.0f));
                        cropRect.bottom = (cropRect.bottom - (scaledY / 2.0f));
                    }
                    if ((dragMode & 8) != 0) {
                        cropRect.top = (cropRect.top - (scaledY / 2.0f));
                        cropRect.bottom = (cropRect.bottom + (scaledY / 2.0f));
                    }
                    if ((dragMode & 16) != 0) {
                        cropRect.left = (cropRect.left + (scaledX / 2.0f));
                        cropRect.right = (cropRect.right - (scaledX / 2.0f));
                    }
                    if ((dragMode & 32) != 0) {
                        cropRect.left = (cropRect.left - (scaledX / 2.0f));
                        cropRect.right = (cropRect.right + (scaledX / 2.0f));
                    }
                }
            }
            // dragMode 1 keeps the rectangle drawn but releases the grab, so drag needs a new
            // beginTouch before it works again.
            dragMode = 1;
            offsetY = 0.0f;
            offsetX = 0.0f;
            backupX = 0.0f;
            backupY = 0.0f;
        }
    }

    /**
     * The idle value -1 has every bit set and also returns true, so callers check isIdle first
     * where that matters.
     */
    public boolean isEdgeActive() {
        return ((dragMode & 4) != 0) || ((dragMode & 8) != 0) || ((dragMode & 16) != 0) || ((dragMode & 32) != 0);
    }

    public boolean isIdle() {
        return dragMode == -1;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }
}
