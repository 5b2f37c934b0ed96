package com.belvenix.base;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads generic type information of methods.
 */
public class VersionSafeChecker {

    /**
     * One level of generic type information: the classes at this level, and the node for the
     * type arguments of the first parameterized type among them. For a parameter of type
     * Map&lt;String, List&lt;Foo&gt;&gt; the nodes are [Map], then [String, List], then [Foo].
     */
    public static class GenericParameterNode {
        private List<Class> classes = new ArrayList<Class>();
        private GenericParameterNode childNode;

        GenericParameterNode(Type[] types) {
            for (Type type : types) {
                classes.add(erasure(type));
                // Only the first parameterized or generic array type gets a child node. For
                // Map<List<A>, Set<B>> the child of [List, Set] is [A], and B is not recorded.
                if (childNode == null) {
                    if (type instanceof ParameterizedType) {
                        childNode = new GenericParameterNode(((ParameterizedType) type).getActualTypeArguments());
                    } else if (type instanceof GenericArrayType) {
                        childNode = new GenericParameterNode(new Type[] {((GenericArrayType) type).getGenericComponentType()});
                    }
                }
            }
        }

        public GenericParameterNode getChildNode() {
            return childNode;
        }

        public Class getClassByIndex(int index) {
            // An out-of-range index gives null instead of throwing.
            return index < classes.size() ? classes.get(index) : null;
        }
    }

    /** A list with one GenericParameterNode per parameter of the method. */
    public static List getGenericParameterTypes(Method method) {
        List result = new ArrayList();
        for (Type type : method.getGenericParameterTypes()) {
            // Each parameter gets its own one-element node, so index 0 is the parameter's erased
            // class.
            result.add(new GenericParameterNode(new Type[] {type}));
        }
        return result;
    }

    public static boolean isEnum(Object obj) {
        return obj instanceof Enum;
    }

    private static Class erasure(Type type) {
        if (type instanceof Class) return (Class) type;
        if (type instanceof ParameterizedType) return erasure(((ParameterizedType) type).getRawType());
        if (type instanceof GenericArrayType) {
            Class component = erasure(((GenericArrayType) type).getGenericComponentType());
            // A zero-length array yields the array class, so List<String>[] erases to List[].
            return java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        // A type variable erases to its first bound and a wildcard to its first upper bound. T
        // extends Number gives Number, and ? super X gives Object.
        if (type instanceof TypeVariable) return erasure(((TypeVariable) type).getBounds()[0]);
        if (type instanceof WildcardType) return erasure(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }
}
