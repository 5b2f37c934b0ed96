package com.belvenix.base;

import com.belvenix.log.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * InvocationHandler that acts as a passthrough to the target instance.  Only used internally by the
 * framework.
 */
public class ISCInvocationHandler implements InvocationHandler {
    protected static Logger log = new Logger(ISCInvocationHandler.class.getName());
    protected static Config config = Config.getGlobal();    
    protected Object target = null;

    public Object getTarget () {
        return target;
    }   

    public Object wrap(Object target) {
        this.target = target;         
        // Each call rebinds this handler to the new target, so one handler instance serves one
        // target at a time.
        return Reflection.proxyWrap(target, this);
    }    

    public  Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return invoke(method, args);            
        } catch (Throwable t) {
            // Unwraps reflection wrappers so proxy callers see the target's original exception. An
            // UndeclaredThrowableException with no cause is rethrown unchanged.
            if (t instanceof java.lang.reflect.UndeclaredThrowableException) {                
                Throwable cause = ((UndeclaredThrowableException)t).getCause();
                if (cause != null) {                    
                    throw cause;
                }
            } else if (t instanceof java.lang.reflect.InvocationTargetException) {
                // unwrap and rethrow the exception thrown by the target
                throw Reflection.getRealTargetException(t);
            }            
            throw t;
        }
    }

    /**
     * Default implementation.  Always call the underlying target's version of the method.  Override to
     * change default behaviour to smarter behaviour that consults a schema first, throws exceptions,
     * etc
     * @param method method to call
     * @param args arguments to method
     * @return call result
     */
    public Object invoke(Method method, Object[] args) throws Throwable {
        // Subclasses override this, not the three-argument invoke, which only handles exception
        // unwrapping.
        return method.invoke(target, args);
    }
}
