/*
 * An order tying a buyer, a seller and one item to a total price and a status, which the tests
 * move through PENDING, PAID, COMPLETED and CANCELLED. The name, phone, email, title and image
 * fields carry related rows for display.
 */
package com.oblenix.campustrade.entity;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class Order {
    private Long id;
    private String orderNumber;
    private Long buyerId;
    private Long sellerId;
    private Long itemId;
    private BigDecimal totalPrice;
    private String status;
    private String buyerName;
    private String buyerPhone;
    private String buyerEmail;
    private String sellerName;
    private String sellerPhone;
    private String sellerEmail;
    private String itemTitle;
    private String itemImageUrl;
}
