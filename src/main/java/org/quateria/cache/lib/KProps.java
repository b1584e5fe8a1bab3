/*
 * Keeps string key/value properties in java.util.Properties and encodes them as UTF-8 lines of the
 * form key=value. A running byte count, size, sets the buffer length encodeProps allocates;
 * setProp and removeProp adjust it, and decodeProps resets it to the input length.
 */
package org.quateria.cache.lib;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class KProps  implements Serializable {
	private static final long serialVersionUID = 4069639864815999807L;
	public static final Charset CHARSET = Charset.forName("UTF-8");


	private Properties props; // implements Serializable
	/**
	 * Expected encoded length; e.g. ttl = -1 counts 3 + 2 + 2 = 7 bytes for "ttl=-1" plus newline.
	 */
	private int size;
	
	public KProps() {
		props = new Properties();
	}
	
	public KProps(String ttl) {
		props = new Properties();
		if (ttl == null || ttl.equals("")) {
			// A null or empty ttl becomes "-1". The value is used as a format string, so a percent
			// sign in it is read as a format specifier.
			ttl = "-1";
		}
		setProp("ttl", ttl);
	}

	public byte[] encodeProps() {
		// The buffer holds exactly size bytes: longer lines throw BufferOverflowException, shorter
		// ones leave trailing zero bytes. Lines follow the Properties iteration order, not
		// insertion order.
		ByteBuffer buff = ByteBuffer.allocate(size); 
		Iterator<Map.Entry<Object, Object>> itr = props.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<Object,Object> entry = itr.next();
			String line = entry.getKey().toString() + "=" + entry.getValue().toString() +"\n";
			buff.put(line.getBytes(CHARSET));
		}
		return buff.array();
		
	}
	
	public Properties decodeProps(byte[] data) {
		String[] ln;
		props.clear();
		size= data.length;
		// Empty input returns null, but props are already cleared and size is 0.
		if (data.length == 0) return null;
		
		ln = new String(data,CHARSET).split("\n");

		for (String line : ln){
			if (line.contains("=")) {
				// Splits on the first equals sign only, so "a=b=c" maps a to "b=c"; lines without
				// one are skipped.
				String[] kv = line.split("=", 2);
				props.setProperty(kv[0], kv[1]);
			}
		}
		return props;
	}
	
	public void clear() {
		props.clear();
		size=0;
	}
	
	public void setProp(String key, String format,Object... data) {
		String value = String.format(format, data);
		Object oldValue;
		if ((oldValue = props.setProperty(key,value)) != null) {
			/* remove last added property */
			size -= oldValue.toString().getBytes(CHARSET).length;
		} else {
			// New key: the two extra bytes are the equals sign and the newline. A replacement only
			// swaps the value length, e.g. value1 to value2 leaves 13.
			size += key.getBytes(CHARSET).length + 2;
		}
		size += value.getBytes(CHARSET).length;
	}
	
	public void removeProp(String key, String format,Object... data) {
		Object oldValue;
		if ((oldValue = props.remove(key)) != null) {
			/* remove what setProp counted for it */
			size -= key.getBytes(CHARSET).length + 2 + oldValue.toString().getBytes(CHARSET).length;
		}
	}

	public String getProp(String key) {
		// Absent keys give "", never null.
		return props.getProperty(key,"");
	}

	public Properties getProps() {
		return props;
	}

}
