package com.belvenix.interfaces;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;

/**
 * Provides implementations of framework interfaces. The configuration (for example
 * isc_interfaces.properties) names the implementing class under the interface's simple name,
 * e.g. "ISpringBeanFactory: com.example.SpringBeanFactory".
 */
public class InterfaceProvider {

    /** A new instance of the class configured for interfaceName, or null when none is configured. */
    public static Object load(String interfaceName) throws Exception {
        String className = Config.getGlobal().getString(interfaceName);
        // A missing or blank entry gives null, not an error. The class name is trimmed of
        // surrounding spaces.
        if (className == null || className.trim().length() == 0) return null;
        // A new instance on every call; nothing is cached.
        return Reflection.instantiateClass(className.trim());
    }
}
