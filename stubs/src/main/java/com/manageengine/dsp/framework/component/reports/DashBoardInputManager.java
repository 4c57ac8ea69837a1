/* Host stand-in: minimal replacement for the host's dashboard input manager; not the module's code. */
package com.manageengine.dsp.framework.component.reports;

public class DashBoardInputManager {

	private static final DashBoardInputManager INSTANCE = new DashBoardInputManager();

	public static DashBoardInputManager getInstance() {
		return INSTANCE;
	}

	/** The periods a dashboard offers: the report periods (SET_1). */
	public Object getAllDashBoardTimePeriod() throws Exception {
		return InputManager.getTimePeriodMap().opt("SET_1");
	}
}
