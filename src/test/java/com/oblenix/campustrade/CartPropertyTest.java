/*
 * Property and example tests for the cart: they insert users and AVAILABLE items through the
 * repositories, then drive CartService to add, list and remove cart entries. Each test makes its
 * user the seller of the items it adds, so seller details in the cart listing can be checked
 * against that same user. The example test covers the refusals: an unavailable item, an item
 * already in the cart, and removal by a different user.
 */
package com.oblenix.campustrade;

import com.oblenix.campustrade.entity.CartItem;
import com.oblenix.campustrade.entity.Item;
import com.oblenix.campustrade.entity.User;
import com.oblenix.campustrade.repository.CartRepository;
import com.oblenix.campustrade.repository.ItemRepository;
import com.oblenix.campustrade.repository.UserRepository;
import com.oblenix.campustrade.service.CartService;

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
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.transaction.annotation.Transactional;

/**
 * 购物车功能的属性测试
 * 
 * 购物车添加商品
 * 添加商品到购物车的往返测试 → 应该成功并在购物车中显示该商品
 * 
 * 购物车显示
 * 查看购物车的往返测试 → 应该显示所有添加的商品
 */
@JqwikSpringSupport
@SpringBootTest
@ActiveProfiles("test")
@Sql(scripts = "/schema.sql", executionPhase = Sql.ExecutionPhase.BEFORE_TEST_METHOD)
public class CartPropertyTest {
    
    /**
     * The service under test; the repositories are used only to build fixture rows.
     */
    @Autowired
    private CartService cartService;
    
    @Autowired
    private CartRepository cartRepository;
    
    @Autowired
    private ItemRepository itemRepository;
    
    @Autowired
    private UserRepository userRepository;
    
    /**
     * 添加商品到购物车成功性
     * 对于任何有效的商品和用户，添加商品到购物车应该成功，并在购物车中显示该商品。
     */
    @Property(tries = 100)
    @Transactional
    public void addToCartSuccess(
            @ForAll("validItemTitle") String itemTitle,
            @ForAll("validPrice") BigDecimal price) {
        
        // 创建测试用户
        User user = createTestUser();
        
        // 创建测试商品
        Item item = createTestItem(itemTitle, price, user.getId());
        
        // 添加商品到购物车
        CartItem cartItem = cartService.addToCart(user.getId(), item.getId());
        
        // 验证购物车项已创建
        Assertions.assertNotNull(cartItem, "添加购物车应该返回购物车项");
        // addToCart must hand back the stored entry with its generated id filled in.
        Assertions.assertNotNull(cartItem.getId(), "购物车项应该有ID");
        
        // 验证商品在购物车中
        List<CartItem> cartItems = cartService.getCartItems(user.getId());
        Assertions.assertFalse(cartItems.isEmpty(), "购物车不应该为空");
        
        // 验证商品在购物车列表中
        boolean itemFound = cartItems.stream()
            .anyMatch(ci -> ci.getItemId().equals(item.getId()));
        // The match is on item id, so the check holds even if the cart already held other entries
        // for this user.
        Assertions.assertTrue(itemFound, "商品应该在购物车中");
    }
    
    /**
     * 购物车显示所有商品
     * 对于任何数量的商品，添加到购物车后，查看购物车应该显示所有商品。
     */
    @Property(tries = 100)
    @Transactional
    public void cartDisplaysAllItems(
            @ForAll("itemCount") int count) {
        
        // 创建测试用户
        User user = createTestUser();
        
        // 添加多个商品到购物车
        for (int i = 0; i < count; i++) {
            // Each pass creates a new item, because adding the same item twice is refused (see
            // cartRulesAreEnforced); that is why the cart size must equal count exactly.
            Item item = createTestItem("商品" + i, new BigDecimal("10.00"), user.getId());
            cartService.addToCart(user.getId(), item.getId());
        }
        
        // 查看购物车
        List<CartItem> cartItems = cartService.getCartItems(user.getId());
        
        // 验证购物车包含所有商品
        Assertions.assertEquals(count, cartItems.size(), 
            "购物车应该包含所有添加的商品");
        
        // 验证每个购物车项都有正确的属性
        for (CartItem cartItem : cartItems) {
            Assertions.assertNotNull(cartItem.getId(), "购物车项应该有ID");
            Assertions.assertNotNull(cartItem.getItemId(), "购物车项应该有商品ID");
            Assertions.assertNotNull(cartItem.getUserId(), "购物车项应该有用户ID");
            // Every listed entry must belong to the requesting user, so getCartItems filters by
            // user.
            Assertions.assertEquals(user.getId(), cartItem.getUserId(), "用户ID应该匹配");
        }
    }
    
