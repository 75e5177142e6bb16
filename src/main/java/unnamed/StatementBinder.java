/*
 * Binds a Params record into a SqlStatement and returns UnitValue.INSTANCE. The bindings supply
 * the column adapters, and variant picks one of two parameter layouts.
 */
package unnamed;

public final class StatementBinder implements ObjectFunction {

    /**
     * 0 selects the five-parameter layout starting with the key. Any other value selects the
     * four-parameter layout without it.
     */
    public final int variant;
    public final BindingSet bindings;
    public final Params params;

    public StatementBinder(BindingSet bindings,
                           Params params,
                           int variant) {
        this.variant = variant;
        this.bindings = bindings;
        this.params = params;
    }

    @Override
    public final Object invoke(Object p1) {
        UnitValue unit = UnitValue.INSTANCE;
        int variant = this.variant;
        Params params = this.params;
        BindingSet bindings = this.bindings;

        // Variant 0 binds the execute statement, any other the query statement.
        switch (variant) {

            case 0: {
                SqlStatement statement = (SqlStatement) p1;
                // Each call checks the captured fields and the statement argument. The last
                // message names the receiver, $this$execute or $this$executeQuery.
                NullChecks.checkNotNull(bindings, "");
                NullChecks.checkNotNull(params, "");
                NullChecks.checkNotNull(statement, "$this$execute");
                ColumnAdapters adapters = (ColumnAdapters) bindings.adapters;
                // Key, start and end pass through their column adapters before binding, while
                // label and group are bound raw. The order is key 0, start 1, end 2, label 3,
                // group 4.
                statement.bindString(0, (String) ((ColumnAdapter) adapters.keyAdapter).encode(params.key));
                // The casts assume the start and end adapters produce Long values.
                statement.bindLong(1, (Long) ((ColumnAdapter) adapters.startAdapter).encode(params.start));
                statement.bindLong(2, (Long) ((ColumnAdapter) adapters.endAdapter).encode(params.end));
                statement.bindString(3, params.label);
                statement.bindString(4, params.group);
                return unit;
            }

            default: {
                SqlStatement statement = (SqlStatement) p1;
                NullChecks.checkNotNull(bindings, "");
                NullChecks.checkNotNull(params, "");
                NullChecks.checkNotNull(statement, "$this$executeQuery");
                ColumnAdapters adapters = (ColumnAdapters) bindings.adapters;
                // Without the key, every index drops by one: start 0, end 1, label 2, group 3.
                statement.bindLong(0, (Long) ((ColumnAdapter) adapters.startAdapter).encode(params.start));
                statement.bindLong(1, (Long) ((ColumnAdapter) adapters.endAdapter).encode(params.end));
                statement.bindString(2, params.label);
                statement.bindString(3, params.group);
                return unit;
            }
        }
    }
}
