package app.util;

/**
 * One news tile: the card name as title, the link as subtitle, the image path as text, the card
 * id as detail, and count, the number of grid columns it spans.
 */
public final class Record {
    public String title;
    public String subtitle;
    public String text;
    public String detail;
    public int count = 1;
}
