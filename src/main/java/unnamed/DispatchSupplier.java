/*
 * Lazily runs one of several actions chosen by kind, casting first and second to the types that
 * branch needs. Kinds 6, 7, 8 and 10 delegate to invokeList, which switches on kind again and
 * builds a list. The remaining kinds look up a builtin type, resolve annotations through a
 * context, create an ov3, map a freshly produced value, or build a digit-count error message.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DispatchSupplier extends kr3 implements mk2 {
    /**
     * Branch selector shared by invoke and invokeList; the two-argument constructor fixes it at 9.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public DispatchSupplier(int i, Object obj, Object obj2) {
        super(0);
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 1:
                // Looks up the builtin class by the name held in ab3.a and returns its default
                // type.
                lu6 defaultType = ((xz) this.first).h().j().i(((ab3) this.second).a).n();
                ft0.n(defaultType, "c.module.builtIns.getBui\u2026qName(fqName).defaultType");
                return defaultType;
            // Kinds 2 and 3 run the same context lookup; kind 2 first reads the annotations from a
            // pn0, while kind 3 receives them directly.
            case 2:
                xz context = (xz) this.first;
                ij annotations = ((pn0) this.second).getAnnotations();
                ft0.o(context, "<this>");
                ft0.o(annotations, "additionalAnnotations");
                return ((ic3) context.a).q.b((bd3) ((gt3) context.d).getValue(), annotations);
            case 3:
                xz context2 = (xz) this.first;
                ij annotations2 = (ij) this.second;
                ft0.o(context2, "<this>");
                ft0.o(annotations2, "additionalAnnotations");
                return ((ic3) context2.a).q.b((bd3) ((gt3) context2.d).getValue(), annotations2);
            case 4:
                pv3 owner = (pv3) this.first;
                return new ov3(owner.a, (a26) this.second);
            case 5:
                q16 builtIns = ((ic3) ((xz) this.first).a).b;
                kh2 packageFqName = ((uv3) this.second).o.e;
                builtIns.getClass();
                ft0.o(packageFqName, "packageFqName");
                return null;
            case 6:
                return invokeList();
            case 7:
                return invokeList();
            case 8:
                return invokeList();
            case 9:
                // Invokes the supplier held in qz3.c on every call and hands its result to the
                // mapper; nothing is cached here.
                return ((mq3) this.second).a((hq3) ((qz3) this.first).c.invoke());
            case 10:
                return invokeList();
            default:
                // Kind 0 and any kind above 10 land here: with first.a equal to 3, the message
                // starts "Only found 3 digits in a row, but need to parse ", followed by second's
                // b().
                return "Only found " + ((u06) this.first).a + " digits in a row, but need to parse " + ((ru4) this.second).b();
        }
    }

    /**
     * Shortcut for kind 9; the mapper goes into second and the source into first.
     */
    public DispatchSupplier(mq3 mapper, qz3 source) {
        super(0);
        this.kind = 9;
        this.second = mapper;
        this.first = source;
    }

    /**
     * Reached from invoke for kinds 6, 7, 8 and 10; any other kind, including a direct call, takes
     * the default branch.
     */
    public final List invokeList() {
        switch (this.kind) {
            case 6:
                ce8 components = ((sp7) this.first).a;
                return ((xk1) components.a).e.c((bp5) this.second, (yn4) components.b);
            case 7:
                ll1 deserialized = (ll1) this.first;
                zi loader = ((xk1) deserialized.l.a).e;
                eo5 proto = (eo5) this.second;
                // Passes the loader's result for this proto through gr0.q3 before returning it.
                return gr0.q3((Iterable) loader.k(deserialized.Z, proto));
            case 8:
                ((l3) this.first).getClass();
                Iterable iterable = (Iterable) ((p3) this.second).b();
                wn7 defaults = nq3.a;
                ft0.o(null, "<this>");
                ft0.o(iterable, "types");
                ArrayList arrayList3 = new ArrayList(dr0.w2(iterable, 10));
                Iterator iterator = iterable.iterator();
                if (iterator.hasNext()) {
                    dq3 type = (dq3) iterator.next();
                    throw null;
                }
                return arrayList3;
            default:
                // A null value from the holder falls back to vv1.a before mapping.
                List value = (List) ((tq4) this.first).e.getValue();
                Iterable types = (Iterable) (value == null ? vv1.a : value);
                mq3 mapper = (mq3) this.second;
                ArrayList arrayList4 = new ArrayList(dr0.w2(types, 10));
                Iterator typeIterator = types.iterator();
                // Maps each type with B0 into a list whose initial capacity comes from dr0.w2,
                // keeping the input order.
                while (typeIterator.hasNext()) {
                    arrayList4.add(((zv7) typeIterator.next()).B0(mapper));
                }
                return arrayList4;
        }
    }
}
