/*
 * Callbacks a socket client raises on connect, on received data with its length, and on failure.
 */
package com.rennevex.knxaem.socket.interfaces;

/**
 * @description: callback for socket connection
 */
public interface SocketClientResponseInterface<T> {
    void onSocketConnect();
    void onSocketReceive(T data,int recvLen);
    void onSocketDisable(String error,int errorNum);
}
