/* Host stand-in: minimal replacement for the host's generated-value definition; not the module's code. */
package com.adventnet.db.persistence.metadata;

/** Marks a column as generated: it becomes an identity column whose values come from DSP_ID_SEQ. */
public class UniqueValueGeneration {
    String generatorName;

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }
}
