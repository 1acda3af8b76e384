/*
 * Property tests for reviews between the two parties of an order. Each try inserts a buyer, a
 * seller, an item marked SOLD and a COMPLETED order straight through the repositories. It then
 * submits reviews through ReviewService.submitReview, passing the reviewer id as the first
 * argument and the order, reviewee, content and direction in a ReviewDTO. Results are checked on
 * the returned entity, through ReviewRepository lookups by order and by reviewee, and through
 * getUserReviews, getOrderReviews and UserService.getUserProfile. No method here is marked
 * @Transactional and nothing removes rows between tries, so each try creates fresh users and
 * orders instead of relying on empty tables.
 */
package com.oblenix.campustrade;

import com.oblenix.campustrade.dto.ReviewDTO;
import com.oblenix.campustrade.entity.Category;
import com.oblenix.campustrade.entity.Item;
import com.oblenix.campustrade.entity.Order;
import com.oblenix.campustrade.entity.Review;
import com.oblenix.campustrade.entity.User;
import com.oblenix.campustrade.repository.CategoryRepository;
import com.oblenix.campustrade.repository.ItemRepository;
import com.oblenix.campustrade.repository.OrderRepository;
import com.oblenix.campustrade.repository.ReviewRepository;
import com.oblenix.campustrade.repository.UserRepository;
import com.oblenix.campustrade.service.ReviewService;
import com.oblenix.campustrade.service.UserService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.jqwik.api.Arbitraries;
import net.jqwik.api.Arbitrary;
import net.jqwik.api.Example;
import net.jqwik.api.ForAll;
import net.jqwik.api.Property;
import net.jqwik.api.Provide;
import net.jqwik.spring.JqwikSpringSupport;

import org.junit.jupiter.api.Assertions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.jdbc.Sql;

/**
 * 评价系统属性测试
 * 使用 jqwik 进行基于属性的测试
 * 
 * 注意：大多数属性需要先创建测试数据（用户和订单）
 */
@JqwikSpringSupport
@SpringBootTest
@ActiveProfiles("test")
@Sql(scripts = "/schema.sql", executionPhase = Sql.ExecutionPhase.BEFORE_TEST_METHOD)
public class ReviewPropertyTest {

    @Autowired
    private ReviewService reviewService;

    @Autowired
    private ReviewRepository reviewRepository;

    @Autowired
    private OrderRepository orderRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private CategoryRepository categoryRepository;

    @Autowired
    private BCryptPasswordEncoder passwordEncoder;

    /**
     * Used only for its profile view, to confirm that a review reaches the reviewee's profile.
     */
    @Autowired
    private UserService userService;

    /**
     * 订单完成后评价可用
     * For any 已完成的订单，买家应该能评价卖家、卖家应该能评价买家
     */
    @Property(tries = 100)
    public void buyerCanReviewSellerForCompletedOrder(
            @ForAll("validReviewContent") String content) {
        // 创建买家和卖家
        User buyer = createUser("buyer" + System.nanoTime());
        User seller = createUser("seller" + System.nanoTime());

        // 创建已完成的订单
        Order order = createCompletedOrder(buyer.getId(), seller.getId());

        // 买家提交评价
        ReviewDTO reviewDTO = new ReviewDTO();
        reviewDTO.setOrderId(order.getId());
        // The reviewee is the seller and the type BUYER_TO_SELLER, matching the buyer passed as
        // reviewer; reviewRulesAreEnforced shows that mismatched combinations are refused.
        reviewDTO.setRevieweeId(seller.getId());
        reviewDTO.setContent(content);
        reviewDTO.setType("BUYER_TO_SELLER");

        // The reviewer id comes only from this argument, and the returned review must echo it in
        // reviewerId.
        Review review = reviewService.submitReview(buyer.getId(), reviewDTO);

        // 验证评价已创建
        Assertions.assertNotNull(review, "评价应该被创建");
        Assertions.assertNotNull(review.getId(), "评价应该有ID");
        Assertions.assertEquals(order.getId(), review.getOrderId(), "订单ID应该匹配");
        Assertions.assertEquals(buyer.getId(), review.getReviewerId(), "评价人应该是买家");
        Assertions.assertEquals(seller.getId(), review.getRevieweeId(), "被评价人应该是卖家");
        Assertions.assertEquals(content, review.getContent(), "评价内容应该匹配");
        Assertions.assertEquals("BUYER_TO_SELLER", review.getType(), "评价类型应该是买家评价卖家");
    }
    
