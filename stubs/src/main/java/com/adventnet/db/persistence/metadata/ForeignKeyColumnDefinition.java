/* Host stand-in: minimal replacement for the host's foreign-key column pair; not the module's code. */
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition {
    ColumnDefinition local;
    ColumnDefinition referenced;

    public void setLocalColumnDefinition(ColumnDefinition local) {
        this.local = local;
    }

    public void setReferencedColumnDefinition(ColumnDefinition referenced) {
        this.referenced = referenced;
    }
}
