package org.quateria.cache.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Turns one KMsg, or a list of them, into Java serialization bytes in memory and back. Each
 * failure, including a wrong class, is rethrown wrapped in a RuntimeException.
 */
public class QuateriaSerializer {

	public byte[] serialize(KMsg kMsgObject){
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			ObjectOutputStream objectOut = new ObjectOutputStream(byteOut);
			objectOut.writeObject(kMsgObject);
			// Closing before toByteArray flushes data still buffered in the object stream.
			objectOut.close();
			return byteOut.toByteArray();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public KMsg deserialize(byte[] data){
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			ObjectInputStream objectIn = new ObjectInputStream(byteIn);
			// A stream holding another type fails here with ClassCastException, wrapped below.
			KMsg kMsgObject = (KMsg) objectIn.readObject();
			objectIn.close();
			return kMsgObject;
		} catch (java.lang.ClassNotFoundException ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	public byte[] serializeArrayList(ArrayList<KMsg> kMsgObjects){
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			ObjectOutputStream objectOut = new ObjectOutputStream(byteOut);
			objectOut.writeObject(kMsgObjects);
			objectOut.close();
			return byteOut.toByteArray();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public ArrayList<KMsg> deserializeArrayList(byte[] data){
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			ObjectInputStream objectIn = new ObjectInputStream(byteIn);
			@SuppressWarnings("unchecked")
			ArrayList<KMsg> kMsgObjects = (ArrayList<KMsg>) objectIn.readObject();
			objectIn.close();
			return kMsgObjects;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

}
