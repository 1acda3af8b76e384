/*
 * Walks one item through the order lifecycle against the database. A pending order blocks other
 * buyers and cannot be confirmed, and cancelling it frees the item. A second order is paid, which
 * marks the item SOLD and refuses repeat payment, cancellation and reordering; it is then
 * confirmed to COMPLETED. The test ends by checking that the buyer's and seller's order lists
 * carry the joined names and item title.
 */
package com.oblenix.campustrade;

import com.oblenix.campustrade.entity.Item;
import com.oblenix.campustrade.entity.Order;
import com.oblenix.campustrade.entity.User;
import com.oblenix.campustrade.repository.OrderRepository;
import com.oblenix.campustrade.repository.UserRepository;
import com.oblenix.campustrade.service.ItemService;
import com.oblenix.campustrade.service.OrderService;

import java.math.BigDecimal;

import net.jqwik.api.Example;
import net.jqwik.spring.JqwikSpringSupport;

import org.junit.jupiter.api.Assertions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.transaction.annotation.Transactional;

/**
 * 订单功能测试
 */
@JqwikSpringSupport
@SpringBootTest
@ActiveProfiles("test")
@Sql(scripts = "/schema.sql", executionPhase = Sql.ExecutionPhase.BEFORE_TEST_METHOD)
public class OrderPropertyTest {

    @Autowired
    private OrderService orderService;

    @Autowired
    private ItemService itemService;

    @Autowired
    private OrderRepository orderRepository;

    @Autowired
    private UserRepository userRepository;

    /**
     * 取消待支付订单后商品恢复可售；支付后商品已售出，确认收货后订单完成；状态不对的操作被拒绝
     */
    @Example
    @Transactional
    void orderGoesFromPendingToCompleted() {
        User seller = createTestUser("seller");
        User buyer = createTestUser("buyer");
        Item item = new Item();
        item.setTitle("测试商品");
        item.setPrice(new BigDecimal("99.99"));
        // Relies on a category with id 1 existing after schema.sql runs.
        item.setCategoryId(1L);
        item.setSellerId(seller.getId());
        // Later calls use item.getId(), so publishItem must fill in the id.
        itemService.publishItem(item);

        Order cancelled = orderService.createOrder(buyer.getId(), item.getId());
        Assertions.assertEquals("PENDING", cancelled.getStatus());
        // 待支付订单占用商品，其他买家不能再下单
        User other = createTestUser("other");
        Assertions.assertThrows(RuntimeException.class, () -> orderService.createOrder(other.getId(), item.getId()));
        // Confirmation is refused while the order is still PENDING.
        Assertions.assertThrows(RuntimeException.class, () -> orderService.confirmOrder(cancelled.getId()));
        // cancelOrder returns the updated order, and the item must become AVAILABLE again.
        Assertions.assertEquals("CANCELLED", orderService.cancelOrder(cancelled.getId()).getStatus());
        Assertions.assertEquals("AVAILABLE", itemService.getItemById(item.getId()).getStatus());

        // Ordering the same item again succeeds only because the cancellation released it.
        Order order = orderService.createOrder(buyer.getId(), item.getId());
        // The order number must resolve back to this same order.
        Assertions.assertEquals(order.getId(), orderRepository.findByOrderNumber(order.getOrderNumber()).getId());
        Assertions.assertEquals("PAID", orderService.payOrder(order.getId()).getStatus());
        Assertions.assertEquals("SOLD", itemService.getItemById(item.getId()).getStatus());
        // After payment, paying again, cancelling and ordering the sold item must each throw.
        Assertions.assertThrows(RuntimeException.class, () -> orderService.payOrder(order.getId()));
        Assertions.assertThrows(RuntimeException.class, () -> orderService.cancelOrder(order.getId()));
        Assertions.assertThrows(RuntimeException.class, () -> orderService.createOrder(buyer.getId(), item.getId()));

        // Confirming a PAID order moves it to COMPLETED.
        orderService.confirmOrder(order.getId());
        Assertions.assertEquals("COMPLETED", orderService.getOrderById(order.getId()).getStatus());

        // 买家和卖家的订单列表带有双方姓名和商品标题
        Assertions.assertEquals(2, orderService.getBuyerOrders(buyer.getId()).size());
        // Filters by id instead of counting, so other orders for the seller do not affect the
        // check.
        Order sold = orderService.getSellerOrders(seller.getId()).stream()
                .filter(o -> o.getId().equals(order.getId())).findFirst().orElseThrow();
        Assertions.assertEquals(buyer.getName(), sold.getBuyerName());
        Assertions.assertEquals(seller.getName(), sold.getSellerName());
        Assertions.assertEquals("测试商品", sold.getItemTitle());
    }

    /**
     * Inserts directly through the repository rather than register, so the password stays
     * unhashed; the nanoTime suffix keeps student IDs unique.
     */
    private User createTestUser(String prefix) {
        User user = new User();
        user.setStudentId(prefix + System.nanoTime());
        user.setPassword("password123");
        user.setName(prefix + "用户");
        user.setRole("USER");
        userRepository.insert(user);
        return user;
    }
}
