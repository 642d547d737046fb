package app.model;

import java.util.ArrayList;

/**
 * A card's point statement as StatementLoader reads it from /v2_get_point: the balance, the points
 * about to expire and the history lines. success is true only when the whole reply was read.
 */
public class PointSummary {
    public boolean success;
    public int points;
    public int expirePoints;
    public ArrayList<PointHistory> history;
}