    /**
     * 测试卖家可以评价买家
     */
    @Property(tries = 100)
    public void sellerCanReviewBuyerForCompletedOrder(
            @ForAll("validReviewContent") String content) {
        // 创建买家和卖家
        User buyer = createUser("buyer" + System.nanoTime());
        User seller = createUser("seller" + System.nanoTime());

        // 创建已完成的订单
        Order order = createCompletedOrder(buyer.getId(), seller.getId());

        // 卖家提交评价
        ReviewDTO reviewDTO = new ReviewDTO();
        reviewDTO.setOrderId(order.getId());
        reviewDTO.setRevieweeId(buyer.getId());
        reviewDTO.setContent(content);
        reviewDTO.setType("SELLER_TO_BUYER");

        // Same setup with roles reversed: the seller is the reviewer and the buyer the reviewee.
        Review review = reviewService.submitReview(seller.getId(), reviewDTO);

        // 验证评价已创建
        Assertions.assertNotNull(review, "评价应该被创建");
        Assertions.assertNotNull(review.getId(), "评价应该有ID");
        Assertions.assertEquals(order.getId(), review.getOrderId(), "订单ID应该匹配");
        Assertions.assertEquals(seller.getId(), review.getReviewerId(), "评价人应该是卖家");
        Assertions.assertEquals(buyer.getId(), review.getRevieweeId(), "被评价人应该是买家");
        Assertions.assertEquals(content, review.getContent(), "评价内容应该匹配");
        Assertions.assertEquals("SELLER_TO_BUYER", review.getType(), "评价类型应该是卖家评价买家");
    }

    /**
     * 评价保存和关联
     * For any 提交的评价请求，系统应该保存该评价并关联到对应用户和订单
     */
    @Property(tries = 100)
    public void reviewIsSavedAndLinkedCorrectly(
            @ForAll("validReviewContent") String content,
            @ForAll boolean isBuyerReview) {
        // 创建买家和卖家
        User buyer = createUser("buyer" + System.nanoTime());
        User seller = createUser("seller" + System.nanoTime());

        // 创建已完成的订单
        Order order = createCompletedOrder(buyer.getId(), seller.getId());

        // 根据isBuyerReview决定评价人和被评价人
        Long reviewerId = isBuyerReview ? buyer.getId() : seller.getId();
        Long revieweeId = isBuyerReview ? seller.getId() : buyer.getId();
        String type = isBuyerReview ? "BUYER_TO_SELLER" : "SELLER_TO_BUYER";

        // 提交评价
        ReviewDTO reviewDTO = new ReviewDTO();
        reviewDTO.setOrderId(order.getId());
        reviewDTO.setRevieweeId(revieweeId);
        reviewDTO.setContent(content);
        reviewDTO.setType(type);

        Review review = reviewService.submitReview(reviewerId, reviewDTO);

        // 验证评价已保存到数据库
        List<Review> orderReviews = reviewRepository.findByOrderId(order.getId());
        Assertions.assertTrue(
            orderReviews.stream().anyMatch(r -> r.getId().equals(review.getId())),
            "订单的评价列表应该包含新创建的评价"
        );

        // 验证评价关联到被评价的用户
        List<Review> userReviews = reviewRepository.findByRevieweeId(revieweeId);
        Assertions.assertTrue(
            userReviews.stream().anyMatch(r -> r.getId().equals(review.getId())),
            "用户收到的评价列表应该包含新创建的评价"
        );
    }

