// Stand-in for the publisher SDK's notification center.
// The publisher SDK is not served by any package registry here. Observers register a public
// method by name; posting calls that method (one NSNotification parameter) on the posting thread.
package com.bigfishgames.bfglib;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NSNotificationCenter {
    private static final NSNotificationCenter sDefaultCenter = new NSNotificationCenter();

    private final List<Registration> registrations = new ArrayList<Registration>();

    private static class Registration {
        Object observer;
        Method method;
        String name;
        Object sender;
    }

    public static NSNotificationCenter defaultCenter() {
        return sDefaultCenter;
    }

    /**
     * Registers observer's public method methodName(NSNotification) for notifications called
     * notificationName (null: any name) posted by sender (null: any sender).
     * Throws IllegalArgumentException when the method does not exist.
     */
    public void addObserver(Object observer, String methodName, String notificationName, Object sender) {
        if (observer == null || methodName == null) {
            throw new IllegalArgumentException("observer and methodName are required");
        }

        Method method;
        try {
            method = observer.getClass().getMethod(methodName, NSNotification.class);
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException("No public method " + methodName + "(NSNotification) in "
                    + observer.getClass().getName(), ex);
        }
        method.setAccessible(true);

        Registration registration = new Registration();
        registration.observer = observer;
        registration.method = method;
        registration.name = notificationName;
        registration.sender = sender;

        synchronized (registrations) {
            registrations.add(registration);
        }
    }

    /**
     * Removes every registration of the observer.
     */
    public void removeObserver(Object observer) {
        synchronized (registrations) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                if (it.next().observer == observer) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Synchronously calls every observer registered for this name and sender, in registration
     * order, on the calling thread. An exception thrown by an observer is passed on.
     */
    public void postNotification(String name, Object sender) {
        NSNotification notification = new NSNotification(name, sender);

        List<Registration> matching = new ArrayList<Registration>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                boolean nameMatches = registration.name == null || registration.name.equals(name);
                boolean senderMatches = registration.sender == null || registration.sender == sender;
                if (nameMatches && senderMatches) {
                    matching.add(registration);
                }
            }
        }

        for (Registration registration : matching) {
            try {
                registration.method.invoke(registration.observer, notification);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException("Cannot call " + registration.method, ex);
            } catch (InvocationTargetException ex) {
                Throwable cause = ex.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }
    }
}
