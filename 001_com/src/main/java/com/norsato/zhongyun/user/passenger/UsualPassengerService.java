/*
 * Declares building common passengers from a name, ID number and phone, and listing them;
 * ManagerProvider adds store lookup by type.
 */
package com.norsato.zhongyun.user.passenger;

import com.norsato.tern.ext.ManagerProvider;
import com.norsato.zhongyun.user.UsualPassenger;

import java.util.List;

/**
 * 常用乘车人
 */
public interface UsualPassengerService extends ManagerProvider{

	/**
	 * 创建乘车人
	 */
	public UsualPassenger createPassenger(String name,String identifier,String phone);
	
	public List listPassengers();
	
	
}
