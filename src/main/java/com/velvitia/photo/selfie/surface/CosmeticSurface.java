/*
 * Edits facial parts by moving face-mesh landmarks and redrawing the face region into editedBitmap
 * as a textured triangle mesh; draw shows that bitmap under the view matrix unless the surface is
 * locked. Touches are routed by state. Fine-tune mode hit-tests landmarks to select one, and a
 * chosen preset (pendingIndex >= 0) turns horizontal drags into a 0..100 strength. Otherwise a
 * horizontal or vertical drag sets horizontalOffset or verticalOffset for the selected part.
 * setCurrentCosmetic or loadPreset picks the mode, and every edit ends in reset(), which rebuilds
 * editedBitmap from bitmap while the touch paths hold the matrix lock.
 */
package com.velvitia.photo.selfie.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.shape.FaceShape;
import com.velvitia.base.util.Logger;
import com.velvitia.photo.selfie.face.FaceMesh;
import com.velvitia.photo.selfie.face.FaceWarper;
import com.velvitia.photo.selfie.face.MeshPair;
import com.velvitia.photo.selfie.util.FaceCropUtil;

/**
 * 顔パーツ（目・鼻・口・顎・頬・顔全体）の変形と特徴点の微調整を行うサーフェス。
 */
public class CosmeticSurface extends TransformController {
    /**
     * Mode values are stored in cosmeticType. MODE_NONE draws no circle, warps nothing and leaves
     * every touch unconsumed.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_LEFT_EYE = 1;
    public static final int MODE_RIGHT_EYE = 2;
    public static final int MODE_NOSE = 3;
    public static final int MODE_MOUTH = 4;
    public static final int MODE_CHIN = 5;
    public static final int MODE_CHEEK = 6;
    public static final int MODE_FACE = 7;

    // 特徴点の手動微調整
    public static final int MODE_FINETUNE = 8;

    /**
     * Subtracted from the 0..100 offsets in applyCosmeticWarp, so 50 means no movement and the
     * usable range becomes -50..50.
     */
    static final int CENTER_LEVEL = 50; // 中立値

    /**
     * Set only by setCurrentCosmetic, loadPreset and clearSelection; it picks the touch handler,
     * the overlay circle and the landmark groups that get warped.
     */
    int cosmeticType = MODE_NONE;

    // 顔矩形で切り出したテクスチャ用画像
    Bitmap croppedBitmap = null;
    // 変形結果の描画先
    Bitmap editedBitmap = null;

    // パーツ選択時点の形状のコピー
    FaceShape cosmeticHelper = null;

    // 手动编辑：当前选中顶点（FINETUNE 状態下）
    int selectedIndex = -1;

    // 微調整モードのタッチ状態 0=なし 10=押下 1=ドラッグ 4=マルチタッチ
    int finetuneState = STATE_IDLE;

    // プリセットの変形パラメータ
    MeshPair editParams = new MeshPair();

    // 選択中のプリセット番号（-1 = なし）
    int pendingIndex = -1;

