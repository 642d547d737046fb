package com.synera.cards.client.models;

/**
 * Outcome of a server call: the reply's code and message, plus the id it concerns (a card id for
 * the card lookups). Also the Gson body of the booking calls ("code", "msg").
 */
public class ResultResponse {
    public boolean status;
    public int code;
    public String msg;
    public String id;
}
