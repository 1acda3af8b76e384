/*
 * MyBatis mapper for user rows, looked up by numeric id or by student id, with updates to profile,
 * password and name.
 */
package com.oblenix.campustrade.repository;

import com.oblenix.campustrade.entity.User;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface UserRepository {
    /**
     * Returns null when no user has this student id.
     */
    @Select("SELECT * FROM users WHERE student_id = #{studentId}")
    User findByStudentId(String studentId);

    @Select("SELECT * FROM users WHERE id = #{id}")
    User findById(Long id);

    /**
     * The generated key is written back into user's id.
     */
    @Insert("INSERT INTO users (student_id, password, name, phone, email, role) VALUES (#{studentId}, #{password}, #{name}, #{phone}, #{email}, #{role})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(User user);

    /**
     * Keyed by id; student_id, password and role are not changed here.
     */
    @Update("UPDATE users SET name = #{name}, phone = #{phone}, email = #{email} WHERE id = #{id}")
    int update(User user);

    /**
     * Keyed by student id rather than numeric id; the newPassword argument binds to #{password}.
     */
    @Update("UPDATE users SET password = #{password} WHERE student_id = #{studentId}")
    int updatePassword(@Param("studentId") String studentId, @Param("password") String newPassword);

    @Update("UPDATE users SET name = #{name} WHERE student_id = #{studentId}")
    int updateUserName(@Param("studentId") String studentId, @Param("name") String name);

    @Select("SELECT * FROM users")
    List<User> findAll();
}
