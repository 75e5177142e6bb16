/*
 * A constant value holding a char. It resolves its type to the module's built-in char primitive
 * and prints itself as a Unicode escape followed by a readable form.
 */
package unnamed;

public final class CharValue extends ConstantValue {
    public CharValue(char value) {
        super(value);
    }

    @Override
    public final TypeRef a(ModuleInfo module) {
        Intrinsics.o(module, "module");
        BuiltInTypes builtIns = module.getBuiltIns();
        builtIns.getClass();
        SimpleTypeRef simpleType = builtIns.getPrimitiveType(PrimitiveKind.CHAR);
        if (simpleType != null)
            return simpleType;
        // A null primitive type is passed to reportNull(62), and the method then throws rather
        // than return null.
        BuiltInTypes.reportNull(62);
        throw null;
    }

    @Override
    public final String toString() {
        String str;
        // The stored value must be a Character, as the constructor supplies, or this cast fails.
        char c = (Character) value;
        if (c == '\b') {
            str = "\\b";
        } else if (c == '\t') {
            str = "\\t";
        } else if (c == '\n') {
            str = "\\n";
        } else if (c == '\f') {
            str = "\\f";
        } else if (c == '\r') {
            str = "\\r";
        } else {
            // unassigned, control, format, private-use, surrogate, separator classes print as "?"
            byte type = (byte) Character.getType(c);
            boolean printable = type != 0 && type != 13 && type != 14 && type != 15 && type != 16 && type != 18 && type != 19;
            if (printable) {
                str = String.valueOf(c);
            } else {
                str = "?";
            }
        }
        return StringUtils2.formatArgs(new Object[]{
                (int) ((Character) value).charValue(), str,
        }, 2, "\\u%04X ('%s')",
                "format(this, *args)");
    }
}
