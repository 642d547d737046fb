package com.synera.cards.client.models;

/** A credit package that can be bought, with the gateways it can be paid through. */
public class CreditsPrice {
    public String cdpid;
    public String card_id;
    public String cdid;
    public String name;
    public String currency;
    public Double price;
    public Double credit_value;
    public boolean canbuy;
    public boolean usingline;
    public boolean usingomise;
}