    /**
     * 用户评价显示完整性
     * For any 用户，系统应该显示所有收到的评价，包括评价者、内容和关联的订单
     */
    @Property(tries = 100)
    public void userReviewsAreDisplayedCorrectly(
            @ForAll("validReviewContent") String content1,
            @ForAll("validReviewContent") String content2) {
        // 创建买家1、买家2和卖家
        User buyer1 = createUser("buyer1" + System.nanoTime());
        User buyer2 = createUser("buyer2" + System.nanoTime());
        User seller = createUser("seller" + System.nanoTime());

        // 创建两个已完成的订单（卖家有两个买家）
        Order order1 = createCompletedOrder(buyer1.getId(), seller.getId());
        // Two separate orders, because each buyer can only review an order they took part in; both
        // orders name the same seller.
        Order order2 = createCompletedOrder(buyer2.getId(), seller.getId());

        // 买家1评价卖家
        ReviewDTO review1DTO = new ReviewDTO();
        review1DTO.setOrderId(order1.getId());
        review1DTO.setRevieweeId(seller.getId());
        review1DTO.setContent(content1);
        review1DTO.setType("BUYER_TO_SELLER");
        reviewService.submitReview(buyer1.getId(), review1DTO);

        // 买家2评价卖家
        ReviewDTO review2DTO = new ReviewDTO();
        review2DTO.setOrderId(order2.getId());
        review2DTO.setRevieweeId(seller.getId());
        review2DTO.setContent(content2);
        review2DTO.setType("BUYER_TO_SELLER");
        reviewService.submitReview(buyer2.getId(), review2DTO);

        // 查询卖家收到的所有评价
        List<ReviewDTO> sellerReviews = reviewService.getUserReviews(seller.getId());

        // 验证卖家收到了两条评价
        Assertions.assertNotNull(sellerReviews, "评价列表不应该为null");
        // Exactly two, because the seller was created in this try and is the reviewee of only
        // these two reviews.
        Assertions.assertEquals(2, sellerReviews.size(), "卖家应该收到2条评价");

        // 验证评价包含所有必要信息
        Assertions.assertTrue(
            sellerReviews.stream().anyMatch(r -> r.getContent().equals(content1)),
            "评价列表应该包含第一条评价"
        );
        Assertions.assertTrue(
            sellerReviews.stream().anyMatch(r -> r.getContent().equals(content2)),
            "评价列表应该包含第二条评价"
        );

        // 验证评价关联到正确的被评价人
        Assertions.assertTrue(
            sellerReviews.stream().allMatch(r -> r.getRevieweeId().equals(seller.getId())),
            "所有评价的被评价人都应该是卖家"
        );
    }


    /**
     * 评价规则：未完成的订单、非买卖双方、错误的类型或被评价人、重复评价都被拒绝；
     * 评价出现在订单评价列表和被评价人的个人信息中
     */
    @Example
    public void reviewRulesAreEnforced() {
        User buyer = createUser("buyer" + System.nanoTime());
        User seller = createUser("seller" + System.nanoTime());
        Order order = createCompletedOrder(buyer.getId(), seller.getId());
        // Created as COMPLETED and then moved to PAID, so this order differs from the valid one
        // only in its status.
        Order paidOrder = createCompletedOrder(buyer.getId(), seller.getId());
        orderRepository.updateStatus(paidOrder.getId(), "PAID");

        // Each of these four calls breaks one rule: the order is not completed; reviewer -1 is not
        // a party to the order; the buyer claims the SELLER_TO_BUYER direction; the buyer names
        // themselves as reviewee.
        Assertions.assertThrows(RuntimeException.class,
            () -> reviewService.submitReview(buyer.getId(), reviewOf(paidOrder, seller, "BUYER_TO_SELLER")));
        Assertions.assertThrows(RuntimeException.class,
            () -> reviewService.submitReview(-1L, reviewOf(order, buyer, "SELLER_TO_BUYER")));
        Assertions.assertThrows(RuntimeException.class,
            () -> reviewService.submitReview(buyer.getId(), reviewOf(order, seller, "SELLER_TO_BUYER")));
        Assertions.assertThrows(RuntimeException.class,
            () -> reviewService.submitReview(buyer.getId(), reviewOf(order, buyer, "BUYER_TO_SELLER")));

        Review review = reviewService.submitReview(buyer.getId(), reviewOf(order, seller, "BUYER_TO_SELLER"));
        // A second identical review of the same order by the same reviewer is refused.
        Assertions.assertThrows(RuntimeException.class,
            () -> reviewService.submitReview(buyer.getId(), reviewOf(order, seller, "BUYER_TO_SELLER")));

        List<ReviewDTO> orderReviews = reviewService.getOrderReviews(order.getId());
        // Only one review, so none of the refused attempts above left anything stored for this
        // order.
        Assertions.assertEquals(1, orderReviews.size());
        Assertions.assertEquals(review.getId(), orderReviews.get(0).getId());
        // getOrderReviews fills in the reviewer's name and the order number, which the review
        // itself holds only as ids; the name here is "Test User" from createUser.
        Assertions.assertEquals(buyer.getName(), orderReviews.get(0).getReviewerName());
        Assertions.assertEquals(order.getOrderNumber(), orderReviews.get(0).getOrderNumber());

        Map<String, Object> profile = userService.getUserProfile(seller.getId());
        @SuppressWarnings("unchecked")
        List<Review> received = (List<Review>) profile.get("reviews");
        // The seller has received only this one review, so it must be the first entry of the
        // profile's list.
        Assertions.assertEquals(review.getId(), received.get(0).getId());
    }

