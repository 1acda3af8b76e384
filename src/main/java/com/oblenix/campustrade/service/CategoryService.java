/*
 * Looks up one category by id through the repository and returns whatever it finds; the category
 * test uses it to check a child's parent level.
 */
package com.oblenix.campustrade.service;

import com.oblenix.campustrade.entity.Category;
import com.oblenix.campustrade.repository.CategoryRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CategoryService {

    @Autowired
    private CategoryRepository categoryRepository;

    public Category getCategoryById(Long id) {
        return categoryRepository.findById(id);
    }
}
