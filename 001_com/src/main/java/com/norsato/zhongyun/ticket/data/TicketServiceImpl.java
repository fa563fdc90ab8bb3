/*
 * Connects the ticket app to a remote service and to local entity stores. Remote calls search
 * coaches and create, load, refresh, confirm and pay orders, and some of their results are flushed
 * to the local stores. Those stores are later read back for stored, matching and upcoming orders.
 * Five ValueAccessor mappers turn Coach, KyOrder, KyStation, KyTicket and ResultMessage objects
 * into named, typed columns and back. The inner PayServiceImpl, built in the constructor, creates
 * the Coach and KyStation stores at once, while the KyTicket and KyOrder stores and the PayForm
 * accessor exist only after registerTables runs.
 */
package com.norsato.zhongyun.ticket.data;

import android.util.Log;

import com.norsato.mobile.persistence.CursorList;
import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.Response;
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
import com.norsato.tern.ext.JsonNode;
import com.norsato.tern.ext.PagedIterator;
import com.norsato.tern.stream.ObjectRecord;
import com.norsato.zhongyun.AppCore;
import com.norsato.zhongyun.ticket.Coach;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.ticket.KyStation;
import com.norsato.zhongyun.ticket.KyTicket;
import com.norsato.zhongyun.ticket.OrderLine;
import com.norsato.zhongyun.ticket.OrderRepository;
import com.norsato.zhongyun.ticket.ResultMessage;
import com.norsato.zhongyun.ticket.TicketQuery;
import com.norsato.zhongyun.ticket.pay.PayService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 班次与订单的远程调用及本地存储
 */
public final class TicketServiceImpl implements OrderRepository {
    /**
     * Shared by the service and every inner mapper: it supplies the remote client, the entity
     * stores, the accessor registry and entity lookup by id.
     */
    AppCore appContext;
    /**
     * Built once in the constructor and passed to every Coach, KyOrder, KyStation and KyTicket
     * that the mappers create.
     */
    PayService payService;

    public TicketServiceImpl(AppCore appContext) {
        this.appContext = appContext;
        // Must come after appContext is assigned, because PayServiceImpl's constructor reads
        // appContext to create the Coach and KyStation stores; swapping these two lines would hand
        // it a null context.
        payService = new PayServiceImpl();
    }

    @Override
    public final List searchCoaches(TicketQuery query) {
        String starts = query.getStartStation();
        String dest = query.getEndStation();
        Date date = query.getDate();
        // Sends the query's start, destination, date and page as named parameters. A failed
        // response yields null rather than an empty list, and a successful result is returned as a
        // raw List without checks.
        Response response = appContext.getRemoteClient().call("searcCoaches", Param.of("starts", starts), Param.of("dest", dest), Param.of("depart", date), Param.of("page", query.getPage()));
        return response.isSuccess() ? (List) response.getResult() : null;
    }

    @Override
    public final KyOrder saveOrder(OrderLine orderLine) {
        // Sends the order line's id, passenger name, mobile, id card and ticket count. Nothing is
        // stored locally unless the response succeeds and carries an order.
        Response response = appContext.getRemoteClient().call("createKyOrder", Param.of("cid", orderLine.getId()), Param.of("name", orderLine.getName()), Param.of("mobile", orderLine.getMobile()), Param.of("idcard", orderLine.getIdCard()), Param.of("count", orderLine.getCount()));
        KyOrder order = null;
        if (response.isSuccess()) {
            order = (KyOrder) response.getResult();
            if (null != order) {
                // The coach is flushed before the order because OrderMapper.write keeps only the
                // coach id. OrderMapper.read resolves the coach from that id through
                // findEntity.
                Coach coach = order.getCoach();
                if (null != coach) {
                    coach.touch();
                    coach.flush();
                }
                order.touch();
                order.flush();
            }
        }
        // Null comes back both when the call fails and when it succeeds without an order.
        return order;
    }

