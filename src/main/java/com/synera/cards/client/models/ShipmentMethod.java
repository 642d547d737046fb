package com.synera.cards.client.models;

import java.io.Serializable;

/** One shipment method a cart can use, with its fee and the cart's shipping address. */
public class ShipmentMethod implements Serializable {
    public int id;
    public String name;
    public String remark;
    public String value1;
    public String value2;
    public String value3;
    public int weight;
    public boolean isActive;
    public double fee;
    public String address;
}
