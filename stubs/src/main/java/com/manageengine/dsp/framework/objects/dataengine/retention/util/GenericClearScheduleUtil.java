/* Host stand-in: minimal replacement for the host's retention (clear) schedule of generic repositories; not the module's code. */
package com.manageengine.dsp.framework.objects.dataengine.retention.util;

import com.manageengine.dsp.framework.objects.dataengine.archive.auditlog.util.DEArchiveStore;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GenericClearScheduleUtil {

	private static final Logger LOGGER = Logger.getLogger(GenericClearScheduleUtil.class.getName());

	/** {repo: {RETENTION_POLICY_DAYS, IS_ENABLED}}: saves them and clears now, from each enabled repository, rows older than its days. */
	public static void setGenericRepos(JSONObject repos) throws Exception {
		long now = System.currentTimeMillis();
		for (String repo : repos.keySet()) {
			JSONObject values = repos.getJSONObject(repo);
			DEArchiveStore.saveRepoValue("GENERIC", repo, "RETENTION_POLICY_DAYS", values.getLong("RETENTION_POLICY_DAYS"));
			DEArchiveStore.saveRepoValue("GENERIC", repo, "IS_ENABLED", values.getBoolean("IS_ENABLED"));
			if (values.getBoolean("IS_ENABLED")) {
				int cleared = DEArchiveStore.clear(repo, now - values.getLong("RETENTION_POLICY_DAYS") * DEArchiveStore.DAY);
				LOGGER.log(Level.INFO, "Retention: {0} rows older than {1} days cleared from {2}", new Object[] { cleared, values.getLong("RETENTION_POLICY_DAYS"), repo });
			}
		}
	}
}
