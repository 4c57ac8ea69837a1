/* Host stand-in: minimal replacement for the host's update query; not the module's code. */
package com.adventnet.ds.query;

public interface UpdateQuery extends Query {
    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    void addJoin(Join join);
}
