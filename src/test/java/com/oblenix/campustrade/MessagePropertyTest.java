/*
 * Property tests for the message service. Each try inserts its own users and item straight through
 * the repositories, then drives MessageService to publish messages or replies. It reads them back
 * with getItemMessages, which returns root messages with their replies nested beneath them.
 * Because every try makes fresh rows, the exact size checks never see messages left by other
 * tries. createTestItem takes the first category, so the schema.sql script run before each test
 * method has to leave at least one category in place.
 */
package com.oblenix.campustrade;

import com.oblenix.campustrade.dto.MessageDTO;
import com.oblenix.campustrade.entity.Category;
import com.oblenix.campustrade.entity.Item;
import com.oblenix.campustrade.entity.Message;
import com.oblenix.campustrade.entity.User;
import com.oblenix.campustrade.repository.CategoryRepository;
import com.oblenix.campustrade.repository.ItemRepository;
import com.oblenix.campustrade.repository.MessageRepository;
import com.oblenix.campustrade.repository.UserRepository;
import com.oblenix.campustrade.service.MessageService;

import java.math.BigDecimal;
import java.util.List;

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
import org.springframework.transaction.annotation.Transactional;

/**
 * 留言功能属性测试
 * 
 * 使用 Jqwik 进行基于属性的测试，验证留言系统的通用正确性属性
 */
@JqwikSpringSupport
@SpringBootTest
@ActiveProfiles("test")
@Sql(scripts = "/schema.sql", executionPhase = Sql.ExecutionPhase.BEFORE_TEST_METHOD)
public class MessagePropertyTest {
    
    @Autowired
    private MessageService messageService;
    
    @Autowired
    private MessageRepository messageRepository;
    
    @Autowired
    private UserRepository userRepository;
    
    @Autowired
    private ItemRepository itemRepository;
    
    @Autowired
    private CategoryRepository categoryRepository;
    
    /**
     * Used to give each inserted user a bcrypt hash of the fixed test password instead of the
     * plain text.
     */
    @Autowired
    private BCryptPasswordEncoder passwordEncoder;
    
    /**
     * 留言保存和展示
     * 
     * 对于任何商品留言请求，系统应该保存留言并显示给买家和卖家
     */
    @Property(tries = 100)
    @Transactional
    void messageIsSavedAndDisplayed(@ForAll("validMessageContent") String content) {
        // Given: 创建一个用户和一个商品
        User user = createTestUser();
        // The item is created for the user's id, so this depends on userRepository.insert having
        // written the generated key back into the user object.
        Item item = createTestItem(user.getId());
        
        // When: 发布留言
        MessageDTO messageDTO = new MessageDTO();
        messageDTO.setItemId(item.getId());
        messageDTO.setContent(content);
        
        // The author comes only from the first argument, since the DTO carries no user id; the last
        // check below makes sure the stored author matches it.
        Message savedMessage = messageService.publishMessage(user.getId(), messageDTO);
        
        // Then: 留言应该被保存
        assert savedMessage != null;
        // A non-null id shows the row was inserted and its generated key copied into the returned
        // entity.
        assert savedMessage.getId() != null;
        
        // And: 留言应该能够被查询到
        List<MessageDTO> messages = messageService.getItemMessages(item.getId());
        // Exactly one, because the item was created in this try; the content and author checks
        // then compare against the generated string and the creating user.
        assert messages.size() == 1;
        assert messages.get(0).getContent().equals(content);
        assert messages.get(0).getUserId().equals(user.getId());
    }
    
