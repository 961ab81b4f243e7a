/*
 * A Runnable that gathers named string parameters before it runs.
 */
package com.pelrefen.mcba.base.messages;

public interface ICallHome extends Runnable {

	public void addParameter(String name, String val);
	
}
