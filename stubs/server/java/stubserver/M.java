// Stand-in for the app's backend server (can't be had here): small in-memory working replacement.
// Ordered JSON object used for all seed data, state and replies.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Ordered JSON object with lenient typed getters and a fluent put. */
final class M extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    static M of(Object... kv) {
        M m = new M();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    M with(String k, Object v) { put(k, v); return this; }

    M withAll(Object... kv) {
        for (int i = 0; i + 1 < kv.length; i += 2) put((String) kv[i], kv[i + 1]);
        return this;
    }

    String s(String k) { Object v = get(k); return v == null ? "" : v instanceof Double ? Json.write(v) : v.toString(); }

    long l(String k) {
        Object v = get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        try { return v == null ? 0 : (long) Double.parseDouble(v.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    int i(String k) { return (int) l(k); }

    double d(String k) {
        Object v = get(k);
        if (v instanceof Number) return ((Number) v).doubleValue();
        try { return v == null ? 0 : Double.parseDouble(v.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    boolean yes(String k) { Object v = get(k); return Boolean.TRUE.equals(v) || "Y".equals(v) || "true".equals(v); }

    @SuppressWarnings("unchecked")
    List<Object> list(String k) {
        Object v = get(k);
        if (!(v instanceof List)) { v = new ArrayList<>(); put(k, v); }
        return (List<Object>) v;
    }

    @SuppressWarnings("unchecked")
    List<M> maps(String k) { return (List<M>) (List<?>) list(k); }

    M m(String k) {
        Object v = get(k);
        if (!(v instanceof M)) { v = new M(); put(k, v); }
        return (M) v;
    }

    M copy() { M c = new M(); c.putAll(this); return c; }
}
