/*
 * Holds a price shown to the user: its display text, numeric amount, currency and count, plus a
 * message. Until they are set, the text is empty, the amount and count are 0, the currency is EUR
 * and the message is "NOT FOUND".
 */
package com.daltaren.dating.model;

import java.util.Currency;

public class PriceInfo {
    private String priceText = "", message = "NOT FOUND";
    private double amount = 0f;
    private Currency currency = Currency.getInstance("EUR");
    private int count = 0;

    public String getPriceText() {
        return priceText;
    }

    public void setAmount( double amount ) {
        this.amount = amount;
    }

    public void setCount( int count ) {
        this.count = count;
    }

    public void setPriceText( String priceText ) {
        this.priceText = priceText;
    }

    public void setCurrency( Currency currency ) {
        this.currency = currency;
    }

    public Currency getCurrency() {
        return currency;
    }

    public double getAmount() {
        return amount;
    }

    public void setMessage( String message ) {
        this.message = message;
    }

    public int getCount() {
        return count;
    }
}
