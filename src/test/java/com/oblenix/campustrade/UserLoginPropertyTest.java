/*
 * Checks login end to end against an in-memory H2 database in MySQL mode, with the schema script
 * rerun before each test method. Each property first registers a user with generated credentials
 * through the user service, then logs in with them and inspects the returned token with the JWT
 * service. Phone and email are the same fixed values in every try. One example covers an
 * unregistered student id and a token whose payload was swapped after signing.
 */
package com.oblenix.campustrade;

import com.oblenix.campustrade.dto.LoginDTO;
import com.oblenix.campustrade.dto.UserDTO;
import com.oblenix.campustrade.entity.User;
import com.oblenix.campustrade.exception.UnauthorizedException;
import com.oblenix.campustrade.repository.UserRepository;
import com.oblenix.campustrade.service.JwtService;
import com.oblenix.campustrade.service.UserService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import net.jqwik.api.Arbitraries;
import net.jqwik.api.Arbitrary;
import net.jqwik.api.Assume;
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
 * 用户登录属性测试
 * 测试登录功能的正确性属性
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
public class UserLoginPropertyTest {
    
    @Autowired
    private UserService userService;
    
    @Autowired
    private UserRepository userRepository;
    
    // Reads back and checks the tokens that login returns, and in the example also signs one
    // directly so that it can be tampered with.
    @Autowired
    private JwtService jwtService;
    
    /**
     * 属性: 登录验证往返一致性
     * 对于任何已注册的用户和正确的凭证,登录操作应该成功并返回有效的JWT令牌
     */
    @Property(tries = 100)
    @Transactional
    public void validCredentialsLoginSuccess(
            @ForAll("validStudentId") String studentId,
            @ForAll("validPassword") String password,
            @ForAll("validName") String name) {
        
        // 创建用户
        UserDTO userDTO = new UserDTO();
        userDTO.setStudentId(studentId);
        userDTO.setPassword(password);
        userDTO.setName(name);
        userDTO.setPhone("13800138000");
        userDTO.setEmail("test@example.com");
        
        userService.register(userDTO);
        
        // 使用正确的凭证登录
        LoginDTO loginDTO = new LoginDTO();
        loginDTO.setStudentId(studentId);
        loginDTO.setPassword(password);
        
        Map<String, Object> result = userService.login(loginDTO);
        
        // 验证登录成功
        Assertions.assertNotNull(result, "登录应该返回结果");
        Assertions.assertTrue(result.containsKey("token"), "结果应该包含token");
        Assertions.assertTrue(result.containsKey("user"), "结果应该包含用户信息");
        
        // 验证token有效
        String token = (String) result.get("token");
        Assertions.assertNotNull(token, "Token不应该为空");
        // Validity alone is not enough: the next checks require the token to carry a user id and
        // the exact student id that logged in, e.g. "2024123456".
        Assertions.assertTrue(jwtService.validateToken(token), "Token应该有效");
        
        // 验证token包含正确的用户信息
        Long userId = jwtService.getUserIdFromToken(token);
        Assertions.assertNotNull(userId, "Token应该包含用户ID");
        
        String tokenStudentId = jwtService.getStudentIdFromToken(token);
        Assertions.assertEquals(studentId, tokenStudentId, "Token中的学号应该匹配");
    }
    
    /**
     * 属性: 无效凭证登录失败
     * 对于任何错误的密码,登录操作应该失败
     */
    @Property(tries = 100)
    @Transactional
    public void invalidCredentialsLoginFails(
            @ForAll("validStudentId") String studentId,
            @ForAll("validPassword") String correctPassword,
            @ForAll("validPassword") String wrongPassword,
            @ForAll("validName") String name) {
        
        // 确保密码不同
        Assume.that(!correctPassword.equals(wrongPassword));
        
        // 创建用户
        UserDTO userDTO = new UserDTO();
        userDTO.setStudentId(studentId);
        userDTO.setPassword(correctPassword);
        userDTO.setName(name);
        userDTO.setPhone("13800138000");
        userDTO.setEmail("test@example.com");
        
        userService.register(userDTO);
        
        // 使用错误的密码登录
        LoginDTO loginDTO = new LoginDTO();
        // Both passwords come from the same provider and can be equal. The Assume above makes
        // jqwik skip such tries instead of failing them, so only real mismatches reach login.
        loginDTO.setStudentId(studentId);
        // assertThrows accepts RuntimeException or any subclass, so this property does not pin
        // down which exception a wrong password raises.
        loginDTO.setPassword(wrongPassword);
        
        // 验证登录失败
        Assertions.assertThrows(RuntimeException.class, () -> userService.login(loginDTO),
            "使用错误密码登录应该抛出异常");
    }
    
