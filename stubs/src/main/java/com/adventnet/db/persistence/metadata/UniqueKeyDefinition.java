/* Host stand-in: minimal replacement for the host's unique-key definition; not the module's code. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class UniqueKeyDefinition {
    String name;
    final List<String> columns = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public void addColumn(String column) {
        columns.add(column);
    }
}
