/* Host stand-in: minimal replacement for the host's primary-key definition; not the module's code. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition {
    String name;
    String tableName;
    final List<String> columnNames = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void addColumnName(String columnName) {
        columnNames.add(columnName);
    }
}
