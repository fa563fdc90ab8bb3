package com.norsato.zhongyun.system;

/**
 * Pairs a string key with a byte array in public, mutable fields; getData returns the held array
 * itself.
 */
public class KeyData {
    public String key;
    public byte[] data;

    public KeyData(String key,byte[] data){
        this.key=key;
        this.data=data;
    }

    public final String getKey() {
        return key;
    }

    public final byte[] getData() {
        return data;
    }
}
