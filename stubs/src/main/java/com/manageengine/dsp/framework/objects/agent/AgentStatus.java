/* Host stand-in: minimal replacement for the host's agent status holder; not the module's code. */
package com.manageengine.dsp.framework.objects.agent;

public class AgentStatus
{
    private final Object status;
    private final Object severity;

    public AgentStatus(Object status, Object severity)
    {
        this.status = status;
        this.severity = severity;
    }

    public Object getStatus()
    {
        return status;
    }

    public Object getSeverity()
    {
        return severity;
    }
}
