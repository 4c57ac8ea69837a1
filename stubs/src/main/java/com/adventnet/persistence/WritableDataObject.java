/* Host stand-in: minimal replacement for the host's writable data object; not the module's code. */
package com.adventnet.persistence;

import com.adventnet.db.api.TableMeta;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SqlBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows per table (in the order read or added) plus the pending changes (added, updated, deleted rows, in call
 * order) that Persistence.add/update writes. Generated ids are given as soon as a row is added.
 */
public class WritableDataObject implements DataObject {
    static final int ADD = 0;
    static final int UPDATE = 1;
    static final int DELETE = 2;

    record Change(int kind, Row row) {
    }

    final Map<String, List<Row>> rows = new LinkedHashMap<>();
    final List<Change> changes = new ArrayList<>();

    public WritableDataObject() {
    }

    List<Row> list(String tableName) {
        return rows.computeIfAbsent(TableMeta.upper(tableName), k -> new ArrayList<>());
    }

    private List<Row> existing(String tableName) {
        List<Row> l = rows.get(TableMeta.upper(tableName));
        return l == null ? List.of() : l;
    }

    /** Index of the row (the same object, else the row with the same key) in the list, or -1. */
    private static int indexOf(List<Row> list, Row row) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == row) {
                return i;
            }
        }
        TableMeta meta = TableMeta.of(row.tableName);
        if (meta != null && !meta.primaryKey.isEmpty()) {
            Map<String, Object> key = row.currentKey();
            if (!key.containsValue(null)) {
                for (int i = 0; i < list.size(); i++) {
                    if (key.equals(list.get(i).currentKey())) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private boolean pending(Row row, int kind) {
        return changes.stream().anyMatch(c -> c.row() == row && c.kind() == kind);
    }

    @Override
    public void addRow(Row row) throws DataAccessException {
        PersistenceImpl.fillGenerated(row);
        list(row.tableName).add(row);
        changes.add(new Change(ADD, row));
    }

    @Override
    public void updateRow(Row row) throws DataAccessException {
        List<Row> list = list(row.tableName);
        int i = indexOf(list, row);
        if (i < 0) {
            list.add(row);
        } else {
            Row old = list.set(i, row);
            if (old != row && row.storedKey == null) {
                row.storedKey = old.storedKey;
            }
        }
        if (!pending(row, ADD) && !pending(row, UPDATE)) {
            changes.add(new Change(UPDATE, row));
        }
    }

    @Override
    public void deleteRow(Row row) throws DataAccessException {
        List<Row> list = list(row.tableName);
        int i = indexOf(list, row);
        Row stored = i < 0 ? row : list.remove(i);
        boolean wasAdded = changes.removeIf(c -> c.row() == stored && c.kind() == ADD);
        changes.removeIf(c -> c.row() == stored && c.kind() == UPDATE);
        if (!wasAdded) {
            changes.add(new Change(DELETE, stored));
        }
    }

    @Override
    public boolean isEmpty() {
        return rows.values().stream().allMatch(List::isEmpty);
    }

    @Override
    public int size(String tableName) {
        return existing(tableName).size();
    }

    @Override
    public Iterator getRows(String tableName) {
        return new ArrayList<>(existing(tableName)).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria) {
        return matching(tableName, criteria).iterator();
    }

    private List<Row> matching(String tableName, Criteria criteria) {
        List<Row> out = new ArrayList<>();
        for (Row r : existing(tableName)) {
            if (SqlBuilder.matches(criteria, r::get)) {
                out.add(r);
            }
        }
        return out;
    }

    @Override
    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        List<Row> m = matching(tableName, criteria);
        return m.isEmpty() ? null : m.get(0);
    }

    @Override
    public Row getFirstRow(String tableName) {
        List<Row> l = existing(tableName);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row r = getFirstRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    /** A new data object holding the same Row objects of that table (all rows when criteria is null). */
    @Override
    public DataObject getDataObject(String tableName, Criteria criteria) {
        WritableDataObject d = new WritableDataObject();
        d.list(tableName).addAll(matching(tableName, criteria));
        return d;
    }

    @Override
    public void sortRows(String tableName, SortColumn[] sortColumns) {
        Comparator<Row> order = (a, b) -> 0;
        for (SortColumn s : sortColumns == null ? new SortColumn[0] : sortColumns) {
            if (s != null && s.getColumn() != null) {
                String c = s.getColumn().getColumnName();
                Comparator<Row> one = (a, b) -> SqlBuilder.compare(a.get(c), b.get(c));
                order = order.thenComparing(s.isAscending() ? one : one.reversed());
            }
        }
        List<Row> l = rows.get(TableMeta.upper(tableName));
        if (l != null) {
            l.sort(order);
        }
    }

    @Override
    public String toString() {
        return rows.toString();
    }
}
