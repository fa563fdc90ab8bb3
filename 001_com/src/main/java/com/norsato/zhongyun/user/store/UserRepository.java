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
			getOrCreateChiefUser();
			UsualPassenger pe = new UsualPassenger(passengerService,schemaSource.lookup("id").getString());
			pe.setIdentifier(schemaSource.lookup("id_card").getString());
			pe.setPhone(schemaSource.lookup("mobile").getString());
			pe.setName(schemaSource.lookup("name").getString());
			pe.setEmail(schemaSource.lookup("owner").getString());
			return pe;
		}
		@Override
		public final void write(Object data, SchemaSource schemaSource) {
			UsualPassenger p =(UsualPassenger) data;
			schemaSource.register("id", TypedValue.ofString(p.getKey().getId()));
			schemaSource.register("id_card", TypedValue.ofString(p.getIdentifier()));
			schemaSource.register("mobile", TypedValue.ofString(p.getPhone()));
			schemaSource.register("name", TypedValue.ofString(p.getName()));
			schemaSource.register("owner", TypedValue.ofString(p.getEmail()));
			schemaSource.register("timestamp", TypedValue.ofDate(p.getTimestamp()));
		}
		@Override
		public final RecordType getType() {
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
			String id=EntityKey.qualify(schemaSource.lookup("id").getString(),User.class);
			User user = new User(passengerService,id);
			user.setInfo(schemaSource.lookup("info").getString());
			user.setMobile(schemaSource.lookup("login_name").getString());
			user.setCardNo(schemaSource.lookup("token_login_name").getString());
			user.setToken(schemaSource.lookup("nick_name").getString());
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
			final User u =(User) data;
			schemaSource.register("id", TypedValue.ofString(u.getKey().getId()));
			schemaSource.register("login_name", TypedValue.ofString(u.getMobile()));
			schemaSource.register("token_login_name", TypedValue.ofString(u.getCardNo()));
			schemaSource.register("info", TypedValue.ofString(u.getInfo()));
			schemaSource.register("nick_name", TypedValue.ofString(u.getToken()));
			schemaSource.register("att_count", TypedValue.ofInt(u.getUserType()));
			schemaSource.register("icon", TypedValue.ofString(u.getSecondaryAccount()));
			schemaSource.register("img_update", TypedValue.ofDate(u.getExpireDate()));
			schemaSource.register("token_login", TypedValue.ofInt(u.getVerifyState()));
			schemaSource.register("name", TypedValue.ofString(u.getName()));
			schemaSource.register("p_timestamp", TypedValue.ofLong(u.getLastLoginTime()));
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
		final Store userTable=dataManager.createEntityStore(User.class, new UserMapper());
		UsualPassengerServiceImpl(){
			AccessorRegistry ar = dataManager.getEntityManager().getAccessors();
			// 创建User表名
			ar.register(ar.getByClass(User.class), "User");
		}
		public final void createPassengerTable(){
			passengerTable=dataManager.createEntityStore(UsualPassenger.class, new UsualPassengerMapper());
		}
		@Override
		public final Store getManager(Class et){
			return dataManager.getEntityStore(et);
		}
		@Override
		public final UsualPassenger createPassenger(String name, String identifier,
				String phone) {
			UsualPassenger p = new UsualPassenger(UserRepository.this.passengerService,CacheUtils.newId(System.currentTimeMillis()));
			p.setName(name);
			p.setIdentifier(identifier);
			p.setPhone(phone);
			p.setEmail(((SystemManager) dataManager.getComponent(SystemManager.class)).getUser().getKey().getId());
			return p;
		}
		@Override
		public final List listPassengers() {
			final Store passengerTable=dataManager.getEntityStore(UsualPassenger.class);
			if(passengerTable==null){
				return null;
			}
			PageIterator iterator=passengerTable.query("1=1  ORDER BY timestamp DESC ");
			List list=PagedIterator.toList(iterator,Integer.MAX_VALUE);
			CursorList.closeQuietly(iterator);
			return list;
		}
	}
	
	UsualPassengerServiceImpl passengerService;
	
	AppCore dataManager;
	
	public User getOrCreateChiefUser(){
		final EntityKey key=EntityKey.of("android_chief", User.class.getSimpleName());
		User user = (User) dataManager.getEntityStore(User.class).load(key);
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

	public final boolean initTables() {
		passengerService.createPassengerTable();
		return false;
	}
}
