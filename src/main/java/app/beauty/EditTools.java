/*
 * Implements the touch-driven editing tools of a photo view. The mode and subMode fields choose
 * which branch of onTouchEvent, onOptionSelected and applyEdit runs. Touches move the crop and leg
 * overlays, drag or pinch the shape held by warpState for focus and splash, or collect freehand
 * paths for whiten and blur. Shape and brush paths are mapped from screen to bitmap coordinates
 * through the inverse photo matrix and drawn into an ALPHA_8 mask whose bytes go to
 * NativeFunc.procImageEffect; BeautyEditor.getNativeLayer then reads the result back into
 * view.bitmap. applyEdit commits or discards the current tool's result and sets mode to -1, so a
 * caller must set mode again before the next tool's options or touches are handled.
 */
package app.beauty;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.BitmapUtils;

import com.beautycamera.facebeauty.pridatia.R;
import com.prinotra.android.BestieCam.BeautyEditor;
import com.prinotra.android.BestieCam.NativeFunc;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * EditTools - Image Editing Tools Engine / 이미지 편집 도구 엔진
 *
 * Image modification operations: crop, rotate/flip, adjustment,
 * leg shaping, warp and brush.
 *
 * 이미지 수정 작업: 크롭, 회전/반전, 색상 조정, 다리 성형, 워프, 브러시.
 */
public class EditTools {

    // ================================================================
    // Constants -- Tool Modes / 도구 모드
    // ================================================================
    public static final int MODE_VIEW       = 0;  // 보기 모드
    public static final int MODE_CROP       = 1;  // 크롭 모드 / Crop
    public static final int MODE_ROTATE_FLIP = 2;  // 회전/반전 모드 / Rotate/Flip
    public static final int MODE_ADJUST     = 3;  // 조정 모드 / Adjust (brightness, contrast, saturation, hue)
    public static final int MODE_FOCUS      = 5;  // Focus: blur outside or inside a shape
    /**
     * On apply, splash draws the shape outline held in strokePath onto the bitmap with
     * outlinePaint; while the shape is being moved it refreshes the mask like focus does.
     */
    public static final int MODE_SPLASH     = 7;
    public static final int MODE_WHITEN     = 8;
    public static final int MODE_BLUR       = 9;
    public static final int MODE_TALLER     = 26; // 다리 성형 모드 / Taller legs

    // Sub-mode values for crop ratios / 크롭 비율 서브 모드
    public static final int CROP_RATIO_ORIGINAL = 0;
    public static final int CROP_RATIO_FREE     = 1;
    public static final int CROP_RATIO_1X1      = 2;
    public static final int CROP_RATIO_3X4      = 3;
    public static final int CROP_RATIO_4X6      = 4;

    // Sub-mode values for rotation/flip / 회전/반전 서브 모드
    public static final int ROTFLP_CW       = 0;  // 시계방향 회전
    public static final int ROTFLP_CCW      = 1;  // 반시계방향 회전
    public static final int ROTFLP_HFLIP    = 2;  // 수평 반전
    public static final int ROTFLP_VFLIP    = 3;  // 수직 반전

    // Sub-mode values for adjustments / 조정 서브 모드
    public static final int ADJUST_BRIGHTNESS = 0;  // 밝기
    public static final int ADJUST_CONTRAST   = 1;  // 대비
    public static final int ADJUST_SATURATION = 2;  // 채도
    public static final int ADJUST_HUE        = 3;  // 색상

    // Sub-mode values for the focus shape
    public static final int FOCUS_OVAL  = 0;
    public static final int FOCUS_RECT  = 1;

    // ================================================================
    // State / 상태
    // ================================================================
    public PhotoView view;

    // Touch state / 터치 상태
    public int touchState = 0; // 0=none, 1=single, 2=pinch / 0=없음, 1=단일, 2=핀치
    public PointF touchPoint = new PointF();
    public PointF lastTouch = new PointF(); // 핀치 중심점
    /**
     * Distance between the two pointers when the second finger went down; the current distance is
     * divided by it to get the pinch scale, e.g. 200 px at the start and 300 px now gives 1.5.
     */
    public float pinchStartSpan = 1f;
    /**
     * Subtracted from the current pointer angle, so the shape is rotated by the change since the
     * pinch began.
     */
    public float pinchStartAngle = 0f;
    /**
     * Time of the last mask refresh during a move; focus and splash refresh at most once per 1000
     * ms while the finger moves.
     */
    public long lastActionTime = 0;

