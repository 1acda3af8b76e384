/*
 * MyBatis mapper with read-only category lookups by id, by parent or by level.
 */
package com.oblenix.campustrade.repository;

import com.oblenix.campustrade.entity.Category;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface CategoryRepository {
    @Select("SELECT * FROM categories WHERE id = #{id}")
    Category findById(Long id);

    /**
     * Lower levels come first; within a level, rows are grouped by parent and then by id.
     */
    @Select("SELECT * FROM categories ORDER BY level, parent_id, id")
    List<Category> findAll();

    @Select("SELECT * FROM categories WHERE parent_id IS NULL ORDER BY id")
    List<Category> findRootCategories();

    /**
     * A null parentId matches nothing, since parent_id = NULL is never true in SQL; roots need
     * findRootCategories.
     */
    @Select("SELECT * FROM categories WHERE parent_id = #{parentId} ORDER BY id")
    List<Category> findByParentId(Long parentId);

    @Select("SELECT * FROM categories WHERE level = #{level} ORDER BY id")
    List<Category> findByLevel(Integer level);
}
