/* Host stand-in: minimal replacement for the host's select query; not the module's code. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    final Table table;
    final List<Column> columns = new ArrayList<>();
    final List<Join> joins = new ArrayList<>();
    final List<SortColumn> sortColumns = new ArrayList<>();
    Criteria criteria;
    Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        if (sortColumn != null) {
            sortColumns.add(sortColumn);
        }
    }

    @Override
    public void addSortColumns(List<SortColumn> sortColumns) {
        if (sortColumns != null) {
            sortColumns.forEach(this::addSortColumn);
        }
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }
}
