/*
 * A rectangle in map pixels, given by its edges.
 */
public class Bounds {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Bounds(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void moveLeft(int n) {
        left -= n;
        right -= n;
    }

    public void moveRight(int n) {
        left += n;
        right += n;
    }

    /**
     * A negative n moves up.
     */
    public void moveDown(int n) {
        top += n;
        bottom += n;
    }
}
