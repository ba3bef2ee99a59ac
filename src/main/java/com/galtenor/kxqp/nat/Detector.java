/*
 * Abstract check: detect() reports a hit, and the name that the subclass sets becomes the warning
 * text.
 */
package com.galtenor.kxqp.nat;

public abstract class Detector {
    public final void setName(String name) {this.name = name;}
    private String name;
    public abstract boolean detect();
    public final String getName() {
        return name;
    }
}
