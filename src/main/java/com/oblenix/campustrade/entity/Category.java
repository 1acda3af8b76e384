/*
 * One category node, placed in the tree by parentId and level.
 */
package com.oblenix.campustrade.entity;

import lombok.Data;

@Data
public class Category {
    private Long id;
    private String name;
    private Long parentId;
    private Integer level;
}
