/*
 * Property tests for user profiles. Each try registers a user through UserService.register and
 * then does one of three things: reads the user back with getUserProfile, changes it with
 * updateUser, or changes the password and name through the repository by student id.
 * getUserProfile returns a map whose "user" entry is the User entity and whose "reviews" entry is
 * a list of Review. After an update, both the returned entity and a fresh findById are checked.
 * Student ids and names come from the generators below, while phone and email are fixed values.
 */
package com.oblenix.campustrade;

import com.oblenix.campustrade.dto.UserDTO;
import com.oblenix.campustrade.entity.Review;
import com.oblenix.campustrade.entity.User;
import com.oblenix.campustrade.repository.ReviewRepository;
import com.oblenix.campustrade.repository.UserRepository;
import com.oblenix.campustrade.service.UserService;

import java.util.List;
import java.util.Map;

import net.jqwik.api.Arbitraries;
import net.jqwik.api.Arbitrary;
import net.jqwik.api.Example;
import net.jqwik.api.ForAll;
import net.jqwik.api.Property;
import net.jqwik.api.Provide;
import net.jqwik.spring.JqwikSpringSupport;

import org.assertj.core.api.Assertions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.transaction.annotation.Transactional;

/**
 * 个人信息和历史评价显示属性测试
 * 
 * For any 用户请求查看个人信息，系统应该显示该用户的个人信息和所有历史评价
 */
@JqwikSpringSupport
@SpringBootTest
@ActiveProfiles("test")
@Sql(scripts = "/schema.sql", executionPhase = Sql.ExecutionPhase.BEFORE_TEST_METHOD)
public class ProfilePropertyTest {
    @Autowired
    private UserService userService;
    
    @Autowired
    private UserRepository userRepository;
    
    @Autowired
    private ReviewRepository reviewRepository;
    
    /**
     * 个人信息和历史评价显示
     * 
     * For any 用户请求查看个人信息，系统应该显示该用户的个人信息和所有历史评价
     */
    @Property(tries = 100)
    @Transactional
    void profileDisplaysUserInfoAndReviews(
            @ForAll("validStudentId") String studentId,
            @ForAll("validName") String name,
            @ForAll("validPhone") String phone,
            @ForAll("validEmail") String email) {
        
        // Given: 创建一个用户
        UserDTO userDTO = new UserDTO();
        userDTO.setStudentId(studentId);
        userDTO.setPassword("Test123456");
        userDTO.setName(name);
        userDTO.setPhone(phone);
        userDTO.setEmail(email);
        // register must return the saved entity with its id set, since getUserProfile and the
        // later lookups use user.getId().
        User user = userService.register(userDTO);
        
        // When: 获取用户profile
        Map<String, Object> profile = userService.getUserProfile(user.getId());
        
        // Then: profile应该包含用户信息
        Assertions.assertThat(profile).containsKey("user");
        // The map values are typed Object, so both entries are cast; a value of another type would
        // fail here with ClassCastException.
        User profileUser = (User) profile.get("user");
        Assertions.assertThat(profileUser.getId()).isEqualTo(user.getId());
        Assertions.assertThat(profileUser.getStudentId()).isEqualTo(studentId);
        Assertions.assertThat(profileUser.getName()).isEqualTo(name);
        Assertions.assertThat(profileUser.getPhone()).isEqualTo(phone);
        Assertions.assertThat(profileUser.getEmail()).isEqualTo(email);
        
        // And: profile应该包含评价信息
        Assertions.assertThat(profile).containsKey("reviews");
        @SuppressWarnings("unchecked")
        List<Review> reviews = (List<Review>) profile.get("reviews");
        // A freshly registered user has received no reviews, so only the presence of a non-null
        // list is checked, not its contents.
        Assertions.assertThat(reviews).isNotNull();
    }
    
