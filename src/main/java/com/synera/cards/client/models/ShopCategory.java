package com.synera.cards.client.models;

import java.io.Serializable;

/** A product category of a card's shop. */
public class ShopCategory implements Serializable {
    public String id;
    public String name;
    public String product_count;
    public String thumbnail;
}
