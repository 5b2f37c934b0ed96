/*
 * Loads classes and instances by name, builds proxies over an object's interfaces, and calls
 * methods reflectively. adaptArgsAndInvoke matches the offered arguments to a method's parameters.
 * Each argument that did not match by type goes to adaptValue, which converts it recursively,
 * reading element and key types from the VersionSafeChecker node tree of the parameter. adaptValue
 * and setProperties call each other, so a Map inside a list becomes a bean whose own properties
 * are converted in turn. The class keeps no state, and every method is static.
 */
package com.belvenix.base;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.util.DataTools;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reflection helpers: loading classes, proxies, and calling methods with arguments matched and
 * adapted to their parameter types.
 */
public class Reflection {

    /**
     * Tries the thread's context class loader first, so classes visible only to it can be found.
     * If that loader is absent or does not know the class, Class.forName falls back to the loader
     * of Reflection. Both paths initialize the class.
     */
    public static Class classForName(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(className, true, loader);
            } catch (ClassNotFoundException e) {
                // fall back to the loader of this class
            }
        }
        return Class.forName(className);
    }

    /**
     * Needs an accessible no-argument constructor. An exception thrown by that constructor
     * propagates as is, even a checked one.
     */
    public static Object instantiateClass(String className) throws Exception {
        return classForName(className).newInstance();
    }

    /** Wraps target in a proxy that implements every interface of its class hierarchy. */
    public static Object proxyWrap(Object target, InvocationHandler handler) {
        // A LinkedHashSet drops an interface declared at more than one level of the hierarchy,
        // because Proxy.newProxyInstance rejects repeated interfaces. It also keeps the order in
        // which they are found, subclass first.
        Set<Class> interfaces = new LinkedHashSet<Class>();
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            interfaces.addAll(Arrays.asList(c.getInterfaces()));
        }
        // The proxy is defined in the target's class loader, so every collected interface must be
        // visible from it.
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
                interfaces.toArray(new Class[interfaces.size()]), handler);
    }

    /** Unwraps InvocationTargetException and UndeclaredThrowableException down to the real cause. */
    public static Throwable getRealTargetException(Throwable t) {
        // Peels wrappers repeatedly: an UndeclaredThrowableException around an
        // InvocationTargetException around an SQLException returns the SQLException. A wrapper
        // whose cause is null is itself returned, and any other throwable ends the loop at once.
        while (true) {
            Throwable cause = null;
            if (t instanceof InvocationTargetException) {
                cause = ((InvocationTargetException) t).getTargetException();
            } else if (t instanceof UndeclaredThrowableException) {
                cause = ((UndeclaredThrowableException) t).getUndeclaredThrowable();
            }
            if (cause == null) return t;
            t = cause;
        }
    }

    /** The first public method of target's class with that name, or null. */
    public static Method findMethod(Object target, String methodName) {
        // getMethods includes inherited public methods and returns them in no fixed order, so
        // among overloads of the name any one may be found first.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName)) return method;
        }
        return null;
    }

    /** Whether the method has a parameter that an argument of argType would fill. */
    public static boolean methodTakesArgType(Method method, Class argType) {
        // isAssignableFrom does no boxing: an int parameter does not accept an argType of Integer,
        // while an Object parameter accepts any argType.
        for (Class paramType : method.getParameterTypes()) {
            if (paramType.isAssignableFrom(argType)) return true;
        }
        return false;
    }

    /**
     * Calls method on target. Each parameter takes an unused required argument of a fitting type,
     * else an optional argument of a fitting type, else an unused required argument adapted to it,
     * else the first convertible catch-all optional argument adapted to it. Every required argument
     * must be used.
     */
    public static Object adaptArgsAndInvoke(Object target, Method method, ReflectionArgument[] requiredArgs,
                                            ReflectionArgument[] optionalArgs, DataSource dataSource,
                                            DSRequest dsRequest) throws Exception {
        // Null argument arrays are read as empty, so a method without parameters can be called
        // with neither.
        if (requiredArgs == null) requiredArgs = new ReflectionArgument[0];
        if (optionalArgs == null) optionalArgs = new ReflectionArgument[0];
        Class[] paramTypes = method.getParameterTypes();
        // One node per parameter, in the same order as paramTypes, so index i serves both.
        List genericInfo = VersionSafeChecker.getGenericParameterTypes(method);
        // Only required arguments are marked used; an optional argument may fill several
        // parameters.
        boolean[] used = new boolean[requiredArgs.length];
        Object[] args = new Object[paramTypes.length];

        // Example: required [a DSRequest] and optional [a Map] with a method (DSRequest, Map).
        // Index 0 gets the DSRequest, which is then marked used, and index 1 gets the Map from the
        // optional list.
        for (int i = 0; i < paramTypes.length; i++) {
            Class paramType = paramTypes[i];
            ReflectionArgument match = null;
            for (int j = 0; j < requiredArgs.length && match == null; j++) {
                if (!used[j] && fits(paramType, requiredArgs[j])) {
                    used[j] = true;
                    match = requiredArgs[j];
                }
            }
            for (int j = 0; j < optionalArgs.length && match == null; j++) {
                if (fits(paramType, optionalArgs[j])) match = optionalArgs[j];
            }
            // An argument matched by type is passed unconverted.
            if (match != null) {
                args[i] = match.getValue();
                continue;
            }
            // With no type match, the first unused required argument is taken whatever its type
            // and converted below; adaptValue throws if it cannot convert it.
            for (int j = 0; j < requiredArgs.length && match == null; j++) {
                if (!used[j]) {
                    used[j] = true;
                    match = requiredArgs[j];
                }
            }
            // Last resort: the first optional argument that is both catch-all and convertible,
            // which may serve several parameters.
            for (int j = 0; j < optionalArgs.length && match == null; j++) {
                if (optionalArgs[j].isCatchAll() && optionalArgs[j].isConvertible()) match = optionalArgs[j];
            }
            if (match == null) {
                throw new Exception("Method " + method.getName() + " of " + method.getDeclaringClass().getName()
                        + " takes a parameter of type " + paramType.getName() + " that no available argument supplies");
            }
            // The node's class at index 0 is the erased parameter type. Stepping to its child
            // hands adaptValue the type arguments, so for List<Foo> it sees [Foo] and converts
            // each element to Foo.
            VersionSafeChecker.GenericParameterNode node =
                    (VersionSafeChecker.GenericParameterNode) genericInfo.get(i);
            if (node.getClassByIndex(0) == paramType) node = node.getChildNode();
            args[i] = adaptValue(paramType, node, match, null, dataSource, null, null, null, dsRequest);
        }
        // Every required argument must have been taken by some parameter; any left over aborts the
        // call before the method runs.
        for (int j = 0; j < requiredArgs.length; j++) {
            if (!used[j]) {
                throw new Exception("Method " + method.getName() + " of " + method.getDeclaringClass().getName()
                        + " takes " + paramTypes.length + " parameters, fewer than the " + requiredArgs.length
                        + " arguments given");
            }
        }
        // Exceptions thrown by the method arrive wrapped in InvocationTargetException, which
        // getRealTargetException unwraps.
        return method.invoke(target, args);
    }

    /**
     * A null value fits any reference parameter when argType is null, or one compatible with
     * argType, but never a primitive. A non-null value is tested against the wrapper of the
     * parameter type, so an Integer 5 fits an int parameter.
     */
    private static boolean fits(Class paramType, ReflectionArgument arg) {
        Class type = DataTools.wrapperType(paramType);
        Object value = arg.getValue();
        if (value == null) {
            return !paramType.isPrimitive() && (arg.getArgType() == null || paramType.isAssignableFrom(arg.getArgType()));
        }
        return (arg.getArgType() != null && type.isAssignableFrom(arg.getArgType())) || type.isInstance(value);
    }

    /**
     * Converts the argument's value to targetType: collections, arrays and maps element by element
     * (element, collection and key classes from javaClass, javaCollectionClass and javaKeyClass,
     * else from genericInfo, which holds the type arguments of targetType), numbers, booleans,
     * strings, dates and enums, and beans from Maps through their setters.
     */
    public static Object adaptValue(Class targetType, VersionSafeChecker.GenericParameterNode genericInfo,
                                    ReflectionArgument reflectionArg, Object unused, DataSource subDataSource,
                                    Class javaClass, Class javaCollectionClass, Class javaKeyClass,
                                    DSRequest dsRequest) throws Exception {
        Object value = reflectionArg.getValue();
        if (value == null) return null;
        // Primitive targets convert as their wrappers, e.g. int as Integer.
        targetType = DataTools.wrapperType(targetType);
        // childInfo describes the type arguments of the elements or map values, one level deeper
        // than genericInfo.
        VersionSafeChecker.GenericParameterNode childInfo = genericInfo == null ? null : genericInfo.getChildNode();

        // A value that is neither a Collection nor an array becomes a one-element list, so "a"
        // converted to String[] gives {"a"}.
        if (Collection.class.isAssignableFrom(targetType) || targetType.isArray()) {
            Collection source;
            if (value instanceof Collection) source = (Collection) value;
            else if (value.getClass().isArray()) source = DataTools.arrayToList(value);
            else source = Arrays.asList(value);
            // Element class: the array component type first, then javaClass, then the first type
            // argument. With none of these the elements are copied unconverted.
            Class elementClass = targetType.isArray() ? targetType.getComponentType()
                    : javaClass != null ? javaClass
                    : genericInfo != null ? genericInfo.getClassByIndex(0) : null;
            List elements = new ArrayList();
            for (Iterator i = source.iterator(); i.hasNext();) {
                Object element = i.next();
                elements.add(elementClass == null ? element : adaptValue(elementClass, childInfo,
                        new ReflectionArgument(null, element, true, true), null, null, null, null, null, dsRequest));
            }
            // Array.set unboxes for primitive arrays, so the list [1, 2] becomes an int[] of
            // length 2.
            if (targetType.isArray()) {
                Object array = Array.newInstance(targetType.getComponentType(), elements.size());
                for (int i = 0; i < elements.size(); i++) Array.set(array, i, elements.get(i));
                return array;
            }
            // The SortedSet test comes before the Set test because a SortedSet is also a Set. List
            // and Collection become ArrayList, Set becomes LinkedHashSet and keeps source order,
            // SortedSet becomes TreeSet, and Queue becomes LinkedList. The chosen class needs a
            // no-argument constructor.
            Collection result = (Collection) (javaCollectionClass != null ? javaCollectionClass
                    : concrete(targetType) ? targetType
                    : SortedSet.class.isAssignableFrom(targetType) ? TreeSet.class
                    : Set.class.isAssignableFrom(targetType) ? LinkedHashSet.class
                    : Queue.class.isAssignableFrom(targetType) ? LinkedList.class : ArrayList.class).newInstance();
            // A new collection is built even when the value already has the target type.
            result.addAll(elements);
            return result;
        }

        // A Map value for a non-map target skips this block and falls through to the later cases,
        // such as bean creation.
        if (Map.class.isAssignableFrom(targetType) && value instanceof Map) {
            // For Map<String, List<Foo>> the key class is String and the value class is List.
            // childInfo [Foo] is passed on, so each value becomes a List of Foo.
            Class keyClass = javaKeyClass != null ? javaKeyClass : genericInfo != null ? genericInfo.getClassByIndex(0) : null;
            Class valueClass = javaClass != null ? javaClass : genericInfo != null ? genericInfo.getClassByIndex(1) : null;
            // With nothing to convert, the map is returned unchanged rather than copied.
            if (keyClass == null && valueClass == null && javaCollectionClass == null && targetType.isInstance(value)) {
                return value;
            }
            Map result = (Map) (javaCollectionClass != null ? javaCollectionClass
                    : concrete(targetType) ? targetType
                    : SortedMap.class.isAssignableFrom(targetType) ? TreeMap.class : HashMap.class).newInstance();
            for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                Object key = entry.getKey(), entryValue = entry.getValue();
                // Keys are adapted without generic information, so a key's own type arguments are
                // not used.
                if (keyClass != null) key = adaptValue(keyClass, null,
                        new ReflectionArgument(null, key, true, true), null, null, null, null, null, dsRequest);
                if (valueClass != null) entryValue = adaptValue(valueClass, childInfo,
                        new ReflectionArgument(null, entryValue, true, true), null, null, null, null, null, dsRequest);
                result.put(key, entryValue);
            }
            return result;
        }

        // Values already of the target type, and any value wanted as a String, need no conversion.
        if (targetType.isInstance(value)) return value;
        if (targetType == String.class) return value.toString();

        // A conversion whose result is not of the target type falls through to the checks below
        // and finally to the exception.
        if (Number.class.isAssignableFrom(targetType) || targetType == Boolean.class) {
            Object converted = DataTools.convertType(targetType, value);
            if (targetType.isInstance(converted)) return converted;
        }

        // Only the first character of a non-empty String is kept; an empty String falls through.
        if (targetType == Character.class && value instanceof String && ((String) value).length() > 0) {
            return ((String) value).charAt(0);
        }

        // A Date, a Number read as epoch milliseconds, or a parseable String is rebuilt through
        // the target's (long) constructor. So 0 gives the epoch instant as a java.sql.Date or
        // Timestamp as well as a Date. A String that does not parse falls through.
        if (Date.class.isAssignableFrom(targetType)) {
            Long time = null;
            if (value instanceof Date) time = ((Date) value).getTime();
            else if (value instanceof Number) time = ((Number) value).longValue();
            else if (value instanceof String) {
                try {
                    time = DataTools.parseDate((String) value).getTime();
                } catch (IllegalArgumentException e) {
                    // not a date
                }
            }
            if (time != null) return targetType.getConstructor(long.class).newInstance(time);
        }

        // Enum.valueOf needs the exact constant name and throws IllegalArgumentException for any
        // other.
        if (targetType.isEnum() && value instanceof String) {
            return Enum.valueOf(targetType, (String) value);
        }

        // javaClass is used only when it is a subtype of the target. The bean needs a no-argument
        // constructor, and setProperties fills its properties, adapting each value in turn.
        if (value instanceof Map) {
            Class beanClass = javaClass != null && targetType.isAssignableFrom(javaClass) ? javaClass : targetType;
            Object bean = beanClass.newInstance();
            setProperties((Map) value, bean, dsRequest);
            return bean;
        }

        throw new IllegalArgumentException("Can't convert a " + value.getClass().getName() + " to " + targetType.getName());
    }

    /**
     * Sets each entry that has a writable property on the bean, its value adapted to the property's
     * type (see adaptValue); a null value is skipped for a primitive property.
     */
    public static void setProperties(Map map, Object bean, DSRequest dsRequest) throws Exception {
        // Object's read-only class property has no setter and is skipped like any other read-only
        // property.
        BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
        for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
            Method setter = pd.getWriteMethod();
            // A property whose key is absent keeps its current value; a key mapped to null sets
            // null on a reference property.
            if (setter == null || !map.containsKey(pd.getName())) continue;
            Object propertyValue = map.get(pd.getName());
            Class paramType = setter.getParameterTypes()[0];
            if (propertyValue == null && paramType.isPrimitive()) continue;
            // Same step as in adaptArgsAndInvoke: the setter's single parameter node gives way to
            // its type arguments.
            VersionSafeChecker.GenericParameterNode node = (VersionSafeChecker.GenericParameterNode)
                    VersionSafeChecker.getGenericParameterTypes(setter).get(0);
            if (node.getClassByIndex(0) == paramType) node = node.getChildNode();
            setter.invoke(bean, adaptValue(paramType, node, new ReflectionArgument(null, propertyValue, true, true),
                    null, null, null, null, null, dsRequest));
        }
    }

    private static boolean concrete(Class c) {
        // Concrete means neither an interface nor abstract, e.g. ArrayList but not List or
        // AbstractList.
        return !c.isInterface() && !Modifier.isAbstract(c.getModifiers());
    }
}
