/*
 * Holds one record's field values, or an array's elements, as TypedValues and moves them to and
 * from a stream. On the write side, wrap and register turn Java objects into nested records
 * through ValueAccessors, adding fields to a SchemaType as they appear and entering each nested
 * type in the TypeRegistry. writeValues and readValueOf mirror each other: fields go in descriptor
 * order without names, record values are preceded by a type name or "*", and arrays by their
 * count. Nested records share their parent's TypeRegistry.
 */
package com.norsato.tern.stream;

import com.norsato.tern.AccessorRegistry;
import com.norsato.tern.DataType;
import com.norsato.tern.FieldDef;
import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.TypeRegistry;
import com.norsato.tern.TypedValue;
import com.norsato.tern.ValueAccessor;
import com.norsato.tern.exception.TernFormatException;
import com.norsato.tern.ext.RowValues;
import com.norsato.tern.ext.SchemaType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.NoSuchElementException;

/**
 * 对象的值映射。增加了对动态数据类型的产出（读写时）。
 */
public final class ObjectRecord extends RowValues {

    /**
     * Builds a write-side record for o, typed by the accessor's RecordType when it has one,
     * otherwise by a SchemaType of o's class whose fields can grow through register.
     */
    public static ObjectRecord wrap(Object o, ValueAccessor accessor,
            AccessorRegistry converters, TypeRegistry types) {
        RecordType type = accessor.getType();
        if (type == null) {
            type = new SchemaType(o.getClass());
        }

        ObjectRecord mo = new ObjectRecord(type, types, converters);
        mo.init();
        accessor.write(o, mo); // 交由特定的对象写入器进行解析填充。
        // register enters only the types of nested values, so the record's own type is entered
        // here.
        mo.types.register(mo.getType()); // 至少需要登记主数据类型
        return mo;
    }

    /**
     * Read-side record without converters; its values come from read.
     */
    public static ObjectRecord forMeta(RecordType type, TypeRegistry types) {
        return new ObjectRecord(type, types, null);
    }

    private ObjectRecord(RecordType type, TypeRegistry types, AccessorRegistry converters) {
        super(type);
        // A fresh registry is created when none is given; records nested under this one still
        // share it.
        if (types == null) {
            types = new TypeRegistry();
        }
        this.converters = converters;
        this.types = types;
    }

    /**
     * Writes only values; type definitions must be written separately for a reader to resolve the
     * names.
     */
    public final void write(DataWriter out) throws IOException {
        writeValues(out, this);
    }

    public final void read(DataReader in) throws IOException {
        readValues(in);
    }

    private static void writeValues(DataWriter out, ObjectRecord data) throws IOException {
        RecordType type = data.getType();
        if (type == null) {
            throw new IOException("没有元数据！");
        }

        if (data.isArray()) { // 数组不写各项的名称
            out.write(data.values.size()); // 数组长度！
            for (int i = 0, cc = data.values.size(); i < cc; ++i) {
                TypedValue value = (TypedValue) data.values.get(i);
                // Every element carries its own type name, since elements may differ; a null
                // element still writes a null marker so the element count read back stays right.
                if (value == null) {
                    writeValue(out, DataType.NULL, null); // 不做跳过处理
                } else {
                    writeValue(out, DataType.VARIANT, value); // 动态
                }
            }
            return;
        }

        // Fields are written by position only; the reader assigns them back through the same
        // RecordType.
        for (int i = 0; i < type.size(); ++i) {
            writeValue(out, type.field(i).getType(), (TypedValue) data.values.get(i));
        }
    }

