/*
 * One stored comment on an item; parentId links a reply to its parent, and userName and itemTitle
 * come from MessageRepository's joins.
 */
package com.oblenix.campustrade.entity;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class Message {
    private Long id;
    private Long itemId;
    private Long userId;
    private String content;
    private Long parentId;
    private LocalDateTime createdAt;
    private String userName;
    private String itemTitle;
}
