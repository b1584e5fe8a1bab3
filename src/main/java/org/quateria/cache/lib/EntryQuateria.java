/*
 * Mutable holder for one entry: a key, a body, a sequence number and a ttl, all filled through
 * setters after the no-argument constructor.
 */
package org.quateria.cache.lib;

public class EntryQuateria {
	

    private String key;
    /**
     * Stays 0, like ttl, until its setter is called.
     */
    private long sequence;
    private String body;
    private long ttl;
    
	public EntryQuateria (){}
    
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }
}
