/*
 * Draws one remark as a translucent black pointer-shaped box with a coloured circle at its tip and
 * yellow text, sized from the text on its first layout. setRemarkText must run before the view is
 * laid out or drawn, since layout and onDraw read its RemarkInfo and paints. Each draw rebuilds
 * the path from the current size and direction, so toggling the direction and invalidating mirrors
 * the shape. getRemarkInfo and setRemarkLeftAndTop keep the shared RemarkInfo's left and top in
 * step with the view.
 */
package wang.igood.goodremark.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.annotation.Px;
import android.util.AttributeSet;
import android.view.View;

import wang.igood.goodremark.domain.RemarkInfo;

public class RemarkView extends View {

    public RemarkView(Context context) {
        super(context);
    }

    public RemarkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RemarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path is rebuilt on every draw, so size and direction changes appear without extra
        // calls.
        initView();
        reDraw(canvas);
    }

    @Override
    public void layout(@Px int l, @Px int t, @Px int r, @Px int b) {
        // The first layout ignores the parent's bounds and places the view at the info's left and
        // top, 60 px tall and 60 px wider than the text. Example: text width 200 at left 50, top
        // 100 gives bounds 50, 100, 310, 160.
        if (isFirstLayout) {

            // This must match the textPaint size set in setRemarkText, or the measured width will
            // not fit the drawn text.
            int mTextSize = 40;
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setTextSize(mTextSize);
            Rect mTextBound = new Rect();
            mPaint.getTextBounds(remarkInfo.getText(), 0, remarkInfo.getText().length(), mTextBound);
            //measureText 测量方法会返回文本的绘制宽度，我们可以通过这个函数动态设置自定义View宽度。
            int textWidth = (int) mPaint.measureText(remarkInfo.getText());
            int right = remarkInfo.getLeft() + textWidth + 60;
            int bottom = remarkInfo.getTop() + 60;
            int left = remarkInfo.getLeft();
            int top = remarkInfo.getTop();
            super.layout(left, top, right, bottom);
            isFirstLayout = false;
        }
        // Every layout keeps the current bounds, so the parent's l, t, r and b are never applied
        // and dragged positions survive a relayout.
        super.layout(getLeft(), getTop(), getRight(), getBottom());
    }

    public void setRemarkText(RemarkInfo remarkInfo, @ColorInt int color) {
        this.remarkInfo = remarkInfo;
        originPaint = new Paint();
        originPaint.setColor(color);
        originPaint.setStrokeJoin(Paint.Join.ROUND);
        originPaint.setStrokeCap(Paint.Cap.ROUND);
        originPaint.setStrokeWidth(3f);
        remarkPaint = new Paint();
        remarkPaint.setColor(Color.BLACK);
        // Alpha 188 of 255 keeps the box translucent.
        remarkPaint.setAlpha(188);
        textPaint = new Paint();
        textPaint.setColor(Color.YELLOW);
        textPaint.setTextSize(40);
    }

    public void setNormalDirection(boolean normalDirection) {
        isNormalDirection = normalDirection;
    }

    public boolean isNormalDirection() {
        return isNormalDirection;
    }

    /**
     * 根据信息组装path
     */
    public void initView() {
        // Left and top come from the same info, so the widths and heights below reduce to getWidth
        // and getHeight.
        int right = remarkInfo.getLeft() + getWidth();
        int bottom = remarkInfo.getTop() + getHeight();
        int left = remarkInfo.getLeft();
        int top = remarkInfo.getTop();
        //快速计算好你手绘的path的“关键点”坐标。
        if (isNormalDirection) {
            originPoint = new Point();
            int originY = (bottom - top) / 2;
            // Integer division: a 60 px view gives a centre y of 30 and a radius of 7.
            originRadius = (bottom - top) / 8;
            originPoint.set(originRadius, originY);
            remarkPath = new Path();
            remarkPath.moveTo(originPoint.x, originPoint.y);
            // In the normal direction with width 260 and height 60, the path runs from the tip
            // (7,30) to (35,0), (281,0), (281,60), (35,60) and back to the tip.
            remarkPath.rLineTo(4 * originRadius, -originPoint.y);// 坐标基于当前点，正数向右，负数向左
            remarkPath.rLineTo(right - left - originRadius * 2, 0);
            remarkPath.rLineTo(0, bottom - top);
            remarkPath.rLineTo(-(right - left - originRadius * 2), 0);

            remarkPath.rLineTo(-4 * originRadius, -originPoint.y);
        } else {
            originPoint = new Point();
            int originY = (bottom - top) / 2;
            originRadius = (bottom - top) / 8;
            // Mirror of the normal case: the tip sits one radius in from the right edge and the
            // path runs leftward.
            originPoint.set(right - left - originRadius, originY);
            remarkPath = new Path();
            remarkPath.moveTo(originPoint.x, originPoint.y);
            remarkPath.rLineTo(4 * originRadius * -1, -originPoint.y);// 坐标基于当前点，正数向右，负数向左
            remarkPath.rLineTo((right - left - originRadius * 2) * -1, 0);
            remarkPath.rLineTo(0, bottom - top);
            remarkPath.rLineTo((right - left - originRadius * 2), 0);

            remarkPath.rLineTo(4 * originRadius, -originPoint.y);
        }
    }


    /**
     * 根据info等属性绘制界面
     */
    public void reDraw(Canvas canvas) {
        canvas.drawPath(remarkPath, remarkPaint);// 画出封闭的自定义path
        canvas.drawCircle(originPoint.x, originPoint.y, originRadius, originPaint);// 画圆
        // In the normal direction the text starts at 6 radii, past the pointer that ends at 5;
        // when reversed it starts at 1 radius. The baseline sits 10 px below the centre line,
        // which is 40 for a 60 px view.
        canvas.drawText(remarkInfo.getText(), originRadius * (isNormalDirection() ? 6 : 1), originPoint.y + 10, textPaint);
    }

    public RemarkInfo getRemarkInfo() {
        // Mutates and returns the shared info object, copying the view's laid-out position into
        // it.
        remarkInfo.setLeft(getLeft());
        remarkInfo.setTop(getTop());
        return remarkInfo;
    }

    /**
     * 在重置info的left前请保证已展示的left与原先无差别
     */
    public void setRemarkLeftAndTop(int left, int top) {
        // Only the stored info changes; after the first layout this no longer moves the view.
        remarkInfo.setLeft(left);
        remarkInfo.setTop(top);
    }

    /**
     * Recomputed by initView from the view height on every draw.
     */
    private int originRadius;
    private Point originPoint;
    private Paint originPaint;
    private Path remarkPath;
    private Paint remarkPaint;
    private Paint textPaint;
    private RemarkInfo remarkInfo;
    /**
     * 批注显示方向，true为话框向右，圆圈在左
     */
    private boolean isNormalDirection = true;
    /**
     * Cleared after the first layout, so sizing from the text happens once.
     */
    private boolean isFirstLayout = true;

}
