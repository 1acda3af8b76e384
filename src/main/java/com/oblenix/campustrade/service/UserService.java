/*
 * Handles accounts: registration with a hashed password, login that returns a JWT together with
 * the user, profile reads that bundle a user with the reviews they received, and updates of
 * contact fields. Every lookup by id goes through getUser, which turns a missing row into
 * ResourceNotFoundException. JwtService builds the token from the user's id and student ID.
 */
package com.oblenix.campustrade.service;

import com.oblenix.campustrade.dto.LoginDTO;
import com.oblenix.campustrade.dto.UserDTO;
import com.oblenix.campustrade.entity.User;
import com.oblenix.campustrade.exception.ResourceNotFoundException;
import com.oblenix.campustrade.exception.UnauthorizedException;
import com.oblenix.campustrade.repository.ReviewRepository;
import com.oblenix.campustrade.repository.UserRepository;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class UserService {

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private ReviewRepository reviewRepository;

    @Autowired
    private JwtService jwtService;

    @Autowired
    private BCryptPasswordEncoder passwordEncoder;

    public User register(UserDTO userDTO) {
        // 检查学号是否已注册
        if (userRepository.findByStudentId(userDTO.getStudentId()) != null) {
            throw new RuntimeException("学号已被注册");
        }

        User user = new User();
        user.setStudentId(userDTO.getStudentId());
        // Only the BCrypt hash is stored; each encode uses a fresh salt, so the same password
        // gives a different hash each time.
        user.setPassword(passwordEncoder.encode(userDTO.getPassword()));
        user.setName(userDTO.getName());
        user.setPhone(userDTO.getPhone());
        user.setEmail(userDTO.getEmail());
        // Every self-registered account gets role USER.
        user.setRole("USER");
        userRepository.insert(user);
        return user;
    }

    public Map<String, Object> login(LoginDTO loginDTO) {
        User user = userRepository.findByStudentId(loginDTO.getStudentId());
        // An unknown student ID and a wrong password raise the same exception and message, so the
        // caller cannot tell which check failed. matches compares the plain input with the stored
        // hash.
        if (user == null || !passwordEncoder.matches(loginDTO.getPassword(), user.getPassword())) {
            throw new UnauthorizedException("学号或密码错误");
        }

        // The result map has two keys: token and user.
        Map<String, Object> result = new HashMap<>();
        result.put("token", jwtService.generateToken(user.getId(), user.getStudentId()));
        result.put("user", user);
        return result;
    }

    public Map<String, Object> getUserProfile(Long userId) {
        Map<String, Object> profile = new HashMap<>();
        // getUser runs first, so a missing user throws before the reviews query executes.
        profile.put("user", getUser(userId));
        profile.put("reviews", reviewRepository.findByRevieweeId(userId));
        return profile;
    }

    public User updateUser(Long userId, UserDTO userDTO) {
        User user = getUser(userId);
        // Only name, phone and email are overwritten, null values included; studentId, password
        // and role keep their stored values.
        user.setName(userDTO.getName());
        user.setPhone(userDTO.getPhone());
        user.setEmail(userDTO.getEmail());
        userRepository.update(user);
        // Re-reads the row so the returned user reflects what was actually stored.
        return userRepository.findById(userId);
    }

    private User getUser(Long userId) {
        User user = userRepository.findById(userId);
        if (user == null) {
            throw new ResourceNotFoundException("用户不存在");
        }
        return user;
    }
}
