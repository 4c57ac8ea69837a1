/* Host stand-in: minimal replacement for the host's source constants (only DomainType is used); not the module's code. */
package com.manageengine.dsp.framework.constants;

public class DspSourceConstants
{
    public static class DomainType
    {
        /** Source id that marks workgroup workstations (the module treats -1 this way). */
        public static final Long WORKGROUP_WORKSTATION = -1L;
    }
}
