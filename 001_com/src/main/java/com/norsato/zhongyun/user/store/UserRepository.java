/*
 * Maps users and common passengers to and from entity-store records and provides the passenger
 * service built on those stores. UserMapper and UsualPassengerMapper translate between objects and
 * named columns; UsualPassengerServiceImpl creates the User store as soon as it is constructed and
 * the passenger store only when initTables runs. The passenger mapper calls getOrCreateChiefUser
 * before building each passenger it reads. The constructor must set dataManager before creating
 * the service, because the service's field initializer already uses it.
 */
package com.norsato.zhongyun.user.store;

import com.norsato.mobile.persistence.CursorList;
import com.norsato.tern.AccessorRegistry;
import com.norsato.tern.DataType;
import com.norsato.tern.EntityKey;
import com.norsato.tern.FieldDef;
import com.norsato.tern.PageIterator;
import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.Store;
import com.norsato.tern.TypedValue;
import com.norsato.tern.ValueAccessor;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.tern.ext.PagedIterator;
import com.norsato.zhongyun.AppCore;
import com.norsato.zhongyun.system.SystemManager;
import com.norsato.zhongyun.user.PassengerMarker;
import com.norsato.zhongyun.user.User;
import com.norsato.zhongyun.user.UsualPassenger;
import com.norsato.zhongyun.user.passenger.UsualPassengerService;

import java.util.List;

public final class UserRepository implements PassengerMarker {
	
