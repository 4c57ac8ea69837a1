/* Host stand-in: minimal replacement for the host's column definition; not the module's code. */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {
    String tableName;
    String columnName;
    String dataType;
    boolean nullable = true;
    boolean key;
    UniqueValueGeneration uniqueValueGeneration;

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }
}
