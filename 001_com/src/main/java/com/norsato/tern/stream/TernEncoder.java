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
	List entries;
	EntryTable table;
	AccessorRegistry context;

    public static TernEncoder wrap(AccessorRegistry ac){
        return new TernEncoder(ac);
    }

	public TernEncoder() {
	}
	private TernEncoder(AccessorRegistry ac){
		context=ac;
	}


	public final void addObject(Object value,ValueAccessor ac)throws IOException{
		if(writer==null||entries==null){
			throw new IOException("");
		}
		if(ac==null){
			throw new IOException(value+"没有合适的映射器，无法进行序列化");
		}
		ObjectRecord b=ObjectRecord.wrap(value,ac,context,table);
		entries.add(b);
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
				ObjectRecord b=(ObjectRecord)entries.get(i);
				b.getType();
				FieldDef def=RecordType.defaultField();
				if(def==null||def.name.length()==0){
					fields[i]=FieldDef.of(b.getType(),String.valueOf(i));
				}else{
					fields[i]=FieldDef.of(b.getType(),def.name);				}
			}
			type=RecordType.of("TERN1.0",fields);
			table.register(type);
		}else{
			type=((ObjectRecord)entries.get(0)).getType();
		}
		Iterator iter=table.values().iterator();
		while(iter.hasNext()){
			RecordType def=(RecordType)iter.next();
			writer.writeMeta(def);
		}
		writer.writeMeta(null);
		writer.write(type.getName());
		iter=entries.iterator();
		while(iter.hasNext()){
			ObjectRecord b=(ObjectRecord)iter.next();
			b.write(writer);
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
