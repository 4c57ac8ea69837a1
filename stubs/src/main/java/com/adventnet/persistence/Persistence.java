/* Host stand-in: minimal replacement for the host's persistence service; not the module's code. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence {
    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    DataObject get(String tableName, Row row) throws DataAccessException;

    void add(DataObject dataObject) throws DataAccessException;

    void update(DataObject dataObject) throws DataAccessException;

    void update(UpdateQuery query) throws DataAccessException;

    void delete(Criteria criteria) throws DataAccessException;
}
