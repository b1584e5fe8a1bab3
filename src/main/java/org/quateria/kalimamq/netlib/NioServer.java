package org.quateria.kalimamq.netlib;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

/**
 * Non-blocking TCP server on a single selector thread. Other threads never change selector
 * interest ops directly: they queue a ChangeRequest and data in pendingWrites, then wake the
 * selector, and run() applies the change before its next select().
 */
public class NioServer implements Runnable
{
  private int maxBufferSize = 8192;                             // maximum size of a single outgoing message
    private int port;
    private Selector selector;
    private ServerSocketChannel serverChannel;
    Node node;
    ConcurrentHashMap<SocketChannel, Boolean> awaitingResponse = new ConcurrentHashMap<SocketChannel, Boolean>();
    ConcurrentHashMap<SocketChannel, Date> heartbeatDeadlines = new ConcurrentHashMap<SocketChannel, Date>();
    private volatile boolean stopped = false;
    private AtomicBoolean activity = new AtomicBoolean(false);
    
    // A list of SocketChanges we want to change
    private final List<ChangeRequest> changeRequests = new LinkedList<ChangeRequest>();
    
    // Map a SocketChannel to a list of ByteBuffer instances
    private final Map<SocketChannel,List<ByteBuffer>> pendingWrites = new HashMap<SocketChannel, List<ByteBuffer>>();
    
    public ConcurrentHashMap<String,byte[]> socketSessionKeyMap; 
    public ConcurrentHashMap<String,byte[]> socketIVMap;
    public ConcurrentHashMap<String,SocketChannel>  socketDevIdMap; 
    Logger logger;
    
    public NioServer(int port, Node node) throws IOException
    {
      this.port = port;
      logger = node.getLogger();
      selector = createSelector();
      this.node = node;      
      logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.INFO, "NEW SERVER port ServerSocketChannel:" + port);
     
