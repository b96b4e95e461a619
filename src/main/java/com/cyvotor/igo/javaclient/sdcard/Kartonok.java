/*
 * A list of Karton records that can be reordered in place by one key's value, reversed, and turned
 * into one record per chosen key.
 */
package com.cyvotor.igo.javaclient.sdcard;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Vector;

public class Kartonok extends Vector<Karton>{

	private static final long serialVersionUID = -322401823167626049L;
	
	public Kartonok() { super();}
	public Kartonok(Collection<? extends Karton> carton) { super(carton);}
	public Kartonok(int initialCapacity, int capacityIncrement) { super(initialCapacity,capacityIncrement); }
	public Kartonok(int initialCapacity) { super(initialCapacity);}
	
	/**
	 * Sorts a copy and then writes it back over the backing array, so every element needs a value
	 * under key.
	 */
	public void sort(final String key)
	{
		Karton[] array = toArray(new Karton[size()]);
		Arrays.sort(array, new Comparator<Karton>(){
			@Override
			public int compare(Karton lhs, Karton rhs) {
				return lhs.get(key).compareTo(rhs.get(key));
			}});
		System.arraycopy(array, 0, elementData, 0, elementCount);
	}
	
	public void reverse()
	{
		int len = elementCount;
		int key = 0;
		// Swaps from both ends inward: with five elements it swaps 4 with 0 and 3 with 1, then
		// stops at the middle.
		while(--len>key)
		{
			Object swap = elementData[len];
			elementData[len] = elementData[key];
			elementData[key] = swap;
			++key;
		}
	}
	
	/**
	 * Builds one record per pivot key that maps keys[i] to element i's value under that key, so
	 * keys needs at least size() entries.
	 */
	public Kartonok pivot(String[] keypivots, String[] keys)
	{
		Kartonok kn = new Kartonok(keypivots.length);
		int len = size();
		for(String pivot : keypivots)
		{
			Karton k = new Karton(len);
			int i = len;
			while(i-->0)
				k.put(keys[i],get(i).get(pivot));
			kn.add(k);
		}
		return kn;
	}
}
