/*
 * Property tests for the admin-facing data paths: each property seeds users, items, messages or
 * orders straight through the repositories, then reads them back with findAll or findById and
 * checks counts or state. Counts are checked with >= rather than equality, so rows already in the
 * tables, such as other users, do not break a run. The createTestUser helper and inline builders
 * insert the rows, and the @Provide methods at the end supply counts from 1 to 10 and random text.
 * Spring supplies the repositories and a BCrypt encoder, and schema.sql is run before each test
 * method.
 */
package com.oblenix.campustrade;

import com.oblenix.campustrade.entity.Item;
import com.oblenix.campustrade.entity.Message;
import com.oblenix.campustrade.entity.Order;
import com.oblenix.campustrade.entity.User;
import com.oblenix.campustrade.repository.ItemRepository;
import com.oblenix.campustrade.repository.MessageRepository;
import com.oblenix.campustrade.repository.OrderRepository;
import com.oblenix.campustrade.repository.UserRepository;

import java.math.BigDecimal;
import java.util.List;

import net.jqwik.api.Arbitraries;
import net.jqwik.api.Arbitrary;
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
import org.springframework.transaction.annotation.Transactional;

/**
 * 管理员功能的属性测试
 * 
 * 管理员统计和管理
 * 管理员统计和管理查询 → 应该看到所有用户、商品、留言和准确的统计数据
 */
@JqwikSpringSupport
@SpringBootTest
@ActiveProfiles("test")
@Sql(scripts = "/schema.sql", executionPhase = Sql.ExecutionPhase.BEFORE_TEST_METHOD)
public class AdminPropertyTest {
    
    @Autowired
    private UserRepository userRepository;
    
    @Autowired
    private ItemRepository itemRepository;
    
    @Autowired
    private MessageRepository messageRepository;
    
    @Autowired
    private OrderRepository orderRepository;
    
    /**
     * Hashes the fixed text "password" for every user this class inserts, so each stored user
     * holds a BCrypt hash, not the plain text.
     */
    @Autowired
    private BCryptPasswordEncoder passwordEncoder;
    
    /**
     * 管理员查询用户
     * 对于任何管理员查询所有用户，系统应该返回所有注册用户的列表。
     */
    @Property(tries = 100)
    @Transactional
    public void adminCanViewAllUsers(
            @ForAll("userCount") int count) {
        
        // 创建指定数量的用户
        for (int i = 0; i < count; i++) {
            // One user per loop pass; the repository insert is the only write, and no
            // service-layer checks run on the way in.
            User user = new User();
            // The student id depends only on the loop index: i = 7 gives "2024" + "000007" =
            // "2024000007". The same ids are therefore built again on every try and again in
            // statisticsAreAccurate.
            user.setStudentId("2024" + String.format("%06d", i));
            user.setPassword(passwordEncoder.encode("password"));
            user.setName("User" + i);
            user.setRole("USER");
            userRepository.insert(user);
        }
        
        // 验证：查询所有用户
        List<User> allUsers = userRepository.findAll();
        
        // 验证：应该包含所有创建的用户（可能还有默认的管理员用户）
        Assertions.assertTrue(allUsers.size() >= count,
            "应该能够查看所有用户");
    }
    
    /**
     * 管理员查询商品
     * 对于任何管理员查询所有商品，系统应该返回所有可用商品的列表。
     */
    @Property(tries = 100)
    @Transactional
    public void adminCanViewAllItems(
            @ForAll("itemCount") int count) {
        
        // 创建一个卖家
        User seller = createTestUser("seller001");
        
        // 创建指定数量的商品
        for (int i = 0; i < count; i++) {
            // Every item shares one seller, price 100.00, category 1 and status AVAILABLE, so the
            // only thing the property varies is how many rows exist.
            Item item = new Item();
            item.setTitle("Item" + i);
            item.setDescription("Description" + i);
            item.setPrice(new BigDecimal("100.00"));
            item.setCategoryId(1L);
            item.setSellerId(seller.getId());
            item.setStatus("AVAILABLE");
            itemRepository.insert(item);
        }
        
        // 验证：查询所有商品
        List<Item> allItems = itemRepository.findAll();
        
        // 验证：应该包含所有创建的商品
        Assertions.assertTrue(allItems.size() >= count,
            "应该能够查看所有商品");
    }
    
