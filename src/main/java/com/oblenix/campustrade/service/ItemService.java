/*
 * Handles item listings on top of ItemRepository: publishing validates fields and the category and
 * forces status AVAILABLE, updates and removal first confirm the caller is the stored seller, and
 * reads pass straight to the mapper.
 */
package com.oblenix.campustrade.service;

import com.oblenix.campustrade.entity.Item;
import com.oblenix.campustrade.repository.ItemRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ItemService {

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private CategoryService categoryService;

    @Transactional
    public Item publishItem(Item item) {
        // Field checks run before the category lookup, so a null categoryId fails in validateItem
        // and never reaches getCategoryById.
        validateItem(item);
        
        // 检查分类是否存在
        if (categoryService.getCategoryById(item.getCategoryId()) == null) {
            throw new IllegalArgumentException("商品分类不存在");
        }
        
        // 设置默认状态为可售
        item.setStatus("AVAILABLE");
        
        // 保存商品信息
        itemRepository.insert(item);
        // Any status the caller set was overwritten with AVAILABLE; the item now carries its
        // generated id.
        return item;
    }
    
    private void validateItem(Item item) {
        // 验证商品信息
        if (item.getTitle() == null || item.getTitle().trim().isEmpty()) {
            throw new IllegalArgumentException("商品标题不能为空");
        }
        // Compared as a double, so 0 or -5 is rejected while 0.01 passes; whitespace-only titles
        // fail the check above.
        if (item.getPrice() == null || item.getPrice().doubleValue() <= 0) {
            throw new IllegalArgumentException("商品价格必须大于0");
        }
        if (item.getCategoryId() == null) {
            throw new IllegalArgumentException("商品分类不能为空");
        }
        if (item.getSellerId() == null) {
            throw new IllegalArgumentException("卖家信息不能为空");
        }
    }

    public Item getItemById(Long id) {
        return itemRepository.findById(id);
    }

    public List<Item> getAvailableItems() {
        return itemRepository.findAvailableItems();
    }

    public List<Item> searchItems(String keyword, Long categoryId) {
        return itemRepository.searchItems(keyword, categoryId);
    }

    public List<Item> getItemsBySeller(Long sellerId) {
        return itemRepository.findBySellerId(sellerId);
    }

    /**
     * Ownership comes from the stored row; the update SQL writes neither seller_id nor status, so
     * those fields in item are ignored. The reread returns joined seller and category names.
     */
    @Transactional
    public Item updateItem(Item item, Long userId) {
        // 检查商品是否存在
        Item existingItem = itemRepository.findById(item.getId());
        if (existingItem == null) {
            throw new IllegalArgumentException("商品不存在");
        }
        
        // 检查是否是卖家本人
        if (!existingItem.getSellerId().equals(userId)) {
            throw new IllegalArgumentException("只能修改自己发布的商品");
        }
        
        // 验证商品信息
        validateItem(item);
        
        // 更新商品信息
        itemRepository.update(item);
        
        // 返回更新后的商品信息
        return itemRepository.findById(item.getId());
    }

    /**
     * Soft delete: the row stays with status REMOVED, so getItemById still finds it but available
     * listings and searches no longer do.
     */
    @Transactional
    public void removeItem(Long id, Long userId) {
        // 检查商品是否存在
        Item item = itemRepository.findById(id);
        if (item == null) {
            throw new IllegalArgumentException("商品不存在");
        }
        
        // 检查是否是卖家本人
        if (!item.getSellerId().equals(userId)) {
            throw new IllegalArgumentException("只能下架自己发布的商品");
        }
        
        // 下架商品（将状态改为REMOVED）
        itemRepository.updateStatus(id, "REMOVED");
    }

    public List<Item> getAllItems() {
        return itemRepository.findAll();
    }
}
