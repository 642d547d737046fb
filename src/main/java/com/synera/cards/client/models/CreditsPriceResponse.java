package com.synera.cards.client.models;

import java.util.ArrayList;

/** Reply of the credit package list. */
public class CreditsPriceResponse {
    public boolean status;
    public String msg;
    public int code;
    public ArrayList<CreditsPrice> data;
}
