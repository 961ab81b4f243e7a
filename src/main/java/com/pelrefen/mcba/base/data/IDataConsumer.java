/*
 * Callback contract for objects that receive a fetched response as an untyped Object.
 */
package com.pelrefen.mcba.base.data;

public interface IDataConsumer {
    void consumeData(Object data);
}
