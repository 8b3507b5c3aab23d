/*
 * Holds a dictionary's name and database id. Equality and hashing use the name only, so two
 * instances with different ids but the same name are equal; getTable gives '_' plus the id, which
 * is '_0' when built without one.
 */
package com.garlelio.createdictionary.utilities;

import java.io.Serializable;
import java.util.Objects;

public class Dictionary implements Serializable {
    private String name;
    private long id;

    public Dictionary(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public Dictionary(String name) {
        this.name = name;
    }

    public Dictionary() { }

    public String getName() { return name; }
    public long getId() { return id; }
    public String getTable() { return "_" + id; }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) { return obj instanceof Dictionary && Objects.equals(((Dictionary) obj).getName(), this.name); }

    @Override
    public int hashCode() { return Objects.hashCode(name); }
}
