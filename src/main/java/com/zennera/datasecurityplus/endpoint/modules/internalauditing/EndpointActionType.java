/*
 * Lists the endpoint object kinds that technician audit entries describe, each paired with a
 * resource-bundle key for its display label. Kinds built with null have no label, so their message
 * comes only from the action wording and the detail text the caller appends.
 */
package com.zennera.datasecurityplus.endpoint.modules.internalauditing;

import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;

public enum EndpointActionType {
    DEVICE("fap.config.workstation"),
    GROUP("dsp.endpoint.group"),
    POLICY("dsp.endpoint.policy"),
    AUDIT("fap.configuration.profile.audit_profile"),
    INCIDENT("fap.endpoint.incident_profile"),
    FILE_COPY("dsp.endpoint.prevention_policy.clipboard_control"),
    PROCESS_RESTRICTION("dsp.endpoint.configuration.process_restriction_policy"),
    EDC_CONFIG("dsp.endpoint.storagecontrol.storage_control"),
    EDC_DEVICE("dsp.endpoint.storagecontrol.storage_control"),
    SAVE_ARCHIVE(null),
    RUN_ARCHIVE(null),
    SAVE_DEFROST(null),
    LOAD_UNLOAD_ARCHIVE(null),
    SAVE_RETENTION(null),
    FOLDER("dsp.endpoint.configuration.folder");

    private final String typeString;

    EndpointActionType(final String typeString) {
        this.typeString = typeString;
    }

    /**
     * Passes this kind's label key to the action's message builder, which resolves the key or uses
     * an empty label when the key is null.
     */
    String getString(final EndpointTechnicianAction action, final AdapterI18NBase resourceBundle, final boolean isSuccess, final boolean isDefault) {
        return EndpointTechnicianAction.getString(action, resourceBundle, typeString, isSuccess, isDefault);
    }
}
