// Stand-in for Chaquopy's PyObject (see Python.java): a module, or the str() of a call's result.
package com.chaquo.python;

public class PyObject {
  private final Python python;
  private final String module;
  private final String text;

  PyObject(Python python, String module, String text) {
    this.python = python;
    this.module = module;
    this.text = text;
  }

  /** Calls a function of this module. */
  public PyObject callAttr(String name, Object... args) {
    return new PyObject(python, null, python.call(module, name, args));
  }

  @Override
  public String toString() {
    return text;
  }
}
