package com.synera.cards.client.models;

/** A credit balance the user holds on a card. */
public class Credit {
    public String cdid;
    public String credit_name;
    public String credit_unit;
    public double amount;
    public boolean canBuy;
}
