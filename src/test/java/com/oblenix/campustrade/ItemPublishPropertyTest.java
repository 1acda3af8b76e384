/*
 * Tests for publishing and managing items through ItemService. They cover the default AVAILABLE
 * status, rejection of missing or invalid fields, storage of an image URL, refusal of an unknown
 * category, keyword and category search, and the rule that only the seller may edit or take down
 * an item. Users are inserted through UserRepository, and categories are read from
 * CategoryRepository, so the tests depend on category rows present after schema.sql. The publish
 * helper builds a minimal valid item, and the @Provide methods generate titles, prices,
 * descriptions, field-removal cases and image URLs.
 */
package com.oblenix.campustrade;

import com.oblenix.campustrade.entity.Category;
import com.oblenix.campustrade.entity.Item;
import com.oblenix.campustrade.entity.User;
import com.oblenix.campustrade.repository.CategoryRepository;
import com.oblenix.campustrade.repository.ItemRepository;
import com.oblenix.campustrade.repository.UserRepository;
import com.oblenix.campustrade.service.ItemService;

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
 * 商品发布功能的属性测试
 * 
 * 商品发布状态
 * 成功商品发布的往返测试 → 应该在可用商品中显示该商品并处于可购买状态
 */
@JqwikSpringSupport
@SpringBootTest
@ActiveProfiles("test")
@Sql(scripts = "/schema.sql", executionPhase = Sql.ExecutionPhase.BEFORE_TEST_METHOD)
public class ItemPublishPropertyTest {
    
    @Autowired
    private ItemService itemService;
    
    @Autowired
    private ItemRepository itemRepository;
    
    @Autowired
    private UserRepository userRepository;
    
    @Autowired
    private CategoryRepository categoryRepository;
    
    /**
     * 成功发布商品的状态
     * 对于任何有效的商品数据，成功发布应该在可用商品列表中显示该商品，并且商品状态应该是可购买的。
     */
    @Property(tries = 100)
    @Transactional
    public void publishItemSuccessfully(
            @ForAll("validTitle") String title,
            @ForAll("validPrice") BigDecimal price,
            @ForAll("validDescription") String description) {
        
        // 创建测试用户
        User seller = createTestUser();
        
        // 获取一个分类
        List<Category> categories = categoryRepository.findAll();
        // Items need a category id, so an empty category table would make every later step
        // meaningless; this fails early with a clear message.
        Assertions.assertFalse(categories.isEmpty(), "应该有分类数据");
        Category category = categories.get(0);
        
        // 创建商品对象
        Item item = new Item();
        item.setTitle(title);
        item.setDescription(description);
        item.setPrice(price);
        item.setCategoryId(category.getId());
        // No status is set on the item, so the AVAILABLE checked below has to be assigned by
        // publishItem.
        item.setSellerId(seller.getId());
        
        // 发布商品
        Item publishedItem = itemService.publishItem(item);
        
        // 验证发布成功
        Assertions.assertNotNull(publishedItem, "发布应该返回商品对象");
        Assertions.assertNotNull(publishedItem.getId(), "商品应该有ID");
        // The returned object must already carry the generated id and the default status, before
        // any re-read.
        Assertions.assertEquals("AVAILABLE", publishedItem.getStatus(), 
            "商品状态应该是在售");
        
        // 验证商品在数据库中
        Item foundItem = itemRepository.findById(publishedItem.getId());
        Assertions.assertNotNull(foundItem, "数据库中应该存在该商品");
        Assertions.assertEquals(title, foundItem.getTitle(), "标题应该匹配");
        // compareTo is used instead of equals because BigDecimal.equals also compares scale: a
        // generated 10.0 against a stored 10.00 compares as 0 but is not equal.
        Assertions.assertEquals(0, price.compareTo(foundItem.getPrice()), "价格应该匹配");
        
        // 验证数据库中商品的状态为AVAILABLE，卖家ID正确
        Assertions.assertEquals("AVAILABLE", foundItem.getStatus(), 
            "状态应该是在售");
        // The stored seller must be the one set on the submitted item.
        Assertions.assertEquals(seller.getId(), foundItem.getSellerId(), 
            "卖家ID应该匹配");
    }
    
