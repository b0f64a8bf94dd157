// Stand-in for the Paper API interface org.bukkit.persistence.PersistentDataType.
package org.bukkit.persistence;

/**
 * A type of value a PersistentDataContainer stores: the primitive class it is kept as and the conversion to and
 * from what callers see. Only the primitive types the plugin uses are here.
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    PersistentDataType<int[], int[]> INTEGER_ARRAY = new Primitive<>(int[].class);

    Class<P> getPrimitiveType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    /** A type whose primitive and complex classes are the same. */
    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        Primitive(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getPrimitiveType() {
            return type;
        }

        @Override
        public T toPrimitive(T complex) {
            return complex;
        }

        @Override
        public T fromPrimitive(T primitive) {
            return primitive;
        }
    }
}
