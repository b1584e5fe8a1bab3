/*
 * Reassembles length-prefixed messages from raw socket reads and hands them to consumer threads.
 * dataReceived copies each read into a NodeDataEvent list and wakes the single run loop. That loop
 * appends the bytes to a per-channel buffer, cuts out complete frames, answers AYT heartbeats on
 * the spot, and decrypts or builds the other frames into KMessage objects. These go onto the
 * "priority" or "memcaches" queue, each drained by its own MessageEventConsumer thread calling
 * processNextMessage, which passes data to a callback or completes the join handshake. stop() sets
 * the shared stopped flag and wakes or interrupts the waiting threads.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.quateria.kalimamq.message.BytesArray;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.util.Logger;
import org.quateria.util.crypto.rsa.RSAUtil;

public class NodeWorker implements Runnable {
  /**
   * FIFO shared by the threads calling dataReceived and the run loop; it is also the wait/notify
   * monitor, so each access is synchronized on it.
   */
  private List<NodeDataEvent> dataEvents = new LinkedList<>();
  /**
   * Received bytes per channel that do not yet form a whole frame; used only inside run.
   */
  private HashMap<SocketChannel, byte[]> pendingData = new HashMap<>();
  private Node node;
  private ServerCallback serverCallback;
  private ClientCallback clientCallback;
  private CloneCallback cloneCallback;

  /**
   * run looks up only "priority" and "memcaches", so both must be registered, which the
   * constructor does.
   */
  private ConcurrentHashMap<String, MessageEventConsumer> consumers = new ConcurrentHashMap<>();
  private List<Thread> consumerThreads = new CopyOnWriteArrayList<>();

  private volatile boolean stopped = false;
  private Logger logger;

  public NodeWorker(Node node){
    // Consumer threads start here, before node and logger are set; they reach node and logger only
    // after taking an event from their queue. Priorities 10 and 1 are Thread's maximum and
    // minimum.
    this.addMessageConsumer("priority", new LinkedBlockingQueue<>(), 10);
    this.addMessageConsumer("memcaches", new LinkedBlockingQueue<>(), 1);
    setNode(node);
    logger = node.getLogger();
  }

  @Override
  public void run() {
    while (!stopped) {
      NodeDataEvent dataEvent;
      // Wait for data events queued by dataReceived; stop() or an interrupt ends the worker
      synchronized (dataEvents) {
        while (dataEvents.isEmpty()) {
          // Checking the flag inside the wait loop lets the notifyAll in stop() end the thread
          // instead of waiting again.
          if (stopped) return;
          try {
            dataEvents.wait();
          } catch (InterruptedException e) {
            logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "main loop InterruptedException");
            logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
            Thread.currentThread().interrupt();
            return;
          }
        }
        dataEvent = dataEvents.remove(0);
      }
      try {
        // process the data
        byte[] bs = pendingData.get(dataEvent.socket);
        if (bs == null) {
          pendingData.put(dataEvent.socket, dataEvent.data);
        } else {
          // append dataEvent.data to existing pendingData bytes
          pendingData.put(dataEvent.socket, BytesArray.concatByteArrays(bs, dataEvent.data));
        }
        bs = pendingData.get(dataEvent.socket);
        boolean nextMsg = true;
        while (nextMsg) {
          if (bs.length >= 4) {
            // The prefix is a big-endian int giving the total frame length, prefix included; bytes
            // 00 00 00 11 give 17, so the body is bytes 4 to 16.
            int nextMsgLen = ByteBuffer.wrap(bs, 0, 4).getInt();
            // A length below 4 cannot even cover its own prefix, so the whole buffer for this
            // channel is dropped.
            if (nextMsgLen < 4) {
              logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "invalid message length=" + nextMsgLen);
              bs = new byte[0];
              nextMsg = false;
            } else if (bs.length >= nextMsgLen) {
              // A frame of exactly 17 bytes is read as a heartbeat and built unencrypted; if its
              // first frame is not AYT it is dropped without a reply.
              if (nextMsgLen == 17) {
                // received AYT - other side is alive!
                KMessage heartbeat = KMessage.build(Arrays.copyOfRange(bs, 4, nextMsgLen));
                bs = Arrays.copyOfRange(bs, nextMsgLen, bs.length);
                byte frame0 = heartbeat.getFrame(0)[0];
                if (frame0 == KMessage.AYT ) {
                  logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.VERB, "AYT received");
                  byte[][] frames = new byte[1][1];
                  frames[0][0] = KMessage.IHY;
                  KMessage ihyMessage = new KMessage(frames);
                  // On the server side the reply is sent only while the server still has the
                  // channel; on the client side it goes out through the NioClient that read it.
                  if ( dataEvent.isReadByaServer ) {
                    // we have a client
                    if (this.node.getNioServer().hasChannel(dataEvent.socket))
                      this.node.getNioServer().sendBuffer(dataEvent.socket, ihyMessage.getBytes());
                  } else {
                    dataEvent.nioClient.sendBuffer(ihyMessage.getBytes(), false);
                  }
                }
              } else {
                try {
                  // 1st get the device id of the socket
                  byte[] sKey = null;
                  byte[] iv = null;
                  // Server side finds the session key and IV through the channel's device id.
                  // Client side uses the values stored on the NioClient when the join response was
                  // handled.
                  String deviceId = node.getDeviceId(dataEvent.socket);
                  if (dataEvent.isReadByaServer) {
                    // we have a client on the server side
                    sKey = this.node.getNioServer().socketSessionKeyMap.get(deviceId);
                    iv = this.node.getNioServer().socketIVMap.get(deviceId);
                  } else {
                    sKey = dataEvent.nioClient.sessionKey;
                    iv = dataEvent.nioClient.ivBytes;
                  }
                  KMessage kMessage;
                  // Without a session key, as before the join completes, the body is read as
                  // plaintext; decrypt gets the whole frame including the prefix, build only bytes
                  // from 4 on.
                  if (sKey != null) {
                    kMessage = KMessage.decrypt(sKey, iv, Arrays.copyOfRange(bs, 0, nextMsgLen), logger);
                  } else {
                    kMessage = KMessage.build(Arrays.copyOfRange(bs, 4, nextMsgLen));
                  }
                  // The buffer moves past this frame before dispatch, so the continue below goes
                  // on to the next frame.
                  bs = Arrays.copyOfRange(bs, nextMsgLen, bs.length);
                  if (KMessage.sameVersion(kMessage.getFrame(KMessage.FRAME_TYPE)[0])) {
                    if ( kMessage.getType() == KMessage.REQUEST_PUB){
                      clientCallback.putRequestData(dataEvent.socket, kMessage);
                      // REQUEST_PUB messages skip the queues and go to clientCallback on this
                      // thread.
                      continue;
                    }
                    // PUB, LEADER_PUB and SNAPSHOTRESP take their address frame as topic. Any
                    // topic other than "priority" lands on the "memcaches" queue, while an address
                    // literally "priority" lands on the priority queue.
                    String topic = "priority";
                    if ((kMessage.getType() == KMessage.PUB) || (kMessage.getType() == KMessage.LEADER_PUB) || (kMessage.getType() == KMessage.SNAPSHOTRESP))
                      topic = new String(kMessage.getFrame(KMessage.FRAME_ADDRESS));
                    MessageEvent msgEvt = new MessageEvent(topic, dataEvent.socket, kMessage, dataEvent.isReadByaServer, dataEvent.nioClient);
                    consumers.get(topic.equals("priority") ? "priority" : "memcaches").getBlockingQueue().add(msgEvt);
                  } else {
                    // different major version
                    clientCallback.onNewVersion(kMessage.getMajver(), kMessage.getMinver());
                  }
                } catch (Exception e) {
                  // On failure the rest of this channel's buffer is dropped; the empty buffer ends
                  // the loop, and the later put stores an empty array over the null.
                  logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR,"processDataEvent Exception localAddr="+dataEvent.socket.getLocalAddress()+
                      " remoteAddr="+dataEvent.socket.getRemoteAddress());
                  logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
                  logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR,"dataSize="+nextMsgLen);
                  bs = new byte[0];
                  pendingData.put(dataEvent.socket, null);
                }
              }
            } else {
              // Incomplete frame: its bytes are kept until more data arrives.
              nextMsg = false;
            }
          } else {
            nextMsg = false;
          }
        }
        // Stores the leftover, such as the first part of the next frame.
        pendingData.put(dataEvent.socket, bs);
      } catch (Exception e) {
        logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "main loop Exception");
        logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
      }
    }
  }

  /**
   * Copies the buffer's remaining bytes, advancing its position. A null nioClient marks data read
   * by the server. It returns true in every case.
   */
  public boolean dataReceived(SocketChannel socket, ByteBuffer dataBuffer, int numRead, NioClient nioClient) {
    // queue the data for processing
    synchronized (dataEvents) {
      byte[] rspData = new byte[dataBuffer.remaining()];
      logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.VERB,"dataReceived rspData.length="+rspData.length);
      dataBuffer.get(rspData);
      if (nioClient == null)
        dataEvents.add(new NodeDataEvent(rspData, socket, true));
      else
        dataEvents.add(new NodeDataEvent(rspData, socket, false, nioClient));
      dataEvents.notifyAll();
    }
    return true;
  }

  public Node getNode() {
    return node;
  }

  public void setNode(Node node) {
    this.node = node;
  }

  public void setServerCallBack(ServerCallback serverCallback) {
    this.serverCallback = serverCallback;
  }

  public void setClientCallBack(ClientCallback clientCallback){
    this.clientCallback = clientCallback;
  }

  public void setCloneCallback(CloneCallback cloneCallback){
    this.cloneCallback = cloneCallback;
  }

  /**
   * Runs on consumer threads. Non-JOIN messages go to serverCallback when read by the server and
   * that callback is set, otherwise to cloneCallback if set, otherwise nowhere.
   */
  public void processNextMessage(MessageEvent msgEvt){
    try {
      KMessage kMessage = msgEvt.getkMessage();
      if (kMessage.getType() != KMessage.JOIN ) {
        if (msgEvt.isReadByAServer()&&(serverCallback!=null))
          serverCallback.putData(msgEvt.getChannel(), msgEvt.getkMessage());
        else
          if (cloneCallback != null) cloneCallback.putData(msgEvt.getChannel(), msgEvt.getkMessage());
        return;
      }
      if (msgEvt.isReadByAServer()) {
        // A join request is accepted only with exactly five frames; the device id is mapped to its
        // channel before node.joinRes answers.
        if (kMessage.getFrame(KMessage.FRAME_SUB_TYPE)[0] == KMessage.JOIN_REQ && kMessage.getFrames().length == 5){
          logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.DEBUG, "receive joinReq public key=" + kMessage.getBase64PublicKey() + " deviceId=" + kMessage.getDeviceId());
          node.getNioServer().socketDevIdMap.put(kMessage.getDeviceId(), msgEvt.getChannel());
          node.joinRes(msgEvt.getChannel(), kMessage.getBase64PublicKey(), new String(kMessage.getFrame(KMessage.FRAME_SERIALID)), kMessage.getDeviceId());
        }
      } else {
        // client received a join response
        if (kMessage.getFrame(KMessage.FRAME_SUB_TYPE)[0] != KMessage.JOIN_RES) return;
        logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.DEBUG,"receive joinRes public key=" + kMessage.getBase64PublicKey() + " deviceId=" + kMessage.getDeviceId());
        byte[] sessionKey, iv;
        // In production the session key and IV arrive RSA-encrypted and are decrypted with
        // node.privateKey; otherwise fixed values from the config are used.
        if (node.productionMode) {
          sessionKey = RSAUtil.decrypt(kMessage.getFrame(KMessage.FRAME_SESSION_KEY), node.privateKey);
          iv = RSAUtil.decrypt(kMessage.getFrame(KMessage.FRAME_IV), node.privateKey);
        } else {
          sessionKey = node.loadConfig.getAesDevelopementModeKey();
          iv = node.loadConfig.getAesDevelopementModeIV();
        }
        NioClient nioClient = msgEvt.getNioClient();
        if (nioClient != null) {
          // Once sessionKey is set here, run decrypts later frames on this connection.
          nioClient.destDeviceId = kMessage.getDeviceId();
          nioClient.sessionKey = sessionKey;
          nioClient.ivBytes = iv;
          nioClient.onJoined();
          if (cloneCallback!=null) cloneCallback.onJoined(msgEvt.getChannel());
        }
      }
    } catch (Exception e) {
      logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
    }
  }

  /**
   * A second call with the same topic replaces the map entry but leaves the old thread running on
   * its own queue; a priority outside 1 to 10 makes setPriority throw.
   */
  public void addMessageConsumer(String topic, BlockingQueue<MessageEvent> blockingQueue, int priority){
    MessageEventConsumer messageEventConsumer = new MessageEventConsumer(blockingQueue);
    this.consumers.put(topic, messageEventConsumer);
    Thread consumerThread = new Thread(messageEventConsumer);
    consumerThread.setPriority(priority);
    consumerThreads.add(consumerThread);
    consumerThread.start();
  }

  public class MessageEventConsumer implements Runnable {
    private BlockingQueue<MessageEvent> messageQueue;

    public MessageEventConsumer(BlockingQueue<MessageEvent> blockingQueue) {
      this.messageQueue = blockingQueue;
    }

    public void run() {
      while (!stopped) {
        try {
          // take blocks until an event arrives; the interrupt from stop() ends the wait, and a
          // thread busy processing exits on the flag afterwards.
          processNextMessage(messageQueue.take());
        } catch (InterruptedException e) {
          logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "MessageEventConsumer loop InterruptedException");
          logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
          Thread.currentThread().interrupt();
          return;
        }
      }
    }

    public BlockingQueue<MessageEvent> getBlockingQueue(){
      return this.messageQueue;
    }

  }


  /**
   * Ends the worker and its consumers, waking them where they wait.
   */
  public void stop() {
    // volatile so the run loop and every consumer thread see the change.
    this.stopped = true;
    synchronized (dataEvents) {
      dataEvents.notifyAll();
    }
    for (Thread consumerThread : consumerThreads) consumerThread.interrupt();
  }
}
