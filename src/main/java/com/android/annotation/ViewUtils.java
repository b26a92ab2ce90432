/*
 * Binds views to an object by reflection. inject walks the object's class chain and assigns each
 * @ViewInject field the view found under root by id. It also attaches a click listener to every
 * view named by an @OnClick method. Each click goes through invoke, which calls the method with
 * the clicked view and rethrows whatever the method threw, unwrapped.
 */
package com.android.annotation;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

    /**
     * Fills the @ViewInject fields of holder from root and binds its @OnClick methods, walking the
     * holder's classes up to the first android/androidx/java one.
     */
    public static void inject(Object holder, View root) {
        // Stops at the first framework class, so only members declared in app classes are scanned;
        // subclass members are handled before superclass ones.
        for (Class<?> c = holder.getClass(); c != null && !isFramework(c.getName()); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) continue;
                View view = root.findViewById(inject.value());
                // An id missing from this layout leaves the field untouched instead of failing.
                if (view == null) continue;
                try {
                    field.setAccessible(true);
                    field.set(holder, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (final Method method : c.getDeclaredMethods()) {
                OnClick onClick = method.getAnnotation(OnClick.class);
                if (onClick == null) continue;
                method.setAccessible(true);
                for (int id : onClick.value()) {
                    View view = root.findViewById(id);
                    // invoke passes the clicked view as the single argument, so the handler takes
                    // one View parameter.
                    if (view != null) view.setOnClickListener(v -> invoke(method, holder, v));
                }
            }
        }
    }

    private static boolean isFramework(String name) {
        return name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.");
    }

    private static void invoke(Method method, Object holder, View view) {
        try {
            method.invoke(holder, view);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Rethrows the handler's own exception so a crash shows its real cause; checked
            // exceptions are wrapped in RuntimeException.
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