    @Override
    public final boolean isExpired(Date last) {
        // Asks the remote side for the orders since last, then stores each returned order together
        // with its coach through KyOrder.flushOrderAndCoach.
        Response response = appContext.getRemoteClient().call("loadKyOrders", Param.of("last", last));
        if (response.isSuccess()) {
            List<KyOrder> cached = (List<KyOrder>) response.getResult();
            if (null != cached) {
                for (KyOrder order : cached) {
                    KyOrder.flushOrderAndCoach(order);
                }
            }
            // True means only that the call succeeded. It is returned even when the result list is
            // null or empty; false comes back only for a failed response.
            return true;
        }
        return false;
    }

    /**
     * 初始化支付模块
     */
    public final boolean initPayService() {
        // Creates the KyTicket and KyOrder stores. Until this runs, the KyOrder store lookups in
        // listStoredOrders and listUpcomingOrders find no table.
        payService.registerTables();
        return false;
    }

    /**
     * 处理支付成功的通知
     */
    @Override
    public final KyOrder findOrderByNo(String id) {
        // Reports the payment for order id to the remote side. Any order that comes back is stored
        // with its coach, and null is returned on failure or when no order arrives.
        Response response = appContext.getRemoteClient().call("notifyPay", Param.of("oid", id));
        KyOrder order = null;
        if (response.isSuccess()) {
            order = (KyOrder) response.getResult();
            if (null != order) {
                KyOrder.flushOrderAndCoach(order);
            }
        }
        return order;
    }

    @Override
    public final List listStoredOrders() {
        Store table = appContext.getEntityStore(KyOrder.class);
        if (table != null) {
            // The always-true condition selects every row, and ORDER BY puts the newest timestamp
            // first.
            String where = "1=1 ORDER BY timestamp DESC";
            PageIterator it = table.query(where);
            // Using Integer.MAX_VALUE as the limit reads the whole result into one list. The
            // iterator is closed right after, before the list is returned.
            List<KyOrder> orders = PagedIterator.toList(it, Integer.MAX_VALUE);
            CursorList.closeQuietly(it);
            // Both return paths give a list: it is empty when the store is missing or the read
            // yields null.
            return null != orders ? orders : Collections.emptyList();
        }
        return Collections.emptyList();
    }

    /**
     * 根据订单序列查找订单，
     */
    @Override
    public final KyOrder fetchOrder(String queryId) {
        // Refreshes one order from the remote side. Unlike saveOrder and findOrderByNo, this
        // method does not flush the returned order to the local store.
        Response response = appContext.getRemoteClient().call("updateKyOrder", Param.of("id", queryId));
        KyOrder order = null;
        if (response.isSuccess()) {
            order = (KyOrder) response.getResult();
        }
        return order;
    }

    /**
     * 根据身份证或姓名查找订单
     */
    @Override
    public final List findOrdersByIdNumber(String idCard) {
        // Searches only the locally stored orders, which come newest first, so the result keeps
        // that order.
        List list = listStoredOrders();
        // Returns null when nothing is stored, but an empty list when orders exist and none match.
        // idCard must be non-null, since equals is called on it for every order.
        if (list != null && !list.isEmpty()) {
            List<KyOrder> result = new ArrayList();
            for (Iterator itr = list.iterator(); itr.hasNext(); ) {
                KyOrder order = (KyOrder) itr.next();
                if (idCard.equals(order.getIdNumber())) {
                    result.add(order);
                } else if (idCard.equals(order.getName())) {
                    result.add(order);
                }
            }
            return result;
        }
        return null;
    }