    /**
     * 购物车规则：不可购买或已在购物车中的商品被拒绝，列表带商品和卖家信息，只能移除自己的购物车项
     */
    @Example
    @Transactional
    public void cartRulesAreEnforced() {
        // The same user is both seller and shopper, so the seller name in the listing is this
        // user's name.
        User user = createTestUser();
        Item item = createTestItem("商品", new BigDecimal("10.00"), user.getId());
        Item sold = createTestItem("已售商品", new BigDecimal("10.00"), user.getId());
        // An item marked SOLD is no longer available, and addToCart must throw for it.
        itemRepository.updateStatus(sold.getId(), "SOLD");
        Assertions.assertThrows(RuntimeException.class, () -> cartService.addToCart(user.getId(), sold.getId()));

        CartItem cartItem = cartService.addToCart(user.getId(), item.getId());
        // A second add of an item already in the cart must throw instead of creating a duplicate
        // entry.
        Assertions.assertThrows(RuntimeException.class, () -> cartService.addToCart(user.getId(), item.getId()));

        // After the refusals above, exactly one entry exists, so index 0 is the item added on the
        // previous step.
        CartItem listed = cartService.getCartItems(user.getId()).get(0);
        Assertions.assertEquals("商品", listed.getItemTitle());
        // The listing carries the item title and seller name joined in from the item and user
        // rows.
        Assertions.assertEquals(user.getName(), listed.getSellerName());

        // user.getId() + 1 stands for a different user; removing someone else's cart entry must
        // throw and leave the entry in place.
        Assertions.assertThrows(RuntimeException.class, () -> cartService.removeFromCart(user.getId() + 1, cartItem.getId()));
        cartService.removeFromCart(user.getId(), cartItem.getId());
        Assertions.assertTrue(cartService.getCartItems(user.getId()).isEmpty());
    }
    
    // ========== 辅助方法 ==========
    
    /**
     * 创建测试用户
     * @return 用户对象
     */
    private User createTestUser() {
        User user = new User();
        // The nanosecond clock modulo one million is appended without zero-padding, so a clock
        // ending in 001234 gives "20241234"; the length of the id varies.
        user.setStudentId("2024" + System.nanoTime() % 1000000L);
        // The password is stored exactly as given, with no hashing.
        user.setPassword("password123");
        user.setName("测试用户");
        user.setRole("USER");
        userRepository.insert(user);
        return user;
    }
    
    /**
     * 创建测试商品
     * @param title 商品标题
     * @param price 商品价格
     * @param sellerId 卖家ID
     * @return 商品对象
     */
    private Item createTestItem(String title, BigDecimal price, Long sellerId) {
        Item item = new Item();
        item.setTitle(title);
        item.setDescription("测试商品描述");
        item.setPrice(price);
        item.setCategoryId(1L);
        item.setSellerId(sellerId);
        item.setStatus("AVAILABLE");
        itemRepository.insert(item);
        return item;
    }
    
    // ========== 提供器方法 ==========
    
    @Provide
    Arbitrary<String> validItemTitle() {
        return Arbitraries.strings()
            .alpha()
            .numeric()
            .ofMinLength(2)
            .ofMaxLength(20);
    }
    
    @Provide
    Arbitrary<BigDecimal> validPrice() {
        // Rounded to cents before conversion: 12.345 becomes Math.round(1234.5) / 100.0 = 12.35,
        // then BigDecimal 12.35.
        return Arbitraries.doubles()
            .between(0.01, 9999.99)
            .map(d -> BigDecimal.valueOf(Math.round(d * 100.0) / 100.0));  // 四舍五入到两位小数
    }
    
    @Provide
    Arbitrary<Integer> itemCount() {
        // One to five items per try, inclusive.
        return Arbitraries.integers().between(1, 5);
    }
}
