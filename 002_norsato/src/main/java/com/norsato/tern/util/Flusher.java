package com.norsato.tern.util;

public interface Flusher{
	public static interface Flushing{
		void flushHold();//hold on
		void flushCommit();//commit that which is be hold on
		void flush();//hold on, commit
	}
	
	void mark(Flushing data);
	void flush();
}
