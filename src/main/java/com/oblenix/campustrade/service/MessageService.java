/*
 * Stores item comments and replies and serves them back either as a reply tree per item or as a
 * flat list. publishMessage checks that the item exists and that any parent belongs to the same
 * item; replyMessage fills in parent and item from the parent row before delegating to it.
 * getItemMessages turns the flat rows into nested DTOs through convertToDTO and a map keyed by
 * message id.
 */
package com.oblenix.campustrade.service;

import com.oblenix.campustrade.dto.MessageDTO;
import com.oblenix.campustrade.entity.Item;
import com.oblenix.campustrade.entity.Message;
import com.oblenix.campustrade.repository.ItemRepository;
import com.oblenix.campustrade.repository.MessageRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MessageService {

    @Autowired
    private MessageRepository messageRepository;

    @Autowired
    private ItemRepository itemRepository;

    /**
     * A reply must name the same item as its parent, so a thread never spans two items.
     */
    public Message publishMessage(Long userId, MessageDTO messageDTO) {
        // 检查商品是否存在
        Item item = itemRepository.findById(messageDTO.getItemId());
        if (item == null) {
            throw new RuntimeException("商品不存在");
        }

        // 检查父留言是否存在
        if (messageDTO.getParentId() != null) {
            Message parentMessage = messageRepository.findById(messageDTO.getParentId());
            if (parentMessage == null) {
                throw new RuntimeException("父留言不存在");
            }
            // 检查父留言和当前留言是否属于同一商品
            if (!parentMessage.getItemId().equals(messageDTO.getItemId())) {
                throw new RuntimeException("父留言不属于该商品");
            }
        }

        // 创建留言
        Message message = new Message();
        message.setItemId(messageDTO.getItemId());
        message.setUserId(userId);
        message.setContent(messageDTO.getContent());
        message.setParentId(messageDTO.getParentId());
        messageRepository.insert(message);

        return message;
    }

    /**
     * Two passes are needed so a reply can be attached even when its parent appears later in the
     * list. For rows 1 (no parent), 2 (parent 1) and 3 (parent 2), the result is root 1 with reply
     * 2, which holds reply 3. A reply whose parent is not among the rows is left out of the tree.
     */
    public List<MessageDTO> getItemMessages(Long itemId) {
        // 获取商品的所有留言
        List<Message> messages = messageRepository.findByItemId(itemId);

        // 构建留言树
        Map<Long, MessageDTO> messageMap = new HashMap<>();
        List<MessageDTO> rootMessages = new ArrayList<>();

        // 首先将所有留言转换为DTO并放入map
        for (Message message : messages) {
            MessageDTO dto = convertToDTO(message);
            dto.setReplies(new ArrayList<>());
            messageMap.put(message.getId(), dto);
        }

        // 然后根据parentId构建树形结构
        for (Message message : messages) {
            MessageDTO dto = messageMap.get(message.getId());
            if (message.getParentId() == null) {
                // 根留言
                rootMessages.add(dto);
            } else {
                // 回复留言，添加到父留言的回复列表中
                MessageDTO parentDto = messageMap.get(message.getParentId());
                if (parentDto != null) {
                    parentDto.getReplies().add(dto);
                }
            }
        }

        return rootMessages;
    }

    /**
     * The caller's DTO is changed in place: any parentId or itemId it had is replaced by the
     * parent's values, and publishMessage then reloads the parent to check it again.
     */
    public Message replyMessage(Long userId, Long parentId, MessageDTO messageDTO) {
        // 检查父留言是否存在
        Message parentMessage = messageRepository.findById(parentId);
        if (parentMessage == null) {
            throw new RuntimeException("父留言不存在");
        }

        // 设置回复信息
        messageDTO.setParentId(parentId);
        messageDTO.setItemId(parentMessage.getItemId());

        // 调用发布留言方法
        return publishMessage(userId, messageDTO);
    }

    public void deleteMessage(Long messageId) {
        // 检查留言是否存在
        Message message = messageRepository.findById(messageId);
        if (message == null) {
            throw new RuntimeException("留言不存在");
        }

        // 删除留言
        messageRepository.deleteById(messageId);
    }

    // 获取所有留言
    public List<MessageDTO> getAllMessages() {
        // Flat list with no tree; convertToDTO leaves replies unset.
        List<Message> messages = messageRepository.findAll();
        return messages.stream().map(this::convertToDTO).collect(Collectors.toList());
    }

    // 将Message实体转换为MessageDTO
    private MessageDTO convertToDTO(Message message) {
        // userName and itemTitle are copied only as filled by the repository's queries; replies is
        // left to the caller.
        MessageDTO dto = new MessageDTO();
        dto.setId(message.getId());
        dto.setItemId(message.getItemId());
        dto.setUserId(message.getUserId());
        dto.setContent(message.getContent());
        dto.setParentId(message.getParentId());
        dto.setCreatedAt(message.getCreatedAt());
        dto.setUserName(message.getUserName());
        dto.setItemTitle(message.getItemTitle());
        return dto;
    }
}
