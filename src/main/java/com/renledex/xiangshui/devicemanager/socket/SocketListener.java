/*
 * Receives SocketHelper connection state changes and each chunk of received bytes.
 */
package com.renledex.xiangshui.devicemanager.socket;

import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;

public interface SocketListener {

    void onSocketStateChange(CONNECTION_STATE state);

    void handleData(byte[] bytes);
}
