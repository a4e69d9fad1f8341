/*
 * Base for data models that turn themselves into JSON with Gson, and into or out of
 * Java-serialized byte arrays. The self-referencing type parameter lets deserializeObject return
 * the concrete subclass type. Failures are logged and reported as null rather than thrown.
 */
package com.brabevel.core.dataaccess.models;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brabevel.PrimitiveTypeAdapters;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class BaseDataModel<T extends BaseDataModel<T>> implements Serializable {
    protected static String TAG;

    public BaseDataModel() { }

    public BaseDataModel(Parcel in) { }


    /**
     * Serializes by runtime class, so subclass fields are included, and routes both boxed and
     * primitive booleans through the shared adapter.
     */
    public String toJsonString() {
        Gson gson = new GsonBuilder().
                registerTypeAdapter(Boolean.class, PrimitiveTypeAdapters.BOOLEAN_ADAPTER).
                registerTypeAdapter(boolean.class, PrimitiveTypeAdapters.BOOLEAN_ADAPTER).
                create();
        return gson.toJson(this, this.getClass());
    }

    public byte[] serializeObject() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutput out;

        try {
            byte[] bytes;

            out = new ObjectOutputStream(byteArrayOutputStream);
            out.writeObject(this);
            out.close();

            bytes = byteArrayOutputStream.toByteArray();

            return bytes;
        }
        catch(IOException ex){
            Plog.e("error :"+ex);
        }

        return null;
    }

    /**
     * Neither reads nor changes this instance; it builds a new object from the bytes. The cast to
     * T is unchecked, so a mismatched type surfaces later, at the caller.
     */
    public T deserializeObject(byte[] bytes) {
        try{
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            T object =  (T) in.readObject();
            in.close();

            return object;
        }
        catch(ClassNotFoundException ex){
            Plog.e("class not found error : "+ex);
        }
        catch(IOException ex){
            Plog.e("io error :"+ex);
        }

        return null;
    }
}
