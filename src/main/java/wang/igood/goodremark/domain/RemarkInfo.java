/*
 * Holds one remark as a plain value object. Text and colour are fixed when it is built, while left
 * and top have setters, so the position can change after the remark exists.
 */
package wang.igood.goodremark.domain;

/**
 * One remark: its text, its dot's colour (a string Color.parseColor accepts, such as "#FF0000")
 * and the left and top of its RemarkView in the RemarkLayout.
 */
public class RemarkInfo {
    private String text;
    private String color;
    private int left;
    private int top;

    public RemarkInfo(String text, String color, int left, int top) {
        this.text = text;
        this.color = color;
        this.left = left;
        this.top = top;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    public int getLeft() {
        return left;
    }

    /**
     * Any int is stored as given, including negative values; nothing here checks the range.
     */
    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
