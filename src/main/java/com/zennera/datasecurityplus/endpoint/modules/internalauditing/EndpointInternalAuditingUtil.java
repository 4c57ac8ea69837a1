/*
 * Writes one endpoint technician audit record per call. It picks a severity and log type from the
 * action and its outcome, then builds a localized message from the kind, the action and the
 * optional arguments. The message goes to the shared internal auditing service together with the
 * request. Any exception is logged and swallowed, so callers never see auditing failures. A helper
 * maps an operation word to an action.
 */
package com.zennera.datasecurityplus.endpoint.modules.internalauditing;

import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.manageengine.fileauditplus.constants.AuditingModuleConstants;
import com.manageengine.fileauditplus.constants.TechnicianActionsConstants;
import com.manageengine.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public final class EndpointInternalAuditingUtil {
  private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
  private static final AdapterI18NBase RB = I18NUtils.getInstance();

  private EndpointInternalAuditingUtil() {
  }

  public static void handleEndpointTechnicianLog(final EndpointActionType type, final EndpointTechnicianAction action, final boolean isSuccess, final boolean isDefault, final HttpServletRequest request, final String... logArgs) {
    try {
      // Success gets attention severity and failure gets critical; the delete branch below can
      // raise this to critical even on success.
      Long logSeverity = isSuccess ? InternalAuditing.SEVERITY_ATTENTION : InternalAuditing.SEVERITY_CRITICAL;
      final Long logType;
      if (action == EndpointTechnicianAction.DELETE) {
        // Deleting a default item is recorded as a failed delete with critical severity even when
        // isSuccess is true, which matches the message chosen for isDefault.
        if(isSuccess && !isDefault) {
          logType = TechnicianActionsConstants.DELETE;
        }
        else {
          logType = TechnicianActionsConstants.DELETE_FAIL;
          logSeverity = InternalAuditing.SEVERITY_CRITICAL;
        }
      }
      else {
        logType = isSuccess ? TechnicianActionsConstants.UPDATE : TechnicianActionsConstants.UPDATE_FAIL;
      }
      // logArgs[0] fills the {0} placeholder of the action message; with no arguments it becomes
      // empty.
      final String typeString = logArgs.length > 0 ? logArgs[0] : "";
      String endString = "";
      switch (type) {
        case DEVICE: {
          // With three or more args, logArgs[1] is a bundle key and logArgs[2] a group name. With
          // two, a numeric second arg such as "3" gives " with  '3' " plus the folder label; any
          // other value is shown as a group name.
          if (logArgs.length > 2) {
            endString = " via " + RB.getString(logArgs[1]) + " " + RB.getString("dsp.endpoint.group") + " '" + logArgs[2] + "'";
          } else if (logArgs.length > 1 && logArgs[1] != null) {
            try {
              Integer.parseInt(logArgs[1]);
              endString = " with  '" + logArgs[1] + "' " + RB.getString("dsp.endpoint.configuration.folder");
            }catch (NumberFormatException e) {
              endString = " via " + RB.getString("dsp.endpoint.group") + " '" + logArgs[1] + "'";
            }
          }
          break;
        }
        case GROUP: {
          if(action != EndpointTechnicianAction.DELETE) {
            // For non-delete actions, logArgs[1] to [3] fill the three placeholders of the
            // group-count text, and an optional fifth arg is a bundle key for the selection type.
            endString = "  ||  " + RB.getString("dsp.endpoint.group_count").replace("{0}", logArgs[1]).replace("{1}", logArgs[2]).replace("{2}", logArgs[3]);
            if(logArgs.length > 4) {
              endString += "  ||  " + RB.getString("dsp.endpoint.select_type") + " : '" + RB.getString(logArgs[4]) + "'" ;
            }
          }
          break;
        }
        case AUDIT:
        case INCIDENT:
        case FILE_COPY: {
          endString = "  ||  " + RB.getString("dsp.endpoint.profileType").replace("{0}", logArgs[1]);
          break;
        }
        case EDC_CONFIG:{
          endString = " || " + RB.getString("fap.common.text.configuration");
          break;
        }
        case EDC_DEVICE:{
          endString = " || " + RB.getString("dsp.endpoint.storagecontrol.removable_storage_blacklist_devices");
          break;
        }
        case SAVE_ARCHIVE:
        case SAVE_DEFROST: {
          endString = isSuccess ? RB.getString("dsp.endpoint.archive.save_success") : RB.getString("dsp.endpoint.archive.save_fail");
          break;
        }
        case RUN_ARCHIVE:
        case LOAD_UNLOAD_ARCHIVE:
        case SAVE_RETENTION: {
          // For these kinds logArgs[0] is itself a bundle key, and its localized text becomes the
          // detail part.
          endString = RB.getString(logArgs[0]);
          break;
        }
      }
      final String technicianLog = type.getString(action, RB, isSuccess, isDefault).replace("{0}", typeString) + endString;
      // Nothing is recorded when both the action message and the detail are empty.
      if (technicianLog.length() > 0) {
        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ENDPOINT_MODULE, logSeverity, logType, technicianLog, null, null, null, null, "DATASECURITY PLUS", request);
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception handleEndpointTechnicianLog : ", e);
    }
  }

  /**
   * Matching ignores case, and any word other than enable or disable maps to DELETE; a null
   * operation throws.
   */
  public static EndpointTechnicianAction getActionForOperation(String operation) {
    if(operation.equalsIgnoreCase("enable")) {
      return EndpointTechnicianAction.ENABLE;
    } else if(operation.equalsIgnoreCase("disable")) {
      return EndpointTechnicianAction.DISABLE;
    }
    return EndpointTechnicianAction.DELETE;
  }
}