    /**
     * 留言保存和展示（卖家视角）
     * 
     * 对于任何商品留言请求，系统应该保存留言并显示给卖家
     */
    @Property(tries = 100)
    @Transactional
    void sellerCanViewAllMessages(@ForAll("validMessageCount") int messageCount) {
        // Given: 创建一个卖家和买家
        User seller = createTestUser();
        // Seller and buyer are different users, so the count checks that a buyer's messages are
        // listed on an item the seller owns.
        User buyer = createTestUser();
        Item item = createTestItem(seller.getId());
        
        // When: 买家发布多条留言
        for (int i = 0; i < messageCount; i++) {
            MessageDTO messageDTO = new MessageDTO();
            messageDTO.setItemId(item.getId());
            // Numbered text gives each message distinct content; a drawn count of 3 yields "留言内容
            // 0", "留言内容 1" and "留言内容 2".
            messageDTO.setContent("留言内容 " + i);
            messageService.publishMessage(buyer.getId(), messageDTO);
        }
        
        // Then: 卖家应该能看到所有留言
        List<MessageDTO> messages = messageService.getItemMessages(item.getId());
        // No parent id is set on any of these messages, so all of them are roots and the top-level
        // list size must equal messageCount.
        assert messages.size() == messageCount;
    }
    
    /**
     * 留言和回复的显示
     * 
     * 对于任何商品，所有留言和回复应该显示在该商品的详情页面上
     */
    @Property(tries = 100)
    @Transactional
    void messagesAndRepliesAreDisplayed(
            @ForAll("validMessageContent") String messageContent,
            @ForAll("validMessageContent") String replyContent) {
        // Given: 创建卖家和买家，以及一个商品
        User seller = createTestUser();
        User buyer = createTestUser();
        Item item = createTestItem(seller.getId());
        
        // When: 买家发布留言
        MessageDTO messageDTO = new MessageDTO();
        messageDTO.setItemId(item.getId());
        messageDTO.setContent(messageContent);
        Message parentMessage = messageService.publishMessage(buyer.getId(), messageDTO);
        
        // When: 卖家回复留言
        MessageDTO replyDTO = new MessageDTO();
        // The reply DTO carries no item id; the item is taken from the parent message, as
        // replyIsCorrectlyLinkedToParent asserts.
        replyDTO.setContent(replyContent);
        // The returned reply is not kept; this property checks only the tree read back below.
        messageService.replyMessage(seller.getId(), parentMessage.getId(), replyDTO);
        
        // Then: 留言列表应该包含原始留言和回复（树形结构）
        List<MessageDTO> messages = messageService.getItemMessages(item.getId());
        // One entry, not two: the reply must be nested under its parent rather than listed at the
        // top level.
        assert messages.size() == 1; // 一条根留言
        
        MessageDTO rootMessage = messages.get(0);
        assert rootMessage.getContent().equals(messageContent);
        assert rootMessage.getReplies() != null;
        assert rootMessage.getReplies().size() == 1; // 一个回复
        assert rootMessage.getReplies().get(0).getContent().equals(replyContent);
    }
    
    /**
     * 回复的链接
     * 
     * 对于任何留言回复，系统应该将回复链接到对应的原始留言
     */
    @Property(tries = 100)
    @Transactional
    void replyIsCorrectlyLinkedToParent(@ForAll("validMessageContent") String replyContent) {
        // Given: 创建卖家和买家，以及一个留言
        User seller = createTestUser();
        User buyer = createTestUser();
        Item item = createTestItem(seller.getId());
        
        MessageDTO messageDTO = new MessageDTO();
        messageDTO.setItemId(item.getId());
        messageDTO.setContent("原始留言");
        Message parentMessage = messageService.publishMessage(buyer.getId(), messageDTO);
        
        // When: 卖家回复留言
        MessageDTO replyDTO = new MessageDTO();
        replyDTO.setContent(replyContent);
        Message reply = messageService.replyMessage(seller.getId(), parentMessage.getId(), replyDTO);
        
        // Then: 回复应该正确链接到原始留言
        assert reply.getParentId() != null;
        // replyMessage fills parentId from its second argument, because replyDTO never sets it.
        assert reply.getParentId().equals(parentMessage.getId());
        assert reply.getItemId().equals(item.getId());
        
        // And: 查询留言列表时，回复应该作为原始留言的子留言
        List<MessageDTO> messages = messageService.getItemMessages(item.getId());
        assert messages.size() == 1; // 只有一个根留言
        
        MessageDTO rootMessage = messages.get(0);
        // Matching ids ties the nested reply to this exact parent, not just to some message with
        // equal content.
        assert rootMessage.getId().equals(parentMessage.getId());
        assert rootMessage.getReplies().size() == 1;
        assert rootMessage.getReplies().get(0).getId().equals(reply.getId());
        assert rootMessage.getReplies().get(0).getParentId().equals(parentMessage.getId());
    }
    