    /**
     * 管理员下架商品
     * 对于任何管理员删除不当商品，系统应该将商品标记为已下架并不可见。
     */
    @Property(tries = 100)
    @Transactional
    public void adminCanRemoveItem(
            @ForAll("validItemTitle") String title) {
        
        // 创建一个卖家
        User seller = createTestUser("seller002");
        
        // 创建一个商品
        Item item = new Item();
        item.setTitle(title);
        item.setDescription("Test description");
        item.setPrice(new BigDecimal("100.00"));
        item.setCategoryId(1L);
        item.setSellerId(seller.getId());
        item.setStatus("AVAILABLE");
        itemRepository.insert(item);
        
        // The id is read from the same object passed to insert, so this relies on insert writing
        // the generated key back into the entity; a null here would make the lookups below find
        // nothing.
        Long itemId = item.getId();
        
        // 管理员下架商品
        itemRepository.updateStatus(itemId, "REMOVED");
        
        // 验证：商品状态应该是REMOVED
        Item updatedItem = itemRepository.findById(itemId);
        // Checked before reading the status so that a missing row fails with this message instead
        // of a NullPointerException on the next line.
        Assertions.assertNotNull(updatedItem, "商品应该存在");
        // The row must still be found after updateStatus, which shows that taking an item down
        // marks it REMOVED instead of deleting it.
        Assertions.assertEquals("REMOVED", updatedItem.getStatus(),
            "商品状态应该是已下架");
    }
    
    /**
     * 管理员查询留言
     * 对于任何管理员查询所有留言，系统应该返回所有留言的列表。
     */
    @Property(tries = 100)
    @Transactional
    public void adminCanViewAllMessages(
            @ForAll("messageCount") int count) {
        
        // 创建一个用户和商品
        User user = createTestUser("user003");
        // A message needs both an item and an author; the author and the item's seller are
        // separate users here.
        User seller = createTestUser("seller003");
        Item item = new Item();
        item.setTitle("Test Item");
        item.setDescription("Description");
        item.setPrice(new BigDecimal("100.00"));
        item.setCategoryId(1L);
        item.setSellerId(seller.getId());
        item.setStatus("AVAILABLE");
        itemRepository.insert(item);
        
        // 创建指定数量的留言
        for (int i = 0; i < count; i++) {
            Message message = new Message();
            // All messages point at the same item and user, so only their number changes between
            // tries.
            message.setItemId(item.getId());
            message.setUserId(user.getId());
            message.setContent("Message" + i);
            messageRepository.insert(message);
        }
        
        // 验证：查询所有留言
        List<Message> allMessages = messageRepository.findAll();
        
        // 验证：应该包含所有创建的留言
        Assertions.assertTrue(allMessages.size() >= count,
            "应该能够查看所有留言");
    }
    
    /**
     * 管理员删除留言
     * 对于任何管理员删除不当留言，系统应该从数据库中移除该留言。
     */
    @Property(tries = 100)
    @Transactional
    public void adminCanDeleteMessage(
            @ForAll("validMessageContent") String content) {
        
        // 创建一个用户和商品
        User user = createTestUser("user004");
        User seller = createTestUser("seller004");
        Item item = new Item();
        item.setTitle("Test Item");
        item.setDescription("Description");
        item.setPrice(new BigDecimal("100.00"));
        item.setCategoryId(1L);
        item.setSellerId(seller.getId());
        item.setStatus("AVAILABLE");
        itemRepository.insert(item);
        
        // 创建一个留言
        Message message = new Message();
        message.setItemId(item.getId());
        message.setUserId(user.getId());
        message.setContent(content);
        messageRepository.insert(message);
        
        // Same pattern as the item test: the generated id must already be on the message object
        // after insert.
        Long messageId = message.getId();
        
        // 管理员删除留言
        int result = messageRepository.deleteById(messageId);
        
        // 验证：删除操作应该成功
        Assertions.assertTrue(result > 0, "删除操作应该成功");
        
        // 验证：留言应该从数据库中移除
        Message deletedMessage = messageRepository.findById(messageId);
        // deleteById returned an affected-row count above zero; this confirms the row itself is
        // gone, with findById giving null for an id that has no row.
        Assertions.assertNull(deletedMessage, "留言应该从数据库中移除");
    }
    
