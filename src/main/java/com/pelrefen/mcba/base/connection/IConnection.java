/*
 * Contract for a connection that produces a response object on request.
 */
package com.pelrefen.mcba.base.connection;

public interface IConnection {
    Object getResponse();
}
