/*
 * Debug consumer that prints whatever data it receives to standard output.
 */
package com.pelrefen.mcba.base.data;

public class DataConsumer implements IDataConsumer{

    @Override
    public void consumeData(Object data) {
        System.out.println("data: " + data);
    }
}
