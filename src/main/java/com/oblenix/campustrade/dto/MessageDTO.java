/*
 * Message data shaped for output: the stored fields plus poster name and item title, with replies
 * holding the same type so a thread forms a tree.
 */
package com.oblenix.campustrade.dto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class MessageDTO {
    private Long id;
    private Long itemId;
    private Long userId;
    private String content;
    private Long parentId;
    private LocalDateTime createdAt;
    private String userName;
    private String itemTitle;
    private List<MessageDTO> replies;
}