    // Current mode / 현재 모드
    public int mode = MODE_VIEW;
    public int subMode = -1; // -1 means no sub-mode / -1은 서브 모드 없음

    // Crop regions / 크롭 영역
    public CropOverlay cropRegion = new CropOverlay();
    public CropOverlay legRegion = new CropOverlay();

    // Leg photo / 다리 사진
    public int legAmount = 0; // 다리 길이 조절량 (%)

    // Warp / 워프
    public ShapeEditor warpState = new ShapeEditor();

    // Paints / 페인트
    public Paint maskPaint;       // 마스크 페인트
    /**
     * Filtering is on, so the stretched leg band is resampled smoothly rather than with repeated
     * rows of pixels.
     */
    public Paint bitmapPaint;     // 비트맵 페인트
    /**
     * A 5 px white stroke; applyEdit scales this width into bitmap space for the splash outline
     * and then restores it.
     */
    public Paint outlinePaint;    // 외곽선 페인트
    public Paint labelPaint;      // 라벨 페인트
    /**
     * When true, refreshMask passes 0 instead of -1 as the native effect's second argument.
     */
    public boolean invertMask = false; // 마스크 반전 여부

    // Brush mask / 브러시 마스크
    public Bitmap maskBitmap = null;        // 마스크 비트맵
    /**
     * Holds the mask bytes that are passed to native code. It is reused between renders and
     * reallocated only when the mask needs more bytes than it holds.
     */
    public ByteBuffer maskBuffer = null;    // 마스크 버퍼

    // Strokes / 스트로크
    public Path strokePath = new Path();   // 스트로크 경로
    public Paint brushPaint;       // 브러시 페인트
    /**
     * Null whenever no brush stroke is in progress; a second finger sets it to null, so a pinch
     * never paints.
     */
    public Path freehandPath = null;       // 프리핸드 경로
    /**
     * Static, yet each constructor overwrites it with 60 dp converted to pixels, so every instance
     * shares the last converted value.
     */
    public static float defaultBrushSize = 60f; // 기본 브러시 크기
    /**
     * Kept in screen pixels; applyBrushStroke scales it into bitmap pixels only for the time it
     * takes to draw.
     */
    public float brushRadius = 0; // 브러시 반경

    // Rect / 사각형
    public Rect srcRect = new Rect();     // 원본 사각형
    /**
     * srcRect and dstRect are scratch rectangles that the leg stretch reuses for its two band
     * copies.
     */
    public Rect dstRect = new Rect();     // 대상 사각형
    public RectF dstRectF = new RectF();   // 대상 RectF
    public RectF photoRect = new RectF();  // 사진 사각형

    public Matrix tempMatrix = null;       // 임시 행렬

