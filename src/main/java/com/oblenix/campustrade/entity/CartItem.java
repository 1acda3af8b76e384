/*
 * One cart entry linking a user to an item, widened with the item's title, description, price,
 * image and status and the seller's id and name.
 */
package com.oblenix.campustrade.entity;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class CartItem {
    private Long id;
    private Long userId;
    private Long itemId;
    private LocalDateTime createdAt;
    private String itemTitle;
    private String itemDescription;
    private BigDecimal itemPrice;
    private String itemImageUrl;
    private String itemStatus;
    private Long sellerId;
    private String sellerName;
}