    /**
     * 删除留言后不再显示；商品不存在或父留言不存在时拒绝留言
     */
    @Example
    @Transactional
    void deleteAndRefusals() {
        User user = createTestUser();
        Item item = createTestItem(user.getId());
        MessageDTO messageDTO = new MessageDTO();
        messageDTO.setItemId(item.getId());
        messageDTO.setContent("留言");
        Message message = messageService.publishMessage(user.getId(), messageDTO);

        // After deletion the item's list must be empty, so getItemMessages must not return a
        // deleted message.
        messageService.deleteMessage(message.getId());
        Assertions.assertTrue(messageService.getItemMessages(item.getId()).isEmpty());

        // Replying to the deleted message must fail with exactly this text even though the DTO is
        // empty, so the missing parent is reported rather than the missing content.
        Assertions.assertEquals("父留言不存在", Assertions.assertThrows(RuntimeException.class,
            () -> messageService.replyMessage(user.getId(), message.getId(), new MessageDTO())).getMessage());
        // publishMessage also checks a supplied parent id; the same DTO and item are reused with
        // the deleted message as parent.
        messageDTO.setParentId(message.getId());
        Assertions.assertEquals("父留言不存在", Assertions.assertThrows(RuntimeException.class,
            () -> messageService.publishMessage(user.getId(), messageDTO)).getMessage());
        messageDTO.setItemId(-1L);
        // Clearing the parent id leaves the unknown item id -1 as the only bad input, so this case
        // exercises the item check; its message text is not pinned.
        messageDTO.setParentId(null);
        Assertions.assertThrows(RuntimeException.class, () -> messageService.publishMessage(user.getId(), messageDTO));
    }
    
    /**
     * 创建测试用户
     */
    private User createTestUser() {
        User user = new User();
        // 生成以2024开头的学号
        user.setStudentId("2024" + (System.nanoTime() % 1000000));
        user.setPassword(passwordEncoder.encode("password123"));
        user.setName("测试用户" + (System.nanoTime() % 1000));
        // Phone and email are the same for every created user; only the student id and name vary.
        user.setPhone("13800138000");
        user.setEmail("test@example.com");
        user.setRole("USER");
        userRepository.insert(user);
        return user;
    }
    
    /**
     * 创建测试商品
     */
    private Item createTestItem(Long sellerId) {
        // 获取第一个分类
        List<Category> categories = categoryRepository.findAll();
        // get(0) throws IndexOutOfBoundsException if the category table is empty.
        Category category = categories.get(0);
        
        Item item = new Item();
        item.setTitle("测试商品" + (System.nanoTime() % 1000));
        item.setDescription("测试描述");
        item.setPrice(new BigDecimal("99.99"));
        item.setCategoryId(category.getId());
        item.setSellerId(sellerId);
        item.setStatus("AVAILABLE");
        itemRepository.insert(item);
        return item;
    }
    
    /**
     * 生成有效的留言内容
     */
    @Provide
    Arbitrary<String> validMessageContent() {
        // alpha() and numeric() together allow letters and digits, so content is 1 to 50
        // alphanumeric characters and never empty or blank.
        return Arbitraries.strings()
                .alpha()
                .numeric()
                .ofMinLength(1)
                .ofMaxLength(50);
    }
    
    /**
     * 生成有效的留言数量
     */
    @Provide
    Arbitrary<Integer> validMessageCount() {
        // Between 1 and 5 messages per try, both ends inclusive.
        return Arbitraries.integers().between(1, 5);
    }
}
