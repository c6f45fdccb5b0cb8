/*
 * Hosts draggable remark views on a LinearLayout and turns long presses into either a delete menu
 * or a click callback. Touch events go to a ViewDragHelper, which captures the child under the
 * finger and moves it within clamped bounds. When the child crosses the left or right edge, the
 * helper flips the side the remark points from. On each DOWN the captured child is remembered. On
 * UP, a press held 500 ms with little movement opens a popup with a close button above that child,
 * or reports the coordinates to the listener when no child was captured. getRemarks reads the
 * children back as RemarkInfo objects with their current positions.
 */
package wang.igood.goodremark.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import wang.igood.goodremark.R;
import wang.igood.goodremark.domain.RemarkInfo;
import wang.igood.goodremark.handler.RemarkClickListener;

public class RemarkLayout extends LinearLayout {
    /**
     * Created in init with a callback that lets any child be captured; both touch handlers
     * delegate to it.
     */
    private ViewDragHelper mDragger;
    private List<RemarkInfo> remarks = new ArrayList<>();
    /**
     * Set from the drag helper on each DOWN, and null when the touch started on no child; the
     * popup's close button removes whichever view this holds when it is clicked.
     */
    private RemarkView currentRemarkView;
    private RemarkClickListener remarkClickListener;
    /**
     * Position of the last DOWN, compared with the UP position to tell a long press from a drag.
     */
    private float xDown, yDown;
    /**
     * Built once in init and reused for every long press on a remark.
     */
    private PopupWindow menuWindow = null;
    /**
     * Set when an UP is judged a long press; isLongClicking keeps the menu or callback from firing
     * twice, and both flags are cleared before that same UP finishes.
     */
    boolean isLongClickModule = false;
    boolean isLongClicking = false;

    /**
     * Every constructor runs init, so the drag helper and popup exist before any touch arrives.
     */
    public RemarkLayout(Context context) {
        super(context);
        init();
    }

