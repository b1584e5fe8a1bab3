/*
 * Keeps a local replica of keyed caches, one per address, fed by a Node that talks to notary
 * nodes. Writes go out as PUB messages to the notary nodes. Incoming snapshot responses and
 * publications arrive through set, are checked for sequence gaps, and are then stored locally, or
 * handed to the CloneListener on a notary node. channelAddresses, guarded by its own lock, records
 * for each connected channel the addresses whose snapshot is still in progress. Publications for
 * those addresses wait in the cache's snapshot-pending list until ENDMEMCACHE, then are drained in
 * order. A channel gets its entry in onConnectedChange, and a cache must exist through addCache
 * before data for its address is accepted.
 */
package org.quateria.cache.lib;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.ClientCallback;
import org.quateria.kalimamq.nodelib.CloneCallback;
import org.quateria.kalimamq.nodelib.DataStore;
import org.quateria.kalimamq.nodelib.KCache;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.kalimamq.nodelib.ServerCallback;
import org.quateria.util.Logger;

public class Clone implements DataStore
{
	/**
	 * Kept for getClonePreferences; the constructors read the load config from it.
	 */
	private ClonePreferences preferences;
	private Node node;
	private Logger logger;
	/**
	 * Addresses whose end-of-snapshot check has passed; an address can be added more than once,
	 * and the contains test only decides whether onCacheSynchronized fires, so that callback runs
	 * once per address.
	 */
	private ArrayList<String> syncedAddresses = new ArrayList<String>();
	/**
	 * One cache per address; its key set is the list of addresses this replica knows, as returned
	 * by getAddresses.
	 */
	private ConcurrentHashMap<String,KCache> memCaches = new ConcurrentHashMap<String,KCache>();
	/**
	 * Comparator last applied to each address's key map by setCacheComparator.
	 */
	private ConcurrentHashMap<String,Comparator<String>> comparators = new ConcurrentHashMap<String,Comparator<String>>();
	/**
	 * Copied from the node at construction; decides whether stored messages go to the
	 * CloneListener or the local cache, and whether sequences are adjusted at snapshot boundaries.
	 */
	private boolean isNotary =false;
	/**
	 * For each connected channel, the addresses whose snapshot from that channel is requested and
	 * not yet ended. A channel with no entry is asked for nothing by resyncCaches, while set and
	 * processPubMsg accept its messages as they come. Guarded by synchronizing on the map itself.
	 */
	private ConcurrentHashMap<SocketChannel, ArrayList<String>> channelAddresses=new ConcurrentHashMap<SocketChannel, ArrayList<String>> ();
	/**
	 * Receives stored messages on a notary node; store calls it there directly, so it must be set
	 * before messages arrive on a notary.
	 */
	private CloneListener cloneListener;
	/**
	 * Set by setSyncing; from then on onJoined resyncs newly joined channels even on a notary
	 * node.
	 */
	private AtomicBoolean syncing = new AtomicBoolean(false);


	/**
	 * Builds the node from the load config of the preferences
	 * @param preferences
	 */
	
	public Clone(ClonePreferences preferences)
	{
		this.preferences=preferences; 
		// The log path comes from the preferences' load config.
		logger=new Logger(preferences.getLoadConfig().getFilesPath());		  
		this.node=new Node (preferences.getLoadConfig()); 
		this.isNotary=node.isNotaryNode();
	}


	/**
	 * Builds the node from the given config and network params
	 */
	public Clone(ClonePreferences preferences, LoadConfig config, String notaryNodeIp,String requestsIP,String requestsPort)
	{
		this.preferences=preferences;		
		// Here the logger still uses the preferences' load config, while the node is built from
		// the config argument.
		logger=new Logger(preferences.getLoadConfig().getFilesPath());
		this.node=new Node(config, notaryNodeIp,requestsIP,requestsPort);  
		this.isNotary=node.isNotaryNode();
	}

	/**
	 * Connects with no client callback.
	 */
	public void connect() {connect(null);}

	public void connect(ClientCallback clientCallback){
		try
		{
			// The node calls back into this instance through CloneCallbackImpl. A failing connect
			// is only logged; the caller receives no error.
			this.node.connect(clientCallback, new CloneCallbackImpl(this));
		}
		catch (IOException e)
		{
			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
		}
	}


