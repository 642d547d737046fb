package com.synera.cards.client.models;

/** One use or top-up of a credit. at is in seconds. */
public class CreditTransaction {
    public String transaction_id;
    public String name;
    public double amount;
    public long at;
}
