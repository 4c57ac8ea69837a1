/* Host stand-in: SQL text and in-memory evaluation for the query stand-ins (persistence over H2); not the module's code. */
package com.adventnet.ds.query;

import com.adventnet.db.api.TableMeta;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Turns queries into parameterised SQL for H2 and evaluates criteria in memory.
 * Comparators: 0 equal (null: IS NULL), 1 not equal (null: IS NOT NULL; NULL cells count as not equal),
 * 8 in (empty: nothing), 9 not in (empty: everything; NULL cells match), 2 like, 12 starts with, 22 contains,
 * 23 does not contain (NULL cells match). 2/12/22/23 ignore case; in their value '*' is a wildcard and '\'
 * makes the next character literal; '%' and '_' are literal. In memory, equal compares numbers by value and
 * everything else as text ignoring case; in SQL, equal is the database's '='.
 */
public final class SqlBuilder {
    private SqlBuilder() {
    }

    /** A statement, its parameters and, for selects, the table and column of each result column. */
    public static final class Built {
        public final StringBuilder sql = new StringBuilder();
        public final List<Object> params = new ArrayList<>();
        public final List<String[]> resultColumns = new ArrayList<>();
        public final List<String> tables = new ArrayList<>();

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            int p = 0;
            for (char ch : sql.toString().toCharArray()) {
                if (ch == '?' && p < params.size()) {
                    Object v = params.get(p++);
                    out.append(v instanceof Number || v instanceof Boolean ? String.valueOf(v) : "'" + String.valueOf(v).replace("'", "''") + "'");
                } else {
                    out.append(ch);
                }
            }
            return out.toString();
        }
    }

    static String q(String identifier) {
        return "\"" + TableMeta.upper(identifier) + "\"";
    }

    static String col(Column c) {
        return c.tableName == null ? q(c.columnName) : q(c.tableName) + "." + q(c.columnName);
    }

    /** SQL of a select (as run by Persistence.get) or an update query. */
    public static Built build(Query query) {
        return query instanceof UpdateQueryImpl ? update((UpdateQueryImpl) query) : select((SelectQuery) query);
    }

    /** Tables of the query, base first, each join adding the table not yet present. */
    private static Map<String, String> tables(SelectQueryImpl sq) {
        Map<String, String> tables = new LinkedHashMap<>();
        tables.put(TableMeta.upper(sq.table.tableName), sq.table.tableName);
        for (Join j : sq.joins) {
            String added = tables.containsKey(TableMeta.upper(j.referencedTable)) && !tables.containsKey(TableMeta.upper(j.baseTable)) ? j.baseTable : j.referencedTable;
            tables.put(TableMeta.upper(added), added);
        }
        return tables;
    }

    private static void from(Built b, String baseTable, List<Join> joins) {
        b.sql.append(" FROM ").append(q(baseTable));
        List<String> present = new ArrayList<>();
        present.add(TableMeta.upper(baseTable));
        for (Join j : joins) {
            boolean refPresent = present.contains(TableMeta.upper(j.referencedTable)) && !present.contains(TableMeta.upper(j.baseTable));
            String added = refPresent ? j.baseTable : j.referencedTable;
            present.add(TableMeta.upper(added));
            b.sql.append(j.joinType == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(q(added)).append(" ON ");
            for (int i = 0; i < j.baseColumns.length; i++) {
                if (i > 0) {
                    b.sql.append(" AND ");
                }
                b.sql.append(q(j.baseTable)).append('.').append(q(j.baseColumns[i])).append(" = ")
                        .append(q(j.referencedTable)).append('.').append(q(j.referencedColumns[i]));
            }
            if (j.criteria != null) {
                b.sql.append(" AND ");
                where(b, j.criteria);
            }
        }
    }

    private static TableMeta meta(String table) {
        TableMeta m = TableMeta.of(table);
        if (m == null) {
            throw new IllegalArgumentException("No such table: " + table);
        }
        return m;
    }

    public static Built select(SelectQuery query) {
        SelectQueryImpl sq = (SelectQueryImpl) query;
        Built b = new Built();
        Map<String, String> tables = tables(sq);
        List<Column> cols = sq.columns.isEmpty() ? List.of(new Column(null, "*")) : sq.columns;
        for (Column c : cols) {
            if ("*".equals(c.columnName)) {
                for (String t : c.tableName == null ? tables.values() : List.of(c.tableName)) {
                    for (String name : meta(t).types.keySet()) {
                        addResult(b, t, name);
                    }
                }
            } else {
                addResult(b, c.tableName != null ? c.tableName : tableHaving(tables, c.columnName), c.columnName);
            }
        }
        for (String t : new ArrayList<>(b.tables)) {
            for (String pk : meta(t).primaryKey) {
                addResult(b, t, pk);
            }
        }
        b.sql.insert(0, "SELECT");
        from(b, sq.table.tableName, sq.joins);
        if (sq.criteria != null) {
            b.sql.append(" WHERE ");
            where(b, sq.criteria);
        }
        if (!sq.sortColumns.isEmpty()) {
            b.sql.append(" ORDER BY ");
            for (int i = 0; i < sq.sortColumns.size(); i++) {
                SortColumn s = sq.sortColumns.get(i);
                b.sql.append(i > 0 ? ", " : "").append(col(s.column)).append(s.ascending ? " ASC" : " DESC");
            }
        }
        if (sq.range != null) {
            b.sql.append(" OFFSET ").append(Math.max(0, sq.range.getStartIndex() - 1)).append(" ROWS");
            if (sq.range.getNumberOfObjects() > 0) {
                b.sql.append(" FETCH NEXT ").append(sq.range.getNumberOfObjects()).append(" ROWS ONLY");
            }
        }
        return b;
    }

    private static String tableHaving(Map<String, String> tables, String column) {
        for (String t : tables.values()) {
            if (meta(t).types.containsKey(TableMeta.upper(column))) {
                return t;
            }
        }
        return tables.values().iterator().next();
    }

    private static void addResult(Built b, String table, String column) {
        String t = TableMeta.upper(table);
        String c = TableMeta.upper(column);
        for (String[] rc : b.resultColumns) {
            if (rc[0].equals(t) && rc[1].equals(c)) {
                return;
            }
        }
        b.sql.append(b.resultColumns.isEmpty() ? " " : ", ").append(q(t)).append('.').append(q(c));
        b.resultColumns.add(new String[] {t, c});
        if (!b.tables.contains(t)) {
            b.tables.add(t);
        }
    }

    /**
     * COUNT query of a select whose select column is {@code column.count()} (COUNT(*) when there is none).
     * With joins a named column is counted DISTINCT, matching the rows a select hands back per table.
     */
    public static Built count(SelectQuery query) {
        SelectQueryImpl sq = (SelectQueryImpl) query;
        Built b = new Built();
        String what = "*";
        for (Column c : sq.columns) {
            if (c.count && !"*".equals(c.columnName)) {
                what = (sq.joins.isEmpty() ? "" : "DISTINCT ") + col(c);
            }
        }
        b.sql.append("SELECT COUNT(").append(what).append(")");
        from(b, sq.table.tableName, sq.joins);
        if (sq.criteria != null) {
            b.sql.append(" WHERE ");
            where(b, sq.criteria);
        }
        return b;
    }

    public static Built update(UpdateQueryImpl uq) {
        Built b = new Built();
        TableMeta m = meta(uq.tableName);
        b.sql.append("UPDATE ").append(q(uq.tableName)).append(" SET ");
        int i = 0;
        for (Map.Entry<String, Object> e : uq.values.entrySet()) {
            b.sql.append(i++ > 0 ? ", " : "").append(q(e.getKey())).append(" = ?");
            b.params.add(m.coerce(e.getKey(), e.getValue()));
        }
        if (uq.joins.isEmpty()) {
            if (uq.criteria != null) {
                b.sql.append(" WHERE ");
                where(b, uq.criteria);
            }
        } else {
            b.sql.append(" WHERE ").append(q(uq.tableName)).append("._ROWID_ IN (SELECT ").append(q(uq.tableName)).append("._ROWID_");
            from(b, uq.tableName, uq.joins);
            if (uq.criteria != null) {
                b.sql.append(" WHERE ");
                where(b, uq.criteria);
            }
            b.sql.append(')');
        }
        return b;
    }

    /** DELETE of the rows matching the criteria, from the table of the criteria's (first) column. */
    public static Built delete(Criteria criteria) {
        Built b = new Built();
        String table = criteria.getColumn().tableName;
        if (table == null) {
            throw new IllegalArgumentException("Delete criteria names no table: " + criteria);
        }
        b.sql.append("DELETE FROM ").append(q(table)).append(" WHERE ");
        where(b, criteria);
        return b;
    }

    static void where(Built b, Criteria c) {
        if (c.column == null) {
            b.sql.append('(');
            where(b, c.left);
            b.sql.append(" AND ");
            where(b, c.right);
            b.sql.append(')');
            return;
        }
        String col = col(c.column);
        Object v = c.value;
        int cmp = c.comparator;
        if ((cmp == 0 || cmp == 1) && v != null && isMulti(v)) {
            cmp = cmp == 0 ? 8 : 9;
        }
        switch (cmp) {
            case 0:
                if (v == null) {
                    b.sql.append(col).append(" IS NULL");
                } else {
                    b.sql.append(col).append(" = ?");
                    b.params.add(v);
                }
                break;
            case 1:
                if (v == null) {
                    b.sql.append(col).append(" IS NOT NULL");
                } else {
                    b.sql.append('(').append(col).append(" <> ? OR ").append(col).append(" IS NULL)");
                    b.params.add(v);
                }
                break;
            case 8:
            case 9:
                List<Object> values = values(v);
                if (values.isEmpty()) {
                    b.sql.append(cmp == 8 ? "1=0" : "1=1");
                    break;
                }
                b.sql.append(cmp == 8 ? "" : "(" + col + " IS NULL OR ").append(col).append(cmp == 8 ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    b.sql.append(i > 0 ? ", ?" : "?");
                }
                b.sql.append(cmp == 8 ? ")" : "))");
                b.params.addAll(values);
                break;
            case 2:
            case 12:
            case 22:
            case 23:
                if (v == null) {
                    b.sql.append(col).append(cmp == 23 ? " IS NOT NULL" : " IS NULL");
                    break;
                }
                String like = "LOWER(CAST(" + col + " AS VARCHAR)) LIKE ? ESCAPE '\\'";
                b.sql.append(cmp == 23 ? "(" + col + " IS NULL OR NOT " + like + ")" : like);
                b.params.add(likePattern(v, cmp).toLowerCase(java.util.Locale.ROOT));
                break;
            default:
                throw new IllegalArgumentException("Unsupported comparator " + c.comparator);
        }
    }

    private static boolean isMulti(Object v) {
        return v instanceof Collection || v.getClass().isArray();
    }

    private static List<Object> values(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else if (v != null) {
            out.add(v);
        }
        out.removeIf(x -> x == null || x == org.json.JSONObject.NULL);
        return out;
    }

    /** SQL LIKE pattern (escape '\') for comparator 2, 12 (prefix) or 22/23 (substring). */
    private static String likePattern(Object value, int cmp) {
        String s = value.toString();
        StringBuilder p = new StringBuilder(cmp == 22 || cmp == 23 ? "%" : "");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                p.append(next == '%' || next == '_' || next == '\\' ? "\\" + next : String.valueOf(next));
            } else if (ch == '*') {
                p.append('%');
            } else if (ch == '%' || ch == '_' || ch == '\\') {
                p.append('\\').append(ch);
            } else {
                p.append(ch);
            }
        }
        return p.append(cmp == 2 ? "" : "%").toString();
    }

    private static boolean likeMatches(Object cell, Object value, int cmp) {
        String p = likePattern(value, cmp);
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < p.length(); i++) {
            char ch = p.charAt(i);
            if (ch == '\\' && i + 1 < p.length()) {
                re.append(Pattern.quote(String.valueOf(p.charAt(++i))));
            } else if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL).matcher(cell.toString()).matches();
    }

    /** In-memory evaluation of the criteria against a row's values (looked up by column name only). */
    public static boolean matches(Criteria c, Function<String, Object> row) {
        if (c == null) {
            return true;
        }
        if (c.column == null) {
            return matches(c.left, row) && matches(c.right, row);
        }
        Object cell = row.apply(c.column.columnName);
        Object v = c.value;
        int cmp = c.comparator;
        if ((cmp == 0 || cmp == 1) && v != null && isMulti(v)) {
            cmp = cmp == 0 ? 8 : 9;
        }
        switch (cmp) {
            case 0:
                return v == null ? cell == null : equal(cell, v);
            case 1:
                return v == null ? cell != null : !equal(cell, v);
            case 8:
            case 9:
                boolean in = values(v).stream().anyMatch(x -> equal(cell, x));
                return cmp == 8 ? in : !in;
            case 2:
            case 12:
            case 22:
                return v == null ? cell == null : cell != null && likeMatches(cell, v, cmp);
            case 23:
                return v == null ? cell != null : cell == null || !likeMatches(cell, v, cmp);
            default:
                throw new IllegalArgumentException("Unsupported comparator " + c.comparator);
        }
    }

    /** Numbers by value, anything else as text ignoring case. */
    public static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equalsIgnoreCase(b.toString());
    }

    /** Order used by in-memory sorting: nulls first, numbers by value, text ignoring case. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof String || b instanceof String || a.getClass() != b.getClass() || !(a instanceof Comparable)) {
            return String.CASE_INSENSITIVE_ORDER.compare(a.toString(), b.toString());
        }
        return ((Comparable) a).compareTo(b);
    }
}
