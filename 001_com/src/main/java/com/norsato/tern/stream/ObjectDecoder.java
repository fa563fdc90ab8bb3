/*
 * Decodes a stream in two steps: begin reads every type definition into a reusable TypeCache,
 * finds the root type by name and reads the root record's values; decode then hands that record to
 * a ValueAccessor to build the object. begin must run first, and each begin clears the types of
 * the previous one and replaces the root.
 */
package com.norsato.tern.stream;

import com.norsato.tern.AccessorRegistry;
import com.norsato.tern.RecordType;
import com.norsato.tern.TypeRegistry;
import com.norsato.tern.ValueAccessor;

import java.io.IOException;

/**
 * 数据对象的加载器。
 */
public final class ObjectDecoder {

    public ObjectDecoder(AccessorRegistry converters) {
        this.converters = converters;
    }

    /**
     * 调用 begin(DataReader) 读入字节流后，调用本方法完成对象的转换。
     *
     * @return 生成的对象。
     * @throws UnsupportedOperationException 如果未调用过 begin。
     */
    public final Object decode(ValueAccessor accessor) {
        // rootMeta is set only by begin, so null means begin has not run or failed before finding
        // the root type.
        if (rootMeta == null) {
            throw new UnsupportedOperationException("未有根类型，请先执行begin");
        }
        return accessor.read(root);
    }

    /**
     * 读入类型定义及根对象的数据。对象的转换需要随后调用 decode(ValueAccessor) 方法。
     *
     * @param reader 读取元数据的反序列化类，不能为空。
     * @throws IOException 如果未指定 reader、读取出错或找不到根类型的定义。
     */
    public final void begin(DataReader reader) throws IOException {
        if (reader == null) {
            throw new IOException("必须指定反序列器");
        }

        if (this.types == null) {
            this.types = new TypeCache();
        } else {
            this.types.clear();
        }

        // 首先将基本类型（数组类型）导入
        this.types.register(RecordType.ARRAY_TYPE);
        for (RecordType o; (o = reader.readMeta()) != null;) {
            // Array records written in a VARIANT slot carry the array type's name, so readValueOf
            // must find it here; the copy from the stream is skipped since it is already
            // registered.
            if (!RecordType.ARRAY_TYPE.equals(o)) {
                this.types.register(o);
            }
        }

        final String rootId = reader.readString();
        this.rootMeta = this.types.findType(rootId);
        if (this.rootMeta == null) {
            throw new IOException("没能找到根类型的定义：" + rootId);
        }

        // Nested records resolve their names against the same cache, so every type named in the
        // data must have come through readMeta.
        this.root = ObjectRecord.forMeta(rootMeta, this.types);
        this.root.read(reader);
    }
    /**
     * 加载的根类型。
     */
    RecordType rootMeta;

    /**
     * 加载的根对象。
     */
    ObjectRecord root;

    /**
     * Adds clear so one decoder can reuse its registry between begin calls.
     */
    final class TypeCache extends TypeRegistry {

        final void clear() {
            if (types.size() > 0) {
                types.clear(); // 清理掉上次的残余
            }
        }
    }
    TypeCache types;

    final AccessorRegistry converters;
}
