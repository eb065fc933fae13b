/*
 * Reflection helpers that fill a bean from the current cursor row through its single-argument
 * setters, caching each class's setters on first use. They also cover walking up a view's parent
 * chain and cast-free findViewById lookups.
 */
package com.elnoren.core.util;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import java.lang.reflect.Method;
import java.util.HashMap;

public class Util {
	private final static String TAG = Util.class.getSimpleName();

	/**
	 * Builds the object with its no-argument constructor. For each requested column it finds the
	 * setter keyed by the lower-cased column name, reads the value with the getter matching the
	 * setter's type, and invokes the setter. Example: column "Title" maps to key "title", which
	 * matches setTitle(String), filled via getString.
	 */
	public static <T> T cursorToObject(Class<T> claz, Cursor cursor,
			String[] cols) {
		Object o = null;
		try {
			o = claz.newInstance();
		} catch (Exception e) {
			Log.e(TAG, null, e);
		}
		HashMap<String, ColumnSetter> methods = getMethodsMap(claz);
		for (String col : cols) {
			ColumnSetter dd = methods.get(col.toLowerCase());
			if (dd == null) {
				// A column with no usable setter stops the whole mapping with an error, whereas
				// constructor or invoke failures are only logged and the loop goes on.
				throw new IllegalAccessError("Can't find \"" + col
						+ "\"+ setter for " + claz + ".");
			}

			try {
				dd.method.invoke(o, dd.value(cursor, col));
			} catch (Exception e) {
				Log.e(TAG, null, e);
			}
		}
		return (T) o;
	}

	/**
	 * Setter map per class, filled once on the first request for that class and reused afterwards.
	 */
	private static HashMap<Class<?>, HashMap<String, ColumnSetter>> typeMap = new HashMap<Class<?>, HashMap<String, ColumnSetter>>();

	private static HashMap<String, ColumnSetter> getMethodsMap(Class<?> claz) {
		HashMap<String, ColumnSetter> map = typeMap.get(claz);
		if (map == null) {
			map = new HashMap<String, ColumnSetter>();
			Method[] methods = claz.getMethods();
			for (Method method : methods) {
				String name = method.getName();
				if (name.startsWith("set")) {
					Class[] types = method.getParameterTypes();
					if (types.length == 1) {
						// Strips "set" and lower-cases the rest, so setUserId becomes "userid";
						// matching columns is therefore case-insensitive.
						name = name.substring(3).toLowerCase();
						ColumnSetter dd = ColumnSetter.create(method, types[0]);
						if (dd != null) {
							map.put(name, dd);
						}
					}
				}
			}
			typeMap.put(claz, map);
		}
		return map;
	}

	abstract static class ColumnSetter {
		Method method;

		ColumnSetter(Method method) {
			this.method = method;
		}

		abstract Object value(Cursor cursor, String col);

		/**
		 * Chooses a reader by the parameter's type name: primitive names such as "int", "String",
		 * and "[B" for byte[]. Other types, including boxed Integer or boolean, return null and
		 * are left out of the map.
		 */
		static ColumnSetter create(Method method, Class<?> paramType) {
			if ("int".equals(paramType.getName())) {
				return new ColumnSetter(method) {
					@Override
					Object value(Cursor cursor, String col) {
						return cursor.getInt(cursor.getColumnIndex(col));
					}
				};
			} else if ("java.lang.String".equals(paramType.getName())) {
				return new ColumnSetter(method) {
					@Override
					Object value(Cursor cursor, String col) {
						return cursor.getString(cursor.getColumnIndex(col));
					}
				};
			} else if ("float".equals(paramType.getName())) {
				return new ColumnSetter(method) {
					@Override
					Object value(Cursor cursor, String col) {
						return cursor.getFloat(cursor.getColumnIndex(col));
					}
				};
			} else if ("short".equals(paramType.getName())) {
				return new ColumnSetter(method) {
					@Override
					Object value(Cursor cursor, String col) {
						return cursor.getShort(cursor.getColumnIndex(col));
					}
				};
			} else if ("long".equals(paramType.getName())) {
				return new ColumnSetter(method) {
					@Override
					Object value(Cursor cursor, String col) {
						return cursor.getLong(cursor.getColumnIndex(col));
					}
				};
			} else if ("[B".equals(paramType.getName())) {
				return new ColumnSetter(method) {
					@Override
					Object value(Cursor cursor, String col) {
						return cursor.getBlob(cursor.getColumnIndex(col));
					}
				};
			} else if ("double".equals(paramType.getName())) {
				return new ColumnSetter(method) {
					@Override
					Object value(Cursor cursor, String col) {
						return cursor.getDouble(cursor.getColumnIndex(col));
					}
				};
			}
			return null;
		}
	}

	public static View getParent(View v) {
		return getParent(v, 0);
	}

	// deep 0 is the direct parent, -1 the root view; larger values walk further up
	public static View getParent(View v, int deep) {
		if (deep < -1) {
			throw new IllegalArgumentException("deep must be >= -1 ");
		}
		if (deep == 0) {
			return (View) v.getParent();
		} else if (-1 == deep) {
			return v.getRootView();
		} else {
			// i counts the levels above the direct parent. For deep 1 the first step reaches the
			// grandparent with i 1 and returns it, and deep 2 gives the great-grandparent. If the
			// chain ends first, the result is null.
			int i = 1;
			ViewParent p = v.getParent();
			for (; (p = p.getParent()) != null; i++) {
				if (i == deep) {
					return (View) p;
				}
			}
			return null;
		}
	}

	public static <T extends View> T v(View v, int resId) {
		// Unchecked cast to the type the caller expects, so a wrong type fails with
		// ClassCastException at the call site.
		return (T) v.findViewById(resId);
	}

	public static <T extends View> T v(Activity activity, int resId) {
		return (T) activity.findViewById(resId);
	}

}
