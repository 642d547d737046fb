package com.synera.cards.client.models;

/**
 * Reply to placing an order paid by LINE Pay: the payment page for the LINE app and for the web,
 * and the URIs the payment returns to.
 */
public class LineResponse {
    public int code;
    public String msg;
    public String payment_app_uri;
    public String payment_web_uri;
    public String return_uri;
    public String complete_uri;
}
