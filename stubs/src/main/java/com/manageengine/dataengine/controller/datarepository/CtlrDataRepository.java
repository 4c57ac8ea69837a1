/* Host stand-in: minimal replacement for the host's data-repository handle (names an event-store table); not the module's code. */
package com.manageengine.dataengine.controller.datarepository;

public class CtlrDataRepository {

	private final String name;

	public CtlrDataRepository(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
