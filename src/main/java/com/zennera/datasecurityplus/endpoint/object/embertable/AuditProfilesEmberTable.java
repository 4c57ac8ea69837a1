package com.zennera.datasecurityplus.endpoint.object.embertable;

import com.manageengine.dsp.framework.api.i18n.ResourceBundleMgr;
import com.manageengine.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointAuditConfigurationHandler;
import com.zennera.datasecurityplus.endpoint.constants.EndpointConstants;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton whose getData returns the list filled by the last getCount call on the same request
 * thread, so getCount must run first on each request.
 */
public class AuditProfilesEmberTable implements DefaultEmberTable {

	private static volatile AuditProfilesEmberTable instance = null;
	/**
	 * Kept per request thread, so concurrent requests do not overwrite each other's list.
	 */
	private final ThreadLocal<ArrayList<HashMap<String, Object>>> auditProfileList = ThreadLocal.withInitial(ArrayList::new);

	public static AuditProfilesEmberTable getInstance() {
		if (instance == null) {
			synchronized (AuditProfilesEmberTable.class) {
				if (instance == null) {
					instance = new AuditProfilesEmberTable();
				}
			}
		}
		return instance;
	}

	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable embertable) throws Exception {
		return auditProfileList.get();
	}

	@Override
	public int getCount(EmberTable embertable) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		HashMap<String, Object> auditProfileMap = EndpointAuditConfigurationHandler.getInstance()
				.getProfilesList(embertable.getClientInput(), rb);
		// Replaces the cached list that getData later returns; getProfilesList leaves profileList
		// out when nothing matches, which is an empty list here.
		auditProfileList.set((ArrayList<HashMap<String, Object>>) auditProfileMap.getOrDefault("profileList", new ArrayList<>()));
		ArrayList<HashMap<String, Object>> profTypeList = (ArrayList<HashMap<String, Object>>) auditProfileMap
				.get("profileTypesList");
		// Drops the last profile type only when it is the file copy type; an empty type list
		// throws here.
		if (profTypeList.get(profTypeList.size() - 1).get("ProfileTypeId")
				.equals(EndpointConstants.FILE_COPY_PROF_TYPE_ID)) {
			profTypeList.remove(profTypeList.size() - 1);
		}
		// Hands the trimmed type list back to the caller through the client input.
		embertable.getClientInput().put("profileTypesList", profTypeList);
		return auditProfileList.get().size();
	}

}