    /**
     * 拒绝缺少必填字段的商品发布
     * 对于任何缺少必填字段的商品数据，系统应该拒绝发布请求并抛出IllegalArgumentException。
     */
    @Property(tries = 100)
    @Transactional
    public void rejectItemWithMissingFields(
            @ForAll("missingFieldType") int fieldType) {
        
        // 创建测试用户
        User seller = createTestUser();
        
        // 获取一个分类
        List<Category> categories = categoryRepository.findAll();
        Category category = categories.get(0);
        
        // 创建一个有效的商品，然后移除一个必填字段
        Item item = new Item();
        item.setTitle("测试商品");
        item.setDescription("测试描述");
        item.setPrice(new BigDecimal("99.99"));
        item.setCategoryId(category.getId());
        item.setSellerId(seller.getId());
        
        // 根据fieldType移除不同的字段
        switch (fieldType) {
            // Each case spoils exactly one field of an otherwise valid item; for example fieldType
            // 4 leaves everything valid except a price of 0.
            case 0:
                item.setTitle(null);  // 缺少标题
                break;
            case 1:
                item.setTitle("");  // 标题为空
                break;
            case 2:
                // A title of only spaces counts as missing, just as null and "" do.
                item.setTitle("   ");  // 标题只有空格
                break;
            case 3:
                item.setPrice(null);  // 缺少价格
                break;
            case 4:
                // Zero is rejected as well as negative prices, so a price must be strictly
                // positive.
                item.setPrice(new BigDecimal("0"));  // 价格为0
                break;
            case 5:
                item.setPrice(new BigDecimal("-10"));  // 价格为负数
                break;
            case 6:
                item.setCategoryId(null);  // 缺少分类
                break;
            case 7:
                // Without a seller id the item has no owner, and publishItem must refuse it like
                // the other cases.
                item.setSellerId(null);  // 缺少卖家ID
                break;
        }
        
        // 尝试发布商品，应该失败
        Assertions.assertThrows(
            IllegalArgumentException.class,
            () -> itemService.publishItem(item),
            "缺少必填字段应该抛出异常"
        );
    }
    
    /**
     * 图片URL与商品关联
     * 对于任何有效的商品数据和图片URL，该图片URL应该被关联到该商品。
     */
    @Property(tries = 100)
    @Transactional
    public void imageUrlAssociatedWithItem(
            @ForAll("validImageUrl") String imageUrl) {
        
        // 创建测试用户
        User seller = createTestUser();
        
        // 获取一个分类
        List<Category> categories = categoryRepository.findAll();
        Category category = categories.get(0);
        
        // 创建商品对象
        Item item = new Item();
        item.setTitle("测试商品");
        item.setDescription("测试描述");
        item.setPrice(new BigDecimal("99.99"));
        item.setCategoryId(category.getId());
        item.setSellerId(seller.getId());
        // The image URL is stored with the item rather than in a separate step.
        item.setImageUrl(imageUrl);
        
        // 发布商品
        Item publishedItem = itemService.publishItem(item);
        
        // 验证图片URL已保存
        Assertions.assertNotNull(publishedItem, "发布应该返回商品对象");
        // Both the returned object and the re-read row must keep the URL unchanged.
        Assertions.assertEquals(imageUrl, publishedItem.getImageUrl(), "图片URL应该匹配");
        
        // 验证商品在数据库中也有图片URL
        Item foundItem = itemRepository.findById(publishedItem.getId());
        Assertions.assertNotNull(foundItem, "数据库中应该存在该商品");
        Assertions.assertEquals(imageUrl, foundItem.getImageUrl(), "数据库中的图片URL应该匹配");
    }
    
    /**
     * 分类不存在时拒绝发布
     */
    @Example
    @Transactional
    public void unknownCategoryIsRefused() {
        User seller = createTestUser();
        // Long.MAX_VALUE is used as a category id that no seeded row has, so publishItem must look
        // the category up and throw IllegalArgumentException.
        Assertions.assertThrows(IllegalArgumentException.class,
            () -> publish("测试商品", Long.MAX_VALUE, seller.getId()));
    }
    
    /**
     * 按关键字和分类搜索只找到匹配的在售商品；商品详情带卖家和分类名称
     */
    @Example
    @Transactional
    public void searchFindsOnlyMatchingAvailableItems() {
        User seller = createTestUser();
        List<Category> categories = categoryRepository.findAll();
        // The nanosecond suffix makes the keyword unique, so only items published in this test can
        // match it.
        String keyword = "kw" + System.nanoTime();
        Item match = publish(keyword + " 商品", categories.get(0).getId(), seller.getId());
        // This item shares the keyword but is taken down by its seller, so search must leave it
        // out.
        Item removed = publish(keyword + " 已下架", categories.get(0).getId(), seller.getId());
        itemService.removeItem(removed.getId(), seller.getId());
        // Uses the second category, so this test needs at least two seeded categories.
        Item other = publish("其他商品", categories.get(1).getId(), seller.getId());

        // The result must be exactly the one available match: the removed item is excluded and no
        // other row contains the keyword.
        Assertions.assertEquals(List.of(match.getId()),
            itemService.searchItems(keyword, null).stream().map(Item::getId).toList());
        // A category-only search, with a null keyword, must include the new item and return
        // nothing from other categories.
        List<Item> inCategory = itemService.searchItems(null, other.getCategoryId());
        Assertions.assertTrue(inCategory.stream().anyMatch(i -> i.getId().equals(other.getId())));
        Assertions.assertTrue(inCategory.stream().allMatch(i -> i.getCategoryId().equals(other.getCategoryId())));

        Item found = itemService.getItemById(match.getId());
        // getItemById fills in the seller and category names from the related rows.
        Assertions.assertEquals(seller.getName(), found.getSellerName());
        Assertions.assertEquals(categories.get(0).getName(), found.getCategoryName());
        // Listing by seller still includes removed items, unlike search.
        Assertions.assertTrue(itemService.getItemsBySeller(seller.getId()).stream()
            .anyMatch(i -> i.getId().equals(removed.getId())));
    }
    
