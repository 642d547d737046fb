package app.model;

/**
 * One line of a point statement: what it was for, the signed amount as the server sends it, the
 * transaction id and when it happened (epoch seconds).
 */
public class PointHistory {
    public String name;
    public String amount;
    public String usageId;
    public int usedAt;
}