    /**
     * Profile更新成功
     * 
     * For any valid profile update submitted by user,
     * the system should successfully update the profile information
     */
    @Property(tries = 100)
    @Transactional
    void profileUpdateSucceeds(
            @ForAll("validStudentId") String studentId,
            @ForAll("validName") String originalName,
            @ForAll("validName") String newName,
            @ForAll("validPhone") String originalPhone,
            @ForAll("validPhone") String newPhone,
            @ForAll("validEmail") String originalEmail,
            @ForAll("validEmail") String newEmail) {
        
        // Given: 创建一个用户
        UserDTO userDTO = new UserDTO();
        userDTO.setStudentId(studentId);
        userDTO.setPassword("Test123456");
        userDTO.setName(originalName);
        userDTO.setPhone(originalPhone);
        userDTO.setEmail(originalEmail);
        User user = userService.register(userDTO);
        Long userId = user.getId();
        
        // When: 更新用户信息（包括学号和密码）
        UserDTO updateDTO = new UserDTO();
        // Student id and password are resent unchanged, so only name, phone and email differ from
        // registration; since the phone and email generators are fixed, in practice only the name
        // changes.
        updateDTO.setStudentId(studentId); // 保持原学号
        updateDTO.setPassword("Test123456"); // 保持原密码
        updateDTO.setName(newName);
        updateDTO.setPhone(newPhone);
        updateDTO.setEmail(newEmail);
        
        User updatedUser = userService.updateUser(userId, updateDTO);
        
        // Then: 返回的用户对象应该包含新的信息
        Assertions.assertThat(updatedUser.getName()).isEqualTo(newName);
        Assertions.assertThat(updatedUser.getPhone()).isEqualTo(newPhone);
        Assertions.assertThat(updatedUser.getEmail()).isEqualTo(newEmail);
        
        // And: 数据库中的数据也应该更新
        User dbUser = userRepository.findById(userId);
        Assertions.assertThat(dbUser).isNotNull();
        Assertions.assertThat(dbUser.getName()).isEqualTo(newName);
        Assertions.assertThat(dbUser.getPhone()).isEqualTo(newPhone);
        Assertions.assertThat(dbUser.getEmail()).isEqualTo(newEmail);
    }
    
    /**
     * 按学号修改密码和姓名
     */
    @Example
    @Transactional
    void passwordAndNameChangedByStudentId() {
        UserDTO userDTO = new UserDTO();
        // Full nanoTime rather than a remainder, so this id is much longer than those from
        // validStudentId.
        userDTO.setStudentId("2024" + System.nanoTime());
        userDTO.setPassword("Test123456");
        userDTO.setName("旧名字");
        User user = userService.register(userDTO);

        // Both update methods are keyed by student id and return the affected row count; 1 means
        // exactly the registered row matched.
        Assertions.assertThat(userRepository.updatePassword(userDTO.getStudentId(), "newHash")).isEqualTo(1);
        Assertions.assertThat(userRepository.updateUserName(userDTO.getStudentId(), "新名字")).isEqualTo(1);
        User dbUser = userRepository.findById(user.getId());
        // The value comes back exactly as passed, so updatePassword stores whatever string it is
        // given and does no hashing of its own.
        Assertions.assertThat(dbUser.getPassword()).isEqualTo("newHash");
        Assertions.assertThat(dbUser.getName()).isEqualTo("新名字");
    }
    
    /**
     * 生成有效的学号
     */
    @Provide
    Arbitrary<String> validStudentId() {
        // %06d pads to six digits, so 42 becomes "2024000042" and every id is ten characters
        // starting with 2024.
        return Arbitraries.integers()
                .between(0, 999999)
                .map(i -> String.format("2024%06d", i));
    }
    
    /**
     * 生成有效的姓名
     */
    @Provide
    Arbitrary<String> validName() {
        // Letters only, from 1 to 50 characters.
        return Arbitraries.strings()
                .alpha()
                .ofMinLength(1)
                .ofMaxLength(50);
    }
    
    /**
     * 生成有效的手机号
     * 使用固定的测试手机号
     */
    @Provide
    Arbitrary<String> validPhone() {
        // 使用固定的手机号
        return Arbitraries.just("13800138000");
    }
    
    /**
     * 生成有效的邮箱
     * 使用固定的测试邮箱
     */
    @Provide
    Arbitrary<String> validEmail() {
        // 使用固定的邮箱
        return Arbitraries.just("test@example.com");
    }
}