	/**
	 * Connects the node with the given server, client and clone callbacks
	 */
	public void connect(ServerCallback serverCallback,
			ClientCallback clientCallback,
			CloneCallback cloneCallback)
	{
		try
		{
			// Here the caller supplies the clone callback, so no CloneCallbackImpl is bound to
			// this instance.
			this.node.connect(serverCallback, clientCallback, cloneCallback);
		}
		catch (IOException e)
		{
			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
		}
		
	}

	
	/**
	 * Publishes a key on an address by sending it to the notary nodes; this method does not write
	 * the local cache. Returns false and sends nothing if the key fails the pattern or no cache
	 * exists for the address.
	 */
	protected boolean put(String address, String key, byte [] body, KProps props){
		
		// The whole key must match from start to end, ignoring case; because of the + an empty key
		// is rejected. The pattern is compiled again on every call.
		final Pattern pattern = Pattern.compile("^[a-z0-9[ :.@+_-[/]]]+$", Pattern.CASE_INSENSITIVE);
		final Matcher matcher = pattern.matcher(key);

		if (! matcher.find()){
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "put key not accepted key="+key ); 
			return false;
		}
		
		if (!memCaches.containsKey(address)){
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING,"put invalid address="+address +" or you are not allowed on this address"); 
			return false;
		}else

			node.sendToNotaryNodes(new KMsg(0L).getMessage (
					node.deviceId, KMessage.PUB,
					address,key, body, props),true);

		return true;							
	}

	public boolean  put(String address, String key, byte [] body){
		// Passes "-1" as the time-to-live property when none is given.
		return put(address, key, body, new KProps("-1"));							
	}

	public boolean  put(String address, String key, byte [] body, int secondsToLive){
		// Any exception while building the properties or sending is caught, logged as an invalid
		// ttl, and turned into false.
		try{
			return put(address, key, body, new KProps(String.valueOf(secondsToLive)));
		} catch (Exception e) {
						
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING,"put invalid ttl="+secondsToLive); 
			return false;
		}
		
	}


	public boolean  remove(String address, String key){
		// Removal is sent as a put of an empty body under the default time-to-live.
		return put(address, key, "".getBytes());							
	}


	// requests a new address by pushing it on the /Quateria_requests address
	public boolean addAddressRequest(String address){

		// An address that already has a local cache is refused without sending anything.
		for(String a : getAddressesStr().split(",")){
			if (a.equals(address)){
				logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "address "+a+" already exist"); 	
				return false;
			}

		}
		// The new address travels as the body of an ADMIN message with key addTable; true only
		// means the request was sent.
		node.sendToNotaryNodes(new KMsg(0L).getMessage (
				node.deviceId, KMessage.ADMIN,
				"/Quateria_requests","addTable",address.getBytes(),new KProps("-1")),true);

		return true;
	}
	
	public void sendNodeActionRequest(String nodeId,String action){
		
		node.sendNodeActionRequest(nodeId, action);
	}


	@Override
	public KMsg get(String address, String key)
	{
		// Returns null when no cache exists for the address or the key is absent; the stored value
		// is cast to KMsg.
		KCache memCache= getMemCache(address);

		if (memCache!=null)
			return (KMsg) memCache.getKvmap().get(key);
		return null;

	}

	public synchronized void setSyncing(){
		// Requests a full snapshot of every known address from each notary client before the flag
		// is set.
		resyncCachesOnAllNotary(getAddressesStr(),true);
		syncing.set(true);
	}

    /**
     * Asks one channel for a snapshot of the listed addresses. Each address not already pending on
     * the channel is marked pending and sent with its current sequence, so addresses "a,b" at
     * sequences 4 and 9 give "a,4,b,9,". If any address is already pending, or the channel has no
     * entry, the snapshot-for-all flag is dropped; nothing is requested when neither the flag nor
     * any address remains.
     */
    public synchronized void resyncCaches(SocketChannel sc,String addresses,boolean snapshotForAllAdresses) 
    {  
    	try
		{

    		String addressesWithSequences="";

        	// An empty list skips the loop, so only the snapshot-for-all flag can still trigger a
        	// request.
        	if (!addresses.equals(""))
        		for (String address : addresses.split(","))
        		{ 	
        			synchronized(channelAddresses)
        			{
            			if (channelAddresses.get(sc)!=null && !channelAddresses.get(sc).contains(address))
                		{  
            				// Marking the address pending here makes processPubMsg hold back its
            				// publications from this channel until ENDMEMCACHE arrives.
            				channelAddresses.get(sc).add(address);
            				addressesWithSequences +=address+","+getMemCaches().get(address).getSequence()+",";
            			}else
            				snapshotForAllAdresses=false;
        			}
        		}
        	
        	
        	if (snapshotForAllAdresses || !addressesWithSequences.equals("") )
        		node.getSnapshot(sc,addressesWithSequences,snapshotForAllAdresses,isNotary );
		
			
		} catch (InterruptedException e)
    	{ 
    		logger.log_srvMsg("NodeLib","Clone",Logger.ERR,"resyncCaches InterruptedException addresses="+addresses
    				+" snapshotForAllAdresses"+snapshotForAllAdresses+" isNotaryNode="+isNotary);
    		logger.log_srvMsg("NodeLib","Clone",Logger.ERR, e);
			// Restores the interrupt flag after logging, so callers further up can still see it.
			Thread.currentThread().interrupt();	
		} 

	}


	public synchronized void resyncCachesOnAllNotary(String addresses,boolean snapshotForAllAdresses){    	  
    	// Runs resyncCaches on the channel of each client connected to a notary node, under this
    	// instance's lock.
    	for (NioClient client: node.getClientsOfNotary().keySet())
    		resyncCaches(client.getChannel(),addresses,snapshotForAllAdresses);	
	}


	@Override
	public void destroy(){close();}

	@Override
	public void close() {
		// Every cache is destroyed before the map is emptied, so no addresses remain known
		// afterwards.
		for(KCache memcache : memCaches.values())
			memcache.destroy();
		memCaches.clear();
	}

	@Override
	public ConcurrentHashMap<String,KCache> getMemCaches()
	{
		return memCaches;
	}

	@Override
	public KCache getMemCache(String address){
		return memCaches.get(address);
	}


	// creates the cache for the address and adds it to the addresses of every channel
	@Override
	public synchronized void addCache(String address)
	{

		logger.log_srvMsg("NodeLib", "Clone", Logger.INFO, "addCache : "+address);


		// Replaces any cache already held for the address.
		MemCache memCache = new MemCache(address, logger);

		memCaches.put(address, memCache);
		comparators.put(address, new CacheComparator());

		synchronized(channelAddresses)
		{
			// Marking the address pending on each connected channel holds back its publications in
			// the snapshot-pending list, and keeps resyncCaches from requesting it on those
			// channels, until an ENDMEMCACHE for it arrives.
			for (Map.Entry<SocketChannel, ArrayList<String>> entry : channelAddresses.entrySet())
			{		
				entry.getValue().add(address);
			}	                 
		}

		// Gives the node an empty subscriber queue for a new address, keeping any existing one.
		if (!node.subscribersMap.containsKey(address))
			node.subscribersMap.put(address, new ConcurrentLinkedQueue<String>() );
		
	    // onNewCache fires only when the node has a client callback.
	    if (node.getClientCallBack()!=null)
			node.getClientCallBack().onNewCache(address);
	    
		// Goes through setCacheComparator so the key map is rebuilt with the default comparator.
		setCacheComparator(comparators.get(address), address);
		
	}

	/**
	 * Creates missing caches, subscribes to the notary nodes, then asks them for snapshots of all
	 * addresses, each with its current sequence in the same "address,sequence," form as
	 * resyncCaches.
	 */
	public void  subscribeAtRuntime() throws InterruptedException{

		for(String address : getAddresses()){

			if (memCaches.get(address) == null){
				addCache(address);
			}
		}

		node.subscribeToNotaryNodes();

		String addresses="";

		for (String address : getAddresses())
		{	
			addresses+=address +","+getMemCaches().get(address).getSequence()+",";
		}

		node.getSnapshotFromNotaryNodes(addresses,true,false);

	}

	@Override
	public void setCacheComparator(Comparator<String> cacheComparator,String address)
	{
		logger.log_srvMsg("NodeLib","Clone",Logger.VERB,"setCacheComparator address="+address);

		if (memCaches!=null) {

			MemCache memCache=(MemCache) memCaches.get(address);

			// The map is rebuilt rather than re-sorted, since a skip-list map's ordering is fixed
			// when it is constructed.
			ConcurrentSkipListMap<String,KMessage> kvmap = new ConcurrentSkipListMap<String,KMessage> (cacheComparator);

			if (memCache!=null)
			{
				if (memCache.kvmap.size()>0)
				for (Map.Entry<String, KMessage> entry : memCache.getKvmap().entrySet())
				{    	
					KMsg msg = (KMsg) entry.getValue();    	
					// Entries are re-keyed by the message's own key, not the old map key.
					kvmap.put(msg.getKey(),msg);

				}
				memCache.setKvmap(kvmap);
			}

			// The comparator is recorded even when no cache exists for the address.
			comparators.put(address, cacheComparator);

		}

	}


	/**
	 * If unsubscribeOthers is true then we remove address for all channel except from
	 * channel param
	 */
	@Override
	public void set(SocketChannel sc,String address,KMessage kMessage,boolean unsubscribeOthers)
	{
		KMsg msg = KMsg.setMessage(kMessage);
		
		// Drops the address from every other channel's pending list, so later snapshot messages
		// for it from those channels are ignored and their publications are stored directly.
		if (unsubscribeOthers)
		{
			synchronized(channelAddresses)
			{
				for (Map.Entry<SocketChannel, ArrayList<String>> entry : channelAddresses.entrySet())
				{		
					if (!entry.getKey().equals(sc))
					{
						entry.getValue().remove(address);
					}
				}		   
			}
		}

		// Snapshot responses are told apart by key: a cache list, the begin and end markers, or a
		// data entry.
		if (msg.getType()== KMessage.SNAPSHOTRESP )
		{
			MemCache memCache=(MemCache) getMemCache(address);

			switch(msg.getKey()) { 
			case "QUATERIA_CACHE_LIST":
				String addresses = new String(msg.getBody());
				// Creates a cache for each listed address that has none, without checking the
				// channel's pending list.
				for (String a : addresses.split(","))
				{  
					memCache=(MemCache) getMemCache(a);

					if (memCache==null)
						addCache(a);
				}
				break;

			case "BEGINMEMCACHE":


				synchronized(channelAddresses)
				{ 	
					// Ignored when this channel has an entry that is not snapshotting this
					// address.
					if (channelAddresses.get(sc)!=null && !channelAddresses.get(sc).contains(address))
						return;
				}

				if ( memCache == null){
					logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING,"processBeginMemCache MemCache NULL : "+msg.getAddress());
					return;
				}

				logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "processBeginMemCache received BEGINMEMCACHE address="+memCache.getAddress());
				// Lowers the sequence to one below the snapshot's start so its entries pass the
				// test in the default branch: previous 10 with local sequence 15 sets 9, and an
				// entry with sequence 10 is then stored. A notary keeps its sequence.
				if (!isNotary && msg.getPrevious() <= memCache.getSequence())
					memCache.setSequence(msg.getPrevious() -1);

				break;

			case "ENDMEMCACHE":

				synchronized(channelAddresses)
				{ 	
					if (channelAddresses.get(sc)!=null && !channelAddresses.get(sc).contains(address))
						return;
				}
				// memCache may be null here; processEndMemCache handles that case.
				processEndMemCache(sc,memCache,msg);

				break; 


			default :

				synchronized(channelAddresses)
				{ 	
					if (channelAddresses.get(sc)!=null && !channelAddresses.get(sc).contains(address))
						return;
				}

				// Entries at or below the local sequence are dropped; unlike publications, no gap
				// check is made here.
				if (memCache != null && msg.getSequence() > memCache.getSequence())										
					store(address,msg,memCache);
			}


		} else if (msg.getType() == KMessage.PUB || msg.getType() == KMessage.LEADER_PUB)
			processPubMsg(sc, msg, unsubscribeOthers);   
	}

	private void processEndMemCache(SocketChannel sc,MemCache memCache,KMsg msg) 
    {
		
		synchronized(channelAddresses)
		{ 	
			
				// Ends this channel's snapshot of the address, so its later publications are
				// stored instead of held; it also lets the resync below request the address again.
				if (memCache!=null && channelAddresses.get(sc)!=null)
					channelAddresses.get(sc).remove(memCache.address);
		}
    	
    	
    	if ( memCache == null){
    		logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING,"processEndMemCache MemCache NULL : "+msg.getAddress());
    		return;
    	}

    	logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "processEndMemCache address="+memCache.address+
    			" HighestRemainingSequence="+memCache.getHighestRemainingSequence()
    			+" msg sequence="+msg.getSequence()
    			+" msg previous ="+msg.getPrevious());
    		

    	// The snapshot is accepted only when the cache's highest remaining sequence equals the
    	// marker's previous value; otherwise every notary channel is asked again for this address.
    	if(memCache.getHighestRemainingSequence() == msg.getPrevious())
    	{
    		if ( !syncedAddresses.contains(memCache.address) && node.getClientCallBack()!=null ){

    			node.getClientCallBack().onCacheSynchronized(memCache.address);
    		}
    		
    		syncedAddresses.add(memCache.address);
    		
			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
					"processEndMemCache SEQ_OK address="+memCache.address
					+" memCache.sequence="+memCache.getSequence()
					+" memCache.getHighestRemainingSequence()="+memCache.getHighestRemainingSequence()
					+" sequence="+ msg.getSequence()
					+" lastChecksum="+Arrays.toString(msg.getBody()));
    		
    		if (!isNotary)	
    			memCache.setSequence(msg.getSequence());

    		drainSnapshotPending(memCache);
    		
    	}else
    	{
    		logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING,
    				"processEndMemCache STATE_RE_SYNCING address="+memCache.address
    				+" memCache.sequence="+memCache.getSequence()
    				+" memCache.getHighestRemainingSequence()="+memCache.getHighestRemainingSequence()
					+" sequence="+msg.getSequence()
					+" previous="+msg.getPrevious());
    		
    		resyncCachesOnAllNotary(memCache.address,false);
    	}
    }


    // stores the messages held back while the address was being snapshotted, skipping those
    // the snapshot already held and stopping at the first gap
    private void drainSnapshotPending( MemCache memCache)
    {  
    	// With local sequence 5, a pending 5 is discarded and draining continues, while a pending
    	// 7 is discarded, triggers a resync, and stops draining.
    	for (KMessage msg : memCache.getSnapshotPending())
    	{
    	   memCache.removeSnapshotPending(msg);
    	   KMsg pending = KMsg.setMessage(msg);
    	   // Each message is removed before it is checked. A message that fails the check is
    	   // discarded; after a gap, the messages after it stay pending.
    	   if (checkSequence(null,pending,memCache))
    		   store(memCache.getAddress(),pending,memCache);
    	   else if (pending.getSequence() > memCache.getSequence())
    		   return;
    	} 
    }

    private void processPubMsg(SocketChannel sc,KMsg msg,boolean excludeOthersNotaryClients)
    {    	  
    	String address = msg.getAddress();
    	MemCache memCache = (MemCache) getMemCache(address);
    	
    	if (memCache == null)
    	{
    		logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "processPubMsg "+address+" NULL");
    		return;
    	}

    	logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, 
				"processPubMsg address="+address +" key="+msg.getKey()+" sequence="+msg.getSequence());
    	  
    	
    	ArrayList<KMsg> msglist;
    	
    	// On a notary, PendingListManager turns the message into the list of messages to apply, or
    	// null when there is nothing to apply; once the store-pending map reaches 100 entries it
    	// is cleared and the address resynced instead.
    	if (isNotary)
    	{
    		msglist= PendingListManager.process (msg, memCache, excludeOthersNotaryClients);    		

    		if (memCache.getStorePendingMap().size() >= 100 )
        	{
        		 memCache.getStorePendingMap().clear();
        		 resyncCachesOnAllNotary(msg.getAddress(),false); 
        		 return;
        	}
    		
    	}else
    	{ 
    		// A non-notary applies each publication on its own.
    		msglist=new ArrayList<KMsg>();
    		msglist.add(msg);
    	}

    	// Only the first message is sequence-checked; the rest of the list follows it without
    	// further checks.
    	if (msglist!=null && checkSequence(sc,msglist.get(0), memCache))
    	{
    		for (KMsg m : msglist)
    		{
    			synchronized(channelAddresses)
    			{ 	
    				// While this channel is snapshotting the address, publications are queued for
    				// drainSnapshotPending, so they are applied after the snapshot's entries.
    				if (channelAddresses.get(sc)!=null && channelAddresses.get(sc).contains(address))
    					memCache.getSnapshotPending().add(m);
    				else
    					store(address,m,memCache);
    			}    			
    		}
    	}
    }

	/**
	 * Accepts only the message right after the local sequence: with local sequence 5, a 5 or lower
	 * is a duplicate and a 7 is a gap that may trigger a resync; only 6 returns true.
	 */
	private boolean checkSequence(SocketChannel sc,KMsg msg,MemCache memCache)
	{
		if (msg.getSequence() <= memCache.getSequence())
		{
			logger.log_srvMsg("NodeLib","Clone",Logger.WARNING,"checkSequence this message was already stored"
					+ " address="+ msg.getAddress()
					+ " key="+ msg.getKey()
					+ " sequence="+msg.getSequence());	
			return false;
		}

		if ( msg.getSequence() !=  memCache.getSequence()+1 )	
		{
			logger.log_srvMsg("NodeLib","Clone",Logger.WARNING,"checkSequence we missed some message on "+msg.getAddress()
					+" memCache.getSequence="+memCache.getSequence()
					+" msg.getSequence="+msg.getSequence());

			// With a channel, the resync is skipped while that channel already has a snapshot
			// pending for the address. A null channel, from draining, always resyncs. The resync
			// runs outside the channelAddresses lock, which is taken after this instance elsewhere.
			if (sc!=null)
			{
				boolean resync;
				synchronized(channelAddresses)
				{
					resync = channelAddresses.get(sc)!=null && !channelAddresses.get(sc).contains(memCache.address);
				}
				if (resync)
					resyncCachesOnAllNotary(msg.getAddress(),false);
			}
			else
				resyncCachesOnAllNotary(msg.getAddress(),false);
			
			return false;
		}
		return true;
	}


	/**
	 * Performs no sequence check itself; set, drainSnapshotPending and processPubMsg check before
	 * calling it.
	 */
	public void store(String address,KMsg msg,MemCache memCache)
	{
		// Stored messages are always marked as PUB, whatever type they arrived with.
		msg.setType(KMessage.PUB);

		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "store msg address="+address +" key="+msg.getKey()+" sequence="+msg.getSequence());

		if (isNotary)     
			cloneListener.onSet(msg);
		else
		{
			// the notary does not store msg on memcache
			memCache.storeLocal(msg,true);
		}
	}

	public ClonePreferences getClonePreferences() {
		return preferences;
	}

	@Override
	public String[] getAddresses() {
		// A fresh array of the addresses that have a cache at the time of the call.
		return new ArrayList<String>(memCaches.keySet()).toArray(new String[0]);

	}

	public String getAddressesStr(){
		return  String.join(",",getAddresses());
	}

	/**
	 * True if the addresse was found and added else false
	 * @param memCacheCallback
	 * @return
	 */

	public boolean  addListnerForUpdate(MemCacheCallback memCacheCallback )
	{
		// Attaches the callback to the cache for the callback's own address; with no such cache
		// nothing is attached and false is returned.
		if (memCaches.containsKey(memCacheCallback.getAddress()))
		{
			memCaches.get(memCacheCallback.getAddress()).setCacheCallback(memCacheCallback);
			return true;
		}
		return false;
	}
	
    
    
    @Override
	public synchronized void onConnectedChange(AtomicBoolean connected,NioClient connectedClient)
	{   
    	// On disconnect the channel's entry is dropped, discarding any snapshots still pending on
    	// it.
    	if (connected.get())
    	{
            try
			{
				// The channel's entry is created only after joinReq returns; if joinReq throws,
				// the channel gets no entry.
				node.joinReq(connectedClient);
				channelAddresses.put(connectedClient.getChannel(), new ArrayList<String>());
				
			} catch (Exception e)
            {
				logger.log_srvMsg("NodeLib","Clone",Logger.ERR,e);
			}
    	} 
    	else	
    		channelAddresses.remove(connectedClient.getChannel());
    	   
    	logger.log_srvMsg("NodeLib","Clone",Logger.DEBUG,"onConnectedChange connected="+connected.get());
	}
	

    public synchronized void  onJoined(SocketChannel client)
	{
		node.subscribe(client);
		
		 
		// A non-notary node always resyncs the newly joined channel; a notary does so only after
		// setSyncing.
		if (!node.isNotaryNode() || syncing.get())
			resyncCaches(client, getAddressesStr(), true);	
	}

	/**
	 * Receives each stored message on a notary node, already marked as PUB.
	 */
	public interface CloneListener
	{
		public void onSet(KMsg kmsg);
	}
	
	public void setCloneListener(CloneListener cloneListener)
	{
		this.cloneListener=cloneListener;
	}
	
	public Node getNode(){
		return node;
	}
	
	
}
