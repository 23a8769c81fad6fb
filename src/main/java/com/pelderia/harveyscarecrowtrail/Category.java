package com.pelderia.harveyscarecrowtrail;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of scarecrows and the answers a user may guess for it. Read from JSON by Jackson and
 * from the categories and category_answers tables.
 */
public class Category {

    private Integer id;
    private String name;
    private List<String> answers = new ArrayList<>();

    public Category() {
    }

    public Category(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getAnswers() {
        return answers;
    }

    public void addAnswer(String answer) {
        answers.add(answer);
    }
}
