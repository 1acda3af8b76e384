/*
 * Runs the order lifecycle for items. An order is created as PENDING and marks its item SOLD; it
 * then moves to PAID and COMPLETED, or from PENDING to CANCELLED, which puts the item back to
 * AVAILABLE. Each state-changing method loads the order and rejects a missing one, or the wrong
 * current status, with a RuntimeException. It then writes the new status through the order and
 * item repositories inside one transaction and returns the order re-read from the repository. The
 * read methods pass straight through to the repository.
 */
package com.oblenix.campustrade.service;

import com.oblenix.campustrade.entity.Item;
import com.oblenix.campustrade.entity.Order;
import com.oblenix.campustrade.repository.ItemRepository;
import com.oblenix.campustrade.repository.OrderRepository;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 订单服务类
 * 处理订单创建、支付、取消等业务逻辑
 */
@Service
public class OrderService {

    @Autowired
    private OrderRepository orderRepository;

    @Autowired
    private ItemRepository itemRepository;

    /**
     * 创建订单
     * @param buyerId 买家ID
     * @param itemId 商品ID
     * @return 订单对象
     */
    @Transactional
    public Order createOrder(Long buyerId, Long itemId) {
        // 查询商品信息
        Item item = itemRepository.findById(itemId);

        // A missing item stops the call before any order number is made or any row written.
        if (item == null) {
            throw new RuntimeException("商品不存在");
        }

        // 检查商品状态
        if (!"AVAILABLE".equals(item.getStatus())) {
            // Only items whose status is exactly AVAILABLE can be ordered; SOLD or any other
            // value, including null, is refused.
            throw new RuntimeException("商品不可购买");
        }

        // 生成订单号
        String orderNumber = generateOrderNumber();

        // 创建订单
        Order order = new Order();
        order.setOrderNumber(orderNumber);
        order.setBuyerId(buyerId);
        order.setSellerId(item.getSellerId());
        order.setItemId(itemId);
        // The price is copied at order time, so later changes to the item's price do not alter
        // this order's total.
        order.setTotalPrice(item.getPrice());
        order.setStatus("PENDING"); // 待支付

        // The insert and the item update below run in one transaction, so a RuntimeException from
        // either rolls back both.
        orderRepository.insert(order);

        // 下单即占用商品，防止同一商品被多人购买
        itemRepository.updateStatus(itemId, "SOLD");

        // 返回完整订单信息
        return orderRepository.findById(order.getId());
    }

    /**
     * 支付订单
     * @param orderId 订单ID
     * @return 订单对象
     */
    @Transactional
    public Order payOrder(Long orderId) {
        Order order = orderRepository.findById(orderId);

        if (order == null) {
            throw new RuntimeException("订单不存在");
        }

        // 检查订单状态
        if (!"PENDING".equals(order.getStatus())) {
            // A second payment, or paying a cancelled or completed order, lands here, because only
            // PENDING may move to PAID.
            throw new RuntimeException("订单状态不正确");
        }

        // 更新订单状态为已支付
        orderRepository.updateStatus(orderId, "PAID");

        // 更新商品状态为已售出
        itemRepository.updateStatus(order.getItemId(), "SOLD");

        // Returns the row re-read after both status writes, so the caller sees the stored PAID
        // status.
        return orderRepository.findById(orderId);
    }

    /**
     * 取消订单
     * @param orderId 订单ID
     * @return 订单对象
     */
    @Transactional
    public Order cancelOrder(Long orderId) {
        Order order = orderRepository.findById(orderId);

        if (order == null) {
            throw new RuntimeException("订单不存在");
        }

        // 只有待支付的订单可以取消
        if (!"PENDING".equals(order.getStatus())) {
            // Paid orders cannot be cancelled here, so their item stays SOLD; only a PENDING
            // cancel frees the item.
            throw new RuntimeException("只能取消待支付订单");
        }

        // 更新订单状态为已取消
        orderRepository.updateStatus(orderId, "CANCELLED");

        // 恢复商品状态为可交易
        itemRepository.updateStatus(order.getItemId(), "AVAILABLE");

        return orderRepository.findById(orderId);
    }

    /**
     * 确认收货（完成订单）
     * @param orderId 订单ID
     * @return 订单对象
     */
    @Transactional
    public Order confirmOrder(Long orderId) {
        Order order = orderRepository.findById(orderId);

        if (order == null) {
            throw new RuntimeException("订单不存在");
        }

        // 只有已支付的订单可以确认收货
        if (!"PAID".equals(order.getStatus())) {
            throw new RuntimeException("订单状态不正确");
        }

        // 更新订单状态为已完成
        orderRepository.updateStatus(orderId, "COMPLETED");

        // Completion changes only the order; the item keeps the SOLD status set when the order was
        // created or paid.
        return orderRepository.findById(orderId);
    }

    /**
     * 查询订单详情
     * @param orderId 订单ID
     * @return 订单对象
     */
    public Order getOrderById(Long orderId) {
        return orderRepository.findById(orderId);
    }

    /**
     * 查询买家订单列表
     * @param buyerId 买家ID
     * @return 订单列表
     */
    public List<Order> getBuyerOrders(Long buyerId) {
        return orderRepository.findByBuyerId(buyerId);
    }

    /**
     * 查询卖家订单列表
     * @param sellerId 卖家ID
     * @return 订单列表
     */
    public List<Order> getSellerOrders(Long sellerId) {
        return orderRepository.findBySellerId(sellerId);
    }

    /**
     * 生成订单号
     * 格式：ORD + 时间戳 + 随机数
     * @return 订单号
     */
    private String generateOrderNumber() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String timestamp = LocalDateTime.now().format(formatter);
        // Math.random() is below 1, so this yields 0 to 9999; two orders in the same second share
        // the time part and differ only by this number.
        int random = (int) (Math.random() * 10000);
        // The %04d pads with zeros, so 421 becomes 0421, and every number is ORD plus 14 time
        // digits plus 4 random digits, 21 characters in all.
        return "ORD" + timestamp + String.format("%04d", random);
    }
}
