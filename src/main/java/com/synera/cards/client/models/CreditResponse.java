package com.synera.cards.client.models;

import java.util.ArrayList;

/** Reply of the credits list. */
public class CreditResponse {
    public boolean status;
    public String msg;
    public int code;
    public ArrayList<Credit> data;
}
