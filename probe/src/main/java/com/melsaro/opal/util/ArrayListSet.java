/*
 * Keeps a list that refuses duplicate elements, and nulls too when the flag is cleared, by
 * checking each insert against the current contents before handing it to ArrayList. Every public
 * add and set path runs isValidElement and then a linear contains scan, so each insert costs time
 * in proportion to the list size. Rejected elements are dropped silently: add returns false, add
 * at an index does nothing, and set returns null and leaves the slot unchanged. Nulls are allowed
 * unless the two-argument constructors or setDoesAllowNulls turn them off.
 */
package com.melsaro.opal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class ArrayListSet extends ArrayList implements Set {

	private static final short INITIAL_CAPACITY = 10;

	public boolean getDoesAllowNulls() {
		return doesAllowNulls;
	}

	/**
	 * Clearing the flag later leaves any null already in the list in place; it only affects later
	 * inserts.
	 */
	public void setDoesAllowNulls(boolean allowNulls) {
		doesAllowNulls = allowNulls;
	}

	/**
	 * Skips both the null check and the duplicate check, so callers using it can put repeats into
	 * the list.
	 */
	protected boolean __add(Object element) {
		return super.add(element);
	}
    
	public boolean add(Object element) {

		if	(! isValidElement(element))
			return false;

		if	(contains(element))
			return false;

		return super.add(element);
    }

    public void add(int index, Object element) {

		if	(! isValidElement(element))
			return;

		if	(contains(element))
			return;

		super.add(index, element);
    }

    public Object set(int index, Object element) {

		if	(! isValidElement(element))
			return null;

		if	(contains(element))
			return null;

		return super.set(index, element);
    }

    public boolean addAll(Collection c) {

		Iterator i = c.iterator();
		int ret = 0;

		while (i.hasNext()) {
			Object	element = i.next();

			if	(isValidElement(element))
				add(element);

			ret++;
		}

		return ret != 0;
    }

	public boolean addAll(int index, Collection c) {

		Iterator i = c.iterator();
		int ret = 0;

		while (i.hasNext()) {
			Object	element = i.next();

			if	(isValidElement(element) && ! contains(element)) {
				// Offsetting by ret keeps accepted elements in the collection's order, e.g. index
				// 2 with three new elements places them at 2, 3 and 4.
				add(index + ret, element);
				ret++;
			}
		}

		return ret != 0;
	}

	private boolean isValidElement(Object element) {

		if	(element == null && ! doesAllowNulls)
			return false;

		return true;
	}

	private boolean	doesAllowNulls;

	public ArrayListSet() {
		this(INITIAL_CAPACITY, true);
	}
	
	public ArrayListSet(int initialCapacity) {
		this(initialCapacity, true);
	}

	public ArrayListSet(int initialCapacity, boolean allowNulls) {
		super(initialCapacity);
		doesAllowNulls = allowNulls;
	}

	public ArrayListSet(Collection c) {
		this(c, true);
	}

	/**
	 * Goes through this(), so nulls are accepted here; a repeated array element is kept only at
	 * its first occurrence.
	 */
	public ArrayListSet(Object[] elements) {

		this();
		if	(elements != null) {
			for	(int i = 0; i < elements.length; i++) {
				add(elements[i]);
			}
		}
	}

    public ArrayListSet(Collection c, boolean allowNulls) {
		super(c.size());
		doesAllowNulls = allowNulls;
		addAll(c);
    }
}
