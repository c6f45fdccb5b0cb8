/*
 * Callback that RemarkLayout invokes with layout coordinates when a long press starts over no
 * remark.
 */
package wang.igood.goodremark.handler;

public interface RemarkClickListener {
    public void onClick(float x, float y);
}
