/*
 * Plain holder for one plan, filled through its setters. A freshly built object has empty ids and
 * name, a discount and price of zero and the EUR currency, so reading it before it is filled gives
 * no nulls.
 */
package com.daltaren.dating.model;

import java.util.Currency;

/**
 * An ad-free plan as stored in the "products" preference: plan id, store id, discount, name and
 * price. Defaults describe a plan not yet found, in EUR like PriceInfo.
 */
public class Product {
    private String id = "", storeId = "", name = "";
    private int discount = 0;
    private double price = 0;
    /**
     * Currency.getInstance takes an ISO 4217 code and returns the one shared instance for that
     * code.
     */
    private Currency currency = Currency.getInstance("EUR");

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }
}
