/*
 * Shows a drawable through an image matrix that the user can zoom by double tap or pinch and pan
 * with one finger. setFrame fits the image inside the view whenever the frame changes and records
 * that scale as fitScale, the lower zoom limit; maxScale is the upper one. zoomAt multiplies a
 * relative factor onto the shared matrix within those limits. fixTranslation runs after zooms and
 * pans to pull the edges back inside the view or centre a smaller axis. restoreState swaps in a
 * saved matrix and sets a flag that stops later setFrame calls from refitting; initView, run for
 * each new bitmap or resource, clears it.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralnevia.android.util.Logger;

/**
 * 支持双击缩放、双指缩放和单指拖动的图片控件
 */
public class ScaleImageView extends ImageView implements View.OnTouchListener {
    private static final String TAG = ScaleImageView.class.getSimpleName();
    private Context context;
    private int viewWidth; //控件宽度
    private int viewHeight; //控件高度

    private int imageWidth; //图片宽度
    private int imageHeight;//图片高度

    private int lastX;//上次触摸的点x坐标
    private int lastY;//上次触摸的点y坐标

    private float maxScale = 2; //最大缩放倍数
    private float fitScale;     //适应屏幕缩放倍数

    private Matrix matrix;      //图片控制矩阵
    /**
     * Scratch buffer shared by every matrix getter, so each call overwrites it; read the value
     * before calling another getter.
     */
    private final float[] matrixValues = new float[9];  //图片矩阵可取多个值，此数组主要来获取变化量

    private GestureDetector gestureDetector; //手势检测器，此处仅用于单击 双击事件处理

    private float currentScale; //当前缩放倍数

    private float lastDistance; //上次双指间距离

    private boolean isMoveEnabled = true; //是否可以移动，默认可以
    private boolean isScaleEnabled = true;//是否启用缩放，默认可以

    private boolean isMatrixRestored = false;//Matrix是否已被还原，还原后setFrame不再重置

