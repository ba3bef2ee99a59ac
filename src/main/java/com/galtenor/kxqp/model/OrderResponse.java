/*
 * Public-field holder for current year and month prices, plus lists of old prices.
 */
package com.galtenor.kxqp.model;

import java.util.List;

public class OrderResponse {

    public String yearPrice;
    public String monthPrice;
    public String grouping;
    public List<String> oldMonthPrice;
    public List<String> oldYearPrice;
}
