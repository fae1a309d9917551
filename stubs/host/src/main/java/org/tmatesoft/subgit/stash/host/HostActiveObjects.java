// Stand-in host service: entity tables held in memory; entities are proxies of the entity interfaces.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A getter or setter maps to the column of its name in upper snake case (getRepositoryId: REPOSITORY_ID),
 * the column ID to the row id. Queries support where clauses of the form "COLUMN = ? [AND COLUMN = ?]...".
 */
public class HostActiveObjects implements ActiveObjects {
    private final Map<Class<?>, List<RawEntity<?>>> tables = new ConcurrentHashMap<Class<?>, List<RawEntity<?>>>();
    private final AtomicInteger ids = new AtomicInteger();

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Map<String, Object> row = new ConcurrentHashMap<String, Object>();
        for (DBParam param : params) {
            if (param.getValue() != null) {
                row.put(param.getField().toUpperCase(), param.getValue());
            }
        }
        // One counter serves all entity types, so IDs within a table have gaps; Active Objects
        // numbers each table on its own.
        row.put("ID", ids.incrementAndGet());
        T entity = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Row(row)));
        table(type).add(entity);
        return entity;
    }

    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return select(type, query).size();
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @SuppressWarnings("unchecked")
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        List<RawEntity<?>> rows = select(type, query);
        return rows.toArray((T[]) Array.newInstance(type, rows.size()));
    }

    public void delete(RawEntity<?>... entities) {
        for (List<RawEntity<?>> table : tables.values()) {
            table.removeAll(Arrays.asList(entities));
        }
    }

    private List<RawEntity<?>> table(Class<?> type) {
        List<RawEntity<?>> table = tables.get(type);
        if (table == null) {
            tables.put(type, new CopyOnWriteArrayList<RawEntity<?>>());
            table = tables.get(type);
        }
        return table;
    }

    private List<RawEntity<?>> select(Class<?> type, Query query) {
        String clause = query.getWhereClause();
        String[] conditions = clause == null || clause.trim().isEmpty() ? new String[0] : clause.trim().split("(?i)\\s+AND\\s+");
        if (conditions.length != query.getWhereParams().length) {
            throw new IllegalArgumentException("Unsupported where clause: " + clause);
        }
        List<RawEntity<?>> result = new ArrayList<RawEntity<?>>();
        for (RawEntity<?> entity : table(type)) {
            boolean matches = true;
            for (int i = 0; i < conditions.length && matches; i++) {
                String[] parts = conditions[i].split("\\s*=\\s*");
                if (parts.length != 2 || !parts[1].equals("?")) {
                    throw new IllegalArgumentException("Unsupported condition: " + conditions[i]);
                }
                Object value = ((Row) Proxy.getInvocationHandler(entity)).values.get(parts[0].trim().toUpperCase());
                matches = value != null && value.equals(query.getWhereParams()[i]);
            }
            if (matches) {
                result.add(entity);
            }
        }
        return result;
    }

    private static String column(String property) {
        return property.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
    }

    private static class Row implements InvocationHandler {
        private final Map<String, Object> values;

        Row(Map<String, Object> values) {
            this.values = values;
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("equals")) {
                // Identity equality holds up only because finds return the same proxy; Active
                // Objects entities compare equal by type and ID.
                return proxy == args[0];
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (name.equals("toString")) {
                return values.toString();
            } else if (name.startsWith("set") && args != null && args.length == 1) {
                if (args[0] == null) {
                    values.remove(column(name.substring(3)));
                } else {
                    values.put(column(name.substring(3)), args[0]);
                }
                return null;
            } else if (name.startsWith("get") || name.startsWith("is")) {
                return values.get(column(name.substring(name.startsWith("is") ? 2 : 3)));
            }
            throw new UnsupportedOperationException(method.toString());
        }
    }
}
