/*
 * Holds one catalogue category as read-only values: its id, name, teacher name and teacher id,
 * description, whether it was bought, and the subscriptions offered for it. Each field is set once
 * in the constructor and is only read through the getters.
 */
package com.velrotia.darbukarhythms.ui;

import java.util.ArrayList;

/**
 * A catalogue category (a video course) as the server lists it.
 */
public class Category {
    private final int id;
    private final String name;
    private final String teacher;
    private final int teacherID;
    private final String description;
    private final boolean bought;
    /**
     * Kept as the very list passed in, not a copy, so a change made through getSubscriptions also
     * changes this category's list.
     */
    private final ArrayList<Subscription> subscriptions;

    public Category(int id, String name, String teacher, int teacherID, String description,
                    boolean bought, ArrayList<Subscription> subscriptions) {
        this.id = id;
        this.name = name;
        this.teacher = teacher;
        this.teacherID = teacherID;
        this.description = description;
        this.bought = bought;
        this.subscriptions = subscriptions;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The teacher's name, or "" when the category has none; never null. */
    public String getTeacher() {
        return teacher;
    }

    public int getTeacherID() {
        return teacherID;
    }

    public String getDescription() {
        return description;
    }

    public boolean isBought() {
        return bought;
    }

    /**
     * Returns the stored list object itself; callers that add or remove entries modify this
     * category.
     */
    public ArrayList<Subscription> getSubscriptions() {
        return subscriptions;
    }
}
