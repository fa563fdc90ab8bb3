/*
 * Sets up carrier persistence and loads a default carrier when the service is built. Building the
 * service first creates a CarrierStore, which opens an entity store for Carrier with a
 * CarrierMapper and registers the Carrier accessor under the name "Carrier". The constructor then
 * asks that store's manager for the default carrier. CarrierMapper turns a carrier into six named
 * columns and back, and each Carrier it reads is tied to the same CarrierStore.
 */
package com.norsato.zhongyun.company.b;

import logging.core.LifeLog;
import logging.core.LogFactory;
import com.norsato.tern.AccessorRegistry;
import com.norsato.tern.DataType;
import com.norsato.tern.EntityKey;
import com.norsato.tern.FieldDef;
import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.Store;
import com.norsato.tern.TypedValue;
import com.norsato.tern.ValueAccessor;
import com.norsato.zhongyun.AppCore;
import com.norsato.zhongyun.company.Carrier;
import com.norsato.zhongyun.company.CarrierService;
import com.norsato.zhongyun.company.a.CompanyStore;

/**
 * 承运人信息服务
 */
public class CarrierServiceImpl implements CarrierService {

    AppCore context;
    CarrierStore store;
    Carrier carrier;

    public CarrierServiceImpl(AppCore context) {
        this.context = context;
        // The store must exist before the lookup below, since find goes through store.getManager.
        this.store = new CarrierStore();
        // Looks up carrier norsato0001; when none is found, a sample carrier is built in memory
        // only, since nothing here saves it.
        this.carrier = (Carrier) store.getManager(Carrier.class).find("norsato0001");
        if (this.carrier == null) {
            this.carrier = new Carrier(store, "norsato0001");
            this.carrier.setName("示例");
            this.carrier.setShortName("sample");
            this.carrier.setLogoId("norsato0001");
        }
    }

    final class CarrierStore implements CompanyStore{
        /**
         * This initialiser runs before the CarrierStore constructor body, so the entity store
         * exists before the accessor is registered; it reads context, which the outer constructor
         * has already set.
         */
        final Store table = context.createEntityStore(Carrier.class, new CarrierMapper());
        CarrierStore() {
            final AccessorRegistry typeManager = context.getEntityManager().getAccessors();
            typeManager.register(typeManager.getByClass(Carrier.class), "Carrier");
        }

        @Override
        public final Store getManager(Class type) {
            return context.getEntityStore(type);
        }
    }
    final class CarrierMapper implements ValueAccessor {
        @Override
        public final RecordType getType() {
            // These six names must match the keys read and registered below, and both dates use
            // DataType.DATE.
            return RecordType.of(Carrier.class, FieldDef.of(DataType.STRING, "id"), FieldDef
                            .of(DataType.STRING, "name"),
                    FieldDef.of(DataType.STRING, "short_name"),
                    FieldDef.of(DataType.STRING, "logo_id"), FieldDef
                            .of(DataType.DATE, "logo_modified"),
                    FieldDef.of(DataType.DATE, "timestamp"));
        }

        @Override
        public final Object read(SchemaSource reader) {
            // The raw id column is qualified with the Carrier class before it becomes the entity
            // key.
            final String key = EntityKey.qualify(reader.lookup("id").getString(), Carrier.class);
            final Carrier carrier = new Carrier(store, key);
            carrier.setLogoId(reader.lookup("logo_id").getString());
            carrier.setLogoModified(reader.lookup("logo_modified").getDate());
            carrier.setName(reader.lookup("name").getString());
            carrier.setShortName(reader.lookup("short_name").getString());
            carrier.setTimestamp(reader.lookup("timestamp").getDate());
            return carrier;
        }

        @Override
        public final void write(Object object, SchemaSource writer) {
            final Carrier entity = (Carrier) object;
            // Writes the same six names getType declares; the order differs from getType because
            // each value is registered by name.
            writer.register("id", TypedValue.ofString(entity.getKey().getId()));
            writer.register("name", TypedValue.ofString(entity.getName()));
            writer.register("logo_id", TypedValue.ofString(entity.getLogoId()));
            writer.register("short_name", TypedValue.ofString(entity.getShortName()));
            writer.register("logo_modified", TypedValue.ofDate(entity.getLogoModified()));
            writer.register("timestamp", TypedValue.ofDate(entity.getTimestamp()));
        }
    }


    public static final LifeLog LOG = LogFactory.getLog(CarrierServiceImpl.class);
}
