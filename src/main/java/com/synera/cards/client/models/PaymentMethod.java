package com.synera.cards.client.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One payment method a cart can use. values holds the method's own settings (for a transfer:
 * the bank, account name, account id, QR data and expiry).
 */
public class PaymentMethod implements Serializable {
    public int id;
    public String name;
    public String type;
    public String remark;
    public ArrayList<String> values;
    public String credit_name;
    public String credit_unit;
    public int min;
    public int max;
    public int weight;
    public boolean isActive;
}
