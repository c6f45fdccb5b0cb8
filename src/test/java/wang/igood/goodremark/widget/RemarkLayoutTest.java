/*
 * Robolectric tests drive RemarkLayout through synthetic touch events and then check child
 * geometry, drawing, the close popup and the click listener. The add helper settles the main
 * looper after each addRemark, so layout has run before geometry is read. The touch helper shares
 * one down time across a gesture, and press sends a down and then an up after a chosen hold time.
 */
package wang.igood.goodremark.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

import wang.igood.goodremark.R;
import wang.igood.goodremark.domain.RemarkInfo;

@RunWith(RobolectricTestRunner.class)
public class RemarkLayoutTest {
    private Activity activity;
    private RemarkLayout layout;
    /**
     * Set on every ACTION_DOWN and reused by the events that follow, so all events in one gesture
     * carry the same down time and an event time of downTime + afterDown.
     */
    private long downTime;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new RemarkLayout(activity);
        activity.setContentView(layout);
    }

    private RemarkView add(String text, String color, int left, int top) {
        layout.addRemark(new RemarkInfo(text, color, left, top));
        // Runs queued main-looper work, such as the layout pass, before the caller reads left, top
        // or size.
        shadowOf(Looper.getMainLooper()).idle();
        // Relies on the newest remark view being the last child.
        return (RemarkView) layout.getChildAt(layout.getChildCount() - 1);
    }

    private void touch(int action, float x, float y, long afterDown) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = 1000;
        }
        // The event time grows with afterDown, which lets the layout measure how long the press
        // has lasted.
        MotionEvent event = MotionEvent.obtain(downTime, downTime + afterDown, action, x, y, 0);
        layout.dispatchTouchEvent(event);
        event.recycle();
    }

    private void press(float x, float y, float upX, float upY, long held) {
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        touch(MotionEvent.ACTION_UP, upX, upY, held);
    }

    private PopupWindow shownPopup() {
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // getLatestPopupWindow can return a popup that was already dismissed, so only a showing
        // one counts.
        return popup != null && popup.isShowing() ? popup : null;
    }

    @Test
    public void addedRemarkShowsAsBubbleAtItsPlace() {
        RemarkView view = add("hello", "#FF0000", 100, 50);
        Paint paint = new Paint();
        paint.setTextSize(40);
        int textWidth = (int) paint.measureText("hello");
        assertEquals(100, view.getLeft());
        assertEquals(50, view.getTop());
        // At text size 40 the bubble is expected to be the text width plus 60. For example, text
        // measuring 90 px gives a width of 150.
        assertEquals(textWidth + 60, view.getWidth());
        assertEquals(60, view.getHeight());

        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), 60, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals(Color.RED, drawn.getDrawnCircle(0).paint.getColor());
        // Only the RGB bits are compared because the background alpha, 188, is checked on its own.
        assertEquals(Color.BLACK & 0xFFFFFF, drawn.getDrawnPathPaint(0).getColor() & 0xFFFFFF);
        assertEquals(188, drawn.getDrawnPathPaint(0).getAlpha());
        assertEquals("hello", drawn.getDrawnTextEvent(0).text);
        assertEquals(Color.YELLOW, drawn.getDrawnTextEvent(0).paint.getColor());
    }

    @Test
    public void dragMovesRemarkWithinLeftTopAndBottomAndFlipsAtRightEdge() {
        RemarkView view = add("drag", "#00FF00", 100, 100);
        touch(MotionEvent.ACTION_DOWN, 110, 110, 0);
        touch(MotionEvent.ACTION_MOVE, 140, 170, 50);
        // Down at (110,110) and a move to (140,170) give a delta of (30,60), which takes the view
        // from (100,100) to (130,160).
        assertEquals(130, view.getLeft());
        assertEquals(160, view.getTop());
        // The loop tries y = 0, -50 and -100, and each time the top is clamped at 0.
        for (int y = 0; y >= -100; y -= 50) {
            touch(MotionEvent.ACTION_MOVE, 140, y, 100);
            assertEquals(0, view.getTop());
        }
        touch(MotionEvent.ACTION_MOVE, 140, layout.getHeight() + 100, 120);
        assertEquals(layout.getHeight(), view.getBottom());
        // The step from x = 140 to overhang adds layout width - right + 10, so the right edge
        // would land 10 px past the layout. The test expects the view to flip and to keep that 10
        // px overhang.
        int overhang = 140 + layout.getWidth() - view.getRight() + 10;
        touch(MotionEvent.ACTION_MOVE, overhang, -100, 150);
        assertFalse(view.isNormalDirection());
        assertEquals(layout.getWidth() + 10, view.getRight());
        // Dragging back to x ≤ 0 clamps left at 0 and restores the normal direction.
        for (int x = 0; x >= -100; x -= 50) {
            touch(MotionEvent.ACTION_MOVE, x, -100, 200);
            assertEquals(0, view.getLeft());
        }
        assertTrue(view.isNormalDirection());
        // Clamping does not move the anchor. From the last finger position (0,-100), a move to
        // (-40,-60) is a delta of (40,40), so the view goes from (0,0) to (40,40).
        touch(MotionEvent.ACTION_MOVE, -40, -60, 250);
        touch(MotionEvent.ACTION_UP, -40, -60, 300);
        // The up event is expected to write the dragged position back into the RemarkInfo.
        RemarkInfo dragged = layout.getRemarks().get(0);
        assertEquals(60, dragged.getLeft());
        assertEquals(40, dragged.getTop());

        // The new remark's layout pass must leave the dragged view where it was, not at its old
        // position.
        add("other", "#0000FF", 10, 200);
        assertEquals(60, view.getLeft());
        assertEquals(40, view.getTop());
    }

    @Test
    public void getRemarksGivesEachRemarkBack() {
        add("first", "#FF0000", 10, 20);
        add("second", "#0000FF", 150, 250);
        List<RemarkInfo> remarks = layout.getRemarks();
        // The remarks come back in the order they were added.
        assertEquals(2, remarks.size());
        assertEquals("first", remarks.get(0).getText());
        assertEquals("#FF0000", remarks.get(0).getColor());
        assertEquals(10, remarks.get(0).getLeft());
        assertEquals(20, remarks.get(0).getTop());
        assertEquals("second", remarks.get(1).getText());
        assertEquals("#0000FF", remarks.get(1).getColor());
        assertEquals(150, remarks.get(1).getLeft());
        assertEquals(250, remarks.get(1).getTop());
    }

    @Test
    public void longPressOnRemarkShowsCloseButtonThatRemovesIt() {
        add("keep", "#FF0000", 10, 10);
        RemarkView view = add("remove", "#0000FF", 100, 200);
        // A 500 ms hold counts as a long press even with the up shifted by (15,-10). The next test
        // shows that a 21 px shift does not count.
        press(110, 220, 125, 210, 500);

        PopupWindow popup = shownPopup();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        assertEquals(location[0], params.x);
        // The popup sits at the view's screen x and 100 px above its screen y.
        assertEquals(location[1] - 100, params.y);
        ImageButton close = (ImageButton) ((ViewGroup) popup.getContentView()).getChildAt(0);
        assertEquals(R.drawable.ic_close, shadowOf(close.getDrawable()).getCreatedFromResId());

        // The click must dismiss the popup and remove only the pressed remark.
        close.performClick();
        assertFalse(popup.isShowing());
        assertEquals(1, layout.getChildCount());
        assertEquals("keep", layout.getRemarks().get(0).getText());
    }

    @Test
    public void longPressOnEmptySpaceGivesListenerItsPlace() {
        // A long press on an empty layout with no listener set must go through without error.
        press(250, 300, 250, 300, 600);

        add("remark", "#FF0000", 10, 10);
        List<float[]> clicks = new ArrayList<>();
        layout.setOnRemarkClickListener((x, y) -> clicks.add(new float[]{x, y}));
        // A long press away from every remark passes its coordinates to the listener and shows no
        // popup.
        press(250, 300, 250, 300, 600);
        assertEquals(1, clicks.size());
        assertEquals(250, clicks.get(0)[0], 0);
        assertEquals(300, clicks.get(0)[1], 0);
        assertNull(shownPopup());
    }

    @Test
    public void shortOrMovedPressIsNoLongPress() {
        add("remark", "#FF0000", 10, 10);
        List<float[]> clicks = new ArrayList<>();
        layout.setOnRemarkClickListener((x, y) -> clicks.add(new float[]{x, y}));
        // 499 ms falls just short of the 500 ms that counted as a long press earlier, both on a
        // remark and on empty space.
        press(20, 20, 20, 20, 499);
        press(250, 300, 250, 300, 499);
        press(250, 300, 271, 300, 600);
        press(250, 300, 250, 321, 600);
        assertNull(shownPopup());
        assertTrue(clicks.isEmpty());
    }
}
