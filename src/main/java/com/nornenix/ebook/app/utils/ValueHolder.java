package com.nornenix.ebook.app.utils;

/**
 * The EventBus event: subscribers match on its name and read its value. getKey and getAction are
 * the same name.
 */
public class ValueHolder<T> {
    private String name;
    private T value;
    private Object[] values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return getName();
    }

    public String getAction() {
        return getName();
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public Object[] getValues() {
        return values;
    }

    public void setValues(Object... values) {
        this.values = values;
    }
}
