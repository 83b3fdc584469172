/*
 * Stand-in for the persistence framework's place-holder of a generated id: a new Row holds one for
 * each generated column until add stores the row, so that other rows can take the id before it
 * exists. DataAccess.add fills it and puts the value into every row that holds it.
 */
package com.adventnet.persistence;

import java.io.Serializable;

public class UniqueValueHolder implements Serializable {
    Object value;

    @Override
    public String toString() {
        return value == null ? "<generated>" : value.toString();
    }
}
