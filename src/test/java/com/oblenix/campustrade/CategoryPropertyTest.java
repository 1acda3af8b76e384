/*
 * Integration tests for the category tree and the schema script, run in a Spring context under the
 * test profile, with schema.sql applied before each test. One test checks the seeded tree: roots
 * equal the level-1 rows, and each level-2 row is among its parent's children with a level-1
 * parent. The two levels must also account for every category. The other test reruns the script
 * and expects existing rows to survive and seeded categories not to duplicate.
 */
package com.oblenix.campustrade;

import com.oblenix.campustrade.entity.Category;
import com.oblenix.campustrade.entity.User;
import com.oblenix.campustrade.repository.CategoryRepository;
import com.oblenix.campustrade.repository.UserRepository;
import com.oblenix.campustrade.service.CategoryService;

import java.util.List;

import javax.sql.DataSource;

import net.jqwik.api.Example;
import net.jqwik.spring.JqwikSpringSupport;

import org.junit.jupiter.api.Assertions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.jdbc.Sql;

/**
 * 分类和建表脚本测试
 */
@JqwikSpringSupport
@SpringBootTest
@ActiveProfiles("test")
@Sql(scripts = "/schema.sql", executionPhase = Sql.ExecutionPhase.BEFORE_TEST_METHOD)
public class CategoryPropertyTest {

    @Autowired
    private CategoryService categoryService;

    @Autowired
    private CategoryRepository categoryRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private DataSource dataSource;

    /**
     * 种子分类树：根分类为一级，二级分类挂在根分类下
     */
    @Example
    void seededCategoryTreeIsReadable() {
        List<Category> roots = categoryRepository.findRootCategories();
        Assertions.assertFalse(roots.isEmpty());
        // List equality needs the same order and field-wise equals from @Data, so both queries
        // must return the roots in the same order.
        Assertions.assertEquals(roots, categoryRepository.findByLevel(1));

        List<Category> children = categoryRepository.findByLevel(2);
        Assertions.assertFalse(children.isEmpty());
        for (Category child : children) {
            // contains uses the field-wise equals from @Data, so the child found by level must
            // match the row found by parent exactly.
            Assertions.assertTrue(categoryRepository.findByParentId(child.getParentId()).contains(child));
            Assertions.assertEquals(1, categoryService.getCategoryById(child.getParentId()).getLevel());
        }
        // Holds only while the seed has no categories below level 2.
        Assertions.assertEquals(roots.size() + children.size(), categoryRepository.findAll().size());
    }

    /**
     * 每次启动都执行建表脚本：已有数据保留，分类不重复插入
     */
    @Example
    void schemaRerunKeepsRows() {
        User user = new User();
        // The nanoTime suffix keeps the student ID unique, because the script keeps rows from
        // earlier runs.
        user.setStudentId("keep" + System.nanoTime());
        user.setPassword("password123");
        user.setName("测试用户");
        user.setRole("USER");
        userRepository.insert(user);
        int categoryCount = categoryRepository.findAll().size();

        // Runs the script outside the @Sql hook, the way a restart on an existing database would.
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);

        // Uses the id the insert set on user; a dropped table would make this lookup return null.
        Assertions.assertNotNull(userRepository.findById(user.getId()));
        Assertions.assertEquals(categoryCount, categoryRepository.findAll().size());
    }
}
