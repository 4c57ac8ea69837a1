/*
 * Names the technician operations that endpoint audit entries record, and builds the localized
 * message for one operation on one object kind from a resource bundle.
 */
package com.zennera.datasecurityplus.endpoint.modules.internalauditing;

import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;

public enum EndpointTechnicianAction {
  ADD,
  CREATE,
  UPDATE,
  ENABLE,
  DISABLE,
  DELETE;

  /**
   * Success messages put the kind label first and the outcome text after it; failure messages put
   * the failure text first. A null action returns only the label, and a null key gives an empty
   * label.
   */
  static String getString(final EndpointTechnicianAction action, final AdapterI18NBase resourceBundle, final String typeString, final boolean isSuccess, final boolean isDefault) {
    String actionStr = typeString != null ? resourceBundle.getString(typeString) : "";
    if(action == null){
      return actionStr;
    }
    switch (action) {
      case ADD:
        return isSuccess ? actionStr + " " + resourceBundle.getString("dsp.endpoint.add_success") : resourceBundle.getString("dsp.endpoint.add_failed") + " " + actionStr;
      case CREATE:
        return isSuccess ? actionStr + " " + resourceBundle.getString("dsp.endpoint.create_success") : resourceBundle.getString("dsp.endpoint.create_failed") + " " + actionStr;
      case UPDATE:
        return isSuccess ? actionStr + " " + resourceBundle.getString("dsp.endpoint.update_success") : resourceBundle.getString("dsp.endpoint.update_failed") + " " + actionStr;
      case ENABLE:
        return isSuccess ? actionStr + " " + resourceBundle.getString("fap.endpoint.enable_success") : resourceBundle.getString("fap.endpoint.enable_failed") + " " + actionStr;
      case DISABLE:
        return isSuccess ? actionStr + " " + resourceBundle.getString("fap.endpoint.disable_successfully") : resourceBundle.getString("fap.endpoint.disable_failed") + " " + actionStr;
      case DELETE:
        // isDefault takes precedence over isSuccess, so deleting a default item always yields the
        // default-delete failure text.
        return isDefault ? resourceBundle.getString("fap.endpoint.default_delete_failed") + " " + actionStr : (isSuccess ? actionStr + " " + resourceBundle.getString("fap.endpoint.deleted_successfully") : resourceBundle.getString("fap.endpoint.delete_failed") + " " + actionStr);
      default:
        return actionStr;
    }
  }
}
