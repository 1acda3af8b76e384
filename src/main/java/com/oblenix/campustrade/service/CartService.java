/*
 * Manages a user's cart on top of the cart and item mappers: adding checks that the item exists,
 * is AVAILABLE and is not already in the cart, while removal only deletes a row found in the
 * user's own cart.
 */
package com.oblenix.campustrade.service;

import com.oblenix.campustrade.entity.CartItem;
import com.oblenix.campustrade.entity.Item;
import com.oblenix.campustrade.repository.CartRepository;
import com.oblenix.campustrade.repository.ItemRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CartService {

    @Autowired
    private CartRepository cartRepository;

    @Autowired
    private ItemRepository itemRepository;

    /**
     * Checks run in the order existence, status, duplicate, so a missing item reports not-found
     * before anything else; the returned cartItem has its generated id but no joined item fields.
     */
    public CartItem addToCart(Long userId, Long itemId) {
        // 检查商品是否存在
        Item item = itemRepository.findById(itemId);
        if (item == null) {
            throw new RuntimeException("商品不存在");
        }
        
        // 检查商品是否可购买
        if (!"AVAILABLE".equals(item.getStatus())) {
            throw new RuntimeException("商品不可购买");
        }
        
        // 检查商品是否已经在购物车中
        CartItem existingCartItem = cartRepository.findByUserIdAndItemId(userId, itemId);
        if (existingCartItem != null) {
            throw new RuntimeException("商品已在购物车中");
        }
        
        // 添加到购物车
        CartItem cartItem = new CartItem();
        cartItem.setUserId(userId);
        cartItem.setItemId(itemId);
        cartRepository.insert(cartItem);
        
        return cartItem;
    }

    public List<CartItem> getCartItems(Long userId) {
        return cartRepository.findByUserId(userId);
    }

    /**
     * Ownership is checked by scanning the joined cart list, so a row whose item or seller row is
     * gone cannot be removed here.
     */
    public void removeFromCart(Long userId, Long cartItemId) {
        // 检查购物车项是否存在且属于当前用户
        List<CartItem> cartItems = cartRepository.findByUserId(userId);
        CartItem cartItem = cartItems.stream()
                .filter(item -> item.getId().equals(cartItemId))
                .findFirst()
                .orElse(null);
        
        if (cartItem == null) {
            throw new RuntimeException("购物车项不存在");
        }
        
        cartRepository.deleteById(cartItemId);
    }
}
