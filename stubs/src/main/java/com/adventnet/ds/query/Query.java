/* Host stand-in: minimal replacement for the host's query marker interface; not the module's code. */
package com.adventnet.ds.query;

public interface Query {
}
