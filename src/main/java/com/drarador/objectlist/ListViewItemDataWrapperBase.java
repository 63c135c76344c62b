package com.drarador.objectlist;

/**
 * One row's model: the raw row and its position. preProcess runs once, on the main thread, right
 * after the wrapper is created.
 */
public abstract class ListViewItemDataWrapperBase<T> {
	/**
	 * The row index at creation; final, so it does not follow later reordering.
	 */
	protected final int mPosition;
	private final T mRawData;

	protected ListViewItemDataWrapperBase(int position, T rawData) {
		mPosition = position;
		mRawData = rawData;
	}

	public T getRawData() {
		return mRawData;
	}

	public abstract void preProcess();
}
