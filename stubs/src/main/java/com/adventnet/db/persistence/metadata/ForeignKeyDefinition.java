/* Host stand-in: minimal replacement for the host's foreign-key definition; not the module's code. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** A foreign key from the slave (this) table to the master table; always ON DELETE CASCADE here. */
public class ForeignKeyDefinition {
    String name;
    boolean bidirectional;
    int constraints;
    String masterTableName;
    String slaveTableName;
    final List<ForeignKeyColumnDefinition> columns = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public void addForeignKeyColumns(ForeignKeyColumnDefinition column) {
        columns.add(column);
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }
}
