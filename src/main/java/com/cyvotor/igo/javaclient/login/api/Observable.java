/*
 * Holds a value with a list of change listeners. setValue stores silently, while the postValue
 * methods notify every listener.
 */
package com.cyvotor.igo.javaclient.login.api;

import java.util.ArrayList;
import java.util.List;

public class Observable<T> {

    private List<OnChangeListener<T>> listenerList = new ArrayList<>();

    private T value;

    public Observable(T value) {
        this.value = value;
    }

    public interface OnChangeListener<T> {
        void onChange(Observable <T> observer, T value);
    }

    public void addAndExecuteOnChangeListener(OnChangeListener<T> listener) {
        addOnChangeListener(listener);
        listener.onChange(this, value);
    }

    public void addOnChangeListener(OnChangeListener<T> listener) {
        // contains uses equals, so adding the same listener twice registers it once.
        if(!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
    }

    public void removeOnChangeListener(OnChangeListener<T> listener) {
        if (listenerList.contains(listener)) {
            listenerList.remove(listener);
        }
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /**
     * Listeners are called with the new value before it is stored, so a listener calling getValue
     * still sees the old one.
     */
    public void postValue(T value) {
        for (OnChangeListener <T> listener : listenerList) {
            listener.onChange(this, value);
        }
        setValue(value);
    }

    /**
     * Re-sends the current value to every listener without changing it.
     */
    public void postValue() {
        for (OnChangeListener <T> listener : listenerList) {
            listener.onChange(this, value);
        }
    }
}
