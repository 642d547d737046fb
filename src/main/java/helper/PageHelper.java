package helper;

/**
 * Page helper of the single-card (shop) mode of CardHomeActivity. The screen creates one in
 * onCreate when shop mode is on; while one exists, the up button is consumed instead of closing
 * the screen. It holds no state of its own.
 */
public class PageHelper {

    public PageHelper() {
    }
}
