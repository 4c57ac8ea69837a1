/*
 * Links one profile id to one registry policy id as a mutable pair with no checks.
 */
package com.zennera.datasecurityplus.endpoint.models;

public class RSProfileRegistryPolicyMap {

    private Long profileId;
    private Long regPolicyId;

    /**
     * The profile id comes first and the policy id second; both are Long, so nulls are accepted.
     */
    public RSProfileRegistryPolicyMap(Long profileId, Long regPolicyId) {
        this.profileId = profileId;
        this.regPolicyId = regPolicyId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public Long getRegPolicyId() {
        return regPolicyId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public void setRegPolicyId(Long regPolicyId) {
        this.regPolicyId = regPolicyId;
    }
}
