/*
 * Declares the calls a component uses to report the start and end of work.
 */
package com.galtenor.open;

public interface BusyManager {
	public void add(Object o);
	public void remove(Object o);
	public boolean isBusy();
	public void addMsg(Object o, int msg);
	public void removeMsg(Object o, int msg);
}
