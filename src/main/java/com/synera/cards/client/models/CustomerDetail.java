package com.synera.cards.client.models;

import java.io.Serializable;

/** The customer block of a cart: who orders and where it is shipped. */
public class CustomerDetail implements Serializable {
    public String uid;
    public String fname;
    public String lname;
    public String mail;
    public String tel;
    public String address;
    public String social;
}
