/*
 * Checks registration against the same in-memory H2 setup, with the schema script rerun before
 * each test method. The property registers generated users and then reads each one back through
 * the repository by student id to confirm what was stored. The example registers one fixed user
 * twice to check the duplicate rule. The providers at the bottom match those of the login property
 * test.
 */
package com.oblenix.campustrade;

import com.oblenix.campustrade.dto.UserDTO;
import com.oblenix.campustrade.entity.User;
import com.oblenix.campustrade.repository.UserRepository;
import com.oblenix.campustrade.service.UserService;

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
import org.springframework.test.context.jdbc.Sql;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户注册属性测试
 * 测试注册功能的正确性属性
 */
@JqwikSpringSupport
@SpringBootTest(properties = {
    "spring.datasource.url=jdbc:h2:mem:testdb;MODE=MySQL;DB_CLOSE_DELAY=-1;DB_CLOSE_ON_EXIT=FALSE",
    "spring.datasource.driver-class-name=org.h2.Driver",
    "spring.datasource.username=sa",
    "spring.datasource.password=",
    "spring.sql.init.mode=never"
})
@Sql(scripts = "/schema.sql", executionPhase = Sql.ExecutionPhase.BEFORE_TEST_METHOD)
public class UserRegistrationPropertyTest {
    
    @Autowired
    private UserService userService;
    
    // Reads users back independently of the service, so the checks below see what was actually
    // persisted.
    @Autowired
    private UserRepository userRepository;
    
    /**
     * 属性: 注册创建用户并持久化
     * 对于任何有效的注册信息(包括学号、密码、姓名、联系方式),系统应该创建新用户并将其持久化到数据库
     */
    @Property(tries = 100)
    @Transactional
    public void registrationCreatesUser(
            @ForAll("validStudentId") String studentId,
            @ForAll("validPassword") String password,
            @ForAll("validName") String name) {
        
        // 准备注册数据
        UserDTO userDTO = new UserDTO();
        userDTO.setStudentId(studentId);
        userDTO.setPassword(password);
        userDTO.setName(name);
        userDTO.setPhone("13800138000");
        userDTO.setEmail("test@example.com");
        
        // 执行注册
        User createdUser = userService.register(userDTO);
        
        // 验证用户已创建
        Assertions.assertNotNull(createdUser, "注册应该返回用户对象");
        // A non-null id shows that an id was assigned during registration, rather than the service
        // only building the object.
        Assertions.assertNotNull(createdUser.getId(), "用户应该有ID");
        
        // 验证用户已持久化
        User foundUser = userRepository.findByStudentId(studentId);
        Assertions.assertNotNull(foundUser, "数据库中应该存在该用户");
        Assertions.assertEquals(studentId, foundUser.getStudentId(), "学号应该匹配");
        Assertions.assertEquals(name, foundUser.getName(), "姓名应该匹配");
        // Role is never set on the DTO, so "USER" must come from register's default.
        Assertions.assertEquals("USER", foundUser.getRole(), "默认角色应该是USER");
        
        // 验证密码已加密
        Assertions.assertNotNull(foundUser.getPassword(), "密码应该被保存");
        // Only inequality with the plain password is checked. The stored form itself is not pinned
        // down.
        Assertions.assertNotEquals(password, foundUser.getPassword(), "密码应该被加密");
    }
    
    /**
     * 已注册的学号被拒绝
     */
    @Example
    @Transactional
    public void takenStudentIdIsRefused() {
        UserDTO userDTO = new UserDTO();
        // Phone and email are left unset here, so the first register call must accept them missing
        // for this example to reach the duplicate check.
        userDTO.setStudentId("2024" + System.nanoTime());
        userDTO.setPassword("password123");
        userDTO.setName("测试用户");
        userService.register(userDTO);

        // Reusing the same DTO repeats the student id exactly. The check compares the exact
        // message text, so changing that message breaks this test.
        RuntimeException e = Assertions.assertThrows(RuntimeException.class, () -> userService.register(userDTO));
        Assertions.assertEquals("学号已被注册", e.getMessage());
    }
    
    @Provide
    Arbitrary<String> validStudentId() {
        // This is the same generator as in the login test and yields 10-character ids such as
        // "2024012345".
        return Arbitraries.strings()
            .numeric()
            .ofMinLength(8)
            .ofMaxLength(12)
            .map(s -> "2024" + s.substring(0, Math.min(6, s.length())));
    }
    
    @Provide
    Arbitrary<String> validPassword() {
        return Arbitraries.strings()
            .alpha()
            .numeric()
            .ofMinLength(6)
            .ofMaxLength(20);
    }
    
    @Provide
    Arbitrary<String> validName() {
        return Arbitraries.strings()
            .alpha()
            .ofMinLength(2)
            .ofMaxLength(10)
            .map(s -> s.substring(0, Math.min(5, s.length())));
    }
}