    // ==================== 辅助方法 ====================

    private ReviewDTO reviewOf(Order order, User reviewee, String type) {
        // The content is fixed, because reviewRulesAreEnforced only tests acceptance and refusal,
        // not content.
        ReviewDTO reviewDTO = new ReviewDTO();
        reviewDTO.setOrderId(order.getId());
        reviewDTO.setRevieweeId(reviewee.getId());
        reviewDTO.setContent("评价内容");
        reviewDTO.setType(type);
        return reviewDTO;
    }

    /**
     * 创建测试用户
     */
    private User createUser(String studentId) {
        User user = new User();
        user.setStudentId(studentId);
        user.setPassword(passwordEncoder.encode("password123"));
        user.setName("Test User");
        user.setPhone("13800138000");
        user.setEmail("test@example.com");
        user.setRole("USER");
        userRepository.insert(user);
        return user;
    }

    /**
     * 创建已完成的测试订单
     */
    private Order createCompletedOrder(Long buyerId, Long sellerId) {
        // 获取第一个分类
        List<Category> categories = categoryRepository.findAll();
        // Needs at least one category from schema.sql; an empty table throws
        // IndexOutOfBoundsException.
        Category category = categories.get(0);
        
        // 先创建商品
        Item item = new Item();
        item.setTitle("Test Item");
        item.setDescription("Test Description");
        item.setPrice(new BigDecimal("100.00"));
        item.setCategoryId(category.getId());
        item.setSellerId(sellerId);
        // Both statuses are written directly rather than reached through service calls; the
        // COMPLETED order status is what lets reviews be submitted, as the PAID case in
        // reviewRulesAreEnforced shows.
        item.setStatus("SOLD");
        itemRepository.insert(item);

        // 创建订单
        Order order = new Order();
        // For example, nanoTime 123456789 with buyer 7 and seller 8 gives "ORD123456789_7_8".
        order.setOrderNumber("ORD" + System.nanoTime() + "_" + buyerId + "_" + sellerId); // 生成唯一订单号
        order.setBuyerId(buyerId);
        order.setSellerId(sellerId);
        order.setItemId(item.getId());
        order.setTotalPrice(new BigDecimal("100.00"));
        order.setStatus("COMPLETED");
        orderRepository.insert(order);
        return order;
    }

    // ==================== 数据生成器 ====================

    @Provide
    Arbitrary<String> validReviewContent() {
        // Letters, digits, space, '!' and '.', 5 to 200 characters long, so content may start, end
        // or even consist entirely of spaces and must still be saved unchanged.
        return Arbitraries.strings()
                .alpha()
                .numeric()
                .withChars(' ', '!', '.')
                .ofMinLength(5)
                .ofMaxLength(200);
    }
}
