package com.rennevex.knxaem.socket.interfaces;

/**
 * @description: callback at disconnection
 */
public interface SocketCloseInterface {
    void onSocketDisconnection();
    /**
     * Separate callbacks let a full disconnect and an input-only shutdown be told apart.
     */
    void onSocketShutdownInput();
}
