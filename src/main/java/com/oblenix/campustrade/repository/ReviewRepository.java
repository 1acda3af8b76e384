/*
 * MyBatis mapper for the reviews table. It stores a review, counts one reviewer's reviews for one
 * order, and lists the reviews a user received or those attached to an order. The list queries
 * join users twice, under aliases a and b, for the reviewer and reviewee names, and join orders
 * for the order number. Left joins keep a review even when those rows are absent.
 */
package com.oblenix.campustrade.repository;

import com.oblenix.campustrade.entity.Review;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ReviewRepository {
    /**
     * The generated key is written back into review.id after the insert.
     */
    @Insert("INSERT INTO reviews (order_id, reviewer_id, reviewee_id, content, type) " +
            "VALUES (#{orderId}, #{reviewerId}, #{revieweeId}, #{content}, #{type})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(Review review);

    @Select("SELECT COUNT(*) FROM reviews WHERE order_id = #{orderId} AND reviewer_id = #{reviewerId}")
    int countByOrderIdAndReviewerId(@Param("orderId") Long orderId, @Param("reviewerId") Long reviewerId);

    /**
     * Newest first; UserService.getUserProfile uses this for the reviews a user received.
     */
    @Select("SELECT r.*, a.name as reviewer_name, b.name as reviewee_name, o.order_number FROM reviews r " +
            "LEFT JOIN users a ON r.reviewer_id = a.id " +
            "LEFT JOIN users b ON r.reviewee_id = b.id " +
            "LEFT JOIN orders o ON r.order_id = o.id " +
            "WHERE r.reviewee_id = #{revieweeId} " +
            "ORDER BY r.created_at DESC")
    List<Review> findByRevieweeId(Long revieweeId);

    /**
     * The same joined shape as the reviewee query, filtered by order instead of reviewee.
     */
    @Select("SELECT r.*, a.name as reviewer_name, b.name as reviewee_name, o.order_number FROM reviews r " +
            "LEFT JOIN users a ON r.reviewer_id = a.id " +
            "LEFT JOIN users b ON r.reviewee_id = b.id " +
            "LEFT JOIN orders o ON r.order_id = o.id " +
            "WHERE r.order_id = #{orderId} " +
            "ORDER BY r.created_at DESC")
    List<Review> findByOrderId(Long orderId);
}