    /**
     * 只有卖家本人能修改和下架商品；下架后不在可售列表中
     */
    @Example
    @Transactional
    public void onlySellerEditsAndTakesDownItem() {
        User seller = createTestUser();
        // Category 1 is assumed to exist among the seeded categories.
        Item item = publish("旧标题", 1L, seller.getId());
        // seller.getId() + 1 stands for a user who is not the seller.
        Long otherUserId = seller.getId() + 1;
        item.setTitle("新标题");
        // An update by a non-seller must throw before anything is changed; the same item object is
        // then saved by its seller.
        Assertions.assertThrows(IllegalArgumentException.class, () -> itemService.updateItem(item, otherUserId));
        Assertions.assertEquals("新标题", itemService.updateItem(item, seller.getId()).getTitle());

        Assertions.assertThrows(IllegalArgumentException.class, () -> itemService.removeItem(item.getId(), otherUserId));
        itemService.removeItem(item.getId(), seller.getId());
        // Taking an item down marks it REMOVED; it can still be loaded by id.
        Assertions.assertEquals("REMOVED", itemService.getItemById(item.getId()).getStatus());
        // Removed items must not appear in the list of available items.
        Assertions.assertTrue(itemService.getAvailableItems().stream().noneMatch(i -> i.getId().equals(item.getId())));
    }
    
    // ========== 辅助方法 ==========
    
    private Item publish(String title, Long categoryId, Long sellerId) {
        // No description is set, so publishItem must accept an item without one.
        Item item = new Item();
        item.setTitle(title);
        item.setPrice(new BigDecimal("99.99"));
        item.setCategoryId(categoryId);
        item.setSellerId(sellerId);
        return itemService.publishItem(item);
    }
    
    /**
     * 创建测试用户
     * @return 用户对象
     */
    private User createTestUser() {
        User user = new User();
        // The millisecond clock modulo one million makes the student id; two calls in the same
        // millisecond produce the same id.
        user.setStudentId("2024" + System.currentTimeMillis() % 1000000L);
        user.setPassword(new BCryptPasswordEncoder().encode("password"));
        user.setName("测试用户");
        user.setRole("USER");
        userRepository.insert(user);
        return user;
    }
    
    // ========== 提供器方法 ==========
    
    @Provide
    Arbitrary<String> validTitle() {
        // The filter drops strings of only spaces, which rejectItemWithMissingFields shows
        // publishItem refuses; for example "   " is discarded.
        return Arbitraries.strings()
            .alpha()
            .numeric()
            .withChars(' ')
            .ofMinLength(1)
            .ofMaxLength(50)
            .filter(s -> !s.trim().isEmpty());  // 确保不是纯空格
    }
    
    @Provide
    Arbitrary<BigDecimal> validPrice() {
        // Rounded to two decimals before conversion; 0.015 rounds to 0.02, so a price never
        // becomes 0.
        return Arbitraries.doubles()
            .between(0.01, 10000.0)
            .map(d -> BigDecimal.valueOf(Math.round(d * 100.0) / 100.0));  // 四舍五入到两位小数
    }
    
    @Provide
    Arbitrary<String> validDescription() {
        // Descriptions may be empty (length 0), so the description is treated as optional.
        return Arbitraries.strings()
            .alpha()
            .numeric()
            .withChars(' ', ',', '.')
            .ofMinLength(0)
            .ofMaxLength(200);
    }
    
    @Provide
    Arbitrary<Integer> missingFieldType() {
        // Inclusive range 0 to 7, one value for each case in the switch, so every try removes some
        // field.
        return Arbitraries.integers().between(0, 7);
    }
    
    @Provide
    Arbitrary<String> validImageUrl() {
        // Wraps 5 to 20 letters and digits in a path: "abc12" becomes "/uploads/images/abc12.jpg".
        return Arbitraries.strings()
            .alpha()
            .numeric()
            .ofMinLength(5)
            .ofMaxLength(20)
            .map(s -> "/uploads/images/" + s + ".jpg");
    }
}
