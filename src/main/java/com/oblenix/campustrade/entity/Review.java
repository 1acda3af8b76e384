/*
 * One stored review of one user by another within an order; reviewerName, revieweeName and
 * orderNumber are filled by ReviewRepository's joins.
 */
package com.oblenix.campustrade.entity;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class Review {
    private Long id;
    private Long orderId;
    private Long reviewerId;
    private Long revieweeId;
    private String content;
    private String type;
    private LocalDateTime createdAt;
    private String reviewerName;
    private String revieweeName;
    private String orderNumber;
}