    /**
     * Writes value as the declared type; a MAPPED value writes its type name and then its
     * contents, while a null or NULL value skips the loop and writes the empty-bytes marker.
     */
    private static void writeValue(DataWriter out, DataType type, TypedValue value) throws IOException {
        while (value != null && !value.isNull()) {
            if (value.getType() == DataType.MAPPED) {
                final ObjectRecord obj = (ObjectRecord) value.getObject();
                // Under a declared record type, "*" saves repeating the name when the types match;
                // an array record writes no name because register declares such fields as
                // DataType.ARRAY, which readValueOf reads as a bare count.
                if (DataType.VARIANT != type) { // 静态
                    if (!obj.isArray()) {
                        if (type.equals(obj.getType())) {
                            // 采用简便标识符[*]，表明目标定义中的类型相同！
                            out.write("*");
                        } else {
                            out.write(obj.getType().getName());
                        }
                    }
                } else {
                    // A VARIANT slot always needs the concrete name so the reader can look it up
                    // in the registry.
                    out.write(obj.getType().getName());
                }
                writeValues(out, obj);
                return;
            }

            if (DataType.INT16 == type) {
                out.writeShort(value.getShort());
            } else if (DataType.INT32 == type) {
                out.write(value.getInt());
            } else if (DataType.STRING == type) {
                out.write(value.getString());
            } else if (DataType.ARRAY_BYTE == type) {
                byte[] bs = value.getBytes();
                out.writeBytes(bs, bs == null ? 0 : bs.length);
            } else if (DataType.DATE == type) {
                out.writeDate(value.getDate());
            } else if (DataType.ID == type) {
                out.write(value.getString());
            } else if (DataType.INT64 == type) {
                out.writeLong(value.getLong());
            } else if (DataType.DOUBLE == type) {
                out.writeDouble(value.getDouble());
            } else if (DataType.VARIANT == type) {
                // This name lets readValueOf resolve the base type through DataType.findBaseType
                // before it reads the value.
                out.write(value.getType().getName());
                // The next pass writes the payload through the matching branch; e.g. an INT32 in a
                // VARIANT slot writes its type name, then one int.
                type = value.getType();
                continue;
            } else if (DataType.ARRAY_INT32 == type) {
                int[] is = value.getIntArray();
                out.write(is.length);
                for (int v : is) {
                    out.write(v);
                }
            } else if (DataType.ARRAY_INT16 == type) {
                short[] is = value.getShortArray();
                out.write(is.length);
                for (int v : is) {
                    out.writeShort((short) v);
                }
            } else if (DataType.ARRAY_STRING == type || DataType.ARRAY_ID == type) {
                String[] is = value.getStringArray();
                out.write(is.length);
                for (String v : is) {
                    out.write(v);
                }
            } else if (DataType.ARRAY_DATE == type) {
                // The object array must be a Date[] for this cast to succeed.
                Date[] is = (Date[]) value.getObjectArray();
                out.write(is.length);
                for (Date v : is) {
                    out.writeDate(v);
                }
            } else if (DataType.ARRAY_INT64 == type) {
                long[] is = value.getLongArray();
                out.write(is.length);
                for (long v : is) {
                    out.writeLong(v);
                }
            } else {
                throw new IOException("不支持的类型：" + type);
            }
            return;
        }

        // 空值以空的字节序列表示
        out.writeBytes(null, 0);
    }

    /**
     * Fills this record from the stream in the layout writeValues produced.
     */
    private void readValues(DataReader in) throws IOException {
        if (isArray()) {
            // Elements are appended, each read as VARIANT, so the list is expected to start empty.
            int count = in.readInt();
            for (int i = 0; i < count; ++i) {
                TypedValue value = readValue(in, DataType.VARIANT);
                this.values.add(value);
            }
            return;
        }

        // Fields are set by position, so values must already hold one slot per descriptor field;
        // List.set throws otherwise.
        for (int i = 0; i < descriptor.size(); ++i) {
            TypedValue value = readValue(in, descriptor.field(i).getType());
            this.values.set(i, value);
        }
    }

    private TypedValue readValue(DataReader in, DataType type) throws IOException {
        return readValueOf(in, type, types);
    }