    private boolean isZooming; //是否正在缩放,在Down事件里置为true，Up时置为false，表示整个缩放过程
    /**
     * 构造器
     */
    public ScaleImageView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    /**
     * 构造器
     */
    public ScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        initView();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        initView();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        initView();
    }

    /**
     * 恢复保存的Matrix和缩放倍数
     */
    public void restoreState(Matrix matrix, float scale) {
        // The passed matrix itself becomes the working matrix, so later zooms and pans modify the
        // caller's object.
        this.matrix = matrix;
        this.currentScale = scale;
        isMatrixRestored = true;
        // zoomAt multiplies onto the restored matrix, so only the step from its current scale to
        // scale is applied.
        zoomAt(currentScale / getScale(), viewWidth / 2, viewHeight / 2);
        this.setImageMatrix(this.matrix);
        fixTranslation();
        postInvalidate();
    }

    public Matrix getSaveMatrix(){
        return matrix;
    }

    public float getSaveScale(){
        return currentScale;
    }

    //初始化视图
    private void initView() {
        setScaleType(ScaleType.MATRIX);
        matrix = new Matrix();
        isMatrixRestored = false;
        Drawable d = getDrawable();
        if (d != null) {
            imageWidth = d.getIntrinsicWidth();
            imageHeight = d.getIntrinsicHeight();
            // The touch listener is attached only when a drawable exists, which is also the only
            // case where the image sizes are set.
            setOnTouchListener(this);
        }
        // The detector is rebuilt on each initView; double tap toggles zoom around the tapped
        // point, and single tap goes to the optional listener.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {//双击事件
                zoomToPoint((int) e.getX(), (int) e.getY());
                fixTranslation();
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {//单击事件
                Logger.debug(TAG, "onSingleTapUp");
                if (onSingleTapUpListener != null){
                    onSingleTapUpListener.onSingleTapUp(e);
                }
                return super.onSingleTapUp(e);
            }
        });
    }

    private OnSingleTapUpListener onSingleTapUpListener;
    public interface OnSingleTapUpListener{
         boolean onSingleTapUp(MotionEvent e);
    }

    /**
     * 调用set[Image]、setFrame改变图片View尺寸时都会先调用此方法
     * 相当于View获得自身尺寸的时机，宽高使用此方法获取，而不要用view.getMeasuredWidth/Height
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        viewWidth = r - l;
        viewHeight = b - t;
        if (isMatrixRestored){
            // With a restored matrix only the zoom floor follows the new size: a 1080x1920 view
            // and a 2160x1000 image give min(0.5, 1.92) = 0.5.
            fitScale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
            fixTranslation();
            return super.setFrame(l, t, r, b);
        }
        matrix.reset();
        int translateX = 0;
        int translateY = 0;
        // Width is fitted first: a 1080-wide view and a 2160-wide image give 0.5. If the image is
        // 4000 high, 2000 exceeds a 1920 view, so the height-based 1920 / 4000 = 0.48 is used
        // instead and the whole image fits.
        float scale = ((float) (r - l)) / imageWidth;//基于宽度的缩放倍数
        currentScale = scale;
        if (scale * imageHeight > viewHeight) {     //此判断图片为长图
            float maxScale = (float) viewHeight / imageHeight;//基于高度的缩放倍数
            currentScale = maxScale;
            matrix.postScale(maxScale, maxScale);
            translateX = (r - viewWidth) / 2;
        } else {                                     //此判断图片为宽图
            matrix.postScale(scale, scale);
            translateY = (b - viewHeight) / 2;
        }
        matrix.postTranslate(translateX, translateY);
        this.setImageMatrix(matrix);
        // The fitted scale becomes the floor that zoomAt enforces and the target a double tap
        // returns to.
        fitScale = currentScale;
        // Only the step from the matrix's scale to currentScale is applied, which is 1 right after
        // fitting.
        zoomAt(currentScale / getScale(), viewWidth / 2, viewHeight / 2);
        fixTranslation();

        return super.setFrame(l, t, r, b);
    }


    /**
     * 获取Matrix中指定索引位置的值
     */
    protected float getMatrixValue(Matrix matrix, int whichValue) {
        matrix.getValues(matrixValues);
        return matrixValues[whichValue];
    }

    /**
     * 获取当前缩放倍数，可以计算缩放到什么程度了
     */
    protected float getScale() {
        return getMatrixValue(matrix, Matrix.MSCALE_X);
    }

    /**
     * 获取在x轴平移的距离
     */
    public float getTranslateX() {
        return getMatrixValue(matrix, Matrix.MTRANS_X);
    }

    /**
     * 获取在Y轴平移的距离
     */
    protected float getTranslateY() {
        return getMatrixValue(matrix, Matrix.MTRANS_Y);
    }

    /**
     * 双击放大
     *
     * @param x 触摸坐标X
     * @param y 触摸坐标Y
     */
    protected void zoomToPoint(int x, int y) {
        float scale;
        // More than 0.1 above fit counts as zoomed in, so a double tap goes back to fit; otherwise
        // it jumps to maxScale. Factors are relative: at scale 0.5 with maxScale 2 the factor is
        // 4.
        if (fitScale != getScale() && getScale() - fitScale > 0.1f) {        //已经处于放大状态，变成适应屏幕状态
            scale = fitScale / getScale();
            zoomAt(scale, x, y);
        } else {                                         //处于正常状态，就立刻变成最大显示状态
            scale = maxScale / getScale();
            zoomAt(scale, x, y);
        }
        // Read back from the matrix, so currentScale is correct even when zoomAt rejected the
        // factor.
        currentScale = getScale();
    }

    /**
     * 缩放当前图片 原则限制缩放 最大为maxScale，最小为适应屏幕比例
     */
    public void zoomAt(float scale, int x, int y) {
        // A factor outside the range is rejected, not clamped: at scale 1.9 a factor of 1.1 would
        // give 2.09 > 2, so nothing changes. Zoom-out factors are checked only against the floor.
        if ((getScale() * scale < fitScale) || (scale >= 1 && getScale() * scale > maxScale)) {//缩放比例范围控制 最大最小
            return;
        }
        matrix.postScale(scale, scale);
        // postScale scales about the origin. This shift puts the view centre back where it was,
        // and the next two shift by the point's offset from the centre times the factor, so the
        // given point ends up at the view centre.
        matrix.postTranslate(-(viewWidth * scale - viewWidth) / 2, -(viewHeight * scale - viewHeight) / 2);
        matrix.postTranslate(-(x - viewWidth / 2) * scale, 0);
        matrix.postTranslate(0, -(y - viewHeight / 2) * scale);
        setImageMatrix(matrix);
    }

    /**
     * 此方法完成缩放移动偏移量调整到最优适应状态
     * 如果缩放图片小了，居中显示
     */
    public void fixTranslation() {
        // Scaled sizes are truncated to int. The first four checks stop a gap from showing at any
        // edge, and the last two centre an axis where the image is smaller than the view.
        int actualImageWidth = (int) (imageWidth * getScale());
        int actualImageHeight = (int) (imageHeight * getScale());
        // A 1200-wide image in a 1080 view may not go left of -120, or the right edge would leave
        // a gap, so it is moved back to -120.
        if (getTranslateX() < -(actualImageWidth - viewWidth)) {
            matrix.postTranslate(-(getTranslateX() + actualImageWidth - viewWidth), 0);
        }
        if (getTranslateX() > 0) {
            matrix.postTranslate(-getTranslateX(), 0);
        }
        if (getTranslateY() < -(actualImageHeight - viewHeight)) {
            matrix.postTranslate(0, -(getTranslateY() + actualImageHeight - viewHeight));
        }
        if (getTranslateY() > 0) {
            matrix.postTranslate(0, -getTranslateY());
        }
        // For a smaller axis the earlier checks end at translate 0, and this adds half the gap: a
        // 1000-wide image in a 1080 view ends at 40.
        if (actualImageWidth < viewWidth) {
            matrix.postTranslate((viewWidth - actualImageWidth) / 2, 0);
        }
        if (actualImageHeight < viewHeight) {
            matrix.postTranslate(0, (viewHeight - actualImageHeight) / 2);
        }
        this.setImageMatrix(matrix);
    }


    /**
     * 两点距离公式
     */
    private float distance(float x0, float x1, float y0, float y1) {
        float x = x0 - x1;
        float y = y0 - y1;
        float result = (float) Math.sqrt(x * x + y * y);
        return result;
    }


    /**
     * 视图对角线长度
     */
    private float getViewDiagonal() {
        float result = (float) Math.sqrt(viewWidth * viewWidth + viewHeight * viewHeight);
        return result;
    }


    /**
     * 双指操作时距离变化
     * 双指移动，辅助变换双指距离
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isScaleEnabled) {
            return false;
        }
        // Taps consumed by the detector stop here, so they do not also move the image.
        if (gestureDetector.onTouchEvent(event)) {//接管双击事件
            return true;
        }
        int touchCount = event.getPointerCount();//获取触摸的手指数量
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                // A second finger starts zoom mode and records the starting span; a single finger
                // records the pan anchor.
                if (touchCount >= 2) {//计算两个手指间的距离
                    lastDistance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
                    isZooming = true;//进入缩放模式
                } else {//单手指时记录下坐标
                    lastX = (int) event.getX();
                    lastY = (int) event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                if (event.getPointerCount() <= 2) {
                    isZooming = false;
                    // When one of two fingers lifts, the anchor moves to the finger that stays
                    // (index 1 if pointer 0 lifted, else 0), so the next move does not jump.
                    int rest = event.getPointerCount() == 2 && event.getActionIndex() == 0 ? 1 : 0;
                    lastX = (int) event.getX(rest);
                    lastY = (int) event.getY(rest);
                }
                return true;
            case MotionEvent.ACTION_MOVE: //移动
                break;
            default:
                return true;
        }
        if (!isMoveEnabled) {//不允许移动时，直接返回
            return false;
        }
        if (touchCount >= 2 && isZooming) {//手指间的距离不断变化时，缩放值随之变化
            float distance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
            // The span change over the view diagonal is squared into a factor: spreading 110 px on
            // a 1080x1920 view (diagonal about 2202) gives 0.05, so 1.1025.
            float tempScale = (distance - lastDistance) / getViewDiagonal();
            lastDistance = distance;
            // currentScale keeps the absolute zoom after the per-move factor is applied.
            float stepScale = (1 + tempScale) * (1 + tempScale);
            zoomAt(stepScale, viewWidth / 2, viewHeight / 2);
            currentScale = getScale();
            fixTranslation();
        } else if (!isZooming) {//单指移动图片
            // The delta is last point minus new point and is applied negated, so the image follows
            // the finger; fixTranslation then keeps it inside the edges.
            int moveX = lastX - (int) event.getX();
            int moveY = lastY - (int) event.getY();
            lastX = (int) event.getX();
            lastY = (int) event.getY();
            matrix.postTranslate(-moveX, -moveY);
            fixTranslation();
        }
        return true;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setIsMoveEnable(boolean isMoveEnable) {
        this.isMoveEnabled = isMoveEnable;
    }

    public void setIsScaleEnable(boolean isScaleEnable) {
        this.isScaleEnabled = isScaleEnable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setOnSingleTapUpListener(OnSingleTapUpListener onSingleTapUpListener){
        this.onSingleTapUpListener = onSingleTapUpListener;
    }
}
