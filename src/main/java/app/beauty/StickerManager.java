/*
 * Keeps the stickers placed over a PhotoView and turns touches into selecting, moving, scaling and
 * rotating them. The stickers list is the drawing order: drawStickers paints it in order, so later
 * items sit on top. selectStickerAt searches from the end and moves a hit sticker to the end. Each
 * add makes the new sticker the selected, active one and clears the previous selection's active
 * flag. beginEdit sets toolMode and group, which decide whether new stickers are fitted to the
 * faces in photoView's face bounds or dropped at a random spot.
 */
package app.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.prinotra.android.BestieCam.AppMain;
import com.prinotra.android.BestieCam.BeautyEditor;

import app.util.AppUtils;
import app.util.RawResourceReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StickerManager {
    /**
     * Set by beginEdit. With value 45, group 0 builds per-face stickers from two assets and group
     * 1 fits a sticker to the first face.
     */
    public int toolMode = 0;
    public int group = -1;
    public List<StickerBox> stickers = new ArrayList<>();
    /**
     * The sticker that drags and gestures act on; null when the last touch hit nothing.
     */
    public StickerBox selectedSticker = null;
    /**
     * A copy of the photo matrix taken by beginEdit.
     */
    public Matrix touchMatrix = null;
    public PointF touchPoint = new PointF();
    public int touchState = 0;
    /**
     * Pointer spacing and angle saved at ACTION_POINTER_DOWN; later moves are measured against
     * them.
     */
    public float startSpacing = 1.0f;
    public float startAngle = 0.0f;
    public PhotoView photoView;
    public Paint paint;

    public StickerManager(PhotoView photoView) {
        this.photoView = photoView;
        this.touchState = 0;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        this.paint.setFilterBitmap(true);
    }

    /**
     * Builds one combined bitmap from two assets named after the part of path after the last
     * slash, the first set as source and the second as label. The FilterPreview's own bitmaps are
     * recycled after render, and the stickers keep the rendered bitmap. With no detected faces it
     * falls back to addRandomSticker; otherwise it adds one sticker per face.
     */
    public void addFacyStickers(String path) {
        try {
            String fileName = path.substring(path.lastIndexOf(47) + 1);
            FilterPreview filterPreview = new FilterPreview();
            filterPreview.setSourceBitmap(RawResourceReader.getBitmap("facy_ears/Ear_" + fileName, 1), false);
            filterPreview.setLabelBitmap(RawResourceReader.getBitmap("facy_nose/Nose_" + fileName, 1));
            Bitmap render = filterPreview.render();
            try {
                if (filterPreview.sourceBitmap != null) {
                    filterPreview.sourceBitmap.recycle();
                    filterPreview.sourceBitmap = null;
                }
                if (filterPreview.labelBitmap != null) {
                    filterPreview.labelBitmap.recycle();
                    filterPreview.labelBitmap = null;
                }
                if (filterPreview.titleBitmap != null) {
                    filterPreview.titleBitmap.recycle();
                    filterPreview.titleBitmap = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.photoView.faceCount <= 0) {
                addRandomSticker(render);
                return;
            }
            int faceCount = this.photoView.faceCount;
            float[] faces = this.photoView.faceBounds;
            render.getWidth();
            render.getHeight();
            for (int face = 0; face < faceCount; face++) {
                StickerBox sticker = new StickerBox();
                sticker.setFlags(true, true, true);
                sticker.setOptions(true, true, false);
                sticker.setAlpha(255);
                if (face == 0) {
                    sticker.setBitmap(render, true);
                } else {
                    // Later faces get their own copy, so no two stickers share one Bitmap.
                    sticker.setBitmap(render.copy(render.getConfig(), true), true);
                }
                // face bounds are stored as left, top, right, bottom per face
                int base = face * 4;
                // The box grows by a sixth of the face height on each side and by half of it
                // above, and keeps the face's bottom. For a face at 100,200,300,500: width 200,
                // height 300, padSide 50, padTop 150, so the box runs from 50,50 to 350,500.
                float faceWidth = faces[base + 2] - faces[base];
                int faceHeight = (int) (faces[base + 3] - faces[base + 1]);
                int padTop = faceHeight / 2;
                int padSide = faceHeight / 6;
                int left = (int) faces[base] - padSide;
                int top = (int) faces[base + 1] - padTop;
                float[] box = {left, top, padSide * 2 + (int) faceWidth + left, faceHeight + padTop + top};
                // Face bounds are in photo coordinates; the photo matrix maps the box into view
                // coordinates for the sticker.
                this.photoView.getPhotoMatrix().mapPoints(box);
                sticker.setBounds(box[0], box[1], box[2], box[3]);
                this.stickers.add(sticker);
                if (this.selectedSticker != null) {
                    this.selectedSticker.isActive = false;
                }
                // The loop leaves the last face's sticker selected.
                this.selectedSticker = sticker;
                this.selectedSticker.isActive = true;
            }
            this.photoView.invalidate();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Adds one sticker for bitmap, fitted to the first face in face mode and otherwise placed at a
     * random spot.
     */
    public void addRandomSticker(Bitmap bitmap) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Random random = new Random();
            // nextInt can be negative, so the remainder spreads the point both ways. On a
            // 1080x1920 screen, x is 270 plus -359..359, and y is 480 plus -479..479 plus 50dp.
            int x = (AppMain.screenWidth / 4) + (random.nextInt() % (AppMain.screenWidth / 3));
            int y = (AppMain.screenHeight / 4) + (random.nextInt() % (AppMain.screenHeight / 4)) + AppUtils.dpToPx(50.0f);
            // Width is the larger of the bitmap width and a third of the screen, capped at one and
            // a half screen widths, and height keeps the bitmap's ratio. On a 1080-wide screen a
            // 200x100 bitmap becomes 360x180, and a 500x250 one stays 500x250.
            int stickerWidth = (int) (AppMain.screenWidth / 2.0f * 3.0f);
            int fitWidth;
            if (AppMain.screenWidth / 3 < width) {
                fitWidth = width;
            } else {
                fitWidth = AppMain.screenWidth / 3;
            }
            if (fitWidth <= stickerWidth) {
                stickerWidth = fitWidth;
            }
            float bitmapHeight = height;
            float bitmapWidth = width;
            int stickerHeight = (int) (stickerWidth * bitmapHeight / bitmapWidth);
            // The remainder by 4 lies in -3..3 and the sign flip keeps it there, so the tilt is at
            // most 3 either way.
            int rotation = random.nextInt() * 15 % 4 * (random.nextInt() % 2 == 0 ? 1 : -1);
            if (this.toolMode == 45 && this.group == 1) {
                int faceCount = this.photoView.faceCount;
                float[] faces = this.photoView.faceBounds;
                if (faceCount > 0) {
                    // place a sticker over the first detected face
                    float[] faceBox = {faces[0], faces[1], faces[2], faces[3]};
                    // The face is mapped to view coordinates first, so the sizes below are on
                    // screen. For a face from 100,100 to 500,600: width 400, x 150, top 183,
                    // sticker width 300, leaving 50 on each side.
                    this.photoView.getPhotoMatrix().mapPoints(faceBox);
                    float faceWidth = faceBox[2] - faceBox[0];
                    x = (int) ((faceWidth / 8.0f) + faceBox[0]);
                    int faceTop = (int) ((faceBox[3] - faceBox[1]) / 6.0f + faceBox[1]);
                    stickerWidth = (int) (faceWidth - (faceWidth / 4.0f));
                    stickerHeight = (int) (stickerWidth * bitmapHeight / bitmapWidth);
                    StickerBox sticker = new StickerBox();
                    sticker.setFlags(true, true, true);
                    sticker.setOptions(true, true, false);
                    sticker.setAlpha(255);
                    sticker.setBounds(x, faceTop, x + stickerWidth, faceTop + stickerHeight);
                    sticker.setBitmap(bitmap, true);
                    // Face-fitted stickers are not tilted.
                    sticker.baseRotation = 0;
                    this.stickers.add(sticker);
                    if (this.selectedSticker != null) {
                        this.selectedSticker.isActive = false;
                    }
                    this.selectedSticker = sticker;
                    this.selectedSticker.isActive = true;
                    this.photoView.invalidate();
                    rotation = 0;
                    return;
                }
            }
            // Without a face sticker, the sticker goes to the random spot.
            StickerBox sticker = new StickerBox();
            sticker.setFlags(true, true, true);
            sticker.setOptions(true, true, false);
            sticker.setAlpha(255);
            sticker.setBounds(x, y, x + stickerWidth, y + stickerHeight);
            sticker.setBitmap(bitmap, true);
            sticker.baseRotation = rotation;
            this.stickers.add(sticker);
            if (this.selectedSticker != null) {
                this.selectedSticker.isActive = false;
            }
            this.selectedSticker = sticker;
            this.selectedSticker.isActive = true;
            this.photoView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addStickerFromAsset(String path) {
        try {
            // Tool 45 with group 0 builds combined stickers per face instead of one sticker from
            // the asset.
            if (this.toolMode == 45 && this.group == 0) {
                // The per-face builder loads its own assets from the file name, so the bitmap at
                // path itself is not loaded.
                addFacyStickers(path);
                return;
            }
            Bitmap bitmap = RawResourceReader.getBitmap(path, 1);
            // A failed load adds nothing.
            if (bitmap != null) {
                addRandomSticker(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void beginEdit(int toolMode, int group) {
        try {
            this.toolMode = toolMode;
            this.group = group;
            this.touchState = 0;
            // A copy, so later changes to the photo matrix do not alter it.
            this.touchMatrix = new Matrix(this.photoView.getPhotoMatrix());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deselectSticker() {
        try {
            if (this.selectedSticker != null) {
                this.selectedSticker.isActive = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void applyEffect(BeautyEditor.EffectItem effectItem) {
        try {
            this.group = effectItem.index;
            // The editor reloads its sticker set for the new group.
            this.photoView.getEditor().loadStickers(this.group);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void drawStickers(Canvas canvas) {
        try {
            Matrix matrix = new Matrix();
            // Each sticker is drawn with the inverse of the photo matrix.
            this.photoView.getPhotoMatrix().invert(matrix);
            for (int i = 0; i < this.stickers.size(); i++) {
                this.stickers.get(i).drawBitmap(canvas, matrix);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the selection, then tests stickers from the topmost down. The first whose onDown
     * leaves it in a mode other than DRAG_NONE or LOCKED is selected and moved to the end, on top.
     * If that hit leaves it in delete mode, the sticker is removed and its bitmap cleared. An
     * empty list leaves nothing selected.
     */
    public void selectStickerAt(float x, float y) {
        try {
            this.selectedSticker = null;
            int size = this.stickers.size() - 1;
            while (size >= 0) {
                StickerBox sticker = this.stickers.get(size);
                sticker.onDown(x, y);
                if (sticker.mode != StickerBox.DRAG_NONE && sticker.mode != StickerBox.LOCKED) {
                    this.selectedSticker = sticker;
                    this.stickers.remove(size);
                    this.stickers.add(this.selectedSticker);
                    break;
                }
                size--;
            }
            if (this.selectedSticker != null && this.selectedSticker.isInDeleteMode()) {
                // The hit sticker was just moved to the end, so the last item is the one removed.
                this.stickers.remove(this.stickers.size() - 1);
                this.selectedSticker.clearBitmap();
                this.selectedSticker = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTouchEvent(MotionEvent motionEvent) {
        try {
            // touchState is 1 while dragging and 2 during a two-finger gesture.
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Touch-down picks the sticker to act on and starts a drag.
                    this.touchPoint.set(motionEvent.getX(), motionEvent.getY());
                    selectStickerAt(motionEvent.getX(), motionEvent.getY());
                    this.touchState = 1;
                    return;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    try {
                        if (this.selectedSticker != null) {
                            // Lifting any finger ends the gesture: the drag is committed, the
                            // sticker is shown active again, and further moves are ignored until
                            // the next down.
                            this.selectedSticker.commitDrag();
                            this.selectedSticker.isActive = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.touchState = 0;
                    return;
                case MotionEvent.ACTION_MOVE:
                    if (this.touchState == 1) {
                        float x = motionEvent.getX();
                        float y = motionEvent.getY();
                        try {
                            if (this.selectedSticker != null) {
                                this.selectedSticker.onDrag(x, y);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        return;
                    }
                    if (this.touchState == 2) {
                        float pointerDistance = AppUtils.getPointerDistance(motionEvent);
                        // A distance of 10 or less counts as no change; otherwise the change is
                        // distance minus startSpacing, so 300 against 200 gives 100.
                        float spacingChange = pointerDistance > 10.0f ? pointerDistance - this.startSpacing : 0.0f;
                        float angle = 0.0f;
                        if (motionEvent.getPointerCount() >= 2) {
                            // The angle is measured from the one saved at pointer down.
                            angle = AppUtils.getRotationAngle(motionEvent) - this.startAngle;
                        }
                        try {
                            if (this.selectedSticker != null) {
                                // The sticker is marked inactive while the two-finger gesture
                                // lasts.
                                this.selectedSticker.isActive = false;
                                this.selectedSticker.setRotationDelta(spacingChange, angle);
                            }
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                    return;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger switches to two-finger mode and saves the starting spacing
                    // and angle.
                    this.touchState = 2;
                    this.startSpacing = AppUtils.getPointerDistance(motionEvent);
                    this.startAngle = AppUtils.getRotationAngle(motionEvent);
                    return;
                default:
                    return;
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }
}
