/*
 * MyBatis mapper for orders: inserts an order, changes its status, and reads orders joined with
 * buyer, seller and item details, either by id, by buyer or by seller. The users table is joined
 * twice under aliases b and s so buyer and seller fields come from separate rows, and each joined
 * read carries an explicit result map from those snake_case aliases to the order's camelCase
 * properties. findByOrderNumber and findAll read the bare table without those details.
 */
package com.oblenix.campustrade.repository;

import com.oblenix.campustrade.entity.Order;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface OrderRepository {
    /**
     * The generated key is written into order's id; order_number is whatever the caller set on the
     * order.
     */
    @Insert("INSERT INTO orders (order_number, buyer_id, seller_id, item_id, total_price, status) " +
            "VALUES (#{orderNumber}, #{buyerId}, #{sellerId}, #{itemId}, #{totalPrice}, #{status})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(Order order);

    /**
     * Left joins keep the order when the buyer, seller or item row is missing, leaving the
     * matching fields null.
     */
    @Select("SELECT o.*, " +
            "b.name as buyer_name, b.phone as buyer_phone, b.email as buyer_email, " +
            "s.name as seller_name, s.phone as seller_phone, s.email as seller_email, " +
            "i.title as item_title, i.image_url as item_image_url " +
            "FROM orders o " +
            "LEFT JOIN users b ON o.buyer_id = b.id " +
            "LEFT JOIN users s ON o.seller_id = s.id " +
            "LEFT JOIN items i ON o.item_id = i.id " +
            "WHERE o.id = #{id}")
    @Results({
            // The same eight mappings are repeated on each joined query, so a new joined column
            // must be added to all three maps.
            @Result(property = "buyerName", column = "buyer_name"),
            @Result(property = "buyerPhone", column = "buyer_phone"),
            @Result(property = "buyerEmail", column = "buyer_email"),
            @Result(property = "sellerName", column = "seller_name"),
            @Result(property = "sellerPhone", column = "seller_phone"),
            @Result(property = "sellerEmail", column = "seller_email"),
            @Result(property = "itemTitle", column = "item_title"),
            @Result(property = "itemImageUrl", column = "item_image_url")
    })
    Order findById(Long id);

    /**
     * No ORDER BY is given, so the list order is whatever the database returns.
     */
    @Select("SELECT o.*, " +
            "b.name as buyer_name, b.phone as buyer_phone, b.email as buyer_email, " +
            "s.name as seller_name, s.phone as seller_phone, s.email as seller_email, " +
            "i.title as item_title, i.image_url as item_image_url " +
            "FROM orders o " +
            "LEFT JOIN users b ON o.buyer_id = b.id " +
            "LEFT JOIN users s ON o.seller_id = s.id " +
            "LEFT JOIN items i ON o.item_id = i.id " +
            "WHERE o.buyer_id = #{userId}")
    @Results({
            @Result(property = "buyerName", column = "buyer_name"),
            @Result(property = "buyerPhone", column = "buyer_phone"),
            @Result(property = "buyerEmail", column = "buyer_email"),
            @Result(property = "sellerName", column = "seller_name"),
            @Result(property = "sellerPhone", column = "seller_phone"),
            @Result(property = "sellerEmail", column = "seller_email"),
            @Result(property = "itemTitle", column = "item_title"),
            @Result(property = "itemImageUrl", column = "item_image_url")
    })
    List<Order> findByBuyerId(Long userId);

    /**
     * Same query as findByBuyerId except that rows are matched on seller_id, again without
     * ordering.
     */
    @Select("SELECT o.*, " +
            "b.name as buyer_name, b.phone as buyer_phone, b.email as buyer_email, " +
            "s.name as seller_name, s.phone as seller_phone, s.email as seller_email, " +
            "i.title as item_title, i.image_url as item_image_url " +
            "FROM orders o " +
            "LEFT JOIN users b ON o.buyer_id = b.id " +
            "LEFT JOIN users s ON o.seller_id = s.id " +
            "LEFT JOIN items i ON o.item_id = i.id " +
            "WHERE o.seller_id = #{userId}")
    @Results({
            @Result(property = "buyerName", column = "buyer_name"),
            @Result(property = "buyerPhone", column = "buyer_phone"),
            @Result(property = "buyerEmail", column = "buyer_email"),
            @Result(property = "sellerName", column = "seller_name"),
            @Result(property = "sellerPhone", column = "seller_phone"),
            @Result(property = "sellerEmail", column = "seller_email"),
            @Result(property = "itemTitle", column = "item_title"),
            @Result(property = "itemImageUrl", column = "item_image_url")
    })
    List<Order> findBySellerId(Long userId);

    /**
     * Returns the affected row count, 0 when no order has this id.
     */
    @Update("UPDATE orders SET status = #{status} WHERE id = #{id}")
    int updateStatus(@Param("id") Long id, @Param("status") String status);

    /**
     * Returns null when the number is unused; MyBatis throws if more than one row matches.
     */
    @Select("SELECT * FROM orders WHERE order_number = #{orderNumber}")
    Order findByOrderNumber(String orderNumber);

    /**
     * Plain rows only: none of the buyer, seller or item fields are filled.
     */
    @Select("SELECT * FROM orders")
    List<Order> findAll();
}
