/*
 * Builds a Headers object from one flat list in which each name at an even index is followed by
 * its value. add validates both parts before storing, addLenient splits a raw line without checks,
 * and both end in addUnchecked, which trims values; get and removeAll scan the list in steps of
 * two.
 */
package unnamed;

import java.util.ArrayList;

public final class HeadersBuilder {
    public final ArrayList namesAndValues = new ArrayList(20);

    public final void add(String name, String value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        Validator.checkName(name);
        Validator.checkValue(value, name);
        addUnchecked(name, value);
    }

    public final void addLenient(String line) {
        String value;
        // "Accept: text/html" splits at the colon into "Accept" and "text/html" once addUnchecked
        // trims the value; the name keeps any spaces before the colon.
        int colonIndex = StringUtils.indexOf(line, ':', 1, false, 4);
        if (colonIndex != -1) {
            String name = line.substring(0, colonIndex);
            Intrinsics.checkNotNullExpressionValue(name, "this as java.lang.String…ing(startIndex, endIndex)");
            String rest = line.substring(colonIndex + 1);
            Intrinsics.checkNotNullExpressionValue(rest, "this as java.lang.String).substring(startIndex)");
            addUnchecked(name, rest);
            return;
        }
        // With no colon found, a leading ':' is dropped and the rest is stored under the empty
        // name; the line must be non-empty to reach charAt(0).
        if (line.charAt(0) == ':') {
            value = line.substring(1);
            Intrinsics.checkNotNullExpressionValue(value, "this as java.lang.String).substring(startIndex)");
        } else {
            value = line;
        }
        addUnchecked("", value);
    }

    public final void addUnchecked(String name, String value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        ArrayList arrayList = this.namesAndValues;
        arrayList.add(name);
        arrayList.add(StringUtils.trim(value).toString());
    }

    public final Headers build() {
        return new Headers((String[]) this.namesAndValues.toArray(new String[0]));
    }

    public final String get(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        ArrayList arrayList = this.namesAndValues;
        // Walks from the last pair backwards, so for [A, 1, a, 3] get("A") returns "3", the latest
        // value, with names compared ignoring case.
        int size = arrayList.size() - 2;
        int progression = Ranges.progression(size, 0, -2);
        if (progression <= size) {
            while (!StringUtils.equalsIgnoreCase(name, (String) arrayList.get(size))) {
                if (size != progression) {
                    size -= 2;
                } else {
                    return null;
                }
            }
            return (String) arrayList.get(size + 1);
        }
        return null;
    }

    public final void removeAll(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        int i = 0;
        while (true) {
            ArrayList arrayList = this.namesAndValues;
            if (i < arrayList.size()) {
                if (StringUtils.equalsIgnoreCase(name, (String) arrayList.get(i))) {
                    arrayList.remove(i);
                    arrayList.remove(i);
                    // After a pair is removed, the next pair shifts into index i; stepping back
                    // two cancels the += 2 below, so that pair is checked too.
                    i -= 2;
                }
                i += 2;
            } else {
                return;
            }
        }
    }
}
