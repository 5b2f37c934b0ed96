package com.belvenix.base;

/**
 * A value offered to a reflective method call, with the type under which it is offered.
 */
public class ReflectionArgument {

    private Class argType;
    private Object value;
    // the value may be converted by Reflection.adaptValue to a parameter of another type
    private boolean convertible;
    // the value may fill a parameter that no argument matches by type
    private boolean catchAll;

    /**
     * Neither convertible nor catch-all. As an optional argument it can fill a parameter only by
     * type.
     */
    public ReflectionArgument(Class argType, Object value) {
        this(argType, value, false, false);
    }

    public ReflectionArgument(Class argType, Object value, boolean convertible, boolean catchAll) {
        this.argType = argType;
        this.value = value;
        this.convertible = convertible;
        this.catchAll = catchAll;
    }

    public Class getArgType() {
        return argType;
    }

    public Object getValue() {
        return value;
    }

    public boolean isConvertible() {
        return convertible;
    }

    public boolean isCatchAll() {
        return catchAll;
    }
}