    public CosmeticSurface(View view, Matrix matrix, Bitmap bitmap, FaceMesh faceData) {
        super(view, matrix, bitmap, faceData);

        // Starts transparent; reset() fills it from bitmap plus the warped mesh, and draw shows it
        // whenever the surface is not locked.
        editedBitmap = Bitmap.createBitmap(
                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        if (faceData != null && faceData.detected) {
            // The cropped texture has the face rectangle's size and origin, which is why reset
            // translates the canvas by faceRect.left/top before drawing the mesh.
            croppedBitmap = Bitmap.createBitmap(faceData.faceRect.width(), faceData.faceRect.height(),
                    Bitmap.Config.ARGB_8888);
            Canvas tc = new Canvas(croppedBitmap);
            tc.drawBitmap(bitmap, -faceData.faceRect.left, -faceData.faceRect.top, null);
            // texturePaint is set only here, so without a detected face reset copies the plain
            // image and draws no mesh.
            this.createTexturePaint(croppedBitmap);
        }

        // All three offsets start neutral at 50, which gives a warp of zero.
        this.horizontalOffset = 50;
        this.verticalOffset = 50;
        this.lockedOffset = 50;
    }

    @Override
    public void draw(Canvas canvas) {
        // A recycled source cannot be drawn, so the frame is skipped.
        if (bitmap == null || bitmap.isRecycled()) return;

        int sc = canvas.save();
        canvas.concat(matrix);

        // locked bypasses the edited result without discarding it.
        if (editedBitmap != null && !locked) {
            canvas.drawBitmap(editedBitmap, 0, 0, null);
        } else {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }

        // 選択パーツの範囲円を描画
        drawCosmeticOverlay(canvas);
        canvas.restoreToCount(sc);
    }

    /**
     * 選択中パーツの周りに円を描く。
     */
    private void drawCosmeticOverlay(Canvas canvas) {
        // Without a face there are no parts to circle.
        if (faceData == null || !faceData.detected) return;
        // The circle is sized from the edited target shape but centred through cosmeticCenter on
        // the source shape, so it grows with edits while staying at the part's original position.
        FaceShape target = faceData.meshes.target;
        PointF center = cosmeticCenter(cosmeticType);
        float radius;
        switch (cosmeticType) {
            case MODE_LEFT_EYE:
                // For example, if landmarks 31 and 35 of the target are 40 px apart, the left-eye
                // circle has a radius of 60.
                radius = (float) (target.distance(31, 35) * 1.5f);
                break;
            case MODE_RIGHT_EYE:
                radius = (float) (target.distance(41, 45) * 1.5f);
                break;
            case MODE_NOSE:
                radius = (float) (target.distance(51, 55) * 1.6f);
                break;
            case MODE_MOUTH:
                radius = (float) (target.distance(56, 62) * 1.3f);
                break;
            case MODE_CHIN:
                radius = (float) (target.distance(5, 9) * 1.22f);
                break;
            case MODE_CHEEK:
                radius = (float) (target.distance(4, 10) * 1.15f);
                break;
            case MODE_FACE:
                radius = (float) (target.distance(2, 12) * 1.11f);
                break;
            default:
                // MODE_NONE and MODE_FINETUNE get no circle.
                return;
        }
        // 顔矩形基準の座標を画像座標へ
        float ox = faceData.faceRect.left;
        float oy = faceData.faceRect.top;
        // Part centres are in face-rectangle coordinates, and the canvas already carries the view
        // matrix, so adding the rectangle origin places the circle in image coordinates.
        center.offset(ox, oy);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);
        // A wider dark stroke drawn under a thin white one keeps the outline visible on both light
        // and dark backgrounds.
        p.setColor(0xFF000000); p.setAlpha(90);
        canvas.drawCircle(center.x, center.y, radius, p);
        p.setAlpha(180);
        p.setColor(0xFFFFFFFF);
        p.setStrokeWidth(1f);
        canvas.drawCircle(center.x, center.y, radius, p);
    }

    @Override
    public void initialize() {
        // Both bitmaps are nulled after recycling, so afterwards draw falls back to bitmap and
        // reset returns at once.
        if (editedBitmap != null) {
            if (!editedBitmap.isRecycled()) editedBitmap.recycle();
            editedBitmap = null;
        }
        if (croppedBitmap != null) {
            if (!croppedBitmap.isRecycled()) croppedBitmap.recycle();
            croppedBitmap = null;
        }
    }