    /**
     * 过滤有效订单
     */
    @Override
    public final List filterValidOrders(List list) {
        List<KyOrder> result = new ArrayList();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            KyOrder k = (KyOrder) it.next();
            // Keeps orders whose state KyOrder.isValid accepts. The list must be non-null, and an
            // empty result comes back as null rather than as an empty list.
            if (KyOrder.isValid(k.getState())) {
                result.add(k);
            }
        }
        return result.isEmpty() ? null : result;
    }

    @Override
    public final List filterInvalidOrders(List list) {
        List<KyOrder> result = new ArrayList();
        for (Iterator itr = list.iterator(); itr.hasNext(); ) {
            KyOrder o = (KyOrder) itr.next();
            // The reverse of filterValidOrders: keeps only orders whose state isValid rejects. Returns
            // null when none remain.
            if (!KyOrder.isValid(o.getState())) {
                result.add(o);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * 列出已完成且班次尚未发车的订单
     */
    @Override
    public final List listUpcomingOrders() {
        // Collects matches while scanning the full KyOrder table, which is read the same way as in
        // listStoredOrders.
        List list = new ArrayList();

        Store table = appContext.getEntityStore(KyOrder.class);
        if (table != null) {
            String where = "1=1 ORDER BY timestamp DESC";
            PageIterator it = table.query(where);
            List<KyOrder> orders = PagedIterator.toList(it, Integer.MAX_VALUE);
            CursorList.closeQuietly(it);
            for (KyOrder o : orders) {
                // Keeps orders that are completed and whose coach departs strictly after now; an
                // order read back with no coach has no departure and is left out. The result stays
                // newest first.
                if (o.isCompleted() && o.getCoach() != null) {
                    // The current time is read again for each order, so during a long scan later
                    // orders are compared against a slightly later now.
                    if (o.getCoach().getDepartureTime().getTime() > System.currentTimeMillis()) {
                        list.add(o);
                    }
                }
            }
            return list;
        }
        // Returns null when the KyOrder store is missing, unlike listStoredOrders, which returns
        // an empty list.
        return null;
    }

    /**
     * Maps a Coach to the columns listed by getType and back. read rebuilds the entity key by
     * qualifying the stored id with Coach.class; write stores coach.getKey().getId() in the id
     * column.
     */
    final class CoachMapper implements ValueAccessor {
        @Override
        public final Object read(SchemaSource store) {
            String key = store.lookup("id").getString();
            // The raw id column becomes a key scoped to Coach before the entity is built with the
            // shared payService.
            String qualifiedKey = EntityKey.qualify(key, Coach.class);
            Coach coach = new Coach(payService, qualifiedKey);
            coach.setName(store.lookup("name").getString());
            coach.setNumber(store.lookup("number").getString());
            coach.setPrice(store.lookup("sale_price").getDouble());

            coach.setDepartureTime(store.lookup("depart_time").getDate());

            coach.setBusType(store.lookup("bus_type").getString());
            coach.setStartStation(store.lookup("stName").getString());
            coach.setStartStationCode(store.lookup("stCode").getString());
            coach.setEndStation(store.lookup("dtName").getString());
            coach.setEndStationCode(store.lookup("dtCode").getString());
            coach.setTitle(store.lookup("coachTitle").getString());
            // The remainder column holds the seat count.
            coach.setSeatCount(store.lookup("remainder").getInt());
            coach.setMileage(store.lookup("mileage").getInt());
            coach.setState(store.lookup("state").getInt());
            // canbuy is stored as an int flag: only exactly 1 reads back as enabled, and 0, 2 or
            // any other value reads as disabled.
            coach.setEnabled(store.lookup("canbuy").getInt() == 0x1);

            return coach;
        }

        @Override
        public final void write(Object value, SchemaSource store) {
            Coach coach = (Coach) value;
            store.register("id", TypedValue.ofString(coach.getKey().getId()));
            store.register("name", TypedValue.ofString(coach.getName()));
            store.register("number", TypedValue.ofString(coach.getNumber()));
            store.register("sale_price", TypedValue.ofDouble(coach.getPrice()));
            store.register("depart_time", TypedValue.ofDate(coach.getDepartureTime()));
            store.register("bus_type", TypedValue.ofString(coach.getBusType()));
            store.register("stName", TypedValue.ofString(coach.getStartStation()));
            store.register("stCode", TypedValue.ofString(coach.getStartStationCode()));
            store.register("dtName", TypedValue.ofString(coach.getEndStation()));
            store.register("dtCode", TypedValue.ofString(coach.getEndStationCode()));
            store.register("coachTitle", TypedValue.ofString(coach.getTitle()));
            store.register("remainder", TypedValue.ofInt(coach.getSeatCount()));
            store.register("mileage", TypedValue.ofInt(coach.getMileage()));
            store.register("state", TypedValue.ofInt(coach.getState()));
            // Writes the flag as 1 or 0, so the value round-trips through the equality check in
            // read.
            store.register("canbuy", TypedValue.ofInt(coach.isEnabled() ? 0x1 : 0x0));
            store.register("timestamp", TypedValue.ofDate(coach.getTimestamp()));
        }

        @Override
        public final RecordType getType() {
            // Each column name here must match the keys used in read and write. The id column uses
            // the shared string id field definition.
            return RecordType.of(Coach.class, FieldDef.STRING_ID_FIELD,
                    FieldDef.of(DataType.STRING, "name"),
                    FieldDef.of(DataType.STRING, "number"),
                    FieldDef.of(DataType.DOUBLE, "sale_price"),
                    FieldDef.of(DataType.DATE, "depart_time"),
                    FieldDef.of(DataType.STRING, "bus_type"),
                    FieldDef.of(DataType.STRING, "stName"),
                    FieldDef.of(DataType.STRING, "stCode"),
                    FieldDef.of(DataType.STRING, "dtName"),
                    FieldDef.of(DataType.STRING, "dtCode"),
                    FieldDef.of(DataType.STRING, "coachTitle"),
                    FieldDef.of(DataType.INT32, "remainder"),
                    FieldDef.of(DataType.INT32, "mileage"),
                    FieldDef.of(DataType.INT32, "state"),
                    FieldDef.of(DataType.INT32, "canbuy"),
                    FieldDef.of(DataType.DATE, "timestamp")
            );
        }
    }

    /**
     * Maps KyOrder rows. The coach is kept as a reference to a separate Coach row, not as embedded
     * coach fields.
     */
    final class OrderMapper implements ValueAccessor {
        @Override
        public final Object read(SchemaSource store) {
            String id = store.lookup("id").getString();
            String key = EntityKey.qualify(id, KyOrder.class);
            KyOrder order = new KyOrder(payService, key);
            order.setOrderNo(store.lookup("order_num").getString());//订单号
            order.setCount(store.lookup("count").getInt());
            order.setName(store.lookup("ttkName").getString());
            order.setTakerMobile(store.lookup("ttkMobile").getString());
            order.setIdNumber(store.lookup("ttkIdCard").getString());
            order.setDeadline(store.lookup("create_time").getDate());
            // The remaintime column holds the paid-cents value.
            order.setPaidCents(store.lookup("remaintime").getInt());
            order.setState(store.lookup("state").getInt());
            order.setOwner(store.lookup("user").getString());

            // The coach column may hold an embedded record, which is read through the accessor the
            // registry holds for Coach, or a coach id string, which is resolved through
            // appContext.findEntity. Any other value leaves coach null.
            Object tv = store.lookup("coach").getObject();
            Coach coach = null;
            if (tv instanceof ObjectRecord) {//兼容旧版的订单数据
                coach = (Coach) appContext.getConfig().getByClass(Coach.class).read((ObjectRecord) tv);
            } else if (tv instanceof String) {
                coach = (Coach) appContext.findEntity((String) tv);
            }
            // setCoach is called only when a coach was found, so otherwise the order's coach is
            // left unset.
            if (coach != null) {
                order.setCoach(coach);
            }
            if (coach == null) {
                Log.i("te", "");
            }
            // Tickets are kept as one JSON string in tkjson, not as KyTicket rows.
            order.setTicketsJson(store.lookup("tkjson").getString());
            // The sumamount column feeds setPayAmount and payamount feeds setTotalPrice. write
            // uses the same pairing, so both values round-trip; changing only one side would swap
            // them.
            order.setPayAmount(store.lookup("sumamount").getDouble());
            order.setTotalPrice(store.lookup("payamount").getDouble());
            return order;
        }

        @Override
        public final void write(Object o, SchemaSource store) {
            KyOrder order = (KyOrder) o;
            store.register("id", TypedValue.ofString(order.getKey().getId()));
            store.register("order_num", TypedValue.ofString(order.getOrderNo()));
            store.register("count", TypedValue.ofInt(order.getCount()));
            store.register("ttkName", TypedValue.ofString(order.getName()));
            store.register("ttkMobile", TypedValue.ofString(order.getTakerMobile()));
            store.register("ttkIdCard", TypedValue.ofString(order.getIdNumber()));
            store.register("create_time", TypedValue.ofDate(order.getDeadline()));
            // getPaidCents is narrowed to int to fit the INT32 remaintime column.
            store.register("remaintime", TypedValue.ofInt((int) order.getPaidCents()));
            store.register("state", TypedValue.ofInt(order.getState()));
            store.register("user", TypedValue.ofString(order.getOwner()));
            // Only the coach id is written, never the coach's fields. The Coach row itself must be
            // flushed on its own, which saveOrder does before flushing the order.
            if (order.getCoach() != null) {
                store.register("coach", TypedValue.ofString(order.getCoach().getKey().getId()));
            }
            store.register("tkjson", TypedValue.ofString(order.getTicketsJson()));
            store.register("sumamount", TypedValue.ofDouble(order.getPayAmount()));
            store.register("payamount", TypedValue.ofDouble(order.getTotalPrice()));
            // This timestamp column is the one listStoredOrders and listUpcomingOrders sort on,
            // newest first.
            store.register("timestamp", TypedValue.ofDate(order.getTimestamp()));
        }

        @Override
        public final RecordType getType() {
            // coach is declared as a STRING column, matching the id string that write stores in
            // it.
            return RecordType.of(KyOrder.class, FieldDef.STRING_ID_FIELD, FieldDef
                    .of(DataType.STRING, "order_num"), FieldDef.of(DataType.INT32, "count"), FieldDef.of(
                    DataType.STRING, "ttkName"), FieldDef.of(DataType.STRING, "ttkMobile"), FieldDef.of(
                    DataType.STRING, "ttkIdCard"), FieldDef.of(DataType.DATE, "create_time"), FieldDef.of(
                    DataType.INT32, "remaintime"), FieldDef.of(DataType.INT32, "state"), FieldDef.of(
                    DataType.STRING, "user"), FieldDef.of(DataType.STRING, "coach"), FieldDef.of(
                    DataType.STRING, "tkjson"), FieldDef.of(DataType.DOUBLE, "sumamount"), FieldDef.of(
                    DataType.DOUBLE, "payamount"), FieldDef.of(DataType.DATE, "timestamp"));
        }
    }

    /**
     * Maps ResultMessage, the type that payOrder returns. The columns data and test_url carry the
     * title and the message.
     */
    final class PayFormMapper implements ValueAccessor {
        @Override
        public final Object read(SchemaSource store) {
            // The three columns map in order to title, message and type.
            return new ResultMessage(store.lookup("data").getString(), store.lookup("test_url").getString(), store.lookup("type").getInt());
        }

        @Override
        public final void write(Object o, SchemaSource store) {
            ResultMessage payForm = (ResultMessage) o;
            store.register("data", TypedValue.ofString(payForm.title));
            store.register("test_url", TypedValue.ofString(payForm.message));
            store.register("type", TypedValue.ofInt(payForm.type));
        }

        @Override
        public final RecordType getType() {
            return null;
        }

    }

    /**
     * Maps KyStation rows. telephones is the only array-valued column.
     */
    final class StationMapper implements ValueAccessor {
        @Override
        public final Object read(SchemaSource source) {
            String idValue = source.lookup("id").getString();

            String key = EntityKey.qualify(idValue, KyStation.class);
            // The id is qualified with KyStation.class in the same way CoachMapper qualifies coach
            // ids.
            KyStation station = new KyStation(payService, key);
            station.setCode(source.lookup("code").getString());
            station.setName(source.lookup("name").getString());
            station.setPoint(source.lookup("point").getString());
            station.setPointWgs84(source.lookup("pointwg84").getString());
            station.setDescription(source.lookup("description").getString());
            station.setIntro(source.lookup("intro").getString());
            // The telephones value is handled by its runtime type: a JsonNode supplies its values
            // one by one as strings, and anything else is read as a string array through the
            // lenient getter.
            Object tv = source.lookup("telephones").getObject();
            List<String> lines = new ArrayList();
            if (tv instanceof JsonNode) {
                for (TypedValue line : (Collection<TypedValue>) ((JsonNode) tv).values()) {
                    lines.add(line.getString());
                }

            } else {
                // Arrays.asList returns a fixed-size list backed by the array, so this branch
                // gives a list that cannot grow, unlike the ArrayList built in the JSON branch.
                lines = Arrays.asList(source.lookup("telephones").getStringArrayLenient());
            }

            station.setTelephones(lines);

            station.setAddress(source.lookup("address").getString());
            station.setLevel(source.lookup("level").getString());
            station.setGis(source.lookup("gis").getString());
            station.setLogo(source.lookup("logo").getString());
            station.setPicture(source.lookup("tt-pic").getString());
            station.setIcon(source.lookup("icon").getInt());
            station.setBackgroundIcon(source.lookup("bgicon").getInt());
            return station;
        }

        @Override
        public final void write(Object value, SchemaSource store) {
            KyStation station = (KyStation) value;
            store.register("id", TypedValue.ofString(station.getKey().getId()));
            store.register("code", TypedValue.ofString(station.getCode()));
            store.register("name", TypedValue.ofString(station.getName()));
            store.register("point", TypedValue.ofString(station.getPoint()));
            store.register("pointwg84", TypedValue.ofString(station.getPointWgs84()));
            store.register("description", TypedValue.ofString(station.getDescription()));
            store.register("intro", TypedValue.ofString(station.getIntro()));
            // getTelephones must be non-null here, since size and toArray are called on it.
            List<String> lines = station.getTelephones();
            // Passing a presized array makes toArray fill that array directly; for example, two
            // numbers give a String[2], which is stored as an ARRAY_STRING column.
            store.register("telephones", TypedValue.of(lines.toArray(new String[lines.size()]),
                    DataType.ARRAY_STRING));
            store.register("address", TypedValue.ofString(station.getAddress()));
            store.register("level", TypedValue.ofString(station.getLevel()));
            store.register("gis", TypedValue.ofString(station.getGis()));
            store.register("logo", TypedValue.ofString(station.getLogo()));
            store.register("tt-pic", TypedValue.ofString(station.getPicture()));
            store.register("icon", TypedValue.ofInt(station.getIcon()));
            store.register("bgicon", TypedValue.ofInt(station.getBackgroundIcon()));
        }

        @Override
        public final RecordType getType() {
            return RecordType.of(KyStation.class, FieldDef.STRING_ID_FIELD,
                    FieldDef.of(DataType.STRING, "code"),
                    FieldDef.of(DataType.STRING, "name"),
                    FieldDef.of(DataType.STRING, "point"),
                    FieldDef.of(DataType.STRING, "pointwg84"),
                    FieldDef.of(DataType.STRING, "description"),
                    FieldDef.of(DataType.STRING, "intro"),
                    FieldDef.of(DataType.ARRAY_STRING, "telephones"),
                    FieldDef.of(DataType.STRING, "address"),
                    FieldDef.of(DataType.STRING, "level"),
                    FieldDef.of(DataType.STRING, "gis"),
                    FieldDef.of(DataType.STRING, "logo"),
                    FieldDef.of(DataType.STRING, "tt-pic"),
                    FieldDef.of(DataType.INT64, "icon"),
                    FieldDef.of(DataType.INT64, "bgicon")
            );
        }
    }

    /**
     * As an inner class it shares the outer appContext, and the mappers it creates reach
     * payService through the outer instance.
     */
    final class PayServiceImpl implements PayService {
        PayServiceImpl() {
            // The Coach and KyStation stores are created at construction, so they exist as soon as
            // TicketServiceImpl is built.
            coachTable = appContext.createEntityStore(Coach.class, new CoachMapper());
            stationTable = appContext.createEntityStore(KyStation.class, new StationMapper());
            AccessorRegistry registry = appContext.getConfig();
            // Registers the accessor the registry holds for Coach under the name "Coach", as
            // registerTables does for KyTicket and KyOrder.
            registry.register(registry.getByClass(Coach.class), "Coach");
        }

        /**
         * orderTable and ticketTable stay null until registerTables runs; coachTable and
         * stationTable are set by the constructor.
         */
        Store orderTable;
        Store ticketTable;
        Store coachTable;
        Store stationTable;

        @Override
        public final void registerTables() {
            // Both stores are created before the registry below registers their classes by name.
            ticketTable = appContext.createEntityStore(KyTicket.class, new TicketMapper());
            orderTable = appContext.createEntityStore(KyOrder.class, new OrderMapper());
            AccessorRegistry registry = appContext.getConfig();
            registry.register(registry.getByClass(KyTicket.class), "KyTicket");
            registry.register(registry.getByClass(KyOrder.class), "KyOrder");

            // The PayForm accessor is registered as an instance and gets no store of its own.
            registry.register(new PayFormMapper(), "PayForm");
        }

        final class TicketMapper implements ValueAccessor {
            @Override
            public final Object read(SchemaSource store) {
                String id = store.lookup("id").getString();
                // A row with an empty id gets an id derived from the current time in milliseconds.
                if (CacheUtils.isEmpty(id)) {
                    id = CacheUtils.newId(System.currentTimeMillis());
                }
                // The id is used as it is, without the EntityKey.qualify step that the other
                // entity mappers apply.
                KyTicket ticket = new KyTicket(payService, id);
                ticket.setTicketNumber(store.lookup("tk_num").getString());
                ticket.setSeatNumber(store.lookup("seatNum").getString());
                ticket.setEntrance(store.lookup("entrance").getString());
                ticket.setCarPort(store.lookup("carPort").getString());
                ticket.setBarCode(store.lookup("barCode").getString());
                ticket.setQrCode(store.lookup("qrCode").getString());
                ticket.setCoachNumber(store.lookup("coachNum").getString());
                ticket.setDepartTime(store.lookup("depart").getDate());
                ticket.setMerchant(store.lookup("merchant").getString());
                ticket.setPassword(store.lookup("password").getString());
                return ticket;
            }

            @Override
            public final void write(Object o, SchemaSource store) {
                KyTicket ticket = (KyTicket) o;
                store.register("id", TypedValue.ofString(ticket.getKey().getId()));
                store.register("tk_num", TypedValue.ofString(ticket.getTicketNumber()));
                store.register("seatNum", TypedValue.ofString(ticket.getSeatNumber()));
                store.register("entrance", TypedValue.ofString(ticket.getEntrance()));
                store.register("carPort", TypedValue.ofString(ticket.getCarPort()));
                store.register("barCode", TypedValue.ofString(ticket.getBarCode()));
                store.register("qrCode", TypedValue.ofString(ticket.getQrCode()));
                store.register("coachNum", TypedValue.ofString(ticket.getCoachNumber()));
                store.register("depart", TypedValue.ofDate(ticket.getDepartTime()));
                store.register("merchant", TypedValue.ofString(ticket.getMerchant()));
                store.register("password", TypedValue.ofString(ticket.getPassword()));
            }

            @Override
            public final RecordType getType() {
                return RecordType.of(KyTicket.class, FieldDef.STRING_ID_FIELD, FieldDef.of(
                        DataType.STRING, "tk_num"), FieldDef.of(DataType.STRING, "seatNum"), FieldDef
                        .of(DataType.STRING, "entrance"), FieldDef.of(DataType.STRING, "carPort"),
                        FieldDef.of(DataType.STRING, "barCode"), FieldDef.of(DataType.STRING,
                                "qrCode"), FieldDef.of(DataType.STRING, "coachNum"),
                        FieldDef.of(DataType.DATE, "depart"), FieldDef.of(DataType.STRING,
                                "merchant"), FieldDef.of(DataType.STRING, "password"));
            }
        }

        @Override
        public final Store getManager(Class entityClass) {
            // Looks the class up among the app's stores. KyTicket and KyOrder find a store only
            // after registerTables has run; Coach and KyStation find one from construction on.
            return appContext.getEntityStore(entityClass);
        }

        @Override
        public final ResultMessage payOrder(String orderId, int payType) {
            // Asks the remote side to pay orderId with payType. The result is the ResultMessage
            // form, or null when the call fails.
            Response response = appContext.getRemoteClient().call("orderPay", Param.of("oid",
                    orderId), Param.of("type", payType));
            return response.isSuccess() ? (ResultMessage) response.getResult() : null;
        }
    }
}
