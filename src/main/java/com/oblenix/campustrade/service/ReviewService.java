/*
 * Lets the buyer or seller of a completed order leave one review of the other party, and lists
 * reviews as ReviewDTO copies. submitReview reads the order through OrderRepository and checks, in
 * turn, that it exists and is COMPLETED and that the caller is one of its two parties. It also
 * checks that the review type and reviewee match that role and that this reviewer has no review on
 * the order yet, and only then inserts. The two query methods fetch Review rows by reviewee or by
 * order and copy each into a new DTO.
 */
package com.oblenix.campustrade.service;

import com.oblenix.campustrade.dto.ReviewDTO;
import com.oblenix.campustrade.entity.Order;
import com.oblenix.campustrade.entity.Review;
import com.oblenix.campustrade.repository.OrderRepository;
import com.oblenix.campustrade.repository.ReviewRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 评价服务类
 * 处理评价相关的业务逻辑
 */
@Service
public class ReviewService {

    @Autowired
    private ReviewRepository reviewRepository;

    @Autowired
    private OrderRepository orderRepository;

    /**
     * 提交评价
     * @param reviewerId 评价人ID
     * @param reviewDTO 评价信息
     * @return 创建的评价对象
     */
    public Review submitReview(Long reviewerId, ReviewDTO reviewDTO) {
        // 检查订单是否存在
        Order order = orderRepository.findById(reviewDTO.getOrderId());
        // The order id comes from the DTO, not a separate argument, so the DTO decides which order
        // is reviewed.
        if (order == null) {
            throw new RuntimeException("订单不存在");
        }

        // 检查订单是否已完成
        if (!"COMPLETED".equals(order.getStatus())) {
            // Only COMPLETED counts; PAID orders that confirmOrder has not yet closed are refused.
            throw new RuntimeException("只能对已完成的订单进行评价");
        }

        // 检查评价权限：只有买家或卖家可以评价
        boolean isBuyer = order.getBuyerId().equals(reviewerId);
        // Both flags are true when buyer and seller are the same user; the type checks below then
        // demand two different types, so every type is refused.
        boolean isSeller = order.getSellerId().equals(reviewerId);

        if (!isBuyer && !isSeller) {
            throw new RuntimeException("无权评价此订单");
        }

        // 验证评价类型是否正确
        if (isBuyer && !"BUYER_TO_SELLER".equals(reviewDTO.getType())) {
            throw new RuntimeException("买家只能评价卖家");
        }
        // Example: the seller of an order sends SELLER_TO_BUYER and passes, while sending
        // BUYER_TO_SELLER fails here.
        if (isSeller && !"SELLER_TO_BUYER".equals(reviewDTO.getType())) {
            throw new RuntimeException("卖家只能评价买家");
        }

        // 验证被评价人ID是否正确
        Long expectedRevieweeId = isBuyer ? order.getSellerId() : order.getBuyerId();
        // The reviewee must be the other party: a buyer reviews the seller and a seller the buyer;
        // a null reviewee in the DTO never matches and is rejected.
        if (!expectedRevieweeId.equals(reviewDTO.getRevieweeId())) {
            throw new RuntimeException("被评价人ID不正确");
        }

        // 检查是否已经评价过
        int existingReviewCount = reviewRepository.countByOrderIdAndReviewerId(
                reviewDTO.getOrderId(), reviewerId);
        // The count is per order and reviewer, so each order can get one review from the buyer and
        // one from the seller.
        if (existingReviewCount > 0) {
            throw new RuntimeException("已经评价过此订单");
        }

        // 创建评价
        Review review = new Review();
        review.setOrderId(reviewDTO.getOrderId());
        review.setReviewerId(reviewerId);
        review.setRevieweeId(reviewDTO.getRevieweeId());
        review.setContent(reviewDTO.getContent());
        // The reviewee and type are taken from the DTO only after they were matched against the
        // order above, so they agree with the order's parties.
        review.setType(reviewDTO.getType());

        reviewRepository.insert(review);

        // The object built here is returned as it stands rather than re-read from the repository.
        return review;
    }

    /**
     * 查询用户收到的评价列表
     * @param userId 用户ID
     * @return 评价信息列表
     */
    public List<ReviewDTO> getUserReviews(Long userId) {
        // Reviews are selected by who received them, so this lists what others wrote about the
        // user.
        List<Review> reviews = reviewRepository.findByRevieweeId(userId);

        // 转换为 ReviewDTO
        return reviews.stream()
                .map(review -> {
                    // Each Review becomes a new DTO field by field, including the reviewer name,
                    // reviewee name and order number carried on the Review.
                    ReviewDTO dto = new ReviewDTO();
                    dto.setId(review.getId());
                    dto.setOrderId(review.getOrderId());
                    dto.setReviewerId(review.getReviewerId());
                    dto.setRevieweeId(review.getRevieweeId());
                    dto.setContent(review.getContent());
                    dto.setType(review.getType());
                    dto.setCreatedAt(review.getCreatedAt());
                    dto.setReviewerName(review.getReviewerName());
                    dto.setRevieweeName(review.getRevieweeName());
                    dto.setOrderNumber(review.getOrderNumber());
                    return dto;
                })
                .collect(Collectors.toList());
    }

    /**
     * 查询订单的评价列表
     * @param orderId 订单ID
     * @return 评价信息列表
     */
    public List<ReviewDTO> getOrderReviews(Long orderId) {
        // Selected by order rather than by reviewee; the mapping below repeats the one in
        // getUserReviews, so a field added to one should be added to both.
        List<Review> reviews = reviewRepository.findByOrderId(orderId);

        // 转换为 ReviewDTO
        return reviews.stream()
                .map(review -> {
                    ReviewDTO dto = new ReviewDTO();
                    dto.setId(review.getId());
                    dto.setOrderId(review.getOrderId());
                    dto.setReviewerId(review.getReviewerId());
                    dto.setRevieweeId(review.getRevieweeId());
                    dto.setContent(review.getContent());
                    dto.setType(review.getType());
                    dto.setCreatedAt(review.getCreatedAt());
                    dto.setReviewerName(review.getReviewerName());
                    dto.setRevieweeName(review.getRevieweeName());
                    dto.setOrderNumber(review.getOrderNumber());
                    return dto;
                })
                .collect(Collectors.toList());
    }
}
