/*
 * Wraps a java.util.Stack so that push, pop, isEmpty and clear each run under one private lock. A
 * check with isEmpty followed by pop is two separate locked steps, so another thread can empty the
 * stack in between.
 */
package com.samsung.android.mdw.util.container;

import java.util.Stack;

public class SynchronizedStack<T> {
	private Stack<T> mStack = new Stack<T>();
	private Object mSyncObj = new Object();
	
	public  void push(T item) {
		synchronized (mSyncObj) {
			mStack.push(item);
		}
	}
	
	public boolean isEmpty() {
		synchronized (mSyncObj) {
			return mStack.isEmpty();
		}
	}
	
	public T pop() {
		synchronized (mSyncObj) {
			// java.util.Stack.pop throws EmptyStackException when the stack is empty.
			return mStack.pop();
		}
	}
	
	public void clear() {
		synchronized (mSyncObj) {
			mStack.clear();
		}
	}
}
