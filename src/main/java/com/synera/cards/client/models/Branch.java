package com.synera.cards.client.models;

/**
 * One branch (map place) of a card, as the map search returns it (BranchSearchLoader).
 */
public class Branch {
    public String id;
    public String name;
    public String address;
    public String tel;
    public double lat;
    public double lon;
}
