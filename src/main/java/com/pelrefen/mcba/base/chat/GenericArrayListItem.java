/*
 * Empty generic base type that lets conversation items share one list element type.
 */
package com.pelrefen.mcba.base.chat;

public class GenericArrayListItem <T> {
    public static <T> GenericArrayListItem<T> newInstance(Class<T> c) {
        return new GenericArrayListItem<>();
    }
}
