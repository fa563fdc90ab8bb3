/*
 * Encodes one or more objects to a DataWriter in a begin, addObject, commit cycle. begin binds the
 * writer and empties the shared type table and the entry list. addObject wraps each value, with
 * its accessor, the accessor registry and that table, into an ObjectRecord. commit writes every
 * type in the table as meta, then a null meta as terminator, then the root type name, then each
 * record in the order it was added. commit unbinds the writer and clears both collections, so each
 * batch needs a fresh begin.
 */
package com.norsato.tern.stream;

import com.norsato.tern.AccessorRegistry;
import com.norsato.tern.FieldDef;
import com.norsato.tern.RecordType;
import com.norsato.tern.TypeRegistry;
import com.norsato.tern.ValueAccessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TernEncoder{
	DataWriter writer;
	/**
	 * ObjectRecord instances in the order they were added; stays null until the first begin.
	 */
	List entries;
	EntryTable table;
	AccessorRegistry context;

    /**
     * The only way to set the accessor registry; the public no-arg constructor leaves context
     * null.
     */
    public static TernEncoder wrap(AccessorRegistry accessors){
        return new TernEncoder(accessors);
    }

	public TernEncoder() {
	}
	private TernEncoder(AccessorRegistry accessors){
		context=accessors;
	}


	public final void addObject(Object value,ValueAccessor accessor)throws IOException{
		// Fails unless begin has bound a writer since the last commit.
		if(writer==null||entries==null){
			throw new IOException("");
		}
		if(accessor==null){
			throw new IOException(value+"没有合适的映射器，无法进行序列化");
		}
		entries.add(ObjectRecord.wrap(value,accessor,context,table));
	}
	public final void begin(DataWriter dw) throws IOException{
		if(dw==null){
			throw new IOException("");
		}
		this.writer=dw;
		if(table==null){
			table=new EntryTable();
		}else{
			table.clear();
		}
		if(entries==null){
			entries=new ArrayList();
		}else{
			entries.clear();
		}
	}
	public final void commit() throws IOException{
		if(writer==null){
			throw new IOException("");
		}
		RecordType type;
		if(1!=entries.size()){
			// several objects are wrapped in one record type with a field per object
			FieldDef[] fields=new FieldDef[entries.size()];
			for(int i=0;i<fields.length;i++){
				ObjectRecord record=(ObjectRecord)entries.get(i);
				FieldDef def=RecordType.defaultField();
				// Fields are named by position ("0", "1", ...) unless the default field has a
				// non-empty name, in which case every field takes that same name.
				if(def==null||def.name.length()==0){
					fields[i]=FieldDef.of(record.getType(),String.valueOf(i));
				}else{
					fields[i]=FieldDef.of(record.getType(),def.name);				}
			}
			type=RecordType.of("TERN1.0",fields);
			// Registered so that the wrapper type itself is written among the meta entries; with
			// zero entries it has no fields.
			table.register(type);
		}else{
			// A single object is itself the root, with no wrapper type.
			type=((ObjectRecord)entries.get(0)).getType();
		}
		Iterator iter=table.values().iterator();
		while(iter.hasNext()){
			RecordType def=(RecordType)iter.next();
			writer.writeMeta(def);
		}
		// A null meta marks the end of the type list for the reader.
		writer.writeMeta(null);
		writer.write(type.getName());
		iter=entries.iterator();
		while(iter.hasNext()){
			ObjectRecord record=(ObjectRecord)iter.next();
			record.write(writer);
		}
		writer=null;
		table.clear();
		entries.clear();
	}

	final class EntryTable extends TypeRegistry{
		final void clear(){
			types.clear();
		}
	}

}