    /**
     * 属性: Token包含正确的用户信息
     * 对于任何成功登录,生成的JWT令牌应该有效并包含正确的用户ID
     */
    @Property(tries = 50)
    @Transactional
    public void tokenExpirationWorks(
            @ForAll("validStudentId") String studentId,
            @ForAll("validPassword") String password,
            @ForAll("validName") String name) {
        
        // 创建并登录用户
        UserDTO userDTO = new UserDTO();
        userDTO.setStudentId(studentId);
        userDTO.setPassword(password);
        userDTO.setName(name);
        userDTO.setPhone("13800138000");
        userDTO.setEmail("test@example.com");
        
        User user = userService.register(userDTO);
        
        LoginDTO loginDTO = new LoginDTO();
        loginDTO.setStudentId(studentId);
        loginDTO.setPassword(password);
        
        Map<String, Object> result = userService.login(loginDTO);
        String token = (String) result.get("token");
        
        // 验证新生成的token有效
        Assertions.assertTrue(jwtService.validateToken(token), "新生成的token应该有效");
        
        // 验证token包含正确的用户ID
        Long tokenUserId = jwtService.getUserIdFromToken(token);
        // Unlike the first property, this compares the token's id with the stored user's own id
        // rather than only checking that it is non-null. The token's expiry is not exercised here.
        Assertions.assertEquals(user.getId(), tokenUserId, "Token中的用户ID应该匹配");
    }
    
    /**
     * 未注册的学号登录被拒绝；被篡改的token无效
     */
    @Example
    @Transactional
    public void unknownStudentIdAndTamperedTokenAreRefused() {
        LoginDTO loginDTO = new LoginDTO();
        // Appending nanoTime makes a clash with a registered id very unlikely. Here login must
        // throw UnauthorizedException specifically, not just any RuntimeException.
        loginDTO.setStudentId("2024" + System.nanoTime());
        loginDTO.setPassword("password123");
        Assertions.assertThrows(UnauthorizedException.class, () -> userService.login(loginDTO));

        // split takes a regex, hence the escaped dot. The three parts of the signed token are its
        // header, payload and signature.
        String[] parts = jwtService.generateToken(2L, "2024000002").split("\\.");
        // The forged payload claims user 1 instead of user 2. It is encoded as unpadded URL-safe
        // Base64, the same form as a real JWT segment, so only its contents differ.
        String payload = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("{\"sub\":\"2024000001\",\"userId\":1}".getBytes(StandardCharsets.UTF_8));
        // The header and signature are the originals, so the rejection must come from the
        // signature no longer matching the swapped payload.
        Assertions.assertFalse(jwtService.validateToken(parts[0] + "." + payload + "." + parts[2]));
        // A string with no dot-separated parts must make validateToken return false rather than
        // throw.
        Assertions.assertFalse(jwtService.validateToken("not-a-token"));
    }
    
    @Provide
    Arbitrary<String> validStudentId() {
        // Numeric strings of 8 to 12 digits keep their first 6 digits behind "2024", so every id
        // has exactly 10 characters: "987654321" becomes "2024987654".
        return Arbitraries.strings()
            .numeric()
            .ofMinLength(8)
            .ofMaxLength(12)
            .map(s -> "2024" + s.substring(0, Math.min(6, s.length())));
    }
    
    @Provide
    Arbitrary<String> validPassword() {
        // Chaining alpha and numeric allows both letters and digits, with a length of 6 to 20.
        return Arbitraries.strings()
            .alpha()
            .numeric()
            .ofMinLength(6)
            .ofMaxLength(20);
    }
    
    @Provide
    Arbitrary<String> validName() {
        // Names are cut to at most 5 letters, so they run 2 to 5 long: "Abcdefg" becomes "Abcde",
        // and "Ab" stays as it is.
        return Arbitraries.strings()
            .alpha()
            .ofMinLength(2)
            .ofMaxLength(10)
            .map(s -> s.substring(0, Math.min(5, s.length())));
    }
}