		// Notary nodes may send messages up to 16384 bytes; every other node is limited to 8192.
		// The limit is checked only in sendBuffer.
		if ( node.isNotaryNode() ) maxBufferSize = 16384;  
		logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.INFO, "isNotaryNode " + node.isNotaryNode() );
		
        socketSessionKeyMap = new ConcurrentHashMap<String,byte[]>();  //thread safe
        socketIVMap = new ConcurrentHashMap<String,byte[]>();  //thread safe
        socketDevIdMap = new ConcurrentHashMap<String,SocketChannel>();//thread safe
     
    }

    /**
     * Opens the selector and binds the server channel to the port. On IOException it logs, closes
     * the selector and the server channel, and throws it to the caller.
     */
    private Selector createSelector() throws IOException
    {
      Selector s = null;
    try
    {
      
        // selector instance for a channel by invoking the open( ) method of this class
        s = SelectorProvider.provider().openSelector();

        // create a new server-socket channel by invoking the open( ) method of this class
        serverChannel = ServerSocketChannel.open();

        // adjusts this channels blocking mode
        serverChannel.configureBlocking(false);

 	 	InetSocketAddress isa = new InetSocketAddress(this.port);
        serverChannel.socket().bind(isa);

        // Register the server socket channel, indicating an interest in 
        // accepting new connections
        serverChannel.register(s, SelectionKey.OP_ACCEPT);
    }
    catch (IOException x)
    { 
      logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, "initSelector IOException");
      logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, x);
      if (s != null) 
		{
          try 
		  { 
            s.close();
          } 
          catch (IOException e) 
		   {
             logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, "initSelector IOException during s.close");
             logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, e);
           }
        }
      if (serverChannel != null)
        serverChannel.close();
      throw x;
    }
    return s;
  }

  /**
   * A channel counts as ours only while it is registered with this selector. After close() cancels
   * the key, this returns false, which lets the heartbeat thread stop sending.
   */
  public boolean hasChannel(SocketChannel socket)
  {
	if (socket==null) return false;
	if (socket.keyFor(this.selector)!=null)	
		return true;
	else 
		return false;
  }
  	
  
	public void run() 
	{
		while (!stopped) 
		{
			// Changes are applied under the same lock that sendBuffer uses to add them, so a
			// request can't be lost between the loop and clear().
			synchronized (this.changeRequests) 
			{
				for (ChangeRequest change : this.changeRequests) 
				{
					
					if (!change.socket.isOpen())
					{
						logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.DEBUG, "Server : Connection isn't established");
					}
					else
					{
	
						switch (change.type) 
						{
							// Type 2 means "change interest ops", the only type that sendBuffer
							// queues.
							case 2 :
                              SelectionKey key = change.socket.keyFor(selector);
						      if (key.isValid() )
                              key.interestOps(change.ops);
							break;
						} // end switch
					}
				} // end for
				this.changeRequests.clear();
			} // end sync

			try 
			{
				// Blocks until there is I/O or a wakeup() from sendBuffer. A request queued during
				// select() is picked up on the next pass because of that wakeup.
				this.selector.select();
				
			} 
			catch (IOException x) 
			{
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, "selector loop IOException");
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, x);
			}
			catch (Exception e) 
            {
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, "selector loop Exception");
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, e);
            }

			Iterator<SelectionKey> selectedKeys = this.selector.selectedKeys().iterator();
	
			while (selectedKeys.hasNext()) 
			{
			  SelectionKey key = selectedKeys.next();
			  try
			  {
				  // The key is removed before it is handled; otherwise the selector would report
				  // it again on the next pass.
				  selectedKeys.remove();

				  if (!key.isValid()) 
				  {
					continue;
				  }
 				  if (key.isAcceptable()) 
				  {
					this.accept(key);
				  } 
				  else if (key.isReadable()) 
				  {
					  // the key's channel has bytes to be read
					this.read(key);
				  } 
				  else if (key.isWritable()) 
				  {
					this.write(key);
				  }
			  }
			  catch (Exception e) 
	          {
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, "main loop Exception");
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, e);
					// Any failure while handling a client key drops the whole connection, including
					// its queued writes and heartbeat state; a failed accept leaves the server open.
					if (key.channel() instanceof SocketChannel)
						close((SocketChannel) key.channel());
	
	          }
			} // END while (selectedKeys.hasNext())
		
		} // end while !stopped

		// Once stopped, the port and the selector are released.
		try
		{
			this.selector.close();
			this.serverChannel.close();
		}
		catch (IOException e)
		{
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, e);
		}
	}
	
	
    /**
     * The process exits with status -1 if no read has happened for a whole minute. Each check
     * clears the flag, so there must be at least one read per 60 s window or the process stops.
     */
    public void runWatchdog() {
        new Thread(new Runnable() { 
            public final void run() {
                while (true) {
                    try {
                        Thread.sleep(1000*60);
                        if (!activity.get()) {
                            logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, "server is dead, reboot process");
                            System.exit(-1);
                        }
                        activity.set(false);
                    } catch (InterruptedException ie) {
                        logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, "watchdog loop error " + ie.getLocalizedMessage());
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }).start();
    }
    
    
    public void accept(SelectionKey key)
	throws IOException 
	{
    	// For an accept to be pending the channel must be a server socket channel
		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

		// Accept the connection and make it non-blocking
		final SocketChannel clientChannel = serverSocketChannel.accept();
		clientChannel.configureBlocking(false);
		// 1 MiB socket buffers, the same size as the per-read buffer in read().
		clientChannel.socket().setSendBufferSize(1 << 20);
		clientChannel.socket().setReceiveBufferSize(1 << 20);
	    clientChannel.socket().setKeepAlive(false);
	    clientChannel.socket().setReuseAddress(true);
	    clientChannel.socket().setSoLinger(false, 0);
        clientChannel.socket().setSoTimeout(0);
	    clientChannel.socket().setTcpNoDelay(true);
	    // Register the new SocketChannel with our Selector, indicating
		// we'd like to be notified when there's data waiting to be read
		clientChannel.register(this.selector, SelectionKey.OP_READ);

		if (this.node.getServerCallBack() != null)
		  this.node.getServerCallBack().nodeConnected(new Node("nodeName",clientChannel,logger));
        
		final NioServer server = this;
		
		// The entry starts out false, so the first heartbeat check can't close the channel before
		// any AYT has been sent.
		awaitingResponse.put(clientChannel, false);        
        // One heartbeat thread per connection. It sends an AYT (one-byte message with value 6),
        // and if a later pass finds the previous AYT still unanswered past its deadline, it closes
        // the channel.
        Thread t = new Thread()
        {
          public final void run()
		  {
			// Send an AreYouThere message right away, then one every keepalive interval.
		    byte[][] aytFrames = new byte[1][1];    
		    aytFrames[0][0] = KMessage.AYT;
		    KMessage aytMessage = new KMessage(aytFrames);

		    if (server.hasChannel(clientChannel))
			sendBuffer(clientChannel, aytMessage.getBytes());
			  
			try
		    {
			  sleep(Node.KEEPALIVE_INTERVAL);
			}
			catch (Exception e)
	        {
			  logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, "startHearbit Exception");
			  logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, e);
			}

			while (clientChannel.isConnected())
			{
			  if (awaitingResponse.get(clientChannel)!=null &&
				  Boolean.TRUE.equals(awaitingResponse.get(clientChannel)) &&
				  heartbeatDeadlines.get(clientChannel)!=null &&
				  new Date().after(heartbeatDeadlines.get(clientChannel)))
			  {
				// no answer to the previous AYT: drop the connection
			    logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.DEBUG, "No heartbit response, close channel");
		        if (server.hasChannel(clientChannel))
			    close(clientChannel);
				return;
			  }
			  // The flag is set before sending, and any read with numRead > 0 clears it. Since the
			  // deadline is "now", an unanswered AYT makes the channel time out on the next pass
			  // after KEEPALIVE_INTERVAL.
			  setAwaitingIhy(clientChannel, true);
			  heartbeatDeadlines.put(clientChannel, new Date());   
			  
			  if (server.hasChannel(clientChannel))
					sendBuffer(clientChannel, aytMessage.getBytes());
					
			  logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.VERB, "Sending AYT to " + node.serverPort);
			
			  try
			  {
				 sleep(Node.KEEPALIVE_INTERVAL);
			  }
			  catch (Exception e)
	          {
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, "startHearbit Exception during sleep");
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, e);
			  }
			}
        }
        };
       t.start();
  }
    
	private void read(SelectionKey key)
		throws IOException 
	{

        activity.set(true);
        // retrieve the SocketChannel associate to the key
        SocketChannel clientChannel = (SocketChannel) key.channel();

        // A new 1 MiB buffer is allocated on every read, and a message larger than that arrives
        // across several reads. handleRead receives the flipped buffer plus numRead.
        ByteBuffer readBuffer = ByteBuffer.allocate(1024*1024);

        int numRead = clientChannel.read(readBuffer);
    
        if (numRead > 0) 
		{
		  setAwaitingIhy(clientChannel, false);
		}

        readBuffer.flip();
        
        // -1 means the peer reached end of stream. A node that rejects the data also causes a
        // close.
        if (numRead == -1 || 
          (this.node!=null && !this.node.handleRead(clientChannel, readBuffer, numRead))) 
		{
  	        // the remote client closed the connection cleanly.
            // Cancel the  SelectionKey, close the channel and traffic line
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.DEBUG, "Read error, close channel numRead="+numRead);
			close(clientChannel);
        }
	} // end of read method

    
    public String toString(ByteBuffer bb)
    {
        String res = "";
        // This formats the whole backing array, not just position to limit, and it fails on
        // buffers without an accessible array.
        for(byte b:bb.array())
        res += String.format("%02X", b) + " ";
        return res;
    }
    
  	private void write(SelectionKey key) throws Exception
	{
      // Retrieve the SocketChannel associated with the key
      SocketChannel socketChannel = (SocketChannel) key.channel();
   
      // The locks are taken in the order sendBuffer takes them, since the read below may close
      // the channel, which takes changeRequests.
      synchronized (this.changeRequests)
      {
      synchronized (this.pendingWrites) 
	  {
        // Test whether is an entry in this map for the given key 
        List<ByteBuffer> queue = this.pendingWrites.get(socketChannel);
		if (queue == null) return;
		
        // After every 100 buffers written, it reads once so incoming traffic is served during a
        // long flush. This read runs while both locks are held.
        int z = 0;
		while(!queue.isEmpty()) 
		{
          ByteBuffer buf = queue.get(0);
          socketChannel.write(buf);
		  // This is a partial write caused by a full socket buffer. The rest stays at the head of
		  // the queue and OP_WRITE stays set.
		  if (buf.remaining() > 0) 
		  {
            break;
          }
		  queue.remove(0);
		  z++;
          if (z == 100) 
		  { 
			// don't want to lock execution on too high level 
            read(key);
            z = 0;
          }
       }
       if(key.isValid()) 
	   {
		 if(queue.isEmpty()) 
		 {
           // We wrote away all data, so we're no longer interested
           // in writing on this socket. Switch back to waiting for
           // data.
           key.interestOps(SelectionKey.OP_READ);
         }
       }
    }
      }
	
  }
    
    
  public void sendBuffer(SocketChannel socketChannel, byte[] data) 
  {
      // Oversized data is dropped with only a log entry, and the caller is not told. The message
      // text says 16Ko, but the real limit is maxBufferSize.
      if (data.length>this.maxBufferSize) 
     { 
      logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.WARNING, "sendBuffer messages size can't exceed 16Ko"
        + " data.length=" + data.length);
      return;
     }
	// And queue the data we want written

	synchronized (this.changeRequests) 
	{
	  // indicate we want the interest ops set changed for this socket channel
	  this.changeRequests.add(new ChangeRequest(socketChannel, 2, SelectionKey.OP_WRITE));

	  // and queue the data we want written
	  synchronized (this.pendingWrites) 
      {
		List<ByteBuffer> queue = this.pendingWrites.get(socketChannel);
		if (queue == null) 
		{
		  queue = new ArrayList<ByteBuffer>();
		  this.pendingWrites.put(socketChannel, queue);
		}
		queue.add(ByteBuffer.wrap(data));
      }
	 } // end sync

	// Finally, wake up our selecting thread so it can make the required changes
	 this.selector.wakeup();
  }
  
   
  public void sendBuffer(SocketChannel socketChannel, ByteBuffer data) 
  {
	  // The buffer is rewound and queued as is, without a copy. The caller must not change it
	  // until the write finishes.
	  data.position(0);
      if (data.remaining() > this.maxBufferSize) 
      {
       logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.WARNING, "sendBuffer messages size can't exceed 16Ko"
               + " data.remaining=" + data.remaining());
       return;
       }

	  // And queue the data we want written

	  synchronized (this.changeRequests) 
	  {
		// indicate we want the interest ops set changed for this socket channel
		this.changeRequests.add(new ChangeRequest(socketChannel, 2, SelectionKey.OP_WRITE));

		// and queue the data we want written
		synchronized (this.pendingWrites) 
        {
		  List<ByteBuffer> queue = this.pendingWrites.get(socketChannel);
	      if (queue == null) 
		  {
			queue = new ArrayList<ByteBuffer>();
			this.pendingWrites.put(socketChannel, queue);
		  }		  
		  queue.add(data);
		
        }
	  } // end sync

	// Finally, wake up our selecting thread so it can make the required changes
	  this.selector.wakeup();
  }
	
    
  public void close(SocketChannel socketChannel)
  {
	  if(socketChannel == null )  {
	    return;
	  }

      try
      {
        synchronized (this.pendingWrites)
        {
          this.pendingWrites.remove(socketChannel);
        }
        this.node.handleConnectionClose(socketChannel);

        if (this.node.getServerCallBack() != null)
          this.node.getServerCallBack().nodeDisconnected(new Node("nodeName",socketChannel,logger));

    	awaitingResponse.remove(socketChannel);        
        heartbeatDeadlines.remove(socketChannel);

	    if (socketChannel.keyFor(this.selector)!=null)
	      // Cancel the channel's registration with our selector
		  socketChannel.keyFor(this.selector).cancel();
	
		// Close the channel
		socketChannel.close();
        logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.DEBUG, "Channel Closed");      
		
		synchronized (this.changeRequests) 
		{
			for (ChangeRequest change: this.changeRequests) 
			{
				// Only the first pending request for this channel is removed. Any others stay
				// queued, and run() skips them because the channel is closed.
				if (change.socket == socketChannel) 
				{
					this.changeRequests.remove(change);
					break;
				}
			} // end for
		} // end sync
		
      }
	  catch (Exception e) 
      {
		logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, "close Exception");
 		logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, e);
	  }
  }


  public void setAwaitingIhy(SocketChannel socketChannel,Boolean b)
  {
    awaitingResponse.put(socketChannel,b);
  }


  /**
   * The loop exits only after the current select() returns; this method does not wake the
   * selector.
   */
  public void stop()
  {
    this.stopped = true;
  }

}
