package com.pelrefen.mcba.base.chat;

public class GenericArrayListItem <T> {
    public static <T> GenericArrayListItem<T> newInstance(Class<T> c) {
        GenericArrayListItem<T> t = new GenericArrayListItem<>();
        return t;
    }
}
