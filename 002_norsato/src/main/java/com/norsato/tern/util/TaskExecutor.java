package com.norsato.tern.util;

import java.util.concurrent.Executor;

public interface TaskExecutor extends Executor{
	/**
	 * Event bits sit at 28-30 and condition bits at 12-14, so both sets can be OR-ed into one int
	 * without overlap.
	 */
	int OPTION_NONE=0;//EVENT_ANY,CONDITION_ANY
	int EVENT_NETWORK_AVAILABLE=1<<28;//requiring network available event
	int EVENT_NETWORK_IDLE=1<<29;//requiring network idle event
	int EVENT_LOGINED=1<<30;//requiring user logined event
	
	int CONDITION_NETWORK_AVAILABLE=1<<12;//requiring network available now
	int CONDITION_NETWORK_IDLE=1<<13;//requiring network idle now
	int CONDITION_LOGINED=1<<14;//requiring user logined now

	void execute(Runnable command,int option,int events,int conditions);
	void execute(Runnable command,int option,int events);
	void execute(Runnable command,int option);
	boolean isBackground();
	boolean isReady(int options);
}
