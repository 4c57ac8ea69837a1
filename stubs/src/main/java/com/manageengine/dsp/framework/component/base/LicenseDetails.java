/* Host stand-in: minimal replacement for the host's licence details holder; not the module's code. */
package com.manageengine.dsp.framework.component.base;

public class LicenseDetails
{
    private final Long moduleId;
    private final LicenseType licenseType;
    private Long freeOrTrialValue;
    private Long purchasedValue;
    private Long complementaryValue;
    private Long inUseValue;

    public LicenseDetails(Long moduleId, LicenseType licenseType)
    {
        this.moduleId = moduleId;
        this.licenseType = licenseType;
    }

    public void setValueforFreeOrTrialEdn(Long value)
    {
        this.freeOrTrialValue = value;
    }

    public void setPurchasedValue(Long value)
    {
        this.purchasedValue = value;
    }

    public void setComplementaryValueForRegisteredEdn(Long value)
    {
        this.complementaryValue = value;
    }

    public void setInUseValue(Long value)
    {
        this.inUseValue = value;
    }

    @Override
    public String toString()
    {
        return "{\"moduleId\":" + moduleId + ",\"licenseType\":\"" + licenseType + "\",\"freeOrTrialValue\":" + freeOrTrialValue
                + ",\"purchasedValue\":" + purchasedValue + ",\"complementaryValue\":" + complementaryValue + ",\"inUseValue\":" + inUseValue + "}";
    }
}
