/*
 * MyBatis mapper for the messages table, covering insert, lookup by id, the message list for one
 * item, the list across all items, and delete by id. Both list queries left-join users and items,
 * so each row comes back with the poster's name and the item's title. Those fields stay null when
 * the user or item row is absent.
 */
package com.oblenix.campustrade.repository;

import com.oblenix.campustrade.entity.Message;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface MessageRepository {
    /**
     * useGeneratedKeys writes the database-generated key back into message.id, so the caller can
     * use it right after insert.
     */
    @Insert("INSERT INTO messages (item_id, user_id, content, parent_id) " +
            "VALUES (#{itemId}, #{userId}, #{content}, #{parentId})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(Message message);

    @Select("SELECT * FROM messages WHERE id = #{id}")
    Message findById(Long id);

    /**
     * Oldest first; id breaks ties between equal timestamps, so the order stays stable from one
     * call to the next.
     */
    @Select("SELECT m.*, u.name as user_name, i.title as item_title FROM messages m " +
            "LEFT JOIN users u ON m.user_id = u.id " +
            "LEFT JOIN items i ON m.item_id = i.id " +
            "WHERE m.item_id = #{itemId} " +
            "ORDER BY m.created_at, m.id")
    List<Message> findByItemId(Long itemId);

    /**
     * Newest first across every item, with no tie-breaker for equal timestamps.
     */
    @Select("SELECT m.*, u.name as user_name, i.title as item_title FROM messages m " +
            "LEFT JOIN users u ON m.user_id = u.id " +
            "LEFT JOIN items i ON m.item_id = i.id " +
            "ORDER BY m.created_at DESC")
    List<Message> findAll();

    /**
     * Returns the number of rows removed, 0 when no message has that id.
     */
    @Delete("DELETE FROM messages WHERE id = #{id}")
    int deleteById(Long id);
}