	final class UsualPassengerMapper implements ValueAccessor{
		@Override
		public final Object read(SchemaSource schemaSource) {
			// Called only for its side effect, so the chief user is loaded, or created and
			// flushed, before a passenger row becomes an object; the returned user is discarded.
			getOrCreateChiefUser();
			// The raw id column becomes the key id here, whereas UserMapper first qualifies its id
			// with the User class.
			UsualPassenger passenger = new UsualPassenger(passengerService,schemaSource.lookup("id").getString());
			passenger.setIdentifier(schemaSource.lookup("id_card").getString());
			passenger.setPhone(schemaSource.lookup("mobile").getString());
			passenger.setName(schemaSource.lookup("name").getString());
			passenger.setOwner(schemaSource.lookup("owner").getString());
			return passenger;
		}
		@Override
		public final void write(Object data, SchemaSource schemaSource) {
			UsualPassenger passenger =(UsualPassenger) data;
			schemaSource.register("id", TypedValue.ofString(passenger.getKey().getId()));
			schemaSource.register("id_card", TypedValue.ofString(passenger.getIdentifier()));
			schemaSource.register("mobile", TypedValue.ofString(passenger.getPhone()));
			schemaSource.register("name", TypedValue.ofString(passenger.getName()));
			schemaSource.register("owner", TypedValue.ofString(passenger.getOwner()));
			// The timestamp is written but not read back in read; listPassengers sorts rows by
			// this column.
			schemaSource.register("timestamp", TypedValue.ofDate(passenger.getTimestamp()));
		}
		@Override
		public final RecordType getType() {
			// The field list mirrors the columns registered in write, so a column added there
			// needs a matching FieldDef here.
			return RecordType.of(UsualPassenger.class, FieldDef.STRING_ID_FIELD,
					FieldDef.of(DataType.STRING, "id_card"),
					FieldDef.of(DataType.STRING, "mobile"),
					FieldDef.of(DataType.STRING, "name"),
					FieldDef.of(DataType.STRING, "owner"),
					FieldDef.of(DataType.DATE, "timestamp"));
		}
	}
	
	
	final class UserMapper implements ValueAccessor {
		@Override
		public final Object read(SchemaSource schemaSource) {
			// The stored id is qualified with the User class before it becomes the user's key.
			String id=EntityKey.qualify(schemaSource.lookup("id").getString(),User.class);
			User user = new User(passengerService,id);
			user.setInfo(schemaSource.lookup("info").getString());
			// Several columns hold properties under other names: mobile in login_name, cardNo in
			// token_login_name, userType in att_count, secondaryAccount in icon, expireDate in
			// img_update, verifyState in token_login and lastLoginTime in p_timestamp; write uses
			// the same pairs, so both must change together.
			user.setMobile(schemaSource.lookup("login_name").getString());
			user.setCardNo(schemaSource.lookup("token_login_name").getString());
			user.setNickname(schemaSource.lookup("nick_name").getString());
			user.setUserType(schemaSource.lookup("att_count").getInt());
			user.setSecondaryAccount(schemaSource.lookup("icon").getString());
			user.setExpireDate(schemaSource.lookup("img_update").getDate());
			user.setVerifyState(schemaSource.lookup("token_login").getInt());
			user.setName(schemaSource.lookup("name").getString());
			user.setLastLoginTime(schemaSource.lookup("p_timestamp").getLong());
			return user;
		}
		@Override
		public final void write(Object data, SchemaSource schemaSource) {
			final User user =(User) data;
			schemaSource.register("id", TypedValue.ofString(user.getKey().getId()));
			schemaSource.register("login_name", TypedValue.ofString(user.getMobile()));
			schemaSource.register("token_login_name", TypedValue.ofString(user.getCardNo()));
			schemaSource.register("info", TypedValue.ofString(user.getInfo()));
			schemaSource.register("nick_name", TypedValue.ofString(user.getNickname()));
			schemaSource.register("att_count", TypedValue.ofInt(user.getUserType()));
			schemaSource.register("icon", TypedValue.ofString(user.getSecondaryAccount()));
			schemaSource.register("img_update", TypedValue.ofDate(user.getExpireDate()));
			schemaSource.register("token_login", TypedValue.ofInt(user.getVerifyState()));
			schemaSource.register("name", TypedValue.ofString(user.getName()));
			schemaSource.register("p_timestamp", TypedValue.ofLong(user.getLastLoginTime()));
		}
		@Override
		public final RecordType getType() {
			 return RecordType.of(User.class, FieldDef.STRING_ID_FIELD,
					FieldDef.of(DataType.STRING, "login_name"),
					FieldDef.of(DataType.STRING, "token_login_name"),
					FieldDef.of(DataType.STRING, "info"),
					FieldDef.of(DataType.STRING, "name"),
					FieldDef.of(DataType.STRING, "nick_name"),
					FieldDef.of(DataType.STRING, "icon"),
					FieldDef.of(DataType.DATE, "img_update"),
					FieldDef.of(DataType.INT32, "token_login"),
					FieldDef.of(DataType.INT32, "att_count"),
					FieldDef.of(DataType.INT64, "p_timestamp"));
		}
	}

	
	final class UsualPassengerServiceImpl implements UsualPassengerService{
		protected Store passengerTable;
		/**
		 * This initializer runs before the constructor body and reads the outer dataManager, so
		 * UserRepository must assign dataManager before creating this object.
		 */
		final Store userTable=dataManager.createEntityStore(User.class, new UserMapper());
		UsualPassengerServiceImpl(){
			AccessorRegistry registry = dataManager.getEntityManager().getAccessors();
			// 创建User表名
			registry.register(registry.getByClass(User.class), "User");
		}
		public final void createPassengerTable(){
			// listPassengers does not use this field; it looks the store up through dataManager
			// and returns null if none is found.
			passengerTable=dataManager.createEntityStore(UsualPassenger.class, new UsualPassengerMapper());
		}
		@Override
		public final Store getManager(Class type){
			return dataManager.getEntityStore(type);
		}
		@Override
		public final UsualPassenger createPassenger(String name, String identifier,
				String phone) {
			// The id comes from CacheUtils.newId with the current time; the passenger is only
			// built here, and nothing in this method writes it to a store.
			UsualPassenger passenger = new UsualPassenger(UserRepository.this.passengerService,CacheUtils.newId(System.currentTimeMillis()));
			passenger.setName(name);
			passenger.setIdentifier(identifier);
			passenger.setPhone(phone);
			// The owner is the id of the user held by the SystemManager component, so that
			// component must have a current user when this runs.
			passenger.setOwner(((SystemManager) dataManager.getComponent(SystemManager.class)).getUser().getKey().getId());
			return passenger;
		}
		@Override
		public final List listPassengers() {
			final Store passengerTable=dataManager.getEntityStore(UsualPassenger.class);
			if(passengerTable==null){
				return null;
			}
			// The condition 1=1 matches every row, and rows come back newest first by timestamp.
			PageIterator iterator=passengerTable.query("1=1  ORDER BY timestamp DESC ");
			// Integer.MAX_VALUE as the limit copies every row into the list before the iterator is
			// closed.
			List list=PagedIterator.toList(iterator,Integer.MAX_VALUE);
			CursorList.closeQuietly(iterator);
			return list;
		}
	}
	
	UsualPassengerServiceImpl passengerService;
	
	AppCore dataManager;
	
	public User getOrCreateChiefUser(){
		// The key android_chief with type name User is fixed, so every call looks up the same
		// record.
		final EntityKey key=EntityKey.of("android_chief", User.class.getSimpleName());
		User user = (User) dataManager.getEntityStore(User.class).load(key);
		// A new user is created only when load finds nothing; it gets the fixed mobile and
		// password values and is flushed before being returned.
		if(user==null){
			user = new User(passengerService,key.getId());
			user.setMobile("$android_chief@mail.example");
			user.setPassword(User.DECODED_VALUE);
			user.flush();
		}
		return user;
	}
	
	public UserRepository(AppCore dataManager) {
		this.dataManager = dataManager;
		passengerService = new UsualPassengerServiceImpl();
	}

	/**
	 * Creates the passenger store; the return value is false in every case.
	 */
	public final boolean initTables() {
		passengerService.createPassengerTable();
		return false;
	}
}
