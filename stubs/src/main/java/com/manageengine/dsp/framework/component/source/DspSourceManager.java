/* Host stand-in: minimal replacement for the host's source (domain) registry, read from DspSources; not the module's code. */
package com.manageengine.dsp.framework.component.source;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.utils.CommonUtil;

public class DspSourceManager
{
    private static final DspSourceManager INSTANCE = new DspSourceManager();

    public static DspSourceManager getInstance()
    {
        return INSTANCE;
    }

    /** The source with this id, or null when DspSources has no such row. */
    public Source getSource(Long sourceId) throws Exception
    {
        if (sourceId == null)
        {
            return null;
        }
        DataObject dataObject = CommonUtil.getPersistence().get("DspSources", new Criteria(Column.getColumn("DspSources", "SOURCE_ID"), sourceId, 0));
        if (dataObject.isEmpty())
        {
            return null;
        }
        Row row = dataObject.getFirstRow("DspSources");
        return new Source(row.getLong("SOURCE_ID"), row.getString("SOURCE_NAME"));
    }

    public static class Source
    {
        private final Long sourceId;
        private final String sourceName;

        Source(Long sourceId, String sourceName)
        {
            this.sourceId = sourceId;
            this.sourceName = sourceName;
        }

        public String getSourceName()
        {
            return sourceName;
        }

        @Override
        public String toString()
        {
            return sourceId + ":" + sourceName;
        }
    }
}
