/*
 * A listed item with price, category, seller and status, plus sellerName and categoryName for
 * display; the order tests move status between AVAILABLE and SOLD.
 */
package com.oblenix.campustrade.entity;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class Item {
    private Long id;
    private String title;
    private String description;
    private BigDecimal price;
    private Long categoryId;
    private Long sellerId;
    private String status;
    private String imageUrl;
    private String sellerName;
    private String categoryName;
}