    @Override
    public void reset() {
        // While locked, the last edited result is kept as it is; draw shows bitmap instead in that
        // state.
        if (editedBitmap == null || bitmap == null || locked) return;
        Canvas canvas = new Canvas(editedBitmap);
        // The whole source is painted first, which wipes the previous warp before the new mesh
        // goes on top.
        canvas.drawBitmap(bitmap, 0, 0, null);

        canvas.save();
        if (faceData != null && faceData.detected && texturePaint != null) {
            // The clip is set in image coordinates before the translation, so mesh triangles that
            // stretch past the face rectangle are cut off.
            canvas.clipRect(faceData.faceRect); // Face 矩形の外には描かない
            // 顔矩形の原点へ移動
            Matrix m = new Matrix();
            m.postTranslate(faceData.faceRect.left, faceData.faceRect.top);
            canvas.concat(m);
            float[] verts;
            // During a preset animation the vertices come from editParams at strength
            // horizontalOffset/100 (70 gives 0.7) together with the animation progress; otherwise
            // the current deformed mesh is drawn.
            if (isAnimating()) {
                verts = faceData.getBlendedOffsetVertices(editParams, horizontalOffset / 100.0, getAnimationProgress());
            } else {
                verts = faceData.getDeformedVertices();
            }
            // Canvas.drawVertices counts floats, not vertices, so verts.length is passed, and
            // faceData.vertices must supply at least that many texture values.
            canvas.drawVertices(
                    Canvas.VertexMode.TRIANGLES,
                    verts.length, verts, 0,
                    faceData.vertices, 0,
                    null, 0, null, 0, 0,
                    texturePaint);
            // 微調整モードでは特徴点を描画
            if (cosmeticType == MODE_FINETUNE) {
                // Landmarks are drawn into editedBitmap itself, so the selection marker changes
                // only after reset runs again.
                faceData.meshes.target.drawFeatures(canvas, selectedIndex, null,
                        true, true, true, true, true);
            }
        }
        canvas.restore();
    }

