/*
 * Stand-in for the IPU basic library's ReflectUtil, which can't be had here: only the members this
 * project calls.
 */
package com.ai.ipu.basic.reflect;

import java.lang.reflect.Method;

import org.springframework.util.ClassUtils;

public class ReflectUtil {

    /**
     * Invokes the public method of that name on the target whose parameters accept the arguments.
     */
    public static Object invokeMethod(Object target, String name, Object[] args) throws Exception {
        return findMethod(target.getClass(), name, args).invoke(target, args);
    }

    /**
     * Invokes the public static method of that name on the named class.
     */
    public static Object invokeStaticMethod(String className, String name, Object[] args) throws Exception {
        return findMethod(Class.forName(className), name, args).invoke(null, args);
    }

    private static Method findMethod(Class<?> clazz, String name, Object[] args) throws NoSuchMethodException {
        for (Method method : clazz.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length) {
                continue;
            }
            boolean accepts = true;
            for (int i = 0; i < types.length; i++) {
                accepts &= ClassUtils.isAssignableValue(types[i], args[i]);
            }
            if (accepts) {
                return method;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
