/*
 * Issues and reads HMAC-signed JWTs. A token's subject is the student ID, with a userId claim, an
 * issue time and an expiry set expiration milliseconds ahead. Every read rebuilds the key from the
 * configured secret and re-verifies the signature, so a token signed with another secret or
 * already expired is rejected.
 */
package com.oblenix.campustrade.service;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class JwtService {

    @Value("${jwt.secret}")
    private String secret;

    /**
     * Milliseconds, because it is added to Date.getTime(); for example 3600000 sets expiry one
     * hour after issue.
     */
    @Value("${jwt.expiration}")
    private long expiration;

    public String generateToken(Long userId, String studentId) {
        Date now = new Date();
        return Jwts.builder()
                .subject(studentId)
                .claim("userId", userId)
                .issuedAt(now)
                .expiration(new Date(now.getTime() + expiration))
                .signWith(getKey())
                .compact();
    }

    /**
     * An expired, tampered or malformed token throws a JwtException subtype during parsing, and
     * that becomes false here, as does an IllegalArgumentException.
     */
    public boolean validateToken(String token) {
        try {
            parseClaims(token);
            return true;
        } catch (JwtException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Unlike validateToken, both getters let parse failures propagate as exceptions.
     */
    public Long getUserIdFromToken(String token) {
        return parseClaims(token).get("userId", Long.class);
    }

    public String getStudentIdFromToken(String token) {
        return parseClaims(token).getSubject();
    }

    private Claims parseClaims(String token) {
        return Jwts.parser().verifyWith(getKey()).build().parseSignedClaims(token).getPayload();
    }

    /**
     * Keys.hmacShaKeyFor rejects keys under 256 bits, so the secret needs at least 32 UTF-8 bytes;
     * the key is rebuilt on every call.
     */
    private SecretKey getKey() {
        return Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }
}