    @Override
    public void release() {
        // Only logs the source shape, the target shape and the bitmap size; faceData must be
        // non-null here.
        Logger.debugFormat("CosmeticCommit ------------------");
        Logger.debugFormat("Base : [%s]", faceData.meshes.source.describe());
        Logger.debugFormat("Apply : [%s]", faceData.meshes.target.describe());
        Logger.debugFormat("BitmapSize : [%d/%d]", bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public void onModeChanged(boolean entered, int offset) {
    }

    // =================================================================================
    // タッチ処理
    // =================================================================================

    // 微調整モード：タップした位置の特徴点を選択する
    private boolean handleFinetuneTouch(MotionEvent event) {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger marks the gesture as a zoom, so lifting does not count as a tap.
                finetuneState = STATE_ZOOM;
                break;
            case MotionEvent.ACTION_DOWN:
                finetuneState = STATE_PENDING;
                break;
            case MotionEvent.ACTION_MOVE:
                if (finetuneState == STATE_PENDING &&
                        distance(downPoint.x, downPoint.y, event.getX(), event.getY()) > 10.0f) {
                    // Moving more than 10 px from downPoint makes the touch a drag, so lifting
                    // after it selects nothing.
                    finetuneState = STATE_DRAG;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only a press that never moved 10 px and never gained a second finger selects a
                // landmark.
                if ((finetuneState == STATE_PENDING) && (faceData != null)) {
                    // タップ位置を画像座標へ変換
                    float[] vals = new float[9]; matrix.getValues(vals);
                    // The inverse view matrix maps the touch from view pixels back to image
                    // pixels.
                    Matrix minv = new Matrix(); matrix.invert(minv);
                    float[] xy = new float[]{event.getX(), event.getY()};
                    minv.mapPoints(xy);
                    // 顔矩形基準の座標へ
                    Rect r = faceData.faceRect;
                    FaceShape target = faceData.meshes.target;
                    Context context = view.getContext();
                    // Subtracting the rectangle origin gives the face-relative coordinates that
                    // the target shape uses.
                    float ox = xy[0] - r.left, oy = xy[1] - r.top;
                    // The average of the MSCALE_X and MSCALE_Y entries tells hitTest the on-screen
                    // zoom; for example, 2.0 and 2.0 give 2.0.
                    int idx = target.hitTest(
                            context, ox, oy, (vals[0] + vals[4]) / 2.0f, null);
                    // reset and the callback run only when the selection changes, so repeated taps
                    // on the same landmark do nothing further.
                    if (idx != selectedIndex) {
                        selectedIndex = idx;
                        reset(); // 選択表示を更新
                        if (dragCallback != null) dragCallback.onFeatureSelected(idx);
                    }
                    selectedIndex = idx;
                }
                // Every lift returns to idle, whether or not it was a tap.
                finetuneState = STATE_IDLE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                finetuneState = STATE_IDLE;
                break;
            default:
                break;
        }
        // The event is also handed to TransformController.handleTouch, and that result is
        // returned.
        return super.handleTouch(event);
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        // Fine-tune mode handles every touch by itself. Otherwise a chosen preset sends drags to
        // its strength handler, and anything else goes to the part drag handler.
        switch (cosmeticType) {
            case MODE_FINETUNE:
                return handleFinetuneTouch(event);
            default: break;
        }
        // プリセット選択中はドラッグで強さを変える
        if (pendingIndex >= 0) {
            return handleLevelTouch(event);
        }
        return handleCosmeticTouch(event);
    }

    private boolean handleCosmeticTouch(MotionEvent event) {
        // With no part selected, every touch is left unconsumed.
        if (cosmeticType == MODE_NONE) return false;

        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchState = STATE_PENDING;
                // downPoint anchors the 10 px threshold that is checked on MOVE.
                downPoint.set(event.getX(), event.getY());
                return false;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger under 10 px from the first is ignored, so a near-zero
                // baseDistance never becomes a zoom divisor; a third finger keeps the base.
                if (pointerSpacing(event) > 10f && touchState != STATE_ZOOM) {
                    baseDistance = pointerSpacing(event);
                    computeMidpoint(zoomCenter, event);
                    touchState = STATE_ZOOM;
                }
                return false;

            case MotionEvent.ACTION_POINTER_UP:
                touchState = STATE_IDLE;
                return false;

            case MotionEvent.ACTION_UP:
                // Lifting the last finger hides the value message and reports the touch as
                // finished.
                touchState = STATE_IDLE;
                if (dragCallback != null) {
                    dragCallback.showMessage(false, false, "");
                    dragCallback.onTouchFinished(true);
                }
                return false;

            case MotionEvent.ACTION_MOVE:

                // The matrix lock is held while offsets change and the mesh is warped and redrawn.
                synchronized (matrix) {
                    if (touchState == STATE_PENDING) {
                        // The dominant axis of the first move past 10 px fixes the direction, and
                        // lockedOffset records the value at scroll start. For example, 12 px right
                        // and 5 px down is about 13 px and scrolls horizontally.
                        if (distance(downPoint.x, downPoint.y, event.getX(), event.getY()) > 10.0f) {
                            // 横竖検出
                            if (Math.abs(event.getX() - downPoint.x) > Math.abs(event.getY() - downPoint.y)) {
                                touchState = STATE_SCROLL_H;
                                lockedOffset = horizontalOffset;
                            } else {
                                touchState = STATE_SCROLL_V;
                                lockedOffset = verticalOffset;
                            }
                            downPoint.set(event.getX(), event.getY());
                        }
                        return false;
                    }
                    if (touchState == STATE_DRAG || touchState == STATE_SCROLL_H || touchState == STATE_SCROLL_V) {
                        detectScrollAxis(event);

                        if (touchState == STATE_SCROLL_H) {
                            // X ドラッグ：horizontalOffset
                            horizontalOffset = (int) (lockedOffset + horizontalDragPercent(event));
                            // The value is built from lockedOffset rather than the current offset,
                            // so each MOVE replaces it instead of adding to it, and it is clamped
                            // to 0..100.
                            if (horizontalOffset > 100) horizontalOffset = 100;
                            if (horizontalOffset < 0) horizontalOffset = 0;
                            if (dragCallback != null) {
                                String str = view.getContext().getResources()
                                        .getString(R.string.cosmetic_iu_horizontal);
                                // The message shows the signed distance from neutral: 62 shows
                                // +12, 40 shows -10 and 50 shows 0.
                                int offset = horizontalOffset - 50;
                                str += (offset > 0) ? ("\n+" + String.valueOf(offset)) : ("\n" + String.valueOf(offset));
                                dragCallback.showMessage(true, false, str);
                            }
                        } else if (touchState == STATE_SCROLL_V) {
                            // Y ドラッグ：verticalOffset
                            float percent = verticalDragPercent(event);
                            // Subtracting the percentage makes the vertical value run against the
                            // sign of verticalDragPercent.
                            verticalOffset = (int) (lockedOffset - percent);
                            if (verticalOffset > 100) verticalOffset = 100;
                            if (verticalOffset < 0) verticalOffset = 0;
                            if (dragCallback != null) {
                                String str = view.getContext().getResources()
                                        .getString(R.string.cosmetic_iu_vertical);
                                int offset = verticalOffset - 50;
                                str += (offset > 0) ? ("\n+" + String.valueOf(offset)) : ("\n" + String.valueOf(offset));
                                dragCallback.showMessage(true, true, str);
                            }
                        }
                        // ここで mesh 編集→ reset() で表示
                        applyCosmeticWarp();
                        // Each scrolling MOVE warps the selected part, redraws it through reset,
                        // and is consumed by returning true.
                        return true;
                    }
                    if (touchState == STATE_ZOOM) {
                        float spacing = pointerSpacing(event);
                        if (spacing > 1.0f) {
                            float zoom = spacing / baseDistance;
                        }
                    }
                }
                break;
            default: break;
        }
        return false;
    }

    // =================================================================================
    // 選択パーツの特徴点を水平・垂直オフセットに応じて変形する
    // =================================================================================
    private void applyCosmeticWarp() {
        // cosmeticType is a part mode here, because handleCosmeticTouch returns at MODE_NONE and
        // only setCurrentCosmetic selects a part, after it has built cosmeticHelper.
        PointF center = cosmeticCenter(cosmeticType);
        if (center == null) return;
        float scale1 = cosmeticScale(cosmeticType);
        float scale2 = cosmeticSpread(cosmeticType);
        // dx and dy run from -50 to 50, and secondary landmark groups get a truncated fraction.
        // For dy = 20, the second left-eye group moves by (int)(20*0.65) = 13 and the third by
        // (int)(20*0.4) = 8.
        int dx = horizontalOffset - CENTER_LEVEL;
        int dy = verticalOffset - CENTER_LEVEL;

        switch (cosmeticType) {
            case MODE_LEFT_EYE:
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, dx, dy, scale1, scale2,
                        35, 34, 33, 32, 31, 38, 37, 36);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, 0, (int)(dy * 0.65), scale1, scale2,
                        21, 22, 23, 24);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, 0, (int)(dy * 0.4), scale1, scale2,
                        19, 20);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, (int)(dx * 0.1), 0, scale1, scale2,
                        74);
                break;
            case MODE_RIGHT_EYE:
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, dx, dy, scale1, scale2,
                        45, 44, 43, 42, 41, 48, 47, 46);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, 0, (int)(dy * 0.4), scale1, scale2,
                        25, 26, 27, 28, 29, 30);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, (int)(dx * 0.1), 0, scale1, scale2,
                        75);
                break;
            case MODE_NOSE:
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, dx, dy, scale1, scale2,
                        49, 51, 52, 53, 54, 55, 50);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, (int)(dx * 0.1), 0, scale1, scale2, 74, 75);
                break;
            case MODE_MOUTH:
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, dx, dy, scale1, scale2,
                        71, 70, 69, 62, 61, 60, 59, 58, 57, 56, 73, 72);
                break;
            case MODE_CHIN:
                // Chin and cheek pass -dy, so the same vertical drag moves them the opposite way
                // from the eye, nose, mouth and face modes.
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, dx, -dy, scale1, scale2,
                        6, 7, 8);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, (int)(dx * 0.6), -dy, scale1, scale2,
                        5, 9);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, (int)(dx * 0.2), -dy, scale1, scale2,
                        4, 10);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, (int)(dx * 0.17), (int)(-dy * 0.2), scale1, scale2,
                        56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73);
                break;
            case MODE_CHEEK:
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, dx, -dy, scale1, scale2,
                        3, 4, 5, 9, 10, 11);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, 0, -dy, scale1, scale2, 6, 7, 8);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, (int) (dx * 0.3), 0, scale1, scale2,
                        1, 2, 12, 13);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, (int)(dx * 0.2), (int)(-dy * 0.4), scale1, scale2,
                        56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, (int)(dx * 0.2), (int)(-dy * 0.2), scale1, scale2,
                        49, 50, 51, 52, 53, 54, 55);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, (int) (dx * 0.3), 0, scale1, scale2,
                        74, 75);
                break;
            case MODE_FACE:
                // Face mode moves landmarks 19 to 75 by the full offsets, and landmarks 1 to 18 by
                // 60% horizontally and 80% vertically.
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, dx, dy, scale1, scale2,
                        19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
                        55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75);
                FaceWarper.warpRegion(faceData.meshes, cosmeticHelper, center, (int)(dx * 0.6), (int)(dy * 0.8), scale1, scale2,
                        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18);
                break;
            case MODE_NONE:
            default:
                break;
        }
        // 変形後に再描画
        reset();
    }

    // =================================================================================
    // パーツごとの中心と変形係数
    // =================================================================================
    private static int[] ofInts(int... ids) { return ids; }
    /**
     * Centres come from the source shape, so they stay put while the target is warped;
     * drawCosmeticOverlay shifts them by the face rectangle origin.
     */
    private PointF cosmeticCenter(int mode) {
        FaceShape source = faceData.meshes.source;
        switch (mode) {
            case MODE_LEFT_EYE:  return source.getMidPoint(31, 35);
            case MODE_RIGHT_EYE: return source.getMidPoint(41, 45);
            // The nose centre is the midpoint of two landmark midpoints.
            case MODE_NOSE:  return source.midpoint(source.getMidPoint(50, 49), source.getMidPoint(54, 52));
            case MODE_MOUTH: return source.getMidPoint(56, 62);
            case MODE_CHIN:  return source.getMidPoint(53, 59);
            case MODE_CHEEK: return new PointF(source.getPoint(53).x, source.getPoint(53).y);
            case MODE_FACE:  return source.midpoint(source.getMidPoint(31, 41), source.getMidPoint(56, 62));
            default:         return source.midpoint(source.getMidPoint(35, 45), source.getMidPoint(56, 62));
        }
    }

    // パーツの大きさから求める変形係数
    private float cosmeticScale(int mode) {
        // The first warp factor scales with the part's size; for example, landmarks 31 and 35 that
        // are 40 px apart give 40*0.15 = 6 for either eye.
        FaceShape ff = faceData.meshes.source;
        switch (mode) {
            case MODE_LEFT_EYE: case MODE_RIGHT_EYE:
                return (float) (ff.distance(31, 35) * 0.15f);
            case MODE_NOSE: return (float) (ff.distance(55, 51) * 0.12f);
            case MODE_MOUTH: return (float) (ff.distance(56, 62) * 0.12f);
            case MODE_CHIN: return (float) (ff.distance(5, 9) * 0.073f);
            case MODE_CHEEK: return (float) (ff.distance(4, 10) * 0.04f);
            case MODE_FACE: return (float) (ff.distance(2, 12) * 0.03f);
            default: return (float) (ff.distance(35, 45) * 0.08f);
        }
    }
    private float cosmeticSpread(int mode) {
        // For the eyes, nose and mouth, the second factor uses the wider of two landmark spans;
        // for example, eye spans of 30 and 36 give 36*0.2 = 7.2.
        FaceShape ff = faceData.meshes.source;
        switch (mode) {
            case MODE_LEFT_EYE: case MODE_RIGHT_EYE:
                return (float) (Math.max(ff.distance(33, 37), ff.distance(43, 47)) * 0.2f);
            case MODE_NOSE: return (float) (Math.max(ff.distance(50, 54), ff.distance(49, 52)) * 0.2f);
            case MODE_MOUTH: return (float) (Math.max(ff.distance(58, 72), ff.distance(60, 70)) * 0.25f);
            case MODE_CHIN: return (float) (ff.distance(35, 56) * 0.03f);
            case MODE_CHEEK: return (float) (ff.distance(35, 56) * 0.03f);
            case MODE_FACE: return (float) (ff.distance(35, 56) * 0.03f);
            default: return (float) (ff.distance(35, 56) * 0.08f);
        }
    }

    // ボタン ID から編集するパーツを選ぶ
    public void setCurrentCosmetic(int buttonId) {
        // pendingIndex is cleared first, so even an unknown button id ends preset strength mode,
        // while cosmeticType then stays as it was.
        pendingIndex = -1;
        switch (buttonId) {
            case R.id.process_linbtn_cosmetic_left_eye: cosmeticType = MODE_LEFT_EYE; break;
            case R.id.process_linbtn_cosmetic_right_eye: cosmeticType = MODE_RIGHT_EYE; break;
            case R.id.process_linbtn_cosmetic_nose: cosmeticType = MODE_NOSE; break;
            case R.id.process_linbtn_cosmetic_mouth: cosmeticType = MODE_MOUTH; break;
            case R.id.process_linbtn_cosmetic_chin: cosmeticType = MODE_CHIN; break;
            case R.id.process_linbtn_cosmetic_cheek: cosmeticType = MODE_CHEEK; break;
            case R.id.process_linbtn_cosmetic_face: cosmeticType = MODE_FACE; break;
            case R.id.process_linbtn_cosmetic_finetune: cosmeticType = MODE_FINETUNE; break;
            default: return;
        }
        cosmeticHelper = null;
        // A FaceShape built from the current target becomes the baseline that every later warp
        // call for this part receives.
        cosmeticHelper = new FaceShape(faceData.meshes.target);
        // Neutral offsets keep dx = dy = 0 until the user drags.
        horizontalOffset = verticalOffset = lockedOffset = 50;
        Logger.debug("setCurrentCosmetic : " + cosmeticType);
        // The redraw also shows or clears the fine-tune landmark markers.
        reset();
    }

    /**
     * 選択中の特徴点を画面上の移動量に応じて動かす。
     */
    public void panBy(float dx, float dy) {
        // Mapping both the origin and (dx, dy), then subtracting, cancels the translation and
        // leaves only the inverse scale and rotation. With a view scale of 2, a 10 px screen move
        // becomes 5 image px, then 4 after the 0.8 factor.
        Matrix inv = new Matrix(); matrix.invert(inv);
        float[] xy = new float[]{0,0,dx,dy};
        inv.mapPoints(xy);
        // 画像座標での移動量（0.8 倍）
        float sx = (xy[2] - xy[0]) * 0.8f, sy = (xy[3] - xy[1]) * 0.8f;
        faceData.meshes.target.dragSelected(sx, sy);
        // The redraw runs under the same matrix lock that the touch handlers use.
        synchronized (matrix) { reset(); }
    }

    public void flushHelper() {
        faceData.meshes.target.syncSelectedFromPoint();
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // プリセットを現在の強さで適用
        double level = 1.0 * (horizontalOffset) / 100;
        faceData.applyOffset(editParams, level);
    }

    public void loadPreset(int presetIndex, String presetPath, Context context) {
        // MODE_NONE hides the part circle, and a non-negative pendingIndex sends later touches to
        // handleLevelTouch.
        cosmeticType = MODE_NONE;
        pendingIndex = presetIndex;
        int level;
        // 100 以上はファイルから読むプリセット
        if (presetIndex >= 100) {
            // Indexes of 100 and above read the preset from presetPath. Both loaders fill
            // editParams, and the level they return becomes the starting strength.
            level = FaceCropUtil.loadPresetFile(presetPath, editParams, context);
        } else {
            level = FaceCropUtil.loadPreset(presetIndex, editParams);
        }
        horizontalOffset = level;
        // horizontalOffset serves as the preset strength, and reset reads it while isAnimating()
        // is true.
        startAnimation(400L);
    }

    private void updateLevel(int level) {
        // Without a detected face there is no mesh to change.
        if (faceData == null || !faceData.detected) return;
        // A level of 0..100 becomes a multiplier of 0.0..1.0; for example, 35 gives 0.35.
        double mul = 1.0 * level / 100.0d;
        faceData.applyOffset(editParams, mul);
        reset();
    }

    private boolean handleLevelTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchState = STATE_PENDING;
                downPoint.set(event.getX(), event.getY());
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The spacing is stored before the 10 px check, but only a wider spacing switches
                // to the zoom state.
                baseDistance = pointerSpacing(event);
                if (baseDistance > 10f && touchState != STATE_ZOOM) {
                    computeMidpoint(zoomCenter, event);
                    touchState = STATE_ZOOM;
                }
                return false;
            case MotionEvent.ACTION_POINTER_UP:
                touchState = STATE_IDLE;
                return false;
            case MotionEvent.ACTION_UP: {
                touchState = STATE_IDLE;
                if (dragCallback != null) dragCallback.showMessage(false, false, "");
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                synchronized (matrix) {
                    if (touchState == STATE_PENDING) {
                        // In preset mode every drag past 10 px is treated as horizontal, whatever
                        // its direction.
                        if (distance(downPoint.x, downPoint.y, event.getX(), event.getY()) > 10.0f) {
                            touchState = STATE_SCROLL_H;
                            lockedOffset = horizontalOffset;
                            downPoint.set(event.getX(), event.getY());
                        }
                        return false;
                    }
                    if (touchState == STATE_DRAG || touchState == STATE_SCROLL_H || touchState == STATE_SCROLL_V) {
                        if (touchState == STATE_SCROLL_H) {
                            // 横ドラッグでプリセットの強さ（0..100）を変える
                            horizontalOffset = (int) (lockedOffset + horizontalDragPercent(event));
                            if (horizontalOffset > 100) horizontalOffset = 100;
                            if (horizontalOffset < 0) horizontalOffset = 0;
                            if (dragCallback != null) {
                                String str = "";
                                // The message shows the raw 0..100 strength rather than a signed
                                // offset.
                                int offset = horizontalOffset;
                                str += String.valueOf(offset);
                                dragCallback.showMessage(true, false, str);
                            }
                            // mesh 編集→表示更新
                            updateLevel(horizontalOffset);
                        }
                        // In a drag state each MOVE reapplies the preset at the new strength and
                        // redraws it, and the event is consumed even if the value did not change.
                        return true;
                    }
                }
                return false;
            }
            default:
                return false;
        }
    }

    public void clearSelection() {
        pendingIndex = -1;
        // Only fine-tune mode draws into editedBitmap, so only leaving it needs a redraw; part
        // circles are drawn by draw itself and vanish with MODE_NONE.
        int type = cosmeticType;
        cosmeticType = MODE_NONE;
        // 特徴点の表示を消す
        if (type == MODE_FINETUNE) reset();
    }
}
