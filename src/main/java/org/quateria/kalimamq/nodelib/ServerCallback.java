/*
 * Declares what the node layer calls on the server side: message and snapshot handling, node
 * connect and disconnect notices, data delivery, vote completion and a public key check.
 * NodeWorker calls only putData, for non-JOIN messages read by the server.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;

public interface ServerCallback {
  public KMessage processNextMessage(KMessage kMessage);
  public void processSnapshot(SocketChannel socketChannel, KMessage kMessage);
  public void processSnapshot(SocketChannel socketChannel, String clientId, String snapShotData, boolean isLastFrame);
  public void nodeDisconnected(Node node);
  public void nodeConnected(Node node);
  public void putData(SocketChannel socketChannel, KMessage kMessage);
  public void onVoteDone(boolean isClient);
  public boolean publicKeyExist(String nodeDeviceId, String remotePublicKey, String devicePublicKey);
}
