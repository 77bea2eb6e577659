/*
 * Lets TEAPacket pass decoded packets up and encoded packets down to a transport.
 */
package com.cytetix.security;

import java.io.IOException;

public interface TeaPacketCallback {
    void TeapacketRcvdPacket(byte[] packet) throws InterruptedException;

    void TeapacketSendPacket(byte[] packet) throws IOException;
}
