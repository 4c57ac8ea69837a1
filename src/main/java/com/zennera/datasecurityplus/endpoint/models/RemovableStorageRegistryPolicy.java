/*
 * Holds one registry policy entry with its id, its name and a separate display name, all settable
 * after construction.
 */
package com.zennera.datasecurityplus.endpoint.models;

public class RemovableStorageRegistryPolicy {

    private Long regPolicyId;
    private String regPolicyName;
    private String regPolicyDisplayName;

    /**
     * All three values are stored unchecked, so nulls pass through to the getters.
     */
    public RemovableStorageRegistryPolicy(Long regPolicyId, String regPolicyName, String regPolicyDisplayName) {
        this.regPolicyId = regPolicyId;
        this.regPolicyName = regPolicyName;
        this.regPolicyDisplayName = regPolicyDisplayName;
    }

    public Long getRegPolicyId() {
        return regPolicyId;
    }

    public String getRegPolicyName() {
        return regPolicyName;
    }

    public String getRegPolicyDisplayName() {
        return regPolicyDisplayName;
    }

    public void setRegPolicyId(Long regPolicyId) {
        this.regPolicyId = regPolicyId;
    }

    public void setRegPolicyName(String regPolicyName) {
        this.regPolicyName = regPolicyName;
    }

    public void setRegPolicyDisplayName(String regPolicyDisplayName) {
        this.regPolicyDisplayName = regPolicyDisplayName;
    }
}