    public RemarkLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RemarkLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RemarkLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Lets the helper take the gesture from children once it decides a drag has started.
        return mDragger.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The helper runs first so that on DOWN it has already captured the child under the
        // finger, which the next block reads.
        mDragger.processTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            xDown = event.getX();
            yDown = event.getY();
            // The cast holds for children added by addRemark, which are all RemarkViews.
            currentRemarkView = (RemarkView) mDragger.getCapturedView();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!isLongClickModule) {
                // Example: DOWN at (100,100) and UP at (110,95) 600 ms later give offsets 10 and 5
                // and an interval of 600, so this is a long press; a 30 px drag or a 300 ms tap is
                // not.
                isLongClickModule = isLongPressed(xDown, yDown, event.getX(), event.getY(), event.getDownTime(), event.getEventTime(), 500);
            }
            if (isLongClickModule && !isLongClicking) {
                isLongClicking = true;
                if (currentRemarkView != null) {
                    // The popup is placed 100 px above the remark's top-left corner on screen.
                    int[] location = new int[2];
                    currentRemarkView.getLocationOnScreen(location);
                    // 在指定的位置显示popupWindow
                    menuWindow.showAtLocation(this, Gravity.NO_GRAVITY, location[0], location[1] - 100);
                } else if (remarkClickListener != null) {
                    // Reached only when the long press began over no child; the coordinates are
                    // relative to this layout.
                    remarkClickListener.onClick(event.getX(), event.getY());
                }
            }
            // Clearing both flags here means each UP starts fresh, so the next gesture is judged
            // on its own timing.
            if (isLongClickModule) {
                isLongClickModule = false;
                isLongClicking = false;
            }
        }
        // Consumes every event so the helper keeps receiving the MOVE and UP events of the
        // gesture.
        return true;
    }

    /**
     * Must run before any touch event; a sensitivity of 1.0 keeps the helper's normal touch slop.
     */
    public void init() {
        menuWindow = getMenuWindow();
        mDragger = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Any child that is touched can be dragged.
                return true;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                RemarkView remarkView = (RemarkView) child;
                // Crossing the right edge flips the remark to point from its right side but does
                // not clamp it. With layout right 1000 and width 300, left 750 gives 1050 > 1000,
                // so the view turns and stays at 750.
                if (getRight() < left + child.getWidth()) {
                    if (remarkView.isNormalDirection()) {
                        remarkView.setNormalDirection(false);
                        // Invalidating makes onDraw rebuild the path for the new direction.
                        remarkView.invalidate();
                    }
                    return left;
                }
                // Crossing the left edge restores the normal direction and clamps the position, so
                // left -20 returns 0.
                if (left < 0) {
                    if (!remarkView.isNormalDirection()) {
                        remarkView.setNormalDirection(true);
                        remarkView.invalidate();
                    }
                    return 0;
                }
                return left;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Top is clamped at 0 and bottom at the layout's height, so a child is never
                // dragged above or below the layout.
                if (top < 0)
                    return 0;
                // Example: with height 800 and a 60 px child, top 780 gives 840 > 800, so top
                // becomes 740.
                if (top + child.getHeight() > getHeight())
                    return getHeight() - child.getHeight();
                return top;
            }

        });
    }


    @Override
    public void invalidate(int l, int t, int r, int b) {
        super.invalidate(l, t, r, b);
        // While a child is captured, the l and t passed here are stored as that remark's left and
        // top in its RemarkInfo; this does not move the view.
        View childView = mDragger.getCapturedView();
        if (childView != null) {
            ((RemarkView) childView).setRemarkLeftAndTop(l, t);
        }

    }

    /**
     * 添加批注
     */
    public void addRemark(RemarkInfo remarkInfo) {
        RemarkView remarkView = new RemarkView(getContext());
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse,
        // and then the view is not added.
        remarkView.setRemarkText(remarkInfo, Color.parseColor(remarkInfo.getColor()));
        // The stored left and top decide where RemarkView's first layout puts the view, overriding
        // the LinearLayout's own placement.
        remarkView.setRemarkLeftAndTop(remarkInfo.getLeft(), remarkInfo.getTop());
        LinearLayout.LayoutParams remarkLParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(remarkView, remarkLParams);
    }

    public List<RemarkInfo> getRemarks() {
        // A new list is built on each call from the live children; the remarks field is not used.
        List<RemarkInfo> remarks = new ArrayList<>();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                RemarkView remarkView = (RemarkView) getChildAt(i);
                // getRemarkInfo copies the view's current left and top into the info, so dragged
                // positions are reported.
                RemarkInfo remarkInfo = remarkView.getRemarkInfo();
                remarks.add(remarkInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return remarks;
    }


    /**
     * Only one listener is kept; a later call replaces it, and null stops the callback.
     */
    public void setOnRemarkClickListener(RemarkClickListener remarkClickListener) {
        this.remarkClickListener = remarkClickListener;
    }

    /**
     * 判断是否识别为长按：两个方向的移动都不超过20，且按下时长不少于longPressTime
     */
    private boolean isLongPressed(float lastX, float lastY,
                                  float thisX, float thisY, long lastDownTime, long thisEventTime,
                                  long longPressTime) {
        float offsetX = Math.abs(thisX - lastX);
        float offsetY = Math.abs(thisY - lastY);
        long intervalTime = thisEventTime - lastDownTime;
        // Both bounds are inclusive, so a move of exactly 20 px or a hold of exactly longPressTime
        // still counts.
        if (offsetX <= 20 && offsetY <= 20 && intervalTime >= longPressTime) {
            return true;
        }
        return false;
    }

    /**
     * Builds the remark menu, a popup holding one close button on a transparent background.
     */
    private PopupWindow getMenuWindow() {
        // 创建PopuWindow
        final PopupWindow popup = new PopupWindow(getContext());
        LinearLayout linearLayout = new LinearLayout(getContext());
        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setImageResource(R.drawable.ic_close);
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams imgBtnLParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(imageButton, imgBtnLParams);

        popup.setContentView(linearLayout);
        // 在外面点击可关闭Window
        popup.setOutsideTouchable(true);
        // The transparent drawable leaves no visible frame around the button.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 菜单项点击监听器
        imageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes the remark captured on the most recent DOWN, which is read when the
                // button is clicked rather than when the popup opened.
                removeView(currentRemarkView);
                popup.dismiss();
            }
        });
        return popup;
    }
}
