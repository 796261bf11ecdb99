/*
 * Only the runtime class's own declared fields are visited, so inherited ones stay; a static field
 * holding anything but the object is kept, and an access failure is just printed.
 */
package co.zenletor.libraries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Releases a singleton: every non-final reference field that its class declares is set to null,
 * instance fields and the static field that holds the object itself, so that nothing stays
 * reachable through it and the next getInstance builds a new one.
 */
public class Destroy {
	public static void object(Object object) {
		if (object == null)
			return;
		for (Field field : object.getClass().getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isFinal(modifiers) || field.getType().isPrimitive())
				continue;
			try {
				field.setAccessible(true);
				// For a static field, set ignores the object argument, so this clears the
				// class-wide reference.
				if (!Modifier.isStatic(modifiers) || field.get(null) == object)
					field.set(object, null);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
}
