package com.synera.cards.client.models;

import java.util.ArrayList;

/** Reply of the credit usage: the balance now, the amount expiring and the history. */
public class CreditsTransactionResponse {
    public boolean status;
    public String msg;
    public int code;
    public Double now;
    public int expiring;
    public ArrayList<CreditTransaction> history;
}
