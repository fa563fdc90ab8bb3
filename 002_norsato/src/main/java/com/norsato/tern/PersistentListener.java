/*
 * Callbacks that receive the Persister involved: one before and one after persistence, and one
 * after a successful reflect.
 */
package com.norsato.tern;

public interface PersistentListener {
	/** 在持久化之前调用 */
	void onBeforePersistence(Persister<? extends Persistent> persister);

	/** 在持久化之后调用 */
	void onAfterPersistence(Persister<? extends Persistent> persister);
	
	/** 在反射成功后调用 */
	void onAfterReflect(Persister<? extends Persistent> persister);
}
