package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The functor bridge to the engine. Java methods are registered under functor names that the engine
 * calls through callFunctor; callIgo and callUI call functors of the engine and of its UI.
 */
public final class AndroidGo {
  private static final String logname = "AndroidGo";
  private static AndroidGo sInstance;

  private final Map<String, Functor> mFunctors = new HashMap<String, Functor>();

  private static final class Functor {
    final Object target;
    final List<Method> methods;

    Functor(Object target, List<Method> methods) {
      this.target = target;
      this.methods = methods;
    }
  }

  private AndroidGo() {
  }

  public static synchronized AndroidGo getInstance() {
    if (sInstance == null) {
      sInstance = new AndroidGo();
    }
    return sInstance;
  }

  /**
   * Registers target's method of that name, which may be private or in a private class, under
   * name; a later registration of the same name replaces the earlier one.
   */
  public void registerFunctor(String name, Object target, String method) {
    List<Method> methods = new ArrayList<Method>();
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(method)) {
          m.setAccessible(true);
          methods.add(m);
        }
      }
    }
    if (methods.isEmpty()) {
      DebugLogger.D1(logname, "registerFunctor: no method " + method + " in " + target.getClass().getName());
      return;
    }
    synchronized (mFunctors) {
      mFunctors.put(name, new Functor(target, methods));
    }
    DebugLogger.D5(logname, "registerFunctor: " + name);
    RegisterFunctor(name);
  }

  /** Calls the engine's functor name; result, when not null, receives the engine's answer. */
  public void callIgo(String name, Object result, Object... args) {
    DebugLogger.D5(logname, "callIgo: " + name);
    CallIgo(name, result, args);
  }

  /** Calls the UI script's functor name. */
  public void callUI(String name, Object result, Object... args) {
    DebugLogger.D5(logname, "callUI: " + name);
    CallUI(name, result, args);
  }

  /**
   * The engine's entry: runs the functor registered under name with args converted to the types
   * the method declares, and returns its result; null when no such functor or the call failed.
   */
  public static Object callFunctor(String name, Object[] args) {
    Functor f;
    AndroidGo go = getInstance();
    synchronized (go.mFunctors) {
      f = go.mFunctors.get(name);
    }
    if (args == null) {
      args = new Object[0];
    }
    if (f == null) {
      DebugLogger.D2(logname, "callFunctor: no functor " + name);
      return null;
    }
    for (Method m : f.methods) {
      Class<?>[] types = m.getParameterTypes();
      if (types.length != args.length) {
        continue;
      }
      try {
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
          converted[i] = convert(args[i], types[i]);
        }
        return m.invoke(f.target, converted);
      } catch (InvocationTargetException e) {
        DebugLogger.D1(logname, "callFunctor: " + name + " failed", e.getCause());
        return null;
      } catch (IllegalAccessException | RuntimeException e) {
        DebugLogger.D1(logname, "callFunctor: " + name, e);
        return null;
      }
    }
    DebugLogger.D2(logname, "callFunctor: " + name + " takes no " + args.length + " arguments");
    return null;
  }

  private static Object convert(Object arg, Class<?> type) {
    if (type == int.class || type == Integer.class) {
      return arg instanceof Boolean ? ((Boolean) arg ? 1 : 0) : ((Number) arg).intValue();
    }
    if (type == long.class || type == Long.class) {
      return ((Number) arg).longValue();
    }
    if (type == float.class || type == Float.class) {
      return ((Number) arg).floatValue();
    }
    if (type == double.class || type == Double.class) {
      return ((Number) arg).doubleValue();
    }
    if (type == boolean.class || type == Boolean.class) {
      return arg instanceof Number ? ((Number) arg).intValue() != 0 : arg;
    }
    if (type == String.class && arg != null) {
      return arg.toString();
    }
    return arg;
  }

  private static native void RegisterFunctor(String name);
  private static native void CallIgo(String name, Object result, Object[] args);
  private static native void CallUI(String name, Object result, Object[] args);
}