    /**
     * Reads one value of the given type. Record and variant types read a name first: null gives a
     * NULL value, "*" means the declared type, a registered record type is read recursively, and a
     * base type name loops to read that type.
     */
    private static TypedValue readValueOf(DataReader in, DataType type,
            TypeRegistry types) throws IOException {
        while (true) {
            if (DataType.INT16 == type) {
                return TypedValue.ofShort(in.readShort());
            } else if (DataType.INT32 == type) {
                return TypedValue.ofInt(in.readInt());
            } else if (DataType.STRING == type) {
                return TypedValue.ofString(in.readString());
            } else if (DataType.ARRAY_BYTE == type) {
                return TypedValue.ofBytes(in.readBytes());
            } else if (DataType.DATE == type) {
                Date d = in.readDate();
                return TypedValue.ofDate(d);
            } else if (DataType.ID == type) {
                return TypedValue.ofString(in.readString());
            } else if (DataType.INT64 == type) {
                return TypedValue.ofLong(in.readLong());
            } else if (DataType.DOUBLE == type) {
                return TypedValue.ofDouble(in.readDouble());
            } else if (DataType.ARRAY_INT32 == type) {
                // The array starts at no more than INITIAL_CAPACITY slots and grows only as
                // elements are read, so a large count costs memory only for data that actually
                // arrives; a count of 0 or below gives the shared empty array.
                int count = in.readInt();
                int[] datas = emptyInts;
                if (count > 0) {
                    datas = new int[initialCapacity(count)];
                    for (int i = 0; i < count; ++i) {
                        if (i == datas.length) {
                            datas = Arrays.copyOf(datas, grow(datas.length, count));
                        }
                        datas[i] = in.readInt();
                    }
                }
                return TypedValue.of(datas, type);
            } else if (DataType.ARRAY_INT16 == type) {
                int count = in.readInt();
                short[] datas = emptyShorts;
                if (count > 0) {
                    datas = new short[initialCapacity(count)];
                    for (int i = 0; i < count; ++i) {
                        if (i == datas.length) {
                            datas = Arrays.copyOf(datas, grow(datas.length, count));
                        }
                        datas[i] = in.readShort();
                    }
                }
                return TypedValue.of(datas, type);
            } else if (DataType.ARRAY_STRING == type
                    || DataType.ARRAY_ID == type) {
                int count = in.readInt();
                String[] datas = emptyStrings;
                if (count > 0) {
                    datas = new String[initialCapacity(count)];
                    for (int i = 0; i < count; ++i) {
                        if (i == datas.length) {
                            datas = Arrays.copyOf(datas, grow(datas.length, count));
                        }
                        datas[i] = in.readString();
                    }
                }
                // ID arrays come back typed as ARRAY_STRING.
                return TypedValue.of(datas, DataType.ARRAY_STRING);
            } else if (DataType.ARRAY_DATE == type) {
                int count = in.readInt();
                Date[] datas = emptyDates;
                if (count > 0) {
                    datas = new Date[initialCapacity(count)];
                    for (int i = 0; i < count; ++i) {
                        if (i == datas.length) {
                            datas = Arrays.copyOf(datas, grow(datas.length, count));
                        }
                        datas[i] = in.readDate();
                    }
                }
                return TypedValue.of(datas, type);
            } else if (DataType.ARRAY_INT64 == type) {
                int count = in.readInt();
                long[] datas = emptyLongs;
                if (count > 0) {
                    datas = new long[initialCapacity(count)];
                    for (int i = 0; i < count; ++i) {
                        if (i == datas.length) {
                            datas = Arrays.copyOf(datas, grow(datas.length, count));
                        }
                        datas[i] = in.readLong();
                    }
                }
                return TypedValue.of(datas, type);
            } else if (DataType.ARRAY == type) {
                int count = in.readInt();
                // Unlike the primitive branches, a negative count here is an error rather than an
                // empty array.
                if (count < 0) {
                    throw new IOException("数组长度无效：" + count);
                }
                Object[] datas = new Object[initialCapacity(count)];
                for (int i = 0; i < count; ++i) {
                    if (i == datas.length) {
                        datas = Arrays.copyOf(datas, grow(datas.length, count));
                    }
                    // Each element is typed by its own leading name.
                    datas[i] = readValueOf(in, DataType.VARIANT, types);
                }
                return TypedValue.of(datas, type);
            } else {
                String id = in.readString();
                if (id == null) {
                    return TypedValue.of(null, DataType.NULL);
                }

                if ("*".equals(id)) {
                    id = type.getName(); // 使用定义命名转换为标识
                }

                // Without a registry no record type resolves, so only base type names succeed.
                RecordType rtype;
                if (types != null) {
                    rtype = types.findType(id);
                } else {
                    rtype = null;
                }

                if (rtype == null) {
                    // A name missing from the registry may still be a base type written for a
                    // VARIANT. Unknown names throw NoSuchElementException, not IOException.
                    type = DataType.findBaseType(id);
                    if (type != null) {
                        continue;
                    }
                    throw new NoSuchElementException("没能找到相应的对象元数据：" + id);
                }

                // The nested record shares this registry so its own nested names resolve too.
                ObjectRecord mo = ObjectRecord.forMeta(rtype, types);
                mo.readValues(in); // 读取并填充
                return TypedValue.of(mo, DataType.MAPPED);
            }
        }
    }

