/*
 * MyBatis mapper for cart rows: adds a user/item pair, lists a user's cart with item and seller
 * details, finds one pair, and deletes by row id or by pair.
 */
package com.oblenix.campustrade.repository;

import com.oblenix.campustrade.entity.CartItem;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface CartRepository {
    /**
     * The generated key is written into cartItem's id, so callers can read it once insert returns.
     */
    @Insert("INSERT INTO cart_items (user_id, item_id) VALUES (#{userId}, #{itemId})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(CartItem cartItem);

    /**
     * Inner joins drop any cart row whose item, or whose item's seller, has no matching row.
     */
    @Select("SELECT ci.id, ci.user_id, ci.item_id, ci.created_at, " +
            "i.title as item_title, i.description as item_description, " +
            "i.price as item_price, i.image_url as item_image_url, " +
            "i.status as item_status, i.seller_id, u.name as seller_name " +
            "FROM cart_items ci " +
            "JOIN items i ON ci.item_id = i.id " +
            "JOIN users u ON i.seller_id = u.id " +
            "WHERE ci.user_id = #{userId}")
    List<CartItem> findByUserId(Long userId);

    /**
     * Returns null when the pair is absent, which CartService uses to reject duplicates.
     */
    @Select("SELECT * FROM cart_items WHERE user_id = #{userId} AND item_id = #{itemId}")
    CartItem findByUserIdAndItemId(@Param("userId") Long userId, @Param("itemId") Long itemId);

    @Delete("DELETE FROM cart_items WHERE id = #{id}")
    int deleteById(Long id);

    @Delete("DELETE FROM cart_items WHERE user_id = #{userId} AND item_id = #{itemId}")
    int deleteByUserIdAndItemId(@Param("userId") Long userId, @Param("itemId") Long itemId);
}
