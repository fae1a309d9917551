// Stand-in for the host API: only the members the plug-in calls.
package net.java.ao;

public class Query {
    private String whereClause;
    private Object[] whereParams = new Object[0];

    public static Query select() {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params;
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }
}