    /**
     * Caps the first allocation; e.g. count 3000 starts at 1024.
     */
    private static int initialCapacity(int count) {
        return Math.min(count, INITIAL_CAPACITY);
    }

    /**
     * Doubles the length but never past count, computed in long so a large length cannot overflow
     * int; e.g. count 3000 goes 1024, 2048, 3000, so the final array always has exactly count
     * slots.
     */
    private static int grow(int length, int count) {
        return (int) Math.min((long) length * 2, count);
    }

    /**
     * 将数据类型加入注册器（添加到 TypeRegistry 中）。
     */
    @Override
    protected final void linkDescriptor(RecordType rt) {
        this.types.register(rt);
    }

    /**
     * 一个数据项的写入方法。如果在目标类型中没有定义该字段，则自动加入之（仅限 SchemaType）。
     *
     * @return 该项原有的值。
     */
    @Override
    public final TypedValue register(String name, TypedValue value) {
        SchemaType stype;
        TypedValue old;
        int index;
        // Array records take unnamed elements: each call appends a NULL slot that is filled below,
        // so old is always null.
        if (isArray()) {
            if (name != null) {
                throw new IllegalArgumentException("置入数据项不应该指定名称：" + name);
            }
            index = values.size();
            values.add(TypedValue.NULL);
            old = null;
            stype = null;
        } else {
            index = descriptor.indexOfField(name);
            if (index < 0) { // 新元数据项！只能加入到 SchemaType 中
                if (!(descriptor instanceof SchemaType)) {
                    throw new TernFormatException("没有属性项：" + name);
                }
                stype = (SchemaType) descriptor;

                // A nested SchemaSource declares the field with its own record type rather than
                // MAPPED.
                DataType dt = value.getType();
                if (DataType.MAPPED == dt) {
                    dt = ((SchemaSource) value.getObject()).getType();
                }

                // addField returns the new field's index; a null slot is inserted there to keep
                // values aligned with the fields.
                index = stype.addField(FieldDef.of(dt, name));
                values.add(index, null);
                old = null;
            } else {
                old = (TypedValue) values.get(index);
                stype = null;
            }
        }

        // Plain values are stored directly, converted when the field declares another type; e.g.
        // an INT32 value in an INT64 field goes through convertTo(INT64). With no field definition
        // the value is stored unchanged.
        if (value.isNull() || value.isBaseType() || value.isElementArray()) {
            FieldDef fd = descriptor.field(index);
            if (fd == null || fd.getType().equals(value.getType())) {
                values.set(index, value);
            } else {
                value = value.convertTo(fd.getType());
                values.set(index, value);
            }
            return old;
        }

        Object o = value.getObject();
        // An object that is already a record is stored as is; its type is registered so the reader
        // can resolve it by name.
        if (o instanceof SchemaSource) {
            SchemaSource ss = (SchemaSource) o;
            values.set(index, value);
            linkDescriptor(ss.getType()); // 登记元数据
            return old;
        }

        ValueAccessor accessor;
        final Class<?> objType = o.getClass();
        // Read-side records have no converters, so here every object goes to the collection and
        // array handling.
        if (converters == null) {
            accessor = null;
        } else {
            accessor = converters.getByClass(objType);
        }

        if (accessor == null) {
            // 没有对应的写入器时，集合与数组需要在此专门处理
            if (o instanceof Collection) { // 对数组类型进行专门的再次处理
                Collection<?> coll = (Collection<?>) o;
                // An empty collection is stored as NULL rather than as an empty array record.
                if (coll.size() == 0) {
                    values.set(index, TypedValue.NULL);
                    return old;
                }
                // 转换成数组记录
                ObjectRecord mo = new ObjectRecord(RecordType.ARRAY_TYPE, types,
                        converters);
                for (Object oo : coll) {
                    mo.register(null, TypedValue.of(oo, DataType.OBJECT));
                }
                values.set(index, TypedValue.of(mo, DataType.MAPPED));
                // stype is set only when this call added the field, and only such a field is
                // retyped as ARRAY, which makes writeValue omit the type name and readValueOf read
                // a bare count.
                if (stype != null) {
                    stype.setField(index, FieldDef.of(DataType.ARRAY, name));
                }
                return old;
            } else if (objType.isArray()) {
                // An Object[] gets the same treatment as a collection.
                Object[] coll = (Object[]) o;
                if (coll.length == 0) {
                    values.set(index, TypedValue.NULL);
                    return old;
                }
                // 转换成数组记录
                ObjectRecord mo = new ObjectRecord(RecordType.ARRAY_TYPE, types,
                        converters);
                for (Object oo : coll) {
                    mo.register(null, TypedValue.of(oo, DataType.OBJECT));
                }
                values.set(index, TypedValue.of(mo, DataType.MAPPED));
                if (stype != null) {
                    stype.setField(index, FieldDef.of(DataType.ARRAY, name));
                }
                return old;
            }
            // The message names the slot as "Type.name" for fields or "Type[index]" for array
            // elements.
            throw new IllegalArgumentException(new StringBuilder(String.valueOf(getType().getName()))
                    .append((name == null ? "[" + index + ']' : '.'
                    + name)).append(" 不支持的置入类型：")
                    .append(o.getClass().toString()).toString());
        }

        // Same typing rule as wrap: the accessor's type, or a SchemaType of the object's class.
        RecordType type = accessor.getType();
        if (type == null) {
            type = new SchemaType(o.getClass());
        }

        ObjectRecord mo = new ObjectRecord(type, types, converters);
        mo.init();
        accessor.write(o, mo); // 交由特定的对象写入器进行解析填充。
        values.set(index, TypedValue.of(mo, DataType.MAPPED));
        linkDescriptor(mo.getType()); // 登记元数据
        return old;
    }
    /**
     * Null for read-side records made by forMeta.
     */
    final AccessorRegistry converters;
    /**
     * Shared with every nested record this one creates, so one registry collects all types
     * reachable from the root.
     */
    final TypeRegistry types;

    /**
     * Upper bound on the first allocation when reading an array from its count.
     */
    private static final int INITIAL_CAPACITY = 1024;

    /**
     * Shared zero-length results for arrays read with no elements.
     */
    static final int[] emptyInts = new int[0];
    static final short[] emptyShorts = new short[0];
    static final long[] emptyLongs = new long[0];
    static final Date[] emptyDates = new Date[0];
    static final String[] emptyStrings = new String[0];
}
