/*
 * MyBatis mapper for items: inserts and edits rows, changes status separately, and reads items
 * joined with seller and category names, either singly, by seller, as available listings, or
 * through a keyword/category search.
 */
package com.oblenix.campustrade.repository;

import com.oblenix.campustrade.entity.Item;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ItemRepository {
    /**
     * The generated key is written back into item's id.
     */
    @Insert("INSERT INTO items (title, description, price, category_id, seller_id, status, image_url) " +
            "VALUES (#{title}, #{description}, #{price}, #{categoryId}, #{sellerId}, #{status}, #{imageUrl})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(Item item);

    /**
     * Left joins keep an item whose seller or category row is missing; its sellerName or
     * categoryName is then null.
     */
    @Select("SELECT i.*, u.name as sellerName, c.name as categoryName FROM items i " +
            "LEFT JOIN users u ON i.seller_id = u.id " +
            "LEFT JOIN categories c ON i.category_id = c.id " +
            "WHERE i.id = #{id}")
    Item findById(Long id);

    @Select("SELECT i.*, u.name as sellerName, c.name as categoryName FROM items i " +
            "LEFT JOIN users u ON i.seller_id = u.id " +
            "LEFT JOIN categories c ON i.category_id = c.id " +
            "WHERE i.status = 'AVAILABLE' " +
            "ORDER BY i.created_at DESC")
    List<Item> findAvailableItems();

    @Select("SELECT i.*, u.name as sellerName, c.name as categoryName FROM items i " +
            "LEFT JOIN users u ON i.seller_id = u.id " +
            "LEFT JOIN categories c ON i.category_id = c.id " +
            "WHERE i.seller_id = #{sellerId} " +
            "ORDER BY i.created_at DESC")
    List<Item> findBySellerId(Long sellerId);

    /**
     * Each filter is added only when its argument is present: keyword "lamp" with a null
     * categoryId yields status AVAILABLE plus title or description LIKE '%lamp%', and with both
     * absent it returns the same rows as findAvailableItems.
     */
    @Select("<script>" +
            "SELECT i.*, u.name as sellerName, c.name as categoryName FROM items i " +
            "LEFT JOIN users u ON i.seller_id = u.id " +
            "LEFT JOIN categories c ON i.category_id = c.id " +
            "WHERE i.status = 'AVAILABLE' " +
            "<if test='keyword != null and keyword != \"\"'>" +
            "AND (i.title LIKE CONCAT('%', #{keyword}, '%') OR i.description LIKE CONCAT('%', #{keyword}, '%')) " +
            "</if>" +
            "<if test='categoryId != null'>" +
            "AND i.category_id = #{categoryId} " +
            "</if>" +
            "ORDER BY i.created_at DESC " +
            "</script>")
    List<Item> searchItems(@Param("keyword") String keyword, @Param("categoryId") Long categoryId);

    /**
     * Status and seller_id are left untouched here; status changes only through updateStatus.
     */
    @Update("UPDATE items SET title = #{title}, description = #{description}, price = #{price}, " +
            "category_id = #{categoryId}, image_url = #{imageUrl} WHERE id = #{id}")
    int update(Item item);

    @Update("UPDATE items SET status = #{status} WHERE id = #{id}")
    int updateStatus(@Param("id") Long id, @Param("status") String status);

    /**
     * Unlike the other reads it selects no joined seller or category names and applies no status
     * filter.
     */
    @Select("SELECT * FROM items")
    List<Item> findAll();
}