    /**
     * The crop overlay starts on the original ratio with corner handles. The leg overlay is
     * configured with the value 5, which is none of the CROP_RATIO_ constants, and has no corner
     * handles. Both dim the area outside their rectangles.
     */
    public EditTools(PhotoView photoView) {
        super();
        touchState = 0;
        view = photoView;

        // 크롭 영역 설정
        cropRegion.configure(CROP_RATIO_ORIGINAL, false, true);
        cropRegion.cornerHandles = true;
        cropRegion.dimOutside = true;

        legRegion.configure(5, false, true);
        legRegion.cornerHandles = false;
        legRegion.dimOutside = true;

        // 래스터 페인트 설정
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true /*antiAlias*/);
        bitmapPaint.setDither(true /*dither*/);
        bitmapPaint.setFilterBitmap(true /*filter*/);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true /*antiAlias*/);
        maskPaint.setColor(0xFFFFFFFF /*color*/);
        maskPaint.setStyle(Paint.Style.FILL);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true /*antiAlias*/);
        outlinePaint.setColor(0xFFFFFFFF /*color*/);
        outlinePaint.setStrokeWidth(5f /*width*/);
        outlinePaint.setStyle(Paint.Style.STROKE);

        labelPaint = new Paint();
        labelPaint.setColor(0xFFFFFFFF /*color*/);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setAntiAlias(true /*antiAlias*/);
        labelPaint.setTextSize(26f /*size*/);

        // 브러시 초기화
        defaultBrushSize = AppUtils.dpToPx(60f);

        brushPaint = new Paint();
        brushPaint.setColor(0xFFFFFFFF);
        brushPaint.setAntiAlias(true);
        brushPaint.setDither(true);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);

        // The radius is half the default size, and it is passed to setBrushWidth, which uses it
        // directly as the stroke width.
        brushRadius = defaultBrushSize/2f;

        setBrushWidth(brushRadius);
    }

    // 브러시 너비 설정
    public void setBrushWidth(float radius) {
        brushPaint.setStrokeWidth(radius);
        brushPaint.setMaskFilter(new BlurMaskFilter((radius/4f), BlurMaskFilter.Blur.NORMAL));
    }

    /** Sets up the warp shape and applies the warp effect. / 워프 영역을 설정하고 효과를 적용합니다. */
    public void applyShape(boolean isOval) {
        try {
            float[] pts;
            // faceBounds is in bitmap pixels, so the padded box is mapped through the photo matrix
            // to screen space. E.g. a face 200 wide and 160 tall grows by 20 on each side and by
            // 40 above and below.
            if (view.faceBounds != null) {
                float[] face = view.faceBounds;
                float pad_w = (face[2]- face[0])/10f;
                float pad_h = (face[3]-face[1])/4f;

                float fl = face[0] - pad_w;
                float ft = face[1] - pad_h;
                float fr = face[2] + pad_w;
                float fb = face[3] + pad_h;

                pts = new float[]{
                        fl, ft, fr, ft,
                        fr, fb, fl, fb
                };
                Matrix m = view.getPhotoMatrix();
                m.mapPoints(pts);
            } else {
                // getPhotoRect is already in screen space, so no mapping is needed. The shape
                // covers the middle three fifths; e.g. a 500 px wide photo is inset 100 px on each
                // side.
                RectF r = view.getPhotoRect();
                float fl = r.left + r.width()/5f;
                float ft = r.top + r.height()/5f;
                float fr = r.right - r.width()/5f;
                float fb = r.bottom - r.height()/5f;

                pts = new float[]{
                        fl, ft, fr, ft,
                        fr, fb, fl, fb
                };
            }
            if(isOval){
                // 8 floats, i.e. four corner points in the order top-left, top-right,
                // bottom-right, bottom-left.
                warpState.points.setPoints(pts, 8);
                warpState.shapeType = 1;
                warpState.mode = 1;
                warpState.enabled = false;
                warpState.stretchable = true;
                warpState.rotatable = false;
                // runEffectTask ignores factors of 0 or less, so a seek bar at 0 runs nothing.
                if(subMode>=0){
                    int applyTimes = view.getEditor().getSeekProgress(0);
                    runEffectTask(1, applyTimes);
                }
            } else {
                warpState.points.setPoints(pts, 8);
                warpState.shapeType = 0;
                warpState.mode = 1;
                warpState.enabled = false;
                warpState.stretchable = true;
                warpState.rotatable = true;
                runEffectTask(2, 100);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With apply false it discards the result; otherwise it bakes in the result of the current
     * mode. In both cases it ends with mode -1 and with the shape and stroke path cleared. The
     * mask bitmap is recycled first, so the next renderMask allocates a mask at the current bitmap
     * size. This matters after crop or leg stretch has changed the dimensions.
     */
    public void applyEdit(boolean apply) {
        if(maskBitmap != null){
            maskBitmap.recycle();
            maskBitmap = null;
        }
        // Rotate and flip have already changed view.bitmap in onOptionSelected. The native photo
        // and face detection are therefore rebuilt here, before the cancel check, so this happens
        // whether the edit is kept or not.
        if(mode == MODE_ROTATE_FLIP) {
            BeautyEditor.initNativePhoto(view.bitmap);
            BeautyEditor editor = view.getEditor();
            editor.startFaceDetect();
        }
        if(!apply) {
            if(mode==MODE_ADJUST) view.onAdjustCanceled();
            mode = -1;
            warpState.reset();
            strokePath.reset();
            return;
        }
        if(mode == MODE_ADJUST) {
            // Draws the bitmap onto itself through the tone color matrix, which writes the
            // previewed brightness, contrast, saturation and hue into the pixels. It then pushes
            // the result to native layer 2.
            Canvas canvas = new Canvas(view.bitmap);
            Paint p = new Paint();
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(view.getToneColor());
            p.setColorFilter(filter);
            canvas.drawBitmap(view.bitmap, 0, 0f,  p);
            BeautyEditor.setNativeLayer(view.bitmap, 2);
            view.onAdjustApplied();

        } else if(mode == MODE_CROP) {
            Bitmap src = view.bitmap;
            // The crop rectangle is in screen space, and the inverse photo matrix maps it to
            // bitmap pixels before truncation to ints. E.g. with a photo shown at half scale and
            // no offset, a screen rectangle from 50 to 150 maps to 100 to 300.
            RectF r = cropRegion.getCropRect();
            Matrix im = new Matrix();
            view.getPhotoMatrix().invert(im);
            im.mapRect(r);

            Bitmap dest = null;
            Rect rect = new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
            try {
                int w = rect.width();
                int h = rect.height();
                dest = Bitmap.createBitmap(w, h, src.getConfig());
                try {
                    Canvas canvas = new Canvas(dest);
                    canvas.drawBitmap(src, rect,
                            new Rect(0, 0, rect.width(), rect.height()), null);
                } catch (OutOfMemoryError e) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If allocation or drawing failed, dest stays null and the view keeps its current
            // bitmap.
            if (dest != null) {
                // The native photo and face detection are rebuilt from the cropped bitmap, so that
                // later face-based tools work on the new dimensions.
                view.setBitmap(dest, true);
                BeautyEditor.initNativePhoto(dest);
                view.getEditor().startFaceDetect();
            }
        } else if(mode == MODE_TALLER) {
            try {
                // A legAmount of 0 leaves the bitmap untouched.
                if(legAmount!=0){
                    RectF r = legRegion.getCropRect();
                    Matrix im = new Matrix();
                    view.getPhotoMatrix().invert(im);
                    im.mapRect(r);
                    // The extra height is legAmount percent of the region height in bitmap pixels.
                    // E.g. a region 400 px tall at 25 adds 100 rows. The product is truncated to
                    // int before the division by 100.
                    int append = (int)(r.height()* legAmount)/100;
                    Bitmap srcBitmap = view.bitmap;
                    Bitmap dest = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight()+append,
                            view.bitmap.getConfig());
                    Canvas canvas = new Canvas(dest);
                    // The whole original is copied to the top first. Next, the region's columns
                    // from its top to its bottom are stretched down by append rows. Then the rows
                    // below the region, within those same columns, are shifted down by append.
                    // Pixels outside the region's columns keep the positions they got from the
                    // first copy.
                    canvas.drawBitmap(view.bitmap, 0, 0, null);
                    srcRect.set((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
                    dstRect.set((int)r.left, (int)r.top, (int)r.right, (int)r.bottom+append);
                    canvas.drawBitmap(view.bitmap, srcRect, dstRect, bitmapPaint);
                    srcRect.set((int)r.left, (int)r.bottom, (int)r.right,(int)srcBitmap.getHeight());
                    dstRect.set((int)r.left, (int)r.bottom+append, (int)r.right, dest.getHeight());
                    canvas.drawBitmap(view.bitmap, srcRect, dstRect, bitmapPaint);
                    // The native state is rebuilt from the taller bitmap before it replaces the
                    // view's bitmap.
                    BeautyEditor.initNativePhoto(dest);
                    view.getEditor().startFaceDetect();
                    view.setBitmap(dest, true);
                }
            } catch(Exception e){
                e.printStackTrace();
            }

        } else if(mode == MODE_SPLASH) {

            // strokePath holds the outline in screen space. It is mapped into bitmap space, and
            // the stroke width is scaled with it so the line keeps its on-screen thickness; e.g.
            // an inverse scale of 2 turns 5 px into 10 px. The width is restored afterwards for
            // screen drawing.
            Canvas canvas = new Canvas(view.bitmap);
            Matrix im = new Matrix();
            view.getPhotoMatrix().invert(im);
            strokePath.transform(im);
            float lineWidth = outlinePaint.getStrokeWidth();
            outlinePaint.setStrokeWidth(im.mapRadius(lineWidth));
            canvas.drawPath(strokePath, outlinePaint);
            outlinePaint.setStrokeWidth(lineWidth);
            BeautyEditor.setNativeLayer(view.bitmap, 2);
        }

        // -1 matches none of the MODE_ constants, so no mode-specific branch runs until a caller
        // sets mode again.
        mode = -1;
        warpState.reset();
        strokePath.reset();
    }

    /**
     * Handles selection of a tool option. / 도구 옵션 선택을 처리합니다.
     */
    public void onOptionSelected(BeautyEditor.EffectItem optionItem){
        // The option index is stored as the sub-mode, so it must line up with the CROP_, ROTFLP_,
        // ADJUST_ or FOCUS_ constants for the active mode.
        subMode = optionItem.index;
        int effectMode = view.getEditor().getSeekProgress(0);
        if(mode == MODE_CROP) {
            setCropRatio(subMode);
        } else if(mode == MODE_ROTATE_FLIP) {
            if(subMode==ROTFLP_CW) {
                // Rotation replaces the bitmap with the returned copy, when that copy is not null.
                // The flip calls return nothing that is used here, so the view just redraws the
                // bitmap object it already has.
                Bitmap d = BitmapUtils.rotateBitmap(view.bitmap, 90);
                if (d != null) view.setBitmap(d, true);
            } else if(subMode==ROTFLP_CCW) {
                Bitmap d = BitmapUtils.rotateBitmap(view.bitmap, -90);
                if (d != null) view.setBitmap(d, true);

            } else if(subMode==ROTFLP_HFLIP) {
                BitmapUtils.flipHorizontal(view.bitmap);
                view.invalidate();
            } else if(subMode==ROTFLP_VFLIP) {
                try {
                    BitmapUtils.flipVertical(view.bitmap);
                    view.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(mode == MODE_ADJUST) {
            // 50 is used only when subMode matches none of the ADJUST_ values. Otherwise the seek
            // bar opens at the stored value of the chosen adjustment.
            int value = 50;
            if(subMode==ADJUST_BRIGHTNESS) {
                value = view.getBrightness();
            } else if(subMode==ADJUST_CONTRAST) {
                value = view.getContrast();
            } else if(subMode==ADJUST_SATURATION) {
                value = view.getSaturation();
            } else if(subMode==ADJUST_HUE) {
                value = view.getHueColor();
            }
            view.getEditor().showSeekBar(0, value);
        } else if(mode == MODE_FOCUS) {
            if(subMode==FOCUS_OVAL) {
                // Choosing the oval gives shape 1 and choosing the rectangle gives shape 0.
                warpState.shapeType = 1;
            } else if(subMode==FOCUS_RECT) {
                warpState.shapeType = 0;
            }
            // After a shape change the handles are shown for 3 s, and the mask is rebuilt so the
            // effect follows the new shape.
            view.invalidate();
            hideEffectAfter(false, 3000);
            refreshMask();

        } else if(mode == MODE_SPLASH){
            // The remaining modes only show a tip when an option is picked.
            Toast.makeText(view.context, AppUtils.getAppString(R.string.image_tips_splash), Toast.LENGTH_SHORT).show();
        } else if(mode == MODE_TALLER) {
            BeautyEditor.showTipsDialog("Shape Leg Taller - Tips", R.drawable.img_tips_taller);
        } else if(mode == MODE_WHITEN) {
            Toast.makeText(view.context, AppUtils.getAppString(R.string.image_tips_whiten), Toast.LENGTH_SHORT).show();
        } else if(mode == MODE_BLUR){
            Toast.makeText(view.context, AppUtils.getAppString(R.string.image_tips_blur), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * When visible is false, the handles are shown at once; after delay ms they are set to visible
     * and the view is redrawn. So hideEffectAfter(false, 3000) shows the handles for three seconds
     * and then hides them.
     */
    public void hideEffectAfter(boolean visible, int delay){
        if(!visible) warpState.visibleHandles = true;
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                warpState.visibleHandles = visible;
                view.invalidate();
            }
        }, delay);
    }

    /**
     * Renders mask for filter. / 필터에 대한 마스크를 렌더링합니다.
     */
    public void renderMask(Path path, Paint   paint) {
        try {
            int width = view.bitmap.getWidth();
            int height = view.bitmap.getHeight();
            if (maskBitmap == null)
                maskBitmap = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ALPHA_8);
            Canvas maskCanvas = new Canvas(maskBitmap);
            // Clearing on every call keeps earlier shapes or strokes out of the new mask.
            maskBitmap.eraseColor(Color.TRANSPARENT);
            maskCanvas.drawPath(path, paint);
            // ALPHA_8 stores one byte per pixel, so e.g. a 1000x800 mask needs about 800000 bytes.
            // The buffer grows only when it is too small and is never shrunk.
            int cap = maskBitmap.getByteCount();
            if (maskBuffer == null || cap > maskBuffer.capacity())
                maskBuffer = ByteBuffer.allocate(cap);
            ((Buffer) maskBuffer).rewind();
            maskBitmap.copyPixelsToBuffer(maskBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sets crop aspect ratio / 크롭 비율을 변경합니다. */
    public void setCropRatio(int ratioIndex) {
        float cw = 0;
        if(ratioIndex==CROP_RATIO_ORIGINAL) {
            RectF r = view.getPhotoRect();
            // Insets a sixth of the width on each side and a proportional height, so the crop
            // keeps the photo's aspect. E.g. a 600x900 photo gives insets of 100 and 150 and a
            // 400x600 crop.
            cw = r.width() / 6f;
            float ch = (r.height()*cw)/r.width();
            cropRegion.setCropRect(r.left+cw, r.top+ch, r.right-cw, r.bottom-ch);
            cropRegion.resizable = true;
            cropRegion.symmetric = true;
            cropRegion.label = "Original";

        } else if(ratioIndex==CROP_RATIO_1X1) {
            // Uses the shorter side of the current crop, so a 300x500 crop becomes 300x300.
            RectF r = cropRegion.getCropRect();
            cw = Math.min(r.width(), r.height());
            float ch = cw;
            cropRegion.setCropRect(r.left, r.top, r.left+cw, r.top+ch);
            cropRegion.resizable = true;
            cropRegion.symmetric = true;
            cropRegion.label = "1:1";

        } else if(ratioIndex==CROP_RATIO_3X4) {
            RectF r = view.getPhotoRect();
            r = cropRegion.getCropRect();

            // Keeps the height and derives the width as 3/4 of it. If that is too wide, it keeps
            // the width and uses 4/3 of it as the height. E.g. a 400x600 crop gives 450, which is
            // too wide, so the result is 400x533.
            float ch = r.height();
            cw = ch*3/4f;
            if(cw > r.width()){
                cw = r.width();
                ch = cw*4/3f;
            }
            cropRegion.setCropRect(r.left, r.top, r.left+cw, r.top+ch);
            cropRegion.resizable = true;
            cropRegion.symmetric = true;
            cropRegion.label = "3:4";

        } else if(ratioIndex==CROP_RATIO_4X6) {
            RectF r = view.getPhotoRect();
            r = cropRegion.getCropRect();

            // Width is 2/3 of the height, with a fallback of height equal to 3/2 of the width.
            // E.g. a 300x600 crop gives 400, which is too wide, so the result is 300x450.
            float ch = r.height();
            cw = ch*2/3f;
            if(cw > r.width()){
                cw = r.width();
                ch = cw*3/2f;
            }
            cropRegion.setCropRect(r.left, r.top, r.left+cw, r.top+ch);
            cropRegion.resizable = true;
            cropRegion.symmetric = true;
            cropRegion.label = "4:6";

        } else if(ratioIndex==CROP_RATIO_FREE) {
            // Free only drops symmetric resizing; the rectangle is left as it is.
            cropRegion.resizable = true;
            cropRegion.symmetric = false;
            cropRegion.label = "Free X:Y";
        }
        view.invalidate();
    }

    /**
     * Refreshes warp result. / 워프 결과를 새로고침합니다.
     */
    // 워프 효과 렌더링
    public synchronized void refreshMask() {
        BeautyEditor editor = view.getEditor();
        editor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                warpState.transformPoints();
                Path path = warpState.path;
                // The copy is taken before the transform, so strokePath stays in screen
                // coordinates while path moves to bitmap coordinates.
                strokePath.set(path);
                Matrix im = new Matrix();
                view.getPhotoMatrix().invert(im);
                path.transform(im);
                // The measured size is written into the shared static ShapeEditor.scratchPoint.
                // Its x value, mapped to bitmap scale, is divided by 10 to give the mask's blur
                // radius; e.g. x 300 at an inverse scale of 2 gives 60.
                ShapeEditor.measureSize(warpState.points.points, ShapeEditor.scratchPoint);
                maskPaint.setMaskFilter(new BlurMaskFilter((im.mapRadius(ShapeEditor.scratchPoint.x)/10f),
                        BlurMaskFilter.Blur.NORMAL));
                renderMask(path, maskPaint);
                NativeFunc.procImageEffect(-1, invertMask ? 0 : -1, maskBuffer.array());
                BeautyEditor.getNativeLayer(view.bitmap, 2);
                view.invalidate();
            }

        });

    }

    /**
     * Applies brush stroke to image. / 이미지에 브러시 스트로크를 적용합니다.
     */
    // 브러시 스트로크 적용
    public synchronized void applyBrushStroke(Path brushPath) {
        BeautyEditor editor = view.getEditor();
        editor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Path path = new Path(brushPath);
                Matrix im = new Matrix();
                view.getPhotoMatrix().invert(im);
                path.transform(im);
                setBrushWidth(im.mapRadius(brushRadius));
                brushPaint.setAlpha(255);
                renderMask(path, brushPaint);
                setBrushWidth(brushRadius);
                NativeFunc.procImageEffect(-2, 0, maskBuffer.array());
                BeautyEditor.getNativeLayer(view.bitmap, 2);
                view.invalidate();
            }

        });

    }

    // 효과 작업 실행
    public void runEffectTask(final int effect, final int factor){
        if(factor>0) {
            AsyncTask<Void, Void, Boolean> t = (new AsyncTask<Void, Void, Boolean>() {

                protected void onPreExecute() {
                    super.onPreExecute();
                    AppUtils.showLoading(view.context);
                }

                protected Boolean doInBackground(Void... params) {
                    NativeFunc.procImageEffect(effect, factor, new byte[]{1, 0});
                    return true;
                }

                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    AppUtils.hideLoading();
                    if(mode==MODE_FOCUS || mode==MODE_SPLASH){
                        refreshMask();
                    }
                }
            }.execute());
        }
    }

    // 터치 이벤트 처리
    public void onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int mask = MotionEvent.ACTION_MASK;

        // Masking drops the pointer index bits, so ACTION_POINTER_DOWN is matched whichever finger
        // goes down.
        int key = action & mask;
        try {
            switch (key) {
                case MotionEvent.ACTION_DOWN:
                    touchPoint.set(event.getX(), event.getY());
                    if(mode == MODE_CROP) {
                        cropRegion.beginTouch(touchPoint.x, touchPoint.y);
                    } else if(mode == MODE_TALLER) {
                        legRegion.beginTouch(touchPoint.x, touchPoint.y);
                        // A new drag on the leg region drops any pending stretch and resets the
                        // seek bar to 0.
                        legAmount = 0;
                        view.getEditor().showSeekBar(0, 0);
                    } else {
                        if(mode == MODE_WHITEN || mode == MODE_BLUR) {
                            freehandPath = new Path();
                            freehandPath.moveTo(touchPoint.x, touchPoint.y);
                        }
                        // A handle can be picked only once the shape has points.
                        if(!warpState.points.isEmpty()) warpState.selectAt(touchPoint.x, touchPoint.y);
                        if(warpState.isBusy()){
                            warpState.visibleHandles = true;
                        }
                    }
                    touchState = 1 /*SINGLE*/;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    pinchStartSpan = AppUtils.getPointerDistance(event);
                    // Fingers closer than 10 px leave touchState as it was, so no pinch starts.
                    // Either way, the freehand stroke is dropped.
                    if (pinchStartSpan > 10f) {
                        pinchStartAngle = AppUtils.getRotationAngle(event);
                        AppUtils.getMidpoint(lastTouch, event);
                        touchState = 2 /*PINCH*/;
                    }
                    freehandPath = null;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchState == 1 /*SINGLE*/) {
                        if(mode == MODE_CROP) {
                            cropRegion.drag(event.getX(), event.getY());
                        } else if(mode == MODE_TALLER) {
                            legRegion.drag(event.getX(), event.getY());
                        } else {
                            if(mode == MODE_WHITEN || mode == MODE_BLUR) {
                                if (freehandPath != null) {
                                    float dx = Math.abs(event.getX() - touchPoint.x);
                                    float dy = Math.abs(event.getY() - touchPoint.y);
                                    // Moves under 4 px are skipped. quadTo uses the last point as
                                    // the control and the midpoint as the end, smoothing the
                                    // stroke; e.g. a last point of (100,100) and a current point
                                    // of (110,104) curve to (105,102).
                                    if (dx >= 4 || dy >= 4) {
                                        freehandPath.quadTo(touchPoint.x, touchPoint.y,
                                                (event.getX() + touchPoint.x) / 2f, (event.getY() + touchPoint.y) / 2f);
                                        touchPoint.x = event.getX();
                                        touchPoint.y = event.getY();
                                    }
                                }
                            }
                            // This also runs in whiten and blur, so a selected shape still follows
                            // the finger.
                            warpState.dragTo(event.getX(), event.getY());
                        }
                    } else if (touchState == 2 /*PINCH*/) {
                        float scale = 1.0f;
                        float span = AppUtils.getPointerDistance(event);
                        if (span > 10f) {
                            // Scale is relative to the starting distance and stays 1 when the
                            // fingers are 10 px apart or closer.
                            scale = span / pinchStartSpan;
                        }
                        float angle = AppUtils.getRotationAngle(event) - pinchStartAngle;

                        if(mode == MODE_FOCUS || mode==MODE_SPLASH) {
                            warpState.beginScaleRotate(scale, angle, lastTouch);
                        }
                    }

                    if((mode==MODE_FOCUS || mode==MODE_SPLASH)){
                        if((System.currentTimeMillis()-lastActionTime)>=1000) {
                            lastActionTime = System.currentTimeMillis();
                            refreshMask();
                        }
                    }
                    // While the shape moves in splash mode, strokePath is kept in step with it.
                    if(warpState.isBusy() && mode==MODE_SPLASH){
                        Path p = strokePath;
                        warpState.transformPoints();
                        p.set(warpState.path);
                    }
                    view.invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    if(mode == MODE_CROP) {
                        cropRegion.applyOffset();
                    } else if(mode == MODE_TALLER) {
                        legRegion.applyOffset();

                    } else {
                        if(mode == MODE_WHITEN || mode == MODE_BLUR) {
                            if (freehandPath != null) {
                                freehandPath.lineTo(event.getX(), event.getY());
                                // The stroke ends at the lift point and is then painted into the
                                // mask.
                                applyBrushStroke(freehandPath);
                            }
                            freehandPath = null;
                        }
                        // The busy flag is read before commit. Only a gesture that had the shape
                        // busy restarts the handle timer and refreshes the mask.
                        boolean wasBusy = warpState.isBusy();
                        warpState.commit();
                        if (wasBusy) {
                            hideEffectAfter(false, 3000);
                            refreshMask();
                        }
                    }
                    // Any gesture, single or pinch, ends here.
                    touchState = 0 /*NONE*/;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