    /**
     * 统计数据准确性
     * 对于任何系统数据，统计计算应该准确反映系统状态。
     */
    @Property(tries = 100)
    @Transactional
    public void statisticsAreAccurate(
            @ForAll("userCount") int userCount,
            @ForAll("itemCount") int itemCount) {
        
        // 创建指定数量的用户
        for (int i = 0; i < userCount; i++) {
            // Users are built exactly as in adminCanViewAllUsers, with the same index-based
            // student ids.
            User user = new User();
            user.setStudentId("2024" + String.format("%06d", i));
            user.setPassword(passwordEncoder.encode("password"));
            user.setName("User" + i);
            user.setRole("USER");
            userRepository.insert(user);
        }
        
        // 创建一个卖家
        User seller = createTestUser("seller005");
        
        // 创建指定数量的商品
        for (int i = 0; i < itemCount; i++) {
            Item item = new Item();
            item.setTitle("Item" + i);
            item.setDescription("Description" + i);
            item.setPrice(new BigDecimal("100.00"));
            item.setCategoryId(1L);
            item.setSellerId(seller.getId());
            item.setStatus("AVAILABLE");
            itemRepository.insert(item);
        }
        
        // 创建一些订单
        User buyer = createTestUser("buyer005");
        // findAll returns every item in the table, which may be more than the itemCount rows just
        // inserted.
        List<Item> items = itemRepository.findAll();
        // Caps the orders at the number inserted in this run: itemCount 3 with 5 rows returned
        // gives 3 orders, placed on the first three items in the list.
        int orderCount = Math.min(itemCount, items.size());
        
        for (int i = 0; i < orderCount; i++) {
            Order order = new Order();
            // The loop index is appended after the millisecond clock, so orders made in the same
            // millisecond still differ: clock 5000 with i = 2 gives "ORD50002". Since orderCount
            // is at most 10, i stays one digit.
            order.setOrderNumber("ORD" + System.currentTimeMillis() + i);
            order.setBuyerId(buyer.getId());
            order.setSellerId(seller.getId());
            order.setItemId(items.get(i).getId());
            order.setTotalPrice(new BigDecimal("100.00"));
            order.setStatus("PENDING");
            orderRepository.insert(order);
        }
        
        // 验证：统计数据应该准确
        List<User> allUsers = userRepository.findAll();
        // All three tables are read only after every insert, and each count below must be at least
        // the number this run added.
        List<Item> allItems = itemRepository.findAll();
        List<Order> allOrders = orderRepository.findAll();
        
        // 验证：用户数量应该准确
        Assertions.assertTrue(allUsers.size() >= userCount,
            "用户统计应该准确");
        
        // 验证：商品数量应该准确
        Assertions.assertTrue(allItems.size() >= itemCount,
            "商品统计应该准确");
        
        // 验证：订单数量应该准确
        Assertions.assertTrue(allOrders.size() >= orderCount,
            "订单统计应该准确");
    }
    
    /**
     * 创建测试用户
     */
    private User createTestUser(String studentId) {
        // The caller picks the student id; the same User object is returned so its generated id
        // can be used as a foreign key.
        User user = new User();
        user.setStudentId(studentId);
        user.setPassword(passwordEncoder.encode("password"));
        user.setName("Test User");
        user.setRole("USER");
        userRepository.insert(user);
        return user;
    }
    
    // ========== 提供器 ==========
    
    @Provide
    Arbitrary<Integer> userCount() {
        // The bounds are inclusive and never 0, so every loop that uses this count inserts at
        // least one row.
        return Arbitraries.integers().between(1, 10);
    }
    
    @Provide
    Arbitrary<Integer> itemCount() {
        return Arbitraries.integers().between(1, 10);
    }
    
    @Provide
    Arbitrary<Integer> messageCount() {
        return Arbitraries.integers().between(1, 10);
    }
    
    @Provide
    Arbitrary<String> validItemTitle() {
        // Titles are 5 to 50 characters drawn only from letters and digits.
        return Arbitraries.strings()
            .alpha()
            .numeric()
            .ofMinLength(5)
            .ofMaxLength(50);
    }
    
    @Provide
    Arbitrary<String> validMessageContent() {
        // Message text adds space, '!' and '?' to letters and digits, with a length of 5 to 100.
        return Arbitraries.strings()
            .alpha()
            .numeric()
            .withChars(' ', '!', '?')
            .ofMinLength(5)
            .ofMaxLength(100);
    }
}
