package com.synera.cards.client.models;

import java.io.Serializable;

/** One row of a card's order history. update_date is in seconds. */
public class CartOrder implements Serializable {
    public String id;
    public long update_date;
    public String status;
    public String status_name;
    public String image;
    public float price;
}
