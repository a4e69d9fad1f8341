/*
 * Generic builder that holds an object produced by parsing or by Java deserialization, records
 * error codes found along the way, and hands the object to registered Callback listeners when
 * build runs. Subclasses fill objectToBeBuilt and errorList. build then sorts the outcome into
 * full success, success with only non-critical errors, or failure, using DataErrors.isCritical.
 * The listener methods are synchronized and the set is copy-on-write, so notification iterates a
 * snapshot.
 */
package com.brabevel.core.dataaccess.models;

import com.brabevel.Callback;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BaseDataBuilder<T> {
    protected static String TAG;
    protected T objectToBeBuilt = null;
    protected List<String> errorList = new ArrayList<>();

    /**
     * Copy-on-write set: adding the same listener twice keeps one entry.
     */
    Set<Callback> listeners = new CopyOnWriteArraySet<>();

    public BaseDataBuilder () {
        TAG = getClass().getSimpleName();
    }

    public synchronized BaseDataBuilder addListener (Callback listener) {
        listeners.add(listener);
        return this;
    }

    public synchronized BaseDataBuilder addListenerSet(Set<Callback> listeners){
        for(Callback l : listeners){
            this.listeners.add(l);
        }
        return this;
    }

    public synchronized BaseDataBuilder removeListener(Callback listener){
        listeners.remove(listener);
        return this;
    }

    /**
     * Returns the live set, not a copy, so changes the caller makes affect later notifications.
     */
    public synchronized Set<Callback> getListeners(){
        return listeners;
    }

    /**
     * The base version only logs an error and returns null instead of this builder.
     */
    public BaseDataBuilder jsonObject(String jsonString) {
        Plog.e("This method should be overridden by the object if the parsing is not done by C++");
        return null;
    }

    /**
     * On a read failure the error is logged and objectToBeBuilt keeps its previous value; this
     * builder is returned either way.
     */
    public BaseDataBuilder deserializeObject(byte[] bytes) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            objectToBeBuilt = (T) in.readObject();
            in.close();
        }
        catch(ClassNotFoundException ex){
            Plog.e("class not found error :" + ex);
        }
        catch(IOException ex){
            Plog.e("io error :"+ex);
        }
        return this;
    }

    /**
     * Example: no errors and an object give plain success. Errors [err_invalid_node] with an
     * object give success with errors. Any critical code such as err_json_format, or a null
     * object, gives failure and returns null. List results still notify listeners but return null.
     */
    public <T extends BaseDataModel> T build() {
        if(errorList == null) {
            Plog.w("Error List is not initialized");
            return null;
        } else if (errorList.size() <= 0 && objectToBeBuilt != null) {
            notifySuccess(objectToBeBuilt);
            if (objectToBeBuilt instanceof List<?>) {
                return null;
            } else {
                return (T) objectToBeBuilt;
            }
        }

        boolean isNonCriticalErrorOnly = true;
        isNonCriticalErrorOnly &= objectToBeBuilt != null;

        for(String error : errorList){
            if(!validator(error)){
                isNonCriticalErrorOnly &= false;
            } else {
                isNonCriticalErrorOnly &= true;
            }
        }

        if(isNonCriticalErrorOnly){
            notifySuccessWithErrors(objectToBeBuilt);
            if (objectToBeBuilt instanceof List<?>) {
                return null;
            } else {
                return (T) objectToBeBuilt;
            }
        }
        else{
            notifyFailure();
            return null;
        }
    }

    private boolean validator(String error){
        if(DataErrors.isCritical(error)) {
            return false;
        } else {
            return true;
        }
    }

    private synchronized void notifySuccess(T object){
        for(Callback l : listeners){
            l.onSuccess(object);
        }
    }

    private synchronized void notifySuccessWithErrors(T object){
        if(listeners == null){
            Plog.w("No registered listeners. Notification will be unsuccessful. You'll have no idea i");
        }

        for(Callback l : listeners){
            l.onFailure(object);
        }
    }

    private synchronized void notifyFailure(){
        for(Callback l : listeners){
            l.onStart();
        }
    }
}
